/*
 * Carries a device's network state: cellular technology, Wi-Fi and Bluetooth on/off flags, the
 * Wi-Fi SSID and a MAC address, each set and read through plain accessors, with unset fields left
 * null.
 */
package com.belrorel.entities.data;

public class NetworkInfo
{
	String cellularTechnology;
	/**
	 * This is a boxed Boolean, so null can mean "not reported" apart from false. Unboxing a null
	 * getter result into a boolean throws NullPointerException.
	 */
	Boolean wifiOn;
	String wifiSSID;	
	String macAddress;
	Boolean bluetoothOn;
	
	public NetworkInfo(){}

	public String getCellularTechnology()
	{
		return cellularTechnology;
	}

	public void setCellularTechnology(String cellularTechnology)
	{
		this.cellularTechnology = cellularTechnology;
	}

	public Boolean getWifiOn()
	{
		return wifiOn;
	}

	public void setWifiOn(Boolean wifiOn)
	{
		this.wifiOn = wifiOn;
	}

	public String getWifiSSID()
	{
		return wifiSSID;
	}

	public void setWifiSSID(String wifiSSID)
	{
		this.wifiSSID = wifiSSID;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public Boolean getBluetoothOn()
	{
		return bluetoothOn;
	}

	public void setBluetoothOn(Boolean bluetoothOn)
	{
		this.bluetoothOn = bluetoothOn;
	}
	
	
}
