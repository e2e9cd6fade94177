package com.belrorel.entities;

import java.io.Serializable;

/**
 * Usage record of one app on one day, kept locally until it is synced to the server.
 */
public class AppUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	String packageName;
	long date;
	long timeUsage;
	long lastTimeUsed;

	public AppUsage() {
	}

	public AppUsage(String packageName, long date, long timeUsage, long lastTimeUsed) {
		this.packageName = packageName;
		this.date = date;
		this.timeUsage = timeUsage;
		this.lastTimeUsed = lastTimeUsed;
	}

	public String getPackageName() {
		return packageName;
	}

	public long getDate() {
		return date;
	}

	public long getTimeUsage() {
		return timeUsage;
	}

	public long getLastTimeUsed() {
		return lastTimeUsed;
	}
}
