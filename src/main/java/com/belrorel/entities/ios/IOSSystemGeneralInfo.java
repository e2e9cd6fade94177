/*
 * Describes an iOS device's general system details: OS and build version, device, model and
 * product names, serial number, Bluetooth MAC, ICCID, carrier network and phone number. It also
 * holds supervision, Do Not Disturb and activation lock flags. Each field is set on its own
 * through a setter and stays null until then, while a raw HashMap holds any further values.
 */
package com.belrorel.entities.ios;

import java.util.HashMap;

public class IOSSystemGeneralInfo
{
	String iosVersion;
	String deviceName;
	String buildVersion;
	String modelName;
	String serialNumber;
	String blueToothMac;
	String iCCID;
	String subscriberCarrierNetwork;
	String phoneNumber;
	String productName;
	/**
	 * These three are boxed Booleans, so null means not reported. A caller that unboxes one to a
	 * boolean must check for null first or get a NullPointerException.
	 */
	Boolean supervised;
	Boolean doNotDisturbInEffect;
	Boolean activationLockEnabled;
	
	
	
	/**
	 * Returns a raw HashMap, so assigning it to a typed map gives an unchecked warning, and values
	 * must be cast.
	 */
	public HashMap getMoreData()
	{
		return moreData;
	}
	public void setMoreData(HashMap moreData)
	{
		this.moreData = moreData;
	}
	/**
	 * Declared after its accessors, which Java allows. The setter stores the given map by
	 * reference, not as a copy.
	 */
	HashMap moreData;
	
	
	
	/**
	 * The accessor names keep the field's lowercase first letter. Bean-based mappers derive the
	 * property name from these methods, so renaming them can change the name that gets mapped.
	 */
	public String getiCCID()
	{
		return iCCID;
	}
	public void setiCCID(String iCCID)
	{
		this.iCCID = iCCID;
	}
	public String getSubscriberCarrierNetwork()
	{
		return subscriberCarrierNetwork;
	}
	public void setSubscriberCarrierNetwork(String subscriberCarrierNetwork)
	{
		this.subscriberCarrierNetwork = subscriberCarrierNetwork;
	}
	public String getPhoneNumber()
	{
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
	public String getProductName()
	{
		return productName;
	}
	public void setProductName(String productName)
	{
		this.productName = productName;
	}
	public Boolean getSupervised()
	{
		return supervised;
	}
	public void setSupervised(Boolean supervised)
	{
		this.supervised = supervised;
	}
	public Boolean getDoNotDisturbInEffect()
	{
		return doNotDisturbInEffect;
	}
	public void setDoNotDisturbInEffect(Boolean doNotDisturbInEffect)
	{
		this.doNotDisturbInEffect = doNotDisturbInEffect;
	}
	public Boolean getActivationLockEnabled()
	{
		return activationLockEnabled;
	}
	public void setActivationLockEnabled(Boolean activationLockEnabled)
	{
		this.activationLockEnabled = activationLockEnabled;
	}
	public String getIosVersion()
	{
		return iosVersion;
	}
	public void setIosVersion(String iosVersion)
	{
		this.iosVersion = iosVersion;
	}
	public String getDeviceName()
	{
		return deviceName;
	}
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	public String getBuildVersion()
	{
		return buildVersion;
	}
	public void setBuildVersion(String buildVersion)
	{
		this.buildVersion = buildVersion;
	}
	public String getModelName()
	{
		return modelName;
	}
	public void setModelName(String modelName)
	{
		this.modelName = modelName;
	}
	public String getSerialNumber()
	{
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	public String getBlueToothMac()
	{
		return blueToothMac;
	}
	public void setBlueToothMac(String blueToothMac)
	{
		this.blueToothMac = blueToothMac;
	}
}
