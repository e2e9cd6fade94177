/*
 * Command that carries a new device name plus an untyped params map. It is gated by SETTINGS and
 * limited to ANDROID and TIZEN at or above a fixed minimum version.
 */
package com.belrorel.entities.commands;

import java.util.HashMap;

import viso.security.ACLConsts;

public class CommandChangeDeviceName extends CommandData {
	
	/**
	 * These are public, static and non-final, so a reassignment anywhere changes the value that
	 * all code sees.
	 */
	public static String DEFAULT_SETTINGS_KEY = "device_name";
	public static String DEFAULT_SETTINGS_TYPE = "global";
	
	
	public CommandChangeDeviceName() {
		this.params = new HashMap<>();
	}
	public CommandChangeDeviceName(String deviceName) {
		this.params = new HashMap<>();
		this.deviceName=deviceName;
	}
	/**
	 * The supplied map replaces the freshly created one, so passing null leaves params null; the
	 * first two constructors always leave an empty map.
	 */
	public CommandChangeDeviceName(String deviceName,HashMap params) {
		this.params = new HashMap<>();
		this.deviceName=deviceName;
		this.params = params;
	}
	
	
	private String deviceName;
	private HashMap params;
	public String getDeviceName() {
		return deviceName;
	}
	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public HashMap getParams() {
		return params;
	}
	public void setParams(HashMap params) {
		this.params = params;
	}
	@Override
	public CommandData genMockData() {
		return new CommandChangeDeviceName("Mock Device Name");
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}
	@Override
	public String createDesc() {
		 return "Change device name to "+deviceName;
	}
	@Override
	public CommandRequirements getCommandRequirements() {
		CommandRequirements commandRequirements = new CommandRequirements();
		commandRequirements.setSupportedOS("ANDROID", "TIZEN");
		commandRequirements.setMinVersion(251106617);
		return commandRequirements;
	}
	

}
