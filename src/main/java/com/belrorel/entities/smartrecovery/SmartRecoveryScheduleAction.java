/*
 * Recovery action that sets the restore schedule from two string constants and starts out
 * disabled. The setter accepts any string without checking it against them.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryScheduleAction extends SmartRecoveryActionBase {
	
	public static final String SCHEDULE_MODE_DISABLE = "SCHEDULE_MODE_DISABLE";
	public static final String SCHEDULE_MODE_RESTORE_EVERY_BOOT = "SCHEDULE_MODE_RESTORE_EVERY_BOOT";
	private String scheduleMode = SCHEDULE_MODE_DISABLE;

	public String getScheduleMode() {
		return scheduleMode;
	}

	public void setScheduleMode(String scheduleMode) {
		this.scheduleMode = scheduleMode;
	}

}
