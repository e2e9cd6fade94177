/*
 * Carries an untyped HashMap of compliance details, stored and returned unchanged by its getter
 * and setter.
 */
package com.bellalia.kiosk.commons.entities.policies;

import java.util.HashMap;

public class PolicySubCatagoryCompliance extends PolicySubCatagory {

	HashMap complianceDetails;

	public HashMap getComplianceDetails() {
		return complianceDetails;
	}

	public void setComplianceDetails(HashMap complianceDetails) {
		this.complianceDetails = complianceDetails;
	}
}
