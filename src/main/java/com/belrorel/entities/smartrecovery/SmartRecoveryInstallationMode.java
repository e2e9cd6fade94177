/*
 * Recovery action that asks to enter or leave installation mode and can also state a Windows
 * updates setting.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryInstallationMode extends SmartRecoveryActionBase {

	boolean isEnterInstallationMode = false;
	/**
	 * Boxed and null by default, so "not specified" stays distinct from an explicit false; the
	 * primitive enter flag above has no such third state.
	 */
	Boolean isEnableWindowsUpdates = null;
	
	public SmartRecoveryInstallationMode()
	{
	}
	
	public boolean isEnterInstallationMode() {
		return isEnterInstallationMode;
	}
	public void setEnterInstallationMode(boolean isEnterInstallationMode) {
		this.isEnterInstallationMode = isEnterInstallationMode;
	}
	public Boolean getEnableWindowsUpdates() {
		return isEnableWindowsUpdates;
	}
	public void setEnableWindowsUpdates(Boolean isEnableWindowsUpdates) {
		this.isEnableWindowsUpdates = isEnableWindowsUpdates;
	}
}
