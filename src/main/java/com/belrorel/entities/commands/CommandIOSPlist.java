/*
 * Payload with no fields for an iOS plist command, described as "iOS plist" and gated by
 * IOS_CUSTOM_PLIST.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandIOSPlist extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandIOSPlist();
	}

	@Override
	public String createDesc() {
		return "iOS plist";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.IOS_CUSTOM_PLIST;
	}

}
