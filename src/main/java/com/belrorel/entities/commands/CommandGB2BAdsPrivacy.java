/*
 * Command with no payload that requires device-list management; it has no mock, and its
 * description is the inherited class name.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandGB2BAdsPrivacy extends CommandData{

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.DEVICE_LIST_MANAGE;
    }

    @Override
    public CommandData genMockData() {
        return null;
    }
}
