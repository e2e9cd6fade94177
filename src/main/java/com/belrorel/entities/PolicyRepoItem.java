/*
 * A repository item that adds a single Policy to the fields it inherits from RepositoryItemBase.
 */
package com.belrorel.entities;

import com.bellalia.kiosk.commons.entities.policies.Policy;

public class PolicyRepoItem extends RepositoryItemBase {

	Policy policy;

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	
}
