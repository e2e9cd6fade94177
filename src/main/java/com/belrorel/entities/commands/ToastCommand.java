/*
 * Payload for a toast message shown with a SHORT or LONG duration; it needs the MESSAGE permission
 * and its description embeds the message text.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class ToastCommand extends CommandData {

	private static final long serialVersionUID = 1L;

	public enum Duration {
		SHORT, LONG
	}

	String message;
	Duration duration;

	public ToastCommand() {
	}

	public ToastCommand(String message, Duration duration) {
		this.message = message;
		this.duration = duration;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Duration getDuration() {
		return duration;
	}

	public void setDuration(Duration duration) {
		this.duration = duration;
	}

	@Override
	public CommandData genMockData() {
		// The mock is a long "Hello" toast, whose description is "Toast : Hello".
		return new ToastCommand("Hello", Duration.LONG);
	}

	@Override
	public String createDesc() {
		// A null message yields "Toast : null" through string concatenation.
		return "Toast : " + message;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.MESSAGE;
	}
}
