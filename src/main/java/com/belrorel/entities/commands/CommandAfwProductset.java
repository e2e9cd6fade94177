/*
 * Command that carries a list of product strings and a product-set behavior string. It is gated by
 * INSTALL, has a fixed description and provides no mock data; neither field is checked here.
 */
package com.belrorel.entities.commands;

import java.util.List;

import viso.security.ACLConsts;

public class CommandAfwProductset extends CommandData {


	
	List<String> products;
	String productSetBehavior;
	
	public List<String> getProducts() {
		return products;
	}
	public void setProducts(List<String> products) {
		this.products = products;
	}
	public String getProductSetBehavior() {
		return productSetBehavior;
	}
	public void setProductSetBehavior(String productSetBehavior) {
		this.productSetBehavior = productSetBehavior;
	}
	@Override
	public String createDesc() {
		
		return "AFW Product Set";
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
