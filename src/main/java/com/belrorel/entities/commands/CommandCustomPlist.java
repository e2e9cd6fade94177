/*
 * Command that wraps one custom plist item; its description uses the item's repository name, and
 * it requires the iOS custom plist permission.
 */
package com.belrorel.entities.commands;

import com.belrorel.entities.CustomPlistItem;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandCustomPlist extends CommandData {

    /**
     * May be null; createDesc then returns a generic label instead of reading the item.
     */
    CustomPlistItem customPlistItem;

    public CustomPlistItem getCustomPlistItem() {
        return customPlistItem;
    }

    public void setCustomPlistItem(CustomPlistItem customPlistItem) {
        this.customPlistItem = customPlistItem;
    }

    @Override
    public String createDesc() {
        if (customPlistItem != null)
            return "Custom MDM Command '" + customPlistItem.getRepositoryItemName() + "'";
        else
            return "Custom MDM Command";
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.IOS_CUSTOM_PLIST;
    }

    @Override
    public CommandData genMockData() {
        // No mock is offered for this command.
        return null;
    }
}
