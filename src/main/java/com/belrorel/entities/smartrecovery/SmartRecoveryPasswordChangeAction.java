/*
 * A smart recovery action subtype with nothing beyond its base class.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryPasswordChangeAction extends SmartRecoveryActionBase {

	public SmartRecoveryPasswordChangeAction()
	{
		
	}
}
