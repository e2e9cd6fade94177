/*
 * Turns the stored kiosk policy into device enforcement. It loads a policy, derives the allowed
 * and blocked package sets, and applies them through whichever privilege path ProcessTools
 * reports: Knox, a vendor SDK, device owner or a system client. init must run first, because it
 * stores appContext, registers the receivers and observers, and may start the 100 ms foreground
 * watchdog. startKiosk and stopKiosk flip is_kiosk_on, swap the home launcher and call
 * handlePolicyChange, and every onPolicyChanged notification re-runs that apply on a new thread.
 * Boot-package launches go through bootLaunchLock and an apply generation counter, so a newer
 * apply or a stop cancels a pending launch.
 */
package com.bellalia.mdmlauncher;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.Base64;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.IPolicyOEMAdapter;
import com.bellalia.kiosk.commons.entities.policies.IPolicyRemoteSettingsBundleAdapter;
import com.bellalia.kiosk.commons.entities.policies.MultiPolicyData;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.kiosk.commons.tools.CommonsHelper;
import com.bellalia.kiosk.commons.tools.IImageConverter;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.LocalInstalledAppsProvider;
import com.bellalia.mdmlauncher.model.PackageMetaData;
import com.bellalia.mdmlauncher.model.UrlBasicData;
import com.bellalia.mdmlauncher.tools.BrowserTool;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.net.firewall.DomainFilterRule;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallResponse;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.daydream.DayDreamHelper;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

