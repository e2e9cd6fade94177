/*
 * Command that sends one HDMI CEC operation named by a string, gated by SETTINGS, with a fixed
 * description and no mock data.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandCec extends CommandData {
	public static final String CEC_COMMAND_ENABLE_HDMI_CEC_SETTINGS = "CEC_COMMAND_ENABLE_HDMI_CEC_SETTINGS";
	public static final String CEC_COMMAND_DISABLE_HDMI_CEC_SETTINGS = "CEC_COMMAND_DISABLE_HDMI_CEC_SETTINGS";
	public static final String CEC_COMMAND_STANDBY = "CEC_COMMAND_STANDBY";
	public static final String CEC_COMMAND_POWER_OFF = "CEC_COMMAND_POWER_OFF";
	public static final String CEC_COMMAND_POWER_ON = "CEC_COMMAND_POWER_ON";
	public static final String CEC_COMMAND_ONE_TOUCH_PLAY = "CEC_COMMAND_ONE_TOUCH_PLAY";

	
	/**
	 * Meant to hold one of the CEC_COMMAND_ constants above, but any string is accepted because
	 * nothing here checks the value against them.
	 */
	private String command;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
	
		return ACLConsts.PermissionsAC1.SETTINGS;
	}

	@Override
	public String createDesc() {
		
		return "HDMI CEC Command";
	}

	@Override
	public CommandData genMockData() {
		return null;
	}


}
