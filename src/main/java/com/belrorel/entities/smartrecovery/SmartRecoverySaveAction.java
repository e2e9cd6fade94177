/*
 * A smart recovery action subtype whose only addition is a snapshot name.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoverySaveAction extends SmartRecoveryActionBase {

	/**
	 * Null until set; the setter accepts any value, null included.
	 */
	private String snapshotName;

	public SmartRecoverySaveAction()
	{
		
	}
	public String getSnapshotName() {
		return snapshotName;
	}
	public void setSnapshotName(String snapshotName) {
		this.snapshotName = snapshotName;
	}
}
