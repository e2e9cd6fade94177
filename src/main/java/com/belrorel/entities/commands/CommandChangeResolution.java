/*
 * Command that changes the display resolution to a free-form value string such as "1080p", gated
 * by SETTINGS. The description embeds the value and prints "null" when it is unset.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandChangeResolution extends CommandData {
		
	private static final long serialVersionUID = 1L;

	private String value;
	public CommandChangeResolution()
	{
		
	}
	public CommandChangeResolution(String v)
	{
		this.value = v;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public CommandData genMockData() {
		
		return new CommandChangeResolution("1080p");
	}
	@Override
	public String createDesc() {
		return "Change display resolution to : "+value;
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}
	
	
}
