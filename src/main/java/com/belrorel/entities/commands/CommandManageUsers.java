/*
 * Payload with no fields for managing device users, described as "Manage users" and gated by
 * MANAGE_DEVICE_USERS.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandManageUsers extends CommandData {

	private static final long serialVersionUID = 1L;

	@Override
	public CommandData genMockData() {
		return new CommandManageUsers();
	}

	@Override
	public String createDesc() {
		return "Manage users";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.MANAGE_DEVICE_USERS;
	}

}
