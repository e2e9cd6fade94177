package com.android.bthsrv.profiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.monitor.sqs.RawMonitorConfigCapture;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.FilesCommandHandler;
import com.android.bthsrv.services.FirmwareUpdateManager;
import com.android.bthsrv.services.OTAUpdateEngineManager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.ResponseMetaData;
import com.belrorel.entities.commands.ScheduleProfileCommandData;
import com.belrorel.entities.ota.OTAItemBase;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStatus;
import com.belrorel.entities.profiles.ProfileSubItem;
import com.belrorel.entities.profiles.SyncData;
import com.belrorel.entities.profiles.SyncResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;

public class ProfilesManager {
    private static final int MAX_ATTEMPTS_DEFAULT = 5;
    private static final int MAX_CONSECUTIVE_TRANSIENT_DEFAULT = 10;
    static final String STATE_DATA_KEY_CAP_REACHED_AT = "transientCapReachedAt";
    static final String STATE_DATA_KEY_CONSECUTIVE_TRANSIENT = "consecutiveTransientFailures";
    static final String STATE_DATA_KEY_LAST_POST_CAP_ATTEMPT_AT = "lastPostCapAttemptAt";
    static final String STATE_DATA_KEY_POST_CAP_ATTEMPTS = "postCapAttempts";
    private static final float WAIT_BACKOFF_FACTOR_DEFAULT = 2.0F;
    private static final int WAIT_TIME_BASE_DEFAULT = 600000;
    private static final Set<String> PACKAGE_ASYNC_RUNNING_STATES = new HashSet<>(Arrays.asList(new String[]{"START_INSTALL",
            "QUEUED_DOWNLOAD", "DOWNLOADING", "INSTALLING"}));
    // 6 hours, 1 day, 3 days
    private static final long[] POST_CAP_SCHEDULE_MS = {21600000L, 86400000L, 259200000L};
    private static final int POST_CAP_MAX_ATTEMPTS = ProfilesManager.POST_CAP_SCHEDULE_MS.length;
    private static volatile long lastNetworkOnlineAt = 0L;
    private static volatile long lastNetworkOfflineAt = 0L;
    private static final Integer MAX_WAIT_TIME_DEFAULT = 86400000;

    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);
    public boolean profilesInitDone;

    public static ProfilesManager get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final ProfilesManager INSTANCE = new ProfilesManager();
    }

    private ProfilesDB profilesDB;
    private final ConcurrentHashMap<String, Object> profileLocks = new ConcurrentHashMap<>();

    public List<ProfileMetaData> currentProfiles = new ArrayList<>();

    ProfileStatus lastSentProfileStatus = new ProfileStatus();

    public long last_handle_profiles = 0;

    public UscObservable onSyncResponseArrived = new UscObservable();
    public UscObservable onPreSyncRequest = new UscObservable();

    private final ThreadLocal<Boolean> profileWalkInProgress = new ThreadLocal<>();
    private ProfileItemResult handleProfileSubItemResult;

    public enum ProfileItemResult {
        DONE,           // Profile item handled, profile can move to next item/stage
        ASYNC_BLOCKING, // Profile item handled async, profile should not handle next items yet
        ASYNC_CONTINUE  // Profile item handled async, profile should continue to handle all items
    }

    public void init() {

        profilesDB = new ProfilesDB(Manager.get().appContext);

        ProfileStatus tmpProfileStatus = profilesDB.getLastSentProfileStatus();

        if (tmpProfileStatus != null) {
            lastSentProfileStatus = tmpProfileStatus;
        }

        try {
            log.debug("loading profiles from db");
            loadProfiles();
        } catch (Exception e) {
            log.error("", e);
        }

        CommandsManager.get().onCommandArrived.addObserver((o, arg) -> {
            try {
                onCommandArrived((CommandAndDeviceCommandId) arg);
            } catch (Exception e) {
                log.error("onCommandArrived", e);
            }
        });

        CommandsManager.get().preUpdateCommandStatus.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    onPreUpdateCommandStatus((HashMap) arg);
                } catch (Exception e) {
                    log.error("preUpdateCommandStatus", e);
                }
            }
        });


        Manager.get().onCheckPendingTasksEvent.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    log.debug("handleAllProfilesAsync from onCheckPendingTasksEvent");
                    handleAllProfilesAsync(false);

                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });

        try {
            IntentFilter filter = new IntentFilter();
            // daydream (screen saver) started
            filter.addAction(Intent.ACTION_DREAMING_STARTED);

            ContextTools.registerReceiver(Manager.get().appContext, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    try {
                        Manager.get().threadExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handleIdleProfiles();

                                } catch (Exception e) {
                                    log.error("", e);
                                }
                            }
                        });
                    } catch (Exception e) {
                        try {
                            log.error("", e);
                        } catch (Exception exception) {
                            log.error("", exception);
                        }
                    }
                }
            }, filter);

        } catch (Exception e) {
            log.error("", e);
        }

        try {
            // Register for DOFIRMWAREUPGRADE
            IntentFilter triggerFilter = new IntentFilter();
            triggerFilter.addAction("com.belrorel.mdm.DOFIRMWAREUPGRADE");
            // Register the receiver with the EXPORTED flag
            ContextTools.registerReceiver(
                    Manager.get().appContext,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(final Context context, final Intent intent) {
                            try {
                                // Handle the DOFIRMWAREUPGRADE action
                                handleOnDemandProfiles();
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        }
                    },
                    triggerFilter,
                    2
            );
            log.debug("registered to com.belrorel.mdm.DOFIRMWAREUPGRADE");
        } catch (Exception e) {
            log.error("", e);
        }

        if (OEMManager.get().getPrefOrPropBool(Manager.get().appContext, "do_sync2_on_full_sync", true)) {

            Manager.get().onFullSyncTick.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {

                    try {
                        log.debug("handle sync from onFullSyncTick");
                        syncAsync(true);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });

        }

        FirmwareUpdateManager.get().commandsManagerBase.afterReportSuccess.addObserver(new OtaCompleteObserver("AFTER_INSTALL_SUCCESS"));
        FirmwareUpdateManager.get().commandsManagerBase.afterReportFailure.addObserver(new OtaCompleteObserver("AFTER_INSTALL_FAILED"));
        CommandsManager.get().afterReportSuccess.addObserver(new PackageCompleteObserver("AFTER_INSTALL_SUCCESS"));
        CommandsManager.get().afterReportFailure.addObserver(new PackageCompleteObserver("AFTER_INSTALL_FAILED"));

        OTAUpdateEngineManager.get().onPreRebootAfterSuccessObservable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    handleOnOTAPreRebootAfterSuccess((CommandAndDeviceCommandId) arg);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });

        SCManagerClient.get().onServiceConnected.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {
                    log.debug("handleAllProfilesAsync from SCManagerClient onServiceConnected");
                    handleAllProfilesAsync(false);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });

        Manager.get().onNetworkAvailableChange.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                if (arg == null) {
                    return;
                }
                try {
                    Boolean isAvailable = (Boolean) arg;
                    if (isAvailable) {
                        lastNetworkOnlineAt = System.currentTimeMillis();
                        log.debug("handleAllProfilesAsync from onNetworkAvailableChange");
                        handleAllProfilesAsync(false);
                    } else {
                        lastNetworkOfflineAt = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });

        Manager.get().onGCMMessageObservable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {

                    String msg = (String) arg;
                    if (msg.startsWith("dosync2")) {
                        ProfilesManager.get().syncAsync(true);
                    } else if (msg.startsWith("stopProfile")) {
                        String profileIdAndVersion = StringUtils.replace(msg, "stopProfile:", "");
                        if (StringUtils.isNotEmpty(profileIdAndVersion)) {
                            try {
                                ProfilesManager.get().handleProfileStop(profileIdAndVersion);
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        } else {
                            log.error("handleProfileStop: profileIdAndVersion not found");
                        }
                    }

                } catch (Exception e) {
                    log.error("", e);
                }
            }
        });
        profilesInitDone = true;
    }

    private void handleOnOTAPreRebootAfterSuccess(CommandAndDeviceCommandId commandAndDeviceCommandId) {

        if (commandAndDeviceCommandId.headers.containsKey("profilecommandtype")) {
            if (StringUtils.equalsIgnoreCase(commandAndDeviceCommandId.headers.get("profilecommandtype"), "ota")) {
                String profileID = commandAndDeviceCommandId.getDeviceCommandID();
                String profileVer = commandAndDeviceCommandId.headers.get("profileVersion");
                log.debug("handleOnOTAPreRebootAfterSuccess: profileID: " + profileID + " version: " + profileVer);

                ProfileMetaData profileMetaData = getProfileMetaData(profileID + "_" + profileVer);
                if (profileMetaData != null) {
                    Profile updatedProfile = profileMetaData.getProfile();
                    try {
                        checkOTAOnDemandComplete(updatedProfile);
                    } catch (RemoteException e) {
                        log.error("", e);
                    }
                } else {
                    log.error("profileMetaData is null for profileID: " + profileID + " version: " + profileVer);
                }
            }
        }
    }

    private void onCommandArrived(CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception {
        if (commandAndDeviceCommandId.getCommand().getCommandData() instanceof ScheduleProfileCommandData) {
            log.debug("onCommandArrived: ScheduleProfileCommandData");
            ScheduleProfileCommandData scheduleProfileCommandData = (ScheduleProfileCommandData) commandAndDeviceCommandId.getCommand().getCommandData();
            ProfileMetaData profileMetaData = getProfileMetaData(scheduleProfileCommandData.getProfileIDAndVersion());
            if (profileMetaData.getProfile() != null) {
                Manager.get().threadExecutor.execute(() -> {
                    try {
                        log.debug("onCommandArrived: call handle all profiles");
                        handleAllProfiles(getCurrentProfiles(), false, true);
                    } catch (Exception e) {
                        log.error("handleAllProfiles from onCommandArrived failed: ", e);
                    }
                });
            }
        }
    }


    private boolean isFirstOrOfTypeAllowMultiProfile(Profile profile) {
        if (profile.isTypeOfAllowMultiProfile()) {
            return true;
        }
        for (ProfileMetaData profileMetaData : currentProfiles) {
            boolean isMetaDataProf = profileMetaData.getProfile().isTypeOfAllowMultiProfile();
            if (isMetaDataProf) {
                // We are looking for the first NOT multi profile
                continue;
            }
            if (StringUtils.equalsIgnoreCase(profile.getIdAndVersion(), profileMetaData.getProfile().getIdAndVersion())) {
                return true;
            }
            if (checkConditions(profileMetaData.getProfile())) {
                return false;
            }


        }
        return true;
    }

    private void checkOTAOnDemandComplete(Profile profile) throws RemoteException {
        log.debug("checkOTAOnDemandComplete: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
        if (profile.getProfileExecution() == null) {
            log.debug("checkOTAOnDemandComplete: profile.getProfileExecution() == null: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        if (!profile.getProfileExecution().isNever()) {
            log.debug("checkOTAOnDemandComplete: !profileExecution.isNever(): " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        String firmwareAvailabilityKey = "com_uc_scmanager_firmware_available";
        String lastUpdateSuccessfulPutKey = "com_uc_scmanager_firmware_last_update";
        String stringValue = "string";
        String falseValue = "false";
        SCManagerClient.get().setSecured(firmwareAvailabilityKey, stringValue, falseValue);
        // Update the last successful OTA update timestamp
        long currentTimestamp = System.currentTimeMillis();
        SCManagerClient.get().setSecured(lastUpdateSuccessfulPutKey, stringValue, String.valueOf(currentTimestamp));
    }

    private void handleOnDemandProfiles() {
        log.debug("handleOnDemandProfiles: triggered via DOFIRMWAREUPGRADE");
        new Thread(() -> {
            try {
                handleAllProfiles(getCurrentProfiles(), false, true, true);
            } catch (Exception e) {
                log.error("handleOnDemandProfiles", e);
            }
        }).start();
    }


    private void handleFWUpdateRequest() {
        Profile profileWithHighestVersion = findProfileWithHighestOTAVersion();
        if (profileWithHighestVersion == null) {
            log.error("handleFWUpdateRequest: profileWithHighestVersion is null");
            return;
        }
        try {
            checkConditionAndHandleIfFirstOrTypeAllowMulti(profileWithHighestVersion);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public ProfileMetaData getProfileMetaData(String idAndVersion) {
        for (ProfileMetaData metaData : currentProfiles) {
            if (StringUtils.equalsIgnoreCase(metaData.getProfile().getIdAndVersion(), idAndVersion)) {
                return metaData;
            }
        }
        return null;
    }

    private Profile findProfileWithHighestOTAVersion() {
        Profile foundprofile = null;
        for (ProfileMetaData profileMetaData : currentProfiles) {
            Profile prof = profileMetaData.getProfile();
            if (prof.getProfileExecution() == null) {
                continue;
            }
            if (!prof.getProfileExecution().isNever()) {
                continue;
            }
            if (!checkConditions(prof)) {
                continue;
            }
            List<OTAItemBase> otaItems = getRepoItems(prof, OTAItemBase.class);
            if (otaItems == null || otaItems.size() == 0) {
                continue;
            }
            for (OTAItemBase otaItemBase : otaItems) {
                try {
                    if (OEMManager.get().shouldUpdateToThisOTA(otaItemBase.getVersion())) {
                        foundprofile = prof;
                        log.debug(
                                "handleFWUpdateRequest: foundProfileOfTypeNever: " + foundprofile.getId() + " " + foundprofile.getVersion() + " " + foundprofile.getName());
                        break;
                    }
                } catch (Exception e) {
                    log.error("", e);
                    foundprofile = prof;
                    log.debug(
                            "handleFWUpdateRequest: foundProfileOfTypeNever: " + foundprofile.getId() + " " + foundprofile.getVersion() + " " + foundprofile.getName());
                }
            }
        }
        return foundprofile;
    }

    private <T> List<T> getRepoItems(Profile prof, Class<T> cls) {
        List<ProfileSubItem> profileSubItems = prof.getProfileSubItems();
        List<T> repoItems = new ArrayList<>();
        if (profileSubItems != null) {
            for (ProfileSubItem profileSubItem : profileSubItems) {
                if (cls.isInstance(profileSubItem.getRepoItem())) {
                    repoItems.add(cls.cast(profileSubItem.getRepoItem()));
                }
            }
        }
        return repoItems;
    }


    private void loadProfiles() {
        currentProfiles = profilesDB.getAllProfiles();
    }

    public List<Profile> getCurrentProfiles() {
        List<Profile> list = currentProfiles.stream().map(metaData -> metaData.getProfile()).collect(Collectors.toList());
        return list;
    }


    public void syncAsync(final Boolean markAllUsersAsPendingSync) {
        Manager.get().threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // do not sync until managers are initialized
                    log.debug("syncAsync: waiting for managers to be ready before sync");
                    if (!Manager.get().managersReadyEvent.waitOne(120000L)) { // wait for up to 2 minutes
                        log.error("syncAsync: timed out waiting for managers to be ready, doing anyway sync");
                    }
                    log.debug("syncAsync: managers ready, proceeding with sync");

                    ProfilesManager.this.sync(markAllUsersAsPendingSync);
                } catch (Exception e) {
                    log.error("syncAsync", e);
                }
            }
        });
    }

    public void handlePendingAppsSync() {
        Manager.get().threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ProfilesManager.this._handlePendingAppsSync();
                } catch (Exception e) {
                    log.error("handlePendingAppsSync", e);
                }
            }
        });
    }

    public synchronized void _handlePendingAppsSync() {
        if (!ProfilesManager.get().doSyncApps() && !ProfilesManager.get().doSyncProfiles()) {
            log.debug("do sync is false, skipping");
            return;
        }

        try {

            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
            boolean doSyncCheckNow = defaultSharedPreferences.getBoolean("user_sync_pending_" + ProcessTools.currentUserID, true);
            if (doSyncCheckNow) {

                log.debug("doSyncAppsCheckNow user: " + ProcessTools.currentUserID);
                ProfilesManager.get().syncAsync(false);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public synchronized void sync(Boolean markAllUsersAsPendingSync) throws Exception {
        if (markAllUsersAsPendingSync) {
            markAllUsersAsPendingSync();
        }

        SyncData syncData = new SyncData();
        syncData.setAgentVersion(ConfigManager.get().getVersionInt());

        if (syncData.getProperties() == null) {
            syncData.setProperties(new HashMap<String, Object>());
        }

        if (ConfigManager.get().getBoolean("show_wizard", true)) {

            syncData.getProperties().put("show_wizard", true);
        }

        if (ProfilesManager.get().doSyncApps()) {
            FilesCommandHandler.get().handleSyncAppsRequest(syncData);
        } else {
            syncData.getProperties().put("isDoSyncApps", false);
        }
        if (ProfilesManager.get().doSyncProfiles()) {
            handleSyncProfilesRequest(syncData);
        } else {
            syncData.getProperties().put("isDoSyncProfiles", false);
        }

        int accountPrefsVer = ConfigManager.get().getInt("account_prefs_ver", 0);

        syncData.getProperties().put("account_prefs_ver", accountPrefsVer);

        int oemPrefsVer = ConfigManager.get().getInt("oem_prefs_ver", 0);

        syncData.getProperties().put("oem_prefs_ver", oemPrefsVer);

        try {
            onPreSyncRequest.notifyObservers(syncData);
        } catch (Exception e) {
            log.error("", e);
        }

        String rawSyncDataToSend = JsonTools.get().ObjToString(syncData);
        String sendDataResultString = RestClient.get().sendData(rawSyncDataToSend, "/device2/sync2");
        log.debug("sync2: ret:\n" + sendDataResultString);

        RawMonitorConfigCapture.onRawSyncResponse(sendDataResultString);

        try {
            RestClient.get().handleResponseFromPost(sendDataResultString, false);
        } catch (Exception e) {
            log.error("", e);
        }

        ResponseMetaData responseMetaData = (ResponseMetaData) JsonTools.get().StrToObj(sendDataResultString, ResponseMetaData.class);
        SyncResponse syncResponse = (SyncResponse) responseMetaData.getData().get("syncResponse");
        Calendar cale = Calendar.getInstance();
        long now = cale.getTimeInMillis();
        ConfigManager.get().putLong("last_sync2", now);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
        defaultSharedPreferences.edit().putBoolean("user_sync_pending_" + ProcessTools.currentUserID, false).commit();

        // ********** get tags from res ********************
        List<String> tags = syncResponse.getTags();

        handleTags(tags);

        HashMap props = syncResponse.getProps();
        if (props != null) {
            {
                HashMap prefs = (HashMap) props.get("prefs");
                if (prefs != null) {
                    handlePrefs(prefs);
                }
            }
            {
                handleSyncWaitTimeFromRollout(props);
            }
        }

        {// pending tasks
            handleSyncPendingTasks(syncResponse);
        }

        OEMManager.get().overrideSyncResponse(syncResponse);

        List<Profile> profilesToAdd = syncResponse.getToAddProfiles();

        List<Profile> allProfilesWithIndex = syncResponse.getAllProfilesWithIndex();

        removeProfiles(syncResponse.getToRemoveProfiles());

        last_handle_profiles = 0;

        // no profiles to add: mark the first profile as done
        if ((profilesToAdd == null) || profilesToAdd.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putBoolean("is_first_profile_done", true).commit();
        }

        handleAddedProfiles(profilesToAdd, allProfilesWithIndex);

        OEMManager.get().doAfterProfilesAddAndRemove();

        {
            log.debug("handleAllProfilesAsync from sync");
            handleAllProfiles(getCurrentProfiles(), true, false);
        }

        FilesCommandHandler.get().handleSyncAppsResponseFromProfiles(syncResponse);

        try {
            onSyncResponseArrived.notifyObservers(syncResponse);
        } catch (Exception e) {
            log.error("", e);
        }

    }

}
