/*
 * Command that carries a list of package names to close. The setter and constructor store the
 * caller's list itself rather than a copy, and the description prints whatever that list holds.
 */
package com.belrorel.entities.commands;

import java.util.ArrayList;
import java.util.List;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandClosePackages extends CommandData {
    private static final long serialVersionUID = 1L;

    /**
     * Stays null after the no-argument constructor until a setter runs; the description then reads
     * "Close applications : null".
     */
    private List<String> packageNames;

    public CommandClosePackages() {
    }

    public List<String> getPackageNames() {
        return packageNames;
    }

    public void setPackageNames(List<String> packageNames) {
        this.packageNames = packageNames;
    }

    public CommandClosePackages(List<String> packageName) {
        this.packageNames = packageName;
    }

    @Override
    public CommandData genMockData() {
        List<String> list = new ArrayList<>();
        list.add("package name i.e com.bellalia.student");
        return new CommandClosePackages(list);
    }

    @Override
    public String createDesc() {
        // The list is printed through its toString; for an ArrayList that gives bracketed,
        // comma-separated names such as [a, b].
        return "Close applications : " + packageNames;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.PACKAGE_MANAGE;
    }

}
