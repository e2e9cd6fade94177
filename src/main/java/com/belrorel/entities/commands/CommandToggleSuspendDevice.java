/*
 * Parameterless power command that toggles suspend, described by fixed text and gated by POWER;
 * its mock data is a fresh instance.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandToggleSuspendDevice extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandToggleSuspendDevice();
	}

	@Override
	public String createDesc() {
		return "Toggle suspend the device";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.POWER;
	}

}
