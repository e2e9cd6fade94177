/*
 * Base for triggers that hold an action string for entering and one for exiting, normally one of
 * the ACTION_* values; the strings are not checked on assignment. Comparison covers only these two
 * action names.
 */
package com.belrorel.entities.commands;

import org.apache.commons.lang3.StringUtils;

abstract public class TriggerRange extends TriggerData {

	private static final long serialVersionUID = 1L;

	public static final String ACTION_START = "ACTION_START";
	public static final String ACTION_STOP = "ACTION_STOP";
	public static final String ACTION_IGNORE = "ACTION_IGNORE";

	public static final String ENTERED = "ENTERED";
	public static final String EXITED = "EXITED";

	String onEnterAction;
	String onExitAction;

	public TriggerRange() {
		super();
	}

	public TriggerRange(String onEnterAction, String onExitAction) {
		super();
		this.onEnterAction = onEnterAction;
		this.onExitAction = onExitAction;
	}

	public String getOnEnterAction() {
		return onEnterAction;
	}

	public void setOnEnterAction(String onEnterAction) {
		this.onEnterAction = onEnterAction;
	}

	public String getOnExitAction() {
		return onExitAction;
	}

	public void setOnExitAction(String onExitAction) {
		this.onExitAction = onExitAction;
	}

	@Override
	public boolean checkIfHasChanges(TriggerData data) {

		// Any argument that is not a TriggerRange, null included, counts as changed.
		if (!(data instanceof TriggerRange))
			return true;

		TriggerRange rangeData = (TriggerRange) data;
		// Action names compare case-insensitively and null-safely, so "action_start" matches
		// ACTION_START and two null actions match; subclasses OR their own field checks onto this
		// result.
		return !StringUtils.equalsIgnoreCase(onEnterAction, rangeData.getOnEnterAction()) || !StringUtils.equalsIgnoreCase(onExitAction, rangeData.getOnExitAction());
	}
}
