/*
 * Command that switches the application icon between hidden and shown; hide defaults to false.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandHide extends CommandData {
    private static final long serialVersionUID = 1L;

    public CommandHide(boolean hide) {
        setHide(hide);
    }

    public CommandHide() {
        setHide(false);
    }

    @Override
    public CommandData genMockData() {
        // The mock shows the icon rather than hiding it.
        return new CommandHide(false);
    }

    /**
     * The field has no initializer, so the value written by either constructor through setHide is
     * kept.
     */
    private boolean hide;

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public String createDesc() {

        return hide ? "Hide application icon" : "Show application icon";
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_MANAGE;
    }

}