/**
 * Lazily created singleton reached through get(). The constructor is private, so every caller
 * shares the same collections, flags and observables declared below.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LauncherManager implements ILauncherManagerAdapter {

	// this class should be thread safe!
	static Logger log = LoggerFactory.getLogger(LauncherManager.class);

    public static final String HOME_TASK_TARGET_WIFI_SELECTOR = "wifi_selector";
    public static final String HOME_TASK_TARGET_BT_SELECTOR = "bt_selector";
    // Preference keys. relaunchBootPackageAfterKioskRestart and isKioskExemptScreen read the same
    // key strings as literals, so a renamed constant and those reads must be kept in step.
    public static final String PREF_RELAUNCH_BOOT_PKG_ON_REAPPLY = "kiosk_relaunch_boot_pkg_on_reapply";
    public static final String PREF_PERSIST_EXEMPT_MESSAGES = "kiosk_persist_exempt_messages";

    // Timing limits in milliseconds: the relaunch wait for the kiosk launcher and its poll
    // interval, the main-thread lock wait, the post-boot reassert passes and their spacing, and
    // the settings-grant window.
    private static final long RELAUNCH_FRONT_WAIT_MS = 2500L;
    private static final long RELAUNCH_FRONT_POLL_MS = 250L;
    private static final long BOOT_LAUNCH_LOCK_MAIN_WAIT_MS = 2000L;
    private static final int REASSERT_AFTER_BOOT_CHECKS = 12;
    private static final long REASSERT_AFTER_BOOT_INTERVAL_MS = 5000L;
    private static final long SETTINGS_GRANT_WINDOW_MS = 30000L;

    /** Sorts apps by their display name using the locale's collation rules. */
    public static final Comparator<AppBasicData> ALPHA_COMPARATOR = new Comparator<AppBasicData>() {
        // The collator is taken once for the default locale when the class loads, so the sort
        // order follows the locale in force at that moment.
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppBasicData first, AppBasicData second) {
            // Compares by collation rather than by code point, so accented and mixed-case names
            // sort the way the locale expects in the launcher grid.
            return sCollator.compare(first.getAppName(), second.getAppName());
        }
    };

    // Initialization-on-demand holder. The JVM creates INSTANCE the first time get() touches
    // Holder, and class initialisation makes that creation happen only once, even under concurrent
    // first calls.
    public static class Holder {
        static final LauncherManager INSTANCE = new LauncherManager();
    }

    public static LauncherManager get() {
        return Holder.INSTANCE;
    }

    private LauncherManager(){
    }

    IPolicyOEMAdapter iPolicyOEMAdapter;

    // Returns the adapter installed by setiPolicyOEMAdapter, or lazily creates a pass-through one.
    // enableLaunchers relies on this default: checkEnableOnlyDefault returns its argument
    // unchanged, so a true input stays true and only the saved default launcher is re-enabled.
    public IPolicyOEMAdapter getiPolicyOEMAdapter() {
        // Fall back to an adapter that passes values through unchanged
        if (iPolicyOEMAdapter == null) {
            iPolicyOEMAdapter = new IPolicyOEMAdapter() {
                @Override
                public Boolean checkEnableOnlyDefault(Boolean enableOnlyDefault) {
                    return enableOnlyDefault;
                }

                @Override
                public void setILauncherManagerAdapter(ILauncherManagerAdapter adapter) {
                }
            };
        }
        return iPolicyOEMAdapter;
    }

    // The back-reference lets the adapter call into this manager. A null argument is stored first
    // and then throws, which leaves the field null, so the getter's pass-through default takes
    // over on its next call.
    public void setiPolicyOEMAdapter(IPolicyOEMAdapter iPolicyOEMAdapter) {
        this.iPolicyOEMAdapter = iPolicyOEMAdapter;
        iPolicyOEMAdapter.setILauncherManagerAdapter(this);
    }

    // Reports false unless the Knox path is active. With Knox it defaults to true while the
    // use_knox_web_filtering preference has never been written. appContext must already be set by
    // init.
    public boolean isKnoxWebFiltering() {
        if (!ProcessTools.knox) return false;
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return defaultPrefs.getBoolean("use_knox_web_filtering",true);
    }

    // True only when kiosk mode is on and the app whitelist uses white-list blocking; black-list
    // and none report false. Any exception, such as a null currPolicyData before a policy has
    // loaded, is logged and yields false.
    @Override
    public boolean isKioskActive() {
        boolean ret = false;
        try {
            if (!is_kiosk_on.get()) {
                return false;
            }

            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                ret = true;
            }
        }catch (Exception e){
            log.error("",e);
        }

        return ret;
    }


    // Returns null until loadPolicyDataFromStorage has set a policy.
    public String getCurrentPolicyID(){
        if ( currPolicyData == null)
            return null;

        return currPolicyData.getPolicyId();
    }

    // Counts the web policy URLs only for white-list or web-clip blocking, the same two modes in
    // which getUrl(position) returns entries, so the result is a valid item count for getUrl.
    // Black-list, none and a missing policy all give 0.
    public int getUrlCount(){
        int ret = 0;

        if ( currPolicyData == null)
            return ret;

        PolicySubCatagoryWeb policy = currPolicyData.getPolicySubCatagoryWeb();
        if ( policy == null){
            return ret;
        }

        if ( policy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE") || policy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WEBCLIP") ){
            ret = policy.getUrlList().size();
        }

        return ret;
    }


    // Defaults to the remote MDM kiosk type, which startDeviceAdmin and stopKioskLauncher treat
    // specially.
    public void init (Context context) {
        init(context , TYPE_REMOTE_MDM);
    }

    public void init (Context context , String kioskType ) {
        init(context , kioskType , false);
    }

    // Runs only once per process. isFirstTime is cleared first, so later calls return at once,
    // even when they pass other arguments. The order matters: appContext and ConfigManager must be
    // ready before the preference reads, the installed-app list and loadPolicyDataFromStorage.
    // That load fires onPolicyChanged, so the observer has to be registered above it.
    // blockPolicyLogic true skips the load and leaves currPolicyData null until a later load.
    public void init (Context context , String kioskType , boolean blockPolicyLogic) {
        if (isFirstTime) {
            isFirstTime = false;
            appContext = context;
            ConfigManager.get().init(context);

            // Built before any preference observer exists. The onPrefChanged observer below
            // rebuilds it whenever user_approve_classes changes.
            initUserApproveCollection();

            // Compliance handling is left out in multi-kiosk mode. handlePolicyChange and
            // stopKiosk apply the same multi_kiosk check before calling into the compliance
            // handler.
            if (!PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getBoolean("multi_kiosk", false)) {
                PolicyComplianceHandler.get().init(context);
            }

            // The resolver must be initialised before refreshInstalledWebUrlBasicDatas hands it
            // the URL list a few lines below.
            URLMetaDataResolver.get().init(context);

            this.kioskType = kioskType;

            // Installs a Base64-to-Bitmap decoder only when none is set yet, so a converter
            // installed earlier by another component is kept. Decode failures are logged and give
            // null. The reverse direction returns null.
            if (CommonsHelper.imageConverterImpl == null){
                CommonsHelper.imageConverterImpl = new IImageConverter() {
                    @Override
                    public Object strToImage(String s) {
                        try{
                            // Base64.DEFAULT tolerates line breaks in the input. BitmapFactory
                            // returns null for bytes that do not form a decodable image, and that
                            // null is passed back to the caller.
                            byte[] byteArray = Base64.decode(s.getBytes(), Base64.DEFAULT);
                            return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                        }catch (Exception e){
                            log.error("",e);
                        }
                        return null;
                    }

                    @Override
                    public String ImageToStr(Object o) {
                        return null;
                    }
                };
            }

            boolean multiKioskOn = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getBoolean("multi_kiosk", false);

            // In multi-kiosk mode the privileged clients are initialised here. Otherwise this step
            // is left to other code.
            if(multiKioskOn) {
                PrivligeAccessInit();
            }

            // Listens for package installs, removals and replacements. The package data scheme is
            // needed, because these broadcasts carry a package: URI and would not match a filter
            // without it. If registration fails the field is nulled and package broadcasts are not
            // handled here.
            try {
                packageIntentReceiver = new PackageIntentReceiver();
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
                packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
                packageFilter.addDataScheme("package");
                ContextTools.registerReceiver(appContext, packageIntentReceiver, packageFilter, Context.RECEIVER_EXPORTED);
            } catch (Exception e) {
                log.error("Failed to register PackageIntentReceiver — new-package kiosk enforcement unavailable", e);
                packageIntentReceiver = null;
            }

            // Both lists are built from whatever policy is loaded at this point, possibly none
            // yet. The onPolicyChanged observer rebuilds them once a policy arrives.
            installedAppMetaDatas = getInstalledAppMetaDatas();
            refreshInstalledWebUrlBasicDatas();

            // Each policy change first refreshes the app grid, the URL metadata and the package
            // sets on the notifying thread. It then runs handlePolicyChange and startDeviceAdmin
            // on a new named thread. handlePolicyChange is synchronized, so back-to-back changes
            // wait for each other instead of interleaving. Its Knox branch can sleep up to 10 s,
            // and running it on its own thread keeps that wait off the notifier.
            onPolicyChanged.addObserver(new Observer() {
                @Override
                public void update(java.util.Observable observable, Object o) {
                    try {
                        installedAppMetaDatas = getInstalledAppMetaDatas();
                        refreshInstalledWebUrlBasicDatas();
                        refreshPackagesSerachCollection("onPolicyChanged observer");
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handlePolicyChange();
                                    try {
                                        startDeviceAdmin();
                                    } catch (Exception e) {
                                        log.error("", e);
                                    }
                                } catch (Exception e) {
                                    log.error("", e);
                                }
                            }
                        });
                        thread.setName("onPolicyChanged thread");
                        thread.start();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
            
            // The notification argument is a preference name, matched with contains(), so any key
            // that includes these names also triggers. The always-allowed refresh runs only while
            // the kiosk is on. The approve-class rebuild runs whatever the kiosk state.
            onPrefChanged.addObserver(new Observer() {
                @Override
                public void update(java.util.Observable observable, Object o) {
                    try{
                        if (o instanceof String) {
                            String prefName = (String) o;
                            
                            // If the policy_always_allowed_list_from_prefs setting has changed, update packagesSearchCollection
                            if (prefName.contains("policy_always_allowed_list_from_prefs")) {
                                if (getIsKioskOn()) {
                                    log.debug("onPrefChanged: Detected change to policy_always_allowed_list_from_prefs, refreshing package search collection");
                                    refreshPackagesSerachCollection("onPrefChanged observer for policy_always_allowed_list_from_prefs");
                                }
                            }

                            // If the user_approve_classes setting has changed, update the userApproveCollection
                            if (prefName.contains("user_approve_classes")) {
                                log.debug("onPrefChanged: Detected change to user_approve_classes, rebuilding user approve collection");
                                initUserApproveCollection();
                            }
                            
                        }
                    } catch (Exception e) {
                        log.error("Error in onPrefChanged observer", e);
                    }
                }
            });


            // Loading notifies onPolicyChanged, so the observer above fires and the full apply
            // runs on its own thread.
            if (!blockPolicyLogic)
                loadPolicyDataFromStorage("launcher manager init");

            // A pending resume_kiosk_after_boot forces the stored kiosk state on, syncs the
            // in-memory flag and clears the resume flag before startKiosk runs. Because of that
            // ordering, a failure inside startKiosk does not resume again on the next init.
            try {
                if (ConfigManager.get().getBoolean(appContext , "resume_kiosk_after_boot" , false)){
                    ConfigManager.get().putBoolean(appContext , "is_kiosk_on",true);
                    setKioskStateFromPref();
                    ConfigManager.get().putBoolean(appContext , "resume_kiosk_after_boot" , false);
                    startKiosk();
                } else {
                    // Without a pending resume the stored kiosk state stands. The boot menu may be
                    // requested, a reassert thread watches for a foreign launcher, and the
                    // volume-gesture listener runs for every blocking type except black list.
                    showKioskMenuAfterBoot();
                    reassertKioskLauncherAfterBoot();
                    if (!currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                        startVolumeListener();
                    } else {
                        stopVolumeListener();
                    }
                }
            }catch (Exception e){
                log.error("",e);
            }

            // The watchdog starts on API 24+ with Knox or device owner, and on any API level when
            // none of Knox, vendor SDK or device owner is present. Every other combination, for
            // example the vendor SDK alone, or Knox or device owner below API 24, returns here and
            // so also skips the OBB observer below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ( ProcessTools.knox || ProcessTools.deviceOwner)  )
                startMainLoop();
            else if (!ProcessTools.knox && !ProcessTools.vendorsdk && !ProcessTools.deviceOwner)
                startMainLoop();
            else
                return;

            // Reloads the policy when preferences are restored from the OBB. The reload in turn
            // fires onPolicyChanged and the full apply.
            MultiUsersManager.get().prefsLoadedFromObb.addObserver(new Observer() {
                @Override
                public void update(java.util.Observable observable, Object o) {
                    try {
                        loadPolicyDataFromStorage("prefsLoadedFromObb");
                    }catch (Exception e){
                        log.error("",e);
                    }

                }
            });
        }
    }

    /**
     * Requests the hidden/password (kiosk menu) dialog after a reboot when
     * "enable_show_menu_after_boot" is enabled and kiosk mode was active.
     */
    private void showKioskMenuAfterBoot() {
        // Both preferences must be on. The boot lock is paused before the menu request so that the
        // 100 ms watchdog does not relaunch the persisted boot package over the menu.
        try {
            if (!ConfigManager.get().getBoolean(appContext, "is_kiosk_on", false)) {
                return;
            }
            if (!ConfigManager.get().getBoolean(appContext, "enable_show_menu_after_boot", false)) {
                return;
            }
            if (isPersistBootLauncher()) {
                log.debug("pausing boot lock to show menu");
                setPausePersistBootLockApp(true);
            }
            // The menu belongs to the kiosk launcher, which is only used for the white-list blocking type.
            if (!currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                log.debug("enable_show_menu_after_boot is on but the kiosk launcher is not used for blocking type "
                        + currPolicyData.getAppWhiteList().getBlockingType() + ", skipping");
                return;
            }
            log.debug("enable_show_menu_after_boot is on, requesting the kiosk menu");
            setNeedShowPassword(true);
            // needShowPassword is set before the event, so a listener, or a screen that reads the
            // flag later, sees the request.
            onShowPasswordEvent.notifyObservers();
        } catch (Exception e) {
            log.error("Failed to request the kiosk menu after boot", e);
        }
    }

    // Any failure in the OEM helper, including a call before init, is logged and becomes an empty
    // string instead of an exception.
    public String getDeviceID() {
        try {
            return getDeviceIdFormPref();
        } catch (Exception e) {
            log.error("Error getDeviceID, reason: " + e);
            return "";
        }
    }

    public boolean getIsKioskOn(){
        return is_kiosk_on.get();
    }

    public boolean isPausePersistBootLockApp() {
        return isPausePersistBootLockApp.get();
    }

    // Set true by showKioskMenuAfterBoot and by the volume gesture. No code in this class sets it
    // back to false.
    public void setNeedShowPassword(boolean needShowPassword){
        this.needShowPassword  = needShowPassword;
    }

    public boolean isNeedShowPassword() {
        return needShowPassword;
    }

    // True when the policy carries a CMS URL sub-category. getCmsUrl and the boot-package relaunch
    // depend on it. A missing policy or an error counts as false.
    public boolean hasCategoryCMS(){
        if (currPolicyData != null) {
            try {
                return currPolicyData.hasSubCatagory("PolicySubCatagoryURL");
            } catch (Exception e) {
                log.error("Error check sub category cms, reason: " + e);
            }
        }
        return false;
    }

    // Same check for the stream sub-category. A stream policy suppresses the boot-package relaunch
    // after a re-apply.
    public boolean hasCategoryStream(){
        if (currPolicyData != null) {
            try {
                return currPolicyData.hasSubCatagory("PolicySubCategoryStream");
            } catch (Exception e) {
                log.error("Error check sub category stream, reason: " + e);
            }
        }
        return false;
    }

    public void setPolicyRemoteSettingsBundleAdapter(IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter) {
        this.policyRemoteSettingsBundleAdapter = policyRemoteSettingsBundleAdapter;
    }


    // Adds an allowed package/activity pair to the watchdog's sets. The package goes into
    // fullNamePackagesCollection, which tells the loop to test "pkg/class" instead of the bare
    // package, and the pair goes into packagesSearchCollection. Example: ("com.x", "com.x.Main")
    // adds "com.x" and "com.x/com.x.Main". Nothing is added for an empty class name. The next
    // _refreshPackagesSerachCollection clears both sets, so these additions last only until then.
    public void setFullClassNameToSearchCollection(String packageName, String className) {

        if ( StringUtils.isEmpty(className) ){
            return;
        }

        if ( fullNamePackagesCollection == null || packagesSearchCollection == null){
            log.debug("setFullClassNameToCollection, fullNamePackagesCollection or packagesSearchCollection is not exists");
            return;
        }

        String newPackageName = packageName;
        if (!fullNamePackagesCollection.contains(newPackageName)){
            log.debug("setFullClassNameToCollection, add packageName = {}", newPackageName);
            fullNamePackagesCollection.add(newPackageName);
        }

        // add the full package/class name to the collection as well
        String newFullClass = String.format("%s/%s", packageName, className);
        if (!packagesSearchCollection.contains(newFullClass)){
            log.debug("setFullClassNameToCollection, add newFullClass = {}", newFullClass);
            packagesSearchCollection.add(newFullClass);
        }
    }

    // Does nothing while a receiver exists. stopVolumeListener nulls the field, so the next start
    // registers a fresh receiver with a fresh executor.
    private void startVolumeListener() {
        if (volumeChangeReceiver != null) {
            return;
        }
        volumeChangeReceiver = new VolumeChangeReceiver(appContext);
        try {
            // The same action string is matched again in VolumeChangeReceiver.onReceive before any
            // work is done.
            IntentFilter volumeFilter = new IntentFilter("android.media.VOLUME_CHANGED_ACTION");
            appContext.registerReceiver(volumeChangeReceiver, volumeFilter);
            log.debug("startVolumeListener");
        } catch (Exception e) {
            log.error("Error startVolumeListener, reason: " + e);
        }
    }

    private String getDeviceIdFormPref() throws Exception {
        return OEMHelper.get().getDeviceID();
    }

    // The receiver's executor is shut down before unregistering. The field is nulled even when
    // unregistering throws, so startVolumeListener can register again later.
    private void stopVolumeListener() {
        if (volumeChangeReceiver != null) {
            try {
                volumeChangeReceiver.release();
                appContext.unregisterReceiver(volumeChangeReceiver);
                log.debug("stopVolumeListener");
            } catch (Exception e) {
                log.error("Error stopVolumeListener, reason: " + e);
            }
        }
        volumeChangeReceiver = null;
    }

    // Hands the web URL list to the metadata resolver only for white-list or web-clip web
    // policies, the modes getUrl serves, so that titles and icons can be resolved before they are
    // displayed.
    private void refreshInstalledWebUrlBasicDatas() {
        try {
            if (currPolicyData == null) {
                return;
            }
            PolicySubCatagoryWeb policy = currPolicyData.getPolicySubCatagoryWeb();
            if (policy != null && (policy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")
                    || policy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WEBCLIP"))) {
                URLMetaDataResolver.get().update(policy.getUrlList());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /** Removes the apps the current policy marks as hidden. */
    private ArrayList<AppBasicData> getHideFilterInstalledAppMetaDatas(ArrayList<AppBasicData> installedApps) {
        // Null, empty, or policy-less input comes back as the same list object. Otherwise a new
        // list is returned without the apps whose full or short package name is in the policy's
        // hide list.
        ArrayList<AppBasicData> filteredApps = new ArrayList<>();
        if (installedApps == null || installedApps.isEmpty() || currPolicyData == null
                || currPolicyData.getAppWhiteList() == null) {
            return installedApps;
        }
        ArrayList<String> hideAppList = currPolicyData.getAppWhiteList().getHideAppList();
        for (AppBasicData app : installedApps) {
            if (!hideAppList.contains(app.getPackageName()) && !hideAppList.contains(app.getShortPackageName())) {
                filteredApps.add(app);
            }
        }
        return filteredApps;
    }

    // Builds the launcher grid. Installed apps are sorted by name, trimmed by
    // InstalledAppsFilterManager, given back the browser entries when they are allowed, and
    // stripped of the policy's hidden apps. The browser entries are appended after the sort, so
    // they sit at the end rather than in alphabetical order.
    private ArrayList<AppBasicData> getInstalledAppMetaDatas() {
        LocalInstalledAppsProvider provider = new LocalInstalledAppsProvider();
        provider.init(appContext);
        ArrayList<AppBasicData> installedApps = provider.getInstalledApps();
        Collections.sort(installedApps, ALPHA_COMPARATOR);
        // Taken before filtering so that the browsers can be added back when allowed
        AppBasicData secureBrowserAppBasicData = getSecureBrowserAppBasicData(appContext, installedApps);
        AppBasicData chromeAppBasicData = getChromeAppBasicData(appContext, installedApps);
        InstalledAppsFilterManager.get().filter(installedApps);
        // The com.android.chrome entry is re-added when default-browser use is allowed, the web
        // policy selects that package (getSelectDefaultBrowser also requires it to be installed),
        // and the app whitelist does not list it already.
        if (chromeAppBasicData != null && isAllowUseDefaultBrowser()
                && isUserSelectDefaultChromeBrowser("com.android.chrome") && currPolicyData != null
                && currPolicyData.getAppWhiteList().getAppList() != null
                && !currPolicyData.getAppWhiteList().getAppList().contains("com.android.chrome")) {
            installedApps.add(chromeAppBasicData);
        }
        // The built-in secure browser entry returns under the conditions of
        // isSecureBrowserEnabled.
        if (secureBrowserAppBasicData != null && isSecureBrowserEnabled()) {
            installedApps.add(secureBrowserAppBasicData);
        }
        return getHideFilterInstalledAppMetaDatas(installedApps);
    }

    // Initialises the privilege flags, then sets up the first matching client in the order system,
    // Knox, vendor SDK. Only one client is set up even when several flags are true. Errors are
    // logged, and the kiosk then runs without that client.
    public void PrivligeAccessInit() {
        try {
            ProcessTools.init(appContext);
            if (ProcessTools.system) {
                SCManagerClient.get().init(appContext);
            } else if (ProcessTools.knox) {
                KnoxManager.get().init(appContext, KioskDeviceAdmin.class.getCanonicalName());
            } else if (ProcessTools.vendorsdk) {
                VendorSdkManager.get().init(appContext, KioskDeviceAdmin.class.getCanonicalName());
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }


    // Set by the first init call. Methods that read preferences, resolve intents or start
    // activities need it set.
    public Context appContext;
    public String kioskType;
    public MultiPolicyData multiPolicyData;
    public IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter;
    public boolean defPoliciesChanged;
    private boolean needShowPassword = false;

    // Event channels for other components. onPolicyChanged drives the apply in init's observer,
    // onPrefChanged carries a changed preference name, and onShowPasswordEvent asks the UI to show
    // the kiosk menu.
    public UscCommonObservable onPolicyChanged = new UscCommonObservable();
    public UscCommonObservable onStopPolicy = new UscCommonObservable();
    public UscCommonObservable onLauncherIconsChanged = new UscCommonObservable();
    public UscCommonObservable onKioskLauncherStopped = new UscCommonObservable();
    public UscCommonObservable onPrePolicyReplaceEvent = new UscCommonObservable();
    public UscCommonObservable onDoCommandEvent = new UscCommonObservable();
    public UscCommonObservable onShowPasswordEvent = new UscCommonObservable();
    public UscCommonObservable onStartInHomeTaskEvent = new UscCommonObservable();
    public UscCommonObservable onPreStartLauncherActivity = new UscCommonObservable();
    public UscCommonObservable onPrefChanged = new UscCommonObservable();


    // kioskType values. startDeviceAdmin picks its device-admin receiver from them, and
    // stopKioskLauncher keeps HOME closed for the remote-MDM type while a policy refresh is
    // pending.
    public static final String TYPE_LOCAL = "TYPE_LOCAL";
    public static final String TYPE_REMOTE_MDM = "TYPE_REMOTE_MDM";
    public static final String TYPE_REMOTE = "TYPE_REMOTE";


    // Cleared by the first init. It is a public non-final field, so writing true again would let
    // init run a second time and register its receivers and observers twice.
    public boolean isFirstTime = true;
    // The package set the watchdog tests. Its meaning follows AppsRule: under white list it holds
    // allowed packages, under black list the blocked ones. Entries are bare package names or
    // "pkg/class" pairs. The rebuild and the watchdog's block check both synchronize on this set.
    public HashSet<String> packagesSearchCollection = new HashSet<>();
    // Packages that appear in packagesSearchCollection only as "pkg/class" entries. For these the
    // watchdog looks up "pkg/class" instead of the bare package, so only the listed activities
    // match.
    public HashSet<String> fullNamePackagesCollection = new HashSet<>();
    // Case-insensitive set of activity classes treated as user-approval screens.
    // initUserApproveCollection replaces it as a whole and nothing mutates it after publication.
    // volatile makes each new set visible to the watchdog thread.
    private volatile Set<String> userApproveCollection = buildDefaultUserApproveCollection();

    /**
     * One special-access grant that is given from a Settings screen: either an
     * app-op, a secure setting, or neither, together with the Settings
     * activity classes that show it.
     */
    private static final class SettingsGrant {
        /**
         * Permission name of the grant. It labels the table entry and is not read when the sets
         * are built.
         */
        final String permission;
        final String appOp;          // null = not an app-op grant
        final String secureSetting;  // null = not a secure-setting grant
        final boolean agentInitiated; // true = consent screen goes to the user approve collection
        /**
         * Activity class names that show this grant. They are copied into one of two
         * case-insensitive sets, depending on agentInitiated.
         */
        final String[] classes;

        SettingsGrant(String permission, String appOp, String secureSetting, boolean agentInitiated, String... classes) {
            this.permission = permission;
            this.appOp = appOp;
            this.secureSetting = secureSetting;
            this.agentInitiated = agentInitiated;
            this.classes = classes;
        }
    }

    // Class initialisation finishes this list before Holder runs the constructor, so the instance
    // fields below that are built from it see every entry.
    private static final List<SettingsGrant> SETTINGS_GRANTS = buildSettingsGrantMap();

    // Screens that are exempt only while the settings grant window is armed
    private volatile Set<String> settingsGrantScreens = buildSettingsGrantScreens();
    /**
     * Timestamp (SystemClock.elapsedRealtime) until which settings grant screens
     * count as exempt. 0 = not armed.
     */
    private volatile long settingsGrantArmedUntilMs = 0;
    // Foreground package seen by updateSettingsGrantWindow on its previous call. It starts empty,
    // so the window can be armed only after the boot package has been observed in front.
    private volatile String lastForegroundPackage = "";
    
    // Replaced as a whole by loadPolicyDataFromStorage. volatile publishes each new reference to
    // the watchdog and apply threads, but the contents of a Policy are read without locking. The
    // field is null between construction and the first load.
    public volatile Policy currPolicyData;

    // Copy of the whitelist blocking type, written under the set's lock at each rebuild, so the
    // watchdog interprets packagesSearchCollection with the rule it was built for. The initial
    // BLOCK_TYPE_NONE makes the watchdog do nothing but block installers.
    public volatile String AppsRule = "BLOCK_TYPE_NONE";

    // In-memory kiosk flag. changeKioskState writes it together with the is_kiosk_on preference,
    // and setKioskStateFromPref reloads it from that preference.
    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);

    // While true, the watchdog neither relaunches the boot package nor records exemptions, and
    // volume presses are ignored. startKiosk clears it at the end of every apply.
    private AtomicBoolean isPausePersistBootLockApp = new AtomicBoolean(false);

    // Latches true once the boot-persist delay has passed. Later checks then skip the policy and
    // preference reads. Nothing resets it within the process.
    private volatile boolean bootPersistDelayFinished = false;
    private volatile boolean bootPersistDelayLogged = false;

    // Main-looper handler for the deferred boot-package check. startKiosk and stopKiosk both
    // remove its pending runnable.
    private final Handler startupAppRetryHandler = new Handler(Looper.getMainLooper());
	/**
	 * Apply generation of the most recently deferred startup-app check, so that the delayed
	 * {@code startupAppRetryRunnable} re-runs the check against the same generation.
	 */
	private volatile int startupAppRetryGeneration;

    // Re-runs the boot-package check as a first-launch trigger for the generation stored at
    // deferral time. A kiosk stopped in the meantime ends it here. A newer generation makes the
    // check return without launching and without touching the first-launch flag.
    private final Runnable startupAppRetryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!is_kiosk_on.get()) {
                log.debug("startupAppRetryRunnable: kiosk is off, not launching the boot package");
                return;
            }

            checkIfNeedToStartStartupApp(true, startupAppRetryGeneration);
        }
    };
	// elapsedRealtime of the last watchdog relaunch of the boot package, 0 before any launch. The
	// launch cooldown is measured from it.
	private volatile long lastBootPkgLaunchAtMs = 0L;
	// guard so the persist-on-foreground check and the boot-package launch run atomically
	private final Object lockPersistLaunch = new Object();
    // Serialises the launcher re-enable in stopKioskLauncher with the post-boot reassert, so a
    // reassert cannot bring the kiosk launcher back while a stop is restoring the other launchers.
    private final Object lockKioskLauncherToggle = new Object();
	/**
	 * Apply generation counter. {@link #checkIfNeedToStartStartupApp(boolean, int)} receives the
	 * generation it was started for and re-checks it before launching; a mismatch means a newer
	 * apply run superseded this pass, so nothing is launched.
	 */
	private final AtomicInteger kioskApplyGeneration = new AtomicInteger();
    // Serialises the boot-package launch / isFirstLaunch updates of concurrent kiosk applies and stops. Main-thread callers only wait for it up to 2 s.
    private final ReentrantLock bootLaunchLock = new ReentrantLock();


    // Stays null when registration in init failed.
    private PackageIntentReceiver packageIntentReceiver;

    // Non-null only between startVolumeListener and stopVolumeListener.
    private VolumeChangeReceiver volumeChangeReceiver;

    // Launcher grid data indexed by getInstallAppMetaData. Each rebuild replaces the list rather
    // than changing it in place. It is null until init first builds it.
    private ArrayList<AppBasicData> installedAppMetaDatas;

	// boot-package persistence
	HashMap<String, Intent> bootPackageLaunchIntentCache = new HashMap<>();

    // Exempt activity most recently left in front of the boot package. It is used only to log each
    // exemption once, and is reset when the boot package or a non-exempt screen reaches the front.
    private String leftInFrontClass;

    // True when the current policy does not allow com.android.settings. On Knox or device owner it
    // makes the watchdog kill Settings screens that are not user-approved, and on Knox it also
    // withholds allowSettingsChanges.
    private boolean needKnoxSettingsCheck = false;

    // Set when com.android.chrome was taken out of the Knox start block list although the policy
    // blocked it. The watchdog then sends that package back to HOME whenever it is in front.
    private boolean wasChromeSupposedToBeBlocked;


    // Applies the current policy: first the privilege-path step, then the kiosk-on or kiosk-off
    // browser and web-filter work, then the user-creation rules. synchronized serialises applies
    // from the observer thread, startKiosk and stopKiosk. When handlePolicyChangeNowOn returns
    // true (Knox web filtering with a no-filtering web policy), this method returns before the
    // user-creation step.
    protected synchronized void handlePolicyChange() {
        SharedPreferences shPre = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean isMultiKiosk = shPre.getBoolean("multi_kiosk", false);

        if (!isMultiKiosk){
            try {
                PolicyComplianceHandler.get().handleComplianceChange(currPolicyData);
            } catch (Exception e) {
                log.error("", e);
            }
        }


        // At most one path runs, in the priority Knox, device owner, vendor SDK, system. The
        // device-owner path does its app enabling through _refreshPackagesSerachCollection and
        // stopKiosk instead.
        if (ProcessTools.knox) {
            handleKnoxPolicyChange();
        } else if (ProcessTools.deviceOwner){
            // nothing to do here for device owner
        } else if (ProcessTools.vendorsdk){
            handleVendorSdkPolicyChange();
        } else if (ProcessTools.system){
            handleSystemPolicyChange();
        }

        if (is_kiosk_on.get()) {
            // wait for knox to move on...
            if (ProcessTools.knox) {
                log.debug("handlePolicyChange, knox checking if knoxGrantedDoneAndTrue");
                // Waits up to 20 × 500 ms = 10 s for the Knox grant, checking after each sleep.
                // The kiosk-on apply then runs exactly once, granted or not. An interrupted sleep
                // is logged and the wait goes on.
                if (!KnoxManager.get().knoxGrantedDoneAndTrue){
                    log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false will wait");
                    boolean granted = false;
                    for (int i = 0; i < 20; i++) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            log.error("", e);
                        }

                        if (KnoxManager.get().knoxGrantedDoneAndTrue){
                            log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=true finaly will do handlePolicyChangeNowOn : " + i);
                            if (handlePolicyChangeNowOn()){
                                return;
                            }

                            granted = true;
                            break;
                        }
                        log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false will wait again: " + i);
                    }
                    if (!granted) {
                        log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false did not change doing anyway");
                        if (handlePolicyChangeNowOn()){
                            return;
                        }
                    }

                } else {
                    log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=true will do handlePolicyChangeNowOn");
                    if (handlePolicyChangeNowOn()){
                        return;
                    }
                }
            } else {
                if (handlePolicyChangeNowOn()){
                    return;
                }
            }

        } else {
            handlePolicyChangeNowOff();
        }

        // User-creation rules are skipped on Android TV devices as reported by OEMHelper.isATV.
        if (!OEMHelper.get().isATV(appContext)){ // blocking this function from ATV
            handlePolicyChangeUserCreationPolicy();
        } else {
            log.debug("atv - will not block add users");
        }

    }

    // With the kiosk on, adding users is blocked through the active privilege path; with the kiosk
    // off it is allowed again. The system path touches no_add_user only when the OEM manager asks
    // for it. The Knox and vendor SDK paths also toggle multiple-user support.
    private void handlePolicyChangeUserCreationPolicy() {
        log.debug("handlePolicyChangeUserCreationPolicy");

        if (ProcessTools.system){
            try {
                if (OEMHelper.get().oEMManager.isPreventAddUserInPolicy()) {
                    SCManagerClient.get().setUserRestriction(appContext, 0, "no_add_user",
                            is_kiosk_on.get());
                }
            } catch (Exception e) {
                log.error("", e);
            }
        } else if (ProcessTools.knox){
            try {
                KnoxManager.get().mEDM.getMultiUserManager().allowMultipleUsers(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                KnoxManager.get().mEDM.getMultiUserManager().allowUserCreation(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }
        } else if (ProcessTools.vendorsdk) {
            try {
                VendorSdkManager.get().vendorSdk.allowMultipleUsers(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                VendorSdkManager.get().vendorSdk.allowUserCreation(!is_kiosk_on.get());
            } catch (Exception e) {
                log.error("", e);
            }
        } else if (ProcessTools.deviceOwner){
            DeviceAdminTools.setUserRestriction(appContext,
                    android.os.UserManager.DISALLOW_ADD_USER,
                    is_kiosk_on.get());
        }

        // Handle restrict_multi_user policy
        boolean restrictMultiUser = false;
        // The restriction follows the whitelist metadata key restrict_multi_user. It accepts
        // Boolean true or any value whose string form is "true", ignoring case. With the kiosk off
        // it is treated as false.
        if (is_kiosk_on.get()) {
            Policy policyData = currPolicyData;
            if (policyData != null && policyData.getAppWhiteList() != null) {
                HashMap<String, Object> metaData = policyData.getAppWhiteList().getAppListMetaData();
                if (metaData != null && metaData.containsKey("restrict_multi_user")) {
                    Object val = metaData.get("restrict_multi_user");
                    restrictMultiUser = Boolean.TRUE.equals(val) || "true".equalsIgnoreCase(String.valueOf(val));
                }
            }
        }

        // Track whether restrict_multi_user was applied, so it is only cleared if it was set here
        boolean previouslyApplied = ConfigManager.get().getBoolean(appContext, "restrict_multi_user_applied", false);

        // The applied marker records that this code set DISALLOW_USER_SWITCH, so switching the
        // metadata off only clears a restriction set here. Example: metadata true sets the
        // restriction and the marker. The next apply with the kiosk off finds restrictMultiUser
        // false and the marker true, so it clears both.
        if (restrictMultiUser) {
            handleRestrictMultiUser();
            if (!previouslyApplied) {
                ConfigManager.get().putBoolean(appContext, "restrict_multi_user_applied", true);
            }
        } else if (previouslyApplied) {
            // Only clear if WE previously applied it — don't touch DISALLOW_USER_SWITCH in any other case
            handleClearMultiUserRestriction();
            ConfigManager.get().putBoolean(appContext, "restrict_multi_user_applied", false);
        }
    }

    // Sets DISALLOW_USER_SWITCH on API 28+ through the system client or a device owner (primary or
    // secondary), then moves a secondary user back to user 0. Below API 28 only the user switch is
    // attempted.
    private void handleRestrictMultiUser() {
        // Block fast user switching via DISALLOW_USER_SWITCH (API 28+)
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                if (ProcessTools.system) {
                    SCManagerClient.get().setUserRestriction(appContext, 0,
                            android.os.UserManager.DISALLOW_USER_SWITCH, true);
                } else if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                    DeviceAdminTools.setUserRestriction(appContext,
                            android.os.UserManager.DISALLOW_USER_SWITCH, true);
                }
                log.info("restrictMultiUser: DISALLOW_USER_SWITCH set");
            } catch (Exception e) {
                log.error("Failed to set DISALLOW_USER_SWITCH", e);
            }
        } else {
            log.warn("restrictMultiUser: DISALLOW_USER_SWITCH requires API 28+, current: " + Build.VERSION.SDK_INT);
        }

        // Switch to primary user (user 0)
        try {
            // A device owner on API 28+ switches through DevicePolicyManager, the system path runs
            // a root shell command, and with neither privilege the switch is skipped with a
            // warning.
            int currentUid = ProcessTools.getCurrentUserHandleID();
            if (currentUid != 0) {
                log.info("restrictMultiUser: current user=" + currentUid + ", switching to user 0");
                if ((ProcessTools.deviceOwner || useSecondaryDeviceOwner()) && Build.VERSION.SDK_INT >= 28) {
                    // dpm.switchUser(admin, null) targets the system user (0)
                    DevicePolicyManager dpm = (DevicePolicyManager)
                            appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    boolean switched = dpm.switchUser(DeviceAdminTools.deviceAdmin, null);
                    log.info("restrictMultiUser: dpm.switchUser result=" + switched);
                } else if (ProcessTools.system) {
                    ProcessTools.runAsRootSync("am switch-user 0", "restrictMultiUser switch to user 0");
                    log.info("restrictMultiUser: am switch-user 0 executed");
                } else {
                    log.warn("restrictMultiUser: cannot force switch \u2014 no DO or system privilege");
                }
            } else {
                log.debug("restrictMultiUser: already on user 0");
            }
        } catch (Exception e) {
            log.error("Failed to switch to user 0", e);
        }
    }

    // Reverses only the restriction; it does not switch users. Below API 28 nothing was set, so
    // nothing is cleared.
    private void handleClearMultiUserRestriction() {
        // Remove DISALLOW_USER_SWITCH
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                if (ProcessTools.system) {
                    SCManagerClient.get().setUserRestriction(appContext, 0,
                            android.os.UserManager.DISALLOW_USER_SWITCH, false);
                } else if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                    DeviceAdminTools.setUserRestriction(appContext,
                            android.os.UserManager.DISALLOW_USER_SWITCH, false);
                }
            } catch (Exception e) {
                log.error("Failed to clear DISALLOW_USER_SWITCH", e);
            }
        }
    }

    // Maps the web policy's defaultBrowser value to a package, for white- or black-list web
    // policies only. "radix" means this app's own package. "chrome" means com.android.chrome, but
    // only when it is installed. Any other value, any other blocking type, or an error gives null.
    private String getSelectDefaultBrowser() {
        if (currPolicyData == null) {
            return null;
        }
        try {
            PolicySubCatagoryWeb policySubCatagoryWeb_ = currPolicyData
                    .getPolicySubCatagoryWeb();
            if (policySubCatagoryWeb_ == null) {
                return null;
            }

            if (policySubCatagoryWeb_.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")
                    || policySubCatagoryWeb_.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {

                String defaultBrowser = policySubCatagoryWeb_.getDefaultBrowser();
                log.debug("getSelectDefaultBrowser, defaultBrowser: {}", defaultBrowser);

                if (StringUtils.equalsIgnoreCase(defaultBrowser, "radix")) {
                    return appContext.getPackageName();
                } else if (StringUtils.equalsIgnoreCase(defaultBrowser, "chrome")
                        && BrowserTool.isGoogleChromeInstalled(appContext)) {
                    return "com.android.chrome";
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    // True only for white- or black-list web policies whose useSecureBrowserAsDefault flag is set.
    // Browser selection, clearing and the chrome allowance all use it as their gate.
    public boolean isAllowUseDefaultBrowser() {
        if (currPolicyData == null) {
            return false;
        }
        try {
            PolicySubCatagoryWeb policySubCatagoryWeb_ = currPolicyData
                    .getPolicySubCatagoryWeb();
            if (policySubCatagoryWeb_ == null) {
                return false;
            }

            if (policySubCatagoryWeb_.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")
                    || policySubCatagoryWeb_.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                return policySubCatagoryWeb_.getUseSecureBrowserAsDefault();
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }

    // Kiosk-off cleanup. It restores the saved default browser, disables both secure-browser
    // activities, resets the chrome restrictions, tells the application object there is no policy,
    // notifies the remote-settings adapter with false and, on Knox with web filtering on, removes
    // the domain and firewall rules.
    private void handlePolicyChangeNowOff() {
        try {
            if (isAllowUseDefaultBrowser()) {
                // clear if selected bound browser
                clearDefaultBrowser();
            }
            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.MainActivity", false, false);

            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.BrowserProxyActivity", false, false);

            // isChromePolicy returns true whenever the kiosk is off, so on this path the chrome
            // restrictions are reset to an empty bundle.
            if (isChromePolicy()
                    || (isAllowUseDefaultBrowser() && StringUtils
                        .equalsIgnoreCase(getSelectDefaultBrowser(),
                                "com.android.chrome"))) {
                setChromePolicy(null, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        ((IPolicyApp) appContext.getApplicationContext()).updatePolicy(null);

        // false tells the adapter the kiosk is off, so it can undo the settings it applied for the
        // policy.
        doPolicyRemoteSettingsBundleAdapter(false);

        // Same three clearing steps as the kiosk-on path, but nothing is rebuilt afterwards, so
        // the firewall stays disabled.
        if (ProcessTools.knox){
             SharedPreferences shPre = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
            boolean use_knox_web_filtering = shPre.getBoolean("use_knox_web_filtering", true);

             if (use_knox_web_filtering) {
                 try {
                     KnoxManager.get().clearDomainFilterRules();
                 } catch (Exception e) {
                     log.error("", e);
                 }

                 try {
                     KnoxManager.get().getmEDM().getFirewall().clearRules(15);
                 } catch (Exception e) {
                     log.error("", e);
                 }

                 try {
                     KnoxManager.get().getmEDM().getFirewall().enableFirewall(false);
                 } catch (Exception e) {
                     log.error("", e);
                 }
             }
        }
    }

    // True when the web policy allows a default browser and selects com.android.chrome, which also
    // has to be installed.
    public boolean isUseChromeDefaultBrowser() {
        return isAllowUseDefaultBrowserBySelectUser("com.android.chrome");
    }

    // True when the web policy allows a default browser and selects this app's own package
    // ("radix").
    public boolean isUseRadixSecureDefaultBrowser() {
        return isAllowUseDefaultBrowserBySelectUser(appContext.getPackageName());
    }

    private boolean isAllowUseDefaultBrowserBySelectUser(
            String packageUser) {
        return isAllowUseDefaultBrowser()
                && StringUtils.equalsIgnoreCase(getSelectDefaultBrowser(),
                        packageUser);
    }

    // Kiosk-on apply of the browser and web side. It returns true only on Knox with
    // use_knox_web_filtering on and a none or web-clip web policy, after the Knox rules are
    // cleared; handlePolicyChange then stops early. currPolicyData and its web sub-category are
    // read at the start, so a policy must be loaded.
    private boolean handlePolicyChangeNowOn() {
        doPolicyRemoteSettingsBundleAdapter(true);

        PolicySubCatagoryWeb policySubCatagoryWeb_ = currPolicyData
                .getPolicySubCatagoryWeb();

        // A black-list app policy together with a default-browser web policy restores the user's
        // previous default browser.
        if (currPolicyData != null && currPolicyData.isAppBlack() && isAllowUseDefaultBrowser()) {
            // clear
            clearDefaultBrowser();
        }

        // When com.android.chrome is the chosen browser, the secure-browser activities are turned
        // off so that web links resolve to chrome.
        if (isAllowUseDefaultBrowser()
                && StringUtils.equalsIgnoreCase(getSelectDefaultBrowser(),
                        "com.android.chrome")) {
            // close secure browser and use full chrome
            try {
                ActivityTools
                        .enableActivity(
                                appContext,
                                "acr.browser.lightning.activity.MainActivity",
                                false, false);
                ActivityTools
                        .enableActivity(
                                appContext,
                                "acr.browser.lightning.activity.BrowserProxyActivity",
                                false, false);

            } catch (Exception e) {
                log.error("", e);
            }
        }

        // None and web clip mean no URL filtering, so the secure browser is hidden and the
        // previous default browser restored. Every other type keeps the browser visible and
        // applies restrictions.
        boolean isNoLogicPolicy = isNonLogicBlockType(policySubCatagoryWeb_.getBlockingType());
        boolean show_browser = !isNoLogicPolicy;
        try {
            if (isNoLogicPolicy) {
                //NonLogicBlockType - no filtering
                clearDefaultBrowser();

                //disable secure browser
                try {
                    boolean isSecureBrowserMainActivityEnable = ActivityTools
                            .enableActivity(
                                    appContext,
                                    "acr.browser.lightning.activity.MainActivity",
                                    false,
                                    false);

                    boolean isSecureBrowserBrowserProxyActivityEnable = ActivityTools
                            .enableActivity(
                                    appContext,
                                    "acr.browser.lightning.activity.BrowserProxyActivity",
                                    false, false);
                    log.debug("handlePolicyChangeNowOn: no url filtering, disabling secure browser: mainEnabled = {}, proxyEnabled = {}"
                            , isSecureBrowserMainActivityEnable, isSecureBrowserBrowserProxyActivityEnable);
                } catch (Exception e) {
                    log.error("", e);
                }
            } else {

                String selectDefaultBrowser = getSelectDefaultBrowser();
                final boolean isAllowDefaultBrowser = isAllowUseDefaultBrowser();

                log.debug("handlePolicyChangeNowOn: selectDefaultBrowser =  {}, isAllowDefaultBrowser =  {}"
                        , selectDefaultBrowser
                        , isAllowDefaultBrowser);

                // Chrome restrictions are pushed when the package is whitelisted under a
                // white-list app policy, or when it is the chosen default browser.
                if (isChromePolicy()
                        || (isAllowDefaultBrowser && StringUtils
                            .equalsIgnoreCase(selectDefaultBrowser,
                                    "com.android.chrome"))) {
                    try {
                        setChromePolicy(policySubCatagoryWeb_, false);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }

                boolean knox = ProcessTools.knox;
                android.preference.PreferenceManager
                        .getDefaultSharedPreferences(appContext)
                        .getBoolean("use_knox_web_filtering", knox);

                // Only on this branch, with is_show_browser on and chrome not selected, are the
                // secure-browser activities enabled (show_browser is true here). Otherwise their
                // state is left as it was.
                if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("is_show_browser", true)) {
                    if (!StringUtils.equalsIgnoreCase(selectDefaultBrowser, "com.android.chrome")){              // If browser provider is chrome don't need to enable activity

                        boolean mainActivityEnabled = ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.MainActivity", show_browser, false);
                        boolean browserProxyActivityEnabled = ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.BrowserProxyActivity", show_browser, false);

                        log.debug("handlePolicyChangeNowOn: mainEnabled = {}, proxyEnabled = {}", mainActivityEnabled, browserProxyActivityEnabled);
                    }

                }

                // Only a white-list app policy makes the chosen browser the default.
                // setDefaultBrowser first records the previous default in def_browser, so
                // clearDefaultBrowser can restore it later.
                if (currPolicyData != null && currPolicyData.isAppWhite() && isAllowDefaultBrowser) {
                    try {
                        setDefaultBrowser();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }

            // The grid is rebuilt and icon listeners notified, because the browser activities and
            // the policy may have changed what is launchable.
            try {
                onContentChanged(appContext);
                onLauncherIconsChanged.notifyObservers();
            } catch (Exception e) {
                log.error("", e);
            }

        } catch (Exception e) {
            log.error("", e);
        }
        ((IPolicyApp) appContext.getApplicationContext()).updatePolicy(currPolicyData);

        // On Knox the rules are cleared and the firewall disabled on every apply, then rebuilt
        // from the current web policy. A no-filtering policy stops after the clearing.
        if (ProcessTools.knox) {
            try {
                SharedPreferences shPre = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
                boolean use_knox_web_filtering = shPre.getBoolean("use_knox_web_filtering", true);

                if (use_knox_web_filtering) {
                    try {
                        KnoxManager.get().clearDomainFilterRules();
                    } catch (Exception e) {
                        log.error("", e);
                    }

                    try {
                        KnoxManager.get().getmEDM().getFirewall().clearRules(15);
                    } catch (Exception e) {
                        log.error("", e);
                    }

                    try {
                        KnoxManager.get().getmEDM().getFirewall().enableFirewall(false);
                    } catch (Exception e) {
                        log.error("", e);
                    }

                    if (isNoLogicPolicy){
                        return true;
                    }

                    handleKnoxWebFiltering(policySubCatagoryWeb_);
                }
            } catch (Exception e) {
                log.error("", e);
            }

        }

        return false;
    }

    // Vendor SDK path. With the kiosk on, USB follows the policy and the package sets and SDK
    // lists are rebuilt. The power-button, screenshot and update-app blocks are applied only when
    // their preferences are on. With the kiosk off, USB, both SDK lists, the power button and
    // screenshots are released.
    private void handleVendorSdkPolicyChange() {
        if (is_kiosk_on.get()) {


            try {
                VendorSdkManager.get().vendorSdk.enableUsb(!currPolicyData.getKioskGeneral().isBlockUsb());
            } catch (Exception e) {
                log.error("", e);
            }

            refreshPackagesSerachCollection("handleVendorSdkPolicyChange");


            try {
                boolean disable_power_button_on_policyBoolean = ConfigManager.get().getBoolean(appContext, "disable_power_button_on_policy", false);
                if (disable_power_button_on_policyBoolean) {
                    VendorSdkManager.get().vendorSdk.setRebootAndShutdownDisabled(disable_power_button_on_policyBoolean);
                }
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                boolean disable_screenshot_on_policyBoolean = ConfigManager.get().getBoolean(appContext, "disable_screenshot_on_policy", false);
                if (disable_screenshot_on_policyBoolean) {
                    VendorSdkManager.get().vendorSdk.setScreenshotDisabled(true);
                }
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                boolean disable_os_updates_on_policyBoolean = ConfigManager.get().getBoolean(appContext, "disable_os_updates_on_policy", false);
                if (disable_os_updates_on_policyBoolean) {
                    // Adds a fixed update-center package to the SDK black list. This runs after
                    // the rebuild above has cleared that list, and the next rebuild clears it
                    // again.
                    ArrayList<String> black = new ArrayList<>(Arrays.asList("com.sonyericsson.updatecenter"));
                    VendorSdkManager.get().vendorSdk.addToAppBlackList(black);
                }
            } catch (Exception e) {
                log.error("", e);
            }


        } else {
            try {
                VendorSdkManager.get().vendorSdk.enableUsb(true);
            } catch (Exception e) {
                log.error("", e);
            }
            VendorSdkManager.get().vendorSdk.clearAppBlackList();
            VendorSdkManager.get().vendorSdk.clearAppWhiteList();

            try {
                VendorSdkManager.get().vendorSdk.setRebootAndShutdownDisabled(false);
            } catch (Exception e) {
                log.error("", e);
            }

            try {
                VendorSdkManager.get().vendorSdk.setScreenshotDisabled(false);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    // Called by stopKiosk for device owners. With the kiosk on it rebuilds the sets, which
    // re-enables and then disables apps; with it off it re-enables every app that has a launcher
    // icon.
    private void handleDeviceOwnerPolicyChange() {
        if (is_kiosk_on.get()) {
            refreshPackagesSerachCollection("handleDeviceOwnerPolicyChange");
        } else {
            log.debug("handleDeviceOwnerPolicyChange enabling apps");
            enableInstalledAppsDeviceOwner("handleDeviceOwnerPolicyChange");
        }
    }

    // System path. Under a black list, everything previously hidden is unhidden and the current
    // blocked set hidden. A white list gets no hiding here and is enforced by the foreground
    // watchdog instead. With the kiosk off, every package hidden by policy is unhidden.
    private void handleSystemPolicyChange() {
        log.debug("handleSystemPolicyChange");
        if (is_kiosk_on.get()) {
            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                try {
                    systemUnHideAppsList();
                } catch (Exception e) {
                    log.error("", e);
                }
                // Hides the blocked set as it stands now. The copy keeps later edits to the shared
                // set out of this call.
                systemHideAppsList(new ArrayList<>(packagesSearchCollection));
            }

            log.debug("handleSystemPolicyChange is_kiosk_on = true :" + is_kiosk_on.get());

        } else {
            log.debug("handleSystemPolicyChange is_kiosk_on = false :" + is_kiosk_on.get());

            systemUnHideAppsList();
        }
    }

    // Knox path. With the kiosk on it applies USB, rebuilds the package sets (which refills the
    // start block list) and allows Settings changes only when the policy allows Settings. With it
    // off it re-enables USB, empties the block list and allows Settings changes.
    private void handleKnoxPolicyChange() {
        if (is_kiosk_on.get()) {
            KnoxManager.get().enableUsb(!currPolicyData.getKioskGeneral().isBlockUsb());

            refreshPackagesSerachCollection("handleKnoxPolicyChange");

            // The rebuild above recomputes needKnoxSettingsCheck, so it has to run before this
            // call reads the flag.
            try {
                KnoxManager.get().getmEDM().getRestrictionPolicy().allowSettingsChanges(!needKnoxSettingsCheck);
            } catch (Exception e) {
                log.error("", e);
            }

        } else {
            KnoxManager.get().enableUsb(true);

            // unblock all apps
            KnoxManager.get().getmEDM().getApplicationPolicy().clearPreventStartBlackList();

            try {
                KnoxManager.get().getmEDM().getRestrictionPolicy().allowSettingsChanges(true);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    private void handleKnoxWebFiltering(PolicySubCatagoryWeb web) {
        try {
            List<String> urlList = web.getUrlList();
            List<String> urls = new ArrayList<>();
            for (String url : urlList) {
                // StringUtils.replace removes every occurrence of each scheme string, not only a
                // leading one.
                urls.add(StringUtils.replace(StringUtils.replace(url, "https://", ""), "http://", ""));
            }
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
            domainRules.add(new DomainFilterRule(new AppIdentity("*", null), denyList, allowList));
            try {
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
            // The port rules go in before the domain rules. If addRules throws, the outer catch
            // logs it and the domain rules are skipped. Each domain-rule response is logged on its
            // own.
            KnoxManager.get().getmEDM().getFirewall().addRules(rules);
            try {
                FirewallResponse[] responses = KnoxManager.get().getmEDM().getFirewall().addDomainFilterRules(domainRules);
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

    // True whenever the kiosk is off. With it on, true only for a white-list app policy that lists
    // exactly "com.android.chrome"; a "pkg/class" chrome entry does not count.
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

    // Builds the managed-configuration bundle for com.android.chrome. clear true sends an empty
    // bundle, which replaces the earlier URL restrictions; otherwise web must be non-null. A white
    // list blocks "*" and allows the list, every other type blocks the list, and both key name
    // pairs get the same values.
    private void setChromePolicy(PolicySubCatagoryWeb web, boolean clear) throws RemoteException,
            PackageManager.NameNotFoundException, OldVersionException, Exception {
        Bundle bundle = new Bundle();
        if (!clear) {
            // JSON array of the policy urls
            String json = "[";
            // Example: ["a.com", "b.org"] becomes the string ["a.com","b.org"]. The URLs are
            // inserted without escaping.
            for (int i = 0; i < web.getUrlList().size(); i++) {
                if (i > 0) {
                    json = json + ",";
                }
                json = json + "\"" + web.getUrlList().get(i) + "\"";
            }
            String urlArray = json + "]";
            if (web.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                bundle.putString("URLBlacklist", "[\"*\"]");
                bundle.putString("URLWhitelist", urlArray);
                bundle.putString("URLBlocklist", "[\"*\"]");
                bundle.putString("URLAllowlist", urlArray);
            } else {
                bundle.putString("URLBlacklist", urlArray);
                bundle.putString("URLBlocklist", urlArray);
            }
        }
        // Only the system client needs a user handle; every other route ignores the third
        // argument.
        setApplicationRestrictions("com.android.chrome", bundle,
                ProcessTools.system && SCManagerClient.get().active ? SCManagerClient.get().getUserForSerialNumber(0)
                : null);
    }

    // Takes the first available route: the active system client, then a device owner (primary or
    // secondary) through DeviceAdminTools, otherwise Knox. With none of these the bundle is
    // dropped without a log line.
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

    // flag is true on a kiosk-on apply and false on kiosk off. The field is copied into a local so
    // that a concurrent setter cannot null it between the check and the call.
    private void doPolicyRemoteSettingsBundleAdapter(boolean flag) {
        try {
            IPolicyRemoteSettingsBundleAdapter adapter = this.policyRemoteSettingsBundleAdapter;
            if (adapter != null) {
                adapter.handleRemoteSettingsBundle(currPolicyData, flag);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    // On the system path, registers the device-admin receiver while the kiosk is on, if it is not
    // active yet. A package name containing "student" selects the student receiver, TYPE_LOCAL
    // selects KioskDeviceAdmin, and TYPE_REMOTE_MDM selects its own receiver; TYPE_REMOTE or any
    // other type registers nothing. The OEM flag is_dont_force_deviceadmin skips the whole step.
    private void startDeviceAdmin() throws Exception {
        if (is_kiosk_on.get()) {
            if (OEMHelper.get().getBool("is_dont_force_deviceadmin", false)) {
                log.debug("will not set device admin by oem pref");
                return;
            }
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) appContext.getSystemService("device_policy");
            String receiverClassName;
            ComponentName receiver;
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
            if (!devicePolicyManager.isAdminActive(receiver) && ProcessTools.system) {
                SCManagerClient.get().registereDeviceAdmin(appContext.getPackageName(), receiverClassName);
            }
        }
    }

    // Builds, on each call, the packages the kiosk never blocks: every package without a launch
    // intent, the current launcher, this app, fixed system, companion and headset packages, the
    // policy's custom launcher, and the two preference-driven lists. The list can hold duplicates.
    // Each call rescans installed packages, and the watchdog calls this on some of its passes.
    public List<String> getAlwaysAllowList() {
        List<String> list = new ArrayList<>();
        list.addAll(getNonlauncherPackages());
        String currentLauncherPackage = getCurrentLauncherPackage(appContext);
        String packageName = appContext.getApplicationInfo().packageName;
        // In web-clip mode the current default browser is allowed as well.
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
        // The Settings packages are added only on API 24+ with a device owner (primary or
        // secondary), Knox or the vendor SDK. On other paths they stay subject to the policy like
        // any app.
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
        // System UI is protected unless allow_killing_systemui is set.
        if (!ConfigManager.get().getBoolean(appContext, "allow_killing_systemui", false)) {
            list.add("com.android.systemui");
        }
        try {
            String customLauncherPackageFromPolicy = getCustomLauncherPackageFromPolicy();
            if (StringUtils.isNotEmpty(customLauncherPackageFromPolicy)
                    && !list.contains(customLauncherPackageFromPolicy)) {
                list.add(customLauncherPackageFromPolicy);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            // policy_always_allowed_list is a string set; the loop only logs its entries before
            // all of them are added.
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

    // Comma-separated package names. StringUtils.split drops the empty pieces from doubled commas
    // but keeps surrounding spaces. The result is either fixed-size or the shared empty list, so
    // callers must copy it before adding to it.
    protected List<String> geyPolicyAlwaysAllowedListFromPrefs() {
        String value = ConfigManager.get().getString(appContext, "policy_always_allowed_list_from_prefs", "");
        if (StringUtils.isEmpty(value)) {
            return Collections.EMPTY_LIST;
        }
        return Arrays.asList(StringUtils.split(value, ","));
    }

    // Static table of special-access grants and the Settings screens that show them. Only the
    // device-admin entry is agent-initiated. Its classes go into the always-on approve set, and
    // every other entry's classes go into the time-limited grant screens.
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

    // Case-insensitive TreeSet, so lookups ignore case. It holds the fixed approval and permission
    // dialogs plus the agent-initiated grant classes. Each call returns a fresh set, which
    // initUserApproveCollection then extends.
    private static Set<String> buildDefaultUserApproveCollection() {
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

    // These screens count as exempt only while the grant window is armed. The generic Settings
    // hosts are added alongside the grant-specific classes.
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
        // Acts only when the foreground package changes. The window is armed when Settings
        // directly replaces the policy's boot package. Example: boot package com.x is in front,
        // then com.android.settings appears, so the window is armed until now + 30 s; any other
        // app in between leaves it unarmed. Staying in Settings does not extend the window.
        try {
            String previousPackage = this.lastForegroundPackage;
            if (!StringUtils.equalsIgnoreCase(previousPackage, foregroundPackage)) {
                this.lastForegroundPackage = foregroundPackage;
                if (StringUtils.equalsIgnoreCase(foregroundPackage, "com.android.settings")
                        && currPolicyData != null && currPolicyData.getAppWhiteList() != null
                        && currPolicyData.getAppWhiteList().hasBootPackage()) {
                    String bootPackage = currPolicyData.getAppWhiteList().getBootPackage();
                    if (StringUtils.equalsIgnoreCase(previousPackage, bootPackage)) {
                        settingsGrantArmedUntilMs = SystemClock.elapsedRealtime() + 30000L;
                        log.debug("settings grant window armed for 30000ms by boot package " + bootPackage);
                    }
                }
            }
        } catch (Exception e) {
            log.error("updateSettingsGrantWindow", e);
        }
    }

    // Starts from the defaults on every call, so classes removed from user_approve_classes drop
    // out. Entries are trimmed and blank ones skipped; for example " a.B , ,c.D" adds "a.B" and
    // "c.D". If the preference read fails, the defaults alone are published.
    protected void initUserApproveCollection() {
        Set<String> collection = buildDefaultUserApproveCollection();
        // additive extension from prefs, comma separated; same TreeSet so the matcher stays
        // case insensitive
        try {
            String extra = ConfigManager.get().getString(appContext, "user_approve_classes", "");
            if (StringUtils.isNotEmpty(extra)) {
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
        userApproveCollection = collection; // the reference is volatile
        log.debug("initUserApproveCollection: " + collection.size() + " classes");
    }

    // The argument is only a caller tag for logging. Exceptions, such as a missing policy, are
    // logged rather than thrown.
    protected void refreshPackagesSerachCollection(String packageName) {
        try {
            _refreshPackagesSerachCollection(packageName);
        } catch (Exception e) {
            log.error("", e);
        }
    }

	// Rebuilds packagesSearchCollection from the policy. A white list yields the always-allowed
	// packages and whitelisted entries, chrome when it is the chosen browser, and the installers
	// unless installs are blocked. Other types yield the listed (blocked) entries, plus the
	// installers when installs are blocked. A black list then loses its always-allowed packages,
	// path-specific enforcement runs, and fullNamePackagesCollection is recomputed.
	protected void _refreshPackagesSerachCollection(String caller) {

		ArrayList<String> listOfAllowSuggestionPkgs = new ArrayList<>();

		List<String> alwaysAllowPackages = getAlwaysAllowList();

		currPolicyData.getAppWhiteList().getAlwaysAllowListFromPolicy();
		boolean settingActivityAllowed;
		if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

			listOfAllowSuggestionPkgs.addAll(alwaysAllowPackages);

			settingActivityAllowed = false;

			// On Knox and device owner a "pkg/class" entry also allows its bare package, because
			// those paths block whole packages that are missing from the set. On other paths only
			// the pair is kept and matched per activity.
			for (String pkgName : currPolicyData.getAppWhiteList().getAppList()) {
				listOfAllowSuggestionPkgs.add(pkgName);
				if (StringUtils.equalsIgnoreCase(pkgName, "com.android.settings")) {
					settingActivityAllowed = true;
				}

				try {
					if (ProcessTools.knox || ProcessTools.deviceOwner) {
						if (pkgName.contains("/")) {
							listOfAllowSuggestionPkgs.add(StringUtils.split(pkgName, "/")[0]);
						}
					}
				} catch (Exception e) {
					log.error("", e);
				}
			}

			// allow chrome when it is the selected default browser
			if (isAllowUseDefaultBrowser()) {
				if (StringUtils.equalsIgnoreCase(currPolicyData.getPolicySubCatagoryWeb().getDefaultBrowser(), "chrome")) {
					listOfAllowSuggestionPkgs.add("com.android.chrome");
				}
			}
			
			// Adding the installers allows them. The removal in the else branch matters only if a
			// whitelist or always-allowed entry put them in.
			if (!currPolicyData.getKioskGeneral().isBlockInstall()) {
				listOfAllowSuggestionPkgs.add("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.add("com.google.android.packageinstaller");
			} else {
				listOfAllowSuggestionPkgs.remove("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.remove("com.google.android.packageinstaller");
			}

		} else {
			// For non-white types the list names blocked packages. When installs are blocked, the
			// installers are added here and removed from the always-allowed list, which is
			// subtracted later for black list.
			if (currPolicyData.getKioskGeneral().isBlockInstall()) {
				listOfAllowSuggestionPkgs.add("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.add("com.google.android.packageinstaller");
				alwaysAllowPackages.remove("com.android.packageinstaller");
				alwaysAllowPackages.remove("com.google.android.packageinstaller");
			} else {
				listOfAllowSuggestionPkgs.remove("com.android.packageinstaller");
				listOfAllowSuggestionPkgs.remove("com.google.android.packageinstaller");
			}

			// For non-white types the flag starts true and listing Settings turns it off, because
			// here the list names blocked apps.
			settingActivityAllowed = true;
			for (String pkgName : currPolicyData.getAppWhiteList().getAppList()) {
				listOfAllowSuggestionPkgs.add(pkgName);

				if (StringUtils.equalsIgnoreCase(pkgName, "com.android.settings")) {
					settingActivityAllowed = false;
				}
			}

		}

		// Becomes true when Settings is not allowed: either it is missing from a white list, or it
		// is listed (blocked) under any other type.
		needKnoxSettingsCheck = !settingActivityAllowed;

		// Every step that publishes the new sets happens under the set's lock, so the watchdog's
		// block check never sees a half-built set.
		synchronized (packagesSearchCollection) {
			// first refresh blocking type!
			AppsRule = currPolicyData.getAppWhiteList().getBlockingType();

			packagesSearchCollection.clear();
			packagesSearchCollection.addAll(listOfAllowSuggestionPkgs);

			// Black list only. Always-allowed packages are removed from the blocked set, but the
			// policy_always_block_list_from_prefs entries are added afterwards, so they win over
			// the always-allowed list.
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
				packagesSearchCollection.removeAll(alwaysAllowPackages);

				// check if we have a needed to be blocked package!
				String alwayBlockList = ConfigManager.get().getString(appContext,"policy_always_block_list_from_prefs", "");
				if (StringUtils.isNotEmpty(alwayBlockList)) {
					for (String alwaysBlockedPkg : StringUtils.split(alwayBlockList,",")) {
						packagesSearchCollection.add(alwaysBlockedPkg);
					}
				}


			}

			// Path-specific enforcement runs inside the lock with the freshly built set.
			if (ProcessTools.knox) {
				refreshAppsCollectionKnox();
			} else if (ProcessTools.vendorsdk) {
				refreshAppsCollectionVendorSDK();
			} else if (ProcessTools.deviceOwner||useSecondaryDeviceOwner()) {
				refreshAppsCollectionDeviceOwner("_refreshPackagesSerachCollection " + caller);
			}

			// A package is recorded only when it appears solely as "pkg/class"; a bare entry for
			// the same package means the whole package matches. Example: {"com.a/com.a.Main"}
			// gives {"com.a"}, while {"com.a", "com.a/com.a.Main"} gives {}.
			fullNamePackagesCollection.clear();
			for (String pkgNameEntry : packagesSearchCollection) {
				if (pkgNameEntry.contains("/")) {
					String[] s = StringUtils.split(pkgNameEntry, "/");
					if (!packagesSearchCollection.contains(s[0])) {
						fullNamePackagesCollection.add(s[0]);
					}
				}
			}
		}

	}

	// A secondary device owner is used only when the process has one and
	// use_secondary_deviceowner_policy is on.
	private boolean useSecondaryDeviceOwner() {
		if (!ProcessTools.deviceOwnerSecondary){
			return false;
		}
		return ConfigManager.get().getBoolean(appContext,
				"use_secondary_deviceowner_policy",
				false);
	}

	// Size of the grid built by the last refresh.
	public int getAppsCount() {
		return installedAppMetaDatas.size();
	}

	// Unhides every package recorded in packages_hidden_by_policy. Packages whose unhide call
	// fails stay recorded so the next call retries them; the rest are dropped from the record.
	private synchronized void systemUnHideAppsList() {
		log.debug("systemUnHideAppsList");
		// un hide any hidden apps
		final Set<String> packagesIds = ConfigManager.get().getStringSet(appContext,"packages_hidden_by_policy", new HashSet<String>());

		HashSet<String> packagesToClear = new HashSet<>();

		for (String packageID : packagesIds) {
			try {
				SCManagerClient.get().pmHide(packageID,false);
			}
			catch (Exception e) {
				packagesToClear.add(packageID);
				log.error("",e);
			}
		}
		ConfigManager.get().putStringSet(appContext,"packages_hidden_by_policy", packagesToClear);

	}

	// The record is written before hiding, so a later unhide covers the whole set even if hiding
	// stops partway. Always-allowed packages and the Settings packages are never hidden.
	private synchronized void systemHideAppsList(ArrayList<String> list) {
		log.debug("systemHideAppsList");
		HashSet<String> hiddenPackages = new HashSet<String>(list);
		hiddenPackages.removeAll(getAlwaysAllowList());

		// never hide the settings apps
		hiddenPackages.remove("com.android.settings");
		hiddenPackages.remove("com.renvivex.settings");
		hiddenPackages.remove("com.obvenia.vsettings");

		ConfigManager.get().putStringSet(appContext,"packages_hidden_by_policy", hiddenPackages);

		for (String packageID : hiddenPackages) {
			try {
				SCManagerClient.get().pmHide(packageID,true);
			}
			catch (Exception e) {
				log.error("",e);
			}
		}

	}

	// Knox: the start block list is emptied and refilled on every rebuild. A black list blocks the
	// set itself. A white list blocks every installed app ID not in the set, so the set must hold
	// bare package names for anything meant to run. With the kiosk off the list stays empty.
	private void refreshAppsCollectionKnox() {
		// first clear black-list packages
		KnoxManager.get().getmEDM().getApplicationPolicy().clearPreventStartBlackList();

		if (is_kiosk_on.get()) {
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
				ArrayList<String> listPkgProhibiteList = new ArrayList<>(packagesSearchCollection);

				addPackagesToPreventStartBlackList(new ArrayList<>(packagesSearchCollection));
			} else {

				if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

					// block every installed app that is not on the white list
					String[] allApps = KnoxManager.get().getmEDM().getApplicationPolicy().getInstalledApplicationsIDList();
					ArrayList<String> listPkgProhibiteList = new ArrayList<String>();
					for (String pkgId : allApps) {
						if (!packagesSearchCollection.contains(pkgId)) {
							listPkgProhibiteList.add(pkgId);
						}
					}


					addPackagesToPreventStartBlackList(listPkgProhibiteList);
				}
			}
		}

	}

	// Same scheme through the vendor SDK's black list, after both SDK lists are cleared.
	// com.google.android.packageinstaller is kept off the list for both types, and under black
	// list it is also removed from the shared set. A white list scans installed applications
	// through the package manager and then disables the other launchers.
	private void refreshAppsCollectionVendorSDK() {

		// first clear black-list packages
		VendorSdkManager.get().vendorSdk.clearAppBlackList();
		VendorSdkManager.get().vendorSdk.clearAppWhiteList();

		if (is_kiosk_on.get()) {
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {

				packagesSearchCollection.remove("com.google.android.packageinstaller"); // this way we unblock package installer

				ArrayList<String> listPkgProhibiteList = new ArrayList<>(packagesSearchCollection);
				VendorSdkManager.get().vendorSdk.addToAppBlackList(listPkgProhibiteList);
			} else {

				if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

					List<ApplicationInfo> allUserApps = appContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

					// block every installed app that is not on the white list
					ArrayList<String> listPkgProhibiteList = new ArrayList<>();
					for (ApplicationInfo pkgInfo : allUserApps) {
						if (!packagesSearchCollection.contains(pkgInfo.packageName)) {
							listPkgProhibiteList.add(pkgInfo.packageName);
						}
					}

					listPkgProhibiteList.remove("com.google.android.packageinstaller"); // this way we unblock package installer

					VendorSdkManager.get().vendorSdk.addToAppBlackList(listPkgProhibiteList);

					try { disableLaunchers(); } catch (Exception exception) { log.error("", exception); }

				}
			}
		}

	}

	// Device owner: every launcher-icon app is re-enabled first, so the disable step starts from a
	// known state. A black list then disables the set, and a white list disables every re-enabled
	// app missing from the set plus the foreign launchers. With compliance_lockdown or multi-kiosk
	// the enable step returns an empty list, so only the launchers are disabled.
	private void refreshAppsCollectionDeviceOwner(String caller) {
		log.debug("refreshAppsCollectionDeviceOwner enabling apps");
		ArrayList<String> allKioskAllowedApps = enableInstalledAppsDeviceOwner("refreshAppsCollectionDeviceOwner from "+caller);  // enable all apps so we can disable them when needed
		if (is_kiosk_on.get()) {
			log.debug("refreshAppsCollectionDeviceOwner kiosk on");
			if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
				// never disable the google package installer
				packagesSearchCollection.remove("com.google.android.packageinstaller");
				ArrayList<String> listPkgProhibiteList = new ArrayList<String>(packagesSearchCollection);

				DeviceAdminTools.enableApps(listPkgProhibiteList, false, "refreshAppsCollectionDeviceOwner BLOCK_TYPE_BLACK");
			} else {

				if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")) {

					// find which packages are not to enable -> white list type
					ArrayList<String> listPkgProhibiteList = new ArrayList<>();
					for (String pkgInfo : allKioskAllowedApps) {
						if (!packagesSearchCollection.contains(pkgInfo)) {
							listPkgProhibiteList.add(pkgInfo);
						}
					}

					// never disable the google package installer
					listPkgProhibiteList.remove("com.google.android.packageinstaller");

					DeviceAdminTools.enableApps(listPkgProhibiteList, false, "refreshAppsCollectionDeviceOwner BLOCK_TYPE_WHITE "+caller);

					// disable all launchers blindly
					try { disableLaunchers(); } catch (Exception exception) { log.error("", exception); }
				}
			}
		}
		else{
			log.debug("refreshAppsCollectionDeviceOwner kiosk off");
		}
	}

	// Returns the launcher-icon packages it enabled. Multi-kiosk or compliance_lockdown returns an
	// empty list with nothing enabled. An error is logged, and whatever was listed before it is
	// returned.
	private ArrayList<String> enableInstalledAppsDeviceOwner(String caller) {
		ArrayList<String> allPackages = new ArrayList<>();
		if (!PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("multi_kiosk", false)) {
			try {
				if(ConfigManager.get().getBoolean(appContext, "compliance_lockdown",false)){
					return allPackages;
				}
				allPackages = PackageTools.getPackagesWithLauncherIcon(appContext);
				DeviceAdminTools.enableApps(allPackages, true, "enableInstalledAppsDeviceOwner "+caller);
				return allPackages;
			} catch (Exception exception) {
				log.error("", exception);
			}
		}
		return allPackages;
	}

	// On API 24+ with show_student_icon, com.android.chrome is kept off the Knox list, and
	// wasChromeSupposedToBeBlocked records whether it was on it, so the watchdog can redirect it
	// instead. The caller's list is modified in place.
	public void addPackagesToPreventStartBlackList(ArrayList<String> pkgs) {
		// add chrome?
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("show_student_icon",false)) {
                wasChromeSupposedToBeBlocked = pkgs.remove("com.android.chrome");
			}
		}
		log.debug("addPackagesToPreventStartBlackList: " + ArrayUtils.toString(pkgs));
		KnoxManager.get().getmEDM().getApplicationPolicy().addPackagesToPreventStartBlackList(pkgs);

	}

	// Returns the first launcher that ActivityTools reports as default, and getLaunchers already
	// excludes this app. It falls back to the oem_default_launcher_package preference, which may
	// be empty.
	private String getCurrentLauncherPackage(Context context) {
		for (PackageMetaData launcherItem : getLaunchers()) {
			if (ActivityTools.isLauncherDefault(context, launcherItem.getPackageName())) {
				return launcherItem.getPackageName();
			}
		}

		String oemPkgLauncher = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package","");
		return oemPkgLauncher;
	}

	// Starts the foreground watchdog, a daemon thread that inspects the foreground package and
	// activity every 100 ms. It does nothing while the OEM suspends the kiosk, the kiosk is off or
	// no policy is loaded. With BLOCK_TYPE_NONE it only kills the installers when installs are
	// blocked. Otherwise it may relaunch the persisted boot package, and on paths without Knox or
	// device owner it kills packages the sets forbid. The loop has no exit.
	private void startMainLoop() {

		Thread mainThreadLoop = new Thread(new Runnable() {

			@Override
			public void run() {

				while (true) {
					try {
						// The sleep comes first, so every pass, including those that continue
						// early, is spaced about 100 ms apart.
						Thread.sleep(100);
					} catch (Exception e) {
						log.error("",e);
					}

					if(OEMHelper.get().oEMManager.isSuspended()){
						continue;
					} // do not check if the kiosk is suspended!

					try {
						if (!is_kiosk_on.get()) {
							continue;
						}

						if (currPolicyData == null) {
							continue;
						}

						// AppsRule is read instead of the policy, so the decision matches the rule
						// packagesSearchCollection was built with.
						if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_NONE")) {
							// check if we need to block package installer
							if (currPolicyData.getKioskGeneral().isBlockInstall()) {
								String[] pkgAndClass = ActivityTools.getCurrentRunningPckAndClass(appContext,false);
								String pkg = pkgAndClass[0];
								String pkgClass = pkgAndClass[1];
								if (pkg.equalsIgnoreCase("com.android.packageinstaller")) {
									PackageTools.kill(appContext, pkg);
								}

								if (pkg.equalsIgnoreCase("com.google.android.packageinstaller")) {
									PackageTools.kill(appContext, pkg);
								}

							}
						} else {

							//  persisting boot package by conditions
							boolean isPersistActivatePersist = false;
							// Persisting applies only to white-list policies with a boot package.
							// isPersistPackageByConditions also returns false while the
							// boot-persist delay runs.
							if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_WHITE")){
								boolean contain = currPolicyData.getAppWhiteList().hasBootPackage();
								if (contain){
									isPersistActivatePersist = isPersistPackageByConditions();
								}
							}


							// Knox/DeviceOwner block by policy. If we don't need to persist or check settings/chrome -> don't detect
								if (isPersistActivatePersist || (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) || ((!ProcessTools.knox) && (!ProcessTools.deviceOwner)) || (needKnoxSettingsCheck) || (wasChromeSupposedToBeBlocked)) {

									ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);

									// Foreground detection runs only when there is work to do:
									// persisting, a pre-24 device, a path without Knox and device
									// owner, a Settings check, or the chrome redirect. The call
									// returns [package, class].
									String[] pkgAndClass = ActivityTools.getCurrentRunningPckAndClass(appContext,false);
									

									String pkg = pkgAndClass[0];
									String pkgClass = pkgAndClass[1];

									// Called on every detecting pass, so a Settings screen opened
									// straight from the boot package is exempt for 30 s.
									updateSettingsGrantWindow(pkg);
									// if block persist package is enabled and the foreground is not it,
									// relaunch it


									if (isPersistActivatePersist) {
										try {
											// hold the lock while we decide whether to start the
											// boot package, so this check and the launch run atomically
											synchronized (lockPersistLaunch) {
												// while detection is paused, neither exempt nor launch
												if (!isPausePersistBootLockApp.get()) {

													// check if we should persist a boot package
													String bootPkgId = LauncherManager.get().currPolicyData.getAppWhiteList().getBootPackage();
													// When the boot package is back in front, the
													// exemption marker is reset so the next exempt
													// screen is logged again.
													if (StringUtils.equalsIgnoreCase(pkg, bootPkgId)) {
														// the boot package came back to front - reset any active
														// exemption so the next kiosk-exempt screen flips again
														leftInFrontClass = null;
													}

													// For a foreign foreground package the exemptions
													// are checked in this order: kiosk-exempt screens,
													// whitelisted entries (exact string match), allowed
													// "pkg/class" activities, always-allowed packages
													// other than this app, the secure-browser
													// activities, and chrome when the user selected it.
													// Only when none applies is the boot package
													// relaunched.
													if (!StringUtils.equalsIgnoreCase(pkg, bootPkgId)) {
														if (isKioskExemptScreen(pkg, pkgClass)) {
															if (!StringUtils.equalsIgnoreCase(pkgClass, leftInFrontClass)) {
																leftInFrontClass = pkgClass;
																log.info("leaving "+pkg +"/"+pkgClass + " in front of the persisted boot package " + bootPkgId);
															}
															continue;
														}
														leftInFrontClass = null;
														log.debug("persisting boot package, current : " + pkg	+ " bootpkg : " + bootPkgId);
															// allow packages that are on the white list
															if (currPolicyData.getAppWhiteList().getAppList().contains(pkg)) {
																continue;
															}
															
															// if the current activity is allowed by its full name, skip it
															if (fullNamePackagesCollection.contains(pkg)) {
																String fullNamed = pkg + "/" + pkgClass;
																if (packagesSearchCollection.contains(fullNamed)){
																	log.debug(pkg+" is in the full search collection, skipping");
																	continue;
																}															
															}
															
															
															// package on the always allow list ...
															if (!StringUtils.equalsIgnoreCase(appContext.getPackageName(),pkg)&& getAlwaysAllowList().contains(pkg)) {
																// Reached for always-allowed packages other than
																// this app. This app is left out so that its own
																// screens, apart from exempt messages and approvals,
																// do not hold the boot package back.
																log.debug(pkg +" is on the always allow list.");
																continue;
															}
															
															// secure browsers
															if (isSecureBrowser(pkgClass)) {
																continue;
															}
															// user selected Google Chrome as default browser
															if (isUserSelectDefaultChromeBrowser(pkg)) {
																continue;
															}

														Intent launchIntent;
														// Launch intents are cached per boot package,
														// including a null result, so a package without a
														// launchable or home activity is not queried again
														// on every pass.
														if (bootPackageLaunchIntentCache.containsKey(bootPkgId)) {
															launchIntent = bootPackageLaunchIntentCache.get(bootPkgId);
														} else {
															launchIntent = ActivityTools.getLaunchIntentForPackage(appContext, bootPkgId, OEMHelper.get().isATV(appContext));
															// Fallback for a boot package that is itself a home
															// app: the first MAIN/HOME activity it declares
															// becomes an explicit component.
															if (launchIntent == null) {
																// no launchable activity, take an activity of the boot package that has Main and Home
																Intent mainHomeIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
																List<ResolveInfo> activities = appContext.getPackageManager().queryIntentActivities(mainHomeIntent, 0);
																for (ResolveInfo resolveInfo : activities) {
																	if (resolveInfo.activityInfo!= null){
																		if (StringUtils.equalsIgnoreCase(resolveInfo.activityInfo.packageName, bootPkgId)){

																			launchIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
																			break;
																		}
																	}
																}

															}
															// populate for future reuse
															bootPackageLaunchIntentCache.put(bootPkgId, launchIntent);
															if (launchIntent == null) {
																log.warn("no launchable/home intent for boot package: {}", bootPkgId);
															}

														}

														if (launchIntent==null){
															continue; // no launchable intent
														}

														// addFlags changes the cached intent. Adding the
														// same flag on later passes has no further effect.
														launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

														// cooldown at the launch site, applied to every launch trigger
														long now = SystemClock.elapsedRealtime();
														// Example with a 5000 ms cooldown: a last launch
														// 3000 ms ago skips this pass, 6000 ms ago launches.
														// Beyond 30 s the cooldown is not consulted at all,
														// so a longer policy cooldown behaves like 30 s.
														// With a 0 cooldown the boot package is relaunched
														// on every pass in which it is not in front.
														if (now - lastBootPkgLaunchAtMs < 30000) {
															long cooldownMs = getBootPkgLaunchCooldownMs();
															if (cooldownMs > 0
																	&& (now - lastBootPkgLaunchAtMs) < cooldownMs) {
																log.debug("persisting boot package: cooldown active" + " ({}ms since last launch, cooldown={}ms), skipping",
																				now - lastBootPkgLaunchAtMs, cooldownMs);
															} else {
																appContext.startActivity(launchIntent);
																lastBootPkgLaunchAtMs = now;
															}
														}
														else{
															appContext.startActivity(launchIntent);
															lastBootPkgLaunchAtMs = now;
														}
													}
												}
											}
										} catch (Exception e) {
											log.error("", e);
										}
									}

									// Package-level blocking here covers pre-24 devices and paths
									// without Knox or a device owner (primary or secondary). Those
									// paths block through their own APIs instead.
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || ((!ProcessTools.knox) && (!ProcessTools.deviceOwner)&&(!useSecondaryDeviceOwner()))) {
										// check if the package should be blocked
										if (fullNamePackagesCollection.contains(pkg)) {
											// For a package listed only as "pkg/class", the lookup
											// key becomes the pair, so only the named activities
											// match.
											pkg += "/" + pkgClass;
										}
										synchronized (packagesSearchCollection) {

											// A black list kills listed packages. A white list
											// kills anything unlisted except the Bluetooth pairing
											// dialog and kiosk-exempt screens. The exempt check
											// uses pkgAndClass[0], because pkg may now carry the
											// class.
											if (AppsRule.equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
												if (packagesSearchCollection.contains(pkg)) {
													log.warn("blocking " + pkg);
													PackageTools.kill(appContext, pkg);
												}
											} else {
												if (!packagesSearchCollection.contains(pkg)) {

													// allow the bluetooth pairing dialog
													if (pkg.equalsIgnoreCase("com.android.settings") && pkgClass.equalsIgnoreCase("com.android.settings.bluetooth.BluetoothPairingDialog")) {
														continue;
													}
													
													// kiosk exempt screens are left in front
													if (isKioskExemptScreen(pkgAndClass[0], pkgClass)) {
														continue;
													}

													// regular procedure
													log.warn("blocking " + pkg);
													PackageTools.kill(appContext, pkg);
												}

											}
										}
									}
									else{

										// Knox / device owner: only settings and chrome are checked here

										if (needKnoxSettingsCheck) {
											// Knox or device-owner branch: the platform already
											// blocks packages, so only Settings screens that are
											// not approved are killed, and only when the policy
											// disallows Settings.
											if (StringUtils.equalsIgnoreCase(pkg, "com.android.settings")) {
												// this operation is mandatory for bluetooth pairing
												if (!StringUtils.equalsIgnoreCase(pkgClass, "com.android.settings.bluetooth.BluetoothPairingDialog")) {
													if (!isUserApprove(pkgClass)) {
														// kill settings unless the user approved this screen
														PackageTools.kill(appContext, pkg);
													}
												}
											}
										}


										// chrome was removed from the knox block list, send it back home
										if (wasChromeSupposedToBeBlocked) {
											if (StringUtils.equalsIgnoreCase(pkg, "com.android.chrome")) {

												// Starting HOME pushes com.android.chrome out of the
												// foreground. This repeats on every pass in which it
												// is seen in front.
												Intent HOMEIntent = new Intent(Intent.ACTION_MAIN);
												HOMEIntent.addCategory(Intent.CATEGORY_HOME);
												HOMEIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												appContext.startActivity(HOMEIntent);
											}
										}


									}
								}
							}
						

					} catch (Exception e) {
						log.error("",e);
					}
				}
			}
		});
		// A daemon thread, so the loop never keeps the process alive on its own.
		mainThreadLoop.setDaemon(true);
		mainThreadLoop.setName("main loop");
		mainThreadLoop.start();

		
	}

    // Rebuilds the app grid only while the kiosk is on. A null context falls back to appContext.
    public void onContentChanged(Context context) {
        // If kiosk mode is off, don't refresh anything
        if (!is_kiosk_on.get()) {
            return;
        }

        try {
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

    // Decides what happens to a package installed or replaced while a white-list kiosk is on. It
    // is allowed when it is in packagesSearchCollection or in the policy's own always-allow list.
    // A device owner (primary or secondary) re-enables an allowed package unless
    // compliance_lockdown or multi-kiosk is on, and disables a disallowed one. The not-allowed
    // dialog needs show_apps_manager, a fresh install and a launch intent.
    public void onNewPackageInstalled(Context context, String packageName, boolean replaced) {
        try {
            // Only act on new installs while kiosk is active
            if (!is_kiosk_on.get() || currPolicyData == null)
                return;

            // Only relevant when in full whitelist mode
            if (!"BLOCK_TYPE_WHITE".equalsIgnoreCase(currPolicyData.getAppWhiteList().getBlockingType()))
                return;

            boolean userAllowed;
            // Read under the set's lock, because a rebuild may be clearing and refilling it at the
            // same moment.
            synchronized (packagesSearchCollection) {
                userAllowed = packagesSearchCollection.contains(packageName);
            }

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
        // Errors count as having no launcher activity, so no dialog is shown for that package.
        try {
            PackageManager pm = context.getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(packageName);
            return intent != null;
        } catch (Exception e) {
            log.warn("Failed to check launcher activity for " + packageName, e);
            return false;
        }
    }

    // Falls back to the package name when the package is missing or has no label.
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

    // Without an adapter no dialog is shown; the caller has already disabled the package.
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
        // Whitelist entries are compared after cutting any "/class" suffix, so
        // "com.android.vending/X" counts. Otherwise the search set is checked under its lock.
        try {
            String playStorePackage = "com.android.vending";

            if (currPolicyData != null && currPolicyData.getAppWhiteList() != null) {
                List<String> appList = currPolicyData.getAppWhiteList().getAppList();
                if (appList != null) {
                    for (String entry : appList) {
                        String pkg = entry;
                        if (pkg.contains("/")) {
                            pkg = pkg.substring(0, pkg.indexOf('/'));
                        }
                        if (playStorePackage.equals(pkg)) {
                            return true;
                        }
                    }
                }
            }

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

    // Returns installed packages without a launch intent (the TV launch intent on Android TV),
    // minus the launch apps DayDreamHelper reports on a headset and the leanback launcher entries.
    // getAlwaysAllowList treats these as background packages that are never blocked.
    public ArrayList<String> getNonlauncherPackages() {
        PackageManager packageManager = appContext.getPackageManager();

        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        if (packages == null) {
            packages = new ArrayList<>();
        }

        ArrayList<String> NonlauncherPackages = new ArrayList<>();
        for (int n = 0; n < packages.size(); n++) {
            String pckgName = packages.get(n).packageName;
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
            // Leanback launcher entries are user-facing TV apps, so they are removed here and stay
            // subject to the policy.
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

    // position must be below getAppsCount().
    public AppBasicData getInstallAppMetaData(int position) {
        return installedAppMetaDatas.get(position);
    }

    public UrlBasicData getUrl(int position) {
        if (currPolicyData == null)
            return null;

        PolicySubCatagoryWeb subPolicy = currPolicyData.getPolicySubCatagoryWeb();
        if (subPolicy == null)
            return null;

        if (!(subPolicy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE") ||
                subPolicy.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WEBCLIP")))
            return null;

        String url = subPolicy.getUrlList().get(position);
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

        // Wildcards are removed before the resolver lookup, so "*.a.com" becomes ".a.com".
        String urlBasic = StringUtils.replace(url, "*", "");
        URLMetaData urlMetaData = URLMetaDataResolver.get().getUrlMetaData(urlBasic);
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

    // Lists HOME activities except this app's own and any whose name contains FallbackHome. An
    // OEM-configured launcher is placed first when both its package and class are configured.
    public List<PackageMetaData> getLaunchers() {
        PackageManager localPackageManager = appContext.getPackageManager();
        ArrayList<PackageMetaData> rtn = new ArrayList<>();
        Intent localIntent = new Intent(Intent.ACTION_MAIN, null);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> renPackages = localPackageManager.queryIntentActivities(localIntent, 0);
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

    // Saves the launcher list for enableLaunchers and records the current HOME as
    // saved_default_launcher_package and class. An ignored OEM launcher, or this app being HOME,
    // falls back to the OEM default preferences. An empty result, or the "android" chooser that
    // resolveActivity returns when no default is set, stores empty strings.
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
            if (StringUtils.isEmpty(s_CurrentPackageName) || StringUtils.equalsIgnoreCase(s_CurrentPackageName, appContext.getPackageName())) {
                s_CurrentPackageName = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package", "");
                s_CurrentClassName = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_class", "");
            }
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

        // The list is saved even when recording the default launcher failed.
        ConfigManager.get().saveObj(appContext, "", "launchers", launchers);
    }

    // Reads the saved list in either serialised shape: a plain array, or a map wrapping it under
    // the ArrayList class name. Each item may hold its fields directly or nested under the
    // PackageMetaData class name. Items with neither package nor class, and items that fail to
    // parse, are skipped. Returns an empty list when nothing is stored, and null only on an
    // unexpected outer error.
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
                            Map<?, ?> nested = (Map<?, ?>) map.get("com.bellalia.mdmlauncher.model.PackageMetaData");
                            if (nested != null) {
                                pkg = (String) nested.get("packageName");
                                cls = (String) nested.get("className");
                            }
                        }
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
        return null;
    }

    // Takes HOME away from other launchers. A device owner (primary or secondary) or the system
    // path first sets the effective home component as default, and stops there on the system path
    // or when the kiosk owns HOME. If a foreign launcher still owns HOME, it falls through: the
    // list and current default are stored, and every launcher except a usable custom launcher is
    // disabled.
    public void disableLaunchers() throws Exception {
        if (isDisableLaunchers(appContext)) {
            boolean fellThroughToDisable = false;
            try {
                if (ProcessTools.deviceOwner || useSecondaryDeviceOwner() || isSystemSetDefLauncher()) {
                    setDefaultLauncher();
                    if (isSystemSetDefLauncher() || !isForeignLauncherOwningHome()) {
                        // Kiosk owns HOME: skip disabling launchers
                        return;
                    }
                    // A foreign launcher still owns HOME, so the launchers get disabled
                    log.warn("disableLaunchers: '{}' still owns HOME after setDefaultLauncher, disabling launchers",
                            resolveHomePackageName());
                    // Recorded so that enableLaunchers later re-enables every launcher instead of
                    // only the saved default.
                    fellThroughToDisable = true;
                }
            } catch (Exception ex) {
                log.error("", ex);
            }

            List<PackageMetaData> launchers = getLaunchers();
            if (launchers == null || launchers.size() == 0) {
                return;
            }

            storeLaunchers(launchers);
            if (fellThroughToDisable) {
                ConfigManager.get().putBoolean(appContext, "launchers_disabled_by_fallthrough", true);
            }
            saveBackupLauncher();

            // Keep the policy's custom launcher enabled when it can serve as HOME
            String customLauncherPkg = getCustomLauncherPackageFromPolicy();
            // resolveHomeLauncherComponentForPackage also re-enables a disabled custom launcher,
            // so it stays usable as HOME.
            boolean hasCustomLauncher = StringUtils.isNotEmpty(customLauncherPkg)
                    && isPackageInstalled(customLauncherPkg)
                    && resolveHomeLauncherComponentForPackage(customLauncherPkg) != null;

            for (PackageMetaData Launcher : launchers) {
                try {
                    if (hasCustomLauncher && StringUtils.equalsIgnoreCase(Launcher.getPackageName(), customLauncherPkg)) {
                        log.debug("disableLaunchers: skipping custom launcher {}", customLauncherPkg);
                        continue;
                    }
                    // How each launcher is disabled: on API 28+ system one launcher package is
                    // hidden; is_force_disable_component_for_kiosk disables the component; non-TV
                    // devices disable the component except for the two stock launcher packages on
                    // API 26+. TV devices and those stock launchers get the whole package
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


    // True only for com.android.chrome when the web policy selects it and it is installed.
    private boolean isUserSelectDefaultChromeBrowser(String componentPackageName) {
        boolean userSelectDefaultChrome = false;

        if (!StringUtils.isEmpty(componentPackageName)
                && StringUtils.equalsIgnoreCase(componentPackageName, "com.android.chrome")
                && StringUtils.equalsIgnoreCase(componentPackageName, getSelectDefaultBrowser())) {

            userSelectDefaultChrome = true;
        }

        return userSelectDefaultChrome;
    }

    // Matches on activity class only, whatever package reports it.
    private boolean isSecureBrowser(String activetiyName) {
        boolean secureBrowser = false;

        if (StringUtils.equalsIgnoreCase(activetiyName
                , "acr.browser.lightning.activity.MainActivity") || StringUtils.equalsIgnoreCase(activetiyName
                , "acr.browser.lightning.activity.BrowserProxyActivity")) {

            secureBrowser = true;
        }

        return secureBrowser;
    }

    // Gathers the runtime facts for the static decision: whether the screen belongs to this app,
    // whether it is an approval screen, and whether it is a message activity with
    // kiosk_persist_exempt_messages on (default true).
    private boolean isKioskExemptScreen(String componentPackageName, String activetiyName) {
        if (StringUtils.isEmpty(activetiyName)) {
            return false;
        }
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
        // An activity named with one of the prefixes isOwnClassName checks, but reported for
        // another package, is rejected even when it is listed as an approval class. Approval
        // screens count from any other package. Message screens count only from this app and only
        // with the preference on.
        if (StringUtils.isEmpty(activityName)) {
            return false;
        }
        if (!isOwnPackage && isOwnClassName(activityName)) {
            return false;
        }
        return isUserApprove
                || (isOwnPackage && isMessageActivityClass(activityName) && isMessageActivityWithPref);
    }

    private static boolean isOwnClassName(String activityName) {
        return StringUtils.startsWithIgnoreCase(activityName, "com.android.bthsrv.") ||
                StringUtils.startsWithIgnoreCase(activityName, "com.bellalia.uscmedia.");
    }

    // Exact, case-insensitive match against three message activity names.
    public static boolean isMessageActivityClass(String activityName) {
        return StringUtils.equalsIgnoreCase(activityName, "com.android.bthsrv.ui.AdvancedMessagingActivity") ||
                StringUtils.equalsIgnoreCase(activityName, "com.android.bthsrv.ui.AdvancedMessagingWebviewActivity") ||
                StringUtils.equalsIgnoreCase(activityName, "com.android.bthsrv.student.MessageBoxActivity");
    }

    // Approval classes always count. Grant screens count only until settingsGrantArmedUntilMs.
    // Both sets ignore case.
    private boolean isUserApprove(String activityName) {
        if (StringUtils.isEmpty(activityName)) {
            return false;
        }
        if (userApproveCollection.contains(activityName)) {
            return true;
        }
        return settingsGrantScreens.contains(activityName) && SystemClock.elapsedRealtime() < settingsGrantArmedUntilMs;
    }

    // True on API 29+ with system privilege unless isDontSetDefLauncher is set. It selects the
    // system client route in setDefaultLauncher, clearDefaultLauncher, disableLaunchers and
    // enableLaunchers.
    private boolean isSystemSetDefLauncher() {
        if (OEMHelper.get().getPrefOrPropBool(appContext, "isDontSetDefLauncher", false)) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ProcessTools.system;
    }

    // Returns null for bad Base64 or for bytes that are not an image.
    private Bitmap convertBase64ToBitmap(String base64) {
        try {
            byte[] decoded = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
        } catch (Exception ex) {
            log.error("" + ex);
            return null;
        }
    }

    // Makes the effective home component the default HOME, enabling its activity first when it
    // belongs to this app. The system route stores the old default, sets the new one, and then
    // kills the other launchers or, with isDontKillLauncher, disables them. The device-owner route
    // saves the current default and adds a persistent preferred activity for MAIN/HOME/DEFAULT.
    private void setDefaultLauncher() throws Exception {
        ComponentName comp = getEffectiveHomeComponent();
        try {
            if (StringUtils.equalsIgnoreCase(comp.getPackageName(), appContext.getPackageName())) {
                enablePackage(LauncherMainActivity.class.getCanonicalName(), true, true);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        if (isSystemSetDefLauncher()) {
            setDefaultLauncherSystem();
            try {
                // kill or disable the other launchers so ours becomes the default
                List<PackageMetaData> launchers = getLaunchers();
                for (PackageMetaData launcher : launchers) {
                    log.debug("setDefaultLauncher, kill launcher package: " + launcher.getPackageName());
                    try {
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
            // Saved before the preferred activity changes, because afterwards resolveActivity
            // would already return the kiosk's component.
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
        // An empty or "android" result keeps an earlier saved value instead of erasing it. That
        // way a second kiosk start while the kiosk is HOME does not lose the original launcher.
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
                   currentPkg = "";
                }

                // Fall back to the OEM default launcher if none or kiosk itself is current
                if (StringUtils.isEmpty(currentPkg) || StringUtils.equalsIgnoreCase(currentPkg, appContext.getPackageName())) {
                    currentPkg = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package", "");
                    currentCls = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_class", "");
                }
                if (!StringUtils.isEmpty(currentPkg) && !StringUtils.equalsIgnoreCase("android", currentPkg)) {
                    log.debug("saveCurrentDefaultLauncherForRestore: current default is {} / {}", currentPkg, currentCls);
                    ConfigManager.get().putString(appContext, "saved_default_launcher_package", currentPkg);
                    ConfigManager.get().putString(appContext, "saved_default_launcher_class", currentCls);
                } else {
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

    // Restores the browser remembered in def_browser unless it is this app, then clears
    // def_browser so that the next setDefaultBrowser records a fresh previous default.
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
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("def_browser", "").commit();
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    // Records the current default browser only when def_browser is empty, so repeated applies keep
    // the first original value; this app is never recorded. It then makes the policy-selected
    // browser the default, or this app when none is selected.
    private void setDefaultBrowser() throws Exception {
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
        ComponentName defLn = getComponentNameByPackageName(StringUtils.isEmpty(defaultBrowserPackage) ? appContext.getPackageName() : defaultBrowserPackage);
        if (defLn == null) {
            log.warn("setDefaultBrowser failed, reason: select default browser component is empty");
            return;
        }
        log.debug("setting default browser: {}", defLn.flattenToString());
        boolean res = BrowserTool.setDefaultBrowser(defLn);
        log.debug("set default browser result: {}", res);
    }

    // Returns the first activity of pkg that handles a browsable web VIEW intent, or null when the
    // package has none. The URL is only a probe and is never opened.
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
        // Enabled or default-state packages are left untouched. Failures are only logged.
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
                // The component is handed to ProcessTools as a "pkg/class" string.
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
        // Queries with the disabled-component flags so that a disabled HOME activity is still
        // found. It then enables the package and the chosen component. The first HOME activity of
        // the package is used.
        try {
            if (StringUtils.isEmpty(packageName)) {
                return null;
            }
            PackageManager pm = appContext.getPackageManager();
            enablePackageIfDisabled(pm, packageName);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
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
        // Never returns null. A missing or unusable custom launcher, or any error, yields this
        // app's LauncherMainActivity. Resolving a custom launcher also re-enables it.
        try {
            String customPkg = getCustomLauncherPackageFromPolicy();
            if (StringUtils.isNotEmpty(customPkg) && isPackageInstalled(customPkg)) {
                ComponentName resolved = resolveHomeLauncherComponentForPackage(customPkg);
                if (resolved != null) {
                    return resolved;
                }
                log.warn("customLauncherPackage set but no HOME activity found for: {}", customPkg);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
        return new ComponentName(appContext.getPackageName(), LauncherMainActivity.class.getCanonicalName());
    }

    // Stores the current default in def_launcher unless it already belongs to this app, so a
    // repeated call does not overwrite the original with the kiosk's own component.
    private void setDefaultLauncherSystem() throws Exception {
        String res = PackageTools.getDefaultLauncherCompName(appContext);
        log.debug("setDefaultLauncherSystem, store default launcher: " + res);
        if (!StringUtils.startsWith(res, appContext.getPackageName())) {
            PreferenceManager.getDefaultSharedPreferences(appContext).edit().putString("def_launcher", res).commit();
        }
        ComponentName comp = getEffectiveHomeComponent();
        SCManagerClient.get().setDefaultLauncher(comp.flattenToString());
    }

    // Device-owner route: removes the persistent HOME preferences of the effective package and of
    // this app and, when a default was saved, re-adds it as persistent preferred. On failure only
    // this app's preference is cleared.
    private void clearDefaultLauncher() throws Exception {
        if (isSystemSetDefLauncher()) {
            clearDefaultLauncherSystem();
        } else {
            try {
                ComponentName comp = getEffectiveHomeComponent();
                DeviceAdminTools.clearPackagePersistentPreferredActivities(appContext, comp.getPackageName());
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
                DeviceAdminTools.clearPackagePersistentPreferredActivities(appContext, appContext.getPackageName());
            }
        }
    }

    // Disables this app's launcher activity when it was the home component, then re-enables and
    // restores the launcher stored in def_launcher. An empty def_launcher restores nothing.
    private void clearDefaultLauncherSystem() throws Exception {
        String res = PreferenceManager.getDefaultSharedPreferences(appContext).getString("def_launcher", "");
        try {
            ComponentName effectivePkg = getEffectiveHomeComponent();
            if (StringUtils.equalsIgnoreCase(effectivePkg.getPackageName(), appContext.getPackageName())) {
                log.debug("clearDefaultLauncherSystem, restoring default launcher: " + res);
                enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
            }
        } catch (Exception ex) {
            log.error("", ex);
            try {
                enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
            } catch (Exception ex2) {
                log.error("", ex2);
            }
        }
        if (StringUtils.isNotEmpty(res)) {
            // The saved launcher's package is enabled before it is set as default.
            String pkt = getPackageFromCompClass(res);
            if (StringUtils.isNotEmpty(pkt))
            {
                ProcessTools.enablePackage(appContext, pkt, true);
            }
            SCManagerClient.get().setDefaultLauncher(res);
        }
    }

    // Stores the current HOME as "pkg/class" in backup_launcher, using the OEM defaults instead
    // when the current HOME is the ignored OEM launcher. Example: OEM prefs "p" and "c" store
    // "p/c"; empty prefs store "/".
    private void saveBackupLauncher() {
        try {
            PackageManager pm = appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            ResolveInfo defaultHomeActResolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (defaultHomeActResolveInfo != null) {
                String launcher = PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package_to_ignore", "");
                launcher = StringUtils.equalsIgnoreCase(defaultHomeActResolveInfo.activityInfo.packageName, launcher) ? PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_package", "") + "/" + PreferenceManager.getDefaultSharedPreferences(appContext).getString("oem_default_launcher_class", "") : defaultHomeActResolveInfo.activityInfo.packageName + "/" + defaultHomeActResolveInfo.activityInfo.name;
                ConfigManager.get().putString(appContext, "backup_launcher", launcher);
            }
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    // Reverses disableLaunchers when launchers are managed. Device-owner and system paths first
    // undo the default-launcher change; the system path stops there, and the others stop if no
    // list was saved. A null list uses backup_launcher or, on Knox, a fixed launcher package.
    // Otherwise either only the saved default or every saved launcher is re-enabled.
    public void enableLaunchers() throws Exception {
        if (isDisableLaunchers(appContext))
        {
            List<PackageMetaData> launchers = loadLaunchers();
            boolean fallbackDisabled = ConfigManager.get().getBoolean(appContext, "launchers_disabled_by_fallthrough", false);
            if (ProcessTools.deviceOwner || useSecondaryDeviceOwner() || isSystemSetDefLauncher()) {
                clearDefaultLauncher();
                if (isSystemSetDefLauncher()) {
                    return;
                }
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
                        ProcessTools.enablePackage(appContext, launcher, true);
                    }
                } else if (ProcessTools.knox) {
                    ProcessTools.enablePackage(appContext, "com.sec.android.app.launcher", true);
                }
            } else {
                String des = ConfigManager.get().getString(appContext, "saved_default_launcher_package", "");
                String cls = ConfigManager.get().getString(appContext, "saved_default_launcher_class", "");
                // Example: saved default com.a/.Home, not Knox, no fallthrough and the
                // pass-through adapter: only com.a/.Home is re-enabled. With the fallthrough flag
                // set, every saved launcher is.
                Boolean tmpFlag = StringUtils.isNotEmpty(des) && StringUtils.isNotEmpty(cls) && !ProcessTools.knox;
                Boolean status = getiPolicyOEMAdapter().checkEnableOnlyDefault(tmpFlag);
                if (fallbackDisabled) status = false;
                // enable launchers by policy
                for (PackageMetaData launcher : launchers) {
                    if (status) {
                        // only the saved default launcher is enabled
                        if (StringUtils.equalsIgnoreCase(des, launcher.getPackageName()) && StringUtils.equalsIgnoreCase(cls, launcher.getClassName())) {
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
                    // On Knox the saved launcher is also set as default through Knox.
                    KnoxManager.get().setDefaultLauncher(des, cls);
                }
                // Reset fallback flag after re-enabling
                if (fallbackDisabled) {
                    ConfigManager.get().putBoolean(appContext, "launchers_disabled_by_fallthrough", false);
                }
            }
        }
    }

    // "pkg/class" gives "pkg", a string without "/" is returned whole, and empty input gives "".
    private String getPackageFromCompClass(String compStr) {
        if (StringUtils.isNotEmpty(compStr)) {
            try {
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

    // True when the watchdog would persist the boot package: white-list rule, a boot package set,
    // and the persist conditions met, which also excludes the boot-persist delay.
    public boolean isPersistBootLauncher() {
        return AppsRule.equalsIgnoreCase("BLOCK_TYPE_WHITE") && currPolicyData.getAppWhiteList().hasBootPackage() && isPersistPackageByConditions();
    }

    
    // Picks the "local" policy, else the first stored one, else a fresh policy with both blocking
    // types none and id "local". It then drops empty URLs, gives the filter manager the new rules,
    // reloads the kiosk flag, caches the CMS URL in cache_cms_url, and fires onPolicyChanged,
    // which starts the full apply through init's observer.
    public void loadPolicyDataFromStorage(String fromStr) {
        try {
            log.debug("loadPolicyDataFromStorage from " + fromStr);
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
            onPolicyChanged.notifyObservers();
            log.debug("[DEBUG-TEMP] end loadPolicyDataFromStorage " + fromStr);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    // Empty when there is no policy, no CMS sub-category, or an error.
    public String getCmsUrl() {
        String cmsUrl = "";
        try {
            if (LauncherManager.get().currPolicyData != null && LauncherManager.get().hasCategoryCMS()) {
                cmsUrl = LauncherManager.get().currPolicyData.getPolicySubCatagoryURL().getUrl();
            }
        } catch (Exception e) {
            log.error("Failed get cms url, reason: " + e);
            cmsUrl = "";
        }
        return cmsUrl;
    }

    public synchronized void setPausePersistBootLockApp(boolean enable) {
        isPausePersistBootLockApp.set(enable);
    }

    // Updates only the in-memory flag; changeKioskState writes both the flag and the preference.
    private synchronized void setKioskStateFromPref() {
        is_kiosk_on.set(ConfigManager.get().getBoolean(appContext, "is_kiosk_on", false));
    }
    
    // Also clears resume_kiosk_after_boot, so the kiosk does not come back after a reboot.
    public void stopKiosk() {
        stopKiosk(false);
    }

    /**
     * Stop the kiosk.
     *
     * @param isSkipPermission true to keep the original resume value (don't touch it),
     *                         false to set the resume value to false.
     */
    public void stopKiosk(boolean isSkipPermission) {
        boolean lock = false;
        if (!isSkipPermission) {
            ConfigManager.get().putBoolean(appContext, "resume_kiosk_after_boot", false);
        }
        try {
            try {
                // Under the lock, the generation bump invalidates every boot-package check started
                // so far and the pending retry is removed, so no earlier apply can launch after
                // this point.
                lock = lockBootLaunch("stopKiosk");
                // Bump the apply generation and drop any pending boot-package retry — a queued launch must not fire once the kiosk is going down.
                kioskApplyGeneration.incrementAndGet();
                startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
            } finally {
                unlockBootLaunch(lock);
            }

            // The flag goes off before the launcher and policy steps, so the watchdog and
            // handlePolicyChange already see the kiosk as off.
            changeKioskState(false);

            // Only touch the launchers when the other launchers are to be disabled.
            if (!ProcessTools.deviceOwner && !useSecondaryDeviceOwner() && isDisableLaunchers(appContext)) {
                // Paths without a device owner restore the launchers here. Device owners do it
                // below, after handleDeviceOwnerPolicyChange has re-enabled the apps.
                stopKioskLauncher();

            }
            // Compliance checks are stopped only when not running in multi-kiosk mode.
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                boolean isMultiKiosk = preferences.getBoolean("multi_kiosk", false);
                if (!isMultiKiosk)
                    PolicyComplianceHandler.get().stopComplianceCheck();
            } catch (SecurityException e) {
                log.error(e.getMessage());
            } catch (Exception e) {
                log.error("", e);
            }

            // Runs the kiosk-off branch of the privilege paths: browsers, web rules, app blocking
            // and user creation.
            handlePolicyChange();
            if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                try {
                    handleDeviceOwnerPolicyChange();
                } catch (Exception e) {
                    log.error("", e);
                }
                if (isDisableLaunchers(appContext)) {
                    stopKioskLauncher();
                }
            }
            
            stopVolumeListener();
        } catch (Exception e) {
            log.error("", e);
        } finally {
            // Takes the lock again even after a failure above. On the main thread it may continue
            // without the lock after 2 s.
            lock = lockBootLaunch("stopKiosk (finally)");
            try {
                // Drop any boot-package retry that is still queued, also when the block above failed.
                try {
                    startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
                } catch (Exception e) {
                    log.error("startupAppRetryHandler.removeCallbacks failed", e);
                }
                // Reset for whatever kiosk-launcher start happens next.
                LauncherMainActivity.isFirstLaunch.set(true);
                // Invalidate any relaunch a concurrent startKiosk queued just before this stopKiosk ran.
                kioskApplyGeneration.incrementAndGet();
            } finally {
                unlockBootLaunch(lock);
            }
        }
        // Observers are notified after all cleanup, including when part of it failed.
        onStopPolicy.notifyObservers();
    }

    /**
     * Whether the other launchers are to be disabled: never on a Day-dream headset,
     * otherwise as the {@code is_disable_launchers} preference says (default true).
     */
    private boolean isDisableLaunchers(android.content.Context ctx) {
        boolean prefValue = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("is_disable_launchers", true);
        return !DayDreamHelper.get().isDayDreamHeadset(ctx) && prefValue;
    }

    // Writes the preference, then the memory flag. This monitor is shared with
    // setKioskStateFromPref, so a reload cannot interleave with a change.
    private synchronized void changeKioskState(boolean newState) {
        ConfigManager.get().putBoolean(appContext, "is_kiosk_on", newState);
        is_kiosk_on.set(newState);
    }

    // Broadcasts stop_kiosk to receivers holding the INTERNET permission, restores the other
    // launchers, and disables this app's launcher activity when it was HOME. Unless an MDM policy
    // refresh is pending, it then opens HOME on a background task, with a broadcast before and
    // after.
    private void stopKioskLauncher() {
        this.appContext.sendBroadcast(new Intent("stop_kiosk"), "android.permission.INTERNET");
        synchronized (lockKioskLauncherToggle) {
            try {
                // disable the white list kiosk
                enableLaunchers();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // Disable LauncherMainActivity only when this app is the effective home component.
        try {
            if (StringUtils.equalsIgnoreCase(getEffectiveHomeComponent().getPackageName(), this.appContext.getPackageName())) {
                this.enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // is_policy_refresh_pending defaults to true, so for TYPE_REMOTE_MDM HOME is not opened
        // until something writes it false.
        boolean isPolicyRefreshPending = ConfigManager.get().getBoolean(this.appContext, "is_policy_refresh_pending", true);
        if (kioskType.equalsIgnoreCase("TYPE_REMOTE_MDM") && isPolicyRefreshPending) {
            //don't open home screen in mdm case if isPolicyRefreshPending
        } else {
            // The 1 s sleep runs on the background task, not on the caller's thread.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Re-signal right before the HOME intent.
                        LauncherManager.this.appContext.sendBroadcast(new Intent("stop_kiosk"), "android.permission.INTERNET");
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        if (OEMHelper.get().getPrefOrPropBool(LauncherManager.this.appContext, "skip_start_activity_on_stop_kiosk", false)) {
                            log.debug("skip_start_activity_on_stop_kiosk is true, skip starting home activity");
                        } else {
                            LauncherManager.this.appContext.startActivity(homeIntent);
                        }
                        Thread.sleep(1000);
                        // Second re-signal 1 s after the HOME intent.
                        LauncherManager.this.appContext.sendBroadcast(new Intent("stop_kiosk"), "android.permission.INTERNET");

                    } catch (Exception e) {
                        log.error("", e);
                    }

                    return null;
                }
            }.execute();

        }
        try {
            onKioskLauncherStopped.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    // isClassName true treats the name as an activity class of this app and changes only that
    // component, without killing the app. false passes a package name to ProcessTools. Component
    // errors are logged, not thrown.
    protected void enablePackage(String pckName, boolean isEnable, boolean isClassName) throws Exception {
        if (isClassName) {
            try {
                final ComponentName actComp = new ComponentName(this.appContext, pckName);
                this.appContext.getPackageManager().setComponentEnabledSetting(actComp,
                        isEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            ProcessTools.enablePackage(this.appContext, pckName, isEnable);
        }

    }

    // Applies kiosk mode. Under the boot-launch lock it notes whether the first launch was already
    // used, bumps the apply generation and drops a queued retry. It then rebuilds the sets, turns
    // the kiosk on, starts the kiosk launcher for white list (or restores the launchers
    // otherwise), runs handlePolicyChange, sets the volume listener, unpauses the boot lock and,
    // on a re-apply, relaunches the boot package.
    public void startKiosk() {

        try {
            boolean lock = lockBootLaunch("startKiosk");
            final boolean firstLaunch;
            final boolean firstLaunchNoted;
            final int generation;
            try {
                // Capture the first-launch state before this apply; a false value means the boot package was already launched once.
                firstLaunch = LauncherMainActivity.isFirstLaunch.get();
                firstLaunchNoted = !firstLaunch;
                generation = kioskApplyGeneration.incrementAndGet();
                // Drop a boot-package retry queued by the previous apply.
                startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
            } finally {
                unlockBootLaunch(lock);
            }
            // Read once, so the launcher choice, volume listener and relaunch all use the same
            // value even if the policy is swapped during the apply.
            final String blockingType = currentBlockingType();
            log.debug("startKiosk (first-launch already consumed: " + firstLaunchNoted + ", generation " + generation + ", blocking type " + blockingType + ")");

            // Device owners switch the flag on before the rebuild, so
            // refreshAppsCollectionDeviceOwner takes its kiosk-on branch in this rebuild. Other
            // paths rebuild with the previous state and apply again through handlePolicyChange.
            if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                changeKioskState(true);
            } 
            try {
                this.refreshPackagesSerachCollection("startKiosk");
            } catch (Exception e) {
                log.error("", e);
            }

            changeKioskState(true);

            // A failure of the kiosk-launcher start/stop must not skip the policy apply below.
            boolean kioskLauncherStarted = false;
            try {
                if ("BLOCK_TYPE_WHITE".equalsIgnoreCase(blockingType)) {
                    startKioskLauncher(firstLaunch, generation);
                    kioskLauncherStarted = true;
                } else {
                    stopKioskLauncher();
                    kioskLauncherStarted = true;
                }
            } catch (Exception e) {
                log.error("startKiosk: kiosk launcher start/stop failed (first-launch already consumed: " + firstLaunchNoted + ", blocking type " + blockingType + "), continuing with the policy apply without the boot-package relaunch", e);
            }

            handlePolicyChange();
            if (!"BLOCK_TYPE_BLACK".equalsIgnoreCase(blockingType)) {
                this.startVolumeListener();
            } else {
                this.stopVolumeListener();
            }
            // Undoes a pause set by the boot menu or the volume gesture, so the watchdog resumes
            // persisting after the apply.
            this.setPausePersistBootLockApp(false);
            // Relaunch the boot package only after a successful kiosk-launcher start/stop.
            if (kioskLauncherStarted) {
                relaunchBootPackageAfterKioskRestart(firstLaunchNoted, generation);
            }
        } catch (Exception e) {
            log.error("", e);
        } 
    }

    /**
     * After a kiosk re-apply while the first launch was already consumed, launches the whitelisted
     * boot package once the kiosk launcher is in front.
     * <p>
     * Runs only for BLOCK_TYPE_WHITE with a boot package set, launchers disabled and neither a CMS
     * nor a stream category. It is skipped when the {@code kiosk_relaunch_boot_pkg_on_reapply}
     * preference is off, when the kiosk was stopped, or when the {@code generation} of this apply
     * was superseded in the meantime.
     */
    private void relaunchBootPackageAfterKioskRestart(boolean firstLaunchNoted, int generation) {
        // firstLaunchNoted is true only when the first launch had already been used before this
        // apply, which makes this a re-apply.
        try {
            if (!firstLaunchNoted
                    || !currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")
                    || this.hasCategoryCMS() || this.hasCategoryStream()) {
                return;
            }
            if (!currPolicyData.getAppWhiteList().hasBootPackage() || StringUtils.isEmpty(currPolicyData.getAppWhiteList().getBootPackage())) {
                return;
            }
            if (!isDisableLaunchers(this.appContext)) {
                return;
            }
            boolean relaunchEnabled = PreferenceManager.getDefaultSharedPreferences(this.appContext).getBoolean("kiosk_relaunch_boot_pkg_on_reapply", true);
            if (!relaunchEnabled) {
                log.debug("VDEV-14988: boot-package re-launch disabled by kiosk_relaunch_boot_pkg_on_reapply");
                // Restore the first-launch flag unless a later apply or stop has happened meanwhile.
                boolean lock = lockBootLaunch("relaunch (switched off)");
                try {
                    // Only the latest apply may re-arm the flag; a newer start or a stop now owns
                    // it.
                    if (kioskApplyGeneration.get() == generation) {
                        LauncherMainActivity.isFirstLaunch.set(true);
                    }
                } finally {
                    unlockBootLaunch(lock);
                }
                return;
            }
            // The kiosk was stopped during this apply.
            if (!is_kiosk_on.get()) {
                log.debug("VDEV-14988: kiosk was stopped during this apply — not launching the boot package");
                return;
            }
            // isFirstLaunch is cleared under the lock before the wait, so a parallel first-launch
            // check cannot also launch the boot package. checkIfNeedToStartStartupApp re-arms it
            // if this launch fails.
            final boolean lock = lockBootLaunch("relaunch");
            try {
                // The captured generation must still be current, checked under the lock.
                int currentGeneration = kioskApplyGeneration.get();
                if (currentGeneration != generation) {
                    log.debug("VDEV-15903: apply generation {} superseded before the relaunch (now {}) — not launching the boot package", generation, kioskApplyGeneration.get());
                    return;
                }
                LauncherMainActivity.isFirstLaunch.set(false);
            } finally {
                unlockBootLaunch(lock);
            }
            // The wait below lasts up to 2.5 s on a background thread. On the main thread it
            // returns "" at once, and the launch goes ahead.
            String bootPackage = currPolicyData.getAppWhiteList().getBootPackage();
            // Wait (bounded) for the kiosk launcher or the boot package to be in the foreground.
            String inFront = waitForKioskLauncherInFront(2500L, bootPackage);
            if (kioskApplyGeneration.get() != generation || !is_kiosk_on.get()) {
                log.debug("VDEV-15903: apply generation {} superseded while waiting for the launcher (now {}, kiosk on: {}) — not launching the boot package", generation, kioskApplyGeneration.get(), is_kiosk_on.get());
                return;
            }
            if (StringUtils.equalsIgnoreCase(inFront, bootPackage)) {
                log.debug("VDEV-15903: boot package {} is already in front (persist watchdog) — not launching it again", bootPackage);
                return;
            }
            log.debug("VDEV-14988: kiosk re-applied while already active — launching the boot package {} (foreground now: '{}')", bootPackage, inFront);
            if (!checkIfNeedToStartStartupApp(false, generation)) {
                log.warn("VDEV-14988: boot package {} was not launched now (deferred, or not launchable) — leaving the first-launch flag armed so the launcher or the delay retry can launch it", currPolicyData.getAppWhiteList().getBootPackage());
            }
        } catch (Exception e) {
            log.error("VDEV-14988: could not launch the boot package after a kiosk re-apply", e);
        }
    }

    /**
     * Takes {@link #bootLaunchLock}. Off the main thread it waits for the lock; on the main thread it
     * waits at most 2 s and otherwise logs an error and goes on without it. Returns {@code true} iff
     * the lock was taken, so {@link #unlockBootLaunch} only releases what this thread acquired.
     */
    private boolean lockBootLaunch(String caller) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            bootLaunchLock.lock();
            return true;
        }
        try {
            if (bootLaunchLock.tryLock(2000, TimeUnit.MILLISECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            // The interrupt status is restored and the caller continues without the lock.
            Thread.currentThread().interrupt();
        }
        log.error("{}: the boot-package launch lock is still held after {} ms (a launch on another thread is stuck), continuing without it on the main thread", caller, 2000L);
        return false;
    }

    /** Releases {@link #bootLaunchLock} only if {@link #lockBootLaunch} actually acquired it. */
    private void unlockBootLaunch(boolean acquired) {
        if (acquired) {
            bootLaunchLock.unlock();
        }
    }

    /** Current whitelist blocking type, or "" when it cannot be read. */
    private String currentBlockingType() {
        try {
            if (currPolicyData != null && currPolicyData.getAppWhiteList() != null) {
                return StringUtils.defaultString(currPolicyData.getAppWhiteList().getBlockingType());
            }
        } catch (Exception e) {
            log.error("could not read the policy blocking type", e);
        }
        return "";
    }

    /**
     * Polls every 250 ms, for at most {@code maxWaitMillis}, until the kiosk launcher or the boot
     * package is in the foreground; an empty foreground package only means "not yet". Returns the
     * package found in front, otherwise the last observed foreground package or "". Returns ""
     * right away on the main thread.
     */
    private String waitForKioskLauncherInFront(long maxWaitMillis, String bootPackage) {
        String lastObserved = "";
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Never block the main thread.
                return lastObserved;
            }
            // The target is the effective home component's package, which is the policy's custom
            // launcher when one is set and usable.
            String kioskLauncherPackage = getEffectiveHomeComponent().getPackageName();
            // uptimeMillis does not advance during deep sleep, so the deadline stretches while the
            // device sleeps.
            long deadline = SystemClock.uptimeMillis() + maxWaitMillis;
            while (SystemClock.uptimeMillis() < deadline) {
                String foreground = ActivityTools.getCurrentRunningPackage(appContext);
                if (StringUtils.isNotEmpty(foreground)) {
                    lastObserved = foreground;
                    if (StringUtils.equalsIgnoreCase(foreground, kioskLauncherPackage)
                            || StringUtils.equalsIgnoreCase(foreground, bootPackage)) {
                        return foreground;
                    }
                }
                Thread.sleep(250);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("waitForKioskLauncherInFront: could not read the foreground package (last seen '" + lastObserved + "', boot package " + bootPackage + ")", e);
        }
        return lastObserved;
    }

    /**
     * Transition to the LauncherMainActivity (the kiosk-launcher path). When the other launchers
     * are not to be disabled, only the startup app check runs.
     */
    private void startKioskLauncher(boolean firstLaunch, int generation) {
        // With launchers left alone, no launcher is brought forward, so the boot-package check
        // runs directly for this generation.
        if (!isDisableLaunchers(this.appContext)) {
            this.checkIfNeedToStartStartupApp(firstLaunch, generation);
            return;
        }
        log.debug("startKioskLauncher");
        try {
            // disable not white list launchers
            disableLaunchers();
        } catch (Exception e) {
            log.error("", e);
        }
        bringKioskLauncherToFront();
    }

    /**
     * Enables LauncherMainActivity (when this app is the effective home component) and brings the
     * home activity to the foreground.
     */
    private void bringKioskLauncherToFront() {
        try {
            if (StringUtils.equalsIgnoreCase(getEffectiveHomeComponent().getPackageName(), this.appContext.getPackageName())) {
                this.enablePackage(LauncherMainActivity.class.getCanonicalName(), true, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            onPreStartLauncherActivity.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }
        // The HOME intent resolves to whatever is default after disableLaunchers. The class_call
        // extra marks this start as coming from this class.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("class_call", "LauncherManager");
        this.appContext.startActivity(intent);
        // The system path also clears the recent-apps list.
        if (ProcessTools.system) {
            SCManagerClient.get().removeRecents();
        }
    }

    /**
     * Boot re-assert — runs up to 12 checks at 5 s intervals on a daemon thread, stopping as soon as
     * {@link #reassertKioskLauncherCheck()} returns false.
     */
    private void reassertKioskLauncherAfterBoot() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Window of (12-1) × 5 s = 55 s after the first check.
                for (int i = 0; i < 12; i++) {
                    if (i > 0) {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                    if (!reassertKioskLauncherCheck()) {
                        // Stop condition met.
                        break;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.setName("reassert kiosk launcher after boot");
        t.start();
    }

    /**
     * One pass of the post-boot reassert. When the kiosk is on, whitelist blocking is active, the
     * launchers are to be disabled and no system default launcher is set, it reasserts the kiosk
     * launcher if a foreign launcher owns HOME or is in the foreground.
     *
     * @return true to schedule another pass, false to stop.
     */
    private boolean reassertKioskLauncherCheck() {
        try {
            // Reads the stored preference; a stop writes it first, so the loop ends once the kiosk
            // is stopped.
            if (!ConfigManager.get().getBoolean(this.appContext, "is_kiosk_on", false)) {
                return false;
            }
            if (currPolicyData == null || currPolicyData.getAppWhiteList() == null
                    || !"BLOCK_TYPE_WHITE".equalsIgnoreCase(currPolicyData.getAppWhiteList().getBlockingType())) {
                return false;
            }
            if (!isDisableLaunchers(this.appContext)) {
                return false;
            }
            if (isSystemSetDefLauncher()) {
                return false;
            }
            // A foreign launcher owning HOME gets a full kiosk-launcher start, which disables
            // launchers and then comes to the front. A launcher that is merely in front only gets
            // the kiosk launcher brought forward.
            boolean foreignOwnsHOME = isForeignLauncherOwningHome();
            String foregroundLauncher = getForegroundLauncherPackage();
            if (!foreignOwnsHOME && StringUtils.isEmpty(foregroundLauncher)) {
                // Nothing to reassert on this pass.
                return true;
            }
            synchronized (lockKioskLauncherToggle) {
                // Re-check under the lock that the kiosk is still on.
                if (!ConfigManager.get().getBoolean(this.appContext, "is_kiosk_on", false)) {
                    return false;
                }
                String homePackage = resolveHomePackageName();
                log.warn("reassertKioskLauncherAfterBoot: home launcher is '{}', foreground launcher is '{}', kiosk expects '{}', reasserting", homePackage, foregroundLauncher, getEffectiveHomeComponent().getPackageName());
                if (foreignOwnsHOME) {
                    // isDisableLaunchers was checked true above, so startKioskLauncher takes its
                    // disabling branch and the arguments do not start a boot-package check.
                    startKioskLauncher(true, kioskApplyGeneration.get());
                } else {
                    this.bringKioskLauncherToFront();
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return true;
    }

    /**
     * The package currently in the foreground when it is one of {@link #getLaunchers()} and not the
     * effective home component's package; "" otherwise or on failure.
     */
    private String getForegroundLauncherPackage() {
        String foreground = "";
        try {
            foreground = ActivityTools.getCurrentRunningPackage(this.appContext);
            if (StringUtils.isEmpty(foreground) || StringUtils.equalsIgnoreCase(foreground, getEffectiveHomeComponent().getPackageName())) {
                return "";
            }
            List<PackageMetaData> launchers = getLaunchers();
            if (launchers == null) {
                return "";
            }
            for (PackageMetaData launcher : launchers) {
                if (StringUtils.equalsIgnoreCase(launcher.getPackageName(), foreground)) {
                    return foreground;
                }
            }
        } catch (Exception e) {
            log.error("getForegroundLauncherPackage failed", e);
        }
        return "";
    }

	// Detects a volume-key gesture (down, up, down, up within the time threshold) and opens the
	// kiosk menu. The key direction is inferred from changes in the music stream volume, so
	// presses that do not change it, for example at minimum or maximum volume, are not seen.
	private class VolumeChangeReceiver extends BroadcastReceiver {

		private Context context;
		private AudioManager audioManager;
		/**
		 * Last seen music volume. Each broadcast compares against it to tell up from down.
		 */
		private int previousVolume;
		private final int DOWN = 0;
		private final int UP = 1;
		/**
		 * Maximum gap in ms between presses before the pattern restarts. Read from the
		 * volume_threshold preference, default 4000.
		 */
		private int THRESHOLD;
		/**
		 * Time of the last recorded press, or -1 when none is pending.
		 */
		private long prevTimestamp = -1;
		/**
		 * Recent press directions. Only tasks on volumeExecutor touch it, so it needs no lock.
		 */
		private List<Integer> pattern = new ArrayList<>();
		
		// Single-threaded executor to handle volume checks asynchronously
		private ExecutorService volumeExecutor = Executors.newSingleThreadExecutor();

		public VolumeChangeReceiver(Context context) {
			this.context = context;
			init();
		}

		/**
		 * The stream volume and threshold are read once. If the audio service lookup fails,
		 * audioManager stays null and later broadcasts fail inside onReceive's catch.
		 */
		private void init() {
			try {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				THRESHOLD = pref.getInt("volume_threshold", 4000);
			} catch (Exception e) {
				log.error("", e);
			}

		}

		/**
		 * Changes on other streams arrive with the same action. Only the music stream is compared,
		 * so they produce no press.
		 */
		public void onReceive(Context context, Intent intent) {
			if (StringUtils.equalsIgnoreCase(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
				try {
					handleVolumeChange();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		/**
		 * Handles volume change events. Compares current and previous volume to determine direction (UP/DOWN),
		 * then asynchronously processes the volume press to avoid blocking the main thread.
		 */
		private void handleVolumeChange() {
			// Ignored while the boot lock is paused, which the gesture itself sets when it opens
			// the panel.
			if (!isPausePersistBootLockApp.get()) {
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int preKey;
				if (currentVolume > previousVolume) {
					log.debug("click volume " + "UP");
					preKey = UP;
				} else if (currentVolume < previousVolume) {
					log.debug("click volume " + "down");
					preKey = DOWN;
				} else {
					preKey = -1;
				}
				previousVolume = currentVolume;
				// An unchanged volume yields no press. The pattern work goes to the executor, so
				// onReceive returns quickly.
				if (preKey >= 0) {
					int finalPreKey = preKey;
					volumeExecutor.execute(() -> {
						addSignOrClear(finalPreKey);
						new VolumeCheckRunnable().run();
					});
				}
			}
		}

		/**
		 * On a match the pattern resets and the menu is requested under lockPersistLaunch, the
		 * lock the watchdog holds for its relaunch decision. With boot persistence on, persistence
		 * is paused first and the launcher activity opened directly, so the watchdog cannot
		 * relaunch the boot package in between. Otherwise onShowPasswordEvent fires.
		 */
		private class VolumeCheckRunnable implements Runnable {
			public void run() {
				if (checkEqualPattern()) {
					pattern.clear();
					synchronized (lockPersistLaunch) {
						prevTimestamp = -1;
						setNeedShowPassword(true);
					
						if (isPersistBootLauncher()) {
							setPausePersistBootLockApp(true);
							
							try {
								Intent panelIntent = new Intent(context, LauncherMainActivity.class);
								panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ActivityTools.startActivityFromService(false, context, LauncherMainActivity.class.getCanonicalName(), panelIntent);
							} catch (Exception e) {
								log.error("Error launch: " + e);
							}
						}
						else {
							onShowPasswordEvent.notifyObservers();
						}
					}
				}
			}
		}

		/**
		 * Stops accepting new volume work; tasks already queued still run.
		 */
		public void release() {
			if (volumeExecutor != null) {
				volumeExecutor.shutdown();
			}
		}

		/**
		 * Matches exactly four presses in the order down, up, down, up.
		 */
		private boolean checkEqualPattern() {
			final int size = 4;
			if (pattern.size() == size) {

				List<Integer> correctPattern = Arrays.asList(DOWN, UP, DOWN, UP);
				if (pattern.equals(correctPattern)) {

					return true;
				}

			}

			return false;
		}

        /**
         * A repeat of the last direction clears the pattern, keeping a repeated DOWN as a new
         * start and dropping a repeated UP. A gap of THRESHOLD ms or more, or four stored presses,
         * restarts with this press; otherwise the press is appended. With 4000 ms: DOWN, UP, DOWN,
         * UP one second apart matches; DOWN, DOWN leaves [DOWN]; DOWN then UP 5 s later leaves
         * [UP].
         */
        private void addSignOrClear(final int sign) {

            long curTimestamp = System.currentTimeMillis();
      
            boolean clear = false;

            if (!pattern.isEmpty()) {

                int finalPreKey = pattern.get(pattern.size() - 1);

                if (finalPreKey == sign) { // continuous same key

                    clear = true;
                }
            }

            if (clear) {
                pattern.clear();

                if (UP == sign) {
                    
                    prevTimestamp = -1;
                } else { // DOWN == sign

                    pattern.add(sign);
                    prevTimestamp = curTimestamp;
                }
            } else if (prevTimestamp >= 0
            		&& curTimestamp - prevTimestamp >= THRESHOLD
             || (pattern.size() >= 4)) {
                
                pattern.clear();
                pattern.add(sign);
                prevTimestamp = curTimestamp;
            } else {

                pattern.add(sign);
                prevTimestamp = curTimestamp;
            }
        }
		
		
	}

	// The package currently registered as the device HOME, or "" when it cannot be read.
	private String resolveHomePackageName() {
		try {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			// With no default set, MATCH_DEFAULT_ONLY resolves to the chooser in the "android"
			// package. That value is returned as is, and isForeignLauncherOwningHome counts it as
			// foreign.
			ResolveInfo resolveInfo = appContext.getPackageManager()
					.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				return resolveInfo.activityInfo.packageName;
			}
		} catch (Exception e) {
			log.error("resolveHomePackageName failed", e);
		}
		return "";
	}

	/**
	 * True when another app owns the HOME role, i.e. the current home package is neither this app
	 * nor the effective home component. False when this app or the effective launcher is home,
	 * or when the home package cannot be read.
	 */
	private boolean isForeignLauncherOwningHome() {
		try {
			String home = resolveHomePackageName();
			if (StringUtils.isEmpty(home) || StringUtils.equalsIgnoreCase(home, appContext.getPackageName())) {
				return false;
			}
			// Compare against the effective launcher package rather than a fixed one.
			return !StringUtils.equalsIgnoreCase(home, getEffectiveHomeComponent().getPackageName());
		} catch (Exception e) {
			log.error("isForeignLauncherOwningHome: could not read the current home launcher", e);
			return false;
		}
	}

	// The launch decision runs under bootLaunchLock, so it cannot interleave with startKiosk,
	// stopKiosk or the relaunch bookkeeping. Returns true only when the boot package was launched.
	private boolean checkIfNeedToStartStartupApp(boolean fromFirstLaunch, int applyGeneration) {
		boolean lockAcquired = lockBootLaunch("checkIfNeedToStartStartupApp");
		try {
			return checkIfNeedToStartStartupAppLocked(fromFirstLaunch, applyGeneration);
		} finally {
			unlockBootLaunch(lockAcquired);
		}
	}

	// Checks in order: superseded generation, the boot-persist delay (deferred to the main
	// handler), the one-shot first-launch flag, a launchable boot package, and a final generation
	// and kiosk-state check. Example: delay 60000 ms at elapsedRealtime 45000 posts the retry
	// 15100 ms later.
	private boolean checkIfNeedToStartStartupAppLocked(boolean fromFirstLaunch, int applyGeneration) {
		boolean launched = false;
		boolean firstLaunchConsumed = false;
		try {
			log.debug("checkIfNeedToStartStartupApp");
			// A newer apply run superseded the one this pass was started for.
			if (kioskApplyGeneration.get() != applyGeneration) {
				log.info("checkIfNeedToStartStartupApp: apply generation {} superseded (now {}), not launching",
						applyGeneration, kioskApplyGeneration.get());
				return false;
			}
			// Boot persist delay still running: re-run this check via startupAppRetryRunnable once it ends.
			if (isBootPersistDelayActive()) {
				long remainingMs = getBootPersistDelayRemainingMs();
				log.info("checkIfNeedToStartStartupApp: deferring, boot persist delay active (remaining={}ms)", remainingMs);
				// Only one retry is pending at a time. A later deferral replaces the earlier one
				// together with its generation.
				startupAppRetryGeneration = applyGeneration;
				startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
				startupAppRetryHandler.postDelayed(startupAppRetryRunnable, remainingMs + 100);
				return false;
			}

			// The first-launch trigger is a one-shot.
			if (fromFirstLaunch) {
				// getAndSet takes the one-shot atomically, so of two concurrent first-launch
				// triggers only one continues.
				if (!LauncherMainActivity.isFirstLaunch.getAndSet(false)) {
					log.info("checkIfNeedToStartStartupApp: skipping, the first-launch one-shot was already consumed");
					return false;
				}
				firstLaunchConsumed = true;
			}

			// The blocking type is not checked here; every caller reaches this only for white-list
			// policies.
			if (get().currPolicyData != null
					&& get().currPolicyData.getAppWhiteList() != null
					&& StringUtils.isNotEmpty(get().currPolicyData.getAppWhiteList().getBootPackage())) {
				String bootPkg = get().currPolicyData.getAppWhiteList().getBootPackage();
				log.debug("handleBootPkg, first launch, white, hasBootPackage " + bootPkg);
				if (StringUtils.isNotEmpty(bootPkg)) {
					appContext.getPackageManager();
					Intent intent = ActivityTools.getLaunchIntentForPackage(appContext, bootPkg, OEMHelper.get().isATV(appContext));
					if (intent == null) {
						log.warn("no launchable intent for boot package on first launch: {}", bootPkg);
						return false;
					}
					// Re-check the live generation and kiosk state right before launching.
					if (kioskApplyGeneration.get() == applyGeneration && is_kiosk_on.get()) {
						ActivityTools.startActivityFromService(false, appContext,
								intent.getClass().getCanonicalName(), intent);
						launched = true;
						LauncherMainActivity.isFirstLaunch.set(false);
						log.debug("handleBootPkg, first launch, white, hasBootPackage after start activity");
						return true;
					}
					log.info("checkIfNeedToStartStartupApp: apply generation {} superseded before the launch (now {}, kiosk on: {}), not launching {}",
							applyGeneration, kioskApplyGeneration.get(), is_kiosk_on.get(), bootPkg);
					return false;
				}
			}
			return false;

		} catch (Exception ex) {
			log.error("", ex);
			return false;
		} finally {
			// Nothing launched for the still-current generation: re-arm the first-launch trigger.
			if (!launched && (firstLaunchConsumed || !fromFirstLaunch)
					&& kioskApplyGeneration.get() == applyGeneration) {
				// Runs when nothing launched for the still-current generation. A consumed one-shot
				// is handed back, and a non-first-launch call also arms the flag, so the kiosk
				// launcher or a later retry can launch. A superseded generation leaves the flag to
				// whoever superseded it.
				LauncherMainActivity.isFirstLaunch.set(true);
			}
		}
	}

	// Lets outside callers re-send the current policy to the adapter with the live kiosk state.
	public void doPolicyRemoteSettingsBundleAdapterCheck() {
		try {
			doPolicyRemoteSettingsBundleAdapter(is_kiosk_on.get());
		} catch (Exception e) {
			log.error("", e);
		}
	}

	// False during the boot-persist delay. When the policy metadata has no is_persist_package
	// value, the lock_launcher_app preference can turn persistence on. If that preference is off,
	// or the policy has a value, the policy's isPersistPackage decides.
	private boolean isPersistPackageByConditions() {
		if (isBootPersistDelayActive()) return false;
		if (!currPolicyData.getAppWhiteList().getAppListMetaData().containsKey("is_persist_package")
				|| currPolicyData.getAppWhiteList().getAppListMetaData().get("is_persist_package")
				== null) {
			boolean isLockAppFromPref = PreferenceManager.getDefaultSharedPreferences
					(appContext).getBoolean("lock_launcher_app",
					false);
			log.debug("isLockAppFromPref = " + isLockAppFromPref);
			if (isLockAppFromPref) return true;
		}
		return currPolicyData.getAppWhiteList().isPersistPackage();
	}

	/**
	 * Initial delay, measured from boot, before the boot-persist whitelist app may be launched.
	 * The policy's app whitelist value is used when positive; otherwise the local
	 * SharedPreferences value "boot_package_initial_delay_ms" is read, clamped to 0..300000 ms.
	 * 0 means no delay.
	 */
	private long getBootPersistDelayMs() {
		long policyDelay = 0L;
		try {
			if (currPolicyData != null && currPolicyData.getAppWhiteList() != null
					&& currPolicyData.getAppWhiteList().getAppListMetaData() != null) {
				policyDelay = currPolicyData.getAppWhiteList().getBootPackageInitialDelayMs();
			}
		} catch (Exception e) {
			log.error("getBootPersistDelayMs (policy read failed)", e);
		}
		// A positive policy value wins and is not clamped.
		if (policyDelay > 0L)
			return policyDelay;
		// The preference may be stored as a long or as an int.
		long override;
		// Example: a preference stored as int 90000 makes getLong throw ClassCastException, and
		// the int retry returns 90000. A stored 400000 is clamped to 300000.
		try {
			override = PreferenceManager.getDefaultSharedPreferences(appContext)
					.getLong("boot_package_initial_delay_ms", 0L);
		} catch (ClassCastException | NullPointerException e1) {
			try {
				override = PreferenceManager.getDefaultSharedPreferences(appContext)
						.getInt("boot_package_initial_delay_ms", 0);
			} catch (Exception e2) {
				log.warn("getBootPersistDelayMs: SharedPref read failed for {} (long={}, int retry={})",
						"boot_package_initial_delay_ms", e1.getMessage(), e2.getMessage());
				override = 0L;
			}
		}
		if (override < 0L) {
			log.warn("getBootPersistDelayMs: SharedPref negative value {}, clamped to 0", override);
			return 0L;
		}
		if (override > 300000L) {
			log.warn("getBootPersistDelayMs: SharedPref value {}ms exceeds max {}ms, clamping",
					override, 300000L);
			return 300000L;
		}
		return override;
	}

	/** True while the boot-persist initial delay is still running. */
	public boolean isBootPersistDelayActive() {
		if (bootPersistDelayFinished)
			return false;
		long delayMs = getBootPersistDelayMs();
		if (delayMs <= 0L)
			return false;
		// Measured from boot through elapsedRealtime, not from kiosk start: with a 60000 ms delay,
		// a kiosk started two minutes after boot is not delayed at all. Once expired the result
		// latches, so a larger delay set later has no effect within this process.
		long elapsedMs = SystemClock.elapsedRealtime();
		if (elapsedMs >= delayMs) {
			log.info("boot persist delay expired (elapsed={}ms, delay={}ms)", elapsedMs, delayMs);
			bootPersistDelayFinished = true;
			bootPersistDelayLogged = true;
			return false;
		}
		if (!bootPersistDelayLogged) {
			log.info("boot persist delay active (elapsed={}ms, delay={}ms)", elapsedMs, delayMs);
			bootPersistDelayLogged = true;
		}
		return true;
	}

	/**
	 * Cooldown for boot package launches. The policy's app whitelist value is used when positive;
	 * otherwise the local SharedPreferences value "boot_pkg_launch_cooldown_ms" is read, clamped
	 * to 0..30000 ms.
	 */
	private long getBootPkgLaunchCooldownMs() {
		try {
			if (currPolicyData != null
					&& currPolicyData.getAppWhiteList() != null
					&& currPolicyData.getAppWhiteList().getAppListMetaData() != null) {
				long cooldownMs = currPolicyData.getAppWhiteList().getBootPkgLaunchCooldownMs();
				if (cooldownMs > 0L) {
					return cooldownMs;
				}
			}
		} catch (Exception e) {
			log.error("getBootPkgLaunchCooldownMs (policy read failed)", e);
		}
		long override;
		try {
			// Same long-then-int read as the boot delay. A negative value gives 0.
			override = PreferenceManager.getDefaultSharedPreferences(appContext)
					.getLong("boot_pkg_launch_cooldown_ms", 0L);
		} catch (ClassCastException | NullPointerException e1) {
			try {
				override = PreferenceManager.getDefaultSharedPreferences(appContext)
						.getInt("boot_pkg_launch_cooldown_ms", 0);
			} catch (Exception e2) {
				log.warn("getBootPkgLaunchCooldownMs: SharedPref read failed for {} (long={}, int retry={})",
						"boot_pkg_launch_cooldown_ms", e1.getMessage(), e2.getMessage());
				return 0L;
			}
		}
		if (override < 0L) return 0L;
		// Hard ceiling of 30 seconds.
		return Math.min(override, 30000L);
	}

	/** Remaining delay before the current boot-persist launch attempt may proceed, in milliseconds. */
	public long getBootPersistDelayRemainingMs() {
		long delayMs = getBootPersistDelayMs();
		if (delayMs <= 0L)
			return 0L;
		// Example: delay 60000 at elapsedRealtime 45000 gives 15000, and past the delay gives 0.
		// Unlike isBootPersistDelayActive, it ignores the latch.
		return Math.max(0L, delayMs - SystemClock.elapsedRealtime());
	}

	// The secure-browser grid entry is offered only for a white-list app policy combined with a
	// black-list web policy.
	private boolean isSecureBrowserEnabled() {
		if (currPolicyData == null) return false;
		if (!StringUtils.equalsIgnoreCase(currPolicyData.getAppWhiteList().getBlockingType(), "BLOCK_TYPE_WHITE"))
			return false;
		PolicySubCatagoryWeb sub = currPolicyData.getPolicySubCatagoryWeb();
		if (sub != null && sub.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) return true;
		return false;
	}

	// Returns the first grid entry for com.android.chrome, or null.
	private static AppBasicData getChromeAppBasicData(Context context,
			ArrayList<AppBasicData> addedAppList) {
		for (AppBasicData appData : addedAppList) {
			if (StringUtils.equalsIgnoreCase(appData.getPackageName(), "com.android.chrome"))
				return appData;
		}
		return null;
	}

	// Matches this app's own entry whose launch class is the secure browser's main activity.
	private static AppBasicData getSecureBrowserAppBasicData(Context context,
			ArrayList<AppBasicData> addedAppList) {
		for (AppBasicData appData : addedAppList) {
			if (StringUtils.equalsIgnoreCase(appData.getPackageName(), context.getPackageName()) &&
					StringUtils.equalsIgnoreCase(appData.getLaunchClassName(), "acr.browser.lightning.activity.MainActivity"))
				return appData;
		}
		return null;
	}

	// None and web clip both mean no URL filtering.
	private static boolean isNonLogicBlockType(String blockingType) {
		return StringUtils.equalsIgnoreCase(blockingType, "BLOCK_TYPE_NONE")
				|| StringUtils.equalsIgnoreCase(blockingType, "BLOCK_TYPE_WEBCLIP");
	}

	// States 2, 3 and 4 are the disabled states.
	private boolean isDisabledState(int status) {
		// Applied to PackageManager enabled-setting values. Enabled and default states are not in
		// this list, so packages and components in those states are left alone.
		return status == 2
				|| status == 3
				|| status == 4;
	}
}
