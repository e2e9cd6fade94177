package com.belrorel.agent.commons.exceptions;

/**
 * Thrown when a request is not attempted because the device has no network connection.
 */
public class NotConnectedException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotConnectedException() {
		super();
	}

	public NotConnectedException(String message) {
		super(message);
	}
}
