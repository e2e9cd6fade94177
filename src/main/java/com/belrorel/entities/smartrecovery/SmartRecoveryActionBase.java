/*
 * Abstract base for the smart recovery action subclasses, holding only a restart flag that starts
 * as true until a setter or deserialization changes it.
 */
package com.belrorel.entities.smartrecovery;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(  
		use = JsonTypeInfo.Id.CLASS, 
	    include = JsonTypeInfo.As.PROPERTY, 
	    property = "@class")

public abstract class SmartRecoveryActionBase {
	
	private boolean restart = true; // When done, restart the device.
	
	public boolean isRestart() {
		return restart;
	}
	public void setRestart(boolean restart) {
		this.restart = restart;
	}
	
	public SmartRecoveryActionBase()
	{
		
	}	
}
