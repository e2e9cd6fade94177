/*
 * Wraps a list of PolicyMetaData in a single object. The list is stored by reference and stays
 * null after the no-argument constructor until it is set.
 */
package com.belrorel.entities;

import java.util.List;

public class PolicyMetaDataList {

    List<PolicyMetaData> policyMetaDatas;
    
    public PolicyMetaDataList()
    {
    	
    }
    public PolicyMetaDataList(List<PolicyMetaData> policyMetaDatas)
    {
    	this.policyMetaDatas = policyMetaDatas;
    	
    }
	public List<PolicyMetaData> getPolicyMetaDatas() {
		return policyMetaDatas;
	}
	public void setPolicyMetaDatas(List<PolicyMetaData> policyMetaDatas) {
		this.policyMetaDatas = policyMetaDatas;
	}

}
