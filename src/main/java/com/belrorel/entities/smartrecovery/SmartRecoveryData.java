/*
 * Mutable holder for a device's smart recovery status: its id and model, schedule settings,
 * protected partitions, registration and license details, snapshots and installation-mode flag.
 * Each accessor only reads or assigns the field, with no validation or copying, so callers share
 * any list or map they pass in. The fields are package-private, so classes in this package can
 * also reach them directly.
 */
package com.belrorel.entities.smartrecovery;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SmartRecoveryData {

	String deviceId;
	String model;
	String scheduleMode;
	String protectedPartitions; 
	Date lastSytemUpdate;
	/**
	 * Raw HashMap with no type parameters, so keys and values come back as Object and callers must
	 * cast them; nothing here checks its contents.
	 */
	HashMap scheduleData;
	String registrationId;
	String registrationSate;
	String registrationNumOfUsers;
	String registrationLicenseName;
	/**
	 * The license start date is kept as text, unlike lastSytemUpdate, which is a Date, so no
	 * parsing or format check happens here.
	 */
	String registrationLicenseStartDate;
	List<SmartRecoverySnapshot> snapshotList;
	/**
	 * Boxed Integer, so it stays null when never set rather than becoming zero; unboxing it in
	 * that state throws NullPointerException.
	 */
	Integer howManyDaysLeft;
	/**
	 * Primitive flag that defaults to false. Its accessors are isInstallationMode and
	 * setInstallationMode, so bean-based mappers such as Jackson see a property named
	 * installationMode rather than the field name.
	 */
	boolean isInstallationMode;
	String version;
	
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}


	public String getScheduleMode() {
		return scheduleMode;
	}
	public void setScheduleMode(String scheduleMode) {
		this.scheduleMode = scheduleMode;
	}
	public HashMap getScheduleData() {
		return scheduleData;
	}
	public void setScheduleData(HashMap scheduleData) {
		this.scheduleData = scheduleData;
	}
	public String getProtectedPartitions() {
		return protectedPartitions;
	}
	public void setProtectedPartitions(String protectedPartitions) {
		this.protectedPartitions = protectedPartitions;
	}
	public Date getLastSytemUpdate() {
		return lastSytemUpdate;
	}
	public void setLastSytemUpdate(Date lastSytemUpdate) {
		this.lastSytemUpdate = lastSytemUpdate;
	}
	
	public Integer getHowManyDaysLeft() {
		return howManyDaysLeft;
	}
	public void setHowManyDaysLeft(Integer howManyDaysLeft) {
		this.howManyDaysLeft = howManyDaysLeft;
	}
	public String getRegistrationSate() {
		return registrationSate;
	}
	public void setRegistrationSate(String registrationSate) {
		this.registrationSate = registrationSate;
	}
	public String getRegistrationNumOfUsers() {
		return registrationNumOfUsers;
	}
	public void setRegistrationNumOfUsers(String registrationNumOfUsers) {
		this.registrationNumOfUsers = registrationNumOfUsers;
	}
	public String getRegistrationLicenseName() {
		return registrationLicenseName;
	}
	public void setRegistrationLicenseName(String registrationLicenseName) {
		this.registrationLicenseName = registrationLicenseName;
	}
	public String getRegistrationLicenseStartDate() {
		return registrationLicenseStartDate;
	}
	public void setRegistrationLicenseStartDate(String registrationLicenseStartDate) {
		this.registrationLicenseStartDate = registrationLicenseStartDate;
	}
	
	public String getRegistrationId() {
		return registrationId;
	}
	public void setRegistrationId(String registrationId) {
		this.registrationId = registrationId;
	}

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public List<SmartRecoverySnapshot> getSnapshotList() {
		return snapshotList;
	}
	public void setSnapshotList(List<SmartRecoverySnapshot> snapshotList) {
		this.snapshotList = snapshotList;
	}
	

	public boolean isInstallationMode() {
		return isInstallationMode;
	}
	public void setInstallationMode(boolean isInstallationMode) {
		this.isInstallationMode = isInstallationMode;
	}
}
