/*
 * Serializable holder that pairs an AppUsage record with two long values, lastRun and lastUsage,
 * all set at once by the constructor; AppUsageManagerBase reads these from storage, collects their
 * usages for upload and passes them back to be marked as sent.
 */
package com.belrorel.agent.commons.model.appusage;

import com.belrorel.entities.AppUsage;

import java.io.Serializable;

public class AppUsageMetaData implements Serializable {

	private static final long serialVersionUID = -520666102334256817L;
	
	public long lastUsage;
	
	public long getLastUsage() {
		return lastUsage;
	}
	public void setLastUsage(long lastUsage) {
		this.lastUsage = lastUsage;
	}
	public AppUsage appUsage;
	public AppUsage getAppUsage() {
		return appUsage;
	}
	public void setAppUsage(AppUsage appUsage) {
		this.appUsage = appUsage;
	}
	public long lastRun;
	public long getLastRun() {
		return lastRun;
	}
	public void setLastRun(long lastRun) {
		this.lastRun = lastRun;
	}
	
	public AppUsageMetaData(AppUsage appUsage,long lastRun,long lastUsage) {
		this.appUsage = appUsage;
		this.lastRun = lastRun;
		this.lastUsage = lastUsage;
	}
	
}
