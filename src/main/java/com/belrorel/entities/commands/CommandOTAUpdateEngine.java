/*
 * Carries an OTA update-engine repository item and a free-form property map, and restricts the
 * command to Android targets at or above a minimum version.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.ota.OTAUpdateEngineItem;

import java.util.HashMap;

import viso.security.ACLConsts;

public class CommandOTAUpdateEngine extends CommandData {
	OTAUpdateEngineItem otaUpdateEngineItem;
	HashMap<String, Object> props;

	public HashMap<String, Object> getProps() {
		return props;
	}

	public void setProps(HashMap<String, Object> props) {
		this.props = props;
	}

	public OTAUpdateEngineItem getOtaUpdateEngineItem() {
		return otaUpdateEngineItem;
	}

	public void setOtaUpdateEngineItem(OTAUpdateEngineItem otaUpdateEngineItem) {
		this.otaUpdateEngineItem = otaUpdateEngineItem;
	}

	
	@Override
	public String createDesc() {
		// Falls back to a placeholder when no item is set, so the description never fails on a
		// missing item.
		return "OTA: " + (otaUpdateEngineItem!=null?otaUpdateEngineItem.getRepositoryItemName():"(Repository item missing)");
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.FOTA;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

	@Override
	public CommandRequirements getCommandRequirements(){
		// A new requirements object per call, with only the OS and minimum version set.
		CommandRequirements o =  new CommandRequirements();
		o.setSupportedOS("ANDROID");
		o.setMinVersion(250902999);
		return  o;
	}
}
