/*
 * Wake-up power command gated by POWER that carries an untyped parameter map and narrows its
 * requirements to one OS, one OEM name and a minimum version.
 */
package com.belrorel.entities.commands;

import java.util.HashMap;

import viso.security.ACLConsts;

public class CommandWakeUpDevice extends CommandData {

	private static final long serialVersionUID = 1L;

	private HashMap<String, Object> params; 
	
	
	public HashMap<String, Object> getParams() {
		return params;
	}

	public void setParams(HashMap<String, Object> params) {
		this.params = params;
	}

	@Override
	public CommandData genMockData() {
		return new CommandWakeUpDevice();
	}

	@Override
	public String createDesc() {
		return "Wake up device";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.POWER;
	}
	
	@Override
	public CommandRequirements getCommandRequirements( ) {
		
		// Builds a fresh requirements object on each call, naming ANDROID, the sharp OEM and a
		// numeric minimum version instead of using a factory preset.
		CommandRequirements ret = new CommandRequirements();
		
		ret.setSupportedOS("ANDROID");
		ret.setSupportedOemNames("sharp");
		ret.setMinVersion(251109755);
		
		return ret;
	}

}
