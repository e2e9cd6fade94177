/*
 * Row model for the app manager list: a status type, a display name, a package name and an
 * optional icon, all set in the constructor and read through getters.
 */
package com.bellalia.mdmlauncher.ui;

import android.graphics.drawable.Drawable;

public class AppManagerItem {
    /**
     * In the installed list, INSTALLED_ALLOWED rows sort ahead of INSTALLED_BLOCKED. AVAILABLE
     * marks whitelisted packages that are not on the device.
     */
    public enum Type {
        INSTALLED_ALLOWED,
        INSTALLED_BLOCKED,
        AVAILABLE
    }

    private Type type;
    private String appName;
    private String packageName;
    private Drawable icon;

    public AppManagerItem(Type type, String appName, String packageName, Drawable icon) {
        this.type = type;
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
    }

    public Type getType() {
        return type;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }
}
