package com.bellalia.mdmlauncher;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

public class LauncherManager implements ILauncherManagerAdapter {

    static Logger log = LoggerFactory.getLogger(LauncherManager.class);

    public static final String HOME_TASK_TARGET_WIFI_SELECTOR = "wifi_selector";
    public static final String HOME_TASK_TARGET_BT_SELECTOR = "bt_selector";
    public static final String PREF_RELAUNCH_BOOT_PKG_ON_REAPPLY = "kiosk_relaunch_boot_pkg_on_reapply";
    public static final String PREF_PERSIST_EXEMPT_MESSAGES = "kiosk_persist_exempt_messages";

    /**
     * Polling every 250 ms over 2500 ms gives at most 10 checks.
     */
    private static final long RELAUNCH_FRONT_WAIT_MS = 2500L;
    private static final long RELAUNCH_FRONT_POLL_MS = 250L;
    private static final long BOOT_LAUNCH_LOCK_MAIN_WAIT_MS = 2000L;
    /**
     * 12 checks 5000 ms apart span one minute.
     */
    private static final int REASSERT_AFTER_BOOT_CHECKS = 12;
    private static final long REASSERT_AFTER_BOOT_INTERVAL_MS = 5000L;
    private static final long SETTINGS_GRANT_WINDOW_MS = 30000L;

    /** Sorts apps by their display name using the locale's collation rules. */
    public static final Comparator<AppBasicData> ALPHA_COMPARATOR = new Comparator<AppBasicData>() {
        // The collator takes the default locale when the class loads, so a later locale change
        // does not alter the order.
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(AppBasicData first, AppBasicData second) {
            return sCollator.compare(first.getAppName(), second.getAppName());
        }
    };

    /**
     * The holder class is loaded on the first get(), which creates the single instance lazily and
     * thread-safely through class initialisation.
     */
    public static class Holder {
        static final LauncherManager INSTANCE = new LauncherManager();
    }

    public static LauncherManager get() {
        return Holder.INSTANCE;
    }

    /**
     * Private, so the only instance comes from get().
     */
    private LauncherManager(){
    }

    IPolicyOEMAdapter iPolicyOEMAdapter;

    /**
     * Created on first call when no adapter has been set. checkEnableOnlyDefault returns its
     * argument unchanged.
     */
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

    /**
     * The adapter gets a back-reference to this manager. Passing null throws a
     * NullPointerException at the callback.
     */
    public void setiPolicyOEMAdapter(IPolicyOEMAdapter iPolicyOEMAdapter) {
        this.iPolicyOEMAdapter = iPolicyOEMAdapter;
        iPolicyOEMAdapter.setILauncherManagerAdapter(this);
    }

    /**
     * Always false without Knox. When Knox is present and the preference is unset, this defaults
     * to true.
     */
    public boolean isKnoxWebFiltering() {
        if (!ProcessTools.knox) return false;
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        return defaultPrefs.getBoolean("use_knox_web_filtering",true);
    }

    /**
     * True only when kiosk is on and the app white list uses the white blocking type
     * (case-insensitive). Any exception, such as a missing policy, yields false.
     */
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


    public String getCurrentPolicyID(){
        if ( currPolicyData == null)
            return null;

        return currPolicyData.getPolicyId();
    }

    /**
     * Counts URLs only for white or webclip web policies. Returns 0 with no policy, no web
     * subcategory, or any other blocking type.
     */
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


    public void init (Context context) {
        init(context , TYPE_REMOTE_MDM);
    }

    public void init (Context context , String kioskType ) {
        init(context , kioskType , false);
    }

