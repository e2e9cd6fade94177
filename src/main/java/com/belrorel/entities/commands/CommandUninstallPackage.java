/*
 * Command payload naming a package to uninstall, gated by PACKAGE_MANAGE. setPackageID and the
 * one-argument constructor both fill the single packageName field that the description embeds.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandUninstallPackage extends CommandData {

	private static final long serialVersionUID = 1L;
	String packageName;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageID(String packageName) {
		this.packageName = packageName;
	}

	public CommandUninstallPackage() {

	}

	public CommandUninstallPackage(String packageID) {
		this.packageName = packageID;
	}

	@Override
	public CommandData genMockData() {
		return new CommandUninstallPackage("package name i.e com.bellalia.student");
	}

	@Override
	public String createDesc() {
		// An unset name appears as null, e.g. Uninstall application : null.
		return "Uninstall application : " + packageName;
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.PACKAGE_MANAGE;
	}

}
