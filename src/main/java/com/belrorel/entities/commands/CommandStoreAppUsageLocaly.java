/*
 * Parameterless command with a fixed description about storing app usage data locally, gated by
 * TELEMETRY; its mock data is a new instance.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandStoreAppUsageLocaly extends CommandData {

	private static final long serialVersionUID = 5430318608753246750L;

	@Override
	public CommandData genMockData() {
		return new CommandStoreAppUsageLocaly();
	}

	@Override
	public String createDesc() {
		return "Store application usage data locally";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.TELEMETRY;
	}

}
