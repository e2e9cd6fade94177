/*
 * Carries a request to clear one application's cache, naming its package, and supplies a sample
 * instance, a readable description and the package-management permission the command requires.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandClearPackageCache extends CommandData {

	private static final long serialVersionUID = 1L;
	String packageName;
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageID(String packageName) {
		this.packageName = packageName;
	}
	public CommandClearPackageCache()
	{
	}
	
	public CommandClearPackageCache(String packageName)
	{
		this.packageName = packageName;
		
	}
	
	@Override
	public CommandData genMockData() {
		return new CommandClearPackageCache("package name i.e com.bellalia.student");
	}
	@Override
	public String createDesc() {
	
		// A null packageName shows up as the text "null" in the description, as when the
		// no-argument constructor was used and no name was set.
		return "Clear application "+packageName +" cache";
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.PACKAGE_MANAGE;
	}

	
}
