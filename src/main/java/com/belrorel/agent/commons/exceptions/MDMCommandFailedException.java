/*
 * Checked exception for a command that failed; its four constructors pass message and cause
 * straight to Exception.
 */
package com.belrorel.agent.commons.exceptions;

/**
 * Exception to throw during a general command failure
 */
public class MDMCommandFailedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public MDMCommandFailedException() {
		super();
	}
	
	public MDMCommandFailedException(String message, Throwable throwable) {
		super(message, throwable);
	}
	
	public MDMCommandFailedException(String message) {
		super(message);
	}
	
	public MDMCommandFailedException(Throwable throwable) {
		super(throwable);
	}
	
}
