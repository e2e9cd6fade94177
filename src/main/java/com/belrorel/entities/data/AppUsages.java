package com.belrorel.entities.data;

import com.belrorel.entities.AppUsage;

import java.util.List;

/**
 * Batch of app usage records sent to the server in one request.
 */
public class AppUsages
{
	List<AppUsage> appUsages;

	public AppUsages(){}

	public AppUsages(List<AppUsage> appUsages)
	{
		this.appUsages = appUsages;
	}

	public List<AppUsage> getAppUsages()
	{
		return appUsages;
	}

	public void setAppUsages(List<AppUsage> appUsages)
	{
		this.appUsages = appUsages;
	}
}
