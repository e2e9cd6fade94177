/*
 * Holds available and total sizes for internal and external storage as public longs with
 * accessors. No constructor is declared, so the default one leaves all four at zero, which can't
 * be told apart from a reported zero, and no unit is fixed here.
 */
package com.belrorel.entities.data;

public class StorageData
{
	public long availInternalStorage;
	public long totalInternalStorage;
	public long availExtStorage;
	public long totalExtStorage;
	
	public long getAvailInternalStorage()
	{
		return availInternalStorage;
	}
	public void setAvailInternalStorage(long availInternalStorage)
	{
		this.availInternalStorage = availInternalStorage;
	}
	public long getTotalInternalStorage()
	{
		return totalInternalStorage;
	}
	public void setTotalInternalStorage(long totalInternalStorage)
	{
		this.totalInternalStorage = totalInternalStorage;
	}
	public long getAvailExtStorage()
	{
		return availExtStorage;
	}
	public void setAvailExtStorage(long availExtStorage)
	{
		this.availExtStorage = availExtStorage;
	}
	public long getTotalExtStorage()
	{
		return totalExtStorage;
	}
	public void setTotalExtStorage(long totalExtStorage)
	{
		this.totalExtStorage = totalExtStorage;
	}
	
	
}
