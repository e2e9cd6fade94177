/*
 * Command that assigns a DEP profile item, or removes DEP when the item is null; it requires the
 * DEP profile permission.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.depprofile.DepProfileItem;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandDepProfile extends CommandData {

    DepProfileItem depProfileItem;

    public DepProfileItem getDepProfileItem() {
        return depProfileItem;
    }

    public void setDepProfileItem(DepProfileItem depProfileItem) {
        this.depProfileItem = depProfileItem;
    }

    public CommandDepProfile() {
        super();
    }

    @Override
    public String createDesc() {
        // A null item is how removal is expressed, so clearing the field turns an assign command
        // into a remove command.
        if (depProfileItem == null)
            return "Remove DEP";
        return "Assign DEP profile : " + depProfileItem.getRepositoryItemName();
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.DEPPROFILE;
    }

    @Override
    public CommandData genMockData() {
        return null;
    }
}
