/*
 * Parameterless siren command with a fixed description, gated by the LOCK permission, whose mock
 * data is null.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandSiren extends CommandData {

	@Override
	public String createDesc() {
		return "Sound Siren";
	}
	
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.LOCK;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

}
