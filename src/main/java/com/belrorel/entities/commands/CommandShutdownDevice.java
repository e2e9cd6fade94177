/*
 * Parameterless shutdown command gated by the POWER permission; its mock data is a new instance
 * and its description is fixed.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandShutdownDevice extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandShutdownDevice();
	}

	@Override
	public String createDesc() {
		return "Shutdown device";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.POWER;
	}

}
