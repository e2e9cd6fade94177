/*
 * Keeps per-device iOS management state: the UDID, a property map, string-keyed info in depInfo, a
 * pending domain, and the mdmToken and unlockToken strings. Only mdmToken can be given at
 * construction, everything else arrives through setters, and fields that are never set stay null.
 */
package com.belrorel.entities.ios;

import java.util.HashMap;

public class IOSData
{
	
	String udid;
	/**
	 * Values are typed as Object, so readers must cast them. The setter keeps the caller's map
	 * rather than copying it.
	 */
	HashMap<String, Object> properties;
	HashMap<String, String> depInfo;
	String pendingDomainForUDID;
	String mdmToken;
	
	String unlockToken;
	
	public String getUnlockToken()
	{
		return unlockToken;
	}
	public void setUnlockToken(String unlockToken)
	{
		this.unlockToken = unlockToken;
	}
	public String getUdid()
	{
		return udid;
	}
	public void setUdid(String udid)
	{
		this.udid = udid;
	}
	public HashMap<String, Object> getProperties()
	{
		return properties;
	}
	public void setProperties(HashMap<String, Object> properties)
	{
		this.properties = properties;
	}
	
	public HashMap<String, String> getDepInfo()
	{
		return depInfo;
	}
	public void setDepInfo(HashMap<String, String> depInfo)
	{
		this.depInfo = depInfo;
	}
	public IOSData(){}
	/**
	 * Sets only mdmToken, and udid and every other field stay null until their setters run.
	 */
	public IOSData(String mdmToken)
	{
		this.mdmToken = mdmToken;
	}
	public String getMdmToken()
	{
		return mdmToken;
	}
	public void setMdmToken(String mdmToken)
	{
		this.mdmToken = mdmToken;
	}
	public String getPendingDomainForUDID()
	{
		return pendingDomainForUDID;
	}
	public void setPendingDomainForUDID(String pendingDomainForUDID)
	{
		this.pendingDomainForUDID = pendingDomainForUDID;
	}

}
