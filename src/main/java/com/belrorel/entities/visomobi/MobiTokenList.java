/*
 * Wrapper that holds a list of MobiToken objects by reference. The no-argument constructor leaves
 * the list null, and the other constructor stores the given list without copying it.
 */
package com.belrorel.entities.visomobi;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobiTokenList {
	
	static Logger log = LoggerFactory.getLogger(MobiTokenList.class);
	
	List<MobiToken> mobiTokens;

	public List<MobiToken> getMobiTokens() {
		return mobiTokens;
	}

	public void setMobiTokens(List<MobiToken> mobiTokens) {
		this.mobiTokens = mobiTokens;
	}
	
	public MobiTokenList()
	{
		
	}

	public MobiTokenList(List<MobiToken> mobiTokens) {
		this.mobiTokens = mobiTokens;
	}
}
