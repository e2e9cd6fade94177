/*
 * Command with no fields that asks for every running user application to be closed; it requires
 * the package-management permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandCloseAllApps extends CommandData {
    private static final long serialVersionUID = 1L;

    @Override
    public CommandData genMockData() {
        // The mock needs no data because the command carries none.
        return new CommandCloseAllApps();
    }

    @Override
    public String createDesc() {

        return "Close all running user applications";
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_MANAGE;
    }
}
