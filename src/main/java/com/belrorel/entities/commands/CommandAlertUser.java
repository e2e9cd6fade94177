/*
 * Payload with no fields that alerts the user, is described as "Alert user" and needs the MESSAGE
 * permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandAlertUser extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandAlertUser();
	}

	@Override
	public String createDesc() {
		return "Alert user";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.MESSAGE;
	}

}
