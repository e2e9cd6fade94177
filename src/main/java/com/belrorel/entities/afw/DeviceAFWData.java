/*
 * Plain holder for two strings, an enterprise ID and a user ID, each with a getter and setter and
 * no validation.
 */
package com.belrorel.entities.afw;

public class DeviceAFWData {
	String enterpriseID;
	String userID;
	public String getEnterpriseID() {
		return enterpriseID;
	}
	public void setEnterpriseID(String enterpriseID) {
		this.enterpriseID = enterpriseID;
	}
	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	

}
