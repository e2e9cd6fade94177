/*
 * Command that hides or shows one package's launcher icon and requires package management; unlike
 * CommandHide, it names the target package.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandHideAppIcon extends CommandData {
    private static final long serialVersionUID = 1L;

    private String packageName;
    private boolean hide;

    /**
     * Leaves packageName null and hide false until the setters run.
     */
    public CommandHideAppIcon() {
    }

    public CommandHideAppIcon(String packageName, boolean hide) {
        this.packageName = packageName;
        this.hide = hide;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    public CommandData genMockData() {
        return new CommandHideAppIcon("package name i.e com.bellalia.student",true);
    }

    @Override
    public String createDesc() {
        // For example, hide true with com.x gives "Hide application launcher icon : com.x"; a null
        // package prints as null.
        return (hide ? "Hide" : "Show") + " application launcher icon : " + packageName;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_MANAGE;
    }

}
