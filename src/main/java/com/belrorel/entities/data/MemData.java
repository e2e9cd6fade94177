/*
 * Holds available and total memory as public longs with accessors, and nothing checks that
 * available stays within total.
 */
package com.belrorel.entities.data;

public class MemData
{
	public long availableMegs;
	public long totalMegs;
	
	/**
	 * Both counts start at zero.
	 */
	public MemData(){}
	
	public long getAvailableMegs()
	{
		return availableMegs;
	}
	public void setAvailableMegs(long availableMegs)
	{
		this.availableMegs = availableMegs;
	}
	public long getTotalMegs()
	{
		return totalMegs;
	}
	public void setTotalMegs(long totalMegs)
	{
		this.totalMegs = totalMegs;
	}
	
	
}
