/*
 * Recovery action that names a baseline operation by one of two string constants and defaults to
 * the restore-to operation. The setter accepts any string without checking it against those
 * constants.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryBaselineAction extends SmartRecoveryActionBase {
	
	public static final String BASELINE_OPERATION_UPDATE = "BASELINE_OPERATION_UPDATE";
	public static final String BASELINE_OPERATION_RESTORETO = "BASELINE_OPERATION_RESTORETO";
	
	private String baselineOperation = BASELINE_OPERATION_RESTORETO;

	public String getBaselineOperation() {
		return baselineOperation;
	}

	public void setBaselineOperation(String baselineOperation) {
		this.baselineOperation = baselineOperation;
	}

}
