package com.belrorel.entities.smartrecovery;

/**
 * One snapshot listed in the smart recovery data.
 */
public class SmartRecoverySnapshot {

	public SmartRecoverySnapshot()
	{
		
	}
}
