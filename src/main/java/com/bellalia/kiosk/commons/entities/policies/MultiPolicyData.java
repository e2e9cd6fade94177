package com.bellalia.kiosk.commons.entities.policies;

import java.util.List;

/**
 * Several policies loaded together from a policies file.
 */
public class MultiPolicyData {

	List<Policy> policies;

	public MultiPolicyData() {
	}

	public List<Policy> getPolicies() {
		return policies;
	}

	public void setPolicies(List<Policy> policies) {
		this.policies = policies;
	}
}
