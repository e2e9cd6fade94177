package com.bellalia.mdmlauncher;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.mdmlauncher.tools.BrowserTool;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

/**
 * Applies the current policy to the device through one privileged path, chosen by the ProcessTools
 * flags. It also turns kiosk-only restrictions on or off according to is_kiosk_on.
 */
public class LauncherManager implements ILauncherManagerAdapter
{
    static Logger log = LoggerFactory.getLogger(LauncherManager.class);

    public Context appContext;
    private boolean needKnoxSettingsCheck = false;

    public volatile Policy currPolicyData;
    public UscCommonObservable onLauncherIconsChanged = new UscCommonObservable();

    public HashSet<String> packagesSearchCollection = new HashSet<String>();

    /**
     * Decides between the "on" and "off" branches in every handler below, and whether user
     * creation and user switching are restricted.
     */
    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);


    /**
     * Synchronized so that two policy changes cannot interleave their device calls. The order is
     * compliance, then the privilege-specific handler, then the on/off browser handling, then the
     * user-creation rules.
     */
    protected synchronized void handlePolicyChange() {
        SharedPreferences shPre = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
        // In multi-kiosk mode the compliance handler is skipped. A missing key counts as single
        // kiosk.
        boolean isMultiKiosk = shPre.getBoolean("multi_kiosk", false);

        if (!isMultiKiosk){
            try {
                PolicyComplianceHandler.get().handleComplianceChange(currPolicyData);
            } catch (Exception e) {
                log.error("", e);
            }
        }


        // Only the first true flag is used, in the order knox, device owner, vendor SDK, system.
        // The device owner path has no handler of its own here.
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
                if (!KnoxManager.get().knoxGrantedDoneAndTrue){
                    log.debug("handlePolicyChange, knox  knoxGrantedDoneAndTrue=false will wait");
                    boolean granted = false;
                    // Waits at most 20 × 500 ms = 10 s for the Knox grant, then applies the policy
                    // anyway. An interrupt only cuts one sleep short; the loop keeps counting.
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

        // ATV devices never get the add-user or user-switch rules; whatever was set before stays
        // as it is.
        if (!OEMHelper.get().isATV(appContext)){ // blocking this function from ATV
            handlePolicyChangeUserCreationPolicy();
        } else {
            log.debug("atv - will not block add users");
        }

    }

    /**
     * Blocks adding users while kiosk is on and allows it again when kiosk is off. The path is
     * chosen in the order system, knox, vendor SDK, device owner, which differs from
     * handlePolicyChange. On system builds nothing changes, in either direction, unless the OEM
     * manager reports isPreventAddUserInPolicy.
     */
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
                // Each Knox call has its own try block, so a failure in the first call does not
                // skip the second.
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
                // Kept as two separate try blocks for the same reason as the Knox calls.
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
        // Read only while kiosk is on. Turning kiosk off therefore makes restrictMultiUser false,
        // which clears the restriction if this class set it.
        if (is_kiosk_on.get()) {
            Policy policyData = currPolicyData;
            if (policyData != null && policyData.getAppWhiteList() != null) {
                HashMap<String, Object> metaData = policyData.getAppWhiteList().getAppListMetaData();
                if (metaData != null && metaData.containsKey("restrict_multi_user")) {
                    Object val = metaData.get("restrict_multi_user");
                    // Accepts Boolean.TRUE or any value whose string form is "true" in any case.
                    // For example "TRUE" gives true, while "1" or null gives false.
                    restrictMultiUser = Boolean.TRUE.equals(val) || "true".equalsIgnoreCase(String.valueOf(val));
                }
            }
        }

        // Track whether restrict_multi_user was applied, so it is only cleared if it was set here
        boolean previouslyApplied = ConfigManager.get().getBoolean(appContext, "restrict_multi_user_applied", false);

        // The persisted "restrict_multi_user_applied" flag survives restarts. It lets a later pass
        // know that this class set DISALLOW_USER_SWITCH, so it can clear it.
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

    /**
     * Sets DISALLOW_USER_SWITCH, then forces the device back to user 0. Below API 28 only the
     * switch is attempted. Without system or device-owner rights no restriction is set.
     */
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
            int currentUid = ProcessTools.getCurrentUserHandleID();
            if (currentUid != 0) {
                log.info("restrictMultiUser: current user=" + currentUid + ", switching to user 0");
                // dpm.switchUser is only used on API 28+. System builds fall back to a root shell
                // "am switch-user 0". Any other mode only logs a warning.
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

    /**
     * Only removes the restriction. The device is not switched back to the user that was active
     * before. Below API 28 nothing is done, matching handleRestrictMultiUser.
     */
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

    /**
     * Returns the package of the browser chosen in the policy, or null. A value is returned only
     * for white or black blocking types. "radix" maps to this app's own package. "chrome" maps to
     * com.android.chrome only when Chrome is installed. A null blocking type throws inside the try
     * and also yields null.
     */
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

    /**
     * False when there is no policy, no web sub-category, or a blocking type other than white or
     * black. Otherwise the policy's use-secure-browser-as-default setting decides.
     */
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

    /**
     * Undoes the kiosk browser setup. It clears any bound default browser, disables both secure
     * browser activities, resets the Chrome policy, and pushes a null policy to the app. Knox
     * domain and firewall rules are cleared when "use_knox_web_filtering" is on.
     */
    private void handlePolicyChangeNowOff() {
        try {
            if (isAllowUseDefaultBrowser()) {
                // clear if selected bound browser
                clearDefaultBrowser();
            }
            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.MainActivity", false, false);

            ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.BrowserProxyActivity", false, false);

            if (isChromePolicy()
                    || (isAllowUseDefaultBrowser() && StringUtils
                        .equalsIgnoreCase(getSelectDefaultBrowser(),
                                "com.android.chrome"))) {
                // Passing null with true resets the Chrome policy rather than applying one.
                setChromePolicy(null, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        ((IPolicyApp) appContext.getApplicationContext()).updatePolicy(null);

        // Must run even if the browser steps above failed, so it sits outside their try block.
        doPolicyRemoteSettingsBundleAdapter(false);

        if (ProcessTools.knox){
             SharedPreferences shPre = android.preference.PreferenceManager.getDefaultSharedPreferences(appContext);
            // The default here is true, so Knox filtering is cleared unless it was explicitly
            // turned off.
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

    public boolean isUseChromeDefaultBrowser() {
        return isAllowUseDefaultBrowserBySelectUser("com.android.chrome");
    }

    /**
     * True only when the policy allows a default browser and its choice maps to this app's own
     * package.
     */
    public boolean isUseRadixSecureDefaultBrowser() {
        return isAllowUseDefaultBrowserBySelectUser(appContext.getPackageName());
    }

    private boolean isAllowUseDefaultBrowserBySelectUser(
            String packageUser) {
        return isAllowUseDefaultBrowser()
                && StringUtils.equalsIgnoreCase(getSelectDefaultBrowser(),
                        packageUser);
    }

    private boolean handlePolicyChangeNowOn() {
        doPolicyRemoteSettingsBundleAdapter(true);

        PolicySubCatagoryWeb policySubCatagoryWeb_ = currPolicyData
                .getPolicySubCatagoryWeb();

        if (currPolicyData != null && currPolicyData.isAppBlack() && isAllowUseDefaultBrowser()) {
            // clear
            clearDefaultBrowser();
        }

        // When Chrome is the chosen browser, the secure browser is hidden so that links open in
        // full Chrome.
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

        // A non-logic block type means no URL filtering. The secure browser is disabled and no
        // default browser stays bound.
        boolean isNoLogicPolicy = isNonLogicBlockType(policySubCatagoryWeb_.getBlockingType());
        // Used only in the filtering branch, where it is always true.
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

                // "is_show_browser" can keep the secure browser activities untouched even when the
                // policy filters URLs.
                if (PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("is_show_browser", true)) {
                    if (!StringUtils.equalsIgnoreCase(selectDefaultBrowser, "com.android.chrome")){              // If browser provider is chrome don't need to enable activity

                        boolean mainActivityEnabled = ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.MainActivity", show_browser, false);
                        boolean browserProxyActivityEnabled = ActivityTools.enableActivity(appContext, "acr.browser.lightning.activity.BrowserProxyActivity", show_browser, false);

                        log.debug("handlePolicyChangeNowOn: mainEnabled = {}, proxyEnabled = {}", mainActivityEnabled, browserProxyActivityEnabled);
                    }

                }

                // Setting a default browser needs both a whitelist policy and permission from the
                // web policy.
                if (currPolicyData != null && currPolicyData.isAppWhite() && isAllowDefaultBrowser) {
                    try {
                        setDefaultBrowser();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }

            try {
                // Listeners are told about icon changes only after the activities have been
                // enabled or disabled, so they see the final state.
                onContentChanged(appContext);
                onLauncherIconsChanged.notifyObservers();
            } catch (Exception e) {
                log.error("", e);
            }

        } catch (Exception e) {
            log.error("", e);
        }
        ((IPolicyApp) appContext.getApplicationContext()).updatePolicy(currPolicyData);

        // Old Knox domain and firewall rules are always cleared before any new rules are applied,
        // so rules from an earlier policy do not stay in force.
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

                    // For a no-filtering policy, clearing the rules is all that is needed.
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

    /**
     * While kiosk is on, power-button, screenshot and OS-update restrictions are only switched on
     * when their config flag is set. A flag that is false leaves the current state as it is until
     * kiosk turns off.
     */
    private void handleVendorSdkPolicyChange() {
        if (is_kiosk_on.get()) {


            try {
                // USB stays enabled exactly when the policy does not block it.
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
            // These two calls are outside any try block, so a failure here ends the rest of the
            // off path.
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

    private void handleDeviceOwnerPolicyChange() {
        if (is_kiosk_on.get()) {
            refreshPackagesSerachCollection("handleDeviceOwnerPolicyChange");
        } else {
            log.debug("handleDeviceOwnerPolicyChange enabling apps");
            enableInstalledAppsDeviceOwner("handleDeviceOwnerPolicyChange");
        }
    }

    /**
     * With a black blocking type, every app is unhidden first, so apps dropped from the list
     * become visible again. Then the current list is hidden. Other blocking types change nothing
     * while kiosk is on.
     */
    private void handleSystemPolicyChange() {
        log.debug("handleSystemPolicyChange");
        if (is_kiosk_on.get()) {
            // The blocking type is read from the app white list, whatever the list's name
            // suggests.
            if (currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                try {
                    systemUnHideAppsList();
                } catch (Exception e) {
                    log.error("", e);
                }
                systemHideAppsList(new ArrayList<>(packagesSearchCollection));
            }

            log.debug("handleSystemPolicyChange is_kiosk_on = true :" + is_kiosk_on.get());

        } else {
            log.debug("handleSystemPolicyChange is_kiosk_on = false :" + is_kiosk_on.get());

            systemUnHideAppsList();
        }
    }

    /**
     * While kiosk is on, settings changes are allowed unless needKnoxSettingsCheck is set. Turning
     * kiosk off re-enables USB, clears the prevent-start black list and always allows settings
     * changes.
     */
    private void handleKnoxPolicyChange() {
        if (is_kiosk_on.get()) {
            KnoxManager.get().enableUsb(!currPolicyData.getKioskGeneral().isBlockUsb());

            refreshPackagesSerachCollection("handleKnoxPolicyChange");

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

}
