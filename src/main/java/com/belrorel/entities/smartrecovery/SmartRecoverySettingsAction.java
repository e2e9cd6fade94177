/*
 * Recovery action carrying an untyped HashMap of settings, which is null until set and returned by
 * reference.
 */
package com.belrorel.entities.smartrecovery;

import java.util.HashMap;

public class SmartRecoverySettingsAction extends SmartRecoveryActionBase {

	private HashMap settings;
	
	public SmartRecoverySettingsAction()
	{
		
	}	
	
	public HashMap getSettings() {
		return settings;
	}
	public void setSettings(HashMap settings) {
		this.settings = settings;
	}
}
