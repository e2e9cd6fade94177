/*
 * Command payload carrying a device password, gated by DEVICE_LIST_MANAGE; the no-arg constructor
 * starts it as an empty string.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandSetPassword extends CommandData
{
	private static final long serialVersionUID = 3151561402052975735L;
	String password;

	public CommandSetPassword(String password)
	{
		this.password = password;
	}

	public CommandSetPassword()
	{
		this.password = "";
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String createDesc()
	{
		// The description shows the first character, then one asterisk per remaining character,
		// e.g. abcd gives a***; an empty password shows nothing after the colon.
		String ret = "Set device password : " + (password.isEmpty() ? "" : password.substring(0, 1));
		for (int i = 1; i < password.length(); i++)
		{
			ret = ret + "*";
		}
		return ret;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission()
	{
		return ACLConsts.PermissionsAC1.DEVICE_LIST_MANAGE;
	}

	@Override
	public CommandData genMockData()
	{
		return null;
	}

}
