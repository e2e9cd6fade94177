/*
 * Command payload carrying one OTAItem. Its description is placeholder text when the item is null
 * and fixed firmware-update text otherwise. It requires the FOTA permission.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.ota.OTAItem;

import viso.security.ACLConsts;

public class CommandSendOTAItem extends CommandData {
	
	OTAItem otaItem;

	public OTAItem getOtaItem() {
		return otaItem;
	}

	public void setOtaItem(OTAItem otaItem) {
		this.otaItem = otaItem;
	}
	
	public CommandSendOTAItem() {
	}

	public String createDesc( ) {
		if (otaItem == null)
			return "( Repository item missing )";
		return "Update firmware";
	}
	
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.FOTA;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

}
