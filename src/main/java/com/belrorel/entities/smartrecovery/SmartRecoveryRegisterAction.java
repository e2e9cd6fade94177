/*
 * Recovery action carrying two free-form strings, orgName and serial, along with the inherited
 * restart flag. Both strings stay null until set, and nothing in this class checks them.
 */
package com.belrorel.entities.smartrecovery;

public class SmartRecoveryRegisterAction extends SmartRecoveryActionBase {

	private String orgName;
	private String serial;
	
	public SmartRecoveryRegisterAction()
	{
		
	}
	
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
}
