/*
 * Stores a list of RadiationLevelEntry values under a Spring Data @Id key. There are three
 * constructors: an empty one, one taking an ID and entries, and one taking entries only, which
 * leaves the ID null. The list is kept by reference, so changes made through the getter show up in
 * this object.
 */
package com.belrorel.entities;

import java.util.ArrayList;

import org.springframework.data.annotation.Id;

public class RadiationCommonData {

	@Id
	String radiationCommonDataID;
	
	public String getRadiationCommonDataID() {
		return radiationCommonDataID;
	}
	public void setRadiationCommonDataID(String radiationCommonDataID) {
		this.radiationCommonDataID = radiationCommonDataID;
	}
	ArrayList<RadiationLevelEntry> radiationLevelEntries;

	public RadiationCommonData(String radiationCommonDataID,
			ArrayList<RadiationLevelEntry> radiationLevelEntries) {
		super();
		this.radiationCommonDataID = radiationCommonDataID;
		this.radiationLevelEntries = radiationLevelEntries;
	}
	
	public void setRadiationLevelEntries(ArrayList<RadiationLevelEntry> radiationLevelEntries) {
		this.radiationLevelEntries = radiationLevelEntries;
	}
	public RadiationCommonData()
	{
		
	}
	public ArrayList<RadiationLevelEntry> getRadiationLevelEntries() {
		return radiationLevelEntries;
	}
	/**
	 * Leaves radiationCommonDataID null until setRadiationCommonDataID is called.
	 */
	public RadiationCommonData(
			ArrayList<RadiationLevelEntry> radiationLevelEntries) {
		super();
		this.radiationLevelEntries = radiationLevelEntries;
	}
}
