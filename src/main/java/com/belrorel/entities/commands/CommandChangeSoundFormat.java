/*
 * Command that changes the sound format to a free-form value string, with "dolby_digital" as its
 * mock sample, gated by SETTINGS. The description is "Change sound format to : " followed by the
 * value, or "null" when the value is unset.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandChangeSoundFormat extends CommandData {
		
	private static final long serialVersionUID = 1L;

	private String value;
	public CommandChangeSoundFormat()
	{
		
	}
	public CommandChangeSoundFormat(String v)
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
		
		return new CommandChangeSoundFormat("dolby_digital");
	}
	@Override
	public String createDesc() {
		return "Change sound format to : "+value;
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}
	
	
}
