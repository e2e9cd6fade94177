/*
 * Command payload listing the packages whose cache is cleared; it needs the PACKAGE_MANAGE
 * permission and builds its description from that list.
 */
package com.belrorel.entities.commands;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandClearPackagesCache extends CommandData {

    List<String> packages;

    public List<String> getPackages() {
        return packages;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    @Override
    public String createDesc() {
        // A null list gives an empty description; otherwise names are comma-joined, so ["a","b"]
        // gives "Clear cache of a,b".
        List<String> pkgs = packages;
        if (pkgs == null)
            return "";
        return "Clear cache of " + StringUtils.join(pkgs, ",");
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_MANAGE;
    }

    @Override
    public CommandData genMockData() {
        return null;
    }

}
