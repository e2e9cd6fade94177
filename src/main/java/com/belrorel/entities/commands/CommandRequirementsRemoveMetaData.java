/*
 * Carries a device into CommandRequirements.test and brings back the command data and, on failure,
 * the reason for rejection. One instance is shared by all child checks, so the last failing
 * check's reason is kept.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.Device;

public class CommandRequirementsRemoveMetaData {
	Device device;
	public CommandData commandData;
	String removeReason;

	public CommandRequirementsRemoveMetaData(Device device) {
		this.device = device;
	}

	public CommandRequirementsRemoveMetaData(Device device, String removeReason) {
		this.device = device;
		this.removeReason = removeReason;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public String getRemoveReason() {
		return removeReason;
	}

	public void setRemoveReason(String removeReason) {
		this.removeReason = removeReason;
	}
}
