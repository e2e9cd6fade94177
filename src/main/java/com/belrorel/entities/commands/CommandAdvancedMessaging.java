/*
 * Command that sends an AdvancedMessagingItem, gated by the ADVMSG permission. Both its
 * description and its requirements read from that item, so the item must be set before either one
 * is called.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.AdvancedMessagingItem;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts;

public class CommandAdvancedMessaging extends CommandData {
	

	
	AdvancedMessagingItem advancedMessagingItem;

	public AdvancedMessagingItem getAdvancedMessagingItem() {
		return advancedMessagingItem;
	}

	public void setAdvancedMessagingItem(AdvancedMessagingItem advancedMessagingItem) {
		this.advancedMessagingItem = advancedMessagingItem;
	}

	@Override
	public String createDesc() {
		return "Advanced Messaging : " + advancedMessagingItem.getRepositoryItemName();
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.ADVMSG;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

	@Override
	public CommandRequirements getCommandRequirements() {
		CommandRequirements commandRequirements = new CommandRequirements("ANDROID", "TIZEN");
		// Set minimum version requirement
		if (!StringUtils.isEmpty(advancedMessagingItem.getAdvMsgType()) && !StringUtils.equalsIgnoreCase(advancedMessagingItem.getAdvMsgType(), "imageAndSound")) {
		// This is reached only for a non-empty type other than imageAndSound, in any letter case.
		// For example, "text" sets this minimum version, while null, "" or "ImageAndSound" leave
		// the default.
		commandRequirements.minVersion = 250601740;
		}
		return commandRequirements;
	}
}
