/*
 * Holds a device-settings command's list of settings bundles, builds a short display text from
 * bundle names, grants the SETTINGS permission, and merges every item's requirements into one
 * object.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import viso.security.ACLConsts;

public class CommandRemoteSettings extends CommandData {
	static Logger log		= LoggerFactory.getLogger(CommandRemoteSettings.class);
	List<RemoteSettingsBundle> remoteSettingsBundles = new ArrayList<>();

	public List<RemoteSettingsBundle> getRemoteSettingsBundles() {
		return remoteSettingsBundles;
	}

	public void setRemoteSettingsBundles(List<RemoteSettingsBundle> remoteSettingsBundles) {
		this.remoteSettingsBundles = remoteSettingsBundles;
	}
	
	@Override
	public String createDesc() {
		if (remoteSettingsBundles == null) {
			return "( Repository item missing )";
		}

		String strDesc = "Device settings";

		// The index i also counts skipped empty names, so only the first three list positions are
		// examined.
		int i = 0;
		String apps ="";
		try {
			// list at most the first three bundle names
			for (;i < 3 && i<remoteSettingsBundles.size();i++) {
				if(StringUtils.isEmpty(remoteSettingsBundles.get(i).getSettingsBundleName()))
					continue;
				
				if(i>0)
					apps+=" , ";
				
				apps+=remoteSettingsBundles.get(i).getSettingsBundleName();
			}

			// With bundles named Wifi and Vpn this gives "Device settings : Wifi , Vpn"; with
			// three or more bundles "..." is appended.
			if (StringUtils.isNotEmpty(apps)) {
				strDesc = "Device settings : "+
				(remoteSettingsBundles.size()>=3?apps+"..."
						:apps);
			}
		} catch (Exception e) {
			// Any exception is only logged, and the text built so far is returned.
			log.error("", e);					
		}
		return strDesc;
	}
	
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}
	
	@Override
	public CommandRequirements getCommandRequirements(){
		// Starts fresh and merges the requirements of each item in each bundle, so no bundles
		// yields an unmerged object.
		CommandRequirements o =  new CommandRequirements();

		for (RemoteSettingsBundle remoteSettingsBundle : remoteSettingsBundles) {
			List<RemoteSettingsItem> remoteSettingsItems = remoteSettingsBundle.getRemoteSettingsItems();

			for (RemoteSettingsItem remoteSettingsItem: remoteSettingsItems) {
				CommandRequirements c = remoteSettingsItem.getCommandRequirements();
				o.merge(c);
			}
		}

		return o;
	}

	@Override
	public CommandData genMockData() {
		// No mock data is produced; callers receive null.
		return null;
	}

}
