package com.bellalia.kiosk.commons.entities.policies;

import java.util.List;

public class PoliciesList {

	List<Policy> policies;

	public PoliciesList() {
	}

	public PoliciesList(List<Policy> policies) {
		this.policies = policies;
	}

	public List<Policy> getPolicies() {
		return policies;
	}

	public void setPolicies(List<Policy> policies) {
		this.policies = policies;
	}
}
