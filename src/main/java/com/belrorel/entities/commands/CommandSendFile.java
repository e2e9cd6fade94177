/*
 * A command that delivers a repository file to a device. It is described by the file name, guarded
 * by the FILES permission, and its device requirements are rebuilt from the file's properties on
 * each call.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.RepositoryFileMetaData;

import viso.security.ACLConsts;

public class CommandSendFile extends CommandData {

	RepositoryFileMetaData repositoryFileMetaData;
	private static final long serialVersionUID = 1L;

	
	public RepositoryFileMetaData getRepositoryFileMetaData() {
		return repositoryFileMetaData;
	}
	public void setRepositoryFileMetaData(
			RepositoryFileMetaData repositoryFileMetaData) {
		this.repositoryFileMetaData = repositoryFileMetaData;
	}

	@Override
	public String createDesc() {
		// With no metadata set, the result is "Install :  ( File missing )" rather than an
		// exception.
		return "Install : "+(repositoryFileMetaData!=null?repositoryFileMetaData.getFileName():" ( File missing )");
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.FILES;
	}

	@Override
	public CommandData genMockData() {
		RepositoryFileMetaData repositoryFileMetaData=new RepositoryFileMetaData("mockId","demo.apk", "aFile", "admin", "mockorg", true, "mock desk", "pm install FILE_NAME");
		CommandSendFile commandSendFile=new CommandSendFile();
		commandSendFile.setRepositoryFileMetaData(repositoryFileMetaData);
		return commandSendFile;
	}

	@Override
	public CommandRequirements getCommandRequirements() {
		// A new object is built on each call, so callers may merge into it without changing later
		// results.
		CommandRequirements commandRequirements=new CommandRequirements();
		commandRequirements.setSupportedOS(new String[]{"ANDROID","WINDOWS","IOS"});

		RepositoryFileMetaData repositoryFileMetaData = getRepositoryFileMetaData();
		// Only a "split" property holding Boolean true applies here. It replaces the three allowed
		// OS names with ANDROID alone and adds a minimum version.
		if (repositoryFileMetaData != null && repositoryFileMetaData.getProperties() != null && repositoryFileMetaData.getProperties().containsKey("split") && (Boolean) repositoryFileMetaData.getProperties().get("split")) {
			commandRequirements.setSupportedOS("ANDROID");
			commandRequirements.setMinVersion(100100242);
		}
		return commandRequirements;
	}
}
