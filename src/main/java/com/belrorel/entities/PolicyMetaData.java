/*
 * Pairs a Policy with the Trigger it belongs to. It has a no-argument constructor and setters, so
 * it can be built empty and filled in later.
 */
package com.belrorel.entities;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.belrorel.entities.commands.Trigger;

public class PolicyMetaData {

    Policy policy;

    Trigger trigger;
    
    public PolicyMetaData()
    {
    	
    }
    public PolicyMetaData(Policy policy, Trigger trigger)
    {
    	this.policy= policy;
    	this.trigger = trigger;
    }
	public Policy getPolicy() {
		return policy;
	}
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	public Trigger getTrigger() {
		return trigger;
	}
	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

}
