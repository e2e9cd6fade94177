package com.bellalia.mdmlauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.IPolicyRemoteSettingsBundleAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;
import com.bellalia.mdmlauncher.model.PackageMetaData;
import com.bellalia.mdmlauncher.model.UrlBasicData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.daydream.DayDreamHelper;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class LauncherManager implements ILauncherManagerAdapter {
    static Logger log = LoggerFactory.getLogger(LauncherManager.class);
    public Context appContext;

    public volatile Policy currPolicyData;
    private ArrayList<AppBasicData> installedAppMetaDatas;
    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);
    public IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter;
    public HashSet<String> packagesSearchCollection = new HashSet<>();

    public void onContentChanged(Context context) {
        // If kiosk mode is off, don't refresh anything
        if (!is_kiosk_on.get()) {
            return;
        }

        try {
            // A null context falls back to appContext.
            if (context == null)
                context = appContext;

            LocalInstalledAppsProvider localInstalledAppsProvider = new LocalInstalledAppsProvider();
            localInstalledAppsProvider.init(context);

            localInstalledAppsProvider.getInstalledApps();

            installedAppMetaDatas = getInstalledAppMetaDatas();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void onNewPackageInstalled(Context context, String packageName, boolean replaced) {
        try {
            // Only act on new installs while kiosk is active
            if (!is_kiosk_on.get() || currPolicyData == null)
                return;

            // Only relevant when in full whitelist mode
            if (!"BLOCK_TYPE_WHITE".equalsIgnoreCase(currPolicyData.getAppWhiteList().getBlockingType()))
                return;

            boolean userAllowed;
            synchronized (packagesSearchCollection) {
                userAllowed = packagesSearchCollection.contains(packageName);
            }

            // This is checked only when the user collection lacks the package.
            boolean policyAlwaysAllowed = !userAllowed
                    && currPolicyData.getAppWhiteList().getAlwaysAllowListFromPolicy().contains(packageName);

            boolean allowed = userAllowed || policyAlwaysAllowed;

            if (allowed) {
                // Allowed: try to re-enable the package so it launches (only if we are device owner)
                if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                    boolean compliance_lockdown = ConfigManager.get().getBoolean(appContext, "compliance_lockdown", false);
                    boolean multi_kiosk = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false);
                    if (!compliance_lockdown && !multi_kiosk)
                        DeviceAdminTools.enableApp(packageName, true, "onNewPackageInstalled allowed");
                }
                log.info("New app installed in kiosk, allowed: " + packageName);
            } else {
                // Not allowed: check whether to show a blocked dialog
                boolean isShowAppManager = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("show_apps_manager", false);
                // The dialog appears only when the apps manager pref is on, the package is a fresh
                // install rather than a replacement, and it has a launch intent.
                boolean showDialog = isShowAppManager && !replaced && hasLauncherActivity(context, packageName);
                String appName = resolveAppLabel(context, packageName);

                // Disable the package at the OS level so it can't be launched
                if (ProcessTools.deviceOwner || useSecondaryDeviceOwner())
                    DeviceAdminTools.enableApp(packageName, false, "onNewPackageInstalled blocked");

                if (showDialog) {
                    showAppNotAllowedDialogViaAdapter(appName, packageName);
                }
                log.info("New app installed in kiosk, NOT allowed: " + packageName);
            }
        } catch (Exception e) {
            log.error("onNewPackageInstalled error", e);
        }
    }

    /**
     * Returns true if the package manager has a launch intent for the package.
     */
    private boolean hasLauncherActivity(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            return intent != null;
        } catch (Exception e) {
            log.warn("Failed to check launcher activity for " + packageName, e);
            return false;
        }
    }

    private String resolveAppLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(appInfo).toString();
        } catch (Exception ignored) {
            log.debug("Could not resolve app label for " + packageName + ", using package name");
            return packageName;
        }
    }

    private void showAppNotAllowedDialogViaAdapter(String appName, String packageName) {
        try {
            IPolicyRemoteSettingsBundleAdapter adapter = policyRemoteSettingsBundleAdapter;
            if (adapter != null) {
                adapter.showAppNotAllowedDialog(appName, packageName);
            }
        } catch (Exception e) {
            log.error("Failed to show app not allowed dialog for " + packageName, e);
        }
    }

    /**
     * Returns true if the Google Play Store is effectively allowed in the current policy.
     * This covers both policy whitelist entries and the packages search collection.
     */
    public boolean isPlayStoreInWhitelist() {
        try {
            String playStorePackage = "com.android.vending";

            if (currPolicyData != null && currPolicyData.getAppWhiteList() != null) {
                List<String> appList = currPolicyData.getAppWhiteList().getAppList();
                if (appList != null) {
                    for (String entry : appList) {
                        String pkg = entry;
                        // Entries may be "package/activity", and only the part before the first
                        // slash is compared. For example, "com.android.vending/x.Main" compares as
                        // "com.android.vending".
                        if (pkg.contains("/")) {
                            pkg = pkg.substring(0, pkg.indexOf('/'));
                        }
                        if (playStorePackage.equals(pkg)) {
                            return true;
                        }
                    }
                }
            }

            // packagesSearchCollection is a plain HashSet, and every read here locks on it.
            synchronized (packagesSearchCollection) {
                if (packagesSearchCollection.contains(playStorePackage)) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("Failed to check Play Store whitelist", e);
        }
        return false;
    }

    public ArrayList<String> getNonlauncherPackages() {
        PackageManager packageManager = appContext.getPackageManager();

        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        if (packages == null) {
            packages = new ArrayList<>();
        }

        ArrayList<String> NonlauncherPackages = new ArrayList<>();
        for (int n = 0; n < packages.size(); n++) {
            String pckgName = packages.get(n).packageName;
            // A package counts as non-launcher when it has no launch intent. The ATV flag makes
            // the check match the TV launch category.
            Intent intent = ActivityTools.getLaunchIntentForPackage(appContext, pckgName, OEMHelper.get().isATV(appContext));
            if (intent == null) {
                NonlauncherPackages.add(pckgName);
            }
        }

        // keep DayDream launch apps on DayDream headsets
        if (DayDreamHelper.get().isDayDreamHeadset(appContext)) {
            List<ResolveInfo> resolveInfoList = DayDreamHelper.get().getDayDreamLaunchApps(appContext);
            for (ResolveInfo resolveInfo : resolveInfoList) {
                NonlauncherPackages.remove(resolveInfo.activityInfo.packageName);
            }
        }

        try {
            // Leanback launcher apps are kept off the list even when they have no regular launch
            // intent.
            if (appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                Intent leanbackLauncherIntent = new Intent(Intent.ACTION_MAIN, null);
                leanbackLauncherIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
                List<ResolveInfo> TVApps = packageManager.queryIntentActivities(leanbackLauncherIntent,
                        PackageManager.MATCH_ALL | PackageManager.MATCH_UNINSTALLED_PACKAGES);
                for (ResolveInfo resolveInfo : TVApps) {
                    NonlauncherPackages.remove(resolveInfo.activityInfo.packageName);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

        return NonlauncherPackages;
    }

    public AppBasicData getInstallAppMetaData(int position) {
        // installedAppMetaDatas is null until onContentChanged runs with kiosk on. position must
        // index the list from that last refresh.
        return installedAppMetaDatas.get(position);
    }

    public UrlBasicData getUrl(int position) {
        if (currPolicyData == null)
            return null;

        PolicySubCatagoryWeb subPolicy = currPolicyData.getPolicySubCatagoryWeb();
        if (subPolicy == null)
            return null;

        // URLs are exposed only in whitelist or webclip mode. Every other mode returns null.
        if (!(subPolicy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE") ||
                subPolicy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WEBCLIP")))
            return null;

        String url = (String) subPolicy.getUrlList().get(position);
        HashMap<String, String> metaData = subPolicy.getUrlMetaData(url.replaceAll("\\.", "_"));
        UrlBasicData urlBasicData = new UrlBasicData();
        urlBasicData.setUrl(url);
        if (metaData != null) {
            if (metaData.containsKey("title") && StringUtils.isNotEmpty(metaData.get("title")))
                urlBasicData.setTitle(metaData.get("title"));
            if (metaData.containsKey("favIconStr") && StringUtils.isNotEmpty(metaData.get("favIconStr"))) {
                Bitmap icon = convertBase64ToBitmap(metaData.get("favIconStr"));
                if (icon != null)
                    urlBasicData.setFavIcon(icon);
            }
        }

        // Asterisks are stripped before lookup, so "*.example.com" becomes ".example.com".
        String urlBasic = StringUtils.replace(url, "*", "");
        URLMetaData urlMetaData = URLMetaDataResolver.get().getUrlMetaData(urlBasic);
        // Values from the policy metadata win, and the resolver fills only the fields still
        // missing. Without resolver data, the title falls back to the stripped URL.
        if (urlMetaData != null) {
            if (StringUtils.isEmpty(urlBasicData.getTitle()))
                urlBasicData.setTitle(urlMetaData.getTitle());
            if (urlBasicData.getFavIcon() == null)
                urlBasicData.setFavIcon(urlMetaData.getBitmap());
        } else {
            if (StringUtils.isEmpty(urlBasicData.getTitle()))
                urlBasicData.setTitle(urlBasic);
            if (urlBasicData.getFavIcon() == null)
                urlBasicData.setFavIcon(URLMetaDataResolver.get().getBitmapFromUrl(urlBasic));
        }

        return urlBasicData;
    }

    public List<PackageMetaData> getLaunchers() {
        PackageManager localPackageManager = appContext.getPackageManager();
        ArrayList<PackageMetaData> rtn = new ArrayList<>();
        Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> renPackages = localPackageManager.queryIntentActivities(localIntent, 0);
        // filter removes in place every entry for which evaluate returns false. That drops this
        // app and any FallbackHome activity from the list.
        CollectionUtils.filter(renPackages, new Predicate<ResolveInfo>() {
            @Override
            public boolean evaluate(ResolveInfo object) {
                if (appContext.getApplicationInfo().packageName.equalsIgnoreCase(object.activityInfo.packageName)) {
                    return false;
                }
                // Skip the system FallbackHome activities
                if (StringUtils.equalsIgnoreCase(object.activityInfo.name, "com.android.settings.FallbackHome")) {
                    return false;
                }
                if (StringUtils.equalsIgnoreCase(object.activityInfo.name, "com.android.tv.settings.system.FallbackHome")) {
                    return false;
                }
                if (StringUtils.containsIgnoreCase(object.activityInfo.name, "FallbackHome")) {
                    return false;
                }
                return true;
            }
        });

        try {
            // The OEM default launcher is placed ahead of the queried ones. It is added only when
            // both its package and its class are configured.
            String oem_package_name = OEMHelper.get().getPrefOrPropString(appContext, "oem_default_launcher_package", "");
            if (StringUtils.isNotEmpty(oem_package_name)) {
                String oem_package_class = OEMHelper.get().getPrefOrPropString(appContext, "oem_default_launcher_class", "");
                if (StringUtils.isNotEmpty(oem_package_class)) {
                    PackageMetaData oemPackageMetaData = new PackageMetaData();
                    oemPackageMetaData.setPackageName(oem_package_name);
                    oemPackageMetaData.setClassName(oem_package_class);
                    if (!rtn.contains(oem_package_name))
                        rtn.add(oemPackageMetaData);
                }
            }
        } catch (Exception ex) {
            log.error("Error getting OemLauncher", ex);
        }

        for (ResolveInfo localResolveInfo : renPackages) {
            rtn.add(new PackageMetaData(localResolveInfo.activityInfo.packageName, localResolveInfo.activityInfo.name));
        }
        return rtn;
    }

    public void storeLaunchers(List<PackageMetaData> launchers) throws Exception {
        try {
            PackageManager localPackageManager = appContext.getPackageManager();
            Intent localIntent = new Intent("android.intent.action.MAIN");
            localIntent.addCategory("android.intent.category.HOME");
            ResolveInfo localResolveInfo = localPackageManager.resolveActivity(localIntent, PackageManager.MATCH_DEFAULT_ONLY);
            String s_CurrentPackageName = localResolveInfo.activityInfo.packageName;
            String s_CurrentClassName = localResolveInfo.activityInfo.name;
            String launcherPckToIgnore = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package_to_ignore", "");
            if (StringUtils.equalsIgnoreCase(s_CurrentPackageName, launcherPckToIgnore)) {
                s_CurrentPackageName = "";
            }
            // If HOME resolves to this app itself, or to the OEM package marked to ignore, the OEM
            // default launcher from preferences is used instead. The saved default then never
            // points back at the kiosk.
            if (StringUtils.isEmpty(s_CurrentPackageName) || StringUtils.equalsIgnoreCase(s_CurrentPackageName, appContext.getPackageName())) {
                s_CurrentPackageName = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package", "");
                s_CurrentClassName = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_class", "");
            }
            // When no default HOME is chosen, resolveActivity returns the system chooser under the
            // "android" package. That case is saved as empty strings.
            if (StringUtils.isEmpty(s_CurrentPackageName) || StringUtils.equalsIgnoreCase(s_CurrentPackageName, "android")) {
                log.debug("no default launcher found");
                ConfigManager.get().putString(appContext, "saved_default_launcher_package", "");
                ConfigManager.get().putString(appContext, "saved_default_launcher_class", "");
            } else {
                log.debug("Current launcher Package Name:" + s_CurrentPackageName + " , class: " + s_CurrentClassName);
                ConfigManager.get().putString(appContext, "saved_default_launcher_package", s_CurrentPackageName);
                ConfigManager.get().putString(appContext, "saved_default_launcher_class", s_CurrentClassName);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        // The launcher list is saved even when resolving the current HOME failed, because that
        // failure is caught above.
        ConfigManager.get().saveObj(appContext, "", "launchers", launchers);
    }

    public List<PackageMetaData> loadLaunchers() throws Exception {
        try {
            List<PackageMetaData> rtn = new ArrayList<>();
            List<?> loadedList = null;
            try {
                loadedList = (ArrayList<?>) ConfigManager.get().getObj(appContext, "",
                        "launchers", ArrayList.class);
            } catch (Exception ex) {
                log.error("failed reading as array, falling back to map wrapper", ex);
                try {
                    HashMap<?, ?> wrapper = (HashMap<?, ?>) ConfigManager.get().getObj(appContext, "",
                            "launchers", HashMap.class);
                    if (wrapper != null) {
                        // This is the fallback format: the list is stored inside a map under the
                        // key "java.util.ArrayList".
                        loadedList = (List<?>) wrapper.get("java.util.ArrayList");
                    }
                } catch (Exception ex2) {
                    log.error("failed reading as map wrapper", ex2);
                }
            }
            if (loadedList != null && !loadedList.isEmpty()) {
                for (Object item : loadedList) {
                    try {
                        Map<?, ?> map = (Map<?, ?>) item;
                        String pkg = (String) map.get("packageName");
                        String cls = (String) map.get("className");
                        if (StringUtils.isEmpty(pkg)) {
                            // Entries may also hold their fields one level down, under the
                            // PackageMetaData class name key. That form is read only when the
                            // top-level packageName is empty.
                            Map<?, ?> nested = (Map<?, ?>) map.get("com.bellalia.mdmlauncher.model.PackageMetaData");
                            if (nested != null) {
                                pkg = (String) nested.get("packageName");
                                cls = (String) nested.get("className");
                            }
                        }
                        // An entry is dropped only when both package and class are empty. One of
                        // the two is enough to keep it.
                        if (StringUtils.isEmpty(pkg) && StringUtils.isEmpty(cls)) {
                            continue;
                        }
                        PackageMetaData meta = new PackageMetaData();
                        meta.setClassName(cls);
                        meta.setPackageName(pkg);
                        rtn.add(meta);
                    } catch (Exception ex) {
                        log.error("error parsing launcher entry", ex);
                    }
                }
            }
            return rtn;
        } catch (Exception ex) {
            log.error("", ex);
        }
        // Null is returned only when something outside the per-entry handling throws. Nothing
        // stored gives an empty list instead.
        return null;
    }

    public void disableLaunchers() throws Exception {
        if (isDisableLaunchers(appContext)) {
            boolean fellThroughToDisable = false;
            try {
                // The kiosk is first made the default HOME. An early return happens only when the
                // system-level setter applies or no foreign launcher holds HOME afterwards. If
                // this block throws, execution falls through to disabling with
                // fellThroughToDisable still false.
                if (ProcessTools.deviceOwner || useSecondaryDeviceOwner() || isSystemSetDefLauncher()) {
                    setDefaultLauncher();
                    if (isSystemSetDefLauncher() || !isForeignLauncherOwningHome()) {
                        // Kiosk owns HOME: skip disabling launchers
                        return;
                    }
                    // A foreign launcher still owns HOME, so the launchers get disabled
                    log.warn("disableLaunchers: '{}' still owns HOME after setDefaultLauncher, disabling launchers",
                            resolveHomePackageName());
                    fellThroughToDisable = true;
                }
            } catch (Exception ex) {
                log.error("", ex);
            }

            List<PackageMetaData> launchers = getLaunchers();
            // When no other HOME activity exists, nothing is stored or disabled.
            if (launchers == null || launchers.size() == 0) {
                return;
            }

            storeLaunchers(launchers);
            if (fellThroughToDisable) {
                // This records that launchers were disabled even though the default-launcher path
                // ran first.
                ConfigManager.get().putBoolean(appContext, "launchers_disabled_by_fallthrough", true);
            }
            saveBackupLauncher();

            // Keep the policy's custom launcher enabled when it can serve as HOME
            String customLauncherPkg = getCustomLauncherPackageFromPolicy();
            // The policy's custom launcher is spared only if it is installed and resolves a HOME
            // component. Otherwise it is disabled like the rest.
            boolean hasCustomLauncher = StringUtils.isNotEmpty(customLauncherPkg)
                    && isPackageInstalled(customLauncherPkg)
                    && resolveHomeLauncherComponentForPackage(customLauncherPkg) != null;

            for (PackageMetaData Launcher : launchers) {
                try {
                    if (hasCustomLauncher && StringUtils.equalsIgnoreCase(Launcher.getPackageName(), customLauncherPkg)) {
                        log.debug("disableLaunchers: skipping custom launcher {}", customLauncherPkg);
                        continue;
                    }
                    // On P and later, when running as system, this package is hidden rather than
                    // disabled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ProcessTools.system && StringUtils.equalsIgnoreCase(Launcher.getPackageName(), "com.tblenovo.launcher")) {
                        ProcessTools.hidePackage("com.tblenovo.launcher", true);
                    } else if (OEMHelper.get().getPrefOrPropBool(appContext, "is_force_disable_component_for_kiosk", false)) {
                        ProcessTools.enablePackage(appContext, Launcher.getComponentName(), false);
                    } else if (!OEMHelper.get().isATV(appContext) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (!StringUtils.equalsIgnoreCase(Launcher.getPackageName(), "com.android.launcher3") && !StringUtils.equalsIgnoreCase(Launcher.getPackageName(), "com.google.android.apps.tv.launcherx")))) {
                        ProcessTools.enablePackage(appContext, Launcher.getComponentName(), false);
                    } else {
                        ProcessTools.enablePackage(appContext, Launcher.getPackageName(), false);
                    }
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }
        }
    }


    private boolean isUserSelectDefaultChromeBrowser(String componentPackageName) {
        boolean userSelectDefaultChrome = false;

        // This is true only when the package is Chrome and also equals the selected default
        // browser.
        if (!StringUtils.isEmpty(componentPackageName)
                && StringUtils.equalsIgnoreCase(componentPackageName, "com.android.chrome")
                && StringUtils.equalsIgnoreCase(componentPackageName, getSelectDefaultBrowser())) {

            userSelectDefaultChrome = true;
        }

        return userSelectDefaultChrome;
    }

    private boolean isSecureBrowser(String activetiyName) {
        boolean secureBrowser = false;

        if (StringUtils.equalsIgnoreCase(activetiyName
                , "acr.browser.lightning.activity.MainActivity") || StringUtils.equalsIgnoreCase(activetiyName
                , "acr.browser.lightning.activity.BrowserProxyActivity")) {

            secureBrowser = true;
        }

        return secureBrowser;
    }

    private boolean isKioskExemptScreen(String componentPackageName, String activetiyName) {
        if (StringUtils.isEmpty(activetiyName)) {
            return false;
        }
        // Ownership is decided by comparing the package name with this app's name, ignoring case.
        boolean isOwnApp = StringUtils.equalsIgnoreCase(componentPackageName, appContext.getPackageName());
        boolean isMessageActivity = isOwnApp
                && isMessageActivityClass(activetiyName)
                && OEMHelper.get().getPrefOrPropBool(appContext, "kiosk_persist_exempt_messages", Boolean.TRUE);
        return isKioskExemptScreen(isOwnApp, activetiyName, isUserApprove(activetiyName), isMessageActivity);
    }

    /**
     * Pure decision logic for kiosk exempt screens, accepting pre-evaluated flags */
    public static boolean isKioskExemptScreen(boolean isOwnPackage, String activityName,
                                       boolean isUserApprove, boolean isMessageActivityWithPref) {
        if (StringUtils.isEmpty(activityName)) {
            return false;
        }
        // A foreign package whose activity name uses one of the own class prefixes is rejected
        // before the approval check. A matching class name alone therefore never grants exemption.
        if (!isOwnPackage && isOwnClassName(activityName)) {
            return false;
        }
        // Message activities are exempt only when all three hold: the package is our own, the name
        // is one of the listed classes, and the caller passed the pref flag as true.
        return isUserApprove
                || (isOwnPackage && isMessageActivityClass(activityName) && isMessageActivityWithPref);
    }

    private static boolean isOwnClassName(String activityName) {
        return StringUtils.startsWithIgnoreCase(activityName, "com.android.bthsrv.") ||
                StringUtils.startsWithIgnoreCase(activityName, "com.bellalia.uscmedia.");
    }

    public static boolean isMessageActivityClass(String activityName) {
        return StringUtils.equalsIgnoreCase(activityName, "com.android.bthsrv.ui.AdvancedMessagingActivity") ||
                StringUtils.equalsIgnoreCase(activityName, "com.android.bthsrv.ui.AdvancedMessagingWebviewActivity") ||
                StringUtils.equalsIgnoreCase(activityName, "com.android.bthsrv.student.MessageBoxActivity");
    }

    // Default user approve activities
    private volatile Set<String> userApproveCollection = buildDefaultUserApproveCollection();
    // Screens that are exempt only while the settings grant window is armed
    private volatile Set<String> settingsGrantScreens = buildSettingsGrantScreens();
    /**
     * Timestamp (SystemClock.elapsedRealtime) until which settings grant screens
     * count as exempt. 0 = not armed.
     */
    private volatile long settingsGrantArmedUntilMs = 0;

    private boolean isUserApprove(String activityName) {
        if (StringUtils.isEmpty(activityName)) {
            return false;
        }
        if (userApproveCollection.contains(activityName)) {
            return true;
        }
        // Settings grant screens count as exempt only while the window is armed. elapsedRealtime
        // is monotonic and keeps counting through sleep, so changing the wall clock can't stretch
        // or shorten the window. The unarmed value 0 never passes because elapsedRealtime is never
        // negative.
        return settingsGrantScreens.contains(activityName) && SystemClock.elapsedRealtime() < settingsGrantArmedUntilMs;
    }

    private boolean isSystemSetDefLauncher() {
        // This pref switches off the system default-launcher path whatever the SDK level.
        if (OEMHelper.get().getPrefOrPropBool(appContext, "isDontSetDefLauncher", false)) {
            return false;
        }
        // The system path needs Q or later and the process running as system.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ProcessTools.system;
    }

    private Bitmap convertBase64ToBitmap(String base64) {
        try {
            byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes it can't decode. Malformed Base64 throws and
            // is caught, which also yields null.
            return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        } catch (Exception ex) {
            log.error("" + ex);
            return null;
        }
    }

}
