/*
 * Payload with no fields for screen settings, described as "Screen settings" and gated by the
 * SETTINGS permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandScreenSettings extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandScreenSettings();
	}

	@Override
	public String createDesc() {
		return "Screen settings";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}

}
