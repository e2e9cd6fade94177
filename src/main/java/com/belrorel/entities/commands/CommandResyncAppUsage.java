/*
 * Payload with no fields that asks for an app usage resync, described as "Resync app usage" and
 * gated by USAGEREPORT.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandResyncAppUsage extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandResyncAppUsage();
	}

	@Override
	public String createDesc() {
		return "Resync app usage";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.USAGEREPORT;
	}

}
