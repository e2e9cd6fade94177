package com.android.bthsrv;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.android.bthsrv.student.StudentManager;
import com.android.bthsrv.iot.IotClientController;
import com.android.bthsrv.network.PNReciever;
import com.android.bthsrv.policies.PolicyCommandHandler;
import com.android.bthsrv.profiles.ProfilesManager;
import com.android.bthsrv.services.AppCommandHandler;
import com.android.bthsrv.services.AppUsageManager;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.DeviceDataChangeReporter;
import com.android.bthsrv.services.FilesCommandHandler;
import com.android.bthsrv.services.FirmwareUpdateManager;
import com.android.bthsrv.services.GeneralCommandsManager;
import com.android.bthsrv.services.MonitorManager;
import com.android.bthsrv.services.OTAUpdateEngineManager;
import com.android.bthsrv.services.PackageInstallDownloadCoordinator;
import com.android.bthsrv.services.RemoteSettingsCommandHandler;
import com.android.bthsrv.services.TelemetryManager;
import com.android.bthsrv.services.TempCleanupManager;
import com.android.bthsrv.services.UserPermissionsManager;
import com.android.bthsrv.services.WorkflowCommandHandler;
import com.android.bthsrv.security.SirenGeofenceManager;
import com.android.bthsrv.triggers.CommonTriggerManager;
import com.android.bthsrv.triggers.GeoFencingManager;
import com.android.bthsrv.triggers.ScheduleTriggerManager;
import com.android.bthsrv.triggers.TriggerStartupManager;
import com.android.bthsrv.triggers.TriggerWifiManager;
import com.android.bthsrv.ui.EnrollActivity;
import com.android.bthsrv.webrtc.WebRTCManager;
import com.android.bthsrv.ws.WSConnectionsHandlerAndroid;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandsManagerBase;
import com.belrorel.agent.commons.exceptions.MDMCommandFailedException;
import com.belrorel.agent.commons.services.AppUsageManagerBase;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.services.LocationHandlerBase;
import com.belrorel.agent.commons.services.PendingOpsManagerBase;
import com.belrorel.agent.commons.services.RemoteViewManager;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.commands.ToastCommand;
import com.belrorel.mdm.BuildConfig;
import com.bellalia.scmanager.SCManagerClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.belrorel.smart.SmartBoardProxyServiceImpl;

import oemsrc.OEMManager;
import oemsrc.SmartServiceHelper;
import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's root: wires ConfigManager and RestClient into ManagerBase, runs the pending-tasks
 * alarm, and starts every manager once the root init is done.
 */
public class Manager extends ManagerBase {
    static Logger log = LoggerFactory.getLogger(Manager.class);
    static final String TASKS_ALARM_ACTION = BuildConfig.APPLICATION_ID + ".PENDING_TASKS";

    public Context appContext;
    public AntiTheftService antiTheftService;
    public UscObservable managersReadyObservable = new UscObservable();
    private boolean initCalled;
    private BroadcastReceiver tasksReceiver;

    public static Manager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final Manager INSTANCE = new Manager();
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Safe to call from every entry point: only the first call initialises.
     */
    public synchronized void init(Context context) {
        if (initCalled)
            return;
        initCalled = true;
        appContext = context.getApplicationContext();
        OEMHelper.get().oEMManager = OEMManager.get();
        ProcessTools.init(appContext);
        if (ProcessTools.system)
            SCManagerClient.get().init(appContext);
        configManagerCommon = ConfigManager.get();
        restClientBase = RestClient.get();
        _init();
    }

    /**
     * Runs the task on a pool thread once the root init is done (or, while the wizard runs, once
     * the init reached the wizard).
     */
    public void initAndDoWhenReady(Context context, Runnable runnable) {
        init(context);
        threadExecutor.execute(() -> {
            try {
                readyResetEvent.waitOne();
                runnable.run();
            } catch (Exception e) {
                log.error("", e);
            }
        });
    }

    @Override
    protected void finishAyncInit() {
        threadExecutor.execute(() -> RootinitDoneObservable.notifyObservers());
    }

