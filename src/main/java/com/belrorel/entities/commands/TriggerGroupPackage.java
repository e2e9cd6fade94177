/*
 * A trigger with no fields of its own that never reports a change against any other trigger.
 */
package com.belrorel.entities.commands;

public class TriggerGroupPackage extends TriggerData {

	@Override
	public boolean checkIfHasChanges(TriggerData data) {
		return false;
	}

}
