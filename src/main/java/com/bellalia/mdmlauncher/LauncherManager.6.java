package com.bellalia.mdmlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.model.PackageMetaData;
import com.bellalia.mdmlauncher.tools.BrowserTool;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import java.util.Iterator;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class LauncherManager implements ILauncherManagerAdapter {

    static Logger log = LoggerFactory.getLogger(LauncherManager.class);
    public UscCommonObservable onPolicyChanged = new UscCommonObservable();
    public Context appContext;
    /**
     * volatile so a policy swapped on one thread is visible to readers on other threads.
     */
    public volatile Policy currPolicyData;
    public volatile String AppsRule = "BLOCK_TYPE_NONE";

    private void setDefaultLauncher() throws Exception {
        ComponentName comp = getEffectiveHomeComponent();
        try {
            // The kiosk's own HOME activity is enabled only when it is the effective HOME. With a
            // custom launcher from policy it is left unchanged.
            if (StringUtils.equalsIgnoreCase(comp.getPackageName(), appContext.getPackageName())) {
                enablePackage(LauncherMainActivity.class.getCanonicalName(), true, true);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        // Two paths: the system service sets the default and other launchers are killed or
        // disabled, or else a device admin persistent preferred HOME activity is used.
        if (isSystemSetDefLauncher()) {
            setDefaultLauncherSystem();
            try {
                // kill or disable the other launchers so ours becomes the default
                List<PackageMetaData> launchers = getLaunchers();
                for (PackageMetaData launcher : launchers) {
                    log.debug("setDefaultLauncher, kill launcher package: " + launcher.getPackageName());
                    // Each launcher has its own try block so one failure does not stop the rest.
                    try {
                        // By default other launchers are only killed. With "isDontKillLauncher"
                        // they are disabled instead, so they stop resolving for HOME.
                        if (!OEMHelper.get().getPrefOrPropBool(appContext, "isDontKillLauncher", false)) {
                            PackageTools.kill(appContext, launcher.getPackageName());
                        } else {
                            // on ATV and for the stock launchers disable the whole package, otherwise only the component
                            if (OEMHelper.get().isATV(appContext) || (Build.VERSION.SDK_INT >= 26 && (StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.android.launcher3")
                                    || StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.google.android.apps.tv.launcherx")))) {
                                ProcessTools.enablePackage(appContext, launcher.getPackageName(), false);
                            } else {
                                ProcessTools.enablePackage(appContext, launcher.getComponentName(), false);
                            }
                        }
                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            } catch (Exception ex) {
                log.error("", ex);
            }
        } else {
            // Capture the current default before the persistent preference is added, because
            // afterwards HOME resolves to our component and the real previous launcher would be
            // lost.
            saveCurrentDefaultLauncherForRestore();
            IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
            f.addCategory(Intent.CATEGORY_HOME);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            DeviceAdminTools.addPersistentPreferredActivity(appContext, f, comp);
        }
    }

    /**
     * Save the current default launcher to shared prefs for restore
     */
    private void saveCurrentDefaultLauncherForRestore() {
        try {
            PackageManager pm = appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo defaultHomeActResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (defaultHomeActResolveInfo != null && defaultHomeActResolveInfo.activityInfo != null) {
                String currentPkg = defaultHomeActResolveInfo.activityInfo.packageName;
                String currentCls = defaultHomeActResolveInfo.activityInfo.name;
                // Ignore the launcher package configured to be ignored
                if (StringUtils.equalsIgnoreCase(currentPkg, PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package_to_ignore", ""))) {
                   // A blank value here makes the branch below pick up the OEM default launcher
                   // instead of the ignored package.
                   currentPkg = "";
                }

                // Fall back to the OEM default launcher if none or kiosk itself is current
                if (StringUtils.isEmpty(currentPkg) || StringUtils.equalsIgnoreCase(currentPkg, appContext.getPackageName())) {
                    currentPkg = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package", "");
                    currentCls = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_class", "");
                }
                // The package "android" is the system chooser shown when no default HOME is set,
                // so it is never saved as a launcher to restore.
                if (!StringUtils.isEmpty(currentPkg) && !StringUtils.equalsIgnoreCase("android", currentPkg)) {
                    log.debug("saveCurrentDefaultLauncherForRestore: current default is {} / {}", currentPkg, currentCls);
                    ConfigManager.get().putString(appContext, "saved_default_launcher_package", currentPkg);
                    ConfigManager.get().putString(appContext, "saved_default_launcher_class", currentCls);
                } else {
                    // When there is nothing new to save, an earlier saved launcher is kept, so
                    // repeated calls while the kiosk is already default do not erase it.
                    String existingPkg = ConfigManager.get().getString(appContext, "saved_default_launcher_package", "");
                    if (StringUtils.isNotEmpty(existingPkg)) {
                        log.debug("saveCurrentDefaultLauncherForRestore: nothing to save, keeping {}", existingPkg);
                    } else {
                        log.debug("saveCurrentDefaultLauncherForRestore: no default launcher to save");
                        ConfigManager.get().putString(appContext, "saved_default_launcher_package", "");
                        ConfigManager.get().putString(appContext, "saved_default_launcher_class", "");
                    }
                }
            } else {
                log.debug("saveCurrentDefaultLauncherForRestore: no resolveInfo");
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    private void clearDefaultBrowser() {
        try {
            String def_browser = PreferenceManager.getDefaultSharedPreferences(appContext).getString("def_browser", "");
            log.debug("clearDefaultBrowser, last def browser: " + def_browser);
            if (StringUtils.isNotEmpty(def_browser) && !StringUtils.equalsIgnoreCase(def_browser, appContext.getPackageName())) {
                ComponentName ln = getComponentNameByPackageName(def_browser);
                log.debug("clearing default browser to: " + (ln != null ? ln.flattenToString() : "null"));
                if (ln != null) {
                    boolean res = BrowserTool.setDefaultBrowser(ln);
                    log.debug("set def browser result: " + res);
                } else {
                    log.warn("clearDefaultBrowser failed, reason: browser component is empty");
                }
            }
            // Always cleared, even when the restore fails, so the next setDefaultBrowser records
            // the browser that is current at that time.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("def_browser", "").commit();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    private void setDefaultBrowser() throws Exception {
        // The previous default browser is recorded only once, while "def_browser" is empty, so
        // later calls cannot overwrite it with the kiosk's own package.
        if (StringUtils.isEmpty(PreferenceManager.getDefaultSharedPreferences(appContext).getString("def_browser", ""))) {
            ComponentName ln = BrowserTool.getDefaultBrowser(appContext);
            if (ln == null) {
                log.warn("setDefaultBrowser failed, reason: default browser is empty");
                return;
            }
            String pkg = ln.getPackageName();
            if (!StringUtils.equalsIgnoreCase(pkg, appContext.getPackageName())) {
                log.debug("setDefaultBrowser, last def browser package: {}", pkg);
                PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("def_browser", pkg).commit();
            }
        }
        String defaultBrowserPackage = getSelectDefaultBrowser();
        log.debug("select default browser package: {}", defaultBrowserPackage);
        // An empty selection falls back to the kiosk package as the browser.
        ComponentName defLn = getComponentNameByPackageName(StringUtils.isEmpty(defaultBrowserPackage) ? appContext.getPackageName() : defaultBrowserPackage);
        if (defLn == null) {
            log.warn("setDefaultBrowser failed, reason: select default browser component is empty");
            return;
        }
        log.debug("setting default browser: {}", defLn.flattenToString());
        boolean res = BrowserTool.setDefaultBrowser(defLn);
        log.debug("set default browser result: {}", res);
    }

    private ComponentName getComponentNameByPackageName(String pkg) {
        try {
            PackageManager pm = appContext.getPackageManager();

            // Use http://example.com as fake URL to find the supported browsers
            final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"));
            // Makes sure that the activity to be returned handles the web URL
            browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // queryIntentActivities returns all the potential activities on the device that supports
            // the intent.
            final List<ResolveInfo> results = pm.queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);
            // Look through all candidates to find a browser
            for (ResolveInfo current : results) {
                // Case-insensitive match. The first activity of the package that handles http URLs
                // is returned, or null if the package has none.
                if (StringUtils.equalsIgnoreCase(current.activityInfo.packageName, pkg)) {
                    ComponentName ln = new ComponentName(current.activityInfo.packageName, current.activityInfo.name);
                    log.debug("Browser component = {}", ln.flattenToString());
                    return ln;
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return null;
    }

    /**
     * Returns the custom launcher package name from policy if set, otherwise null.
     */
    public String getCustomLauncherPackageFromPolicy() {
        try {
            if (currPolicyData != null && currPolicyData.getKioskGeneral() != null) {
                String pkg = currPolicyData.getKioskGeneral().getCustomLauncherPackage();
                // An empty package in the policy is returned as null, the same as an unset one.
                if (StringUtils.isNotEmpty(pkg)) {
                    return pkg;
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return null;
    }

    /**
     * Checks if a package is installed on the device.
     */
    private boolean isPackageInstalled(String packageName) {
        try {
            if (StringUtils.isEmpty(packageName)) {
                return false;
            }
            // A package that is not installed throws here, which is returned as false.
            appContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Checks if the given package is disabled and re-enables it if needed.
     */
    private void enablePackageIfDisabled(PackageManager pm, String packageName) {
        try {
            int state = pm.getApplicationEnabledSetting(packageName);
            if (isDisabledState(state)) {
                log.debug("Package {} disabled ({}), enabling", packageName, state);
                ProcessTools.enablePackage(appContext, packageName, true);
            }
        } catch (Exception ex) {
            log.error("Failed to enable package {}", packageName, ex);
        }
    }

    /**
     * Ensures the given component is enabled for HOME resolution.
     */
    private void enableComponentIfDisabled(PackageManager pm, ComponentName compName) {
        try {
            int compState = pm.getComponentEnabledSetting(compName);
            if (isDisabledState(compState)) {
                log.debug("Launcher component {} disabled ({}), enabling", compName.flattenToShortString(), compState);
                // Passed in "package/class" form so that only this component is enabled, not the
                // whole package.
                String compWchar = compName.getPackageName() + "/" + compName.getClassName();
                ProcessTools.enablePackage(appContext, compWchar, true);
            }
        } catch (Exception ex) {
            log.error("Failed to enable component {}", compName.flattenToShortString(), ex);
        }
    }

    /**
     * Resolves the HOME launcher component for the specified package.
     * Also enables the package/component if they were disabled.
     */
    private ComponentName resolveHomeLauncherComponentForPackage(String packageName) {
        try {
            if (StringUtils.isEmpty(packageName)) {
                return null;
            }
            PackageManager pm = appContext.getPackageManager();
            // The package is enabled before the query, because components of a disabled package
            // would not resolve.
            enablePackageIfDisabled(pm, packageName);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The disabled flags let a HOME activity that was disabled earlier still be found, so
            // it can be re-enabled below.
            List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS | PackageManager.MATCH_DISABLED_COMPONENTS);
            for (ResolveInfo ri : list) {
                if (StringUtils.equalsIgnoreCase(ri.activityInfo.packageName, packageName)) {
                    ComponentName comp = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
                    enableComponentIfDisabled(pm, comp);
                    log.debug("Resolved HOME component for {} -> {}", packageName, comp.flattenToString());
                    return comp;
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return null;
    }

    /**
     * Resolves the effective HOME component to use for default home operations.
     * If customLauncherPackage is set in policy and the package is installed,
     * resolves its HOME activity; otherwise returns kiosk's launcher component.
     */
    private ComponentName getEffectiveHomeComponent() {
        try {
            String customPkg = getCustomLauncherPackageFromPolicy();
            // A policy package that is not installed is treated as unset.
            if (StringUtils.isNotEmpty(customPkg) && isPackageInstalled(customPkg)) {
                ComponentName resolved = resolveHomeLauncherComponentForPackage(customPkg);
                // A null result means the custom package has no HOME activity, so the kiosk
                // launcher is used instead.
                if (resolved != null) {
                    return resolved;
                }
                log.warn("customLauncherPackage set but no HOME activity found for: {}", customPkg);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        // Never returns null. Any failure or missing custom launcher falls back to the kiosk's own
        // launcher activity.
        return new ComponentName(appContext.getPackageName(), LauncherMainActivity.class.getCanonicalName());
    }

    private void setDefaultLauncherSystem() throws Exception {
        String res = PackageTools.getDefaultLauncherCompName(appContext);
        log.debug("setDefaultLauncherSystem, store default launcher: " + res);
        // The kiosk's own component is never stored as the launcher to restore, otherwise clearing
        // would point HOME back at the kiosk.
        if (!StringUtils.startsWith(res, appContext.getPackageName())) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("def_launcher", res).commit();
        }
        ComponentName comp = getEffectiveHomeComponent();
        SCManagerClient.get().setDefaultLauncher(comp.flattenToString());
    }

    private void clearDefaultLauncher() throws Exception {
        if (isSystemSetDefLauncher()) {
            clearDefaultLauncherSystem();
        } else {
            try {
                ComponentName comp = getEffectiveHomeComponent();
                DeviceAdminTools.clearPackagePersistentPreferredActivities(appContext, comp.getPackageName());
                // Preferences are cleared for both the effective HOME package and the kiosk
                // package, because the effective one can be a custom launcher from policy.
                if (!StringUtils.equalsIgnoreCase(comp.getPackageName(), appContext.getPackageName())) {
                    DeviceAdminTools.clearPackagePersistentPreferredActivities(appContext, appContext.getPackageName());
                }
                String savedPkg = ConfigManager.get().getString(appContext, "saved_default_launcher_package", "");
                String savedCls = ConfigManager.get().getString(appContext, "saved_default_launcher_class", "");
                if (StringUtils.isNotEmpty(savedPkg) && StringUtils.isNotEmpty(savedCls) && !StringUtils.equalsIgnoreCase(savedPkg, "android")) {
                    IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
                    f.addCategory(Intent.CATEGORY_HOME);
                    f.addCategory(Intent.CATEGORY_DEFAULT);
                    ComponentName restoreComp = new ComponentName(savedPkg, savedCls);
                    log.debug("Restoring persistent HOME to saved default: {}", restoreComp.flattenToShortString());
                    DeviceAdminTools.addPersistentPreferredActivity(appContext, f, restoreComp);
                }
            } catch (Exception ex) {
                log.error("", ex);
                // On any failure, at least the kiosk's own persistent HOME preference is removed
                // so the device is not left locked to it.
                DeviceAdminTools.clearPackagePersistentPreferredActivities(appContext, appContext.getPackageName());
            }
        }
    }

    private void clearDefaultLauncherSystem() throws Exception {
        // Read before anything changes so the launcher saved by setDefaultLauncherSystem can be
        // restored. An empty value means nothing is restored.
        String res = PreferenceManager.getDefaultSharedPreferences(appContext).getString("def_launcher", "");
        try {
            ComponentName effectivePkg = getEffectiveHomeComponent();
            // The kiosk's activity is disabled only when it was the effective HOME, mirroring the
            // enable step in setDefaultLauncher. A custom launcher from policy is left alone.
            if (StringUtils.equalsIgnoreCase(effectivePkg.getPackageName(), appContext.getPackageName())) {
                log.debug("clearDefaultLauncherSystem, restoring default launcher: " + res);
                enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
            }
        } catch (Exception ex) {
            log.error("", ex);
            try {
                // If the effective HOME cannot be determined, the kiosk activity is disabled
                // anyway so it does not stay a HOME candidate.
                enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
            } catch (Exception ex2) {
                log.error("", ex2);
            }
        }
        if (StringUtils.isNotEmpty(res)) {
            String pkt = getPackageFromCompClass(res);
            if (StringUtils.isNotEmpty(pkt))
            {
                // The saved launcher's package is enabled first, because setDefaultLauncher may
                // have disabled it before it becomes the default again.
                ProcessTools.enablePackage(appContext, pkt, true);
            }
            SCManagerClient.get().setDefaultLauncher(res);
        }
    }

    private void saveBackupLauncher() {
        try {
            PackageManager pm = appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo defaultHomeActResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (defaultHomeActResolveInfo != null) {
                String launcher = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package_to_ignore", "");
                // Stored as "package/class". For the ignored package both OEM prefs are used, and
                // if both are empty the stored value is just "/".
                launcher = StringUtils.equalsIgnoreCase(defaultHomeActResolveInfo.activityInfo.packageName, launcher) ? PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package", "") + "/" + PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_class", "") : defaultHomeActResolveInfo.activityInfo.packageName + "/" + defaultHomeActResolveInfo.activityInfo.name;
                ConfigManager.get().putString(appContext, "backup_launcher", launcher);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    public void enableLaunchers() throws Exception {
        if (isDisableLaunchers(appContext))
        {
            List<PackageMetaData> launchers = loadLaunchers();
            boolean fallbackDisabled = ConfigManager.get().getBoolean(appContext, "launchers_disabled_by_fallthrough", false);
            // The default launcher is cleared before any launcher is enabled. The system path
            // restores its saved launcher itself, so it returns here.
            if (ProcessTools.deviceOwner || useSecondaryDeviceOwner() || isSystemSetDefLauncher()) {
                clearDefaultLauncher();
                if (isSystemSetDefLauncher()) {
                    return;
                }
                // An empty list means there is nothing to enable. A null list falls through to the
                // backup launcher below.
                if (launchers == null || launchers.isEmpty()) {
                    return;
                }
            }
            //set backup launcher to user launcher
            if (launchers == null) {
                String launcher = ConfigManager.get().getString(appContext, "backup_launcher", "");
                String pkt = getPackageFromCompClass(launcher);
                if (StringUtils.isNotEmpty(launcher)) {
                    // on ATV and for the stock launchers re-enable the whole package, otherwise the saved component
                    if (StringUtils.isNotEmpty(pkt) && (OEMHelper.get().isATV(appContext) || (Build.VERSION.SDK_INT >= 26 && (StringUtils.equalsIgnoreCase(pkt, "com.android.launcher3")
                            || StringUtils.equalsIgnoreCase(pkt, "com.google.android.apps.tv.launcherx"))))) {
                        ProcessTools.enablePackage(appContext, pkt, true);
                    } else {
                        // The backup value is stored as "package/class", so here only that
                        // component is enabled.
                        ProcessTools.enablePackage(appContext, launcher, true);
                    }
                } else if (ProcessTools.knox) {
                    // Without a backup launcher on Knox, the Samsung launcher package is enabled
                    // instead.
                    ProcessTools.enablePackage(appContext, "com.sec.android.app.launcher", true);
                }
            } else {
                String des = ConfigManager.get().getString(appContext, "saved_default_launcher_package", "");
                String cls = ConfigManager.get().getString(appContext, "saved_default_launcher_class", "");
                Boolean tmpFlag = StringUtils.isNotEmpty(des) && StringUtils.isNotEmpty(cls) && !ProcessTools.knox;
                // When the adapter returns true, only the saved default launcher is enabled and
                // the other launchers stay disabled.
                Boolean status = getiPolicyOEMAdapter().checkEnableOnlyDefault(tmpFlag);
                // After a fallthrough disable, every launcher is re-enabled regardless of the
                // saved default.
                if (fallbackDisabled) status = false;
                // enable launchers by policy
                for (PackageMetaData launcher : launchers) {
                    if (status) {
                        // only the saved default launcher is enabled
                        if (StringUtils.equalsIgnoreCase(des, launcher.getPackageName()) && StringUtils.equalsIgnoreCase(cls, launcher.getClassName())) {
                            // On API 28+ with system rights this package is hidden rather than
                            // disabled, so it is unhidden instead of enabled.
                            if (Build.VERSION.SDK_INT >= 28 && (ProcessTools.system && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.tblenovo.launcher"))) {
                                ProcessTools.hidePackage("com.tblenovo.launcher", false);
                            } else if (OEMHelper.get().getPrefOrPropBool(appContext, "is_force_disable_component_for_kiosk", false)) {
                                ProcessTools.enablePackage(appContext, launcher.getComponentName(), true);
                            } else if (Build.VERSION.SDK_INT >= 26 && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.android.launcher3")) {
                                ProcessTools.enablePackage(appContext, launcher.getPackageName(), true); 
                            } else {
                                ProcessTools.enablePackage(appContext, launcher.getComponentName(), true);
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= 28 && (ProcessTools.system && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.tblenovo.launcher"))) { // restore launchers
                        ProcessTools.hidePackage("com.tblenovo.launcher", false); // unhide
                    } else if (Build.VERSION.SDK_INT >= 26 && StringUtils.equalsIgnoreCase(launcher.getPackageName(), "com.android.launcher3")) {
                        ProcessTools.enablePackage(appContext, launcher.getPackageName(), true);
                    } else {
                        ProcessTools.enablePackage(appContext, launcher.getComponentName(), true);
                    }
                }
                //knox manager
                if (StringUtils.isNotEmpty(des) && StringUtils.isNotEmpty(cls) && ProcessTools.knox) {
                    KnoxManager.get().setDefaultLauncher(des, cls);
                }
                // Reset fallback flag after re-enabling
                if (fallbackDisabled) {
                    // The flag is reset only after the loop, so a failure before this point leaves
                    // it set for the next call.
                    ConfigManager.get().putBoolean(appContext, "launchers_disabled_by_fallthrough", false);
                }
            }
        }
    }

    private String getPackageFromCompClass(String compStr) {
        if (StringUtils.isNotEmpty(compStr)) {
            try {
                // Takes the text before the first "/", e.g. "com.a.b/com.a.b.Main" gives
                // "com.a.b". "/" alone splits into an empty array, hence the length check.
                String[] t = compStr.split("/");
                if (t != null && t.length > 0) {
                    return t[0];
                }
            } catch (Exception ex) {
                log.error("", ex);
            }
        }
        return "";
    }

    public boolean isPersistBootLauncher() {
        // True only in whitelist mode with a boot package in the whitelist and
        // isPersistPackageByConditions also true.
        return AppsRule.equalsIgnoreCase("BLOCK_TYPE_WHITE") && currPolicyData.getAppWhiteList().hasBootPackage() && isPersistPackageByConditions();
    }

    
    public void loadPolicyDataFromStorage(String fromStr) {
        try {
            log.debug("loadPolicyDataFromStorage from " + fromStr);
            // The policy with id "local" is preferred. Otherwise the first stored policy is used,
            // and if there is none, an empty policy with no blocking.
            currPolicyData = ConfigManager.get().getPolicy("local");
            if (currPolicyData == null) {
                List<Policy> localPolicies = ConfigManager.get().getAllPolicies();
                if (localPolicies != null && localPolicies.size() > 0) {
                    currPolicyData = localPolicies.get(0);
                }
                if (currPolicyData == null)  // no stored policy
                {
                    currPolicyData = new Policy();
                    currPolicyData.getAppWhiteList().setBlockingType("BLOCK_TYPE_NONE");
                    currPolicyData.getPolicySubCatagoryWeb().setBlockingType("BLOCK_TYPE_NONE");
                    currPolicyData.setPolicyId("local");
                }
            }
            try {
                // remove empty URLs
                for (Iterator<String> iterator = currPolicyData.getPolicySubCatagoryWeb().getUrlList().iterator(); iterator.hasNext();) {
                    String url = iterator.next();
                    if (StringUtils.isEmpty(url)) {
                        iterator.remove();
                    }
                }
            } catch (Exception ex) {
                log.error("", ex);
            }
            InstalledAppsFilterManager.setBlockRulesData(appContext, currPolicyData);
            setKioskStateFromPref();
            // get current cmsUrl to compare after policy LoadRequest Action intent
            String currUrl = getCmsUrl();
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("cache_cms_url", currUrl).commit();
            // Observers are notified last, once the block rules and kiosk state are set. An
            // exception earlier skips the notification.
            onPolicyChanged.notifyObservers();
            log.debug("[DEBUG-TEMP] end loadPolicyDataFromStorage " + fromStr);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

}
