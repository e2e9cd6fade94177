/*
 * Holds a network SSID, its pre-shared key and an allow flag, with plain accessors and no
 * validation.
 */
package com.belrorel.entities;

public class WifiWBListEntry {
	String networkSSID;
	String networkPSK;
	boolean allow;
	public String getNetworkPSK() {
		return networkPSK;
	}
	public void setNetworkPSK(String networkPSK) {
		this.networkPSK = networkPSK;
	}
	public String getNetworkSSID() {
		return networkSSID;
	}
	public void setNetworkSSID(String networkSSID) {
		this.networkSSID = networkSSID;
	}
	public boolean isAllow() {
		return allow;
	}
	public void setAllow(boolean allow) {
		this.allow = allow;
	}
	
	public WifiWBListEntry(String networkSSID, String networkPSK, boolean allow) {
		this.networkSSID = networkSSID;
		this.networkPSK = networkPSK;
		this.allow = allow;		
	}
	
	/**
	 * The no-argument form starts with empty strings and false rather than nulls, so a fresh entry
	 * returns no null from its getters until a setter stores one.
	 */
	public WifiWBListEntry() {
		this.networkSSID =  "";
		this.networkPSK = "";
		this.allow = false;			
	}
}
