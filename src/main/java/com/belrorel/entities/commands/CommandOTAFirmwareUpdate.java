/*
 * Declares the firmware update command with the FOTA permission and a fixed description.
 */
package com.belrorel.entities.commands;

import com.fasterxml.jackson.annotation.JsonIgnore;

import viso.security.ACLConsts;

public class CommandOTAFirmwareUpdate extends CommandData {

	@Override
	@JsonIgnore
	public String[] getStepsDesc() {
		return new String[]{"Starting firmware update", "Done firmware update"};
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.FOTA;
	}

	@Override
	public String createDesc() {
		return "Update firmware";
	}
	
	@Override
	public CommandData genMockData() {
		return null;
	}

	@Override
    @JsonIgnore
	public int getTotalSteps(){
		return 2;
	}
}
