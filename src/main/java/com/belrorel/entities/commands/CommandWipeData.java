/*
 * Describes a wipe-data command carrying a wipe message and a nullable confirmation flag; it
 * returns a fixed description and reports the WIPE permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandWipeData extends CommandData {

	private static final long serialVersionUID = -6523648381433900938L;

	private String wipe_message;
	private Boolean confirm;

	/*************************************************************************************************/
	/* CRUD */

	public CommandWipeData(String _wipe_message) {

		this.wipe_message = _wipe_message;
	}

	/**
	 * The no-argument constructor sets the message to an empty string rather than null, while
	 * confirm stays null.
	 */
	public CommandWipeData() {
		wipe_message = "";
	}

	public String getWipe_message() {
		return wipe_message;
	}

	public void setWipe_message(String _wipe_message) {
		this.wipe_message = _wipe_message;
	}

	public Boolean getConfirm() {
		return confirm;
	}

	public void setConfirm(Boolean _confirm) {
		this.confirm = _confirm;
	}

	@Override
	public CommandData genMockData() {
		// The mock is a default instance with an empty message and a null confirm.
		return new CommandWipeData();
	}

	@Override
	public String createDesc() {
		return "Wipe data from device";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.WIPE;
	}

}
