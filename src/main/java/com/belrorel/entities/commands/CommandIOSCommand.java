/*
 * Base for iOS commands, with no mock and a null permission; subclasses such as the app-install
 * command supply their own permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandIOSCommand extends CommandData {

    @Override
    public CommandData genMockData() {
        return null;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return null;
    }
}
