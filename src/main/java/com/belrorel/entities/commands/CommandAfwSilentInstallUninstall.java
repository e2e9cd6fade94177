/*
 * Command whose isInstall flag chooses between install and uninstall for a list of products, gated
 * by INSTALL.
 */
package com.belrorel.entities.commands;

import java.util.List;

import viso.security.ACLConsts;

public class CommandAfwSilentInstallUninstall extends CommandData {
	
	Boolean isInstall;
	List<String> products;
	public Boolean getIsInstall() {
		return isInstall;
	}
	public void setIsInstall(Boolean isInstall) {
		this.isInstall = isInstall;
	}
	public List<String> getProducts() {
		return products;
	}
	public void setProducts(List<String> products) {
		this.products = products;
	}
	@Override
	public String createDesc() {
		// Requires a non-null isInstall, because the if unboxes it, and a non-empty products list,
		// because products.get(0) is read. For example, isInstall false gives "AFW UnInstall "
		// followed by the first entry.
		if (isInstall)
			return "AFW Silent Install " + products.get(0);	
		else
			return "AFW UnInstall " + products.get(0);			
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {

		return ACLConsts.PermissionsAC1.INSTALL;
	}
	@Override
	public CommandData genMockData() {
		return null;
	}

}
