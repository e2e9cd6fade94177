/*
 * Holds descriptive data about one installed package, such as its name, versions, label, icon
 * hash, sizes, OS, company and flags, and is written to JSON with null fields left out. The stored
 * key in packageID is mostly computed: the setters for the name, the version name, the numeric
 * version and the version string each rebuild it from the name plus a version. Each rebuild reads
 * the fields as they are at that moment, so the final ID depends on which of them have been set so
 * far. The constructor with arguments and setPackageID store an ID as given, and a later name or
 * version setter overwrites it.
 */
package com.belrorel.entities;

import com.fasterxml.jackson.annotation.JsonInclude;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.annotation.Id;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PackageMetaData {
	
	/**
	 * Spring Data uses this field as the record key, and most of the time it is derived by
	 * updateId rather than set directly.
	 */
	@Id String packageID;
	String packageName;
	String packageVersionName;
	String packageVersionString;
	Integer packageVersion;
	String iconHash;
	String packageLabel;
	String type;	
	String execPath;
	String companyName;
	String os;
	Boolean enabled;
	Boolean systemOrHomeLauncher;
	
	
	public String getPackageVersionString() {
		return packageVersionString;
	}
	
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public String getExecPath() {
		return execPath;
	}
	public void setExecPath(String execPath) {
		this.execPath = execPath;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	Integer bundleSize;
	
	public Integer getBundleSize() {
		return bundleSize;
	}
	public void setBundleSize(Integer bundleSize) {
		this.bundleSize = bundleSize;
	}
	Integer dynamicSize;
	
	public Integer getDynamicSize() {
		return dynamicSize;
	}
	public void setDynamicSize(Integer dynamicSize) {
		this.dynamicSize = dynamicSize;
	}

	public PackageMetaData()
	{}
	
	public String getPackageVersionName() {
		return packageVersionName;
	}
	public void setPackageVersionName(String packageVersionName) {
		this.packageVersionName = packageVersionName;
		// Recomputes the ID from the current name and version fields; the version name itself is
		// not one of updateId's inputs.
		updateId();
	}
	
	/**
	 * Stores the given ID unchanged; the name and version passed in here are combined into an ID
	 * only when a name or version setter runs later.
	 */
	public PackageMetaData(String packageID, String packageName, Integer packageVersion, String iconHash, String packageLabel)
	{
		this.packageID = packageID;
		this.packageName = packageName;
		this.packageVersion = packageVersion;
		this.iconHash = iconHash;
		this.packageLabel = packageLabel;
	}
	public String getPackageID() {
		return packageID;
	}
	public void setPackageID(String packageID) {
		this.packageID = packageID;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
		updateId();
	}
	public Integer getPackageVersion() {
		return packageVersion;
	}
	/**
	 * For example, name "com.app", version 12 and no version string give the ID "com.app_12".
	 */
	public void setPackageVersion(Integer packageVersionInt)
	{
		this.packageVersion = packageVersionInt;
		updateId();
	}
	
	// The ID is derived from the package name and the version string, or the numeric version if no string is set
	private void updateId() {
		// A non-null version string wins even when a numeric version is also set, so "com.app"
		// with "1.2.0" gives "com.app_1.2.0". If nothing is set, string concatenation writes
		// "null" for the missing part.
		if(packageVersionString != null)
			packageID = packageName + "_" + packageVersionString;
		else
			packageID = packageName + "_" + packageVersion;
	}
	public String getIconHash() {
		return iconHash;
	}
	public void setIconHash(String iconHash) {
		this.iconHash = iconHash;
	}
	public String getPackageLabel() {
		return packageLabel;
	}
	public void setPackageLabel(String packageLabel) {
		this.packageLabel = packageLabel;
	}
	
	/**
	 * Nulls only the name, icon hash, OS and the two sizes; the ID, versions, label and flags are
	 * kept, so empty() still returns false afterwards if an ID was set.
	 */
	public void clear()
	{
		this.packageName = null;
		this.iconHash = null;
		this.os = null;
		this.bundleSize = null;
		this.dynamicSize = null;
	}
	
	/**
	 * StringUtils.isEmpty is true for null or a zero-length string; an ID made only of spaces
	 * counts as present.
	 */
	public boolean empty()
	{
		return StringUtils.isEmpty(this.packageID);
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * Setting a string moves the ID to the string form, and setting null moves it back to the
	 * numeric form during this same call.
	 */
	public void setPackageVersionString(String packageVersionString) {
		this.packageVersionString = packageVersionString;
		updateId();
	}

	public void setSystemOrHomeLauncher(Boolean systemOrHomeLauncher) {
		this.systemOrHomeLauncher = systemOrHomeLauncher;
	}

	public Boolean getSystemOrHomeLauncher() {
		return systemOrHomeLauncher;
	}
}
