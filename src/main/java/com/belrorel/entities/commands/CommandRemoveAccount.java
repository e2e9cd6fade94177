package com.belrorel.entities.commands;

import viso.security.ACLConsts;

public class CommandRemoveAccount extends CommandData {

	private static final long serialVersionUID = 1L;

	private String accountName;
	private String accountType;

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	@Override
	public CommandData genMockData() {
		return new CommandRemoveAccount();
	}

	@Override
	public String createDesc() {
		return "Remove account";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.SETTINGS;
	}

}
