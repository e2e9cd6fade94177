// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// application states, modes, the prevent-start list and restrictions set are kept; the list of
// installed applications is read from the package manager.
package com.samsung.android.knox.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationPolicy {
    private final Context context;
    private final Map<String, Boolean> componentStates = new HashMap<>();
    private final Set<String> disabledApplications = new HashSet<>();
    private final List<String> preventStartBlackList = new ArrayList<>();
    private final Map<String, Bundle> applicationRestrictions = new HashMap<>();
    private final Map<String, ComponentName> defaultApplications = new HashMap<>();
    private int installationMode = 1;
    private int uninstallationMode = 1;

    public ApplicationPolicy(Context context) {
        this.context = context;
    }

    public boolean setApplicationComponentState(ComponentName component, boolean enable) {
        componentStates.put(component.flattenToString(), enable);
        return true;
    }

    public boolean setEnableApplication(String packageName) {
        disabledApplications.remove(packageName);
        return true;
    }

    public boolean setDisableApplication(String packageName) {
        disabledApplications.add(packageName);
        return true;
    }

    public boolean setApplicationInstallationMode(int mode) {
        installationMode = mode;
        return true;
    }

    public boolean setApplicationUninstallationMode(int mode) {
        uninstallationMode = mode;
        return true;
    }

    public boolean clearPreventStartBlackList() {
        preventStartBlackList.clear();
        return true;
    }

    public List<String> addPackagesToPreventStartBlackList(List<String> packages) {
        preventStartBlackList.addAll(packages);
        return packages;
    }

    public String[] getInstalledApplicationsIDList() {
        List<String> ids = new ArrayList<>();
        for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0))
            ids.add(pi.packageName);
        return ids.toArray(new String[0]);
    }

    public boolean setApplicationRestrictions(ComponentName admin, String packageName, Bundle settings) {
        applicationRestrictions.put(packageName, settings);
        return true;
    }

    public boolean setAsDefaultApplication(Intent intent, ComponentName component) {
        defaultApplications.put(intent.getAction(), component);
        return true;
    }

    // No Knox agent runs here to stop, start or uninstall applications.
    public boolean stopApp(String packageName) {
        return false;
    }

    public boolean startApp(String packageName, String className) {
        return false;
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return false;
    }
}
