package com.bellalia.mdmlauncher.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A launcher activity (package and class), stored as JSON under the "launchers" preference so
 * disabled launchers can be enabled again.
 */
public class PackageMetaData {
	String packageName;
	String className;

	public PackageMetaData() {
	}

	public PackageMetaData(String packageName, String className) {
		this.packageName = packageName;
		this.className = className;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * "package/class", the component form ProcessTools.enablePackage takes.
	 */
	@JsonIgnore
	public String getComponentName() {
		return packageName + "/" + className;
	}
}
