/*
 * Payload with no fields for Wake on LAN, described as "Wake on LAN" and gated by the WOL
 * permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandWOL extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandWOL();
	}

	@Override
	public String createDesc() {
		return "Wake on LAN";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.WOL;
	}

}
