/*
 * Pairs a package id with an icon hash string. It is Serializable so it can be written as a whole.
 */
package com.belrorel.entities;

import java.io.Serializable;

public class PackageIconHash implements Serializable {
    private static final long serialVersionUID = 4867256366947577895L;

    String packageId;

    String iconHash;

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getIconHash() {
        return iconHash;
    }

    public void setIconHash(String iconHash) {
        this.iconHash = iconHash;
    }

    public PackageIconHash(String packageId, String iconHash) {
        this.packageId = packageId;
        this.iconHash = iconHash;
    }

    public PackageIconHash () {
        // Both fields start as empty strings rather than null, so readers get "" until the setters
        // run.
        this.packageId = "";
        this.iconHash="";
    }

}
