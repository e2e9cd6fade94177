/*
 * A startup trigger holding two boolean flags, onEnterAndExit and firstTimeonly, with no logic of
 * their own; it uses TriggerRange's comparison, so changing only these flags is not reported as a
 * change.
 */
package com.belrorel.entities.commands;

public class TriggerStartup extends TriggerRange {

	private static final long serialVersionUID = 1L;
	boolean onEnterAndExit;
	boolean firstTimeonly;

	public boolean isFirstTimeonly() {
		return firstTimeonly;
	}
	public void setFirstTimeonly(boolean _firstTimeonly) {
		this.firstTimeonly = _firstTimeonly;
	}

	public boolean isOnEnterAndExit() {
		return onEnterAndExit;
	}
	public void setOnEnterAndExit(boolean _onEnterAndExit) {
		this.onEnterAndExit = _onEnterAndExit;
	}




}
