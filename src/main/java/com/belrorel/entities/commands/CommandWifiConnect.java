/*
 * Command payload holding an SSID, a password and a security protocol for joining a wifi network,
 * gated by SETTINGS.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandWifiConnect extends CommandData {

	private static final long serialVersionUID = -6980499943958179042L;
	String networkSSID;
	String networkPass;

	String securityProtocol;
	
	
	public String getSecurityProtocol() {
		return securityProtocol;
	}

	public void setSecurityProtocol(String securityProtocol) {
		this.securityProtocol = securityProtocol;
	}

	public CommandWifiConnect(String networkSSID, String networkPass, String securityProtocol) {

		this.networkSSID = networkSSID;
		this.networkPass = networkPass;
		this.securityProtocol = securityProtocol;
		
	}

	/**
	 * Sets all three fields to empty strings, the same values the mock data uses, so none of them
	 * starts null.
	 */
	public CommandWifiConnect() {
		this.networkSSID = "";
		this.networkPass = "";
		this.securityProtocol = "";
		
	}

	public String getNetworkSSID() {
		return networkSSID;
	}

	public void setNetworkSSID(String networkSSID) {
		this.networkSSID = networkSSID;
	}

	public String getNetworkPass() {
		return networkPass;
	}

	public void setNetworkPass(String networkPass) {
		this.networkPass = networkPass;
	}

	@Override
	public CommandData genMockData() {
		return new CommandWifiConnect("", "", "");
	}

	@Override
	public String createDesc() {
		// Only the SSID appears in the description; the password and protocol are never included
		// in it.
		return "Connect to wifi " + networkSSID;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}

}
