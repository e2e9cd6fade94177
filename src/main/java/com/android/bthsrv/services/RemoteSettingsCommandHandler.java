/*
 * Applies remote-settings bundles for console commands (processCommand) and for kiosk policy start
 * or replacement (handleRemoteSettingsBundle). Each bundle item is dispatched by runtime type to a
 * Wi-Fi, user-restriction, device-manager, misc or APN handler, most of which pick a provider by
 * the ProcessTools privilege flags: OEM hooks, SCManager, KnoxManager, the vendor SDK or Device
 * Owner APIs. Failures are appended to a shared exception list instead of stopping the run;
 * commands throw them as one exception, policy replays only log them. Brightness, sleep time,
 * status-bar flags and no_config_wifi suspension markers are persisted so init can reapply or
 * recover them after a restart.
 */
package com.android.bthsrv.services;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Pair;
import android.view.WindowManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.DeviceAdminManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.certificates.SCEPClientHandler;
import com.android.bthsrv.services.settings.ApnTools;
import com.android.bthsrv.services.settings.SettingsMonitor;
import com.android.bthsrv.services.vpn.DnsWatchdog;
import com.android.bthsrv.ui.TransparentAlertActivity;
import com.android.bthsrv.utils.PemUtil;
import com.samsung.android.knox.net.wifi.WifiPolicy;
import com.bellalia.kiosk.commons.entities.policies.IPolicyRemoteSettingsBundleAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.bellalia.scmanager.SCManagerException;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.entities.commands.CommandRemoteSettings;
import com.belrorel.entities.policy.PolicySubCatagorySettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsItem;
import com.belrorel.entities.remotesettings.RemoteSettingsItemApn;
import com.belrorel.entities.remotesettings.RemoteSettingsItemDeviceManager;
import com.belrorel.entities.remotesettings.RemoteSettingsItemMisc;
import com.belrorel.entities.remotesettings.RemoteSettingsItemUserManager;
import com.belrorel.entities.remotesettings.RemoteSettingsItemWifi;
import com.belrorel.entities.remotesettings.WifiSettingsData;
import com.belrorel.lib.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.DevicePolicyManagerAdapter;
import org.bellalia.common.tools.android.ImageTools;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.Keystore2Installer;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ScreenTools;
import org.bellalia.common.tools.android.SettingTool;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

/**
 * Serves two callers: the command pipeline through isMyCommand and processCommand, and the policy
 * layer through the IPolicyRemoteSettingsBundleAdapter methods, which apply a policy's settings
 * bundle and show compliance and app-not-allowed screens.
 */
public class RemoteSettingsCommandHandler extends CommandHandlerBase implements IPolicyRemoteSettingsBundleAdapter {

    /**
     * User-restriction key used both as a restriction-map key from the console and as the
     * restriction name passed to the OEM, Device Owner and SCManager layers while Wi-Fi networks
     * are written.
     */
    private static final String NO_CONFIG_WIFI = "no_config_wifi";
    /**
     * Persisted marker set when the OEM layer held no_config_wifi and this class lifted it; it is
     * removed only after the restriction has been put back, so a crash in between leaves a record
     * for recoverNoConfigWifi.
     */
    private static final String NO_CONFIG_WIFI_SUSPENDED_OEM_PREF = "no_config_wifi_suspended_oem";
    /**
     * Same kind of marker for the platform layer (Knox, Device Owner or SCManager, whichever
     * suspendNoConfigWifi used); one marker covers all three because only one of them is used per
     * run.
     */
    private static final String NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF = "no_config_wifi_suspended_platform";

    /**
     * Static so a newer app-not-allowed dialog can dismiss the one still on screen; it is read and
     * written from Runnables posted to the main looper, so access stays on that one thread.
     */
    private static AlertDialog currentAppNotAllowedDialog = null;

    /**
     * Single worker used by setWallpaperFromUrl; the caller blocks on the returned Future, so
     * downloads never run on the calling thread and two wallpaper updates cannot overlap.
     */
    private final ExecutorService ioPool = Executors.newSingleThreadExecutor();

    /**
     * Monitor for suspendNoConfigWifi and restoreNoConfigWifi, so one caller's read of a marker
     * and its later removal cannot interleave with another caller setting it.
     */
    private final Object noConfigWifiLock = new Object();

    static Logger log = LoggerFactory.getLogger(RemoteSettingsCommandHandler.class);

