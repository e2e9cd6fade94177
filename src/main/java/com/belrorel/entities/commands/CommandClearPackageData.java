/*
 * Carries a request to clear one application's stored data, naming its package, with a sample
 * instance, a description for display and the same package-management permission as the cache
 * command.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandClearPackageData extends CommandData {

	private static final long serialVersionUID = 1L;
	private String packageName;
	
	/**
	 * Leaves packageName null until setPackageName is called.
	 */
	public CommandClearPackageData()
	{
	}
	
	public CommandClearPackageData(String packageName)
	{
		this.packageName = packageName;
		
	}
	
	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	@Override
	public CommandData genMockData() {
		return new CommandClearPackageData("package name i.e com.bellalia.student");
	}
	@Override
	public String createDesc() {
		
		return "Clear application data : "+packageName;
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.PACKAGE_MANAGE;
	}


	
}
