/*
 * Command carrying an app configuration for a product: a configuration name, product id and title,
 * an mcmId and an apply flag. It is gated by MANAGEAPPS, has a fixed description and provides no
 * mock data.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandAfwAppConfigurations extends CommandData {
	
	String configurationName;
	String productId;
	String productTitle;	
	/**
	 * Boxed Boolean, so it is null when never set or omitted, which is distinct from false; code
	 * that unboxes it must check for null first.
	 */
	Boolean isApply;	
	String mcmId;
	
	public String getProductTitle() {
		return productTitle;
	}
	public void setProductTitle(String productTitle) {
		this.productTitle = productTitle;
	}
	public String getConfigurationName() {
		return configurationName;
	}
	public void setConfigurationName(String configurationName) {
		this.configurationName = configurationName;
	}
	public Boolean getIsApply() {
		return isApply;
	}
	public void setIsApply(Boolean isApply) {
		this.isApply = isApply;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public String getMcmId() {
		return mcmId;
	}
	public void setMcmId(String mcmId) {
		this.mcmId = mcmId;
	}
	@Override
	public String createDesc() {
		return "AFW App Configurations";
	}
	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.MANAGEAPPS;
	}
	@Override
	public CommandData genMockData() {
		return null;
	}

}
