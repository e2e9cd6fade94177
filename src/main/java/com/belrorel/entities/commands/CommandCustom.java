/*
 * Payload with no fields for a custom command, described as "Custom command" and gated by the
 * REMOTEEXEC permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandCustom extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandCustom();
	}

	@Override
	public String createDesc() {
		return "Custom command";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.REMOTEEXEC;
	}

}