    /**
     * Starts every manager once; each start is caught on its own so one failure does not keep the
     * others down.
     */
    @Override
    protected void initManagers() {
        List<Runnable> inits = Arrays.asList(
                () -> PendingOpsManager.get().init(this),
                () -> LocationHandlerBase.get().init(this),
                () -> DeviceAdminManager.get().init(appContext),
                () -> TelemetryManager.get().init(appContext),
                () -> CommonTriggerManager.get().init(this, GeoFencingManager.get(), TriggerWifiManager.get(),
                        ScheduleTriggerManager.get(), TriggerStartupManager.get()),
                () -> CommandsManager.get().init(this, CommonTriggerManager.get()),
                () -> AppCommandHandler.get().init(this),
                () -> PolicyCommandHandler.get().init(this),
                () -> RemoteSettingsCommandHandler.get().init(this),
                () -> WorkflowCommandHandler.get().init(this),
                () -> GeneralCommandsManager.get().init(this),
                () -> FilesCommandHandler.get().init(this),
                () -> FirmwareUpdateManager.get().init(this),
                () -> OTAUpdateEngineManager.get().init(this),
                () -> ProfilesManager.get().init(),
                () -> PackageInstallDownloadCoordinator.get().init(),
                () -> MonitorManager.get().init(this),
                () -> DeviceDataChangeReporter.get().init(this),
                () -> UserPermissionsManager.get().init(appContext),
                () -> SirenGeofenceManager.get().init(appContext),
                () -> IotClientController.get().init(this),
                () -> onFullSyncTick.addObserver((observable, o) -> TempCleanupManager.cleanupOldFiles(appContext)),
                () -> {
                    MultiUsersManager.get().onGoingToBackground.addObserver((observable, o) -> suspendConsumers());
                    MultiUsersManager.get().onGoingToForeground.addObserver((observable, o) -> resumeConsumers());
                    MultiUsersManager.get().initOnce(appContext, configManagerCommon.getID());
                },
                () -> { if (isStudent()) StudentManager.get().maximizeStudent(appContext); },
                () -> AppUsageManager.get().init(this),
                () -> {
                    SmartServiceHelper.get().smartServiceName = OEMManager.get().getPrefOrPropString(appContext, "smart_service_name", "");
                    SmartBoardProxyServiceImpl.get().init(appContext);
                },
                () -> WSConnectionsHandlerAndroid.get().init(this),
                () -> WebRTCManager.get().init(this, restClientBase),
                () -> PNReciever.get().init(this));
        for (Runnable init : inits) {
            try {
                init.run();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        managersReadyEvent.set();
        managersReadyObservable.notifyObservers();
        threadExecutor.execute(() -> PackageInstallDownloadCoordinator.get().deferredStartupRecovery());
    }

    @Override
    protected void startTasksLoop() {
        tasksReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                threadExecutor.execute(() -> checkPendingTasks());
            }
        };
        ContextTools.registerReceiver(appContext, tasksReceiver, new IntentFilter(TASKS_ALARM_ACTION), ContextTools.RECEIVER_NOT_EXPORTED);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + pending_tasks_interval,
                pending_tasks_interval, tasksPendingIntent());
    }

    private PendingIntent tasksPendingIntent() {
        Intent intent = new Intent(TASKS_ALARM_ACTION).setPackage(appContext.getPackageName());
        return PendingIntent.getBroadcast(appContext, TASKS_ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void stopTasksLoop() {
        try {
            ((AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE)).cancel(tasksPendingIntent());
            if (tasksReceiver != null)
                appContext.unregisterReceiver(tasksReceiver);
            tasksReceiver = null;
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected boolean doPendingTasks() {
        return !isSuspended;
    }

    public void suspendConsumers() {
        isSuspended = true;
        PNReciever.get().suspendConsumer();
        IotClientController.get().suspendConsumer();
    }

    public void resumeConsumers() {
        isSuspended = false;
        PNReciever.get().resumeConsumer();
        IotClientController.get().resumeConsumer();
    }

    public void clearAuthToken() {
        configManagerCommon.putSensitiveString("auth_token", "");
    }

    /** Number prefs the server hands down that their readers read with getLong. */
    static final List<String> LONG_PREFS = Arrays.asList("full_sync_interval", "full_data_update_sync_interval",
            "max_pending_op_interval", "trigger_summary_update_max_age", "boot_package_initial_delay_ms",
            "boot_pkg_launch_cooldown_ms", "stream_player_cache_size");

    /**
     * Prefs the server hands down (default prefs, account prefs, a send-pref command) are written
     * in the types their readers read: the siren's through its own typed pipeline, numbers read
     * with getLong as long, other numbers as int, arrays as string sets.
     */
    @Override
    public void handleDefPrefs(HashMap defPrefs) {
        if (defPrefs == null)
            return;
        for (Object o : defPrefs.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (key.startsWith("siren_geofence_"))
                SirenGeofenceManager.applySettingsMap(appContext, Collections.singletonMap(key, value));
            else if (value instanceof Boolean)
                configManagerCommon.putBoolean(key, (Boolean) value);
            else if (value instanceof Number && LONG_PREFS.contains(key))
                configManagerCommon.putLong(key, ((Number) value).longValue());
            else if (value instanceof Integer)
                configManagerCommon.putInt(key, (Integer) value);
            else if (value instanceof Long)
                configManagerCommon.putLong(key, (Long) value);
            else if (value instanceof Collection) {
                Set<String> set = new HashSet<>();
                for (Object item : (Collection) value)
                    set.add(String.valueOf(item));
                configManagerCommon.putStringSet(key, set);
            } else if (value != null)
                configManagerCommon.putString(key, value.toString());
        }
    }

    @Override
    public boolean checkIsUrlAllowed(String url, String strict) {
        return OEMHelper.get().checkIsUrlAllowed(url, strict);
    }

    /**
     * Locks the screen (through the OEM, else the device admin); a lock that fails stays pending
     * for the next pass.
     */
    @Override
    public void doLock(String message) {
        try {
            if (!OEMManager.get().handleLock(true))
                DeviceAdminManager.get().lockScreen(appContext, message);
            configManagerCommon.putBoolean("pending_lock_device", false);
        } catch (Exception e) {
            log.error("", e);
            configManagerCommon.putString("pending_lock_message", message);
            configManagerCommon.putBoolean("pending_lock_device", true);
        }
    }

    /**
     * Unlocks by clearing the device password; a failure stays pending and is reported.
     */
    @Override
    public void doUnlock() throws MDMCommandFailedException {
        try {
            if (!OEMManager.get().handleLock(false))
                DeviceAdminManager.get().doResetPassword(appContext);
            configManagerCommon.putBoolean("pending_unlock_device", false);
        } catch (Exception e) {
            configManagerCommon.putBoolean("pending_unlock_device", true);
            throw new MDMCommandFailedException(e.getMessage());
        }
    }

    @Override
    public RemoteViewManager getRemoteViewManager() {
        return RemoteViewManager.get();
    }

    @Override
    public PendingOpsManagerBase getPendingOpsManager() {
        return PendingOpsManager.get();
    }

    @Override
    public Boolean getPrefOrPropBool(String key, Boolean defaultValue) {
        return OEMManager.get().getPrefOrPropBool(appContext, key, defaultValue);
    }

    @Override
    public boolean getOEMBoolean(String key, boolean defaultValue) {
        return OEMManager.get().getBool(key, defaultValue);
    }

    @Override
    public String getPrefOrPropString(String key, String defaultValue) {
        return OEMManager.get().getPrefOrPropString(appContext, key, defaultValue);
    }

    @Override
    public String getRegistrationId() {
        // the push id is the RabbitMQ queue PNReciever consumes, named after the device id
        return configManagerCommon.getID();
    }

    @Override
    public boolean networkAvailable() {
        isNetworkAvailable = NetworkTools.get().isNetworkAvailable(appContext);
        return isNetworkAvailable;
    }

    @Override
    public String getV2() {
        return BuildConfig.V2_AUTH_KEY;
    }

    /**
     * A V3 (or V4 with "useV4") token: the prefix and the SHA-256 of id and key in hex.
     */
    @Override
    public String genV2(String id, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((id + ":" + key).getBytes(StandardCharsets.UTF_8));
            return (getOEMBoolean("useV4", false) ? "#V4#" : "#V3#") + new java.math.BigInteger(1, hash).toString(16);
        } catch (Exception e) {
            log.error("", e);
            return "";
        }
    }

    public boolean getAllowedData(String key) {
        return getAllowedData(key, true);
    }

    @Override
    public boolean getAllowedData(String key, boolean defaultVal) {
        return configManagerCommon.getBoolean("allowed_data_" + key, defaultVal);
    }

    @Override
    public CommandsManagerBase getCommandsManager() {
        return CommandsManager.get();
    }

    @Override
    public boolean isSkipInRangeIsItTimeToFullSync() {
        return false;
    }

    @Override
    protected void handlePushRegistarionCheck() {
        if (configManagerCommon.getBoolean("gcm_register_pending", false)
                && (configManagerCommon.didUserConsentDataCollect() || configManagerCommon.doOemRegistration()))
            restClientBase.register();
    }

    @Override
    protected boolean isStudent() {
        return OEMHelper.get().isStudent();
    }

    @Override
    public int runExecAndGetRet(String cmd, boolean waitForCommand) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            return waitForCommand ? process.waitFor() : 0;
        } catch (Exception e) {
            log.error("", e);
            return -1;
        }
    }

    @Override
    public void handleToast(ToastCommand toastCommand) {
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, toastCommand.getMessage(), Toast.LENGTH_LONG).show());
    }

    @Override
    protected void doPendingAFW() {
    }

    @Override
    protected void doPendingRestPush() {
    }

    @Override
    public CommonTriggerManagerBase getTriggerManager() {
        return CommonTriggerManager.get();
    }

    /**
     * The host's default-network callback tells the observers whether the network is available.
     */
    @Override
    protected void registerNetworkChangeObserver() {
        try {
            ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            isNetworkAvailable = true;
                            onNetworkAvailableChange.notifyObservers(true);
                        }

                        @Override
                        public void onLost(Network network) {
                            isNetworkAvailable = false;
                            onNetworkAvailableChange.notifyObservers(false);
                        }
                    });
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected void registerPrefsChangeListener() {
        ConfigManager.get().registerPrefChangeListener();
    }

    @Override
    public void setRegisteredOnServer(boolean b) {
        configManagerCommon.putBoolean("registered_on_server", b);
        // a registration that handed the server the push id ends the pending push registration
        if (b && StringUtils.isNotEmpty(getRegistrationId()))
            configManagerCommon.putBoolean("gcm_register_pending", false);
    }

    @Override
    protected void registerToPrefChanges() {
        // "Hide the app icon" in Settings hides or shows the launcher entry
        ConfigManager.get().onPrefChanged.addObserver((observable, key) -> {
            if ("hide_app".equals(key)) {
                if (configManagerCommon.getBoolean("hide_app", false))
                    hide();
                else
                    show();
            }
        });
    }

    @Override
    protected LocationHandlerBase getLocationHandlerBase() {
        return LocationHandlerBase.get();
    }

    @Override
    protected int getVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public boolean denyMutiUserRegistration() {
        return getOEMBoolean("deny_multi_user_registration", false);
    }

    @Override
    public boolean checkIsExpired(String authToken) {
        return false;
    }

    @Override
    public AppUsageManagerBase getAppUsageManager() {
        return AppUsageManager.get();
    }

    @Override
    public String getRabbitClusterName() {
        return configManagerCommon.getString("rabbit_cluster_name", "");
    }

    /** The launcher entry is the enrollment screen's: shown enabled, hidden disabled. */
    public void show() {
        configManagerCommon.putBoolean("hide_app", false);
        ActivityTools.enableActivity(appContext, EnrollActivity.class.getCanonicalName(), true, false);
    }

    public void hide() {
        configManagerCommon.putBoolean("hide_app", true);
        ActivityTools.enableActivity(appContext, EnrollActivity.class.getCanonicalName(), false, false);
    }
}
