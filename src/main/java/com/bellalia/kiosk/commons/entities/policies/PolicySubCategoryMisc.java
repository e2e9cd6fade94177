/*
 * Carries an untyped HashMap of miscellaneous settings, stored and returned unchanged by its
 * accessors.
 */
package com.bellalia.kiosk.commons.entities.policies;

import java.util.HashMap;

public class PolicySubCategoryMisc extends PolicySubCatagory {
	HashMap settings;

	public HashMap getSettings() {
		return settings;
	}

	public void setSettings(HashMap settings) {
		this.settings = settings;
	}

}
