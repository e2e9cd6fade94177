package com.bellalia.mdmlauncher;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.IPolicyRemoteSettingsBundleAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.mdmlauncher.tools.BrowserTool;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class LauncherManager implements ILauncherManagerAdapter {

    static Logger log = LoggerFactory.getLogger(LauncherManager.class);

    public Context appContext;

    public volatile Policy currPolicyData;

    public String kioskType;

    public IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter;

    private volatile Set<String> userApproveCollection = buildDefaultUserApproveCollection();

    // end of the window in which settings grant screens are tolerated (elapsedRealtime)
    private volatile long settingsGrantArmedUntilMs = 0L;

    /**
     * The initial empty string means the first reported package always counts as a change.
     */
    private volatile String lastForegroundPackage = "";

    /**
     * Kiosk state drives isChromePolicy and startDeviceAdmin.
     */
    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);

    /**
     * One special-access grant that is given from a Settings screen: either an
     * app-op, a secure setting, or neither, together with the Settings
     * activity classes that show it.
     */
    private static final class SettingsGrant {
        final String permission;
        final String appOp;          // null = not an app-op grant
        final String secureSetting;  // null = not a secure-setting grant
        final boolean agentInitiated; // true = consent screen goes to the user approve collection
        final String[] classes;

        SettingsGrant(String permission, String appOp, String secureSetting, boolean agentInitiated, String... classes) {
            this.permission = permission;
            this.appOp = appOp;
            this.secureSetting = secureSetting;
            this.agentInitiated = agentInitiated;
            this.classes = classes;
        }
    }

    /**
     * This must stay a static field initialized at class load. The instance initializer of
     * userApproveCollection calls buildDefaultUserApproveCollection, which iterates this list, so
     * it has to exist before any instance is built.
     */
    private static final List<SettingsGrant> SETTINGS_GRANTS = buildSettingsGrantMap();

    private void handleKnoxWebFiltering(PolicySubCatagoryWeb web) {
        try {
            List<String> urlList = web.getUrlList();
            List<String> urls = new ArrayList<>();
            for (String url : urlList) {
                urls.add(StringUtils.replace(StringUtils.replace(url, "https://", ""), "http://", ""));
            }
            // Both lists start as "*". White mode replaces the allow list, so only policy urls
            // pass. Any other type replaces the deny list, so everything but the policy urls
            // passes. An empty url list in white mode allows nothing.
            List<String> allowList = new ArrayList<>(Arrays.asList("*"));
            List<String> denyList = new ArrayList<>(Arrays.asList("*"));
            if (StringUtils.equalsIgnoreCase(web.getBlockingType(), "BLOCK_TYPE_WHITE")) {
                allowList = new ArrayList<>(urls);
            } else {
                denyList = new ArrayList<>(urls);
            }
            List<DomainFilterRule> domainRules = new ArrayList<>();
            // this app may reach every domain, all others follow the policy lists
            domainRules.add(new DomainFilterRule(new AppIdentity(appContext.getPackageName(), null), new ArrayList<>(),
                    Arrays.asList("*")));
            // The argument order is deny list first, then allow list.
            domainRules.add(new DomainFilterRule(new AppIdentity("*", null), denyList, allowList));
            try {
                // A failure to enable the firewall is only logged, and the rules below are still
                // added.
                KnoxManager.get().getmEDM().getFirewall().enableFirewall(true);
            } catch (Exception e) {
                log.error("", e);
            }
            // DNS (port 53) is allowed for this app and denied for all others
            FirewallRule[] rules = new FirewallRule[2];
            rules[0] = new FirewallRule(FirewallRule.RuleType.ALLOW, Firewall.AddressType.IPV4);
            rules[0].setIpAddress("*");
            rules[0].setPortNumber("53");
            rules[0].setApplication(new AppIdentity(appContext.getPackageName(), null));
            rules[1] = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            rules[1].setIpAddress("*");
            rules[1].setPortNumber("53");
            rules[1].setApplication(new AppIdentity("*", null));
            // This call is outside the inner try, so an exception here skips the domain filter
            // rules and lands in the outer catch.
            KnoxManager.get().getmEDM().getFirewall().addRules(rules);
            try {
                FirewallResponse[] responses = KnoxManager.get().getmEDM().getFirewall().addDomainFilterRules(domainRules);
                // Every response is logged. A failed rule does not stop the others from being
                // reported.
                for (FirewallResponse response : responses) {
                    if (FirewallResponse.Result.SUCCESS == response.getResult()) {
                        log.debug("addDomainFilterRules success");
                    } else {
                        log.error("addDomainFilterRules failed: " + response.getMessage());
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * With kiosk off this reports true. With kiosk on it is true only for a white-type app list
     * that contains Chrome.
     */
    public boolean isChromePolicy() {
        if (!is_kiosk_on.get()) {
            return true;
        }
        if (!currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
            return false;
        }
        if (!currPolicyData.getAppWhiteList().getAppList().contains("com.android.chrome")) {
            return false;
        }
        return true;
    }

    private void setChromePolicy(PolicySubCatagoryWeb web, boolean clear) throws RemoteException,
            PackageManager.NameNotFoundException, OldVersionException, Exception {
        Bundle bundle = new Bundle();
        // When clearing, an empty bundle is sent in place of the url lists.
        if (!clear) {
            // JSON array of the policy urls
            String json = "[";
            for (int i = 0; i < web.getUrlList().size(); i++) {
                if (i > 0) {
                    json = json + ",";
                }
                json = json + "\"" + web.getUrlList().get(i) + "\"";
            }
            String urlArray = json + "]";
            if (web.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                // Each list is written under both the older and the newer Chrome key names. In
                // white mode everything is blocked except the listed urls.
                bundle.putString("URLBlacklist", "[\"*\"]");
                bundle.putString("URLWhitelist", urlArray);
                bundle.putString("URLBlocklist", "[\"*\"]");
                bundle.putString("URLAllowlist", urlArray);
            } else {
                bundle.putString("URLBlacklist", urlArray);
                bundle.putString("URLBlocklist", urlArray);
            }
        }
        // A user handle is passed only on the system path, and there it is the user with serial
        // number 0.
        setApplicationRestrictions("com.android.chrome", bundle,
                ProcessTools.system && SCManagerClient.get().active ? SCManagerClient.get().getUserForSerialNumber(0)
                : null);
    }

    /**
     * The system path takes precedence. Without device owner, restrictions go through Knox only
     * when Knox is present and are otherwise dropped without error. Device owner is the last path.
     */
    private void setApplicationRestrictions(String packageName, Bundle bundle, UserHandle handle) throws Exception {
        if (ProcessTools.system && SCManagerClient.get().active) {
            SCManagerClient.get().setApplicationRestrictions(packageName, bundle, handle);
            log.debug("setApplicationRestrictions for device system");
            return;
        }
        if (!ProcessTools.deviceOwner && !ProcessTools.deviceOwnerSecondary) {
            if (ProcessTools.knox) {
                KnoxManager.get().getmEDM().getApplicationPolicy()
                        .setApplicationRestrictions(DeviceAdminTools.deviceAdmin, packageName, bundle);
            }
            return;
        }
        DeviceAdminTools.setApplicationRestrictions(packageName, bundle);
        log.debug("setApplicationRestrictions for device owner");
    }

    private void doPolicyRemoteSettingsBundleAdapter(boolean flag) {
        try {
            // The field is copied to a local so a concurrent reassignment cannot change it between
            // the null check and the call.
            IPolicyRemoteSettingsBundleAdapter adapter = this.policyRemoteSettingsBundleAdapter;
            if (adapter != null) {
                adapter.handleRemoteSettingsBundle(currPolicyData, flag);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * This does nothing while kiosk is off or when the OEM pref opts out.
     */
    private void startDeviceAdmin() throws Exception {
        if (is_kiosk_on.get()) {
            if (OEMHelper.get().getBool("is_dont_force_deviceadmin", false)) {
                log.debug("will not set device admin by oem pref");
                return;
            }
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) appContext.getSystemService("device_policy");
            String receiverClassName;
            ComponentName receiver;
            // The package-name check comes before kioskType, so a student package always uses its
            // own receiver whatever the kiosk type. Kiosk types other than local or remote MDM
            // register nothing.
            if (appContext.getPackageName().contains("student")) {
                receiverClassName = "org.bellalia.student.UscDeviceAdminReceiver";
                receiver = new ComponentName(appContext, "org.bellalia.student.UscDeviceAdminReceiver");
            } else if (kioskType.equalsIgnoreCase("TYPE_LOCAL")) {
                receiverClassName = KioskDeviceAdmin.class.getCanonicalName();
                receiver = new ComponentName(appContext, KioskDeviceAdmin.class);
            } else {
                if (!kioskType.equalsIgnoreCase("TYPE_REMOTE_MDM")) {
                    return;
                }
                receiverClassName = "com.android.bthsrv.UscDeviceAdminReceiver";
                receiver = new ComponentName(appContext, "com.android.bthsrv.UscDeviceAdminReceiver");
            }
            // Registration goes through SCManagerClient only when the receiver is not yet active
            // and this runs as a system process.
            if (!devicePolicyManager.isAdminActive(receiver) && ProcessTools.system) {
                SCManagerClient.get().registereDeviceAdmin(appContext.getPackageName(), receiverClassName);
            }
        }
    }

    /**
     * The result is a list, not a set, so a package may appear more than once. Pref-based entries
     * are appended after the built-in ones.
     */
    public List<String> getAlwaysAllowList() {
        List<String> list = new ArrayList<>();
        list.addAll(getNonlauncherPackages());
        String currentLauncherPackage = getCurrentLauncherPackage(appContext);
        String packageName = appContext.getApplicationInfo().packageName;
        if (currPolicyData != null && StringUtils.equalsIgnoreCase(currPolicyData.getPolicySubCatagoryWeb()
                .getBlockingType(), "BLOCK_TYPE_WEBCLIP")) {
            ComponentName defaultBrowser = BrowserTool.getDefaultBrowser(appContext);
            log.debug("for block type web clip allow always default browser package: {}",
                    defaultBrowser != null ? defaultBrowser.getPackageName() : "empty");
            if (defaultBrowser != null && StringUtils.isNotEmpty(defaultBrowser.getPackageName())) {
                list.add(defaultBrowser.getPackageName());
            }
        }
        list.add(currentLauncherPackage);
        list.add("org.bellalia.teacher");
        list.add("org.bellalia.student");
        list.add("com.usco.teacher");
        list.add("com.usco.student");
        list.add("com.android.bthsrv");
        list.add("com.belrorel.mobi");
        list.add("com.belrorel.mdm");
        list.add("com.bellalia.smartkiosk");
        list.add("com.android.documentsui");
        list.add("com.google.android.gsf.login");
        list.add("android");
        list.add("com.android.bluetooth");
        list.add("com.google.android.gsf");
        list.add("com.google.android.gms");
        list.add("com.google.android.apps.restore");
        list.add("com.android.tv.settings");
        list.add("com.renvivex.settingsprovider");
        list.add(packageName);
        // Settings packages are always allowed only with a management mode on API 24 or higher.
        if ((ProcessTools.deviceOwner || useSecondaryDeviceOwner() || ProcessTools.knox || ProcessTools.vendorsdk)
                && Build.VERSION.SDK_INT >= 24) {
            list.add("com.android.settings");
            list.add("com.renvivex.settings");
            list.add("com.obvenia.vsettings");
        }
        if (ProcessTools.knox) {
            list.add("com.samsung.android.lool");
            list.add("com.samsung.android.samsungpass");
            list.add("com.samsung.android.publickeyextractor");
            list.add("com.samsung.android.incallui");
        }
        list.add("com.google.vr.vrcore");
        list.add("com.picovr.settings");
        list.add("com.picovr.updatesystem");
        list.add("com.picovr.initserver");
        list.add("com.picovr.recenter");
        list.add("com.picovr.logcatchsettings");
        list.add("com.pico.provider.settings");
        list.add("com.picovr.settings");
        list.add("com.pvr.launcher");
        list.add("com.pvr.device.svr");
        list.add("com.pvr.magsensorcalibration");
        list.add("com.pvr.vrdisplay");
        list.add("htc.com.pvr.controllerdevice");
        list.add("com.pvr.logkit");
        list.add("com.pvr.voice");
        // System UI stays always allowed unless the allow_killing_systemui pref is set.
        if (!ConfigManager.get().getBoolean(appContext, "allow_killing_systemui", false)) {
            list.add("com.android.systemui");
        }
        try {
            String customLauncherPackageFromPolicy = getCustomLauncherPackageFromPolicy();
            // The policy's custom launcher is added only when it is non-empty and not already
            // present.
            if (StringUtils.isNotEmpty(customLauncherPackageFromPolicy)
                    && !list.contains(customLauncherPackageFromPolicy)) {
                list.add(customLauncherPackageFromPolicy);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            Set<String> stringSet = ConfigManager.get()
                    .getStringSet(appContext, "policy_always_allowed_list", new HashSet<>());
            if (stringSet != null && stringSet.size() > 0) {
                for (String allowed : stringSet) {
                    log.debug("allowing package: " + allowed);
                }
            }
            list.addAll(stringSet);
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            for (String allowed : geyPolicyAlwaysAllowedListFromPrefs()) {
                list.add(allowed);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return list;
    }

    /**
     * Values are split on commas with no trimming, and StringUtils.split drops empty tokens, so
     * "a,,b" gives [a, b]. Both return paths give lists that cannot be added to.
     */
    protected List<String> geyPolicyAlwaysAllowedListFromPrefs() {
        String value = ConfigManager.get().getString(appContext, "policy_always_allowed_list_from_prefs", "");
        if (StringUtils.isEmpty(value)) {
            return Collections.EMPTY_LIST;
        }
        return Arrays.asList(StringUtils.split(value, ","));
    }

    /**
     * Only the device-admin grant is agent-initiated. Its classes go to the user approve
     * collection, and the classes of all other grants go to the settings grant screens.
     */
    private static List<SettingsGrant> buildSettingsGrantMap() {
        List<SettingsGrant> g = new ArrayList<>();
        // appops: SYSTEM_ALERT_WINDOW
        g.add(new SettingsGrant("android.permission.SYSTEM_ALERT_WINDOW",
                "android:system_alert_window", null, false,
                "com.android.settings.Settings$OverlaySettingsActivity",
                "com.android.settings.Settings$AppDrawOverlaySettingsActivity",
                "com.android.tv.settings.device.apps.specialaccess.SystemAlertActivity"));
        // appops: WRITE_SETTINGS
        g.add(new SettingsGrant("android.permission.WRITE_SETTINGS",
                "android:write_settings", null, false,
                "com.android.settings.Settings$WriteSettingsActivity",
                "com.android.settings.Settings$AppWriteSettingsActivity"));
        // appops: PACKAGE_USAGE_STATS
        g.add(new SettingsGrant("android.permission.PACKAGE_USAGE_STATS",
                "android:get_usage_stats", null, false,
                "com.android.settings.Settings$UsageAccessSettingsActivity",
                "com.android.settings.Settings$AppUsageAccessSettingsActivity"));
        // appops: MANAGE_EXTERNAL_STORAGE
        g.add(new SettingsGrant("android.permission.MANAGE_EXTERNAL_STORAGE",
                "android:manage_external_storage", null, false,
                "com.android.settings.Settings$ManageExternalStorageActivity",
                "com.android.settings.Settings$AppManageExternalStorageActivity"));
        // secure setting: enabled_notification_listeners
        g.add(new SettingsGrant("android.permission.BIND_NOTIFICATION_LISTENER_SERVICE",
                null, "enabled_notification_listeners", false,
                "com.android.settings.Settings$NotificationAccessSettingsActivity"));
        // secure setting: enabled_accessibility_services
        g.add(new SettingsGrant("android.permission.BIND_ACCESSIBILITY_SERVICE",
                null, "enabled_accessibility_services", false,
                "com.android.settings.Settings$AccessibilitySettingsActivity",
                "com.android.settings.Settings$AccessibilityDetailsSettingsActivity"));
        // secure setting: enabled_notification_policy_access_packages
        g.add(new SettingsGrant("android.permission.ACCESS_NOTIFICATION_POLICY",
                null, "enabled_notification_policy_access_packages", false,
                "com.android.settings.Settings$ZenAccessSettingsActivity"));
        // neither an app-op nor a secure setting
        g.add(new SettingsGrant("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", null, null, false,
                "com.android.settings.Settings$AppBatteryUsageActivity",
                "com.android.settings.fuelgauge.RequestIgnoreBatteryOptimizations"));
        // appops: SCHEDULE_EXACT_ALARM
        g.add(new SettingsGrant("android.permission.SCHEDULE_EXACT_ALARM",
                "android:schedule_exact_alarm", null, false,
                "com.android.settings.Settings$AlarmsAndRemindersActivity",
                "com.android.settings.Settings$AlarmsAndRemindersAppActivity"));
        // appops: MANAGE_MEDIA
        g.add(new SettingsGrant("android.permission.MANAGE_MEDIA",
                "android:manage_media", null, false,
                "com.android.settings.Settings$MediaManagementAppsActivity",
                "com.android.settings.Settings$AppMediaManagementAppsActivity"));
        // appops: USE_FULL_SCREEN_INTENT
        g.add(new SettingsGrant("android.permission.USE_FULL_SCREEN_INTENT",
                "android:use_full_screen_intent", null, false,
                "com.android.settings.AppManageFullScreenIntent"));
        // device admin activation is an agent-initiated grant
        g.add(new SettingsGrant("android.permission.BIND_DEVICE_ADMIN", null, null, true,
                "com.android.settings.applications.specialaccess.deviceadmin.DeviceAdminAdd",
                "com.android.settings.DeviceAdminAdd"));
        return g;
    }

    private static Set<String> buildDefaultUserApproveCollection() {
        // The case-insensitive comparator makes contains() ignore case, and entries that differ
        // only in case collapse into one.
        TreeSet<String> c = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        c.add("com.android.systemui.media.MediaProjectionPermissionActivity");
        c.add("com.android.bthsrv.ui.ApproveRemoteControlSessionActivity");
        c.add("com.bellalia.uscmedia.GetMediaProjectionActivity");
        c.add("com.android.permissioncontroller.permission.ui.GrantPermissionsActivity");
        // every agent-initiated grant class (currently the device-admin
        // activation consent page)
        for (SettingsGrant g : SETTINGS_GRANTS) {
            if (g.agentInitiated) {
                java.util.Collections.addAll(c, g.classes);
            }
        }
        return c;
    }

    /**
     * Non-agent grant screens are combined with generic Settings entry screens that can host any
     * of them.
     */
    private static Set<String> buildSettingsGrantScreens() {
        TreeSet<String> c = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (SettingsGrant g : SETTINGS_GRANTS) {
            if (!g.agentInitiated) {
                java.util.Collections.addAll(c, g.classes);
            }
        }
        // generic Settings screens
        c.add("com.android.settings.spa.SpaActivity");
        c.add("com.android.settings.SubSettings");
        c.add("com.android.settings.homepage.DeepLinkHomepageActivity");
        c.add("com.android.settings.homepage.SettingsHomepageActivity");
        return c;
    }

    /**
     * Tracks foreground changes; when Settings comes up directly from the
     * policy's boot package, arms the settings grant window for 30 seconds.
     */
    private void updateSettingsGrantWindow(String foregroundPackage) {
        try {
            String previousPackage = this.lastForegroundPackage;
            // Only a change of foreground package does anything, so repeated reports of the same
            // package never re-arm or extend the window. previousPackage is read before the field
            // is overwritten so the boot-package test below sees the package that was in front
            // before Settings.
            if (!StringUtils.equalsIgnoreCase(previousPackage, foregroundPackage)) {
                this.lastForegroundPackage = foregroundPackage;
                if (StringUtils.equalsIgnoreCase(foregroundPackage, "com.android.settings")
                        && currPolicyData != null && currPolicyData.getAppWhiteList() != null
                        && currPolicyData.getAppWhiteList().hasBootPackage()) {
                    String bootPackage = currPolicyData.getAppWhiteList().getBootPackage();
                    // The window is armed only when Settings replaced the boot package directly.
                    // Reaching Settings from any other package leaves the old deadline as it was.
                    if (StringUtils.equalsIgnoreCase(previousPackage, bootPackage)) {
                        // elapsedRealtime is monotonic and ignores wall-clock changes, so the
                        // window cannot be stretched or cut by a clock change. For example, a
                        // switch at 120000 ms arms the window until 150000 ms.
                        settingsGrantArmedUntilMs = SystemClock.elapsedRealtime() + 30000L;
                        log.debug("settings grant window armed for 30000ms by boot package " + bootPackage);
                    }
                }
            }
        } catch (Exception e) {
            log.error("updateSettingsGrantWindow", e);
        }
    }

    protected void initUserApproveCollection() {
        Set<String> collection = buildDefaultUserApproveCollection();
        // additive extension from prefs, comma separated; same TreeSet so the matcher stays
        // case insensitive
        try {
            String extra = ConfigManager.get().getString(appContext, "user_approve_classes", "");
            if (StringUtils.isNotEmpty(extra)) {
                // Each entry is trimmed and blanks are skipped, so " a , ,b" adds a and b.
                for (String cls : StringUtils.split(extra, ",")) {
                    cls = StringUtils.trimToEmpty(cls);
                    if (StringUtils.isNotEmpty(cls)) {
                        collection.add(cls);
                        log.debug("user approve class from prefs: " + cls);
                    }
                }
            }
        } catch (Exception e) {
            log.error("initUserApproveCollection (prefs read failed)", e);
        }
        // A complete new set is built and then swapped in with one volatile write, so readers see
        // either the old set or the finished new one. If reading prefs fails, the defaults are
        // still installed.
        userApproveCollection = collection; // the reference is volatile
        log.debug("initUserApproveCollection: " + collection.size() + " classes");
    }

    protected void refreshPackagesSerachCollection(String packageName) {
        try {
            _refreshPackagesSerachCollection(packageName);
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
