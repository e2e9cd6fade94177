/*
 * Represents a pause of waitSeconds in a workflow; the description shows the wait as hours,
 * minutes and seconds, and the permission is null.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandWorkflowWait extends CommandData {

	int waitSeconds;
	
	public int getWaitSeconds() {
		return waitSeconds;
	}

	public void setWaitSeconds(int waitSeconds) {
		this.waitSeconds = waitSeconds;
	}

	@Override
	public String createDesc() {
		String hms;
		try {
			 // For example, 3725 seconds formats as "1:02:05"; hours are not capped at 24, so
			 // 90000 gives "25:00:00".
			 hms = String.format("%d:%02d:%02d", waitSeconds / 3600,
			         waitSeconds % 3600 / 60,
			         waitSeconds % 60);
		} catch (Exception e) {
			return "Wait for " + waitSeconds + " seconds";
		}
		return "Wait for " + hms;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return null;
	}

}
