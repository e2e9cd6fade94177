/*
 * Carries a single profileIDAndVersion string; it gives no mock data, reports a null permission
 * and does not override createDesc.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class ScheduleProfileCommandData extends CommandData {

	String profileIDAndVersion;

    public String getProfileIDAndVersion() {
        return profileIDAndVersion;
    }

    public void setProfileIDAndVersion(String profileIDAndVersion) {
        this.profileIDAndVersion = profileIDAndVersion;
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
