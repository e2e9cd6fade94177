/*
 * Gathers one snapshot of a device's system details as a MongoDB document: general info in both a
 * generic and an iOS-specific form, partitions, network settings and usage, memory and storage,
 * plus a free-form map for anything else. Each part is a plain reference with a getter and setter,
 * so callers build the object piece by piece and any part may be null.
 */
package com.belrorel.entities.data;

import com.belrorel.entities.DeviceData;
import com.belrorel.entities.ios.IOSSystemGeneralInfo;

import java.util.HashMap;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

@Document
public class DeviceSystemInfo extends DeviceData
{
	/**
	 * Holds values that have no typed field. The setter keeps the caller's map reference, so later
	 * changes to that map show through here.
	 */
	HashMap<String, Object> moreData;

	/**
	 * Sits beside systemGeneralInfo, and nothing here keeps the two consistent or requires that
	 * only one of them be set.
	 */
	IOSSystemGeneralInfo iosSystemGeneralInfo;
	List<PartitionInfo> partitions;
	SystemGeneralInfo systemGeneralInfo;
	NetworkInfo networkInfo;
	MemData memData;
	StorageData storageData;
	
	NetworkUsageData networkUsageData;
	
	public HashMap<String, Object> getMoreData()
	{
		return moreData;
	}

	public void setMoreData(HashMap<String, Object> moreData)
	{
		this.moreData = moreData;
	}

	public IOSSystemGeneralInfo getIosSystemGeneralInfo()
	{
		return iosSystemGeneralInfo;
	}

	public void setIosSystemGeneralInfo(IOSSystemGeneralInfo iosSystemGeneralInfo)
	{
		this.iosSystemGeneralInfo = iosSystemGeneralInfo;
	}

	public List<PartitionInfo> getPartitions()
	{
		return partitions;
	}

	public void setPartitions(List<PartitionInfo> partitions)
	{
		this.partitions = partitions;
	}

	public SystemGeneralInfo getSystemGeneralInfo()
	{
		return systemGeneralInfo;
	}

	public void setSystemGeneralInfo(SystemGeneralInfo systemGeneralInfo)
	{
		this.systemGeneralInfo = systemGeneralInfo;
	}

	public NetworkInfo getNetworkInfo()
	{
		return networkInfo;
	}

	public void setNetworkInfo(NetworkInfo networkInfo)
	{
		this.networkInfo = networkInfo;
	}

	public MemData getMemData()
	{
		return memData;
	}

	public void setMemData(MemData memData)
	{
		this.memData = memData;
	}

	public StorageData getStorageData()
	{
		return this.storageData;
	}

	public void setStorageData(StorageData storageData)
	{
		this.storageData = storageData;
	}

	public NetworkUsageData getNetworkUsageData()
	{
		return this.networkUsageData;
	}

	public void setNetworkUsageData(NetworkUsageData networkUsageData)
	{
		this.networkUsageData = networkUsageData;
	}

}
