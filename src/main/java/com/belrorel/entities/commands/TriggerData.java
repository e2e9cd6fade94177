/*
 * Base for all trigger kinds, each holding an optional execution condition, the code that counts
 * as its success and a flag marking the condition as a script. Subclasses decide in
 * checkIfHasChanges whether another trigger differs, usually checking the type first and then
 * comparing fields.
 */
package com.belrorel.entities.commands;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class TriggerData implements Serializable {

	public static final String TRIGGER_TYPE_WIFI = "TRIGGER_TYPE_WIFI";
	public static final String TRIGGER_TYPE_SCHEDULE = "TRIGGER_TYPE_SCHEDULE";
	public static final String TRIGGER_TYPE_GEOFENCING = "TRIGGER_TYPE_GEOFENCING";

	private static final long serialVersionUID = 1L;

	/**
	 * None of the checkIfHasChanges overrides here compares these three fields, so a change to
	 * them alone is not reported.
	 */
	String execCondition;
	int execConditionSuccessCode;
	boolean isExecConditionScript;

	public int getExecConditionSuccessCode() {
		return execConditionSuccessCode;
	}

	public void setExecConditionSuccessCode(int execConditionSuccessCode) {
		this.execConditionSuccessCode = execConditionSuccessCode;
	}

	public boolean isExecConditionScript() {
		return isExecConditionScript;
	}

	public void setExecConditionScript(boolean isExecConditionScript) {
		this.isExecConditionScript = isExecConditionScript;
	}

	public TriggerData() {
	}

	public String getExecCondition() {
		return execCondition;
	}

	public void setExecCondition(String execCondition) {
		this.execCondition = execCondition;
	}

	/**
	 * Checks whether the given trigger data differs from this one.
	 *
	 * @param data the trigger data to compare with
	 * @return true if the trigger data has changes
	 */
	public abstract boolean checkIfHasChanges(TriggerData data);

}
