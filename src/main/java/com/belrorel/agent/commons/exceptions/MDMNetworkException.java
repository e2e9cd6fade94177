/*
 * Checked exception that carries a ResponseMetaData alongside the usual message and cause, so code
 * that catches it can read the response details from the public field.
 */
package com.belrorel.agent.commons.exceptions;

import com.belrorel.entities.ResponseMetaData;

public class MDMNetworkException extends Exception {
	
	/**
	 * Public and mutable; each constructor sets it to whatever is passed, null included.
	 */
	public ResponseMetaData responseMetaData;
	
	public MDMNetworkException(ResponseMetaData responseMetaData) {
		this.responseMetaData = responseMetaData;
	}
	
	
	public MDMNetworkException(String message, ResponseMetaData responseMetaData) {
		super(message);
		this.responseMetaData = responseMetaData;
	}

	
	public MDMNetworkException(String message, Throwable cause, ResponseMetaData responseMetaData) {
		super(message, cause);
		this.responseMetaData = responseMetaData;
	}

	
	public MDMNetworkException(Throwable cause, ResponseMetaData responseMetaData) {
		super(cause);
		this.responseMetaData = responseMetaData;
	}

	
	/**
	 * Forwards the suppression and stack-trace flags to Exception's protected four-argument
	 * constructor.
	 */
	public MDMNetworkException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, ResponseMetaData responseMetaData) {
		super(message, cause, enableSuppression, writableStackTrace);
		this.responseMetaData = responseMetaData;
	}

}
