/*
 * One radiation reading, made of a date and an integer level. The level is 0 after the no-argument
 * constructor, and the Date is held by reference, not copied.
 */
package com.belrorel.entities;

import java.util.Date;

public class RadiationHistoryEntry {

	Date entryDate;
	int level;
	public RadiationHistoryEntry()
	{}
	public Date getEntryDate() {
		return entryDate;
	}
	public void setEntryDate(Date entryDate) {
		this.entryDate = entryDate;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public RadiationHistoryEntry(Date entryDate, int level) {
		super();
		this.entryDate = entryDate;
		this.level = level;
	}
}