    public void init (Context context , String kioskType , boolean blockPolicyLogic) {
        // Only the first call does any work. The flag is cleared before the steps below, so a
        // failure part way through still makes later calls, even with other arguments, do nothing.
        if (isFirstTime) {
            isFirstTime = false;
            appContext = context;
            ConfigManager.get().init(context);

            initUserApproveCollection();

            // The compliance handler is set up only when multi_kiosk is off. Privileged access is
            // set up only when it is on.
            if (!PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getBoolean("multi_kiosk", false)) {
                PolicyComplianceHandler.get().init(context);
            }

            URLMetaDataResolver.get().init(context);

            this.kioskType = kioskType;

            // Installed only when no converter was set. strToImage decodes a Base64 string to a
            // bitmap and returns null on failure. ImageToStr always returns null.
            if (CommonsHelper.imageConverterImpl == null){
                CommonsHelper.imageConverterImpl = new IImageConverter() {
                    @Override
                    public Object strToImage(String s) {
                        try{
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

            if(multiKioskOn) {
                PrivligeAccessInit();
            }

            // On failure the field is reset to null and init continues without package-change
            // events.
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

            installedAppMetaDatas = getInstalledAppMetaDatas();
            refreshInstalledWebUrlBasicDatas();

            // The app list and search collection are refreshed on the notifying thread.
            // handlePolicyChange and startDeviceAdmin run on a fresh thread for each change, so
            // two quick changes can overlap.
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
                                        // This has its own catch, so a failing startDeviceAdmin is
                                        // logged apart from handlePolicyChange failures.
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
            
            onPrefChanged.addObserver(new Observer() {
                @Override
                public void update(java.util.Observable observable, Object o) {
                    try{
                        // Keys are matched with contains, so any preference name that includes the
                        // substring triggers the refresh.
                        if (o instanceof String) {
                            String prefName = (String) o;
                            
                            // If the policy_always_allowed_list_from_prefs setting has changed, update packagesSearchCollection
                            if (prefName.contains("policy_always_allowed_list_from_prefs")) {
                                // The always-allowed list only matters while kiosk is on. When it
                                // is off, the change is picked up by the next policy refresh.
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


            // blockPolicyLogic skips loading the stored policy, so currPolicyData stays as it was.
            if (!blockPolicyLogic)
                loadPolicyDataFromStorage("launcher manager init");

            try {
                // resume_kiosk_after_boot is a one-shot flag. It is cleared before startKiosk
                // runs, so a throwing startKiosk does not cause a retry on the next init.
                if (ConfigManager.get().getBoolean(appContext , "resume_kiosk_after_boot" , false)){
                    ConfigManager.get().putBoolean(appContext , "is_kiosk_on",true);
                    setKioskStateFromPref();
                    ConfigManager.get().putBoolean(appContext , "resume_kiosk_after_boot" , false);
                    startKiosk();
                } else {
                    showKioskMenuAfterBoot();
                    reassertKioskLauncherAfterBoot();
                    // A null currPolicyData throws here and lands in the catch below, so the
                    // volume listener is then neither started nor stopped. Every blocking type
                    // except black gets the listener.
                    if (!currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                        startVolumeListener();
                    } else {
                        stopVolumeListener();
                    }
                }
            }catch (Exception e){
                log.error("",e);
            }

            // The main loop starts on Android N or later under Knox or device owner, or on any
            // version with no privileged mode at all. In every other case (vendor SDK, or Knox or
            // device owner below N) init returns here, so the prefsLoadedFromObb observer below is
            // never registered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && ( ProcessTools.knox || ProcessTools.deviceOwner)  )
                startMainLoop();
            else if (!ProcessTools.knox && !ProcessTools.vendorsdk && !ProcessTools.deviceOwner)
                startMainLoop();
            else
                return;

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
        try {
            if (!ConfigManager.get().getBoolean(appContext, "is_kiosk_on", false)) {
                return;
            }
            if (!ConfigManager.get().getBoolean(appContext, "enable_show_menu_after_boot", false)) {
                return;
            }
            // The boot lock is paused before the blocking-type check, so it stays paused even when
            // the menu is skipped for a non-white policy.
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
            // The flag is set before observers are notified, so any observer that reads
            // isNeedShowPassword sees true.
            setNeedShowPassword(true);
            onShowPasswordEvent.notifyObservers();
        } catch (Exception e) {
            log.error("Failed to request the kiosk menu after boot", e);
        }
    }

    /**
     * Returns an empty string instead of throwing when the ID cannot be read.
     */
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

    public void setNeedShowPassword(boolean needShowPassword){
        this.needShowPassword  = needShowPassword;
    }

    public boolean isNeedShowPassword() {
        return needShowPassword;
    }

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


    /**
     * Empty class names are ignored. For example, package "com.example.app" with class ".Main"
     * adds the package to fullNamePackagesCollection and "com.example.app/.Main" to
     * packagesSearchCollection.
     */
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

    /**
     * Repeated calls are no-ops while a receiver exists.
     */
    private void startVolumeListener() {
        if (volumeChangeReceiver != null) {
            return;
        }
        volumeChangeReceiver = new VolumeChangeReceiver(appContext);
        try {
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

    /**
     * The receiver is released before it is unregistered. The field is cleared even if either step
     * throws, so the next start builds a new receiver.
     */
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

    /**
     * URL metadata is refreshed only for white or webclip web policies. With no policy loaded yet
     * this does nothing.
     */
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

    private ArrayList<AppBasicData> getInstalledAppMetaDatas() {
        LocalInstalledAppsProvider provider = new LocalInstalledAppsProvider();
        provider.init(appContext);
        ArrayList<AppBasicData> installedApps = provider.getInstalledApps();
        // The list is sorted before filtering. Chrome and the secure browser are appended
        // afterwards, so they sit at the end, out of alphabetical order.
        Collections.sort(installedApps, ALPHA_COMPARATOR);
        // Taken before filtering so that the browsers can be added back when allowed
        AppBasicData secureBrowserAppBasicData = getSecureBrowserAppBasicData(appContext, installedApps);
        AppBasicData chromeAppBasicData = getChromeAppBasicData(appContext, installedApps);
        InstalledAppsFilterManager.get().filter(installedApps);
        // Chrome is re-added only when the policy app list exists and lacks it. This keeps it from
        // being listed twice when the policy already allows it.
        if (chromeAppBasicData != null && isAllowUseDefaultBrowser()
                && isUserSelectDefaultChromeBrowser("com.android.chrome") && currPolicyData != null
                && currPolicyData.getAppWhiteList().getAppList() != null
                && !currPolicyData.getAppWhiteList().getAppList().contains("com.android.chrome")) {
            installedApps.add(chromeAppBasicData);
        }
        if (secureBrowserAppBasicData != null && isSecureBrowserEnabled()) {
            installedApps.add(secureBrowserAppBasicData);
        }
        return getHideFilterInstalledAppMetaDatas(installedApps);
    }

    /**
     * Exactly one mode is initialised, checked in the order system, Knox, vendor SDK.
     */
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


    public Context appContext;
    public String kioskType;
    public MultiPolicyData multiPolicyData;
    public IPolicyRemoteSettingsBundleAdapter policyRemoteSettingsBundleAdapter;
    public boolean defPoliciesChanged;
    private boolean needShowPassword = false;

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


    public static final String TYPE_LOCAL = "TYPE_LOCAL";
    public static final String TYPE_REMOTE_MDM = "TYPE_REMOTE_MDM";
    public static final String TYPE_REMOTE = "TYPE_REMOTE";


    public boolean isFirstTime = true;
    public HashSet<String> packagesSearchCollection = new HashSet<>();
    public HashSet<String> fullNamePackagesCollection = new HashSet<>();
    /**
     * Volatile, so a replacement set assigned by one thread is seen by readers on others.
     */
    private volatile Set<String> userApproveCollection = buildDefaultUserApproveCollection();

    /**
     * One grant entry, made of a permission, an app op, a secure setting, whether the agent
     * initiated it, and the screen classes it covers.
     */
    private static final class SettingsGrant {
        final String permission;
        final String appOp;
        final String secureSetting;
        final boolean agentInitiated;
        final String[] classes;

        SettingsGrant(String permission, String appOp, String secureSetting, boolean agentInitiated, String... classes) {
            this.permission = permission;
            this.appOp = appOp;
            this.secureSetting = secureSetting;
            this.agentInitiated = agentInitiated;
            this.classes = classes;
        }
    }

    private static final List<SettingsGrant> SETTINGS_GRANTS = buildSettingsGrantMap();

    private volatile Set<String> settingsGrantScreens = buildSettingsGrantScreens();
    /**
     * 0 lies in the past, so the grant window starts closed.
     */
    private volatile long settingsGrantArmedUntilMs = 0;
    private volatile String lastForegroundPackage = "";
    
    public volatile Policy currPolicyData;

    public volatile String AppsRule = "BLOCK_TYPE_NONE";

    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);

    private AtomicBoolean isPausePersistBootLockApp = new AtomicBoolean(false);

    private volatile boolean bootPersistDelayFinished = false;
    private volatile boolean bootPersistDelayLogged = false;

    /**
     * Bound to the main looper, so startup-app retries run on the UI thread.
     */
    private final Handler startupAppRetryHandler = new Handler(Looper.getMainLooper());
    private volatile int startupAppRetryGeneration;

    /**
     * The kiosk state and retry generation are read when the runnable fires, not when it was
     * posted. A retry posted before kiosk was turned off does nothing.
     */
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
    private volatile long lastBootPkgLaunchAtMs;
    private final Object lockPersistLaunch = new Object();
    private final Object lockKioskLauncherToggle = new Object();
    private final java.util.concurrent.atomic.AtomicInteger kioskApplyGeneration = new java.util.concurrent.atomic.AtomicInteger();
    private final ReentrantLock bootLaunchLock = new ReentrantLock();


    private PackageIntentReceiver packageIntentReceiver;

    private VolumeChangeReceiver volumeChangeReceiver;

    private ArrayList<AppBasicData> installedAppMetaDatas;

    HashMap<String, Intent> bootPackageLaunchIntentCache = new HashMap<>();

    private String leftInFrontClass;

    private boolean needKnoxSettingsCheck = false;

    private boolean wasChromeSupposedToBeBlocked;
}
