/*
 * Checked exception carrying, besides its message, an optional type string and stack-trace string;
 * both stay null unless set through the three-argument constructor or the setters.
 */
package com.bellalia.scmanager;

public class SCManagerException extends Exception {
	private String type;
	private String strace;
	
	public SCManagerException(){
        super();
    }
    public SCManagerException(String message) {
        super(message);
    }
   
    public SCManagerException(String message, String type, String strace) {
    	super(message);
    	this.type = type;
		this.strace = strace;
    }
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getStrace() {
		return strace;
	}
	public void setStrace(String strace) {
		this.strace = strace;
	}
}
