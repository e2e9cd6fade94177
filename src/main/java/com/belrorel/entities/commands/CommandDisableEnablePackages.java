/*
 * Command that enables or disables several packages at once; its description joins their names.
 */
package com.belrorel.entities.commands;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandDisableEnablePackages extends CommandData {

    private Boolean enablePackage;
    List<String> packages;
    public Boolean getEnablePackage() {
        return enablePackage;
    }

    public void setEnablePackage(Boolean enablePackage) {
        this.enablePackage = enablePackage;
    }

    public List<String> getPackages() {
        return packages;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }


    @Override
    public String createDesc() {
        List<String> pkgs = packages;
        // A null list returns an empty description before enablePackage is read.
        if (pkgs == null)
            return "";
        String sPkg = StringUtils.join(pkgs, ",");
        // Names are joined with a bare comma, so [a, b] with enablePackage false gives "Disable
        // a,b"; enablePackage must be non-null at this point.
        return enablePackage ? "Enable " + sPkg : "Disable " + sPkg;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_ENABLE_DISABLE;
    }

    @Override
    public CommandData genMockData() {
        return null;
    }

}
