/*
 * A command that carries an optional message, requires the WIPE permission, gives a mock instance
 * with a fixed message, and describes itself as wiping device data.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class WipeCommand extends CommandData
{
	private static final long serialVersionUID = -7766831503218339090L;
	String message;

	public WipeCommand(String message)
	{
		this.message = message;
	}
	
	/**
	 * The no-arg constructor leaves message null.
	 */
	public WipeCommand(){}
	
	@Override
	public ACLConsts.PermissionsAC1 getPermission()
	{
		return ACLConsts.PermissionsAC1.WIPE;
	}
	
	@Override
	public CommandData genMockData()
	{
		return new WipeCommand("mock message");
	}

	@Override
	public String createDesc()
	{
		return "Wipe device data";
	}
	

}
