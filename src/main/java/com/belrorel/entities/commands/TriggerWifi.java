/*
 * Extends the range trigger with an SSID and an on-connection flag, and reports a change when
 * another trigger differs in type, in the base range data, or in either of these two values.
 */
package com.belrorel.entities.commands;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TriggerWifi extends TriggerRange {

	private static final long serialVersionUID = 1L;
	/**
	 * Defaults to false, but the setter and four-argument constructor accept null, which the
	 * Objects.equals comparison handles.
	 */
	Boolean onConnection = false;
	String ssid;

	public TriggerWifi() {
		super();

	}

	public TriggerWifi(String onEnterAction, String onExitAction) {
		super(onEnterAction, onExitAction);
	}

	public TriggerWifi(String onEnterAction, String onExitAction, Boolean _onConnection, String _ssid) {
		super(onEnterAction, onExitAction);
		this.onConnection = _onConnection;
		this.ssid = _ssid;
	}

	public Boolean getOnConnection() {
		return onConnection;
	}

	public void setOnConnection(Boolean _onConnection) {
		this.onConnection = _onConnection;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String _ssid) {
		this.ssid = _ssid;
	}

	@Override
	public boolean checkIfHasChanges(TriggerData data) {
		if (!(data instanceof TriggerWifi))
			return true;
		TriggerWifi triWifi = (TriggerWifi) data;

		// SSIDs match ignoring case, and two null SSIDs count as equal.
		return super.checkIfHasChanges(data)
				|| !StringUtils.equalsIgnoreCase(ssid, triWifi.ssid)
				|| !Objects.equals(onConnection, triWifi.onConnection);
	}

}
