package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandWOL extends CommandData {

	private static final long serialVersionUID = 1L;

	/** The MAC address of the machine to wake; the packet goes to broadcast:port (defaults: MagicPacket's). */
	private String mac;
	private String broadcast;
	private Integer port;

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getBroadcast() {
		return broadcast;
	}

	public void setBroadcast(String broadcast) {
		this.broadcast = broadcast;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	@Override
	public CommandData genMockData() {
		return new CommandWOL();
	}

	@Override
	public String createDesc() {
		return "Wake on LAN";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.WOL;
	}

}
