/*
 * Command payload wrapping one SmartRecoveryItem, gated by SETTINGS, whose description is chosen
 * by the runtime type of the item's action. createDesc tests the action against each action class
 * in turn with instanceof, casts it to the first match and reads that class's fields to build the
 * text. A null item yields a placeholder. Any restore target or schedule mode the switches do not
 * cover, and any action type not checked, falls through to an empty string.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.smartrecovery.SmartRecoveryInstallationMode;
import com.belrorel.entities.smartrecovery.SmartRecoveryItem;
import com.belrorel.entities.smartrecovery.SmartRecoveryPasswordChangeAction;
import com.belrorel.entities.smartrecovery.SmartRecoveryRegisterAction;
import com.belrorel.entities.smartrecovery.SmartRecoveryRestoreAction;
import com.belrorel.entities.smartrecovery.SmartRecoverySaveAction;
import com.belrorel.entities.smartrecovery.SmartRecoveryScheduleAction;
import com.belrorel.entities.smartrecovery.SmartRecoveryUninstallAction;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts;

public class CommandSmartRecovery extends CommandData {
	

	SmartRecoveryItem smartRecoveryItem;

	
	public SmartRecoveryItem getSmartRecoveryItem() {
		return smartRecoveryItem;
	}

	public void setSmartRecoveryItem(SmartRecoveryItem smartRecoveryItem) {
		this.smartRecoveryItem = smartRecoveryItem;
	}
	
	public CommandSmartRecovery() {
	}

	@Override
	public String createDesc( ) {
		// Checked first so the action lookups below never run on a null item.
		if (smartRecoveryItem == null)
			return "( Repository item missing )";
		
		// The instanceof chain stops at the first match, so an action whose class extends another
		// listed class is described by whichever check comes first.
		if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoveryUninstallAction)
		{
			return "smart recovery uninstall";
		}
		else if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoveryPasswordChangeAction)
		{
			return "smart recovery change client password";
		}
		else if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoveryRestoreAction)
		{
			SmartRecoveryRestoreAction restoreAction = (SmartRecoveryRestoreAction)smartRecoveryItem.getSmartRecoveryAction();
			// Switching on a String throws NullPointerException if getRestoreTo returns null; an
			// unknown value breaks out and reaches the empty-string return at the end.
			switch (restoreAction.getRestoreTo()) {
			case "RESTORETO_CURRENT":
				return "Smart recovery restore system to current snapshot";

			case "RESTORETO_LATEST":
				return "Smart recovery restore system to latest snapshot";
				
			case "RESTORETO_BASELINE":
				return "Smart recovery restore system to baseline";
				
			case "RESTORETO_CUSTOM":
				// Only the custom target appends the snapshot name, placed directly after the
				// colon.
				return "Smart recovery restore system to:" + restoreAction.getSnapshotName();
			default:
				
				break;
			}
		
		}
		else if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoveryRegisterAction)
		{
			SmartRecoveryRegisterAction registerAction = (SmartRecoveryRegisterAction)smartRecoveryItem.getSmartRecoveryAction();
			return "smart recovery register" + registerAction.getOrgName();
		}
		else if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoverySaveAction)
		{
			SmartRecoverySaveAction saveAction = (SmartRecoverySaveAction)smartRecoveryItem.getSmartRecoveryAction();
			
			
			// An empty or null snapshot name falls back to the wording without a target.
			if (StringUtils.isNotEmpty(saveAction.getSnapshotName()))
				return "Smart Recovery save changes to:" + saveAction.getSnapshotName();
			else
				return "Smart Recovery save changes";
		}
		else if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoveryScheduleAction)
		{
			SmartRecoveryScheduleAction scheduleAction = (SmartRecoveryScheduleAction)smartRecoveryItem.getSmartRecoveryAction();
			// Only the disable and every-boot modes have wording; any other mode breaks out to the
			// empty string.
			switch (scheduleAction.getScheduleMode()) {
			case "SCHEDULE_MODE_DISABLE":
				return "Smart Recovery change restore mode to : manual restore ";
				
			case "SCHEDULE_MODE_RESTORE_EVERY_BOOT":
				return "Smart Recovery change restore mode to : restore at every boot ";
	
			default:
				break;
			}
		}
		else if (smartRecoveryItem.getSmartRecoveryAction() instanceof SmartRecoveryInstallationMode)
		{
			SmartRecoveryInstallationMode installationModeAction = (SmartRecoveryInstallationMode)smartRecoveryItem.getSmartRecoveryAction();
			if (installationModeAction.isEnterInstallationMode())
				return "Smart Recovery enter installation mode";
			else
				return "Smart Recovery exit installation mode";
		}
		
		return "";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}
	
	@Override
	public CommandData genMockData() {
		return null;
	}

}
