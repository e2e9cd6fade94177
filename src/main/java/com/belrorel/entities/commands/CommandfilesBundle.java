/*
 * Sends a files-bundle repository item as a command. The description quotes the item's repository
 * name, or shows a placeholder when no item is set, and the permission is FILES.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.FilesBundleRepoItem;

import viso.security.ACLConsts;

public class CommandfilesBundle extends CommandData {

	FilesBundleRepoItem filesBundleRepoItem;

    public FilesBundleRepoItem getFilesBundleRepoItem() {
        return filesBundleRepoItem;
    }

    public void setFilesBundleRepoItem(FilesBundleRepoItem filesBundleRepoItem) {
        this.filesBundleRepoItem = filesBundleRepoItem;
    }

	@Override
	public String createDesc() {
        // Checking for null first keeps createDesc from failing on a command built without an
        // item.
        if (filesBundleRepoItem == null)
            return "( Repository item missing )";
		return "Send \"" + filesBundleRepoItem.getRepositoryItemName() + "\" files";
	}

	@Override
	public ACLConsts.PermissionsAC1 getPermission() {
		return ACLConsts.PermissionsAC1.FILES;
	}

	@Override
	public CommandData genMockData() {
		return null;
	}

}
