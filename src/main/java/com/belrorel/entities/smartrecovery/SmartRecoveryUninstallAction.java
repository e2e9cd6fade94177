/*
 * Recovery action that states what to do before uninstalling, using one of five BEFORE_UNINSTALL
 * string constants. The choices are to save, or to restore to the latest, baseline, current or a
 * custom point.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryUninstallAction extends SmartRecoveryActionBase {

	public static final String BEFORE_UNINSTALL_SAVE = "BEFORE_UNINSTALL_SAVE"; 
	public static final String BEFORE_UNINSTALL_RESTORE_TO_LATEST = "BEFORE_UNINSTALL_RESTORE_TO_LATEST";
	public static final String BEFORE_UNINSTALL_RESTORE_TO_BASELINE = "BEFORE_UNINSTALL_RESTORE_TO_BASELINE";
	public static final String BEFORE_UNINSTALL_RESTORE_TO_CURRENT = "BEFORE_UNINSTALL_RESTORE_TO_CURRENT";
	public static final String BEFORE_UNINSTALL_RESTORE_TO_CUSTOM = "BEFORE_UNINSTALL_RESTORE_TO_CUSTOM";
	
	/**
	 * Unlike beforeUninstall, this field has no default and stays null until set.
	 */
	private String restoreTo;

	/**
	 * Defaults to the save choice, so an action built without calling the setter still has a
	 * defined step.
	 */
	private String beforeUninstall = BEFORE_UNINSTALL_SAVE;
	
	public SmartRecoveryUninstallAction()
	{
		
	}
	
	public String getRestoreTo() {
		return restoreTo;
	}
	public void setRestoreTo(String restoreTo) {
		this.restoreTo = restoreTo;
	}
	public String getBeforeUninstall() {
		return beforeUninstall;
	}
	public void setBeforeUninstall(String beforeUninstall) {
		this.beforeUninstall = beforeUninstall;
	}
}
