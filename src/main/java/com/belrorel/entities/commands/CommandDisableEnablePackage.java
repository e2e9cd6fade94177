/*
 * Command naming one package and whether to enable or disable it; it requires the package
 * enable/disable permission.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandDisableEnablePackage extends CommandData {
    private static final long serialVersionUID = 1L;

    String packageName;

    public String getPackageName() {
        return packageName;
    }

    /**
     * Stores into packageName even though it is named setPackageID. There is no setPackageName, so
     * the setter and the getter expose different property names.
     */
    public void setPackageID(String packageID) {
        this.packageName = packageID;
    }

    public CommandDisableEnablePackage() {
        super();
    }

    private Boolean enablePackage;

    public CommandDisableEnablePackage(String packageID, Boolean enablePackage) {
        this.packageName = packageID;
        this.enablePackage = enablePackage;
    }

    public Boolean getEnablePackage() {
        return enablePackage;
    }

    public void setEnablePackage(Boolean enablePackage) {
        this.enablePackage = enablePackage;
    }

    @Override
    public CommandData genMockData() {
        return new CommandDisableEnablePackage("mock package name", true);
    }

    @Override
    public String createDesc() {

        // Unboxes enablePackage, so it must be set before a description is built; for example,
        // true with com.x gives "Enable com.x".
        return enablePackage ? "Enable " + packageName : "Disable " + packageName;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_ENABLE_DISABLE;
    }

}
