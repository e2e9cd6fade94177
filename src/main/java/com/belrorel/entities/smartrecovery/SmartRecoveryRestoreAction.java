/*
 * Recovery action that picks a restore target from four string constants and carries an optional
 * snapshot name.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryRestoreAction extends SmartRecoveryActionBase {

	private static final long serialVersionUID = 1L;

	public static final String RESTORETO_CURRENT = "RESTORETO_CURRENT";
	public static final String RESTORETO_LATEST = "RESTORETO_LATEST";
	public static final String RESTORETO_BASELINE = "RESTORETO_BASELINE";
	public static final String RESTORETO_CUSTOM = "RESTORETO_CUSTOM";
	
	/**
	 * Has no default, so it stays null until set; the RESTORETO constants above are the values
	 * meant for it, but the setter takes any string.
	 */
	private String restoreTo;
	
	private String snapshotName;

	public SmartRecoveryRestoreAction()
	{
		
	}	
	public String getRestoreTo() {
		return restoreTo;
	}
	public void setRestoreTo(String restoreTo) {
		this.restoreTo = restoreTo;
	}
	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
}