    /**
     * Lazy holder idiom: Holder is initialised, and the single instance built, on the first call,
     * with the JVM's class-initialisation locking making that thread-safe.
     */
    public static RemoteSettingsCommandHandler get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final RemoteSettingsCommandHandler INSTANCE = new RemoteSettingsCommandHandler();
    }

    /**
     * Private so Holder.INSTANCE stays the only instance.
     */
    private RemoteSettingsCommandHandler() {
    }

    @Override
    public void init(ManagerBase managerBase) {
        // Base init first, because later steps and handleRemoteSettings use managerBase.
        super.init(managerBase);

        // Before each policy replace, the observer below replays the outgoing policy with
        // isStart=false, releasing its restrictions before the next policy applies its own.
        LauncherManager.get().onPrePolicyReplaceEvent.addObserver(onPrePolicyReplaceEvent);

        // Restores brightness and screen timeout that went missing over a reboot; runs on the
        // calling thread and does nothing outside the system process.
        handleCheckSettingsAfterBoot();
        // Re-arms a no_config_wifi restriction left lifted by a run that stopped between suspend
        // and restore.
        scheduleRecoverNoConfigWifi();

        // Status-bar flags are reapplied only in the system process, where SCManager is reachable;
        // the work runs on the manager's executor so init does not block on the service calls.
        if (ProcessTools.system) {
            managerBase.threadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConfigManager configManager = ConfigManager.get();
                        // These four booleans are the ones saveStatusBarOptionsToPrefs writes when
                        // a console command (not a policy) sets the buttons, so a reboot restores
                        // what the command set.
                        Boolean statusBarDisabled = configManager.getBoolean("statusBarDisabled", false);
                        Boolean backButtonDisabled = ConfigManager.get().getBoolean("backButtonDisabled", false);
                        Boolean homeButtonDisabled = ConfigManager.get().getBoolean("homeButtonDisabled", false);
                        Boolean recentButtonDisabled = ConfigManager.get().getBoolean("recentButtonDisabled", false);

                        // The flag values are disjoint, so OR behaves like addition; with the
                        // status bar and back button disabled the mask is 34013184 | 4194304 =
                        // 38207488.
                        int mask = 0;
                        if (statusBarDisabled) {
                            mask = mask | 34013184; //DISABLE_EXPAND | DISABLE_NOTIFICATION_ICONS | DISABLE_NOTIFICATION_ALERTS | DISABLE_SEARCH
                        }
                        if (homeButtonDisabled) {
                            mask = mask | 2097152; //StatusBarManager.DISABLE_HOME
                        }
                        if (backButtonDisabled) {
                            mask = mask | 4194304; //StatusBarManager.DISABLE_BACK
                        }
                        if (recentButtonDisabled) {
                            mask = mask | 16777216; //StatusBarManager.DISABLE_RECENT
                        }
                        // A zero mask is not sent, so startup never clears a status-bar state that
                        // something else has set.
                        if (mask > 0) {
                            // The OEM hook gets first chance and returns false when it did not
                            // apply the mask; passing null for the exception list means its errors
                            // are not collected here.
                            boolean handle = OEMManager.get().handleStatusBarDisabled(mask, null);
                            if (!handle) {
                                SCManagerClient.get().setStatusBarDisabled(mask);
                            }
                        }
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
        }

    }

    /**
     * Reads the last values written under last_set_brightlevel and last_set_sleeptime, the same
     * key names handleUserManagerSettings stores through ConfigManager, and writes them back
     * through SCManager.
     */
    private void handleCheckSettingsAfterBoot() {
        if (ProcessTools.system) {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
                String bright = prefs.getString("last_set_brightlevel", "");
                // An empty string means no brightness was ever saved, so nothing is restored.
                if (StringUtils.isNotEmpty(bright)) {
                    String currentVal;
                    currentVal = android.provider.Settings.System.getString(Manager.get().appContext.getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS);
                    // Restores only when the setting has no value at all; an existing value, even
                    // one that differs from the saved level, is left alone.
                    if (currentVal == null) {
                        SCManagerClient.get().setSystemSettings(android.provider.Settings.System.SCREEN_BRIGHTNESS, bright);
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }
            // Separate try so a failed brightness restore does not skip the screen-timeout
            // restore.
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
                String sleep = prefs.getString("last_set_sleeptime", "");
                if (StringUtils.isNotEmpty(sleep)) {
                    String currentVal = android.provider.Settings.System.getString(Manager.get().appContext.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT);
                    if (currentVal == null) {
                        SCManagerClient.get().setSystemSettings(android.provider.Settings.System.SCREEN_OFF_TIMEOUT, sleep);
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Fired before a policy replace; it replays the still-current policy with isStart=false so
     * each restriction it set is turned off.
     */
    private Observer onPrePolicyReplaceEvent = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            try {
                handleRemoteSettingsBundle(LauncherManager.get().currPolicyData, false);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    };

    @Override
    public void handleRemoteSettingsBundle(Policy policy, boolean isStart) {
        // The whole method is guarded so a malformed policy (for example a sub-category of the
        // wrong class) is logged and never propagates to the policy layer.
        try {
            // A policy without a settings bundle is a no-op.
            if (policy.hasSubCatagory("PolicySubCatagorySettingsBundle")) {
                PolicySubCatagorySettingsBundle policySubCatagory = (PolicySubCatagorySettingsBundle) policy.getSubCatagory("PolicySubCatagorySettingsBundle");
                ArrayList<Exception> exceptions = new ArrayList<>();
                // fromPolicy=true routes APN, mobile data and status-bar handling through their
                // policy-specific branches; isStart tells handlers whether to apply or release.
                handleRemoteSettingdBundle(policySubCatagory.getRemoteSettingsBundle(), exceptions, isStart, true);
                // A policy replace has no command status to report failures to, so they are only logged.
                if (!exceptions.isEmpty()) {
                    log.error("{} exception(s) while applying policy settings bundle (isStart={}) \u2014 these are NOT reported to the console because a policy replace has no command status", exceptions.size(), isStart);
                    for (Exception exception : exceptions) {
                        log.error("policy settings bundle failure: {}", exception.getMessage(), exception);
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void showComplianceDialog(int quality) {
        // Starts TransparentAlertActivity with code 778 and the requested quality in the extras;
        // what the activity shows for that code is decided there.
        try {
            Bundle b = new Bundle();
            b.putInt("code", 778);
            b.putInt("quality", quality);
            ActivityTools.startActivityFromService(Manager.get().appContext, TransparentAlertActivity.class, b, false);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Shows an application overlay dialog when running on API 26+ with the overlay permission;
     * otherwise falls back to {@link TransparentAlertActivity}.
     */
    @Override
    public void showAppNotAllowedDialog(String appName, String packageName) {
        // Failures in choosing or starting the fallback are logged; the dialog is best-effort and
        // raises nothing to the caller.
        try {
            final Context ctx = Manager.get().appContext;
            // Overlay windows need API 26 for TYPE_APPLICATION_OVERLAY and the draw-over-apps
            // permission; without either the activity fallback below is used.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && android.provider.Settings.canDrawOverlays(ctx)) {
                // Dialogs must be built and shown on a thread with a looper, so the work is posted
                // to the main thread and this method returns before the dialog appears.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Keeps a single dialog on screen; a second blocked app replaces the
                            // first instead of stacking a new window.
                            if (currentAppNotAllowedDialog != null && currentAppNotAllowedDialog.isShowing()) {
                                currentAppNotAllowedDialog.dismiss();
                            }
                            // A null app name is shown as "Unknown"; the package name is used only
                            // in log messages.
                            final String nameToShow = appName != null ? appName : "Unknown";
                            String message = ctx.getString(R.string.app_not_allowed_in_kiosk_body, nameToShow);

                            final AlertDialog dialog = new AlertDialog.Builder(ctx)
                                    .setTitle(ctx.getString(R.string.app_not_allowed_in_kiosk_title))
                                    .setMessage(message)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            d.dismiss();
                                        }
                                    })
                                    .create();

                            // A dialog built from an application context has no activity window
                            // token, so it must be typed as an application overlay or show()
                            // cannot attach it.
                            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                            dialog.show();
                            // Stored after show() so the next call can dismiss it.
                            currentAppNotAllowedDialog = dialog;

                        } catch (Exception e) {
                            log.error("Failed to show overlay dialog for " + packageName, e);
                        }
                    }
                });
                // Skips the activity fallback once the overlay path has been taken, even though
                // the posted Runnable may still fail later.
                return;
            }

            // Fallback for older Android or no overlay permission: code 779 with the app and
            // package names for TransparentAlertActivity to display.
            Bundle b = new Bundle();
            b.putInt("code", 779);
            b.putString("app_name", appName);
            b.putString("package_name", packageName);
            ActivityTools.startActivityFromService(ctx, TransparentAlertActivity.class, b, false);
        } catch (Exception e) {
            log.error("Failed to show app-not-allowed dialog for " + packageName, e);
        }
    }

    @Override
    public boolean processCommand(CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception {
        // Collects every failure so all settings are attempted before the command is reported as
        // failed.
        ArrayList<Exception> exceptions = new ArrayList<>();

        handleRemoteSettings(commandAndDeviceCommandId, exceptions);

        // The messages are joined with a trailing newline each, so failures "A" and "B" produce
        // one exception with message "A\nB\n"; a null message appears as "null".
        if (exceptions.size() > 0) {
            String msg = "";
            for (Exception e : exceptions) {
                msg += e.getMessage() + "\n";
            }
            throw new Exception(msg);
        }

        // Reached only when no failure was collected.
        return false;
    }

    private void handleRemoteSettings(CommandAndDeviceCommandId commandAndDeviceCommandId, ArrayList<Exception> exceptions) {

        // isMyCommand has already checked the command data type, so this cast holds for commands
        // routed here.
        CommandRemoteSettings commandRemoteSettings = (CommandRemoteSettings) commandAndDeviceCommandId.getCommand().getCommandData();
        // Command bundles are applied with isStart=true and fromPolicy=false, so they always apply
        // and never go through the policy monitors.
        for (RemoteSettingsBundle remoteSettingsBundle : commandRemoteSettings.getRemoteSettingsBundles()) {
            try {
                // An exception that escapes an item handler stops the remaining items of that
                // bundle, but the catch lets the next bundle still run.
                handleRemoteSettingdBundle(remoteSettingsBundle, exceptions, true, false);
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        try {
            // Observers are notified once, after all bundles, whether or not any failed; an
            // observer failure is only logged so it cannot change the command result.
            managerBase.onRemoteSettingsDone.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }

    }

    public void handleRemoteSettingdBundle(RemoteSettingsBundle remoteSettingsBundle, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        // A null bundle or a null item list is a no-op, not an error.
        if (remoteSettingsBundle != null && remoteSettingsBundle.getRemoteSettingsItems() != null) {
            // Items run in list order; order matters for items that touch the same setting, since
            // a later item overwrites an earlier one.
            for (RemoteSettingsItem remoteSettingsItem : remoteSettingsBundle.getRemoteSettingsItems()) {
                handleRemoteSettingItem(remoteSettingsItem, exceptions, isStart, fromPolicy);
            }
        }
    }

    private void handleRemoteSettingItem(RemoteSettingsItem remoteSettingsItem, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        //notify oem and let him manage what he need.
        OEMManager.get().beforeHandleRemoteSettingsItem(remoteSettingsItem, exceptions);

        // The OEM hook above runs for every item; items of a type not listed here reach only that
        // hook.
        if (remoteSettingsItem instanceof RemoteSettingsItemWifi) {
            handleRemoteSettingsItemWifi((RemoteSettingsItemWifi) remoteSettingsItem, exceptions, isStart);
        } else if (remoteSettingsItem instanceof RemoteSettingsItemUserManager) {
            handleRemoteSettingsItemUserManager((RemoteSettingsItemUserManager) remoteSettingsItem, exceptions, isStart, fromPolicy);
        } else if (remoteSettingsItem instanceof RemoteSettingsItemDeviceManager) {
            handleRemoteSettingsItemDeviceManager((RemoteSettingsItemDeviceManager) remoteSettingsItem, exceptions, isStart, fromPolicy);
        } else if (remoteSettingsItem instanceof RemoteSettingsItemMisc) {
            handleRemoteSettingsItemMisc((RemoteSettingsItemMisc) remoteSettingsItem, exceptions, isStart, fromPolicy);
        } else if (remoteSettingsItem instanceof RemoteSettingsItemApn) {
            // The APN handler declares a checked exception, so it alone is wrapped; the other
            // handlers record their own failures in the list.
            try {
                handleRemoteSettingsItemApn((RemoteSettingsItemApn) remoteSettingsItem, exceptions, isStart, fromPolicy);
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
    }

    /**
     * Resolve the LAUNCHER components of the package of a configured settings component
     * (e.g. {@code com.android.settings/.Settings}).
     *
     * @param configuredComponent configured value in "pkg" or "pkg/class" form
     * @param includeDisabled     when true, disabled (hidden) launcher components are also returned
     * @return the matching LAUNCHER components in "pkg/class" form
     */
    private List<String> resolveSettingsLauncherComponents(final String configuredComponent, final boolean includeDisabled) {
        // Returned empty, never null, so callers can test isEmpty; any failure below is logged and
        // also yields the empty list.
        final List<String> results = new ArrayList<>();
        try {
            // Only the package part is used; the class part of "pkg/class" is ignored. A null or
            // empty input makes parts[0] throw, which the catch turns into an empty result.
            final String[] parts = StringUtils.split(configuredComponent, "/");
            final String pkg = parts[0];
            if (StringUtils.isEmpty(pkg)) {
                return results;
            }

            // Asks the package manager for the MAIN/LAUNCHER activities of that package, which are
            // the entries a launcher shows.
            final PackageManager pm = Manager.get().appContext.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(pkg);
            // With flags 0 disabled activities are not returned, so a hidden icon could not be
            // found again; SHOW passes includeDisabled=true to find what an earlier HIDE disabled.
            int flags = 0;
            if (includeDisabled) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    flags = PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS;
                } else {
                    flags = PackageManager.GET_DISABLED_COMPONENTS;
                }
            }
            // API 24 replaced GET_DISABLED_COMPONENTS with the two MATCH_DISABLED flags chosen
            // above.
            List<ResolveInfo> ris = pm.queryIntentActivities(intent, flags);
            if (ris != null) {
                for (ResolveInfo ri : ris) {
                    if (ri != null && ri.activityInfo != null && !StringUtils.isEmpty(ri.activityInfo.name)) {
                        // activityInfo.name is fully qualified, so the result reads like
                        // "com.android.settings/com.android.settings.Settings", not the short
                        // ".Settings" form used in configuration.
                        results.add(ri.activityInfo.packageName + "/" + ri.activityInfo.name);
                    }
                }
            }
            log.debug("resolveSettingsLauncherComponents: pkg=" + pkg + " includeDisabled=" + includeDisabled
                    + " resolved=" + results);
        } catch (Exception e) {
            log.error("resolveSettingsLauncherComponents failed for " + configuredComponent, e);
        }

        return results;
    }

    /**
     * Returns true when the component is explicitly disabled.
     * The default enabled state returns false, so this tells "hidden" from "never configured".
     */
    private boolean isComponentExplicitlyDisabled(String component) {
        // Any failure, such as an unknown component, logs and returns false, which callers read as
        // "not hidden".
        try {
            String[] parts = StringUtils.split(component, "/");
            // A bare package name or an empty side of the slash cannot name a component, so it is
            // reported as not disabled.
            if (parts == null || parts.length < 2 || StringUtils.isEmpty(parts[0]) || StringUtils.isEmpty(parts[1])) {
                return false;
            }
            // Expands the short class form: "com.android.settings/.Settings" becomes class
            // "com.android.settings.Settings" in package "com.android.settings".
            String className = parts[1].startsWith(".") ? parts[0] + parts[1] : parts[1];
            ComponentName cn = new ComponentName(parts[0], className);
            // Compares against the explicit DISABLED state only, so components in DEFAULT or
            // DISABLED_UNTIL_USED state return false.
            return Manager.get().appContext.getPackageManager().getComponentEnabledSetting(cn)
                    == PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        } catch (Exception e) {
            log.error("isComponentExplicitlyDisabled failed for " + component, e);
            return false;
        }
    }

    /**
     * Handles each known key of the misc map in a fixed order, each block recording its own
     * failures; a cast or lookup outside a block's try escapes to the caller and stops the
     * remaining keys and items.
     */
    private void handleRemoteSettingsItemMisc(RemoteSettingsItemMisc remoteSettingsItem, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        // The value must be a Boolean; false skips the wallpaper, and a null value throws during
        // unboxing.
        if (remoteSettingsItem.getSettingsMap().containsKey("showwp") && (boolean) remoteSettingsItem.getSettingsMap().get("showwp")) {
            handleWallPaper(remoteSettingsItem, exceptions, isStart, fromPolicy);
        }

        if (remoteSettingsItem.getSettingsMap().containsKey("showcerts") && (boolean) remoteSettingsItem.getSettingsMap().get("showcerts")) {
            handleCert(remoteSettingsItem, exceptions, isStart, fromPolicy);
        }
        
        // OEM handling wins when it claims Wi-Fi state; otherwise the change goes through
        // SCManager on Android 10+ in the system process, because an ordinary app's
        // WifiManager.setWifiEnabled no longer toggles Wi-Fi there.
        if (remoteSettingsItem.getSettingsMap().containsKey("changewifistate")) {
            try {
                Boolean wifiEnable = (Boolean) remoteSettingsItem.getSettingsMap().get("changewifistate");
                if (OEMManager.get().isHandleWifiState()) {
                    OEMManager.get().handleWifiState(wifiEnable);
                } else {
                    //handle by android
                    boolean result = false;
                    // Below Android 10, or outside the system process, WifiManager is used
                    // directly.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                            && ProcessTools.system) {
                        result = SCManagerClient.get().setWifiEnabled(Manager.get().appContext, wifiEnable);
                    } else {
                        WifiManager wifiManager = (WifiManager) Manager.get().appContext.getSystemService(Context.WIFI_SERVICE);
                        result = wifiManager.setWifiEnabled(wifiEnable);
                    }

                    // A false result from either path is recorded as an error; OEM handling
                    // returns nothing to check.
                    if (!result) {
                        exceptions.add(new Exception("failed to change wifi state"));
                    }
                }
            } catch (Exception e) {
                log.error("", e);
                exceptions.add(e);
            }
        }

        // The Boolean cast is outside any try, so a value of another type escapes this method.
        if (remoteSettingsItem.getSettingsMap().containsKey("changeethstate")) {
            Boolean ethernetEnable = (Boolean) remoteSettingsItem.getSettingsMap().get("changeethstate");
            log.debug("##### change Ethernet = " + ethernetEnable);
            if (OEMManager.get().isHandleEthState()) {
                try {
                    OEMManager.get().handleEthState(ethernetEnable);
                } catch (Exception e) {
                    exceptions.add(e);
                }
            } else {
                // Without OEM support Ethernet can only be switched through SCManager, which needs
                // the system process.
                if (!ProcessTools.system) {
                    exceptions.add(new Exception("Need to have system privileges to change Ethernet state"));
                } else {
                    try {
                        SCManagerClient.get().setEthernetEnable(Manager.get().getAppContext(), ethernetEnable);
                    } catch (Exception e) {
                        log.error("", e);
                        exceptions.add(e);
                    }
                }
            }
        }

        if (remoteSettingsItem.getSettingsMap().containsKey("bluetoothstate")) {
            Boolean btEnable = (Boolean) remoteSettingsItem.getSettingsMap().get("bluetoothstate");
            try {
                boolean handled;
                // The OEM hook returns whether it applied the state; NetworkTools is the fallback.
                handled = OEMManager.get().setBluetoothState(btEnable);
                if (!handled) {
                    NetworkTools.setBTState(Manager.get().getAppContext(), btEnable);
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        // Order of attempts: OEM hook, then the system process only (Android 10+ through
        // NetworkTools.enableTethering, older through SCManager start/stop tethering).
        if (remoteSettingsItem.getSettingsMap().containsKey("hotspotstate")) {
            Boolean hotSpotEnable = (Boolean) remoteSettingsItem.getSettingsMap().get("hotspotstate");

            try {
                boolean handled;
                handled = OEMManager.get().setHotSpotState(hotSpotEnable);

                if (!handled) {
                    if (!ProcessTools.system) {
                        exceptions.add(new Exception("Need to have system privileges to change HotSpot state"));
                    } else {
                        try {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                NetworkTools.enableTethering(Manager.get().getAppContext(), hotSpotEnable);
                            } else {
                                // The local name labels the tethering type passed to SCManager as
                                // 0.
                                int TETHERING_WIFI = 0;
                                if (hotSpotEnable) {
                                    SCManagerClient.get().startTethering(TETHERING_WIFI);
                                } else {
                                    SCManagerClient.get().stopTethering(TETHERING_WIFI);
                                }
                            }
                        } catch (Exception e) {
                            log.error("", e);
                            exceptions.add(e);
                        }
                    }
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        // Any failure in this block, including a missing ssid or a value of the wrong type, is
        // logged in full but reported only as the generic "Hotspot configuration failed!".
        if (remoteSettingsItem.getSettingsMap().containsKey("hotspotconfig")) {
            try {
                HashMap hotSpotConfig = (HashMap) remoteSettingsItem.getSettingsMap().get("hotspotconfig");
                String ssid = hotSpotConfig.get("ssid").toString();
                // Defaults when absent: empty password, band 1, security 0, visible SSID; the
                // casts need exactly String, Integer and Boolean values, so a Long band throws.
                String pwd = (String) hotSpotConfig.getOrDefault("pwd", "");
                Integer band = (Integer) hotSpotConfig.getOrDefault("band", 1);
                int security = (int) hotSpotConfig.getOrDefault("security", 0);
                boolean hiddenSsid = (boolean) hotSpotConfig.getOrDefault("hiddenssid", false);
                

                // Optional values stay null when absent or of the wrong type, leaving the choice
                // to the OEM or NetworkTools; a bad type is logged, not reported.
                Integer maxNumberOfClients = null;
                if (hotSpotConfig.containsKey("maxNumberOfClients")) {
                    try {
                        maxNumberOfClients = (Integer) hotSpotConfig.get("maxNumberOfClients");
                    } catch (Exception ex) {
                        log.error("failed to parse maxNumberOfClients", ex);
                    }
                }

                Long shutdownTimeoutMillis = null;
                if (hotSpotConfig.containsKey("shutdownTimeoutMillis")) {
                    try {
                        // Parsed from toString, so Integer, Long and numeric strings are all
                        // accepted: "600000" and 600000 both give 600000L.
                        shutdownTimeoutMillis = Long.parseLong(hotSpotConfig.get("shutdownTimeoutMillis").toString());
                    } catch (NumberFormatException ex) {
                        log.error("failed to parse shutdownTimeoutMillis", ex);
                    }
                }

                Boolean shutdownTimeoutEnabled = null;
                if (hotSpotConfig.containsKey("shutdownTimeoutEnabled")) {
                    try {
                        shutdownTimeoutEnabled = (Boolean) hotSpotConfig.get("shutdownTimeoutEnabled");
                    } catch (Exception ex) {
                        log.error("failed to parse shutdownTimeoutEnabled", ex);
                    }
                } else if (shutdownTimeoutMillis != null && shutdownTimeoutMillis > 0) {
                    // Enabled is inferred only from a positive timeout: {shutdownTimeoutMillis:
                    // 600000} gives enabled true, a value of 0 leaves it null; an explicit
                    // shutdownTimeoutEnabled always takes precedence.
                    shutdownTimeoutEnabled = true;
                }

                boolean handled;
                // The OEM hook returns false when it did not apply the configuration, and
                // NetworkTools then applies the same values.
                handled = OEMManager.get().setHotspotConfig(
                        ssid, pwd, security, hiddenSsid, band, maxNumberOfClients, shutdownTimeoutEnabled, shutdownTimeoutMillis);

                if (!handled) {
                    NetworkTools.setTetheringWifi(Manager.get().getAppContext(), ssid, pwd, security, hiddenSsid, band, maxNumberOfClients, shutdownTimeoutEnabled, shutdownTimeoutMillis);
                }
            } catch (Exception ex) {
                log.error("failed to configure hotspot", ex);
                exceptions.add(new Exception("Hotspot configuration failed!"));
            }
        }

        // Privilege chain shared by the date/time keys: system via SCManager, then Knox with a
        // Device Owner fallback, then Device Owner alone; anything else is an error.
        if (remoteSettingsItem.getSettingsMap().containsKey("set_time_zone")) {
            try {
                String timeZone = (String) remoteSettingsItem.getSettingsMap().get("set_time_zone");
                // The SCManager call returns nothing to check, so only an exception counts as
                // failure here.
                if (ProcessTools.system) {
                    SCManagerClient.get().setTimeZone(timeZone);
                } else if (ProcessTools.knox) {
                    // When Knox refuses, Device Owner is tried if held; otherwise the failure is
                    // thrown and recorded.
                    boolean success = KnoxManager.get().setTimeZone(timeZone);
                    if (!success) {
                        if (ProcessTools.deviceOwner) {
                            boolean result = DeviceAdminTools.setTimeZone(timeZone);
                            if (!result) {
                                throw new Exception("Failed to set time zone");
                            }
                        } else {
                            throw new Exception("Failed to set time zone");
                        }
                    }
                } else if (ProcessTools.deviceOwner) {
                    boolean result = DeviceAdminTools.setTimeZone(timeZone);
                    if (!result) {
                        throw new Exception("Failed to set time zone");
                    }
                } else {
                    throw new Exception("Need to have system privileges to change time zone");
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        // A manual date/time forces automatic date/time off.
        boolean disableAutoDateTimeBeforeManualSet = false;
        // A manual date or time forces setautodatetime=false into the item's map, so the block
        // below turns auto time off before the manual values are written. Example:
        // {set_time:{...}} gets the flag injected and disableAutoDateTimeBeforeManualSet=true;
        // {set_time:{...}, setautodatetime:true} has its value overwritten to false and the flag
        // stays false.
        if (remoteSettingsItem.getSettingsMap().containsKey("set_date")
                || remoteSettingsItem.getSettingsMap().containsKey("set_time")) {
            disableAutoDateTimeBeforeManualSet = !remoteSettingsItem.getSettingsMap().containsKey("setautodatetime");
            // This writes into the item's own settings map, so the injected value remains if the
            // same item object is handled again.
            remoteSettingsItem.getSettingsMap().put("setautodatetime", false);
        }

        // Runs before set_time and set_date because this method handles its keys top to bottom.
        if (remoteSettingsItem.getSettingsMap().containsKey("setautodatetime")) {
            try {
                boolean value = (boolean) remoteSettingsItem.getSettingsMap().get("setautodatetime");
                if (ProcessTools.system) {
                    boolean success = SCManagerClient.get().setAutoDateTime(value);
                    if (!success) {
                        throw new Exception("Failed to set auto date time");
                    }
                } else if (ProcessTools.knox) {
                    boolean success = KnoxManager.get().setAutomaticTime(value);
                    if (!success) {
                        if (ProcessTools.deviceOwner) {
                            boolean result = DeviceAdminTools.setAutoTime(value);
                            if (!result) {
                                throw new Exception("Failed to set auto datetime");
                            }
                        } else {
                            throw new Exception("Failed to set auto datetime");
                        }
                    }
                } else if (ProcessTools.deviceOwner) {
                    boolean result = DeviceAdminTools.setAutoTime(value);
                    if (!result) {
                        throw new Exception("Failed to set auto datetime");
                    }
                } else {
                    throw new Exception("Need to have system privileges to set auto datetime");
                }
            } catch (Exception e) {
                // Failure is non-fatal only when this class injected the false value above; when
                // the console sent setautodatetime itself, its failure is recorded like any other.
                if (disableAutoDateTimeBeforeManualSet) {
                    // Disabling auto date/time before a manual date/time set is best-effort,
                    // so do not fail the whole remote-settings command.
                    log.warn("Failed to disable auto date/time before manual date/time set (non-fatal)", e);
                } else {
                    exceptions.add(e);
                }
            }
        }

        // Only the system process sets the time on its own. On Knox or Device Owner builds nothing
        // is done here: the set_time fields are read by the set_date block below, which sets date
        // and time together.
        if (remoteSettingsItem.getSettingsMap().containsKey("set_time")) {
            if (ProcessTools.system) {
                try {
                    HashMap hash = (HashMap) remoteSettingsItem.getSettingsMap().get("set_time");
                    int hour = (int) hash.get("hour");
                    int minute = (int) hash.get("minute");
                    int second = (int) hash.get("second");
                    SCManagerClient.get().setTime(hour, minute, second);
                } catch (Exception e) {
                    exceptions.add(e);
                }
            } else if (!ProcessTools.knox && !ProcessTools.deviceOwner) {
                // With none of the three privileges the request is recorded as unsupported.
                exceptions.add(new Exception("Need to have system privileges to set time"));
            }
        }

        // The hash values must be Integer; a missing field throws during unboxing and is recorded.
        if (remoteSettingsItem.getSettingsMap().containsKey("set_date")) {
            try {
                HashMap hash = (HashMap) remoteSettingsItem.getSettingsMap().get("set_date");
                int year = (int) hash.get("year");
                int month = (int) hash.get("month");
                int day_of_month = (int) hash.get("day_of_month");
                // SCManager sets the date alone; the time was already set by the set_time block.
                if (ProcessTools.system) {
                    SCManagerClient.get().setDate(year, month, day_of_month);
                } else if (ProcessTools.knox || ProcessTools.deviceOwner) {
                    // Knox and Device Owner set date and time in one call, so without set_time the
                    // time is 00:00:00. The callee takes day, month, year in that order.
                    int hour = 0;
                    int minute = 0;
                    int second = 0;
                    if (remoteSettingsItem.getSettingsMap().containsKey("set_time")) {
                        HashMap hashTime = (HashMap) remoteSettingsItem.getSettingsMap().get("set_time");
                        hour = (int) hashTime.get("hour");
                        minute = (int) hashTime.get("minute");
                        second = (int) hashTime.get("second");
                    }
                    if (ProcessTools.knox) {
                        // Knox first; a refusal falls back to Device Owner when held, otherwise it
                        // fails.
                        boolean success = KnoxManager.get().setDateTime(day_of_month, month, year, hour, minute, second);
                        if (!success) {
                            if (ProcessTools.deviceOwner) {
                                boolean result = DeviceAdminTools.setDateTime(day_of_month, month, year, hour, minute, second);
                                if (!result) {
                                    throw new Exception("Failed to set date and time");
                                }
                            } else {
                                throw new Exception("Failed to set date and time");
                            }
                        }
                    } else {
                        boolean result = DeviceAdminTools.setDateTime(day_of_month, month, year, hour, minute, second);
                        if (!result) {
                            throw new Exception("Failed to set date and time");
                        }
                    }
                } else {
                    throw new Exception("Need to have system privileges to set date");
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        // Keyboard selection is system-only; the value is the keyboard identifier passed unchanged
        // to SCManager.
        if (remoteSettingsItem.getSettingsMap().containsKey("set_keyboard")) {
            if (!ProcessTools.system) {
                exceptions.add(new Exception("Need to have system privileges to set keyboard"));
            } else {
                try {
                    // The Android 10+ call returns nothing to check; the older call's false result
                    // is turned into an error.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        SCManagerClient.get().setKeyboardAppSdk29((String) remoteSettingsItem.getSettingsMap().get("set_keyboard"));
                    } else {
                        boolean result = SCManagerClient.get().setKeyboardApp((String) remoteSettingsItem.getSettingsMap().get("set_keyboard"));
                        if (!result) {
                            throw new Exception("Failed to set keyboard");
                        }
                    }
                } catch (Exception e) {
                    exceptions.add(e);
                }
            }
        }

        // Example: true writes "24" and false writes "12" to the system setting time_12_24 in the
        // system process, or passes the same string to Knox or Device Owner.
        if (remoteSettingsItem.getSettingsMap().containsKey("use24time")) {
            try {
                boolean value = (boolean) remoteSettingsItem.getSettingsMap().get("use24time");
                String timeFormat = value ? "24" : "12";
                if (ProcessTools.system) {
                    boolean result = SCManagerClient.get().settingsOp("put", "system", "time_12_24", timeFormat);
                    if (!result) {
                        throw new Exception("Failed to set Time display mode");
                    }
                } else if (ProcessTools.knox) {
                    boolean success = KnoxManager.get().setTimeFormat(timeFormat);
                    if (!success) {
                        if (ProcessTools.deviceOwner) {
                            boolean result = DeviceAdminTools.setTimeFormat(timeFormat);
                            if (!result) {
                                throw new Exception("Failed to set Time display mode");
                            }
                        } else {
                            throw new Exception("Failed to set Time display mode");
                        }
                    }
                } else if (ProcessTools.deviceOwner) {
                    boolean result = DeviceAdminTools.setTimeFormat(timeFormat);
                    if (!result) {
                        throw new Exception("Failed to set Time display mode");
                    }
                } else {
                    throw new Exception("Need to have system privileges to set Time display mode");
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        if (remoteSettingsItem.getSettingsMap().containsKey("change_locale")) {
            try {
                // A null or empty locale is skipped silently; a non-String value throws and is
                // recorded.
                if (StringUtils.isNotEmpty((String) remoteSettingsItem.getSettingsMap().get("change_locale"))) {

                    String locale = (String) remoteSettingsItem.getSettingsMap().get("change_locale");
                    // OEM gets first chance; ActivityTools.changeLocale is the fallback.
                    boolean handled = OEMManager.get().changeLocale(locale);

                    if (!handled) {
                        ActivityTools.changeLocale((String) remoteSettingsItem.getSettingsMap().get("change_locale"));
                    }

                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }

        if (remoteSettingsItem.getSettingsMap().containsKey("http_proxy")) {
            // When the OEM handles proxies it receives the raw map and the exception list and
            // reports its own failures.
            if (OEMManager.get().isOemHandleSetProxy()) {
                HashMap oemProxy = (HashMap) remoteSettingsItem.getSettingsMap().get("http_proxy");
                try {
                    OEMManager.get().handleSetProxy(oemProxy, exceptions);
                } catch (RemoteException exc) {
                    exceptions.add(exc);
                }
            } else {
                // Without OEM support the global proxy can only be written through SCManager in
                // the system process.
                if (!ProcessTools.system) {
                    exceptions.add(new Exception("Need to have system privileges to change global proxy"));
                } else {
                    try {
                        HashMap proxy = (HashMap) remoteSettingsItem.getSettingsMap().get("http_proxy");
                        // The presence of "remove" clears the proxy whatever its value: three
                        // global keys are deleted and http_proxy is then set to ":0".
                        if (proxy.containsKey("remove")) {
                            SCManagerClient.get().runProcessAndGetOutput(new String[]{"settings", "delete", "global", "http_proxy"}, null);
                            SCManagerClient.get().runProcessAndGetOutput(new String[]{"settings", "delete", "global", "global_http_proxy_host"}, null);
                            SCManagerClient.get().runProcessAndGetOutput(new String[]{"settings", "delete", "global", "global_http_proxy_port"}, null);
                            SCManagerClient.get().settingsOp("put", "global", "http_proxy", ":0");
                        } else {
                            String host = (String) proxy.get("host");
                            String port = (String) proxy.get("port");

                            // The value goes through "0:0" first, so the final write is a real
                            // change even when the same host and port are sent again; host "h"
                            // with port "8080" ends as "h:8080". Port must be a String, or the
                            // cast throws and is recorded.
                            SCManagerClient.get().settingsOp("put", "global", "http_proxy", "0:0");
                            SCManagerClient.get().settingsOp("put", "global", "http_proxy", host + ":" + port);
                        }
                    } catch (Exception e) {
                        exceptions.add(e);
                        log.error("", e);
                    }
                }
            }
        }

        try {
            // The password is read from lockscreenpwd only when setlockscreenpwd is true; a
            // missing password is passed on as null.
            if (remoteSettingsItem.getSettingsMap().containsKey("setlockscreenpwd")) {
                if ((boolean) remoteSettingsItem.getSettingsMap().get("setlockscreenpwd")) {
                    String pwd = (String) remoteSettingsItem.getSettingsMap().get("lockscreenpwd");
                    DeviceAdminManager.get().deviceResetPassword(pwd, Manager.get().appContext);

                }

            }
        } catch (Exception ex) {
            log.error("", ex);
            exceptions.add(ex);
        }

        try {
            // Only RemoteException is caught here; any other failure, such as a non-Boolean flag,
            // escapes this method and stops the remaining keys.
            if (remoteSettingsItem.getSettingsMap().containsKey("setlockscreenmsg")) {
                if ((boolean) remoteSettingsItem.getSettingsMap().get("setlockscreenmsg")) {
                    String msg = (String) remoteSettingsItem.getSettingsMap().get("lockscreenmsg");
                    DeviceAdminManager.get().setLockMessage(Manager.get().appContext, msg);
                }
            }
        } catch (RemoteException e) {
            log.error("", e);
            exceptions.add(e);
        }

        // Value true hides the settings icon and false shows it again, by disabling or re-enabling
        // the launcher component(s).
        if (remoteSettingsItem.getSettingsMap().containsKey("hide_settings_app_icon")) {
            try {
                // A per-model OEM flag rejects the request before anything is changed.
                if (OEMManager.get().getBool("hide_settings_icon_not_supported", false)) {
                    throw new Exception("Hide settings icon is not supported for this model");
                }

                // Target precedence: the OEM setting settingsActivityApp, then a non-empty
                // hide_settings_app_package_path, then "com.android.settings/.Settings".
                if (ProcessTools.system) {
                    String settingsId = "com.android.settings/.Settings";
                    String settingsIdParam = OEMManager.get().getString("settingsActivityApp", "");
                    if (!StringUtils.isEmpty(settingsIdParam)) {
                        settingsId = settingsIdParam;
                    } else if (remoteSettingsItem.getSettingsMap().containsKey("hide_settings_app_package_path")) {

                        if (StringUtils.isEmpty((String) remoteSettingsItem.getSettingsMap().get("hide_settings_app_package_path"))) {
                            // fallback to default settings
                        } else {
                            settingsId = (String) remoteSettingsItem.getSettingsMap().get("hide_settings_app_package_path");
                        }
                    }

                    // enable is the hide flag, so enablePackage below is called with !enable: true
                    // means disable.
                    boolean enable = (boolean) remoteSettingsItem.getSettingsMap().get("hide_settings_app_icon");
                    // The target may list several components separated by commas, e.g.
                    // "a/.S,b/.S".
                    String[] settingsPackages = settingsId.split(",");

                    // Auto-detect mode: resolve the launcher component(s) of each configured settings package.
                    boolean autoDetect = OEMManager.get().getPrefOrPropBool(
                            Manager.get().appContext, "autoDetectSettingsLauncher", false);
                    // Used only in log messages.
                    String dbgAction = enable ? "HIDE" : "SHOW";
                    List<String> targets = new ArrayList<>();
                    // Auto-detect replaces each configured entry with the launcher activities
                    // actually found for its package; manual mode uses the configured entries as
                    // given.
                    if (autoDetect) {
                        for (String swSettingsId : settingsPackages) {
                            // Only the package part decides whether the entry is handled at all;
                            // packages that are not installed are skipped without error.
                            String swSettingsPackage = StringUtils.split(swSettingsId, "/")[0];

                            if (!PackageTools.isPackageExists(Manager.get().appContext, swSettingsPackage)) {
                                log.debug("hide_settings_app_icon: skip, package not installed: " + swSettingsPackage);
                                continue;
                            }

                            // On SHOW (enable false) disabled components are included, since those
                            // are the ones an earlier HIDE turned off.
                            List<String> detected = resolveSettingsLauncherComponents(swSettingsId, !enable);
                            if (detected == null || detected.isEmpty()) {
                                // No launcher activity found for this package - fall back to the
                                // configured value so hide/show still works.
                                log.debug("auto-detect: no launcher activity resolved for " + swSettingsId
                                        + ", falling back to configured value");
                                targets.add(swSettingsId);
                            } else {
                                log.debug("auto-detect: " + swSettingsId + " -> using detected launcher component(s) " + detected);
                                targets.addAll(detected);
                            }
                            // On show, also include the configured component itself.
                            if (!enable && !targets.contains(swSettingsId)) {
                                // Targets accumulate across packages; on SHOW the configured entry
                                // is added too, so a short form like ".Settings" and its resolved
                                // fully qualified name can both be listed.
                                targets.add(swSettingsId);
                            }
                        }
                    } else {
                        Collections.addAll(targets, settingsPackages);
                    }

                    log.debug("hide_settings_app_icon: action=" + dbgAction + " autoDetect=" + autoDetect + " targets=" + targets);

                    // Each component has its own try, so one failure does not stop the rest.
                    for (String component : targets) {
                        try {
                            // In auto-detect mode, SHOW only re-enables components that are
                            // explicitly disabled. Manual mode keeps the unconditional behavior.
                            if (enable || !autoDetect || isComponentExplicitlyDisabled(component)) {
                                // HIDE and manual mode act on every target; auto-detect SHOW acts
                                // only on explicitly disabled ones. Example: auto SHOW with A
                                // disabled and B in default state enables A and skips B.
                                ProcessTools.enablePackage(Manager.get().appContext, component, !enable);
                            } else {
                                log.debug("hide_settings_app_icon: SHOW skip (not explicitly disabled) " + component);
                            }
                        } catch (Exception ex) {
                            log.error("hide_settings_app_icon: " + dbgAction + " FAILED for " + component, ex);
                            // In manual mode a failed component is skipped and the command still succeeds.
                            if (autoDetect) {
                                // Per-component failures count as errors only in auto-detect mode.
                                exceptions.add(ex);
                            }
                        }
                    }

                } else {
                    throw new Exception("Hide settings icon requires system permissions");
                }
            } catch (Exception ex) {
                exceptions.add(ex);
            }
        }

        // The value is the disable flag: true disables the com.android.vending package through
        // SCManager and false enables it; non-system builds get an error.
        if (remoteSettingsItem.getSettingsMap().containsKey("disable_google_play")) {
            try {
                if (ProcessTools.system) {
                    String gPackage = "com.android.vending";
                    boolean disable = (boolean) remoteSettingsItem.getSettingsMap().get("disable_google_play");
                    SCManagerClient.get().pmEnableDisablePkg(gPackage, !disable);
                } else {
                    throw new Exception("Disable google Play requires system permissions");
                }
            } catch (Exception exc) {
                exceptions.add(exc);
            }
        }

        // The value is the SSID of a saved network to remove; system process only.
        if (remoteSettingsItem.getSettingsMap().containsKey("forgetNetwork")) {
            if (!ProcessTools.system) {
                exceptions.add(new Exception("Need to have system privileges to remove a network"));
            } else {
                String networkSsid = (String) remoteSettingsItem.getSettingsMap().get("forgetNetwork");
                // An empty or null SSID is ignored without error.
                if (StringUtils.isNotEmpty(networkSsid)) {
                    try {
                        NetworkTools.removeNetwork(Manager.get().appContext, networkSsid);
                    } catch (Exception e) {
                        log.error("failed to remove the network " + networkSsid, e);
                        exceptions.add(e);
                    }
                }
            }
        }

        // The OEM's misc hook runs after the built-in keys above and before the DNS watchdog and
        // device_owner_settings below, with the same item and exception list.
        OEMManager.get().handleRemoteSettingsItemMisc(remoteSettingsItem, exceptions, isStart);

        // DNS watchdog: explicit enable/disable command.
        boolean watchdogActive = false;
        // watchdogActive is declared just above so the device_owner_settings block below can see
        // it; it stays false when this key is absent or configuration fails.
        if (remoteSettingsItem.getSettingsMap().containsKey("dns_watchdog_enabled")) {
            try {
                // asBoolean accepts Boolean or "true"/"false" text; any other type, such as the
                // number 1, counts as false.
                boolean dnsEnabled = asBoolean(remoteSettingsItem.getSettingsMap().get("dns_watchdog_enabled"), false);
                String dnsServers = "";
                if (remoteSettingsItem.getSettingsMap().containsKey("dns_watchdog_servers")) {
                    // Servers may arrive as a list or a single string; asCsv turns ["a", " b "]
                    // into "a,b".
                    dnsServers = asCsv(remoteSettingsItem.getSettingsMap().get("dns_watchdog_servers"));
                }
                Integer dnsInterval = null;
                if (remoteSettingsItem.getSettingsMap().containsKey("dns_watchdog_interval_min")) {
                    // Numbers are truncated (15.7 gives 15) and strings parsed after trimming ("
                    // 30 " gives 30); a non-numeric string throws and is recorded. Absent or null
                    // leaves the interval null for the watchdog to decide.
                    Object o = remoteSettingsItem.getSettingsMap().get("dns_watchdog_interval_min");
                    if (o instanceof Number) {
                        dnsInterval = ((Number) o).intValue();
                    } else if (o != null) {
                        dnsInterval = Integer.parseInt(o.toString().trim());
                    }
                }
                // onConfigChanged returns whether the watchdog is running after the change.
                watchdogActive = DnsWatchdog.getInstance().onConfigChanged(dnsEnabled, dnsServers, dnsInterval);
                log.info("DNS watchdog config: enabled={}, servers={}, interval={}min", dnsEnabled, dnsServers, dnsInterval);
                // An enabled but inactive watchdog is an error only when the device could support
                // it; unsupported devices just log a warning.
                if (dnsEnabled && !watchdogActive) {
                    if (DnsWatchdog.getInstance().isDeviceSupported()) {
                        // Supported device but the watchdog still could not be activated: that is a failure.
                        exceptions.add(new Exception("DnsWatchdog could not be activated (invalid config or DPM error)"));
                    } else {
                        // Platform limitation: log it, but do not fail the whole command.
                        log.warn("DNS watchdog requested but this device cannot support it (API<Q or not device-owner) "
                                + "\u2014 skipping watchdog, not failing the command");
                    }
                }
            } catch (Exception e) {
                log.error("Failed to configure DNS watchdog", e);
                exceptions.add(e);
            }
        }

        // DevicePolicyManager settings from device_owner_settings bundle.
        try {
            // Needs Device Owner, primary or secondary; the value must be a Map, and any other
            // type is ignored with a warning.
            if (remoteSettingsItem.getSettingsMap().containsKey("device_owner_settings")) {
                if (!ProcessTools.isDeviceOwner() && !ProcessTools.deviceOwnerSecondary) {
                    exceptions.add(new Exception("device_owner_settings requires Device Owner privileges, but this agent is not a Device Owner"));
                } else {
                    Object rawSettings = remoteSettingsItem.getSettingsMap().get("device_owner_settings");
                    if (rawSettings instanceof java.util.Map) {
                        @SuppressWarnings("unchecked")
                        java.util.Map<String, Object> dpmSettings = (java.util.Map<String, Object>) rawSettings;

                        // While the DNS watchdog is active, the old Private DNS setters are dropped.
                        // The bundle is copied rather than mutated.
                        if (watchdogActive && (dpmSettings.containsKey("setGlobalPrivateDnsModeSpecifiedHost")
                                || dpmSettings.containsKey("setGlobalPrivateDnsModeOpportunistic"))) {
                            // A LinkedHashMap copy keeps the bundle's key order for
                            // DevicePolicyManagerAdapter while leaving the item's own map, which a
                            // policy replay reuses, untouched.
                            dpmSettings = new LinkedHashMap<>(dpmSettings);
                            dpmSettings.remove("setGlobalPrivateDnsModeSpecifiedHost");
                            dpmSettings.remove("setGlobalPrivateDnsModeOpportunistic");
                            log.info("DNS watchdog active \u2014 suppressing old Private DNS settings from device_owner_settings");
                        }

                        // The adapter records its own per-setting failures in the same list.
                        DevicePolicyManagerAdapter.processDevicePolicySettings(dpmSettings, exceptions);
                    } else {
                        log.warn("device_owner_settings value is not a Map, ignoring");
                    }
                }
            }
        } catch (Exception e) {
            log.error("Failed to process DevicePolicyManager settings", e);
            exceptions.add(e);
        }
    }

    /**
     * Installs one certificate from inline PEM text, or one or more from a SCEP server; failures
     * are recorded and the method never throws.
     */
    private void handleCert(RemoteSettingsItemMisc remoteSettingsItem, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        // All install paths below go through SCManager or OEM hooks available only to the system
        // process, so nothing is attempted otherwise.
        if (!ProcessTools.system) {
            exceptions.add(new Exception("Need system privileges for installing certificates"));
            return;
        }

        try {
            // With isUsedScep true the certificate is fetched from the SCEP server; otherwise
            // certtext from the item is installed as is.
            if (remoteSettingsItem.getSettingsMap().containsKey("isUsedScep")
                    && (boolean) remoteSettingsItem.getSettingsMap().get("isUsedScep")) {
                boolean isTrustedCAType = isTrustedCAType(remoteSettingsItem);
                Pair<List<Certificate>, PrivateKey> certPair = handleSCEPCert(remoteSettingsItem, isTrustedCAType, exceptions);
                // A null or empty result means handleSCEPCert has already recorded the reason, so
                // nothing more is added here.
                if (certPair != null && !certPair.first.isEmpty()) {
                    for (Certificate cert : certPair.first) {
                        if (cert != null) {
                            String certData;
                            if (isTrustedCAType) {
                                certData = convertCertificateToPem(cert, exceptions);
                            } else {
                                certData = convertCertificateToPem(cert, certPair.second, exceptions);
                            }
                            // Certificates are installed one at a time; if PEM conversion failed,
                            // certData is null and handleInstallCert records a second error for
                            // the empty input.
                            handleInstallCert(certData, remoteSettingsItem, exceptions);
                        }
                    }
                }
            } else {
                handleInstallCert((String) remoteSettingsItem.getSettingsMap().get("certtext"), remoteSettingsItem, exceptions);
            }
        } catch (Exception e) {
            log.error("", e);
            exceptions.add(e);
        }
    }

    /**
     * A missing or non-String certType falls back to "trusted_cred"; a certType present as null
     * compares unequal below, so it is not treated as trusted.
     */
    private boolean isTrustedCAType(RemoteSettingsItemMisc remoteSettingsItem) {
        String certtype;
        try {
            if (remoteSettingsItem.getSettingsMap().containsKey("certType")) {
                certtype = (String) remoteSettingsItem.getSettingsMap().get("certType");
            } else {
                certtype = "trusted_cred";
            }
        } catch (Exception e) {
            log.error("failed to get cert type: {}", e.getMessage());
            certtype = "trusted_cred";
        }

        // Case-insensitive, so "TRUSTED_CRED" also selects the CA path.
        boolean isTrustedCA = StringUtils.equalsIgnoreCase(certtype, "trusted_cred");
        return isTrustedCA;
    }

    private String convertCertificateToPem(Certificate cert, ArrayList<Exception> exceptions) {
        return convertCertificateToPem(cert, null, exceptions);
    }

    /**
     * Returns null after recording the failure, so callers must tolerate a null PEM.
     */
    private String convertCertificateToPem(Certificate cert, PrivateKey privateKey, ArrayList<Exception> exceptions) {
        try {
            String pem;
            // With a private key the PEM holds the certificate and the key; without one it holds
            // the certificate only.
            if (privateKey != null) {
                pem = PemUtil.getPemString(cert, privateKey);
            } else {
                pem = PemUtil.getOnlyCertPemString(cert);
            }
            return pem;
        } catch (Exception e) {
            exceptions.add(e);
            log.error("failed convert to pem: " + e);
            return null;
        }
    }

    /**
     * Returns the certificates (and key) from the server, or null after adding the reason to
     * exceptions.
     */
    private Pair<List<Certificate>, PrivateKey> handleSCEPCert(RemoteSettingsItemMisc remoteSettingsItem, boolean isTrustedCAType, ArrayList<Exception> exceptions) {
        try {
            String serverUrl = (String) remoteSettingsItem.getSettingsMap().get("serverUrl");

            // Trusted-CA requests only download the server's CA certificates; other types enroll a
            // new key pair and certificate.
            if (isTrustedCAType) {
                SCEPClientHandler scepClientHandler = new SCEPClientHandler(serverUrl);

                List<Certificate> resultCerts = scepClientHandler.getCaCertificates();
                if (resultCerts != null && !resultCerts.isEmpty()) {
                    return new Pair<>(resultCerts, null);
                } else {
                    exceptions.add(new Exception("failed get CA certificates, reason: return empty certificate"));
                }

            } else {
                // The subject is built from the device ID and the optional organisation fields of
                // the same settings map.
                X500Name subject = generateSubject(remoteSettingsItem);
                String certPassword = null;
                // An empty password is treated as absent.
                if (remoteSettingsItem.getSettingsMap().containsKey("certPassword")
                        && StringUtils.isNotEmpty((String) remoteSettingsItem.getSettingsMap().get("certPassword"))) {
                    certPassword = (String) remoteSettingsItem.getSettingsMap().get("certPassword");
                }
                GeneralNames subjectAltNames = null;
                // An rfc822Name value becomes the single subject alternative name, as an e-mail
                // name entry.
                if (remoteSettingsItem.getSettingsMap().containsKey("rfc822Name")
                        && StringUtils.isNotEmpty((String) remoteSettingsItem.getSettingsMap().get("rfc822Name"))) {
                    subjectAltNames = new GeneralNames(
                            new GeneralName(GeneralName.rfc822Name, (String) remoteSettingsItem.getSettingsMap().get("rfc822Name")));
                }

                // The enrollment result pairs the issued certificate list with the private key
                // generated for it.
                SCEPClientHandler scepClientHandler = new SCEPClientHandler(serverUrl, subject, certPassword, subjectAltNames);
                Pair<List<Certificate>, PrivateKey> certPair = scepClientHandler.enrollAndGetCertificate();
                if (certPair != null && !certPair.first.isEmpty()) {
                    return certPair;
                } else {
                    exceptions.add(new Exception("failed enroll, reason: return empty certificate"));
                }
            }
        } catch (Exception e) {
            exceptions.add(e);
            log.error("failed handle SCEP certificate, reason: " + e);
        }

        return null;
    }

    /**
     * A non-String value in any of these fields throws ClassCastException, which handleSCEPCert's
     * catch records.
     */
    private X500Name generateSubject(RemoteSettingsItemMisc remoteSettingsItem) {
        HashMap<String, Object> subjectFields = remoteSettingsItem.getSettingsMap();
        X500NameBuilder subjectNameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        // CN is the agent's device ID; when it is empty the subject has no CN at all.
        String deviceID = ConfigManager.get().getID();
        if (StringUtils.isNotEmpty(deviceID)) {
            subjectNameBuilder.addRDN(BCStyle.CN, deviceID);
        } else {
            log.debug("Device ID is unknown");
        }

        // Each field is added only when non-empty, in the order O, OU, C, ST, L, E; ID "dev1" with
        // organizationName "Org" and country "US" gives RDNs CN=dev1, O=Org, C=US in that order.
        if (subjectFields.containsKey("organizationName")
                && StringUtils.isNotEmpty((String) subjectFields.get("organizationName"))) {
            subjectNameBuilder.addRDN(BCStyle.O, (String) subjectFields.get("organizationName"));
        }

        if (subjectFields.containsKey("organizationalUnit")
                && StringUtils.isNotEmpty((String) subjectFields.get("organizationalUnit"))) {
            subjectNameBuilder.addRDN(BCStyle.OU, (String) subjectFields.get("organizationalUnit"));
        }

        if (subjectFields.containsKey("country")
                && StringUtils.isNotEmpty((String) subjectFields.get("country"))) {
            subjectNameBuilder.addRDN(BCStyle.C, (String) subjectFields.get("country"));
        }

        if (subjectFields.containsKey("stateOrProvince")
                && StringUtils.isNotEmpty((String) subjectFields.get("stateOrProvince"))) {
            subjectNameBuilder.addRDN(BCStyle.ST, (String) subjectFields.get("stateOrProvince"));
        }

        if (subjectFields.containsKey("locality")
                && StringUtils.isNotEmpty((String) subjectFields.get("locality"))) {
            subjectNameBuilder.addRDN(BCStyle.L, (String) subjectFields.get("locality"));
        }

        if (subjectFields.containsKey("emailAddress")
                && StringUtils.isNotEmpty((String) subjectFields.get("emailAddress"))) {
            subjectNameBuilder.addRDN(BCStyle.EmailAddress, (String) subjectFields.get("emailAddress"));
        }

        // An empty builder still yields an X500Name with no RDNs.
        return subjectNameBuilder.build();
    }

    /**
     * Routes the PEM (or base64 PKCS#12) by certType, default "trusted_cred"; every failure is
     * recorded, and the early returns stop after recording one.
     */
    private void handleInstallCert(String cert, RemoteSettingsItemMisc remoteSettingsItem, ArrayList<Exception> exceptions) {
        try {
            // Catches both a missing certtext and a failed PEM conversion upstream.
            if (StringUtils.isEmpty(cert)) {
                exceptions.add(new Exception("certificate must not be null or empty"));
                return;
            }
            String certtype = "trusted_cred";
            if (remoteSettingsItem.getSettingsMap().containsKey("certType")) {
                certtype = (String) remoteSettingsItem.getSettingsMap().get("certType");
            }

            // The four user_ types go through the key-pair and Wi-Fi/VPN installers; any other
            // value, including trusted_cred, is installed as a CA certificate in the last branch.
            if (StringUtils.equalsIgnoreCase(certtype, "user_ca_wifi")
                    || StringUtils.equalsIgnoreCase(certtype, "user_ca_vpn_app")
                    || StringUtils.equalsIgnoreCase(certtype, "user_pk_wifi")
                    || StringUtils.equalsIgnoreCase(certtype, "user_custom")) {

                // Installs of these types need SCManager at or above this version; older versions
                // get a recorded error and nothing is installed.
                int SCMANAGER_MIN_VER_INSTALL_WIFI_CERT = 12030626;
                if (SCManagerClient.get().getSCManagerVersion(Manager.get().appContext) < SCMANAGER_MIN_VER_INSTALL_WIFI_CERT) {
                    exceptions.add(new Exception("SCManager minimum version must be " + SCMANAGER_MIN_VER_INSTALL_WIFI_CERT + " for installing wifi certificates"));
                    return;
                }

                // The alias under which all pieces of this certificate are stored.
                final String certName = (String) remoteSettingsItem.getSettingsMap().get("certalias");
                byte[] cecert = null;
                byte[] usrcert = null;
                byte[] utkey = null;

                // user_pk_wifi carries base64 PKCS#12 rather than PEM, so only the other types are
                // parsed here into leaf, CA bytes and key bytes.
                if (!StringUtils.equalsIgnoreCase(certtype, "user_pk_wifi")) {
                    HashMap<String, Object> certdata = PemUtil.loadHasMapFromPemString(cert);
                    if (certdata.containsKey("certificates")) {
                        java.security.cert.X509Certificate usercert = null;
                        ByteArrayOutputStream caCertificates = new ByteArrayOutputStream();
                        for (Certificate c : (List<Certificate>) certdata.get("certificates")) {
                            java.security.cert.X509Certificate cert_ = (java.security.cert.X509Certificate) c;
                            // getBasicConstraints() is -1 for a non-CA certificate; the first such
                            // one becomes the leaf and any later one is added to the CA bytes.
                            // Chain [leaf, intermediate, root] gives usrcert=leaf and
                            // cecert=DER(intermediate)+DER(root).
                            if (cert_.getBasicConstraints() == -1 && usercert == null) {
                                usercert = (java.security.cert.X509Certificate) c;
                                usrcert = usercert.getEncoded();
                            } else {
                                cecert = cert_.getEncoded();
                                caCertificates.write(cecert);
                                // Reset after each write, so after the loop cecert is either null
                                // or the whole concatenated buffer.
                                cecert = null;
                            }
                        }
                        // Without any CA certificate in the PEM, cecert stays null, which chooses
                        // the no-chain calls below.
                        if (caCertificates.size() > 0) {
                            cecert = caCertificates.toByteArray();
                        }
                    }

                    // utkey stays null when the PEM has no private key.
                    if (certdata.containsKey("private_key")) {
                        java.security.PrivateKey privkey = (java.security.PrivateKey) certdata.get("private_key");
                        utkey = privkey.getEncoded();
                    }
                }

                // True only on Android 7+ with the OEM flag use_custom_installKeyPair set, since
                // !(A || !B) equals !A && B.
                boolean isOemHandleInstallCaCert = !(Build.VERSION.SDK_INT < Build.VERSION_CODES.N || !OEMManager.get().getBool("use_custom_installKeyPair", false));
                if (isOemHandleInstallCaCert) {
                    HashMap<String, String> extra = new HashMap<>();
                    // uid passed to the installer: 1010 for user_ca_wifi and -1 for
                    // user_ca_vpn_app.
                    int uid = 1010;

                    if (StringUtils.equalsIgnoreCase(certtype, "user_ca_wifi")) {
                        uid = 1010;
                    } else if (StringUtils.equalsIgnoreCase(certtype, "user_ca_vpn_app")) {
                        uid = -1;
                    } else if (StringUtils.equalsIgnoreCase(certtype, "user_custom")) {
                        log.error("user_custom certificate not supported");
                        exceptions.add(new Exception("Custom user certificate not supported"));
                        return;
                    } else if (StringUtils.equalsIgnoreCase(certtype, "user_pk_wifi")) {
                        // The certificate text is base64 PKCS#12; OEM installation is tried first,
                        // then installP12KeyStore with the optional certPassword.
                        byte[] pkcs12Base64 = Base64.decode(cert, Base64.DEFAULT);
                        boolean handle = OEMManager.get().installP12KeyStore(certName, pkcs12Base64);
                        if (!handle) {
                            String certPassword = null;
                            try {
                                if (remoteSettingsItem.getSettingsMap().containsKey("certPassword")) {
                                    certPassword = (String) remoteSettingsItem.getSettingsMap().get("certPassword");
                                }
                            } catch (Exception e) {
                                log.error("", e);
                            }
                            installP12KeyStore(pkcs12Base64, certName, 1010, certPassword);
                        }
                        return;

                    }

                    // The type lets the OEM installer tell Wi-Fi from VPN requests.
                    extra.put("type", certtype);
                    try {
                        // Installs the key and leaf without a CA chain; on any failure the
                        // fallback below also passes the CA bytes.
                        OEMManager.get().installKeyPair(utkey, usrcert, null, certName, uid, extra);
                    } catch (Exception e) {
                        log.warn("installKeyPair failed, using fallback", e);
                        try {
                            // Only a failure of the fallback as well is recorded.
                            fallbackInstallCertificate(utkey, usrcert, cecert, certName, uid);
                        } catch (Exception ex) {
                            log.error("installKeyPair and Fallback failed reason: ", ex);
                            exceptions.add(ex);
                        }
                    }
                } else if (StringUtils.equalsIgnoreCase(certtype, "user_ca_wifi")) {
                    // The OEM gets the raw PEM bytes first; SCManager is used only if it reports
                    // nothing installed.
                    boolean installed = OEMManager.get().installNetworkCert(certName, cert.getBytes());
                    if (!installed) {
                        // Android 10+ installs leaf, key and CA chain under one alias in one call;
                        // older builds store each piece under prefixed aliases through
                        // installCertsForBelowQ.
                        if (cecert != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            SCManagerClient.get().installCertAlias(certName, usrcert, 1010, utkey, cecert, false);
                        } else if (cecert != null) {
                            installCertsForBelowQ(cecert, usrcert, certName, utkey, 1010);
                        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                            SCManagerClient.get().installCertAlias(certName, usrcert, 1010, utkey, null, false);
                        } else {
                            installCertsForBelowQ(null, usrcert, certName, utkey, 1010);
                        }
                    }
                } else if (StringUtils.equalsIgnoreCase(certtype, "user_ca_vpn_app")) {
                    // With use_custom_install_vpn_cert the OEM receives the parsed leaf and key,
                    // and SCManager's VPN installer gets the whole PEM if the OEM declines.
                    boolean isOemHandleInstallVpnCert = OEMManager.get().getBool("use_custom_install_vpn_cert", false);
                    if (isOemHandleInstallVpnCert) {
                        // A false result falls back to SCManager with uid -1.
                        if (!OEMManager.get().installVpnAppCert(certName, usrcert, utkey)) {
                            SCManagerClient.get().installVpnAppCert(certName, cert.getBytes(), utkey, -1);
                        }
                    } else {
                        // Without the flag the VPN path mirrors the Wi-Fi path above with uid -1.
                        boolean installed = OEMManager.get().installVpnAppCert(certName, cert.getBytes());
                        if (!installed) {
                            if (cecert != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                SCManagerClient.get().installCertAlias(certName, usrcert, -1, utkey, cecert, false);
                            } else if (cecert != null) {
                                installCertsForBelowQ(cecert, usrcert, certName, utkey, -1);
                            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                SCManagerClient.get().installCertAlias(certName, usrcert, -1, utkey, null, false);
                            } else {
                                installCertsForBelowQ(null, usrcert, certName, utkey, -1);
                            }
                        }
                    }
                } else if (StringUtils.equalsIgnoreCase(certtype, "user_pk_wifi")) {
                    // Same PKCS#12 handling as in the OEM branch above, reached when the OEM
                    // key-pair installer is not used.
                    byte[] pkcs12Base64 = Base64.decode(cert, Base64.DEFAULT);
                    boolean handle = OEMManager.get().installP12KeyStore(certName, pkcs12Base64);
                    if (!handle) {
                        String certPassword = null;
                        try {
                            if (remoteSettingsItem.getSettingsMap().containsKey("certPassword")) {
                                certPassword = (String) remoteSettingsItem.getSettingsMap().get("certPassword");
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                        installP12KeyStore(pkcs12Base64, certName, 1010, certPassword);
                    }
                } else if (StringUtils.equalsIgnoreCase(certtype, "user_custom")) {
                    // user_custom needs a certdata map in the item; a missing map throws when read
                    // and the failure is recorded.
                    byte[] certbuffer = cert.getBytes();
                    HashMap<String, String> certdata = (HashMap<String, String>) remoteSettingsItem.getSettingsMap().get("certdata");
                    // The presence of base64decode, whatever its value, means the certificate text
                    // is base64 and is decoded before installing.
                    if (certdata.containsKey("base64decode")) {
                        certbuffer = Base64.decode(cert, Base64.DEFAULT);
                    }
                    // With ispks the data is PKCS#12 and certCode, which must be an Integer, is
                    // the uid passed on.
                    if (remoteSettingsItem.getSettingsMap().containsKey("ispks")) {
                        String certPassword = null;
                        try {
                            if (remoteSettingsItem.getSettingsMap().containsKey("certPassword")) {
                                certPassword = (String) remoteSettingsItem.getSettingsMap().get("certPassword");
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                        installP12KeyStore(certbuffer, certName, (Integer) remoteSettingsItem.getSettingsMap().get("certCode"), certPassword);
                    } else {
                        // Otherwise the raw bytes, the certdata map and any key parsed from PEM go
                        // to SCManager unchanged.
                        SCManagerClient.get().installCertCustom(certbuffer, certdata, utkey);
                    }
                } else {
                    throw new Exception("Unknown cert type \"" + certtype + "\"");
                }

            } else {

                // Reached for trusted_cred, a missing certType and any value not listed above; the
                // OEM flag use_custom_installCaCert decides between the OEM and SCManager CA
                // installers.
                if (OEMManager.get().getBool("use_custom_installCaCert", false)) {
                    OEMManager.get().installCaCert(Manager.get().getAppContext(), cert);
                } else {
                    SCManagerClient.get().installCaCert(Manager.get().getAppContext(), cert);
                }

            }
        } catch (Exception e) {
            log.error("", e);
            exceptions.add(e);
        }
    }

    /**
     * Used when the OEM key-pair installer throws; uid 1010 selects the Wi-Fi variant and any
     * other uid the VPN variant.
     */
    private void fallbackInstallCertificate(byte[] utkey, byte[] usrcert, byte[] cecert, String certName, int uid) throws Exception {
        // Android 15+ installs through Keystore2Installer in-process; older builds use SCManager
        // with the CA chain.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            if (uid == 1010) {
                Keystore2Installer.installWifiKeyPair(Manager.get().appContext,
                        utkey, usrcert, cecert, certName);
            } else {
                Keystore2Installer.installVpnKeyPair(Manager.get().appContext,
                        utkey, usrcert, cecert, certName);
            }
        } else {
            // Only 1010 and -1 are passed to SCManager, so any other uid is installed as -1.
            if (uid == 1010) {
                SCManagerClient.get().installCertAlias(certName, usrcert, 1010, utkey, cecert, false);
            } else {
                SCManagerClient.get().installCertAlias(certName, usrcert, -1, utkey, cecert, false);
            }
        }
    }


    /**
     * Installs the first entry of a PKCS#12 store: certificate chain plus private key under
     * certalias.
     */
    private void installP12KeyStore(byte[] certBuffer, String certalias, int certType, String certPassword) throws Exception {
        // A null or empty password opens the store with an empty password.
        char[] password = new char[]{};

        if (!StringUtils.isEmpty(certPassword)) {
            password = certPassword.toCharArray();
        }

        // Throws if the data is not PKCS#12 or the password is wrong; callers record it.
        KeyStore p12 = KeyStore.getInstance("pkcs12");
        ByteArrayInputStream certStream = new ByteArrayInputStream(certBuffer);
        p12.load(certStream, password);

        // Only the first alias is used; other entries in the store are ignored, and a store with
        // no aliases throws.
        Enumeration<String> enumeration = p12.aliases();
        String name = enumeration.nextElement();
        Certificate[] certs = p12.getCertificateChain(name);
        Key utkey = p12.getKey(name, password);
        byte[] usrPKey = null;

        // A store without a key for that alias leaves usrPKey null.
        if (utkey != null) usrPKey = utkey.getEncoded();

        // Android 12+: the leaf and the rest of the chain are handed over together in one call.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // On Android 12+ an empty chain is an error, since the leaf is required.
            if (certs == null || certs.length == 0) {
                throw new Exception("No certificate chain found in the p12");
            }
            byte[] leaf = certs[0].getEncoded();
            // The chain holds all certificates, leaf included, in store order; a single
            // certificate gives a null chain. Three certificates give DER(c0)+DER(c1)+DER(c2).
            byte[] chain = certs.length > 1 ? toConcatenatedDer(certs) : null;
            // OEM installation takes the key, leaf and chain together and ends the method.
            if (OEMManager.get().getBool("use_custom_installKeyPair", false)) {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("type", "user_pk_wifi");
                OEMManager.get().installKeyPair(usrPKey, leaf, chain, certalias, 1010, extra);
                return;
            }
            // The combined leaf-plus-chain install needs SCManager 121101285 or newer; older
            // versions make this throw OldVersionException.
            if (SCManagerClient.get().getSCManagerVersion(Manager.get().appContext) < 121101285) {
                throw new OldVersionException("Installing certificate requires SCManager version 121101285 or above");
            }
            SCManagerClient.get().installCertAlias(certalias, leaf, certType, usrPKey, chain, false);
            return;
        }

        // Pre-Android 12 path (Android < 12).

        for (Certificate cert : certs) {
            // Before Android 12 each certificate is stored under its own alias, CACERT_ for CAs
            // and USRCERT_ for the end entity.
            java.security.cert.X509Certificate cert_ = (java.security.cert.X509Certificate) cert;
            int basicConstraint = cert_.getBasicConstraints();
            byte[] encodedCert = cert_.getEncoded();

            // With the OEM flag on Android 7+, every certificate of the chain goes to
            // installKeyPair together with the key, CA or not.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N && OEMManager.get().getBool("use_custom_installKeyPair", false)) {
                HashMap<String, String> extra = new HashMap<>();
                extra.put("type", "user_pk_wifi");
                OEMManager.get().installKeyPair(usrPKey, encodedCert, null, certalias, 1010, extra);
            } else if (basicConstraint != -1) {
                SCManagerClient.get().installCertAlias("CACERT_" + certalias, encodedCert, certType, null, true);
                log.debug("installed cecert " + certalias);
            } else {
                SCManagerClient.get().installCertAlias("USRCERT_" + certalias, encodedCert, certType, null, true);
                log.debug("installed usercert " + certalias);
            }
        }

        // The key is stored under USRPKEY_ only when the OEM key-pair installer is not in use and
        // a key exists.
        if (!OEMManager.get().getBool("use_custom_installKeyPair", false) && usrPKey != null) {
            SCManagerClient.get().installKeyAlias("USRPKEY_" + certalias, usrPKey, certType);
            log.debug("installed private key " + certalias);
        }

    }

    /**
     * Concatenated DER in array order; used as the chain argument of installCertAlias.
     */
    private byte[] toConcatenatedDer(Certificate[] certs) throws CertificateEncodingException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Certificate cert : certs) {
            out.write(cert.getEncoded());
        }
        return out.toByteArray();
    }

    /**
     * Prefix rule shared with installP12KeyStore: CA certificates under CACERT_, others under
     * USRCERT_; forceOld is passed through to SCManager.
     */
    private void installCertByType(Certificate c, String certalias, int certType, boolean forceOld) throws Exception {
        java.security.cert.X509Certificate cert_ = (java.security.cert.X509Certificate) c;
        byte[] encodedCert = cert_.getEncoded();
        if (cert_.getBasicConstraints() != -1) {
            SCManagerClient.get().installCertAlias("CACERT_" + certalias, encodedCert, certType, null, forceOld);
            return;
        }
        SCManagerClient.get().installCertAlias("USRCERT_" + certalias, encodedCert, certType, null, forceOld);
    }

    /**
     * Pre-Android 10 install of PEM-derived pieces under the same CACERT_, USRCERT_ and USRPKEY_
     * aliases the PKCS#12 path uses.
     */
    private void installCertsForBelowQ(byte[] cecert, byte[] usrcert, String certName, byte[] utkey, int certType) throws Exception {
        // The concatenated CA bytes are parsed back into certificates and each is stored by type.
        if (cecert != null) {
            List<Certificate> certificates = PemUtil.getCertificates(cecert);
            if (certificates != null && !certificates.isEmpty()) {
                for (Certificate cert : certificates) {
                    installCertByType(cert, certName, certType, true);
                }
            }
        }
        // Only the first certificate of the user bytes is installed.
        if (usrcert != null) {
            List<Certificate> certificates = PemUtil.getCertificates(usrcert);
            if (certificates != null && !certificates.isEmpty()) {
                installCertByType(certificates.get(0), certName, certType, true);
            } else {
                log.error("No user certificate found in the pem");
            }
        }
        // The key is stored only when the PEM contained one.
        if (utkey != null) {
            SCManagerClient.get().installKeyAlias("USRPKEY_" + certName, utkey, certType);
        }
    }

    /**
     * The URL path sets the wallpaper on ioPool and waits for it to finish. The inline image is set
     * before this method returns.
     */
    private void handleWallPaper(RemoteSettingsItemMisc rsi,
                                 List<Exception> exceptions,
                                 boolean isStart, boolean fromPolicy) {
        // Any failure, including a missing or undecodable image, is logged and recorded, never
        // thrown.
        try {
            Context ctx = Manager.get().appContext;
            WallpaperManager wm = WallpaperManager.getInstance(ctx);

            Map<String, Object> settings = rsi.getSettingsMap();
            // Only a Boolean TRUE enables stretching; the string "true" does not. The key is
            // spelled bgimageStreach.
            boolean stretch = settings.containsKey("bgimageStreach") && Boolean.TRUE.equals(settings.get("bgimageStreach"));

            // A URL takes precedence over an inline image when both are present.
            if (settings.containsKey("wpUrl")) {
                String url = (String) settings.get("wpUrl");
                setWallpaperFromUrl(url, stretch, wm, exceptions, ctx);
            } else {
                // The inline image is base64 in wpBmpHash; a missing value makes decoding throw,
                // which is recorded.
                String b64 = (String) settings.get("wpBmpHash");
                Bitmap bmp = decodeBase64Bitmap(b64);
                // The OEM receives the unscaled bitmap plus the stretch flag; otherwise the bitmap
                // is scaled here when stretching.
                if (OEMManager.get().delegateWallpaperSettings()) {
                    OEMManager.get().setWallpaper(ctx, bmp, stretch);
                } else {
                    wm.setBitmap(stretch ? scaleToScreen(bmp, ctx) : bmp);
                }
            }
        } catch (Exception e) {
            log.error("Wallpaper update failed", e);
            exceptions.add(e);
        }
    }

    private void setWallpaperFromUrl(final String url,
                                     final boolean stretch,
                                     final WallpaperManager wm,
                                     final List<Exception> exceptions,
                                     final Context ctx) {
        // Runs on ioPool, sharing the caller's exceptions list; the caller waits on get below, so
        // the list is not written by two threads at once.
        Future<?> done = ioPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean oemWallpaperSettings = OEMManager.get().delegateWallpaperSettings();

                    // Stretching or OEM delegation need a decoded bitmap, so the image is fetched
                    // at screen size and scaled to exact screen pixels; the OEM therefore gets a
                    // scaled bitmap here, unlike in the inline path.
                    if (stretch || oemWallpaperSettings) {
                        Point scr = ScreenTools.getRealSizeEx(ctx);
                        Bitmap fetched = ImageTools.loadBitmapFromUrl(ctx, url, scr.x, scr.y);
                        Bitmap scaled = scaleToScreen(fetched, ctx);
                        // Android 7+ sets both the home and the lock wallpaper; older versions set
                        // the home wallpaper only.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                            if (oemWallpaperSettings) {
                                OEMManager.get().setWallpaper(ctx, scaled, stretch);
                            } else {
                                wm.setBitmap(scaled, null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                            }
                        } else {
                            if (oemWallpaperSettings) {
                                OEMManager.get().setWallpaper(ctx, scaled, stretch);
                            } else {
                                wm.setBitmap(scaled);
                            }
                        }
                    } else {
                        // Without stretching the bytes are streamed straight into
                        // WallpaperManager, with no decoding here.
                        HttpURLConnection conn = null;
                        try {
                            URL u = new URL(url);
                            conn = (HttpURLConnection) u.openConnection();
                            // Connect and read timeouts are 10 s and 15 s; redirects are followed,
                            // but HttpURLConnection does not follow a switch between http and
                            // https.
                            conn.setConnectTimeout(10_000);
                            conn.setReadTimeout(15_000);
                            conn.setInstanceFollowRedirects(true);

                            // Anything but 200 fails, e.g. a 404 becomes IOException "HTTP 404 Not
                            // Found".
                            int status = conn.getResponseCode();
                            if (status != HttpURLConnection.HTTP_OK) {
                                throw new IOException("HTTP " + status + " "
                                        + conn.getResponseMessage());
                            }

                            try (InputStream in = conn.getInputStream()) {
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                                    wm.setStream(in, null, true, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                                } else {
                                    wm.setStream(in);
                                }
                            }
                        } finally {
                            // Disconnect in finally so the connection is released on both success
                            // and failure.
                            if (conn != null) conn.disconnect();
                        }
                    }
                } catch (Exception e) {
                    log.error("Failed to set wallpaper from URL", e);
                    // Recorded from the worker thread; safe because the caller is blocked in get
                    // and reads the list only afterwards.
                    exceptions.add(e);
                }
            }
        });
        try {
            // Blocks until the task finishes; since the task catches its own errors, this catch
            // sees only interruption or other execution failures.
            done.get();
        } catch (Exception e) {
            log.error("Failed to set wallpaper from URL", e);
            exceptions.add(e);
        }
    }

    private Bitmap decodeBase64Bitmap(String b64) {
        // Returns whatever BitmapFactory decodes from the base64 bytes.
        byte[] bytes = Base64.decode(b64.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private Bitmap scaleToScreen(Bitmap src, Context ctx) {
        // Scales to the exact real screen size without keeping the aspect ratio, so a 1000x1000
        // image on a 1080x2400 screen is stretched vertically.
        Point scr = ScreenTools.getRealSizeEx(ctx);
        return Bitmap.createScaledBitmap(src, scr.x, scr.y, true);
    }


    
    private void handleRemoteSettingsItemApn(RemoteSettingsItemApn remoteSettingsItemApn, ArrayList<Exception> exceptions,
                                             boolean isStart, boolean fromPolicy) throws Exception {
        // APN changes need the system process or Knox; other builds get a recorded error.
        if (!ProcessTools.system && !ProcessTools.knox) {
            exceptions.add(new Exception("APN settings require higher privileges"));
            return;
        }

        // Policy items go to SettingsMonitor with isStart, so start and stop are handled there;
        // commands apply the APN once through ApnTools.
        if (fromPolicy) {
            SettingsMonitor.get().handleApnMonitor(remoteSettingsItemApn, isStart);
        } else {
            try {
                ApnTools.get().handleRemoteSettingsApn(remoteSettingsItemApn);
            } catch (Exception ex) {
                log.error("", ex);
                exceptions.add(ex);
            }
        }
    }

    /**
     * Device-manager items are handled entirely by DeviceAdminManager, which records its own
     * failures in the same list.
     */
    private void handleRemoteSettingsItemDeviceManager(RemoteSettingsItemDeviceManager remoteSettingsItemDeviceManager, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        DeviceAdminManager.get().handleRemoteSettingsItemDeviceManager(remoteSettingsItemDeviceManager, exceptions, isStart, fromPolicy);
    }

    private void handleRemoteSettingsItemUserManager(RemoteSettingsItemUserManager remoteSettingsItemUserManager, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        // The error is recorded but the method continues, because the status-bar buttons below
        // have their own privilege checks.
        if (!ProcessTools.system && !ProcessTools.vendorsdk && !ProcessTools.knox && !ProcessTools.isDeviceOwner()) {
            exceptions.add(new Exception("Need system privileges for User Management settings"));
        }

        // The same four privileges gate the restriction map; with none of them it is skipped.
        if (ProcessTools.system || ProcessTools.vendorsdk || ProcessTools.isDeviceOwner() || ProcessTools.knox) {
            handleUserManagerSettings(remoteSettingsItemUserManager, exceptions, isStart, fromPolicy);
        }

        // Status-bar and button flags are handled whatever the privilege level.
        handleUIButtonsSettings(remoteSettingsItemUserManager, exceptions, isStart, fromPolicy);
    }

    private void handleUserManagerSettings(RemoteSettingsItemUserManager remoteSettingsItemUserManager, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        // location_enabled is not applied in the loop; its value is kept here and applied after
        // all other entries.
        Boolean applyLocation = null;

        // Each entry has its own try, so one failing restriction does not stop the rest, and its
        // error is prefixed with its key.
        for (Map.Entry<String, Object> pair : ((Map<String, Object>) remoteSettingsItemUserManager.getRestrictionsMap()).entrySet()) {
            String actualRestriction = null;
            try {
                actualRestriction = String.valueOf(pair.getKey());

                // Boolean values become the restriction flag, forced to false on policy stop so
                // stopping a policy lifts what it set; non-Boolean values leave it false.
                boolean restriction = false;
                if (pair.getValue() instanceof Boolean) {
                    restriction = (boolean) pair.getValue();
                    // it is possible to turn a restriction on only in start policy
                    if (!isStart) { //policy stop
                        restriction = false;
                    }
                }

                // Clamped to 0..255: 300 becomes 255 and -5 becomes 0; the value must be an
                // Integer or the cast throws.
                if (StringUtils.equalsIgnoreCase(pair.getKey(), "brightnessLevel")) {
                    int level = (int) pair.getValue();
                    if (level > 255) {
                        level = 255;
                    }
                    if (level < 0) {
                        level = 0;
                    }

                    // contributors: OEM, SCManager (system), WRITE_SETTINGS (knox).
                    boolean applied = false;
                    try {
                        // OEM first; an OEM exception only logs and lets the built-in providers
                        // try.
                        applied = OEMManager.get().setBrightness(level);
                    } catch (Exception e) {
                        log.error("OEM setBrightness failed", e);
                    }
                    if (!applied) {
                        if (ProcessTools.system) {
                            // The system process switches brightness mode to manual and sets the
                            // level through SCManager; both writes must succeed.
                            boolean okMode = SCManagerClient.get().settingsOp(
                                    "put", "system", Settings.System.SCREEN_BRIGHTNESS_MODE,
                                    String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
                            boolean okLevel = SCManagerClient.get().settingsOp(
                                    "put", "system", Settings.System.SCREEN_BRIGHTNESS,
                                    String.valueOf(level));
                            applied = okMode && okLevel;
                        } else if (ProcessTools.knox) {
                            // Knox writes the same two system settings through SettingTool.
                            boolean okMode = SettingTool.setSettingSystem(Manager.get().appContext,
                                    Settings.System.SCREEN_BRIGHTNESS_MODE,
                                    String.valueOf(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL));
                            boolean okLevel = SettingTool.setSettingSystem(Manager.get().appContext,
                                    Settings.System.SCREEN_BRIGHTNESS,
                                    String.valueOf(level));
                            applied = okMode && okLevel;
                        }
                    }
                    // A failure is reported only on system or Knox builds; other builds neither
                    // apply nor report, but still save the level.
                    if (!applied && (ProcessTools.system || ProcessTools.knox)) {
                        throw new Exception("brightnessLevel not applied: no provider succeeded (system=" + ProcessTools.system + ", knox=" + ProcessTools.knox + ")");
                    }
                    try {
                        // Saved so handleCheckSettingsAfterBoot can restore it when the setting
                        // goes missing.
                        ConfigManager.get().putString("last_set_brightlevel", String.valueOf(level));
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    continue;
                }

                // Policies hand mobile data to SettingsMonitor with isStart; commands switch it
                // once through SCManager.
                if (StringUtils.equalsIgnoreCase(pair.getKey(), "mobile_data_on")) {
                    Boolean cellularData = (Boolean) pair.getValue();
                    if (fromPolicy) {
                        SettingsMonitor.get().handleCellDataMonitor(cellularData, isStart);
                    } else {
                        SCManagerClient.get().turnOnCellularData(cellularData);
                    }
                    continue;
                }

                // These three keys are skipped while debug_mode is on, unless automation_mode is
                // also on; otherwise they fall through to the generic restriction handling below.
                if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_debugging_features") ||
                        StringUtils.equalsIgnoreCase(pair.getKey(), "no_content_capture") ||
                        StringUtils.equalsIgnoreCase(pair.getKey(), "no_install_apps")) {

                    if (ConfigManager.get().getBoolean("debug_mode", false)) { // for debug, user can call remote settings without user restriction no_debugging_features
                        if (!ConfigManager.get().getBoolean("automation_mode", false)) { // if the test enabled MDM automation mode, the tests still allowed to debug
                            log.debug("ignoring no_debugging_features because we are now debbuging");
                            continue;
                        }
                    }

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "disable_sim")) {
                    // In the system process SIMs are switched directly; elsewhere disable_sim
                    // falls through to the generic restriction handling.
                    if (ProcessTools.system) {
                        handleEnableDisableSim(restriction, exceptions);
                        continue;
                    }

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "multiSimDefCalls")) {
                    // A blank value is ignored; otherwise the console value is resolved to a
                    // subscription of a SIM in a slot before use.
                    if (!TelephonySettingsSupport.isBlank(pair.getValue())) {
                        setMultiSimDefCalls(resolveMultiSimSubId(pair.getValue()));
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "multiSimDefData")) {
                    if (!TelephonySettingsSupport.isBlank(pair.getValue())) {
                        SCManagerClient.get().setDefaultDataSubId(resolveMultiSimSubId(pair.getValue()));
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "multiSimDefSMS")) {
                    if (!TelephonySettingsSupport.isBlank(pair.getValue())) {
                        SCManagerClient.get().setDefaultSmsSubId(resolveMultiSimSubId(pair.getValue()));
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "cellularNetworkSettings")) {
                    // The value is a network mode number, converted and verified in
                    // applyPreferredNetwork.
                    if (!TelephonySettingsSupport.isBlank(pair.getValue())) {
                        applyPreferredNetwork(TelephonySettingsSupport.toInt(pair.getValue()));
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "sleepTimout")) {
                    // Seconds to milliseconds: 30 gives 30000, -1 gives Integer.MAX_VALUE, other
                    // negatives give 0, and 3000000 gives 3000000000, capped to 2147483647. The
                    // value must be an Integer.
                    int timeout = (int) pair.getValue();
                    // -1 means never; otherwise seconds converted to milliseconds, capped at Integer.MAX_VALUE
                    int sleepTime = timeout == -1 ? Integer.MAX_VALUE
                            : (int) Math.min(Math.max(0L, timeout) * 1000L, 2147483647L);
                    boolean applied = false;
                    try {
                        // Same provider order as brightness: OEM, then SCManager in the system
                        // process, then SettingTool on Knox.
                        applied = OEMManager.get().setSleepTime(sleepTime);
                    } catch (Exception e) {
                        log.error("OEM setSleepTime failed", e);
                    }
                    if (!applied) {
                        if (ProcessTools.system) {
                            applied = SCManagerClient.get().settingsOp("put", "system",
                                    Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(sleepTime));
                        } else if (ProcessTools.knox) {
                            applied = SettingTool.setSettingSystem(Manager.get().appContext,
                                    Settings.System.SCREEN_OFF_TIMEOUT, String.valueOf(sleepTime));
                        }
                    }
                    if (!applied && (ProcessTools.system || ProcessTools.knox)) {
                        throw new Exception("sleepTimout not applied: no provider succeeded (system=" + ProcessTools.system + ", knox=" + ProcessTools.knox + ")");
                    }
                    try {
                        // Saved in milliseconds for handleCheckSettingsAfterBoot to restore.
                        ConfigManager.get().putString("last_set_sleeptime", String.valueOf(sleepTime));
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "master_volume_mute")) {
                    // restriction true mutes; the OEM hook returns false when it did not act.
                    if (!OEMManager.get().setMasterVolumeMute(restriction)) {
                        if (ProcessTools.system) {
                            // A secondary Device Owner in the system process mutes through
                            // DevicePolicyManager; otherwise SCManager is used, and vibration
                            // follows the same flag.
                            if (ProcessTools.deviceOwnerSecondary) {
                                DeviceAdminTools.setMasterVolumeMuted(Manager.get().appContext, restriction);
                            } else {
                                SCManagerClient.get().setMasterVolumeMuted(Manager.get().appContext, restriction);
                            }
                            SCManagerClient.get().muteVibrate(restriction);
                        } else if (ProcessTools.deviceOwner) {
                            DeviceAdminTools.setMasterVolumeMuted(Manager.get().appContext, restriction);
                        } else {
                            throw new Exception(pair.getKey() + " Not supported on this device");
                        }
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "location_enabled")) {
                    // Location is left unchanged when a policy stops, so a stop does not switch it
                    // off.
                    if (fromPolicy && !isStart) {
                        log.debug("will not change location when the policy stops");
                        continue;
                    }
                    // Non-Boolean values are rejected here, since restriction would otherwise be
                    // false and turn location off.
                    if (!(pair.getValue() instanceof Boolean)) {
                        throw new Exception("location_enabled must be true or false, got: " + pair.getValue());
                    }
                    // applied after every restriction of this bundle
                    applyLocation = restriction;
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "high_accuracy")) {
                    log.warn("high_accuracy is retired and ignored (VDEV-15902); use the Location setting");
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "permission_grant_state")) {
                    handlePermissionGrantState(pair);
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "permission_policy")) {
                    handlePermissionPolicy(pair);
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), NO_CONFIG_WIFI)) {
                    // Clearing the restriction drops both suspension tombstones.
                    if (!restriction) {
                        // Clearing the restriction drops both markers, so a later
                        // restoreNoConfigWifi cannot re-arm a restriction the console has just
                        // lifted.
                        ConfigManager.get().remove(NO_CONFIG_WIFI_SUSPENDED_OEM_PREF);
                        ConfigManager.get().remove(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF);
                    }
                    // When the OEM reports it applied the change, the entry is done; otherwise it
                    // falls through to the generic restriction handling below.
                    if (OEMManager.get().enableConfigWifiState(!restriction)) {
                        continue;
                    }

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_config_bluetooth")) {
                    // Same OEM-first pattern: handled means done, otherwise generic handling.
                    if (OEMManager.get().enableConfigBluetoothState(!restriction)) {
                        continue;
                    }

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_factory_reset")) {
                    // Same OEM-first pattern for factory reset.
                    if (OEMManager.get().setDisallowFactoryReset(restriction)) {
                        continue;
                    }

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "disable_nfc")) {
                    // NFC has no fallback: a non-Boolean value or an OEM refusal is an error.
                    if (!(pair.getValue() instanceof Boolean)) {
                        throw new Exception("disable_nfc requires a boolean value, got: " + pair.getValue());
                    }
                    if (!OEMManager.get().setNfcEnabled(!restriction)) {
                        throw new Exception("disable_nfc is not supported on this device");
                    }
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_lock_screen")) {
                    // Keyguard control needs a Boolean and Device Owner; both are checked before
                    // anything changes.
                    if (!(pair.getValue() instanceof Boolean)) {
                        throw new Exception("no_lock_screen requires a boolean value, got: " + pair.getValue());
                    }
                    if (!ProcessTools.isDeviceOwner()) {
                        throw new Exception("no_lock_screen requires Device Owner");
                    }
                    DeviceAdminManager.get().disableKeyguard(restriction);
                    continue;

                } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "navBarMode")
                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The mode is passed as text to SCManager for the current user, or user 0 when
                    // the current user cannot be read.
                    String navBarMode = String.valueOf(pair.getValue());
                    try {
                        int userId;
                        try {
                            userId = ProcessTools.getCurrentUserHandleID();
                        } catch (Exception e) {
                            log.error("failed to get the current user; using user 0", e);
                            userId = 0;
                        }
                        SCManagerClient.get().setNavigationBar(navBarMode, userId);
                    } catch (SCManagerException e) {
                        String message = "";
                        // The message names the mode only for the three known identifiers when the
                        // service trace shows IllegalArgumentException; other failures throw with
                        // an empty message, which the outer catch prefixes with the key.
                        if (StringUtils.containsIgnoreCase(e.getStrace(), "IllegalArgumentException")) {
                            String modeName;
                            if (StringUtils.equalsIgnoreCase(navBarMode, "com.android.internal.systemui.navbar.no_navbar")) {
                                modeName = "\"No Navigation Bar\"";
                            } else if (StringUtils.equalsIgnoreCase(navBarMode, "com.android.internal.systemui.navbar.threebutton")) {
                                modeName = "\"Three-Button Navigation\"";
                            } else if (StringUtils.equalsIgnoreCase(navBarMode, "com.android.internal.systemui.navbar.gestural")) {
                                modeName = "\"Gesture Navigation\"";
                            } else {
                                modeName = "";
                            }
                            message = modeName + " not supported for this device.";
                        }
                        throw new RuntimeException(message);
                    }
                }

                // Generic user restriction.
                if (ProcessTools.vendorsdk) {
                    // The vendor SDK supports no_adjust_volume alone; any other generic key is an
                    // error there.
                    if (!StringUtils.equalsIgnoreCase(pair.getKey(), "no_adjust_volume")) {
                        throw new Exception(pair.getKey() + " Not supported on this device");
                    }
                    VendorSdkManager.get().vendorSdk.setVolumeButtonsDisabled(restriction);
                } else if (!ProcessTools.knox) {
                    // Outside Knox: Device Owner uses DevicePolicyManager; otherwise no_safe_boot
                    // may be taken by the OEM, and the rest goes to SCManager for this user's
                    // serial.
                    if (ProcessTools.isDeviceOwner()) {
                        DeviceAdminTools.setUserRestriction(Manager.get().appContext, pair.getKey(), restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_safe_boot") &&
                            OEMManager.get().handleOemNoSafeBoot(restriction, exceptions)) {
                        // handled in OEM.
                    } else {
                        SCManagerClient.get().setUserRestriction(Manager.get().appContext, ProcessTools.getMyUserSerial(Manager.get().appContext), pair.getKey(), restriction);
                    }
                } else {
                    if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_usb_file_transfer")) {
                        // Knox maps each restriction to a Knox policy call with the flag inverted,
                        // so restriction true means allow false.
                        KnoxManager.get().enableUsb(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_add_user")) {
                        KnoxManager.get().allowUserCreation(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_config_tethering")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().setTethering(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_config_vpn")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().allowVpn(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), NO_CONFIG_WIFI)) {
                        WifiPolicy wifiPolicy = KnoxManager.get().getmEDM().getWifiPolicy();
                        wifiPolicy.setWifiStateChangeAllowed(!restriction);
                        wifiPolicy.setAllowUserProfiles(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_debugging_features")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().setUsbDebuggingEnabled(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_factory_reset")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().allowFactoryReset(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_install_apps")) {
                        // The install mode argument is 0 when restricted and 1 when not.
                        KnoxManager.get().getmEDM().getApplicationPolicy().setApplicationInstallationMode(restriction ? 0 : 1);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_factory_reset")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().allowFactoryReset(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_modify_accounts")) {
                        KnoxManager.get().mEDM.getMultiUserManager().allowUserCreation(!restriction);
                        KnoxManager.get().mEDM.getMultiUserManager().allowUserRemoval(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_outgoing_beam")) {
                        KnoxManager.get().getmEDM().getNfcPolicy().allowNFCStateChange(!restriction);
                        KnoxManager.get().getmEDM().getNfcPolicy().startNFC(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_outgoing_calls")) {
                        if (restriction) {
                            // The pattern ".*" matches every number, so all outgoing calls are
                            // restricted.
                            KnoxManager.get().getmEDM().getPhoneRestrictionPolicy().setOutgoingCallRestriction(".*");
                        } else {
                            KnoxManager.get().getmEDM().getPhoneRestrictionPolicy().removeOutgoingCallRestriction();
                        }
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_remove_user")) {
                        KnoxManager.get().mEDM.getMultiUserManager().allowUserRemoval(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_safe_boot")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().allowSafeMode(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_share_location")) {
                        // Location sharing is restricted by switching the network, gps and passive
                        // providers together.
                        KnoxManager.get().getmEDM().getLocationPolicy().setLocationProviderState("network", !restriction);
                        KnoxManager.get().getmEDM().getLocationPolicy().setLocationProviderState("gps", !restriction);
                        KnoxManager.get().getmEDM().getLocationPolicy().setLocationProviderState("passive", !restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_sms")) {
                        KnoxManager.get().getmEDM().getPhoneRestrictionPolicy().allowOutgoingSms(!restriction);
                        KnoxManager.get().getmEDM().getPhoneRestrictionPolicy().allowIncomingSms(!restriction);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_uninstall_apps")) {
                        KnoxManager.get().getmEDM().getApplicationPolicy().setApplicationUninstallationMode(restriction ? 0 : 1);
                    } else if (StringUtils.equalsIgnoreCase(pair.getKey(), "no_usb_file_transfer")) {
                        KnoxManager.get().getmEDM().getRestrictionPolicy().setUsbMediaPlayerAvailability(!restriction);
                    } else {
                        // Keys with no Knox mapping fall back to Device Owner, and are an error
                        // without it.
                        if (!ProcessTools.isDeviceOwner()) {
                            throw new Exception(pair.getKey() + " Not supported on this device");
                        }
                        DeviceAdminTools.setUserRestriction(Manager.get().appContext, pair.getKey(), restriction);
                    }
                }

                // Called after each entry that reaches the generic path, with the whole item;
                // entries that continue earlier do not reach it.
                OEMManager.get().handleUserManagerSettings(remoteSettingsItemUserManager, exceptions, isStart, fromPolicy);

            } catch (Exception ex) {
                log.error("", ex);
                if (actualRestriction != null) {
                    // Wraps the failure with its key, so "no_sms" failing with "x" is reported as
                    // "no_sms: x" with the original as cause.
                    ex = new Exception(actualRestriction + ": " + ex.getMessage(), ex);
                }
                exceptions.add(ex);
            }
        }

        // Location is applied last, once every restriction of the bundle has been handled.
        if (applyLocation != null) {
            // Applied last so no_share_location, possibly set in this same loop, is already in
            // force; switching location on is then skipped with a warning, while switching it off
            // is applied.
            try {
                if (applyLocation && LocationSettings.isLocationSharingRestricted(Manager.get().appContext)) {
                    log.warn("VDEV-15902: not switching location on, no_share_location is in force and Android will not allow it while it is");
                } else {
                    LocationSettings.setLocationEnabled(Manager.get().appContext, applyLocation);
                }
            } catch (Exception ex) {
                log.error("VDEV-15902: could not apply the location setting", ex);
                exceptions.add(ex);
            }
        }
    }

    private void handlePermissionPolicy(Map.Entry pair) throws Exception {
        // The value must be an Integer policy; Device Owner is preferred over SCManager.
        if (ProcessTools.isDeviceOwner()) {
            DeviceAdminTools.setPermissionPolicy((Integer) pair.getValue());
        } else if (ProcessTools.system) {
            SCManagerClient.get().setPermissionPolicy(Manager.get().appContext, (Integer) pair.getValue());
        } else {
            throw new Exception(pair.getKey() + " Not supported on this device");
        }
    }

    private void handlePermissionGrantState(Map.Entry pair) throws Exception {
        // Each list entry is a map with package, permission and grantState; a failure stops the
        // rest of the list and is reported once for the key.
        List<HashMap> permissions = (List<HashMap>)pair.getValue();
        if (ProcessTools.isDeviceOwner()) {
            for (HashMap permissionDesc : permissions) {
                DeviceAdminTools.setPermissionGrantState((String) permissionDesc.get("package"), (String) permissionDesc.get("permission"), (Integer) permissionDesc.get("grantState"));
            }
        } else if (ProcessTools.system) {
            for (HashMap permissionDesc : permissions) {
                SCManagerClient.get().setPermissionGrantState(Manager.get().appContext, (String) permissionDesc.get("package"), (String) permissionDesc.get("permission"), (Integer) permissionDesc.get("grantState"));
            }
        } else {
            throw new Exception(pair.getKey() + " Not supported on this device");
        }
    }

    /**
     * The argument is the disable_sim restriction, so true turns every listed SIM off through
     * setSimEnable(false).
     */
    private void handleEnableDisableSim(boolean enable, ArrayList<Exception> exceptions) {
        try {
            List<SubscriptionInfo> subscriptionInfos = SCManagerClient.get().getAvailableSubscriptionInfoList();
            int subId;
            if (subscriptionInfos != null && !subscriptionInfos.isEmpty()) {
                for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                    // Each SIM has its own try, so one failure is recorded and the others are
                    // still switched.
                    subId = subscriptionInfo.getSubscriptionId();
                    log.debug("set sim {}, subId: {}", enable ? "disable" : "enable", subId);
                    try {
                        SCManagerClient.get().setSimEnable(!enable, subId);

                    } catch (Exception e) {
                        String message = "Failed to " + (enable ? "disable" : "enable") + " SIM with subId: "
                                + subId + ", reason: " + e.getMessage();
                        log.error(message);
                        exceptions.add(new Exception(message));
                    }
                }

            } else {
                // An empty or null SIM list is recorded as an error.
                exceptions.add(new Exception("No available SIMs found"));
            }

        } catch (Exception ex) {
            log.error("", ex);
            exceptions.add(ex);
        }
    }

    /**
     * Resolves a console-supplied multi-SIM value to a subscription id of an active SIM.
     *
     * @return the resolved subscription id
     * @throws Exception when the SIMs cannot be listed
     */
    private int resolveMultiSimSubId(Object value) throws Exception {
        // The console value is converted first, so a non-numeric value fails before any service
        // call.
        int requested = TelephonySettingsSupport.toInt(value);
        List<SubscriptionInfo> subs;
        try {
            // Listing failures are rethrown with a readable reason, so the caller reports "could
            // not list the SIMs".
            subs = SCManagerClient.get().listSubscriptionsOrThrow();
        } catch (SCManagerException e) {
            throw new Exception("could not list the SIMs: " + SCManagerClient.describe(e), e);
        } catch (Exception e) {
            throw new Exception("could not list the SIMs: " + e.getMessage(), e);
        }

        List<TelephonySettingsSupport.ActiveSim> active = new ArrayList<>();
        for (SubscriptionInfo sub : subs) {
            // Subscriptions without a slot (index below 0) are left out, so only SIMs in a slot
            // can be chosen.
            if (sub.getSimSlotIndex() < 0) continue;
            active.add(new TelephonySettingsSupport.ActiveSim(sub.getSubscriptionId(), sub.getSimSlotIndex(), String.valueOf(sub.getDisplayName())));
        }

        // TelephonySettingsSupport decides how the requested value maps onto the active SIMs; a
        // change is only logged at debug level.
        int resolved = TelephonySettingsSupport.resolveSubId(requested, active);
        if (resolved != requested) {
            log.debug("VDEV-15901: multi-SIM value {} resolved to subscription {}", requested, resolved);
        }
        return resolved;
    }

    /**
     * Sets the preferred network type and verifies it by reading the stored value back.
     * A type the modem cannot support is reported as an error.
     */
    private void applyPreferredNetwork(int networkMode) throws Exception {
        // The requested mode is turned into a network-type bitmask used for the capability check
        // and the read-back comparison.
        long requestedMask = TelephonySettingsSupport.networkModeToBitmask(networkMode);

        // What the modem can actually do.
        Long supportedMask = SCManagerClient.get().getSupportedRadioAccessFamily();
        // When the modem capability is known and shares no bit with the request, nothing is
        // written and the request fails.
        if (supportedMask != null && TelephonySettingsSupport.masksDisjoint(supportedMask, requestedMask)) {
            throw new Exception("Preferred network " + networkMode + " not applied: the modem supports none of "
                    + "the requested network types (modem 0x" + Long.toHexString(supportedMask)
                    + ", requested 0x" + Long.toHexString(requestedMask) + ")");
        }

        // Legacy setter first; on Android 12+ fall back to setAllowedNetworkTypesForReason when it is missing.
        String mechanism;
        // The legacy setter is tried first; a false return means the framework refused the mode.
        try {
            if (!SCManagerClient.get().setPreferredNetworkType(networkMode)) {
                throw new Exception("Preferred network " + networkMode + " refused by the framework");
            }
            mechanism = "setPreferredNetworkType";
        } catch (SCManagerException e) {
            // Only on Android 12+ and only when the legacy method is missing does the newer API
            // take over; any other service failure is reported.
            if (Build.VERSION.SDK_INT < 31 || !SCManagerClient.isMissingMethod(e)) {
                throw new Exception("Preferred network " + networkMode + " could not be set: "
                        + SCManagerClient.describe(e), e);
            }
            // Reason 0 is the slot the error message below calls the user choice.
            SCManagerClient.get().setAllowedNetworkTypesForReason(0, requestedMask);
            mechanism = "setAllowedNetworkTypesForReason";
        }

        // Legacy mode read-back, where available.
        Integer legacyType = null;
        // The legacy read-back is optional; on Android 12+ it is only logged, before Android 12 it
        // is the sole check.
        try {
            legacyType = SCManagerClient.get().getPreferredNetworkType();
        } catch (Exception e) {
            log.debug("VDEV-15901: no legacy mode read-back on this build ({})",
                    e instanceof SCManagerException ? SCManagerClient.describe((SCManagerException) e) : e.getMessage());
        }

        // Android 12+ checks the stored allowed-types mask; the request fails when the mask is
        // missing requested bits, or does not cover what the modem can do of the request.
        if (Build.VERSION.SDK_INT >= 31) {
            Long storedMask;
            try {
                storedMask = SCManagerClient.get().getAllowedNetworkTypesForReason(0);
            } catch (Exception e) {
                // The value was accepted but cannot be read back: report it as applied.
                log.warn("VDEV-15901: preferred network {} set via {} but the stored value cannot be read back on this build ({}); reporting it as applied",
                        networkMode, mechanism,
                        e instanceof SCManagerException ? SCManagerClient.describe((SCManagerException) e) : e.getMessage());
                // A value accepted but not readable back counts as applied, so the command does
                // not fail on builds without the getter.
                return;
            }
            if (storedMask != null && (!TelephonySettingsSupport.maskApplied(storedMask, requestedMask)
                    || (supportedMask != null && !TelephonySettingsSupport.coversWhatTheModemCan(storedMask, requestedMask, supportedMask)))) {
                throw new Exception("Preferred network " + networkMode + " not applied: the device stores 0x"
                        + Long.toHexString(storedMask) + " for the user choice, expected 0x"
                        + Long.toHexString(requestedMask)
                        + (supportedMask == null ? "" : " (modem 0x" + Long.toHexString(supportedMask) + ")"));
            }
            log.debug("VDEV-15901: preferred network {} applied via {} (requested 0x{}, stored 0x{}, modem 0x{}, legacy mode {})",
                    networkMode, mechanism, Long.toHexString(requestedMask),
                    storedMask == null ? "?" : Long.toHexString(storedMask),
                    supportedMask == null ? "?" : Long.toHexString(supportedMask),
                    legacyType);
            return;
        }
        // Before Android 12 the legacy mode read back is mapped to a mask and checked the same
        // way; with no read-back at all the request counts as applied.
        if (legacyType != null) {
            long storedMask;
            try {
                storedMask = TelephonySettingsSupport.networkModeToBitmask(legacyType);
            } catch (IllegalArgumentException e) {
                // An unknown mode reported by the device is not treated as a failure.
                log.warn("VDEV-15901: preferred network {} set via {} but the device reports an unknown mode {}; reporting it as applied", networkMode, mechanism, legacyType);
                return;
            }
            if (!TelephonySettingsSupport.maskApplied(storedMask, requestedMask)
                    || (supportedMask != null && !TelephonySettingsSupport.coversWhatTheModemCan(storedMask, requestedMask, supportedMask))) {
                throw new Exception("Preferred network " + networkMode + " not applied, the device reports " + legacyType);
            }
        }
        log.debug("VDEV-15901: preferred network {} applied via {} (stored mode {})", networkMode, mechanism, legacyType);
    }

    /**
     * The subscription a phone account belongs to: in-process on API 30+, otherwise (or when refused)
     * through the SCManager. Returns null when it cannot be determined.
     */
    private Integer subscriptionOf(PhoneAccountHandle account) {
        // getSubscriptionId(PhoneAccountHandle) exists from API 30; a refusal there falls back to
        // SCManager, and null is returned when both fail.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                TelephonyManager tm = (TelephonyManager) Manager.get().appContext.getSystemService(Context.TELEPHONY_SERVICE);
                return tm.getSubscriptionId(account);
            } catch (Exception e) {
                log.debug("VDEV-15901: getSubscriptionId(handle) refused in-process ({}), asking the SCManager", e.getMessage());
            }
        }
        try {
            return SCManagerClient.get().getSubscriptionIdForPhoneAccount(account);
        } catch (Exception e) {
            log.debug("VDEV-15901: the SCManager could not map the phone account to a subscription ({})",
                    e instanceof SCManagerException ? SCManagerClient.describe((SCManagerException) e) : e.getMessage());
            return null;
        }
    }

    /**
     * Selects the outgoing call account of the SIM that owns the requested subscription.
     */
    private void setMultiSimDefCalls(int subscriptionId) throws Exception {
        // Picks the call-capable account whose SIM has the requested subscription and makes it the
        // default outgoing account.
        TelecomManager telecom = (TelecomManager) Manager.get().appContext.getSystemService(Context.TELECOM_SERVICE);
        List<PhoneAccountHandle> callable = telecom.getCallCapablePhoneAccounts();
        if (callable == null || callable.isEmpty()) {
            throw new Exception("no callable phone accounts");
        }

        // fallback ends as the last SIM account seen before a match, or the last SIM account when
        // none matched.
        PhoneAccountHandle fallback = null;
        PhoneAccountHandle match = null;

        List<String> sims = new ArrayList<>();
        int simAccounts = 0;
        // Reassigned for each SIM account, so after the loop it describes the last SIM account
        // examined; with exactly one SIM account that is the account itself.
        boolean everySubUnknown = true;
        for (PhoneAccountHandle account : callable) {
            PhoneAccount info;
            try {
                info = telecom.getPhoneAccount(account);
            } catch (SecurityException e) {
                log.debug("VDEV-15901: getPhoneAccount refused in-process ({}), asking the SCManager", e.getMessage());
                // A SecurityException from the in-process read is retried through SCManager.
                info = SCManagerClient.get().getPhoneAccount(account);
            }
            if (info == null) {
                // An unreadable account aborts the selection instead of being skipped.
                throw new Exception("could not read phone account " + account.getId());
            }
            // Non-SIM accounts, such as SIP, are skipped and do not count toward simAccounts.
            if (!info.hasCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)) continue;
            simAccounts++;
            // Stops at the first match. Accounts [SIM1 sub 3, SIM2 sub 5] with request 5 select
            // SIM2; request 7 throws, listing both accounts with their subscriptions.
            Integer accountSub = subscriptionOf(account);
            if (accountSub == null) {
                everySubUnknown = true;
            } else {
                everySubUnknown = false;
            }
            sims.add(account.getId() + (accountSub == null ? "" : " (subscription " + accountSub + ")"));
            if (accountSub != null && accountSub == subscriptionId) {
                match = account;
                break;
            }
            fallback = account;
        }

        PhoneAccountHandle selected;
        // A lone SIM account with an unknown subscription is accepted; with several SIM accounts
        // an exact match is required.
        if (match != null) {
            selected = match;
        } else if (simAccounts == 1 && everySubUnknown) {
            // A single SIM account whose subscription is unknown is taken as the target.
            selected = fallback;
        } else {
            throw new Exception("no call-capable phone account belongs to subscription " + subscriptionId
                    + " (SIM accounts: " + sims + ")");
        }

        log.debug("VDEV-15901: default voice account for subscription {} -> {}", subscriptionId, selected.getId());

        // Applied through SCManager, so the result depends on the service accepting the account.
        SCManagerClient.get().setUserSelectedOutgoingPhoneAccount(selected);
    }

    private void handleUIButtonsSettings(RemoteSettingsItemUserManager remoteSettingsItemUserManager, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
        // Releases and applies status-bar and button flags; any failure is recorded and the rest
        // of the method is skipped.
        try {
            if (ProcessTools.system) {
                int SCMANAGER_MIN_VER_SET_UI_BUTTONS = 11010920;
                // An old SCManager is recorded as an error, but the flags are still applied below.
                if (SCManagerClient.get().getSCManagerVersion(Manager.get().appContext) < SCMANAGER_MIN_VER_SET_UI_BUTTONS) {
                    exceptions.add(new Exception("SCManager minimum version must be " + SCMANAGER_MIN_VER_SET_UI_BUTTONS + " for statusBarDisabled settings"));
                }
            }

            // -1 means the item sets none of the four flags, so nothing is changed on start.
            int statusBarDisabled = -1;
            if (remoteSettingsItemUserManager.getStatusBarDisabled() != null
                    || remoteSettingsItemUserManager.getBackButtonDisabled() != null
                    || remoteSettingsItemUserManager.getHomeButtonDisabled() != null
                    || remoteSettingsItemUserManager.getRecentButtonDisabled() != null) {

                // Flags are OR-ed into one mask; status bar plus back gives 34013184 | 4194304 =
                // 38207488.
                statusBarDisabled = 0;
                if (remoteSettingsItemUserManager.getStatusBarDisabled() != null && remoteSettingsItemUserManager.getStatusBarDisabled()) {
                    statusBarDisabled = statusBarDisabled | 34013184; //DISABLE_EXPAND | DISABLE_NOTIFICATION_ICONS | DISABLE_NOTIFICATION_ALERTS | DISABLE_SEARCH
                }
                if (remoteSettingsItemUserManager.getHomeButtonDisabled() != null && remoteSettingsItemUserManager.getHomeButtonDisabled()) {
                    statusBarDisabled = statusBarDisabled | 2097152; //StatusBarManager.DISABLE_HOME
                }
                if (remoteSettingsItemUserManager.getBackButtonDisabled() != null && remoteSettingsItemUserManager.getBackButtonDisabled()) {
                    statusBarDisabled = statusBarDisabled | 4194304; //StatusBarManager.DISABLE_BACK
                }
                if (remoteSettingsItemUserManager.getRecentButtonDisabled() != null && remoteSettingsItemUserManager.getRecentButtonDisabled()) {
                    statusBarDisabled = statusBarDisabled | 16777216; //StatusBarManager.DISABLE_RECENT
                }
            }

            // A policy stop forces 0, which also turns on the block below when no flag was
            // present.
            if (!isStart) { //policy stop
                statusBarDisabled = 0;
            }

            if(statusBarDisabled != -1) {
                boolean change = false;
                // On start the mask is applied; commands save their flags, while policies save
                // all-false, so the saved flags reflect command-set state only.
                if (isStart) {
                    if(fromPolicy) {
                        saveStatusBarOptionsToPrefs(0);
                    }else{
                        saveStatusBarOptionsToPrefs(statusBarDisabled);
                    }
                    change = true;
                } else { //policy stop: release only when no saved option is still set
                    // A policy stop releases the UI only when no command-saved flag is true, so a
                    // stop does not undo what a command set; a stop outside a policy changes
                    // nothing.
                    if (fromPolicy) {
                        if (!isAnyStatusBarPrefTrue()) {
                            change = true;
                            statusBarDisabled = 0;
                        }
                    }
                }

                if (change) {
                    // Each flag is decoded from the mask; disableStatus needs all bits of 34013184
                    // present.
                    int disableRecents = (statusBarDisabled & 16777216) == 16777216 ? 1 : 0;
                    int disableBack = (statusBarDisabled & 4194304) == 4194304 ? 1 : 0;
                    int OEMHandleHomeDisbaled = (statusBarDisabled & 2097152) == 2097152 ? 1 : 0;
                    boolean disableStatus = (statusBarDisabled & 34013184) == 34013184;

                    // The system process uses DevicePolicyManager as secondary Device Owner,
                    // otherwise the OEM hook and then SCManager with the whole mask.
                    if (ProcessTools.system) {
                        log.debug("disableStatus: " + disableStatus);

                        if (ProcessTools.deviceOwnerSecondary) {
                            log.debug("ProcessTools.deviceOwnerSecondary");
                            DeviceAdminTools.setSystemUIDisabled(disableStatus, OEMHandleHomeDisbaled == 1, disableRecents == 1, disableBack == 1);
                        } else {
                            log.debug("not deviceOwnerSecondary");
                            boolean handle = OEMManager.get().handleStatusBarDisabled(statusBarDisabled, exceptions);
                            if (!handle) {
                                SCManagerClient.get().setStatusBarDisabled(statusBarDisabled);
                            }
                        }

                    } else if (ProcessTools.knox) {
                        // Knox hides the navigation bar only when home, recents and back are all
                        // disabled, and blocks the task manager when recents are disabled.
                        KnoxManager.get().hideNavigationBar(Manager.get().appContext, OEMHandleHomeDisbaled == 1 && disableRecents == 1 && disableBack == 1);
                        KnoxManager.get().hideStatusBar(Manager.get().appContext, disableStatus);
                        KnoxManager.get().allowTaskManager(disableRecents != 1);

                    } else if (ProcessTools.vendorsdk) {
                        VendorSdkManager.get().vendorSdk.setSystemUIDisabled(disableStatus, OEMHandleHomeDisbaled == 1, disableRecents == 1, disableBack == 1);

                    } else if (ProcessTools.deviceOwner) {
                        // A plain Device Owner cannot disable these buttons: each requested one is
                        // reported, and the status-bar setting is still applied.
                        if (OEMHandleHomeDisbaled == 1) {
                            exceptions.add(new Exception("Disable Home not supported"));
                        }
                        if (disableRecents == 1) {
                            exceptions.add(new Exception("Disable Recent not supported"));
                        }
                        if (disableBack == 1) {
                            exceptions.add(new Exception("Disable Back not supported"));
                        }
                        DeviceAdminTools.setSystemUIDisabled(disableStatus, OEMHandleHomeDisbaled == 1, disableRecents == 1, disableBack == 1);
                    }
                }
            }


        } catch (
                Exception exc) {
            log.error("", exc);
            exceptions.add(exc);
        }

    }


    /**
     * True when any of the four command-saved flags is set; a missing flag counts as false.
     */
    boolean isAnyStatusBarPrefTrue() {
        ConfigManager configManager = ConfigManager.get();
        Boolean statusBarDisabled = configManager.getBoolean("statusBarDisabled", false);
        Boolean backButtonDisabled = ConfigManager.get().getBoolean("backButtonDisabled", false);
        Boolean homeButtonDisabled = ConfigManager.get().getBoolean("homeButtonDisabled", false);
        Boolean recentButtonDisabled = ConfigManager.get().getBoolean("recentButtonDisabled", false);
        if (statusBarDisabled || backButtonDisabled || homeButtonDisabled || recentButtonDisabled) {
            return true;
        }
        return false;
    }

    /**
     * Mask 0 stores all four as false; 38207488 stores status bar and back as true, home and
     * recent as false.
     */
    private void saveStatusBarOptionsToPrefs(int statusBarDisabled) {
        boolean disableStatus = (statusBarDisabled & 34013184) == 34013184;

        try {
                boolean disableBackBtn = ((statusBarDisabled & 4194304) == 4194304);//01000000000000000000000
                boolean disableHomeBtn = ((statusBarDisabled & 2097152) == 2097152);//100000000000000000000
                boolean disableRecentBtn = ((statusBarDisabled & 16777216) == 16777216);//1000000000000000000000000
                ConfigManager.get().putBoolean("statusBarDisabled", disableStatus);
                ConfigManager.get().putBoolean("backButtonDisabled", disableBackBtn);
                ConfigManager.get().putBoolean("homeButtonDisabled", disableHomeBtn);
                ConfigManager.get().putBoolean("recentButtonDisabled", disableRecentBtn);
        } catch (Exception exc) {
            log.error("", exc);
        }

    }

    private void handleRemoteSettingsItemWifi(RemoteSettingsItemWifi remoteSettingsItemWifi, ArrayList<Exception> exceptions, boolean isStart) {
        // Lift no_config_wifi while our own Wi-Fi configuration is written, and put it back afterwards.
        suspendNoConfigWifi();
        // The markers are set only when a layer's restriction was actually lifted, so restore
        // re-arms only those layers; finally restores even when networks fail.
        try {
            for (WifiSettingsData wsd : remoteSettingsItemWifi.getWifiSettingsDatas()) {
                try {
                    // Each network has its own try, so a bad entry is recorded and the rest are
                    // still added.
                    handleWifiSettingsData(wsd);
                } catch (Exception exc) {
                    log.error("", exc);
                    exceptions.add(exc);
                }
            }
        } finally {
            restoreNoConfigWifi(exceptions);
        }
    }

    /** Remember the block on each layer that holds it, then lift it there. */
    private void suspendNoConfigWifi() {
        // The OEM layer is handled first and independently; of the platform layers only the first
        // that applies is used: Knox, then Device Owner, then the system process.
        synchronized (noConfigWifiLock) {
            if (OEMManager.get().isHandleUserRestriction(NO_CONFIG_WIFI)) {
                try {
                    if (OEMManager.get().getUserRestriction(NO_CONFIG_WIFI)) {
                        // The marker is written before lifting, so a crash right after still
                        // leaves a record for recovery.
                        ConfigManager.get().putBoolean(NO_CONFIG_WIFI_SUSPENDED_OEM_PREF, true);
                        OEMManager.get().setUserRestriction(NO_CONFIG_WIFI, false);
                    }
                } catch (Exception e) {
                    log.error("suspendNoConfigWifi: OEM lift failed", e);
                }
            }
            // Failures are only logged; the network writes then run with the restriction in place
            // and may fail there.
            try {
                if (ProcessTools.knox) {
                    if (KnoxManager.get().isWifiConfigRestricted()) {
                        ConfigManager.get().putBoolean(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF, true);
                        KnoxManager.get().setWifiConfigRestricted(false);
                    }
                } else if (ProcessTools.isDeviceOwner()) {
                    if (DeviceAdminTools.getUserRestriction(Manager.get().appContext, NO_CONFIG_WIFI)) {
                        ConfigManager.get().putBoolean(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF, true);
                        DeviceAdminTools.setUserRestriction(Manager.get().appContext, NO_CONFIG_WIFI, false);
                    }
                } else if (ProcessTools.system) {
                    if (SCManagerClient.get().hasUserRestriction(NO_CONFIG_WIFI)) {
                        int userId = ProcessTools.getMyUserSerial(Manager.get().appContext);
                        ConfigManager.get().putBoolean(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF, true);
                        SCManagerClient.get().setUserRestriction(Manager.get().appContext, userId, NO_CONFIG_WIFI, false);
                    }
                }
            } catch (Exception e) {
                log.error("suspendNoConfigWifi: platform lift failed", e);
            }
        }
    }

    /**
     * Re-arms each layer whose marker is set and removes the marker only after success; failures
     * are recorded and the marker stays for a later retry.
     */
    private void restoreNoConfigWifi(ArrayList<Exception> exceptions) {
        synchronized (noConfigWifiLock) {
            // A failed put-back keeps its tombstone for a later retry.
            if (ConfigManager.get().getBoolean(NO_CONFIG_WIFI_SUSPENDED_OEM_PREF, false)
                    && OEMManager.get().isHandleUserRestriction(NO_CONFIG_WIFI)) {
                // The OEM marker is honoured only while the OEM still handles this restriction;
                // otherwise it stays without any error.
                try {
                    OEMManager.get().setUserRestriction(NO_CONFIG_WIFI, true);
                    ConfigManager.get().remove(NO_CONFIG_WIFI_SUSPENDED_OEM_PREF);
                } catch (Exception e) {
                    log.error("restoreNoConfigWifi: OEM restore failed, tombstone preserved for retry", e);
                    exceptions.add(e);
                }
            }
            // The platform layer is chosen with the same precedence as in suspend; if none applies
            // now, the marker stays without error.
            if (ConfigManager.get().getBoolean(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF, false)) {
                try {
                    if (ProcessTools.knox) {
                        KnoxManager.get().setWifiConfigRestricted(true);
                        ConfigManager.get().remove(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF);
                    } else if (ProcessTools.isDeviceOwner()) {
                        DeviceAdminTools.setUserRestriction(Manager.get().appContext, NO_CONFIG_WIFI, true);
                        ConfigManager.get().remove(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF);
                    } else if (ProcessTools.system) {
                        SCManagerClient.get().setUserRestriction(Manager.get().appContext,
                                ProcessTools.getMyUserSerial(Manager.get().appContext), NO_CONFIG_WIFI, true);
                        ConfigManager.get().remove(NO_CONFIG_WIFI_SUSPENDED_PLATFORM_PREF);
                    }
                } catch (Exception e) {
                    log.error("restoreNoConfigWifi: platform restore failed, tombstone preserved for retry", e);
                    exceptions.add(e);
                }
            }
        }
    }

    /** Re-arm any no_config_wifi block a previous run left lifted, once the needed service is available. */
    private void scheduleRecoverNoConfigWifi() {
        // Failure to query the OEM counts as "not handled", which only narrows when recovery runs.
        boolean oemOwnsWifiRestriction = false;
        try {
            oemOwnsWifiRestriction = OEMManager.get().isHandleUserRestriction(NO_CONFIG_WIFI);
        } catch (Exception e) {
            log.error("scheduleRecoverNoConfigWifi: isHandleUserRestriction failed", e);
        }

        // In the system process recovery needs SCManager; if it is not connected yet, recovery
        // waits for the service-connected event.
        if (ProcessTools.system) {
            if (SCManagerClient.get().active) {
                recoverNoConfigWifi();
            } else {
                SCManagerClient.get().onServiceConnected.addObserver(new Observer() {
                    @Override
                    public void update(Observable o, Object eventData) {
                        try {
                            recoverNoConfigWifi();
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                });
            }
        } else if (ProcessTools.knox || ProcessTools.isDeviceOwner() || oemOwnsWifiRestriction) {
            // Knox, Device Owner and OEM restore paths need no service connection, so recovery
            // runs at once; other builds do nothing.
            recoverNoConfigWifi();
        }
    }

    /**
     * Put back whatever the last series of wifi commands suspended. A failed put-back
     * keeps its tombstone for a later retry.
     */
    public void recoverNoConfigWifi() {
        // Public so other code can retry; failures are logged, since no command status exists to
        // report them to.
        ArrayList<Exception> exceptions = new ArrayList<>();
        restoreNoConfigWifi(exceptions);
        if (!exceptions.isEmpty()) {
            log.error("recoverNoConfigWifi: " + exceptions.size() + " layer(s) failed to restore, tombstone(s) preserved for retry");
        }
    }

    private void handleWifiSettingsData(WifiSettingsData wifiSettingsData) throws Exception {
        // The settings are also passed on as a map; a conversion failure does not stop the network from being added.
        HashMap hash = new HashMap();
        // The data is also sent as a map via a JSON round trip; a conversion failure leaves the
        // map empty and the network is still added.
        try {
            String json = JsonTools.get().ObjToString(wifiSettingsData);
            hash = JsonTools.get().StrToObj(json, HashMap.class);
        } catch (Exception ex) {
            log.error("", ex);
        }

        // Case-insensitive match on "802.1x EAP" selects the EAP call with a user name; every
        // other security type uses the plain call with the password.
        if (StringUtils.equalsIgnoreCase(wifiSettingsData.getSecurityType(), "802.1x EAP")) {
            NetworkTools.addEAPWifi(Manager.get().appContext, wifiSettingsData.getSsid(), wifiSettingsData.getUserName(), wifiSettingsData.getPassword(), hash);
        } else {
            NetworkTools.addWifi(Manager.get().appContext, wifiSettingsData.getSsid(), wifiSettingsData.getPassword(), hash);
        }
    }

    @Override
    public boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommandId) {
        // Claims only commands whose data is CommandRemoteSettings, which is what
        // handleRemoteSettings casts to.
        return commandAndDeviceCommandId.getCommand().getCommandData() instanceof CommandRemoteSettings;
    }

    /** Accepts Boolean or String ("true"/"false"). */
    static boolean asBoolean(Object value, boolean defaultValue) {
        // "TRUE " gives true after trimming, "yes" gives false, and null or a number gives the
        // default.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean(((String) value).trim());
        }
        return defaultValue;
    }

    /** Accepts List of Strings or a single String; joins to a comma-separated list. */
    static String asCsv(Object value) {
        // Null gives an empty string.
        if (value == null) {
            return "";
        }
        // Null items are skipped and items trimmed; a comma is added only when text precedes, so
        // ["", "b"] gives "b" while ["a", ""] gives "a,".
        if (value instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (List) value) {
                if (o == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o.toString().trim());
            }
            return sb.toString();
        }
        // Any other value is used as its trimmed text, so " x,y " gives "x,y".
        return value.toString().trim();
    }

}
