package com.belrorel.entities.commands;

import java.io.Serializable;

/**
 * Wraps the trigger data of a command or policy; stored as JSON in the triggers DB.
 */
@SuppressWarnings("serial")
public class Trigger implements Serializable {

	TriggerData triggerData;

	public Trigger() {
	}

	public TriggerData getTriggerData() {
		return triggerData;
	}

	public void setTriggerData(TriggerData triggerData) {
		this.triggerData = triggerData;
	}
}
