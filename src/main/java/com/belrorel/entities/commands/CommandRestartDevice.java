/*
 * Payload with no fields that restarts the device, described as "Restart device" and gated by the
 * POWER permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandRestartDevice extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandRestartDevice();
	}

	@Override
	public String createDesc() {
		return "Restart device";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.POWER;
	}

}
