/*
 * Payload with no fields for a web view command, described as "Web view command" and gated by the
 * SETTINGS permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandWebViewCommand extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandWebViewCommand();
	}

	@Override
	public String createDesc() {
		return "Web view command";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}

}
