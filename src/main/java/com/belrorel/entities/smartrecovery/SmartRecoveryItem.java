/*
 * Repository item that pairs a device model with one smart recovery action. The action field is
 * typed as the abstract base, so it can hold any subclass. The "@class" property that the base
 * declares lets the concrete action survive a round trip through JSON.
 */
package com.belrorel.entities.smartrecovery;

import com.belrorel.entities.RepositoryItemBase;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Repository item for smart recovery actions that automatically recover devices from problematic states")
public class SmartRecoveryItem extends RepositoryItemBase {	
	
	@Schema(description = "Device model this recovery action applies to", example = "SM-T290")
	String model;
	
	@Schema(description = "The recovery action to execute when the specified condition is met")
	SmartRecoveryActionBase smartRecoveryAction;

	public String getModel() {
		return model;
	}
	
	public void setModel(String model) {
		this.model = model;
	}
	
	public SmartRecoveryActionBase getSmartRecoveryAction() {
		return smartRecoveryAction;
	}
	public void setSmartRecoveryAction(SmartRecoveryActionBase smartRecoveryAction) {
		this.smartRecoveryAction = smartRecoveryAction;
	}
}
