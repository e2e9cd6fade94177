/*
 * A trigger holding a single isOnce flag; checkIfHasChanges returns false in every case, so even a
 * flipped flag is not reported.
 */
package com.belrorel.entities.commands;

public class TriggerWake extends TriggerData {

	boolean isOnce;


	public TriggerWake() {
		super();

	}


	public boolean isOnce() {
		return isOnce;
	}

	public void setOnce(boolean _isOnce) {
		this.isOnce = _isOnce;
	}

	@Override
	public boolean checkIfHasChanges(TriggerData data) {
		return false;
	}

}
