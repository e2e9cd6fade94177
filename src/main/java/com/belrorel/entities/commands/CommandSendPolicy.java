/*
 * Command payload holding a Policy and a Trigger, gated by the POLICIES permission. Its
 * description is derived from the policy's white-list blocking type, its sub-category and its id.
 */
package com.belrorel.entities.commands;

import com.bellalia.kiosk.commons.entities.policies.Policy;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts;

public class CommandSendPolicy  extends CommandData {

	Policy policy;
	Trigger trigger;


	
	public Trigger getTrigger() {
		return trigger;
	}

	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	public CommandSendPolicy() {

	}

	public Policy getPolicy() {
		return policy;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
	
	
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.POLICIES;
	}
	
	@Override
	public String createDesc( ) {
	    
	    String ret = "Send policy";
	    
	    if (policy != null)
	    {
	        // The blocking type is compared ignoring case; a white type splits into CMS and Kiosk
	        // wording by the URL sub-category, and any other type gives the generic policy
	        // wording.
	        if(StringUtils.equalsIgnoreCase(policy.getAppWhiteList().getBlockingType(), "BLOCK_TYPE_WHITE"))
	        {
	            if(policy.hasSubCatagory("PolicySubCatagoryURL"))
	            {
	                ret = "Send CMS: " + policy.getPolicyName();
	            }
	            else
	            {
	                ret = "Send Kiosk: " + policy.getPolicyName();
	            }
	        }
	        else
	        {
	            ret = "Send Policy: " + policy.getPolicyName();
	        }
	    }
	    

        // Runs after the branches above, so a present policy with an empty or null id overrides
        // every other wording with the clear text.
        if (policy != null && StringUtils.isEmpty(policy.getPolicyId()))
            ret = "Clear Kiosk/Policy/CMS";

		return ret;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

}
