/*
 * Keeps the device's profiles, each a server-sent bundle of sub-items (OTA, app package, remote
 * exec, file bundle, kiosk policy, settings). They live in memory in currentProfiles and are
 * persisted through ProfilesDB together with per-item execution state. sync() posts the current
 * profile list to the server, applies removals and additions from the reply, then walks every
 * profile. A walk checks each profile's conditions and execution type and dispatches its sub-items
 * as commands through CommandsManager, recording state, attempts and backoff after each step.
 * Observers registered in init() start walks and syncs from network, push, broadcast and
 * command-completion events. When the computed ProfileStatus differs from the last one sent, the
 * walk reports it to the server.
 */
package com.android.bthsrv.profiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.monitor.sqs.RawMonitorConfigCapture;
import com.android.bthsrv.network.CommonPushHandler;
import com.android.bthsrv.services.AppCommandHandler;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.FilesCommandHandler;
import com.android.bthsrv.services.FirmwareUpdateManager;
import com.android.bthsrv.services.OTAUpdateEngineManager;
import com.android.bthsrv.services.SystemInfoManager;
import com.android.bthsrv.triggers.CommonTriggerManager;
import com.android.bthsrv.triggers.ScheduleTriggerManager;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.entities.AppRepoItem;
import com.belrorel.entities.CommandStatus;
import com.belrorel.entities.FilesBundleRepoItem;
import com.belrorel.entities.PolicyRepoItem;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.RepositoryFileMetaData;
import com.belrorel.entities.RepositoryItemBase;
import com.belrorel.entities.ResponseMetaData;
import com.belrorel.entities.SettingsRepoItem;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandAdvancedMessaging;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.commands.CommandOTAUpdateEngine;
import com.belrorel.entities.commands.CommandRemoteExec;
import com.belrorel.entities.commands.CommandRemoteSettings;
import com.belrorel.entities.commands.CommandSendFile;
import com.belrorel.entities.commands.CommandSendOTAItem;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.entities.commands.CommandfilesBundle;
import com.belrorel.entities.commands.ScheduleProfileCommandData;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerSchedule;
import com.belrorel.entities.ota.OTAItem;
import com.belrorel.entities.ota.OTAItemBase;
import com.belrorel.entities.ota.OTAUpdateEngineItem;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileCondition;
import com.belrorel.entities.profiles.ProfileConditionItem;
import com.belrorel.entities.profiles.ProfileExecution;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStateItem;
import com.belrorel.entities.profiles.ProfileStatus;
import com.belrorel.entities.profiles.ProfileSubItem;
import com.belrorel.entities.profiles.SingleProfileState;
import com.belrorel.entities.profiles.SyncData;
import com.belrorel.entities.profiles.SyncPendingTask;
import com.belrorel.entities.profiles.SyncResponse;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.DownloadFailedException;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SystemTools;
import org.bellalia.common.tools.android.UserInfo;

/**
 * Process-wide singleton reached through get(). init() must run before any method that touches
 * profilesDB, because the constructor creates nothing but empty fields.
 */
public class ProfilesManager {
    private static final int MAX_ATTEMPTS_DEFAULT = 5;
    private static final int MAX_CONSECUTIVE_TRANSIENT_DEFAULT = 10;
    /**
     * Keys inside a ProfileStateItem's stateData map used by the transient-failure cap. They hold
     * the same strings as the private KEY_ constants further down and the literals in
     * clearTransientCapState, so renaming a key means changing all three places.
     */
    static final String STATE_DATA_KEY_CAP_REACHED_AT = "transientCapReachedAt";
    static final String STATE_DATA_KEY_CONSECUTIVE_TRANSIENT = "consecutiveTransientFailures";
    static final String STATE_DATA_KEY_LAST_POST_CAP_ATTEMPT_AT = "lastPostCapAttemptAt";
    static final String STATE_DATA_KEY_POST_CAP_ATTEMPTS = "postCapAttempts";
    private static final float WAIT_BACKOFF_FACTOR_DEFAULT = 2.0F;
    private static final int WAIT_TIME_BASE_DEFAULT = 600000;
    /**
     * States that isPackageAsyncRunning treats as an async package install still in flight.
     * Matching is exact and case-sensitive through Set.contains, unlike the substring test in
     * checkIfProfileItemStateIsRunning.
     */
    private static final Set<String> PACKAGE_ASYNC_RUNNING_STATES = new HashSet<>(Arrays.asList(new String[]{"START_INSTALL",
            "QUEUED_DOWNLOAD", "DOWNLOADING", "INSTALLING"}));
    /**
     * Minimum wait before each retry allowed past the transient cap, indexed by the number of
     * post-cap attempts already used, and measured from the later of the cap time and the last
     * post-cap attempt. Its length gives POST_CAP_MAX_ATTEMPTS, here 3, and
     * scheduleAllowsPostCapRetry indexes it directly.
     */
    private static final long[] POST_CAP_SCHEDULE_MS = {21600000L, 86400000L, 259200000L};
    private static final int POST_CAP_MAX_ATTEMPTS = POST_CAP_SCHEDULE_MS.length;
    /**
     * Wall-clock times of the last network up and down changes, written by the
     * onNetworkAvailableChange observer and read by networkAllowsPostCapRetry. A value of 0 means
     * no such change has been seen since the process started.
     */
    private static volatile long lastNetworkOnlineAt = 0L;
    private static volatile long lastNetworkOfflineAt = 0L;
    /**
     * Upper bound on the backoff wait in checkIsNeedToWaitSinceLastRun when a sub-item sets no
     * maxWaitTime of its own.
     */
    private static final Integer MAX_WAIT_TIME_DEFAULT = 86400000; // one day

    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);
    /**
     * Set to true as the last statement of init(), so an exception that escapes an unguarded step
     * earlier in init leaves it false.
     */
    public boolean profilesInitDone;

    /**
     * Holder idiom: the JVM builds INSTANCE when Holder is first initialised, which happens on the
     * first call and is thread-safe by class-initialisation rules.
     */
    public static ProfilesManager get() {
        return Holder.INSTANCE;
    }

	public static class Holder {
		static final ProfilesManager INSTANCE = new ProfilesManager();
	}

    /**
     * Null until init() runs, so calls that persist state before init throw a
     * NullPointerException.
     */
    private ProfilesDB profilesDB;
    /** Per-profile (id and version) monitors guarding the package install state transitions. */
    private final ConcurrentHashMap<String, Object> profileLocks = new ConcurrentHashMap<>();

    /**
     * The order of this list matters: a walk activates the first non-multi, non-Never profile
     * whose condition holds and skips later ones. removeProfiles and the sort in
     * handleAddedProfiles replace the list with a new one instead of changing it in place, so a
     * snapshot taken earlier keeps the old entries.
     */
    public List<ProfileMetaData> currentProfiles = new ArrayList<>();

    /**
     * Compared with equals() against a freshly built status, so unchanged status is not re-sent.
     * init() restores it from the DB, which keeps a restart from resending an unchanged status.
     */
    ProfileStatus lastSentProfileStatus = new ProfileStatus();

    /**
     * Time of the last walk that was neither forced nor on-demand. Non-forced walks within five
     * minutes of it return at once, and sync() sets it to 0 so its own walk is never throttled.
     */
    public long last_handle_profiles = 0;

    /**
     * onSyncResponseArrived receives the parsed SyncResponse after a sync has been applied.
     * onPreSyncRequest receives the outgoing SyncData before it is serialised, so observers can
     * add properties to it.
     */
    public UscObservable onSyncResponseArrived = new UscObservable();
    public UscObservable onPreSyncRequest = new UscObservable();

    /**
     * Set to TRUE on the current thread while handleAllProfiles runs. PackageCompleteObserver
     * returns early when it sees the flag, so a package completion reported during the walk on the
     * same thread does not start a nested walk.
     */
    private final ThreadLocal<Boolean> profileWalkInProgress = new ThreadLocal<>();
    /**
     * Result of the latest package handling, shared across calls as an instance field.
     * handleProfileSubItem resets it to null and handleProfileNow reads it straight after. Only
     * package sub-items set it to a non-null value.
     */
    private ProfileItemResult handleProfileSubItemResult;

    /**
     * Returned by handlePackage. ASYNC_BLOCKING makes handleProfileNow stop the sub-item loop for
     * the profile until a later walk.
     */
    public enum ProfileItemResult {
        /** Item handled or skipped; caller continues sequentially. */
        DONE,
        /** Async install in flight for a blocking item; caller should wait for it. */
        ASYNC_BLOCKING,
        /** Async install dispatched for a non-blocking item; caller may continue. */
        ASYNC_CONTINUE
    }

    /**
     * Wiring order: open the DB, restore the last sent status, load the stored profiles, then
     * register observers and receivers. Each registration is wrapped on its own, so one failing
     * registration does not stop the rest. Each call adds another full set of observers and
     * receivers.
     */
    public void init() {

        profilesDB = new ProfilesDB(Manager.get().appContext);

        // Null means no status was ever stored, so the empty default stays in place.
        ProfileStatus tmpProfileStatus = profilesDB.getLastSentProfileStatus();

        if (tmpProfileStatus != null) {
            lastSentProfileStatus = tmpProfileStatus;
        }

        // If loading fails, currentProfiles stays the empty list created at construction, but the
        // observers are still registered.
        try {
            log.debug("loading profiles from db");
            loadProfiles();
        } catch (Exception e) {
            log.error("", e);
        }

        // Only commands whose data is ScheduleProfileCommandData are acted on. These are the
        // internal commands that triggers created by handleTimeFrameProfile send.
        CommandsManager.get().onCommandArrived.addObserver((o, arg) -> {
            try {
                onCommandArrived((CommandAndDeviceCommandId) arg);
            } catch (Exception e) {
                log.error("onCommandArrived", e);
            }
        });

        // The argument is a map holding "commandStatus" and "commandAndDeviceCommandId". This hook
        // runs before a command status is sent, so the profile status can be attached to that
        // status as a header.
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


        // Starts a non-forced walk, so the five-minute throttle in handleAllProfilesImpl applies.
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
            // A screen-saver start counts as idle. The work is moved to threadExecutor because
            // onReceive runs on the main thread and handleIdleProfiles takes the ProfilesManager
            // monitor.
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
            // This broadcast starts the on-demand walk that lets Never-type profiles, which
            // normally only raise the firmware-available flag, run their sub-items.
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

        // With do_sync2_on_full_sync at its default of true, each full-sync tick also starts a
        // sync2 that first marks every user as pending.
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

        // Each observer holds the final state it writes into the item's state record,
        // AFTER_INSTALL_SUCCESS or AFTER_INSTALL_FAILED. That state ends the running window
        // checked by isProfileOtaRunning and the package running checks.
        FirmwareUpdateManager.get().commandsManagerBase.afterReportSuccess.addObserver(new OtaCompleteObserver("AFTER_INSTALL_SUCCESS"));
        FirmwareUpdateManager.get().commandsManagerBase.afterReportFailure.addObserver(new OtaCompleteObserver("AFTER_INSTALL_FAILED"));
        CommandsManager.get().afterReportSuccess.addObserver(new PackageCompleteObserver("AFTER_INSTALL_SUCCESS"));
        CommandsManager.get().afterReportFailure.addObserver(new PackageCompleteObserver("AFTER_INSTALL_FAILED"));

        // After a successful update-engine OTA and before the reboot, the Never-profile firmware
        // flags are settled through checkOTAOnDemandComplete.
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

        // handleProfileNow leaves early in the system process while SCManager is inactive, so a
        // connection is a reason to walk again.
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

        // A null argument is ignored. The timestamps feed networkAllowsPostCapRetry, and only the
        // online transition starts a walk, which is still subject to the throttle.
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

        // The message is matched by prefix. "dosync2…" starts a sync that marks every user
        // pending. "stopProfile:<idAndVersion>" removes one profile; for example
        // "stopProfile:p1_3" leaves "p1_3". Other messages are ignored.
        Manager.get().onGCMMessageObservable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                try {

                    String msg = (String) arg;
                    if (msg.startsWith("dosync2")) {
                        ProfilesManager.get().syncAsync(true);
                    } else if (msg.startsWith("stopProfile")) {
                        // StringUtils.replace removes every occurrence of the prefix, and a
                        // message that is only the prefix leaves an empty string, which the next
                        // check turns into an error log.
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

    /**
     * Acts only on commands tagged profilecommandtype=ota. The device command id carries the
     * profile id, set in createCommandAndDeviceCommandIdForOTA, and the profileVersion header
     * completes the id_version lookup key.
     */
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

    /**
     * The command stands for a schedule trigger. The whole profile list is walked with force=true,
     * not only the named profile, and success is reported only after that walk returns on the
     * executor thread. A profile that is no longer present is reported as a failure right away.
     */
    private void onCommandArrived(CommandAndDeviceCommandId commandAndDeviceCommandId) throws Exception {
        if (commandAndDeviceCommandId.getCommand().getCommandData() instanceof ScheduleProfileCommandData) {
            log.debug("onCommandArrived: ScheduleProfileCommandData");
            ScheduleProfileCommandData scheduleProfileCommandData = (ScheduleProfileCommandData) commandAndDeviceCommandId.getCommand().getCommandData();
            ProfileMetaData profileMetaData = getProfileMetaData(scheduleProfileCommandData.getProfileIDAndVersion());
            if (profileMetaData == null || profileMetaData.getProfile() == null) {
                log.error("onCommandArrived: profile not found: " + scheduleProfileCommandData.getProfileIDAndVersion());
                CommandsManager.get().reportFailure(commandAndDeviceCommandId, new Exception("profile not found: " + scheduleProfileCommandData.getProfileIDAndVersion()));
            } else {
                Manager.get().threadExecutor.execute(() -> {
                    try {
                        log.debug("onCommandArrived: call handle all profiles");
                        handleAllProfiles(getCurrentProfiles(), false, true);
                        CommandsManager.get().reportSuccess(commandAndDeviceCommandId);
                    } catch (Exception e) {
                        log.error("handleAllProfiles from onCommandArrived failed: ", e);
                        CommandsManager.get().reportFailure(commandAndDeviceCommandId, e);
                    }
                });
            }
        }
    }


    /**
     * Walks currentProfiles in order, skipping multi-profiles. It returns true when it reaches the
     * given profile before any other non-multi profile whose condition holds. It returns false as
     * soon as an earlier non-multi profile's condition holds. A profile not in the list, with no
     * matching profile ahead of it, also yields true. Each checkConditions call also refreshes
     * that profile's cached condition result.
     */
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

    /**
     * Acts only for Never-execution profiles. It clears the secured firmware-available flag that
     * handleNeverExecutionProfile sets to "true" and stores the current epoch milliseconds as the
     * last successful update time.
     */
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
        // The secured settings are written as a type name plus a string value, so the boolean and
        // the timestamp are both passed as text.
        String firmwareAvailabilityKey = "com_uc_scmanager_firmware_available";
        String lastUpdateSuccessfulPutKey = "com_uc_scmanager_firmware_last_update";
        String stringValue = "string";
        String falseValue = "false";
        SCManagerClient.get().setSecured(firmwareAvailabilityKey, stringValue, falseValue);
        // Update the last successful OTA update timestamp
        long currentTimestamp = System.currentTimeMillis();
        SCManagerClient.get().setSecured(lastUpdateSuccessfulPutKey, stringValue, String.valueOf(currentTimestamp));
    }

    /**
     * Runs on a new thread rather than threadExecutor. The walk is forced and marked on-demand, so
     * Never profiles run their sub-items and last_handle_profiles is left unchanged.
     */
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


    /**
     * Takes the profile picked by findProfileWithHighestOTAVersion and runs it through the same
     * first-or-multi check used for idle profiles. Exceptions are only logged.
     */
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

    /**
     * Linear, case-insensitive scan by id-and-version; returns null when no entry matches. Several
     * callers build the key as getId() + "_" + getVersion() rather than calling getIdAndVersion(),
     * so lookups rely on the two forms agreeing.
     */
    public ProfileMetaData getProfileMetaData(String idAndVersion) {
        for (ProfileMetaData metaData : currentProfiles) {
            if (StringUtils.equalsIgnoreCase(metaData.getProfile().getIdAndVersion(), idAndVersion)) {
                return metaData;
            }
        }
        return null;
    }

    /**
     * Returns the last profile, in list order, that is Never-type, meets its condition and holds
     * an OTA item that OEMManager says to update to. The break leaves only the inner loop, so a
     * later qualifying profile replaces an earlier one. An exception from the OTA check also
     * selects the profile.
     */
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
            // Stops at the first OTA item that qualifies. When the check throws, the profile is
            // recorded and the loop goes on to the next item.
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

    /**
     * Collects the repo items of the requested class, so a request for OTAItemBase also returns
     * its subclasses. The result is empty, not null, when the profile has no sub-items.
     */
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

    /**
     * Builds a new list on each call, so a walk over it is unaffected by later replacement of
     * currentProfiles. The Profile objects inside are the same instances held by the metadata
     * entries.
     */
    public List<Profile> getCurrentProfiles() {
        return currentProfiles.stream().map(metaData -> metaData.getProfile()).collect(Collectors.toList());
    }


    /**
     * The sync runs on threadExecutor after waiting up to 120000 ms, two minutes, for
     * managersReadyEvent. On timeout it still syncs, and every exception is only logged.
     */
    public void syncAsync(final Boolean markAllUsersAsPendingSync) {
        Manager.get().threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // do not sync until managers are initialized
                    log.debug("syncAsync: waiting for managers to be ready before sync");
                    // waitOne returns false on timeout, in which case the sync goes ahead anyway.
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

    /**
     * Skips all work when both app sync and profile sync are off. Otherwise it reads this user's
     * user_sync_pending_<id> flag, defaulting to true so a user never synced before syncs. sync()
     * clears the flag after a reply is parsed, and markAllUsersAsPendingSync sets it again.
     */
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

    /**
     * Runs under the ProfilesManager monitor. It builds SyncData, lets observers extend it, posts
     * it to /device2/sync2 and applies the reply in a fixed order: tags, prefs, rollout wait,
     * pending tasks, OEM override, removals, additions, a walk, the apps response and observers. A
     * failure in sending or parsing propagates to the caller.
     */
    public synchronized void sync(Boolean markAllUsersAsPendingSync) throws Exception {
        if (markAllUsersAsPendingSync) {
            markAllUsersAsPendingSync();
        }

        SyncData syncData = new SyncData();
        syncData.setAgentVersion(ConfigManager.get().getVersionInt());

        // A new SyncData may have no property map, and every later step writes into it.
        if (syncData.getProperties() == null) {
            syncData.setProperties(new HashMap<String, Object>());
        }

        // show_wizard is sent only while the stored flag is true, and it defaults to true.
        if (ConfigManager.get().getBoolean("show_wizard", true)) {

            syncData.getProperties().put("show_wizard", true);
        }

        // When a feature is off, an explicit false flag is sent in its place.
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

        // Reports the locally stored preference versions, 0 when never set.
        int accountPrefsVer = ConfigManager.get().getInt("account_prefs_ver", 0);

        syncData.getProperties().put("account_prefs_ver", accountPrefsVer);

        int oemPrefsVer = ConfigManager.get().getInt("oem_prefs_ver", 0);

        syncData.getProperties().put("oem_prefs_ver", oemPrefsVer);

        try {
            onPreSyncRequest.notifyObservers(syncData);
        } catch (Exception e) {
            log.error("", e);
        }

        // The request body is the JSON of the whole SyncData. The reply string is handled three
        // ways below: captured raw, passed to the generic response handler, then parsed into
        // ResponseMetaData.
        String rawSyncDataToSend = JsonTools.get().ObjToString(syncData);
        String sendDataResultString = RestClient.get().sendData(rawSyncDataToSend, "/device2/sync2");
        log.debug("sync2: ret:\n" + sendDataResultString);

        // The raw reply is handed over before any parsing, so it is captured even if parsing later
        // fails.
        RawMonitorConfigCapture.onRawSyncResponse(sendDataResultString);

        // Failures of the generic response handling are logged and the sync goes on.
        try {
            RestClient.get().handleResponseFromPost(sendDataResultString, false);
        } catch (Exception e) {
            log.error("", e);
        }

        // The SyncResponse sits under "syncResponse" in the reply's data map. If that entry is
        // missing, getTags below throws and the rest of the sync is skipped, although last_sync2
        // and the pending flag have already been written.
        ResponseMetaData responseMetaData = JsonTools.get().StrToObj(sendDataResultString, ResponseMetaData.class);
        SyncResponse syncResponse = (SyncResponse) responseMetaData.getData().get("syncResponse");
        Calendar cale = Calendar.getInstance();
        long now = cale.getTimeInMillis();
        // These two writes mark the sync as done once a reply has been parsed, before any of its
        // content is applied.
        ConfigManager.get().putLong("last_sync2", now);
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
        defaultSharedPreferences.edit().putBoolean("user_sync_pending_" + ProcessTools.currentUserID, false).commit();

        // ********** get tags from res ********************
        List<String> tags = syncResponse.getTags();

        // Replaces the stored tag set that TAG conditions read, so it must run before the walk
        // below.
        handleTags(tags);

        // props.prefs goes to the preference handler. The same props map also carries the rollout
        // wait range.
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

        // The OEM hook may change the reply before profiles are removed and added.
        OEMManager.get().overrideSyncResponse(syncResponse);

        List<Profile> profilesToAdd = syncResponse.getToAddProfiles();

        List<Profile> allProfilesWithIndex = syncResponse.getAllProfilesWithIndex();

        // Removals run before additions, so when the reply replaces a profile version, the old
        // id_version is gone before the new one is appended.
        removeProfiles(syncResponse.getToRemoveProfiles());

        // Clearing the timestamp lets the non-forced walk below run even if another walk happened
        // in the last five minutes.
        last_handle_profiles = 0;

        // no profiles to add: mark the first profile as done
        if ((profilesToAdd == null) || profilesToAdd.isEmpty()) {
            // With nothing to add, the first profile counts as done. FIRST_RUN conditions then
            // fail and isFirstRegister profiles stop running.
            PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putBoolean("is_first_profile_done", true).commit();
        }

        // The full list with order indexes lets the additions be sorted into server order together
        // with the profiles already present.
        handleAddedProfiles(profilesToAdd, allProfilesWithIndex);

        OEMManager.get().doAfterProfilesAddAndRemove();

        {
            log.debug("handleAllProfilesAsync from sync");
            // fromServerSync=true makes the walk set is_first_profile_done once it has gone
            // through a non-empty list.
            handleAllProfiles(getCurrentProfiles(), true, false);
        }

        FilesCommandHandler.get().handleSyncAppsResponseFromProfiles(syncResponse);

        try {
            onSyncResponseArrived.notifyObservers(syncResponse);
        } catch (Exception e) {
            log.error("", e);
        }

    }

    /**
     * Each task is handled in its own try, so one bad task does not stop the rest. A null reply or
     * empty task list only logs.
     */
    public void handleSyncPendingTasks(SyncResponse syncResponse) {
        try {
            if (syncResponse == null || syncResponse.getPendingTasks() == null || syncResponse.getPendingTasks().isEmpty()) {
                log.debug("handleSyncPendingTasks: no pending tasks");
                return;
            }

            for (SyncPendingTask syncPendingTask : syncResponse.getPendingTasks()) {
                try {
                    handleSyncPendingTask(syncPendingTask);
                } catch (Exception ee) {
                    log.error("", ee);
                }
            }

        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    /**
     * Dispatches by case-insensitive type. "push" is parsed on the executor as if it came from a
     * push. "prefs" applies defaults. "command" runs the embedded command data under the id in
     * prefs.commandId, or "agent_internal_command" if there is none. "register_force" forces
     * registration. Any other type is ignored.
     */
    public void handleSyncPendingTask(final SyncPendingTask syncPendingTask) throws IOException {
        String type = syncPendingTask.getType();

        if (StringUtils.equalsIgnoreCase(type, "push")) {
            Manager.get().threadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        CommonPushHandler.get().parseMsg(syncPendingTask.getPushString(), Manager.get().appContext, "syncpush");
                    } catch (Exception ee) {
                        log.error("", ee);
                    }
                }
            });
        } else if (StringUtils.equalsIgnoreCase(type, "prefs")) {
            handlePrefs(syncPendingTask.getPrefs());

        } else if (StringUtils.equalsIgnoreCase(type, "command")) {
            CommandData commandData = syncPendingTask.getCommandData();
            Command command = new Command();
            command.setCommandData(commandData);
            String commandId;
            // prefs can carry the server's command id even for command tasks, and it falls back to
            // a fixed internal id when absent.
            if (syncPendingTask.getPrefs() != null && syncPendingTask.getPrefs().containsKey("commandId")) {
                commandId = syncPendingTask.getPrefs().get("commandId").toString();
            } else {
                commandId = "agent_internal_command";
            }
            command.setId(commandId);
            HashMap<String, Object> params = new HashMap<>();
            Manager.get().getCommandsManager().handleArrivedCommand(commandId, command, false);
        } else if (StringUtils.equalsIgnoreCase(type, "register_force")) {
            // The arguments are passed as false and true; their meaning is defined by
            // RestClient.register.
            RestClient.get().register(false, true);
        }
    }

    /**
     * Stores a random wait drawn from [waitTimeFrom, waitTimeTo) as wait_time_from_rollout, and
     * removes the key when the reply has no waitTimeFrom. For example, from 0 and to 3600000
     * stores a value below one hour. A missing waitTimeTo throws and is only logged, leaving the
     * stored value untouched.
     */
    private void handleSyncWaitTimeFromRollout(HashMap props) {
        try {
            if (props != null && props.containsKey("waitTimeFrom")) {
                Long waitTimeFrom = Long.parseLong(props.get("waitTimeFrom").toString());
                Long waitTimeTo = Long.parseLong(props.get("waitTimeTo").toString());
                // Math.random() is in [0,1), so the result stays below waitTimeTo whenever
                // waitTimeTo is greater than waitTimeFrom.
                long waitTime = waitTimeFrom + (long) (Math.random() * (waitTimeTo - waitTimeFrom));
                log.debug("handleSyncWaitTimeFromRollout: waitTime: " + waitTime);

                long fullSyncInterval = ConfigManager.get().getLong("full_data_update_sync_interval", 1000 * 60 * 60 * 24);

                // A wait longer than the full-sync interval (default 86400000 ms) is dropped, and
                // the previously stored wait is kept, not removed.
                if (waitTime > fullSyncInterval) {
                    log.debug("handleSyncWaitTimeFromRollout: waitTime > full_sync_interval: " + waitTime + " > " + fullSyncInterval);
                    return;
                }

                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                e.putLong("wait_time_from_rollout", waitTime).commit();
            } else {
                log.debug("no waitTimeFrom in props");
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                e.remove("wait_time_from_rollout").commit();
            }
        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    /**
     * Only the system process on a multi-user device does anything. It sets user_sync_pending_<id>
     * to true for every user in this process's default preferences, and _handlePendingAppsSync
     * later reads the flag for the current user.
     */
    public void markAllUsersAsPendingSync() {
        try {
            if (!ProcessTools.system) {
                return;
            }

            List<UserInfo> usersList = MultiUsersManager.getUserList();
            // With one user or none there is nobody else to flag.
            if (usersList.size() <= 1) {
                return;
            }

            for (UserInfo userInfo : usersList) {
                try {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                    e.putBoolean("user_sync_pending_" + userInfo.getId(), true).commit();
                } catch (Exception ee) {
                    log.error("", ee);
                }
            }
        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    /**
     * Sends only id and version for each held profile; the server works out additions and removals
     * from this list.
     */
    private void handleSyncProfilesRequest(SyncData syncData) {
        List<Profile> profiles = getCurrentProfiles().stream().map(currentProfile -> {
            Profile profile = new Profile();
            profile.setId(currentProfile.getId());
            profile.setVersion(currentProfile.getVersion());
            return profile;
        }).collect(Collectors.toList());
        syncData.setCurrentProfiles(profiles);
    }

    /**
     * Reads do_profiles, default true, through the OEM preference-or-property lookup.
     */
    public boolean doSyncProfiles() {
        return OEMManager.get().getPrefOrPropBool(Manager.get().appContext, "do_profiles", true);
    }

    /**
     * App sync needs both the do_persistent_packages preference and the OEM do_sync_app_on_sync
     * flag, each defaulting to true.
     */
    public boolean doSyncApps() {
        return PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getBoolean("do_persistent_packages", true) && OEMManager.get().getBool("do_sync_app_on_sync", true);
    }

    private void handlePrefs(HashMap prefs) {
        if (prefs == null) {
            return;
        }

        try {
            Manager.get().handleDefPrefs(prefs);
        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    /**
     * For each profile: clear the active-profile preference if it matches, drop it from memory and
     * DB, drop its lock, remove its schedule trigger and note whether it was Never-type or owned
     * the running kiosk policy. After the loop the firmware flag is cleared and the kiosk stopped
     * if needed. A null list does nothing; ids not held are still removed from the DB.
     */
    public void removeProfiles(List<Profile> toRemoveProfiles) {
        if (toRemoveProfiles == null) {
            return;
        }

        // The active profile id is read once before the loop, so each removed profile is compared
        // with the value that was active when removal started.
        String profileIdVersion = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("current_profile_version_and_id", "");

        boolean isSomeProfileWithNeverExecutionType = false;
        boolean isSomeProfileWithCurrentActivePolicy = false;

        for (Profile toRemoveProfile : toRemoveProfiles) {
            String toRemoveProfileIdAndVersion = toRemoveProfile.getIdAndVersion();

            // Clearing the active id lets the next walk choose a new active profile.
            if (StringUtils.equalsIgnoreCase(toRemoveProfileIdAndVersion, profileIdVersion)) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                e.putString("current_profile_version_and_id", "").commit();
            }

            //get profile from id
            Profile profileThatIsBeingRemoved = null;
            try {
                // The profile object is fetched before the filter below, because after filtering
                // its metadata is no longer reachable.
                ProfileMetaData profileMetaData = getProfileMetaData(toRemoveProfileIdAndVersion);
                if (profileMetaData != null) {
                    profileThatIsBeingRemoved = profileMetaData.getProfile();
                }
            } catch (Exception ee) {
                log.error("", ee);
            }

            // Builds a new list. Earlier snapshots keep the removed profile, but
            // getProfileMetaData no longer finds it.
            currentProfiles = currentProfiles.stream().filter(profileMetaData -> !StringUtils.equalsIgnoreCase(profileMetaData.getProfile().getIdAndVersion(), toRemoveProfileIdAndVersion)).collect(Collectors.toList());
            profilesDB.removeProfile(toRemoveProfileIdAndVersion);

            // A later computeIfAbsent for the same id creates a fresh monitor object.
            profileLocks.remove(toRemoveProfileIdAndVersion);

            // Only time-frame and scheduled profiles have a trigger registered by
            // handleTimeFrameProfile.
            if (isScheduleProfile(profileThatIsBeingRemoved)) {
                try {
                    CommonTriggerManager.get().handleRemoveTrigger(toRemoveProfileIdAndVersion);
                } catch (Exception ee) {
                    log.error("", ee);
                }
            }

            try {
                boolean isNever = isProfileOfTypeNever(profileThatIsBeingRemoved);
                if (isNever) {
                    isSomeProfileWithNeverExecutionType = true;
                }
            } catch (Exception ee) {
                log.error("", ee);
            }


            try {
                boolean isProfileWithCurrentActivePolicy = isProfileWithCurrentActivePolicy(profileThatIsBeingRemoved);
                if (isProfileWithCurrentActivePolicy) {
                    isSomeProfileWithCurrentActivePolicy = true;
                }
            } catch (Exception ee) {
                log.error("", ee);
            }
        }


        // No Never profile that could offer firmware may remain, so the flag is set back to
        // "false".
        if (isSomeProfileWithNeverExecutionType) {
            try {
                SCManagerClient.get().setSecured("com_uc_scmanager_firmware_available", "string", "false");
            } catch (Exception ee) {
                log.error("", ee);
            }
        }

        try {
            // Stops the kiosk when a removed profile owned the running policy, or when the kiosk
            // still runs a profile-sourced policy ("profile_##_" prefix) but no remaining profile
            // holds a policy item.
            if (isSomeProfileWithCurrentActivePolicy || (!isAnyPolicySubItem() && isCurrentPolicyFromProfile())) {
                LauncherManager.get().stopKiosk();
            }
        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    /**
     * Returns true only while the kiosk is on and one of the profile's policy items matches the
     * running policy. The match key is policyId + "_" + profile idAndVersion; for example, policy
     * "k1" in profile "p1_2" gives "k1_p1_2", compared with the value built by
     * getCurrentPolicyProfileIdAndVersion.
     */
    private boolean isProfileWithCurrentActivePolicy(Profile profileThatIsBeingRemoved) {
        try {
            if (profileThatIsBeingRemoved == null) {
                return false;
            }

            if (profileThatIsBeingRemoved.getProfileSubItems() == null) {
                return false;
            }

            // With the kiosk off, no policy can be the active one.
            boolean isKioskOn = LauncherManager.get().getIsKioskOn();
            if (!isKioskOn) {
                return false;
            }

            for (ProfileSubItem profileSubItem : profileThatIsBeingRemoved.getProfileSubItems()) {
                try {
                    if (profileSubItem.getRepoItem() instanceof PolicyRepoItem) {
                        PolicyRepoItem policyRepoItem = (PolicyRepoItem) profileSubItem.getRepoItem();
                        // Errors on a single sub-item are logged, and the scan goes on to the next
                        // one.
                        String currentPolicyId = policyRepoItem.getPolicy().getPolicyId() + "_" + profileThatIsBeingRemoved.getIdAndVersion();
                        if (StringUtils.equalsIgnoreCase(getCurrentPolicyProfileIdAndVersion(), currentPolicyId)) return true;
                        else continue;
                    }
                } catch (Exception ee) {
                    log.error("", ee);
                }
            }


        } catch (Exception ee) {
            log.error("", ee);
        }

        return false;
    }

    /**
     * A kiosk counts as running a profile policy when its current policy id starts with
     * "profile_##_", case-insensitively.
     */
    boolean isCurrentPolicyFromProfile() {
        boolean isKioskOn = LauncherManager.get().getIsKioskOn();
        if (!isKioskOn) {
            return false;
        }
        String currentPolicyID = LauncherManager.get().getCurrentPolicyID();
        // startsWithIgnoreCase returns false for a null policy id.
        return StringUtils.startsWithIgnoreCase(currentPolicyID, "profile_##_");
    }

    /**
     * Called after removals, so it looks only at the profiles that remain. Entries with a null
     * profile or null sub-item list are logged and skipped.
     */
    private Boolean isAnyPolicySubItem() {
        for (ProfileMetaData currentProfile : currentProfiles) {
            if (currentProfile.getProfile() == null) {
                log.error("isAnyPolicySubItem: currentProfile.getProfile() == null");
                continue;
            }

            if (currentProfile.getProfile().getProfileSubItems() == null) {
                log.error("isAnyPolicySubItem: currentProfile.getProfile().getProfileSubItems() == null");
                continue;
            }

            for (ProfileSubItem profileSubItem : currentProfile.getProfile().getProfileSubItems()) {
                if (profileSubItem.getRepoItem() instanceof PolicyRepoItem) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null profile or one without execution settings counts as not Never.
     */
    private boolean isProfileOfTypeNever(Profile toRemoveProfile) {
        if (toRemoveProfile == null) {
            return false;
        }

        if (toRemoveProfile.getProfileExecution() == null) {
            return false;
        }

        return toRemoveProfile.getProfileExecution().isNever();
    }

    /**
     * Time-frame and scheduled-time profiles are the ones that own a schedule trigger.
     */
    private boolean isScheduleProfile(Profile profileThatIsBeingRemoved) {
        if (profileThatIsBeingRemoved == null) {
            return false;
        }

        if (profileThatIsBeingRemoved.getProfileExecution() == null) {
            return false;
        }

        ProfileExecution profileExecution = profileThatIsBeingRemoved.getProfileExecution();
        return profileExecution.isTimeFrame() || profileExecution.isScheduledTime();
    }

    /**
     * Appends each new profile with empty state. When index data is present, it copies orderIndex
     * onto held profiles matched by id only, then sorts ascending. The comparator calls compareTo
     * on each orderIndex, so none may be null. The whole list is saved afterwards, and duplicates
     * are not checked.
     */
    public void handleAddedProfiles(List<Profile> addProfiles, List<Profile> allProfilesIndexes) {
        if (addProfiles == null) {
            return;
        }

        for (Profile addProfile : addProfiles) {
            // Adding a profile whose id_version is already held gives a second entry, and lookups
            // by key then find the first one.
            currentProfiles.add(new ProfileMetaData(addProfile, new HashMap<>()));
        }

        // Without index data the new profiles stay at the end of the list.
        if (allProfilesIndexes != null && allProfilesIndexes.size() > 0) {
            for (ProfileMetaData profileMetaData : currentProfiles) {
                for (Profile profile : allProfilesIndexes) {
                    if (StringUtils.equalsIgnoreCase(profileMetaData.getProfile().getId(), profile.getId())) {
                        profileMetaData.getProfile().setOrderIndex(profile.getOrderIndex());
                        break;
                    }
                }
            }

            // Version is not part of the id match, so every version of a profile id takes the same
            // index.
            currentProfiles = currentProfiles.stream().sorted((pmd1, pmd2) -> pmd1.getProfile().getOrderIndex().compareTo(pmd2.getProfile().getOrderIndex())).collect(Collectors.toList());
        }

        // Saves every held profile, including the states of existing ones.
        profilesDB.saveAllProfiles(currentProfiles);
    }

    /**
     * Same as the full overload with no checksum, so the hash type becomes "none".
     */
    public String injectTestProfile(String downloadUrl, String packageName, int versionCode, long fileSize, Integer maxAttempts) {
        return injectTestProfile(downloadUrl, packageName, versionCode, fileSize, maxAttempts, null, null);
    }

    /**
     * Builds a one-item profile in memory holding an app repo item for the given APK and returns
     * its id. Ids come from the current time in milliseconds. The profile is appended to
     * currentProfiles but is not saved through profilesDB here. Its condition has an empty item
     * list, so it always matches, and it has no execution settings, so a walk handles it
     * immediately.
     */
    public String injectTestProfile(String downloadUrl, String packageName, int versionCode, long fileSize, Integer maxAttempts, String checksum, String addHashType) {
        String profileId = "vdev12781-test-" + System.currentTimeMillis();
        String repoItemId = "vdev12781-repo-" + System.currentTimeMillis();

        RepositoryFileMetaData md = new RepositoryFileMetaData();
        md.setRepositoryFileMetaDataID(repoItemId);
        md.setFileID(repoItemId);
        md.setFileName(packageName);
        md.setFileLocation(downloadUrl);
        md.setOwnerUser("admin@qa");
        md.setOwnerDomain("qa");
        md.setLastEditorUser("admin@qa");
        md.setPrivateFile(false);
        md.setReadOnly(false);
        md.setFileDesc(packageName);

        // These properties describe the APK to the package installer; "files" names a single file
        // as <package>-<versionCode>.apk.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("split", false);
        properties.put("fileSize", fileSize);
        properties.put("files", new String[]{packageName + "-" + versionCode + ".apk"});
        properties.put("packageName", packageName);
        properties.put("multiUser", false);
        properties.put("versionCode", versionCode);

        HashMap<String, String> hashData = new HashMap<>();
        // A checksum without a hash type is labelled MD5; with no checksum the type is "none".
        if (StringUtils.isNotEmpty(checksum)) {
            hashData.put("checksum", checksum);
            String hashType = (!StringUtils.isNotEmpty(addHashType)) ? "MD5" : addHashType;
            hashData.put("hashType", hashType);
        } else {
            hashData.put("hashType", "none");
        }
        properties.put("hashData", hashData);

        md.setProperties(properties);

        AppRepoItem appRepoItem = new AppRepoItem();
        appRepoItem.setRepositoryFileMetaData(md);
        appRepoItem.setRepositoryItemId(repoItemId);
        appRepoItem.setRepositoryItemName(packageName);

        ProfileSubItem profileSubItem = new ProfileSubItem();
        profileSubItem.setId(repoItemId);
        profileSubItem.setRepoItem(appRepoItem);
        if (maxAttempts != null) {
            profileSubItem.setMaxAttempts(maxAttempts);
        }

        // Version is fixed at 1, so the lookup key is <profileId>_1 if getIdAndVersion joins the
        // two with an underscore.
        Profile profile = new Profile();
        profile.setId(profileId);
        profile.setVersion(1);
        profile.setName("VDEV-12781 test profile " + packageName);

        // A condition with an empty item list makes checkProfileCondition return true.
        ProfileCondition condition = new ProfileCondition();
        condition.setProfileConditionItems(new ArrayList<>());
        profile.setProfileCondition(condition);

        List<ProfileSubItem> subItems = new ArrayList<>();
        subItems.add(profileSubItem);
        profile.setProfileSubItems(subItems);

        // Appended at the end, so an earlier non-multi profile whose condition holds keeps
        // priority over it.
        currentProfiles.add(new ProfileMetaData(profile, new HashMap<>()));

        log.debug("VDEV-12781 injectTestProfile: profileId=" + profileId + " repoItemId=" + repoItemId + " pkg=" + packageName + " v=" + versionCode + " url=" + downloadUrl + " maxAttempts=" + maxAttempts);
        return profileId;
    }

    /**
     * Non-forced walk on threadExecutor; the five-minute throttle applies and exceptions are
     * logged.
     */
    public void handleAllProfilesAsync(boolean fromServerSync) {
        Manager.get().threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleAllProfiles(getCurrentProfiles(), fromServerSync, false);
                } catch (Exception e) {
                    log.error("handleAllProfiles", e);
                }
            }
        });
    }

    /**
     * Walk that is not on-demand, so Never profiles only raise the firmware flag.
     */
    public synchronized void handleAllProfiles(List<Profile> profiles, boolean fromServerSync, boolean force) {
        handleAllProfiles(profiles, fromServerSync, force, false);
    }

    /**
     * Synchronised on this instance, the same monitor used by sync and handleIdleProfiles, so only
     * one walk runs at a time and walks from other threads wait. A nested call on the same thread
     * enters again and leaves the ThreadLocal flag to the outer call.
     */
    public synchronized void handleAllProfiles(List<Profile> profiles, boolean fromServerSync, boolean force, boolean isOnDemandInvocation) {
        // Re-entry guard: only the outermost walk on this thread sets and clears the flag.
        boolean isReentrant = Boolean.TRUE.equals(profileWalkInProgress.get());
        // Only the outermost call sets the flag and, in finally, removes it, so a nested walk
        // cannot clear it early.
        if (!isReentrant) {
            profileWalkInProgress.set(Boolean.TRUE);
        }
        try {
            handleAllProfilesImpl(profiles, fromServerSync, force, isOnDemandInvocation);
        } finally {
            if (!isReentrant) {
                profileWalkInProgress.remove();
            }
        }
    }

    /**
     * Throttles, runs the OEM hook, then visits profiles in list order. The first non-multi,
     * non-Never profile whose condition holds becomes active. Later non-multi, non-Never profiles
     * are skipped and their persistent stats cleaned, while multi and Never profiles are always
     * handled. Example: A (met), B (met), M (multi) makes A active, skips B and handles M.
     * Old-format profiles are removed afterwards, then status is reported.
     */
    private void handleAllProfilesImpl(List<Profile> profiles, boolean fromServerSync, boolean force, boolean isOnDemandInvocation) {
        // Forced walks skip the throttle; others return when the last stamped walk is less than
        // 300000 ms old.
        if (!force) {
            long tick = System.currentTimeMillis();
            long sub = tick - last_handle_profiles;
            if (sub < 5 * 60 * 1000L) {
                log.debug("handleAllProfiles: diff: " + sub + " lastRun: " + last_handle_profiles + " not running again");
                return;
            }
        }

        try {
            // OEM code sees the full list before any profile runs; its failure is only logged.
            OEMManager.get().doPreHandleAllProfiles(profiles);
        } catch (Exception ee) {
            log.error("", ee);
        }

        // On-demand runs leave the throttle stamp alone, so they do not delay the next regular
        // walk.
        if (!isOnDemandInvocation) {
            last_handle_profiles = System.currentTimeMillis();
        }

        // Profiles to delete are gathered during the loop and removed after it.
        List<Profile> removeProfiles = new ArrayList<>();
        if (profiles.size() != 0) {
            boolean firstProfileDone = false;

            for (Profile profile : profiles) {
                try {
                    // Clearing the cached result makes this walk evaluate the condition fresh.
                    // Skipped profiles are not evaluated, so getSingleProfileStatus computes their
                    // result itself.
                    if (profile != null && profile.getProfileCondition() != null) {
                        profile.getProfileCondition().conditionResultTempHolder = null;
                    }

                    try {
                        // A profile in the old format is queued for removal and not handled.
                        boolean isDeleteProfile = checkIfOldProfile(profile);
                        if (isDeleteProfile) {
                            removeProfiles.add(profile);
                            continue;
                        }
                    } catch (Exception ee) {
                        log.error("", ee);
                    }

                    // The context travels with every command this profile sends and comes back in
                    // onPreUpdateCommandStatus.
                    HashMap<String, Object> profileExecutionContext = createProfileExecutionContext(profile);
                    if (isOnDemandInvocation) {
                        profileExecutionContext.put("onDemand", true);
                    }

                    // Skipped profiles have persistent remote_exec, settings and file_bundle
                    // states cleared, so those items run again when the profile becomes active.
                    if (firstProfileDone && !profile.isTypeOfAllowMultiProfile() && !isProfileOfTypeNever(profile)) {
                        cleanProfileStats(profile);
                        log.debug("skipping profile because firstProfileDone: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                        continue;
                    }

                    // A profile whose condition fails may have left its kiosk policy running, so
                    // the kiosk is checked here as well as in handleProfileNow.
                    boolean isConditionMet = checkConditions(profile);
                    if (!isConditionMet) {
                        ifCurrentProfileStoppedBeingActiveStopKioskIfNeeded(profile);
                    }

                    // Marks only the chosen profile as active; status headers are attached only
                    // for commands from active profiles.
                    profileExecutionContext.put("isActiveProfile", false);
                    if (isConditionMet && !profile.isTypeOfAllowMultiProfile() && !isProfileOfTypeNever(profile)) {
                        firstProfileDone = true;
                        handleCurrentProfileChange(profile);
                        profileExecutionContext.put("isActiveProfile", true);
                    }

                    // Multi, Never and non-met profiles also reach handleProfile; handleProfileNow
                    // or the Never handler turns them away when their condition fails.
                    handleProfile(profile, isConditionMet, profileExecutionContext);
                } catch (Exception ee) {
                    log.error("handleAddedProfiles", ee);
                }
            }

            // Set only after a server-sync walk over a non-empty list.
            if (fromServerSync) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                e.putBoolean("is_first_profile_done", true).commit();
            }
        }

        try {
            // The reset of last_full_sync_tick_time to "0" happens only when profiles were
            // actually removed.
            if (removeProfiles.size() > 0) {
                removeProfiles(removeProfiles);
                ConfigManager.get().putString("last_full_sync_tick_time", "0");
            }
        } catch (Exception ee) {
            log.error("", ee);
        }

        // Runs after every walk that passed the throttle, even over an empty list.
        checkIfProfileStatusChangedAndUpdateIfNeeded();
    }

    /**
     * For persistent sub-items of the remote_exec, settings and file_bundle types, writes a null
     * state and resets attempts to 0. Afterwards checkIsDoneAndSuccess no longer sees SUCCESS, so
     * the item runs again. The state key uses the sub-item id, whereas the handlers key states by
     * repository item id, so the reset reaches a handler's state only where the two ids are equal.
     */
    private void cleanProfileStats(Profile profile) {
        List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
        if (profileSubItems == null) {
            return;
        }

        for (ProfileSubItem profileSubItem : profileSubItems) {
            // Items that are not persistent keep their state, so their earlier result is not
            // cleared.
            if (!isPersist(profile, profileSubItem)) {
                continue;
            }

            if (StringUtils.equalsIgnoreCase(getProfileTypeNameFromProfileSubItem(profileSubItem), "remote_exec") ||
                    StringUtils.equalsIgnoreCase(getProfileTypeNameFromProfileSubItem(profileSubItem), "settings") ||
                    StringUtils.equalsIgnoreCase(getProfileTypeNameFromProfileSubItem(profileSubItem), "file_bundle")) {
                updateProfileItemState(profile, getProfileTypeNameFromProfileSubItem(profileSubItem), profileSubItem.getId(), null, false, true);
            }
        }
    }

    /**
     * A profile with sub-items is current. One without sub-items but with any of the four legacy
     * fields set is treated as old and deleted. One with neither is kept.
     */
    private boolean checkIfOldProfile(Profile profile) {
        if (profile.getProfileSubItems() != null && profile.getProfileSubItems().size() > 0) {
            return false;
        }

        return profile.getOtaItem() != null
                || profile.getRepositoryFileMetaDataList() != null
                || profile.getRemoteExecItemsList() != null
                || profile.getFilesBundleRepoItemList() != null;
    }

    /**
     * Does nothing until after_register_success is true. When the status differs from the last one
     * sent, it is posted, and lastSentProfileStatus is updated only if the post did not throw, so
     * a failed send is retried at the next check.
     */
    private void checkIfProfileStatusChangedAndUpdateIfNeeded() {
        boolean afterRegisterSuccess = ConfigManager.get().getBoolean("after_register_success", false);
        if (!afterRegisterSuccess) {
            log.debug("checkIfProfileStatusChangedAndUpdateIfNeeded: not registered yet, deferring profile status");
            return;
        }

        ProfileStatus profileStatus = getNewProfileStatusIfChanged();
        if (profileStatus != null) {
            try {
                RestClient.get().updateData(profileStatus, "/device2/updatedata/updateteprofilestatus", true);
                updateLastSentProfileStatus(profileStatus);
            } catch (Exception ee) {
                log.error("", ee);
            }
        }
    }

    /**
     * The map starts with the profile itself under "profile", which onPreUpdateCommandStatus reads
     * back.
     */
    private HashMap<String, Object> createProfileExecutionContext(Profile currentProfile) {
        HashMap<String, Object> profileExecutionContext = new HashMap<>();
        profileExecutionContext.put("profile", currentProfile);
        return profileExecutionContext;
    }

    /**
     * Runs the profile_success or profile_failed message once per terminal state. IN_PROGRESS
     * returns early, and the stored messageState stops the same state from running its message
     * again. A missing message item only skips the run, but the state is still recorded.
     */
    private void handleProfileMessage(Profile profile) {
        String profileState = getProfileState(profile);
        if (StringUtils.equalsIgnoreCase(profileState, "IN_PROGRESS")) {
            log.debug("handleProfileMessage: not done yet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
        // getMessageState is null before any message has run, so the first terminal state always
        // passes this check.
        if (StringUtils.equalsIgnoreCase(profileMetaData.getMessageState(), profileState)) {
            log.debug("handleProfileMessage: already handled and same state: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }

        // getProfileMessages must be non-null here; doPostProfile calls this method only after
        // hasProfileMessage has checked that.
        AdvancedMessagingItem successItem = profile.getProfileMessages().get("profile_success");
        AdvancedMessagingItem failedItem = profile.getProfileMessages().get("profile_failed");

        if (StringUtils.equalsIgnoreCase(profileState, "SUCCESS") && successItem != null) {
            log.debug("handleProfileMessage: SUCCESS: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            runProfileMessage(successItem);
        }

        if (StringUtils.equalsIgnoreCase(profileState, "FAILED") && failedItem != null) {
            log.debug("handleProfileMessage: FAILED: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            runProfileMessage(failedItem);
        }

        // Recorded after the runs, so a crash between the two lets the message run again.
        updateProfileMessageState(profileMetaData, profileState);
    }

    private void updateProfileMessageState(ProfileMetaData profileMetaData, String state) {
        try {
            profileMetaData.setMessageState(state);
            profilesDB.saveProfile(profileMetaData);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Counts state entries containing FAILED, SUCCESS or NO_CHANGES_REQUIRED and compares the
     * count with the number of sub-items. For example, 3 sub-items with POLICY_SUCCESS,
     * FILE_BUNDLE_FAILED and NO_CHANGES_REQUIRED gives FAILED. CONDITION_NOT_MET and START_ states
     * are not counted, so a profile holding one stays IN_PROGRESS. Returns null when the profile
     * is not held.
     */
    private String getProfileState(Profile profile) {
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
        if (profileMetaData == null) {
            return null;
        }
        final List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
        int total = profileSubItems != null ? profile.getProfileSubItems().size() : 0;
        int done = 0;
        boolean isSuccess = true;
        HashMap<String, ProfileStateItem> profileStates = profileMetaData.getStates();
        if (profileStates == null) {
            profileStates = new HashMap<>();
        }
        // States are keyed by type and id, so every stored entry is counted, whether or not it
        // matches a sub-item now in the profile.
        for (ProfileStateItem profileStateItem : profileStates.values()) {
            if (profileStateItem != null && StringUtils.containsIgnoreCase(profileStateItem.getState(), "FAILED")) {
                isSuccess = false;
                done++;
            }
            if (profileStateItem != null && (StringUtils.containsIgnoreCase(profileStateItem.getState(), "SUCCESS") ||
                    StringUtils.containsIgnoreCase(profileStateItem.getState(), "NO_CHANGES_REQUIRED"))) {
                done++;
            }
        }
        // A profile with no sub-items and no states gives 0 == 0, which is SUCCESS.
        if (done == total) {
            if (isSuccess) {
                return "SUCCESS";
            } else {
                return "FAILED";
            }
        } else {
            return "IN_PROGRESS";
        }
    }

    /**
     * Both keys are looked up in the same map that handleProfileMessage reads.
     */
    private boolean hasProfileMessage(Profile profile) {
        return profile.getProfileMessages() != null && (profile.getProfileMessages().containsKey("profile_success") ||
                profile.getProfileMessages().containsKey("profile_failed"));
    }

    /**
     * A null stopAfterExecution counts as false.
     */
    private boolean checkIfStopAfterExecution(Profile profile, ProfileSubItem profileSubItem) {
        Boolean shouldStop = profileSubItem.getStopAfterExecution();
        if (shouldStop == null) {
            return false;
        } else {
            return shouldStop;
        }
    }

    /**
     * Backoff since the last attempt: the wait is base × factor^attempts, capped at maxWaitTime.
     * With defaults (600000 ms, factor 2) and 3 attempts the wait is 4800000 ms (80 min); 8
     * attempts gives 153600000, capped to 86400000. No lastRunAttempt means no wait.
     */
    private boolean checkIsNeedToWaitSinceLastRun(ProfileStateItem profileStateItem, ProfileSubItem profileSubItem) {
        if (profileStateItem == null) {
            return false;
        }
        if (profileStateItem.getStateData() == null) {
            return false;
        }
        HashMap<String, Object> stateData = profileStateItem.getStateData();
        if (!stateData.containsKey("lastRunAttempt")) {
            return false;
        }
        // The value must be a boxed Long. Any other type throws ClassCastException, which
        // checkTooManyAttemptsOrTooSoon logs before treating the item as not too soon.
        long lastRunAttempt = (long) stateData.get("lastRunAttempt");
        long waitTimeBase = 10 * 60 * 1000; //10 minutes
        if (profileSubItem.getWaitTimeBase() != null) {
            waitTimeBase = profileSubItem.getWaitTimeBase().intValue();
        }
        float waitBackoffFactor = 2;
        if (profileSubItem.getWaitBackoffFactor() != null) {
            waitBackoffFactor = profileSubItem.getWaitBackoffFactor().floatValue();
        }
        // The power is cast to long before multiplying, so a fractional factor is truncated; for
        // example, factor 1.5 with 1 attempt multiplies by 1.
        long waitTimeSinceLastRun = waitTimeBase * (long) Math.pow(waitBackoffFactor, profileStateItem.getAttempts());
        Integer maxWaitTime = profileSubItem.getMaxWaitTime();
        if (maxWaitTime == null) {
            maxWaitTime = MAX_WAIT_TIME_DEFAULT; // 24 hours
        }
        // Capping keeps a high attempt count from growing the wait past maxWaitTime.
        if (waitTimeSinceLastRun > maxWaitTime) {
            waitTimeSinceLastRun = maxWaitTime;
        }
        // A clock set backwards gives a negative diff, which is below any wait, so the item counts
        // as too soon.
        long diff = System.currentTimeMillis() - lastRunAttempt;
        if (diff < waitTimeSinceLastRun) {
            log.debug("checkIsNeedToWaitSinceLastRun:  " + profileSubItem.toString() + " diff: " + diff  + " waitTimeSinceLastRun: " + waitTimeSinceLastRun);
            return true;
        }
        return false;
    }

    /**
     * Type name used as the state-key prefix and as the profilecommandtype header. OTAItemBase is
     * tested first; unknown repo item classes give null.
     */
    private String getProfileTypeNameFromProfileSubItem(ProfileSubItem profileSubItem) {
        if (profileSubItem.getRepoItem() instanceof OTAItemBase) {
            return "ota";
        }
        if (profileSubItem.getRepoItem() instanceof AppRepoItem) {
            return "package";
        }
        if (profileSubItem.getRepoItem() instanceof RemoteExecItem) {
            return "remote_exec";
        }
        if (profileSubItem.getRepoItem() instanceof FilesBundleRepoItem) {
            return "file_bundle";
        }
        if (profileSubItem.getRepoItem() instanceof PolicyRepoItem) {
            return "policy";
        }
        if (profileSubItem.getRepoItem() instanceof SettingsRepoItem) {
            return "settings";
        }
        return null;
    }

    /**
     * Stores the new active id when it changes. If the previously active profile owned the running
     * kiosk policy, the kiosk is stopped. An empty previous id stops nothing.
     */
    private void handleCurrentProfileChange(Profile profile) {
        try {
            Context context = Manager.get().appContext;
            String current_profile_version_and_id = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("current_profile_version_and_id", "");
            String profile_version_and_id = profile.getIdAndVersion();
            // An unchanged active id means nothing to switch, so the kiosk is left alone.
            if (!StringUtils.equalsIgnoreCase(current_profile_version_and_id, profile_version_and_id)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().
                        putString("current_profile_version_and_id", profile_version_and_id).commit();
                if (!StringUtils.isEmpty(current_profile_version_and_id)) {
                    ProfileMetaData profileMetaData = getProfileMetaData(current_profile_version_and_id);
                    if (profileMetaData != null && profileMetaData.getProfile() != null &&
                            isProfileWithCurrentActivePolicy(profileMetaData.getProfile())) {
                        try {
                            LauncherManager.get().stopKiosk();
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Chooses the path by execution type. Time-frame and scheduled profiles register their trigger
     * and also run now. Never profiles only raise the firmware flag unless the walk is on-demand.
     * First-register profiles stop once the first profile is done, and on-idle profiles run only
     * while the device is inactive. Immediate profiles and profiles without execution settings run
     * directly.
     */
    private void handleProfile(Profile profile, boolean isCondMet, HashMap<String, Object> profileExecutionContext) throws Exception {
        log.debug("handleProfile: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
        ProfileExecution profileExecution = profile.getProfileExecution();
        if (profileExecution != null) {
            // This branch does not return, so these profiles continue to handleProfileNow below.
            if (profileExecution.isTimeFrame() || profileExecution.isScheduledTime()) {
                log.debug("handleProfile: isTimeFrame=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                handleTimeFrameProfile(profile, profileExecution);
            } else if (profileExecution.isNever()) {
                // The onDemand flag comes from handleAllProfilesImpl when the walk was started by
                // the firmware-upgrade broadcast.
                boolean onDemand = false;
                if (profileExecutionContext.containsKey("onDemand")) {
                    onDemand = (boolean) profileExecutionContext.get("onDemand");
                }
                if (!onDemand) {
                    log.debug("handleProfile: isNever=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                    handleNeverExecutionProfile(profile, profileExecution, isCondMet);
                    return;
                } else {
                    log.debug("handleProfile: isNever=true onDemand=true, executing full profile: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                }
            } else if (profileExecution.isFirstRegister()) {
                log.debug("handleProfile: isFirstRegister=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                // is_first_profile_done is set by sync when nothing is added and after a
                // server-sync walk.
                final boolean isFirstProfileDone = isFirstProfileDone();
                if (isFirstProfileDone) {
                    log.debug("handleProfile: isFirstProfileDone=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                    return;
                } else {
                    log.debug("handleProfile: isFirstProfileDone=false: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                }
            } else if (profileExecution.isOnIdle()) {
                // This only gates regular walks; the dreaming receiver reaches these profiles
                // through handleIdleProfiles.
                boolean isInactive = SystemTools.checkIsInactive(Manager.get().appContext);
                if (!isInactive) {
                    log.debug("handleProfile: isOnIdle=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName() + " not idle");
                    return;
                }
                log.debug("handleProfile: isOnIdle=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName() + " idle");
            } else if (profileExecution.isImmediate()) {
                log.debug("handleProfile: isImmediate=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            }
        }
        // Reached by every type that did not return above, with the condition result computed by
        // the walk.
        handleProfileNow(profile, isCondMet, profileExecutionContext);
    }

    private boolean isFirstProfileDone() {
        Context context = Manager.get().appContext;
        final boolean isFirstProfileDone = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("is_first_profile_done", false);
        return isFirstProfileDone;

    }

    /**
     * Runs nothing itself. It sets the secured firmware-available flag to "true" when the profile
     * condition holds, at least one OTA sub-item's own condition holds, and any OTA item's version
     * is one OEMManager says to update to. The version check looks at every OTA item, not only the
     * one whose condition matched.
     */
    private void handleNeverExecutionProfile(Profile profile, ProfileExecution profileExecution, boolean isCondMet) throws RemoteException {
        if (!isCondMet) {
            log.debug("handleNeverExecutionProfile: !isConditionMet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        List<ProfileSubItem> profileSubItems = getProfileSubItemsByType(profile);
        boolean isAtLeastOneConditionMet = false;
        // Needs just one OTA sub-item whose own condition passes.
        for (ProfileSubItem profileSubItem : profileSubItems) {
            if (checkProfileCondition(profileSubItem.getProfileCondition())) {
                isAtLeastOneConditionMet = true;
                break;
            }
        }
        if (!isAtLeastOneConditionMet) {
            log.debug("handleNeverExecutionProfile: !isAtLeastOneConditionMet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        // Gets the OTA repo items again, without the sub-item conditions.
        List<OTAItemBase> repoItems = getRepoItems(profile, OTAItemBase.class);
        if (repoItems == null || repoItems.size() == 0) {
            log.debug("handleNeverExecutionProfile: repoItems == null && repoItems.size() == 0: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        // A failing version check is logged and the next item is tried.
        for (OTAItemBase otaItem : repoItems) {
            try {
                boolean shouldUpdate = OEMManager.get().shouldUpdateToThisOTA(otaItem.getVersion());
                if (shouldUpdate) {
                    log.debug("handleNeverExecutionProfile: shouldUpdateToThisOTA=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                    SCManagerClient.get().setSecured("com_uc_scmanager_firmware_available", "string", "true");
                    break;
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Keeps only sub-items whose repo item is an OTA item; returns an empty list for a null
     * profile or sub-item list.
     */
    private List<ProfileSubItem> getProfileSubItemsByType(Profile profile) {
        if (profile == null || profile.getProfileSubItems() == null) {
            return new ArrayList<>();
        }
        return profile.getProfileSubItems().stream().filter(subItem -> {
            Object repoItem = subItem.getRepoItem();
            if (repoItem instanceof OTAItemBase) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
    }

    /**
     * Gates in order: SCManager active (system process only), network or offline allowance, then
     * the condition. It then handles each sub-item in order, marking the last one. It stops early
     * on an ASYNC_BLOCKING package or on a stopAfterExecution item whose state already shows
     * SUCCESS. doPostProfile runs only when the loop reaches the end.
     */
    private void handleProfileNow(Profile profile, Boolean isCondMet, HashMap<String, Object> profileExecutionContext) throws Exception {
        // Outside the system process the SCManager state is not checked.
        if (ProcessTools.system && !SCManagerClient.get().active) {
            log.debug("scmanager not active, leaving");
            return;
        }
        // Offline profiles need either the global override or allow_offline in the profile.
        if (!Manager.get().isNetworkAvailable && !isAllowOfflineProfile(profile)) {
            log.debug("network not available, leaving");
            return;
        }

        // A null argument means the caller did not evaluate the condition, so it is evaluated
        // here.
        boolean isConditionMet = isCondMet == null ? checkConditions(profile) : isCondMet;
        if (!isConditionMet) {
            cleanProfileStats(profile);
            ifCurrentProfileStoppedBeingActiveStopKioskIfNeeded(profile);
            log.debug("handleProfileNow: isConditionMet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName() + " " + isConditionMet);
            return;
        }

        final List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
        if (profileSubItems == null) {
            log.debug("handleProfileNow: profileSubItems == null: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        // index is 1-based, so the last sub-item has index equal to the list size.
        int index = 0;
        for (ProfileSubItem profileSubItem : profileSubItems) {
            index++;
            try {
                // onPreUpdateCommandStatus reports the profile's result when the last sub-item's
                // command is EXECUTED.
                final boolean isLastSubItem = index == profileSubItems.size();
                profileExecutionContext.put("isLastSubItem", isLastSubItem);
                final boolean profileSubItemDone = handleProfileSubItem(profile, profileSubItem, profileExecutionContext);
                // The field is reset by each handleProfileSubItem call, so this sees only the
                // current item's package result.
                if (handleProfileSubItemResult != null && handleProfileSubItemResult == ProfileItemResult.ASYNC_BLOCKING) {
                    log.debug("handleProfileNow: ASYNC_BLOCKING package subitem, stopping profile loop: " + profile.getId());
                    return;
                }
                // Stops only when this item was dispatched and its state contains SUCCESS; the
                // remaining items wait for a later walk.
                if (profileSubItemDone && checkIfStopAfterExecution(profile, profileSubItem)) {
                    if (checkIsDoneAndSuccess(profile, getProfileTypeNameFromProfileSubItem(profileSubItem),
                            profileSubItem.getRepoItem().getRepositoryItemId())) {
                        log.debug("handleProfileNow: checkIfStopAfterExecution [TRUE]: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                        return;
                    }
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // Skipped on every early return above, so messages and app reporting follow only a full
        // pass.
        doPostProfile(profile, profileExecutionContext);
    }

    /**
     * For the active profile, or any multi profile, stops the kiosk when its own policy is the
     * running one. The active-profile preference is not cleared here.
     */
    private void ifCurrentProfileStoppedBeingActiveStopKioskIfNeeded(Profile profile) {
        try {
            Context context = Manager.get().appContext;
            String current_profile_version_and_id = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("current_profile_version_and_id", "");
            String profile_version_and_id = profile.getIdAndVersion();
            // Multi profiles are never stored as the active id, so they are matched by type
            // instead.
            if (StringUtils.equalsIgnoreCase(current_profile_version_and_id, profile_version_and_id)  || profile.isTypeOfAllowMultiProfile()) {
                if (isProfileWithCurrentActivePolicy(profile)) {
                    log.debug("the current profile is not active anymore, stopping kiosk " + profile.getId());
                    try {
                        LauncherManager.get().stopKiosk();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * The global always_allow_offline_profiles switch wins. Otherwise allow_offline in moreData
     * decides, and its value must be a Boolean for the cast.
     */
    private boolean isAllowOfflineProfile(Profile profile) {
        if (OEMManager.get().getPrefOrPropBool(Manager.get().appContext, "always_allow_offline_profiles", false))
            return true;
        // Without the key the profile is not allowed offline.
        if (profile != null && profile.getMoreData() != null && profile.getMoreData().containsKey("allow_offline"))
            return (boolean) profile.getMoreData().get("allow_offline");
        return false;
    }

    /**
     * Runs profile messages when defined. When a package was installed during this pass, app data
     * is sent from the executor after a 5-second pause.
     */
    private void doPostProfile(Profile profile, HashMap<String, Object> profileExecutionContext) {
        try {
            if (hasProfileMessage(profile)) {
                handleProfileMessage(profile);
            }
        } catch (Exception e) {
            log.error("handleProfileMessage", e);
        }
        try {
            // anyAppsInstalled is put into the context by handlePackage on a successful
            // synchronous install.
            if (profileExecutionContext.containsKey("anyAppsInstalled")) {
                Manager.get().threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            AppCommandHandler.get().sendAppsData(true, true, true);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * A sub-item's own persistent flag wins, including false over a persistent profile; without
     * one, the profile's flag decides.
     */
    private boolean isPersist(Profile profile, ProfileSubItem profileSubItem) {
        if (profileSubItem.getPersistent() != null) {
            return profileSubItem.getPersistent();
        } else if (profile.isPersistent()) {
            return true;
        }
        return false;
    }

    /**
     * True when any listed file is missing under destPath, joined with "/". Any exception, such as
     * a null file list, is logged and gives false, so the files count as present.
     */
    private boolean isFileNotExist(FilesBundleRepoItem filesBundleRepoItem) {
        try {
            String destPath = filesBundleRepoItem.getDestPath();
            for (String file : filesBundleRepoItem.getFiles()) {
                // The first missing file ends the check.
                final File f = new File(destPath + "/" + file);
                if (!f.exists()) {
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

        return false;
    }

    /**
     * Gates in order: any running OTA, attempt cap or backoff, the sub-item's condition, then
     * need-to-execute. It then dispatches by repo item type. It returns true when dispatched, even
     * if the handler threw, since that exception is only logged here. Attempts are counted by the
     * handlers' START_ state writes, not here.
     */
    private boolean handleProfileSubItem(Profile profile, ProfileSubItem profileSubItem, HashMap<String, Object> profileExecutionContext) {
        // Cleared first, so a return before the package handler leaves null and handleProfileNow
        // does not stop.
        handleProfileSubItemResult = null;

        // While any profile's OTA is in progress, no sub-item of any profile runs.
        if (isProfileOtaRunning()) {
            return false;
        }

        // Throttled items return false without any state write.
        if (checkTooManyAttemptsOrTooSoon(profile, getProfileTypeNameFromProfileSubItem(profileSubItem),
                profileSubItem.getRepoItem().getRepositoryItemId(), profileSubItem)) {
            return false;
        }
        final String profileType = getProfileTypeNameFromProfileSubItem(profileSubItem);
        final String profileItemId = profileSubItem.getRepoItem().getRepositoryItemId();
        // A failing sub-item condition records CONDITION_NOT_MET without adding an attempt.
        if (!checkProfileCondition(profileSubItem.getProfileCondition())) {
            log.debug("handleProfileSubItem: checkProfileCondition:  " + profileSubItem.toString() + " res: false");
            updateProfileItemState(profile, profileType, profileItemId,
                    "CONDITION_NOT_MET", false);
            return false;
        }
        // A negative check does not run the item. If it has no state yet, NO_CHANGES_REQUIRED is
        // recorded and success is reported, once.
        if (!checkIsNeedToBeExecuted(profile, profileSubItem, profileType, profileItemId, profileExecutionContext)) {
            log.debug("handleProfileSubItem: checkIsNeedToBeExecuted:  " + profileSubItem.toString() + " res: false");
            // After the first pass a state item exists, so the success report is not repeated.
            final ProfileStateItem profileStateItem = getProfileStateItem(profile, profileType, profileItemId);
            if (profileStateItem == null) {
                updateProfileItemState(profile, profileType, profileItemId,
                        "NO_CHANGES_REQUIRED", false);
                reportSuccess(profile, "No changes required", profileExecutionContext, profileType, profileItemId);
            }

            return false;
        }

        // The current sub-item is stored in the context so onPreUpdateCommandStatus can find which
        // item a command status belongs to.
        try {
            profileExecutionContext.put("currentProfileSubItem", profileSubItem);
            if (profileSubItem.getRepoItem() instanceof OTAItemBase) {
                handleOTAItem(profile, profileSubItem, profileExecutionContext);
            } else if (profileSubItem.getRepoItem() instanceof AppRepoItem) {
                handleProfileSubItemResult = handlePackage(profile, profileSubItem, profileExecutionContext);
            } else if (profileSubItem.getRepoItem() instanceof RemoteExecItem) {
                final RemoteExecItem remoteExecItem = (RemoteExecItem) profileSubItem.getRepoItem();
                handleRemoteExec(profile, remoteExecItem, profileExecutionContext);
            } else if (profileSubItem.getRepoItem() instanceof FilesBundleRepoItem) {
                final FilesBundleRepoItem filesBundleRepoItem = (FilesBundleRepoItem) profileSubItem.getRepoItem();
                handleFileBundle(profile, filesBundleRepoItem, profileExecutionContext);
            } else if (profileSubItem.getRepoItem() instanceof PolicyRepoItem) {
                final PolicyRepoItem policyRepoItem = (PolicyRepoItem) profileSubItem.getRepoItem();
                handlePolicyRepoItem(profile, profileSubItem, policyRepoItem, profileExecutionContext);
            } else if (profileSubItem.getRepoItem() instanceof SettingsRepoItem) {
                final SettingsRepoItem settingsRepoItem = (SettingsRepoItem) profileSubItem.getRepoItem();
                handleRemoteSettings(profile, settingsRepoItem, profileExecutionContext);
            }
        } catch (Exception e) {
            log.error("failed to handleProfileSubItem: " + profileSubItem.toString(), e);
        }
        // True means a handler was reached, not that the work succeeded.
        return true;
    }

    /**
     * True when any held profile has an OTA item whose state contains START_FW_UPDATE and was
     * written less than 36000000 ms (10 hours) ago. The key uses the sub-item id, while
     * handleOTAItem keys by repository item id, so this matches only where the two are equal.
     */
    private boolean isProfileOtaRunning() {
        List<Profile> profiles = getCurrentProfiles();
        for (Profile profile : profiles) {
            final List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
            if (profileSubItems == null) {
                continue;
            }
            for (ProfileSubItem profileSubItem : profileSubItems) {
                if (profileSubItem.getRepoItem() instanceof OTAItemBase) {
                    // Older states fall out of the window, so a lost completion unblocks after 10
                    // hours.
                    if (checkIfProfileItemStateIsRunning(profile, profileSubItem.getId(),
                            "ota", "START_FW_UPDATE", 10 * 60 * 60 * 1000)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Records START_FILE_BUNDLE and an attempt, then runs the command on this thread. A null
     * reportedFailure gives FILE_BUNDLE_SUCCESS and resets attempts; otherwise FILE_BUNDLE_FAILED.
     * A thrown exception gets the same bookkeeping and is then rethrown, so a throw with
     * reportedFailure still null is recorded as success.
     */
    private void handleFileBundle(Profile profile, FilesBundleRepoItem filesBundleRepoItem, HashMap<String, Object> profileExecutionContext) {
        updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "START_FILE_BUNDLE", true);

        CommandfilesBundle commandfilesBundle = new CommandfilesBundle();
        commandfilesBundle.setFilesBundleRepoItem(filesBundleRepoItem);

        Command cmd = new Command();
        cmd.setCommandData(commandfilesBundle);
        cmd.setId(profile.getId());

        // Headers tie the command back to this profile and repo item for status reporting.
        CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), cmd, profileExecutionContext);
        try {
            CommandsManager.get().notifyDoCommand(cmdAndDCmdId);
        } catch (Throwable ex) {
            // The result recorded depends only on whether the command reported a failure.
            if (cmdAndDCmdId.reportedFailure == null) {
                updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId());
            } else {
                updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_FAILED", false);
            }
            throw ex;
        }

        // Reached only when notifyDoCommand returned normally.
        if (cmdAndDCmdId.reportedFailure == null) {
            updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_SUCCESS", false);
            resetProfileItemStateAttempts(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId());
        } else {
            updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_FAILED", false);
        }
    }

    /**
     * Stamps the profile's idAndVersion into the policy's own properties, so the running kiosk
     * policy can be traced back to this profile. A JSON clone is sent in the command. The header
     * type is "cms" for URL policies and "policy" otherwise, but the state is always keyed
     * "policy" by policy id.
     */
    private void handlePolicyRepoItem(Profile profile, ProfileSubItem profileSubItem, PolicyRepoItem policyRepoItem, HashMap<String, Object> profileExecutionContext) throws IOException {
        Policy policy = ((PolicyRepoItem) profileSubItem.getRepoItem()).getPolicy();
        if (policy.getProperties() == null) {
            policy.setProperties(new HashMap<>());
        }
        // This changes the repo item's policy object itself, so the stamp is also saved with the
        // profile later.
        policy.getProperties().put("profileIdAndVersion", profile.getIdAndVersion());

        updateProfileItemState(profile, "policy", policy.getPolicyId(), "START_POLICY", true);
        CommandSendPolicy commandSendPolicy = new CommandSendPolicy();
        // The clone taken after the stamp carries the profileIdAndVersion property to the
        // launcher.
        commandSendPolicy.setPolicy((Policy) com.belrorel.agent.commons.tools.JsonTools.get().clone(policy));

        Command cmd = new Command();
        cmd.setCommandData(commandSendPolicy);
        cmd.setId(profile.getId());

        // The header type only marks URL policies as "cms"; state and bookkeeping below use
        // "policy".
        CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, policy.hasSubCatagory("PolicySubCatagoryURL") ? "cms" : "policy", policy.getPolicyId(), cmd, profileExecutionContext);
        try {
            CommandsManager.get().notifyDoCommand(cmdAndDCmdId);
        } catch (Throwable ex) {
            if (cmdAndDCmdId.reportedFailure == null) {
                updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "policy", policy.getPolicyId());
            } else {
                updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_FAILED", false);
            }
            throw ex;
        }

        if (cmdAndDCmdId.reportedFailure == null) {
            updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_SUCCESS", false);
            resetProfileItemStateAttempts(profile, "policy", policy.getPolicyId());
        } else {
            updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_FAILED", false);
        }
    }

    /**
     * Returns policyId + "_" + the stamped profileIdAndVersion of the launcher's current policy.
     * It returns null when the kiosk is off (unless resume_kiosk_after_boot is set), when there is
     * no current policy, or when the policy lacks the stamp.
     */
    private String getCurrentPolicyProfileIdAndVersion() {
        String currentPolicyProfileIdAndVersion = null;
        // resume_kiosk_after_boot lets a policy awaiting resume still count as current.
        if (LauncherManager.get().getIsKioskOn() || ConfigManager.get().getBoolean("resume_kiosk_after_boot", false)) {
            Policy p = LauncherManager.get().currPolicyData;
            if (p != null && p.getProperties() != null && p.getProperties().containsKey("profileIdAndVersion")) {
                String profileIdAndVersion = p.getProperties().get("profileIdAndVersion").toString();
                currentPolicyProfileIdAndVersion = p.getPolicyId() + "_" + profileIdAndVersion;
            }
        }
        return currentPolicyProfileIdAndVersion;
    }

    /**
     * Handles an app item. An async install still in flight is not dispatched again. Async mode
     * hands the install to the executor. Sync mode checks the transient cap under the profile
     * lock, installs on this thread, then records the outcome under the lock again. Every
     * Throwable is rethrown through rethrow$ without wrapping.
     */
    private ProfileItemResult handlePackage(Profile profile, ProfileSubItem profileSubItem, HashMap<String, Object> profileExecutionContext) throws IOException {
        try {
            AppRepoItem appRepoItem = (AppRepoItem) profileSubItem.getRepoItem();
            RepositoryFileMetaData fileMetaData = appRepoItem.getRepositoryFileMetaData();
            // The repository file metadata id is the item id used in this method's state keys and
            // command headers.
            String repositoryFileMetaDataID = fileMetaData.getRepositoryFileMetaDataID();

            // In-flight guard: if a previous async dispatch for this same op is still running,
            // don't double-fire. Blocking packages still gate the next item; non-blocking just continue.
            // Runs before attempt-accounting so a re-check of an in-flight async never bumps attempts.
            if (isPackageAsyncRunning(profile, repositoryFileMetaDataID, 1_800_000L)) {
                // While in flight, a blocking item holds up the rest of the profile; a
                // non-blocking one lets the loop go on.
                return isBlocking(profileSubItem) ? ProfileItemResult.ASYNC_BLOCKING : ProfileItemResult.DONE;
            }

            boolean asyncMode = StringUtils.equalsIgnoreCase(getProfilePackageInstallMode(profileSubItem), "async");
            if (asyncMode) {
                // Async mode: no consecutive-transient-cap enforcement here.
                if (checkIfProfileItemStateIsRunning(profile, repositoryFileMetaDataID, "package", "START_INSTALL", 1_800_000L)) {
                    // Returns DONE here even for a blocking item, unlike the in-flight guard
                    // above.
                    return ProfileItemResult.DONE; // already running, do nothing
                }
                // Writes START_INSTALL with an attempt, then QUEUED_DOWNLOAD before the worker
                // starts; both states are in PACKAGE_ASYNC_RUNNING_STATES, so the guard above sees
                // the install from now on.
                updateProfileItemState(profile, "package", repositoryFileMetaDataID, "START_INSTALL", true);
                CommandSendFile commandSendFile = new CommandSendFile();
                commandSendFile.setRepositoryFileMetaData(fileMetaData);
                Command cmd = new Command();
                cmd.setCommandData(commandSendFile);
                cmd.setId(profile.getId());
                String itemId = repositoryFileMetaDataID;
                // The completion of this command reaches PackageCompleteObserver on a thread
                // without the walk flag, which records the final state and walks again.
                CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, "package", itemId, cmd, profileExecutionContext);
                // Signal "about to dispatch" before the worker thread actually starts.
                updateProfileItemState(profile, "package", itemId, "QUEUED_DOWNLOAD", false);
                // Dispatch runs on threadExecutor, and an exception there records
                // AFTER_INSTALL_FAILED directly.
                Manager.get().threadExecutor.execute(() -> {
                    try {
                        CommandsManager.get().notifyDoCommand(cmdAndDCmdId);
                    } catch (Exception e) {
                        log.error("async handlePackage dispatch failed", e);
                        updateProfileItemState(profile, "package", itemId, "AFTER_INSTALL_FAILED", false);
                    }
                });
                // Blocking items stop the profile loop until completion; non-blocking ones
                // continue.
                return isBlocking(profileSubItem) ? ProfileItemResult.ASYNC_BLOCKING : ProfileItemResult.ASYNC_CONTINUE;
            }

            // Hold the per-profile monitor across the running-check and the state transition so
            // concurrent runs cannot race them. Release the monitor before the blocking install; the
            // consecutive-transient counter is updated inside the finally block after the monitor is reacquired.
            Object lock = profileLocks.computeIfAbsent(profile.getIdAndVersion(), k -> new Object());
            // The same per-profile monitor is taken by PackageCompleteObserver, so its final-state
            // write cannot interleave with this check-and-start.
            synchronized (lock) {
                // A sync START_INSTALL younger than 1800000 ms (30 min) means another thread is
                // installing.
                if (checkIfProfileItemStateIsRunning(profile, repositoryFileMetaDataID, "package", "START_INSTALL", 1_800_000L))
                    return ProfileItemResult.DONE; // already running, do nothing

                // Stop retrying an app that has failed with a transient error too many times in a row;
                // past the cap only a bounded number of post-cap retries is allowed.
                ProfileStateItem preCheckStateItem = getProfileStateItem(profile, "package", repositoryFileMetaDataID);
                // Read under the lock, so the cap decision and the START_INSTALL write below are
                // taken together.
                int preCheckTransient = getConsecutiveTransientFailures(preCheckStateItem);
                // 10 is the consecutive-transient cap, the same value
                // checkTooManyAttemptsOrTooSoon and the bookkeeping below compare with.
                if (preCheckTransient >= 10) {
                    // Three post-cap attempts are allowed per cap cycle; the count is reset by
                    // recordCapReached and cleared by clearTransientCapState.
                    int postCapAttempts = getPostCapAttempts(preCheckStateItem);
                    // Reaching here with the budget spent means the gate in
                    // checkTooManyAttemptsOrTooSoon was not applied on this path.
                    if (postCapAttempts >= POST_CAP_MAX_ATTEMPTS) {
                        // The post-cap budget is already exhausted: abort instead of installing again.
                        log.warn("handlePackage: post-cap budget exhausted (postCap=" + postCapAttempts + ">=" + POST_CAP_MAX_ATTEMPTS
                                + ") for " + profile.getId() + " " + repositoryFileMetaDataID
                                + " — aborting (concurrent path bypassed checkTooManyAttemptsOrTooSoon?)");
                        return ProfileItemResult.DONE; // short-circuit
                    }
                    // Persist the consumed slot first, then install, so a hung or killed install
                    // cannot leave the budget unchanged and loop past the cap.
                    int nextPostCapAttempt = postCapAttempts + 1;
                    // The slot is saved before the install starts, so a crash mid-install still
                    // uses up the slot.
                    if (!recordPostCapAttempt(profile, "package", repositoryFileMetaDataID, nextPostCapAttempt)) {
                        // Persisting the slot failed: don't install, so the budget stays honest.
                        log.warn("POST_CAP_RETRY blocked: failed to persist slot consumption for " + profile.getId() + " " + repositoryFileMetaDataID
                                + " — aborting attempt to keep budget honest");
                        return ProfileItemResult.DONE;
                    }
                    log.warn("POST_CAP_RETRY: attempt " + nextPostCapAttempt + "/" + POST_CAP_MAX_ATTEMPTS + " " + profile.getId() + " " + repositoryFileMetaDataID);
                }

                // Adds an attempt and stamps lastRunAttempt, which the backoff and max-attempt
                // checks read next time.
                updateProfileItemState(profile, "package", repositoryFileMetaDataID, "START_INSTALL", true);
            }

            // A bare Command carries only headers; the installer receives the metadata separately.
            CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, "package", repositoryFileMetaDataID, new Command(), profileExecutionContext);
            // Stays false unless the install call returns true, so any exit without a result is
            // bookkept as FAILED.
            boolean handleRepositoryFileMetaDataFromSync = false;
            boolean transientInstallError = false;
            try {
                // The pre and post hooks bracket the install. The post hook runs in finally and
                // its failure is only logged.
                FilesCommandHandler.get().preInstallPackageWithResult(FilesCommandHandler.get().shouldDisablePlayProtectScan(fileMetaData));
                try {
                    // True means the package was installed.
                    handleRepositoryFileMetaDataFromSync = FilesCommandHandler.get().handleRepositoryFileMetaDataFromSync(
                            fileMetaData, profile.getId(), profileExecutionContext, cmdAndDCmdId);
                } catch (DownloadFailedException e) {
                    // Transient infra issue (download) — don't count toward the attempt cap.
                    transientInstallError = true;
                    // A download failure leaves transientInstallError true, so the bookkeeping
                    // below gives the attempt back and counts toward the cap instead.
                    log.warn("transient install error for package " + repositoryFileMetaDataID + ", will not count this attempt", e);
                } catch (RuntimeException e) {
                    // The exception still passes through the outer finally, which records
                    // AFTER_INSTALL_FAILED and clears the cap state as for a non-transient
                    // failure.
                    log.error("unexpected runtime error during install of " + repositoryFileMetaDataID, e);
                    throw e; // unexpected — let caller see it
                } catch (Exception e) {
                    log.error("install error for package " + repositoryFileMetaDataID, e);
                } finally {
                    try {
                        // Runs even when the install threw, including a RuntimeException on its
                        // way out.
                        FilesCommandHandler.get().postInstallPackageWithResult();
                    } catch (Exception e) {
                        log.error("postInstallPackageWithResult failed for package " + repositoryFileMetaDataID, e);
                    }
                }
            } finally {
                try {
                    // The result message becomes the state suffix, AFTER_INSTALL_SUCCESS or
                    // AFTER_INSTALL_FAILED.
                    String appInstallResultsMsg = handleRepositoryFileMetaDataFromSync ? "SUCCESS" : "FAILED";
                    // Bookkeeping runs under the same monitor as the pre-check, so a concurrent
                    // pass sees a consistent count.
                    synchronized (lock) {
                        // Success resets attempts and clears all cap fields, so a later failure
                        // starts from zero.
                        if (StringUtils.containsIgnoreCase(appInstallResultsMsg, "SUCCESS")) {
                            profileExecutionContext.put("anyAppsInstalled", true);
                            // Guard against a state item that no longer exists.
                            if (getProfileStateItem(profile, "package", repositoryFileMetaDataID) != null) {
                                // The state item may have vanished if the profile was removed
                                // during the install.
                                resetProfileItemStateAttempts(profile, "package", repositoryFileMetaDataID);
                            }
                            // Success closes the post-cap slot-consumption phase, so the next cycle starts freshly.
                            clearTransientCapState(profile, "package", repositoryFileMetaDataID);
                        } else if (transientInstallError) {
                            // Transient (download) failure — don't count toward the retry cap.
                            ProfileStateItem psi = getProfileStateItem(profile, "package", repositoryFileMetaDataID);
                            // The transient path gives back the attempt START_INSTALL added; for
                            // example, 3 attempts becomes 2, and 0 stays 0.
                            if (psi != null) {
                                int prev = psi.getAttempts();
                                // decideNewAttemptsAfterInstall with success=false and
                                // transient=true returns prev-1 when prev>0.
                                int before = decideNewAttemptsAfterInstall(prev, false, true);
                                if (before != prev) setProfileItemStateAttempts(profile, "package", repositoryFileMetaDataID, before);
                            }
                            // psi may be null here; the reader then gives 0 and the setter does
                            // nothing.
                            int prevCount = getConsecutiveTransientFailures(psi);
                            int newCount = decideNewConsecutiveTransientAfterInstall(prevCount, false, true);
                            setConsecutiveTransientFailures(profile, "package", repositoryFileMetaDataID, newCount);
                            // True only on the call that moves the count from 9 to 10, so the cap
                            // stamp and report happen once per cycle.
                            if (isCapJustReached(prevCount, newCount, 10)) {
                                recordCapReached(profile, "package", repositoryFileMetaDataID); // start the post-cap retry budget
                                log.error("TRANSIENT_CAP_REACHED: package " + repositoryFileMetaDataID + " in profile " + profile.getId()
                                        + " gave up after " + newCount + " consecutive transient failures (~"
                                        + (newCount * 10) + " min of retries) — entering bounded post-cap retry mode ("
                                        + POST_CAP_MAX_ATTEMPTS + " attempts over ~" + (POST_CAP_SCHEDULE_MS[POST_CAP_SCHEDULE_MS.length - 1] / (3600L * 1000)) + "h)");
                                // Report a final-state INSTALL_FAILED progress event for this package.
                                try {
                                    // The extra map tells the progress listener why the install is
                                    // final.
                                    HashMap<String, Object> extra = new HashMap<>();
                                    extra.put("reason", "consecutive_transient_cap");
                                    extra.put("count", newCount);
                                    OEMManager.get().installProgress("INSTALL_FAILED", repositoryFileMetaDataID, repositoryFileMetaDataID, extra);
                                } catch (Exception portalEx) {
                                    log.error("installProgress for TRANSIENT_CAP_REACHED failed", portalEx);
                                }
                            }
                        } else {
                            // Non-transient failure: reset the consecutive-transient counter, since the cap
                            // only exists to suppress transient failures.
                            clearTransientCapState(profile, "package", repositoryFileMetaDataID);
                        }
                        // Written for every outcome, so transient failures also end with
                        // AFTER_INSTALL_FAILED.
                        updateProfileItemState(profile, "package", repositoryFileMetaDataID, "AFTER_INSTALL_" + appInstallResultsMsg, false);
                    }
                } catch (Exception cleanupEx) {
                    // If anything in the success/failure bookkeeping threw, don't let it swallow the in-flight
                    // exception from the try block. Log and let whichever exception is currently propagating win.
                    log.error("handlePackage finally cleanup failed for " + repositoryFileMetaDataID + " (original exception, if any, still propagates)", cleanupEx);
                }
            }
            // A sync install has finished by now, so the profile loop may continue.
            return ProfileItemResult.DONE;
        } catch (Throwable thrown) {
            // Every Throwable from the body reaches rethrow$, so this throw statement is never
            // itself executed.
            throw rethrow$(thrown);
        }
    }

    /**
     * Rethrows any Throwable unchanged. The cast to the type parameter is erased at runtime, so
     * checked exceptions pass without being declared or wrapped. The RuntimeException return type
     * lets callers write throw rethrow$(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T { throw (T) t; }

    /**
     * True when the item's state is one of the async running states and was written no more than
     * maxRunTime ago. An older state counts as expired, so a lost completion stops blocking after
     * that window.
     */
    private boolean isPackageAsyncRunning(Profile profile, String packageName, long maxRunTime) {
        ProfileStateItem profileStateItem = getProfileStateItem(profile, "package", packageName);
        if (profileStateItem != null && PACKAGE_ASYNC_RUNNING_STATES.contains(profileStateItem.getState())) {
            long timeFromLastState = System.currentTimeMillis() - profileStateItem.getTimeStamp();
            // The timestamp is that of the last state write, so each new in-flight state restarts
            // the window.
            if (timeFromLastState > maxRunTime) {
                log.debug("package " + packageName + " async state " + profileStateItem.getState() + " expired after " + timeFromLastState/1000 + "s");
                return false;
            } else {
                log.debug("package " + packageName + " is async running in state " + profileStateItem.getState() + " for " + timeFromLastState/1000 + "s");
                return true;
            }
        }
        return false;
    }

    /**
     * Blocking unless the sub-item's "blocking" property says otherwise. A Boolean is used as is;
     * other values go through parseBoolean, so only "true" in any case counts. A failure to read
     * the value counts as blocking.
     */
    private boolean isBlocking(ProfileSubItem profilePackage) {
        // Items are blocking unless the server sends a "blocking" property saying otherwise
        if (profilePackage.getProperties() != null && profilePackage.getProperties().containsKey("blocking")) {
            // A null value makes toString throw, which the catch below turns into blocking.
            try {
                Object object = profilePackage.getProperties().get("blocking");
                if (object instanceof Boolean) {
                    return (boolean)object;
                } else {
                    // Strings such as "yes" parse as false.
                    return Boolean.parseBoolean(object.toString());
                }
            } catch (Exception e) {
                log.error("isBlocking parse error", e);
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * The sub-item's packageInstallMode property wins; otherwise the profile_package_install_mode
     * setting, default "sync". Only "async" in any case selects async mode.
     */
    private String getProfilePackageInstallMode(ProfileSubItem profilePackage) {
        if (profilePackage.getProperties() != null && profilePackage.getProperties().containsKey("packageInstallMode")) {
            // A non-String property value makes this cast throw.
            return (String) profilePackage.getProperties().get("packageInstallMode");
        } else {
            return ConfigManager.get().getString("profile_package_install_mode", "sync");
        }
    }

    /**
     * True when the state contains the given marker, compared case-insensitively, and was written
     * no more than maxRunTime ago. For example, START_FW_UPDATE 11 hours old with a 10-hour window
     * gives false. The log says "resetting", but the state is left unchanged; the caller's next
     * write replaces it.
     */
    private boolean checkIfProfileItemStateIsRunning(Profile profile, String itemId, String profileitemName, String runningStateIdentifier, long maxRunTime) {
        ProfileStateItem profileStateItem = getProfileStateItem(profile, profileitemName, itemId);
        // A substring match, so a state such as START_INSTALL matches the marker START_INSTALL.
        if (profileStateItem != null && StringUtils.containsIgnoreCase(profileStateItem.getState(), runningStateIdentifier)) {
            long timeFromLastState = System.currentTimeMillis() - profileStateItem.getTimeStamp();
            // Past the window the method returns false without writing anything.
            if (timeFromLastState > maxRunTime) {
                log.debug(profileitemName + " " + itemId + " is running for more than " + maxRunTime/1000 + " seconds, resetting state " + timeFromLastState/1000 + " seconds");
            } else {
                log.debug("handleProfileNow: " + profileitemName + " is now running for : " + timeFromLastState/1000 + " seconds " + profile.getId() + " " + itemId + " " + profileStateItem);
                return true;
            }
        }
        return false;
    }

    /**
     * Records START_FW_UPDATE with an attempt, which blocks every sub-item until the completion
     * observer writes AFTER_INSTALL_* or 10 hours pass. Dispatch exceptions are only logged.
     */
    private void handleOTAItem(Profile profile, ProfileSubItem profileItem, HashMap<String, Object> profileExecutionContext) {
        OTAItemBase otaItemBase = (OTAItemBase) profileItem.getRepoItem();
        // Written before dispatch, so a failed dispatch still leaves the OTA counted as running.
        updateProfileItemState(profile, "ota", otaItemBase.getRepositoryItemId(), "START_FW_UPDATE", true);
        try {
            CommandAndDeviceCommandId otaCommandAndDeviceCommandId = createCommandAndDeviceCommandIdForOTA(profile, otaItemBase, profileExecutionContext);
            CommandsManager.get().notifyDoCommand(otaCommandAndDeviceCommandId);
        } catch (Exception e) {
            log.error("handleProfileNow", e);
        }
    }

    /**
     * Puts the matching OTA command data in a new command; an OTAItemBase of any other subclass
     * leaves the data unset. The headers match getCommandAndDeviceCommandId plus versionCode, and
     * the device command id is the profile id.
     */
    private CommandAndDeviceCommandId createCommandAndDeviceCommandIdForOTA(Profile profile, OTAItemBase otaItemBase, HashMap<String, Object> profileExecutionContext) {
        Command command = new Command();

        // OTAUpdateEngineItem is tested before OTAItem.
        if (otaItemBase instanceof OTAUpdateEngineItem) {
            CommandOTAUpdateEngine commandData = new CommandOTAUpdateEngine();
            commandData.setOtaUpdateEngineItem((OTAUpdateEngineItem) otaItemBase);
            command.setCommandData(commandData);
        } else if (otaItemBase instanceof OTAItem){
            CommandSendOTAItem commandData = new CommandSendOTAItem();
            commandData.setOtaItem((OTAItem) otaItemBase);
            command.setCommandData(commandData);
        }

        // OtaCompleteObserver rebuilds the lookup key from this id and the profileVersion header.
        CommandAndDeviceCommandId otaCommandAndDeviceCommandId = new CommandAndDeviceCommandId(command, profile.getId());
        otaCommandAndDeviceCommandId.headers = new HashMap<>();
        otaCommandAndDeviceCommandId.headers.put("profilecommandtype", "ota");
        otaCommandAndDeviceCommandId.headers.put("repo_id", otaItemBase.getRepositoryItemId());
        otaCommandAndDeviceCommandId.headers.put("versionCode", otaItemBase.getVersion());
        otaCommandAndDeviceCommandId.headers.put("profileVersion", profile.getVersion().toString());
        otaCommandAndDeviceCommandId.headers.put("ct", "profile");
        otaCommandAndDeviceCommandId.addInternalObjProp("profileExecutionContext", profileExecutionContext);
        return otaCommandAndDeviceCommandId;
    }

    /**
     * Marks keyIdentifier as "true" in the item's stateData and saves the profile. A null state
     * item is only logged, so nothing is stored and the failure may be reported again.
     */
    private void updateAlreadyReportedFailure(Profile profile, ProfileStateItem profileStateItem, String keyIdentifier) {
        try {
            if (profileStateItem == null) {
                log.error("updateAlreadyReportedFailure: profileStateItem == null");
                return;
            }

            if (profileStateItem.getStateData() == null) {
                profileStateItem.setStateData(new HashMap<>());
            }

            // Only the key's presence matters to isAlreadyReportedFailure; the value is not read.
            profileStateItem.getStateData().put(keyIdentifier, "true");
            try {
                // The key is built from id and version rather than getIdAndVersion().
                ProfileMetaData profileMetaData = getProfileMetaData(profile.getId() + "_" + profile.getVersion());
                profilesDB.saveProfile(profileMetaData);
            } catch (Exception e) {
                log.error("resetProfileItemStateAttempts", e);
            }
        } catch (Exception e) {
            log.error("updateAlreadyReportedFailure", e);
        }
    }

    /**
     * True when the key is present in stateData. An exception counts as already reported, which
     * suppresses a report.
     */
    private boolean isAlreadyReportedFailure(ProfileStateItem profileStateItem, String keyIdentifier) {
        if (profileStateItem == null) {
            return false;
        }

        try {
            if (profileStateItem.getStateData() == null) {
                return false;
            }
            return profileStateItem.getStateData().containsKey(keyIdentifier);
        } catch (Exception e) {
            log.error("isAlreadyReportedFailure", e);
            // Returning true on error keeps a failing check from reporting on every pass.
            return true;
        }
    }

    /**
     * Records START_REMOTE_EXEC with an attempt and runs the command on this thread. The finally
     * block records REMOTE_EXEC_SUCCESS, with attempts reset, or REMOTE_EXEC_FAILED, based on
     * reportedFailure, even when the command throws; the exception then reaches
     * handleProfileSubItem, which logs it.
     */
    private void handleRemoteExec(Profile profile, RemoteExecItem remoteExecItem, HashMap<String, Object> profileExecutionContext) {
        log.debug("handleProfileNow, handling: remoteExec: " + profile.getId() + " " + remoteExecItem.getRepositoryItemId());

        updateProfileItemState(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), "START_REMOTE_EXEC", true);

        CommandRemoteExec commandData = new CommandRemoteExec();
        commandData.setRemoteExecItem(remoteExecItem);

        Command cmd = new Command();
        cmd.setCommandData(commandData);
        cmd.setId(profile.getId());

        CommandAndDeviceCommandId remoteExecCommandAndDeviceCommandId = getCommandAndDeviceCommandId(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), cmd, profileExecutionContext);
        // No catch here, so an exception is recorded by finally and then propagates.
        try {
            CommandsManager.get().notifyDoCommand(remoteExecCommandAndDeviceCommandId);
        } finally {
            // A null reportedFailure counts as success, including after an exception.
            if (remoteExecCommandAndDeviceCommandId.reportedFailure == null) {
                updateProfileItemState(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), "REMOTE_EXEC_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "remote_exec", remoteExecItem.getRepositoryItemId());
            } else {
                updateProfileItemState(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), "REMOTE_EXEC_FAILED", false);
            }
        }
    }

    /**
     * Sends one settings bundle as a single-element list. State is keyed by the bundle id. A
     * sub-item without a bundle returns before any state write.
     */
    private void handleRemoteSettings(Profile profile, SettingsRepoItem settingsItem, HashMap<String, Object> profileExecutionContext) {
        RemoteSettingsBundle remoteSettingsBundle = settingsItem.getRemoteSettingsBundle();
        // Returning here leaves the state unchanged, so the item is checked again on each pass.
        if (remoteSettingsBundle == null) {
            log.debug("failed to get settings item");
            return;
        }

        log.debug("handleProfileNow, handling: settings: " + profile.getId() + " " + remoteSettingsBundle.getSettingsBundleId());

        // The attempt is added before dispatch, so a crash still counts the attempt.
        updateProfileItemState(profile, "settings", remoteSettingsBundle.getSettingsBundleId(), "START_SETTINGS", true);

        List<RemoteSettingsBundle> remotesettingsBundleList = new ArrayList<>();
        remotesettingsBundleList.add(remoteSettingsBundle);
        CommandRemoteSettings remotesettingsCommand = new CommandRemoteSettings();
        remotesettingsCommand.setRemoteSettingsBundles(remotesettingsBundleList);

        Command cmd = new Command();
        cmd.setCommandData(remotesettingsCommand);
        cmd.setId(profile.getId());

        CommandAndDeviceCommandId remotesettingsCommandAndDeviceCommandId = getCommandAndDeviceCommandId(profile, "settings", remoteSettingsBundle.getSettingsBundleId(), cmd, profileExecutionContext);
        try {
            CommandsManager.get().notifyDoCommand(remotesettingsCommandAndDeviceCommandId);
        } finally {
            if (remotesettingsCommandAndDeviceCommandId.reportedFailure == null) {
                updateProfileItemState(profile, "settings", remoteSettingsBundle.getSettingsBundleId(), "SETTINGS_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "settings", remoteSettingsBundle.getSettingsBundleId());
            } else {
                updateProfileItemState(profile, "settings", remoteSettingsBundle.getSettingsBundleId(), "SETTINGS_FAILED", false);
            }
        }
    }

    /**
     * Evaluates the profile's condition and caches the result on the condition object.
     */
    private boolean checkConditions(Profile profile){
        ProfileCondition condition = profile.getProfileCondition();

        // A profile without a condition counts as met.
        boolean resultCondition = checkProfileCondition(condition);
        // The result is kept on the condition object, when there is one, as well as returned.
        if (condition != null) condition.conditionResultTempHolder = resultCondition;

        return resultCondition;
    }


    /**
     * AND over the condition items: the first failing item returns false. A null condition or item
     * list gives true, an item of unknown type is ignored, and an item whose check throws is
     * logged and skipped, so it counts as met. Types are matched by substring in the listed order,
     * so a type containing an earlier keyword such as MODEL takes that branch.
     */
    public boolean checkProfileCondition(ProfileCondition condition) {
        // A missing condition means the profile applies everywhere.
        if (condition == null) {
            return true;
        }
        List<ProfileConditionItem> conditions = condition.getProfileConditionItems();
        if (conditions != null) {
            // Items run in list order, and the first failing item decides the result.
            for (ProfileConditionItem profileConditionItem : conditions) {
                try {
                    // A null type matches no branch and the item is ignored.
                    String typeName = profileConditionItem.getType();
                    if (StringUtils.containsIgnoreCase(typeName, "SYSTEM_PROPERTY")) {
                        if (!checkSystemPropertyCondition(profileConditionItem)) {
                            return false;
                        }

                    } else if (StringUtils.containsIgnoreCase(typeName, "MODEL")) {
                        if(!checkModelCondition(profileConditionItem))
                            return false;

                    } else if (StringUtils.containsIgnoreCase(typeName, "TAG")) {
                        if(!checkTagCondition(profileConditionItem))
                            return false;

                    } else if (StringUtils.containsIgnoreCase(typeName, "SERIAL")) {
                        if(!checkSerialCondition(profileConditionItem))
                            return false;

                    } else if (StringUtils.containsIgnoreCase(typeName, "APP_VERSION")) {
                        if(!checkAppCondition(profileConditionItem))
                            return false;

                    } else if (StringUtils.containsIgnoreCase(typeName, "FIRST_RUN")) {
                        // Met only until is_first_profile_done is set.
                        if(isFirstProfileDone())
                        {
                            log.debug("condition not met: PROFILE_CONDITION_TYPE_FIRST_RUN");
                            return false;
                        } else {
                            log.debug("condition met: PROFILE_CONDITION_TYPE_FIRST_RUN");
                        }
                    } else if(StringUtils.containsIgnoreCase(typeName, "PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_SECURE")) {
                        if (!checkAndroidSettingCondition(profileConditionItem, "secure"))
                            return false;
                    } else if(StringUtils.containsIgnoreCase(typeName, "PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_GLOBAL")) {
                        if (!checkAndroidSettingCondition(profileConditionItem, "global"))
                            return false;
                    } else if(StringUtils.containsIgnoreCase(typeName, "PROFILE_CONDITION_TYPE_ANDROID_SETTINGS_SYSTEM")) {
                        if (!checkAndroidSettingCondition(profileConditionItem, "system"))
                            return false;
                    } else if(StringUtils.containsIgnoreCase(typeName, "PROFILE_CONDITION_TYPE_USER_TYPE")) {
                        if (!checkUserType(profileConditionItem))
                            return false;
                    } else if(StringUtils.containsIgnoreCase(typeName, "PROFILE_CONDITION_TYPE_USER_NAME")) {
                        if (!checkUserName(profileConditionItem))
                            return false;
                    } else if (StringUtils.containsIgnoreCase(typeName, "PROFILE_CONDITION_TYPE_SCHEDULE_EXECUTION")) {
                        if (!checkScheduleExecution(profileConditionItem))
                            return false;
                    }


                } catch (Exception e) {
                    // The exception is swallowed per item, so a check that throws does not block
                    // the profile.
                    log.error("checkConditions", e);
                }
            }
        }

        return true;
    }

    /**
     * Evaluates the schedule against the current local time.
     */
    private boolean checkScheduleExecution(ProfileConditionItem profileConditionItem) {
        try {
            // A null props map or malformed content gives false through the static wrappers.
            return checkScheduleExecution(profileConditionItem.getProps(), Calendar.getInstance());
        } catch (Exception e) {
            log.error("checkScheduleWindow: failed to get value from profileConditionItem, reason: ", e);
        }

        return false;
    }

    /**
     * Public entry point for schedule-condition evaluation. Any unexpected exception is
     * logged and treated as a non-match.
     */
    public static boolean checkScheduleExecution(HashMap<String, Object> props, Calendar cal) {
        try {
            return checkScheduleExecutionInner(props, cal);
        } catch (Exception e) {
            log.error("checkScheduleWindow: failed to evaluate schedule condition, props: " + props, e);
            return false;
        }
    }

    /**
     * Requires rangeTime, rangeDate and a non-empty daysOfWeek. In the post-midnight portion
     * of an overnight window the day-of-week and date-range checks use the previous day;
     * the time-of-day check always uses 'cal' itself.
     */
    private static boolean checkScheduleExecutionInner(HashMap<String, Object> props, Calendar cal) {
        // A window lacking any required part, or with an empty day list, is rejected outright.
        if (props == null || !(props.get("rangeTime") instanceof HashMap)
                || !(props.get("rangeDate") instanceof HashMap)
                || !(props.get("daysOfWeek") instanceof List) || ((List)props.get("daysOfWeek")).isEmpty()) {
            log.error("checkScheduleWindow: incomplete schedule condition, never matches: " + props);
            return false;
        }

        // Example: window 2200-0600, days {Friday}, at Saturday 01:30. The post-midnight test
        // holds (2200 > 600 and 130 < 600), so the day is anchored to Friday, the day check passes
        // and the time check matches 130 < 600.
        Calendar dayAnchor = (Calendar) cal.clone();
        // Only the day and date checks use the anchor; the time check keeps cal.
        if (inPostMidnightPortion(props, cal)) {
            log.debug("checkScheduleWindow: post-midnight portion of an overnight window - anchoring day checks to the previous day");
            dayAnchor.add(Calendar.DAY_OF_MONTH, -1);
        }

        // Conditions are evaluated left to right, and evaluation stops at the first one that
        // fails.
        return inRangeDate(props, dayAnchor) && onAllowedDaysOfWeek(props, dayAnchor) && inRangeTime(props, cal);
    }

    /**
     * Times are HHMM integers; for example 1260 fails (60 minutes) and 2400 fails (above 2359).
     */
    static boolean isValidHHMM(int t) {
        return t >= 0 && t <= 2359 && (t % 100) < 60;
    }

    /**
     * Whether 'cal' is in the post-midnight ([00:00, endTime)) portion of an overnight window.
     */
    public static boolean inPostMidnightPortion(HashMap<String, Object> props, Calendar cal) {
        // Values are not validated here; inRangeTime rejects invalid ones.
        if (props == null || !props.containsKey("rangeTime")) return false;
        HashMap<String, Integer> rangeTime = (HashMap)props.get("rangeTime");
        if (rangeTime == null || rangeTime.get("start") == null || rangeTime.get("end") == null) return false;

        int startTime = rangeTime.get("start");
        int endTime = rangeTime.get("end");
        int currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);

        // Example: start 2200, end 600. At 00:45 (45) this is true; at 23:00 (2300) it is false.
        return startTime > endTime && currentTime < endTime;
    }

    /**
     * Start is required and must be a valid HHMM. With no end key, the window runs from start to
     * midnight. An end key with a null value never matches. Start greater than end is an overnight
     * window. Start equal to end is a normal window that never matches.
     */
    static boolean inRangeTime(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("rangeTime")) return false;

        HashMap<String, Integer> rangeTime = (HashMap)props.get("rangeTime");
        if (rangeTime == null || rangeTime.get("start") == null) {
            log.error("checkScheduleWindow: rangeTime missing or has no start, never matches: " + rangeTime);
            return false;
        }

        // The values must be Integers; another numeric type throws on unboxing, and the outer
        // wrapper turns that into false.
        int startTime = rangeTime.get("start");
        int currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);
        boolean overnightMatch = false;

        // Start is validated before the end cases, so an invalid start fails even without an end.
        if (!isValidHHMM(startTime)) {
            log.error("checkScheduleWindow: invalid start time " + startTime + ", never matches");
            return false;
        }

        // A present but null end is rejected separately from a missing end, which stays
        // open-ended.
        if (rangeTime.containsKey("end") && rangeTime.get("end") == null) {
            // Key present with a null value: never matches
            log.error("checkScheduleWindow: rangeTime has null end, never matches: " + rangeTime);
            return false;
        } else if (!rangeTime.containsKey("end")) {
            log.debug("checkScheduleWindow: Current time: {}, startTime: {}, endTime: {}",
                    currentTime, startTime, "not exist");
            // Open-ended: from start until 2359 on the same day.
            if (currentTime >= startTime) {
                log.debug("Current time is after or equal to the start time");
                return true;
            } else {
                log.debug("Current time is before the start time");
                return false;
            }
        } else { // contains end
            // End is exclusive in both window forms.
            int endTime = rangeTime.get("end");
            if (!isValidHHMM(endTime)) {
                log.error("checkScheduleWindow: invalid end time " + endTime + ", never matches");
                return false;
            }
            log.debug("checkScheduleWindow: Current time: {}, startTime: {}, endTime: {}", currentTime, startTime, endTime);

            // Example: 2200-0600 matches at 2300 and at 0100, but not at 1200.
            overnightMatch = startTime > endTime;
            if (overnightMatch) {
                // Overnight window: Current time is between startTime and 24:00 OR between 00:00 and endTime
                if (currentTime >= startTime || currentTime < endTime) {
                    log.info("checkScheduleWindow: overnight window {}-{} MATCHED at {}", startTime, endTime, currentTime);
                    log.debug("Current time is within time range");
                    return true;
                } else {
                    log.debug("Current time is outside the specified time range");
                    return false;
                }
            } else {
                // Normal window: Current time is between startTime and endTime
                if (currentTime >= startTime && currentTime < endTime) {
                    // Example: 900-1700 matches at 1659 but not at 1700.
                    log.debug("Current time is within time range");
                    return true;
                } else {
                    log.debug("Current time is outside the specified time range");
                    return false;
                }
            }
        }
    }

    /**
     * The list holds java.util.Calendar DAY_OF_WEEK values, 1 = Sunday to 7 = Saturday, checked
     * against the anchor day.
     */
    static boolean onAllowedDaysOfWeek(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("daysOfWeek")) return false;

        // contains() compares with a boxed Integer, so list entries must be Integers to match.
        List<Integer> dayOfWeekList = (List)props.get("daysOfWeek");
        if (dayOfWeekList == null) return false;
        // cal is the anchor day, which is the previous day in the post-midnight part of an
        // overnight window.
        int today = cal.get(Calendar.DAY_OF_WEEK);
        log.debug("checkScheduleWindow: anchor day of week: {}, dayOfWeekList: {}", today, dayOfWeekList);
        // A day not in the list fails the whole schedule.
        if (dayOfWeekList.contains(today)) {
            log.debug("Today is within day of week");
            return true;
        } else {
            log.debug("Today is not within the specified days of the week");
            return false;
        }
    }

    /**
     * fromDate and toDate are epoch milliseconds; the anchor day's local midnight is compared
     * against them. fromDate is compared as an exact instant, so a fromDate at noon of day D fails
     * on D and passes from D+1. toDate is inclusive of any day whose midnight is not after it.
     */
    static boolean inRangeDate(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("rangeDate")) return false;

        // Values must be boxed Longs; an Integer throws ClassCastException on unboxing, which the
        // wrapper turns into false.
        HashMap<String, Long> rangeDate = (HashMap)props.get("rangeDate");
        if (rangeDate == null) return false;
        // A missing fromDate never matches.
        if (rangeDate.get("fromDate") == null) {
            log.error("checkScheduleWindow: rangeDate has no fromDate, never matches: " + rangeDate);
            return false;
        }
        // A present but null toDate never matches; a missing toDate means no end date.
        if (rangeDate.containsKey("toDate") && rangeDate.get("toDate") == null) {
            // Key present with a null value: never matches
            log.error("checkScheduleWindow: rangeDate has null toDate, never matches: " + rangeDate);
            return false;
        }

        // Unboxing here is where a wrongly typed value throws.
        long fromDate = rangeDate.get("fromDate");
        Date fromDateObj = new Date(fromDate);

        // Strip the time of day of 'cal' so the comparison is at day level
        Calendar truncated = (Calendar) cal.clone();
        truncated.set(Calendar.HOUR_OF_DAY, 0);
        truncated.set(Calendar.MINUTE, 0);
        truncated.set(Calendar.SECOND, 0);
        truncated.set(Calendar.MILLISECOND, 0);
        // Midnight in the default time zone of the calendar passed in.
        Date currentDate = truncated.getTime();

        if (!rangeDate.containsKey("toDate")) {
            log.debug("checkScheduleWindow: current date: {}, fromDate: {}, toDate: {}",
                    currentDate, fromDateObj, "not exist");
            // Open-ended range: any day from fromDate on.
            if (!currentDate.before(fromDateObj)) {
                log.debug("Today is on or after the fromDate");
                return true;
            } else {
                log.debug("Today is before the fromDate");
                return false;
            }
        } else {
            long toDate = rangeDate.get("toDate");
            Date toDateObj = new Date(toDate);
            log.debug("checkScheduleWindow: current date: {}, fromDate: {}, toDate: {}",
                    currentDate, fromDateObj, toDateObj);

            // Inclusive at both ends, compared at day level via midnight.
            if (!currentDate.before(fromDateObj) && !currentDate.after(toDateObj)) {
                log.debug("Today is within the date range");
                return true;
            } else {
                log.debug("Today is outside the specified date range");
                return false;
            }
        }

    }

    /**
     * Compares the SCManager user name with the value: full-string regex match when isRegax is
     * set, otherwise case-insensitive equality. A null user name in regex mode throws, and the
     * item is then skipped as met.
     */
    private boolean checkUserName(ProfileConditionItem profileConditionItem) throws PackageManager.NameNotFoundException, RemoteException, OldVersionException {
        String checkVal = (String) profileConditionItem.getValue();
        String userName = SCManagerClient.get().getUserName();
        // String.matches requires the whole name to match, not just part of it.
        if (isRegex(profileConditionItem)) {
            // The exception from a null name is caught in checkProfileCondition.
            boolean matches = userName.matches(checkVal);
            log.debug("checkUserName: checkVal:" + checkVal + " userName:" + userName + " matches:" + matches);
            return matches;
        } else {
            boolean check = StringUtils.equalsIgnoreCase(checkVal, userName);
            log.debug("checkUserName: checkVal:" + checkVal + " userName:" + userName + " matches:" + check);
            return check;
        }
    }

	 /**
	  * The value is a comma list of OWNER, GUEST and SECONDARY. OWNER matches user handle 0, GUEST
	  * matches a guest user, and SECONDARY matches a non-zero handle that is not a guest. For
	  * example, "OWNER,SECONDARY" with handle 10 and no guest fails OWNER, then passes SECONDARY.
	  */
	 private boolean checkUserType(ProfileConditionItem profileConditionItem) throws PackageManager.NameNotFoundException, RemoteException, OldVersionException {
		 String userTypesStr = (String)profileConditionItem.getValue();
		 // Items are not trimmed, so "OWNER, GUEST" holds " GUEST" with a leading space.
		 String[] userTypesArr = StringUtils.split(userTypesStr, ",");
		 HashSet<String> userTypesHS = new HashSet(Arrays.asList(userTypesArr));
		 int UID = ProcessTools.getCurrentUserHandleID();
		 // Each type is tried in a fixed order, and the first one that matches returns true.
		 if(userTypesHS.contains("OWNER") && UID == 0) {
			 return true;
		 }
		 else if(userTypesHS.contains("GUEST") && SCManagerClient.get().isGuestUser()) {
			 return true;
		 }
		 else if(userTypesHS.contains("SECONDARY")) {
			 // The owner handle is never secondary.
			 if(UID == 0) {
				 return false;
			 }
			 return !SCManagerClient.get().isGuestUser();
		 }
		 
		 return false;
	 }

	/**
	 * The value must be an Integer, since it is unboxed first, even for the exists checks.
	 * "exists" and "doesnt_exist" ignore the version; otherwise the installed versionCode is
	 * compared using the first of eq, gte, lte, gt, lt found in the operator. A missing package
	 * makes every comparison false.
	 */
	private boolean checkAppCondition(ProfileConditionItem profileConditionItem) {
 		// The cast runs before the operator is read, so a non-integer value throws for every
 		// operator.
 		int conditionItemVersion = (int)profileConditionItem.getValue();
		String packageName = profileConditionItem.getKey();
		HashMap props = profileConditionItem.getProps();
		String operator = (String)props.get("operator");
		// Existence operators are compared exactly, ignoring case, not by substring.
		if(StringUtils.equalsIgnoreCase(operator, "exists"))
		{
			return PackageTools.isPackageExists(Manager.get().appContext, packageName);
		}
		else if(StringUtils.equalsIgnoreCase(operator, "doesnt_exist"))
		{
			return !PackageTools.isPackageExists(Manager.get().appContext, packageName);
		}
		
		// NameNotFoundException from the version lookup means the package is absent.
		int packageVersion;
		try {
			// An unknown operator, or a null one, reaches the final else and returns false.
			packageVersion = PackageTools.getPackageVersion(Manager.get().appContext, packageName);
			
			log.debug("checkAppCondition: packageName:"+packageName+" packageVersion:"+packageVersion+" operator:"+operator+" conditionItemVersion:"+conditionItemVersion);
			
			// "gte"/"lte" are checked before "gt"/"lt" since they contain them
			if(StringUtils.containsIgnoreCase(operator, "eq"))
			{	
				return packageVersion == conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "gte"))
			{
				return packageVersion >= conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "lte"))
			{
				return packageVersion <= conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "gt"))
			{
				return packageVersion > conditionItemVersion;
			}
			else if(StringUtils.containsIgnoreCase(operator, "lt"))
			{
				return packageVersion < conditionItemVersion;
			}
			else
			{
				log.debug("checkAppCondition: packageName:"+packageName+" packageVersion: not found");
				return false;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			log.debug("checkAppCondition: package not found: "+packageName);
			return false;
		}     
	}

	/**
	 * Same matching rules as the model check, applied to the device serial from SystemInfoManager.
	 */
	private boolean checkSerialCondition(ProfileConditionItem profileConditionItem) {
		String serial = SystemInfoManager.getSerial(Manager.get().appContext);
		String checkVal = (String)profileConditionItem.getValue();
		// A null serial with regex matching throws, and the item is then skipped as met.
		if(isRegex(profileConditionItem)) {
			boolean matches = serial.matches(checkVal);
			log.debug("checkSerialCondition: checkVal:"+checkVal+" serial:"+serial+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, serial);
			log.debug("checkSerialCondition: checkVal:"+checkVal+" serial:"+serial+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}
	
	/**
	 * Matches against the tag set stored by handleTags on each sync. In regex mode any single tag
	 * matching in full is enough; otherwise a case-insensitive equal tag must exist.
	 */
	private boolean checkTagCondition(ProfileConditionItem profileConditionItem) {
		 // An empty default set means no tags, so the condition fails before the first sync.
		 Set<String> stringSet = ConfigManager.get().getStringSet(Manager.get().appContext, "tags", new HashSet());
		String checkVal = (String)profileConditionItem.getValue();
		// With an empty set the loop does not run and the result is false.
		if(isRegex(profileConditionItem)) {
			boolean matches = false;
            for(String tag : stringSet) {
                if(tag.matches(checkVal)) {
                    matches = true;
                    break;
                }
            }
			log.debug("checkTagCondition: checkVal:"+checkVal+" stringSet:"+stringSet+" matches:"+matches);
			return matches;
		}
		else {
			boolean contains = false;				
			for(String tag : stringSet) {
				if(StringUtils.equalsIgnoreCase(tag, checkVal)) {
					contains = true;
					break;
				}
			}
			log.debug("checkTagCondition: checkVal:"+checkVal+" stringSet:"+stringSet+" matches:"+contains);
			return contains;
		}
	}
	
	/**
	 * Compares the model reported by SystemInfoManager with the value, by full regex match or
	 * case-insensitive equality.
	 */
	private boolean checkModelCondition(ProfileConditionItem profileConditionItem) {
		String checkVal = (String)profileConditionItem.getValue();
		String model = SystemInfoManager.get().getModel();
		if(isRegex(profileConditionItem)) {
			boolean matches = model.matches(checkVal);
			log.debug("checkModelCondition: checkVal:"+checkVal+" Build.MODEL:"+model+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, model);
			log.debug("checkModelCondition: checkVal:"+checkVal+" Build.MODEL:"+model+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}

	/**
	 * The property key is spelled "isRegax" and only a Boolean TRUE enables regex; the string
	 * "true" does not.
	 */
	public boolean isRegex(ProfileConditionItem profileConditionItem) {
		return profileConditionItem != null && profileConditionItem.getProps() != null && Boolean.TRUE.equals(profileConditionItem.getProps().get("isRegax"));
	}

	/**
	 * In the system process with SCManager active, the key is read through SCManager; otherwise it
	 * comes from the JVM's own System.getProperty. A missing property is null: equality then fails
	 * unless the value is also null, and regex mode throws and the item is skipped.
	 */
	private boolean checkSystemPropertyCondition(ProfileConditionItem profileConditionItem) throws RemoteException {
		String checkVal = (String)profileConditionItem.getValue();
		String key = profileConditionItem.getKey();
		String propVal;
		// The two sources can give different values for the same key.
		if(ProcessTools.system && SCManagerClient.get().active)
			propVal = SCManagerClient.get().getSystemProp(key);
		else
			propVal = System.getProperty(key);
		if(isRegex(profileConditionItem)) {
			boolean matches = propVal.matches(checkVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" propVal:"+propVal+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, propVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" propVal:"+propVal+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}

	/**
	 * Reads the setting through SCManager in the given scope (secure, global or system) and takes
	 * its "val" string.
	 */
	private boolean checkAndroidSettingCondition(ProfileConditionItem profileConditionItem, String scope) throws RemoteException {
		String checkVal = (String)profileConditionItem.getValue();
		String key = profileConditionItem.getKey();
		String settinsVal;
		// A failing SCManager call throws, and checkProfileCondition then skips the item as met.
		settinsVal = SCManagerClient.get().settingsGet(scope, key).getString("val");
		if(isRegex(profileConditionItem)) {
			boolean matches = settinsVal.matches(checkVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" settingsVal:"+settinsVal+" matches:"+matches);
			return matches;
		}
		else {
			boolean equalsIgnoreCase = StringUtils.equalsIgnoreCase(checkVal, settinsVal);
			log.debug("checkSystemPropertyCondition: key:"+key+" checkVal:"+checkVal+" settingsVal:"+settinsVal+" matches:"+equalsIgnoreCase);
			return equalsIgnoreCase;
		}
	}

	/**
	 * Persistent items run whenever their current state differs from what the item wants. Others
	 * run only if not already SUCCESS and the state differs. If the difference check throws, a
	 * failure is reported once and the item runs anyway. Example: a non-persistent app item in
	 * AFTER_INSTALL_SUCCESS is not installed again.
	 */
	private boolean checkIsNeedToBeExecuted(Profile profile, ProfileSubItem profileSubItem, String profileItemName, String profileItemID, HashMap<String,Object> profileExecutionContext) {
		RepositoryItemBase repoItem = profileSubItem.getRepoItem();
		if(repoItem == null) {
			log.error("checkIsNeedToBeExecuted: repoItem == null: "+profile.getId() +" "+ profileSubItem.toString());
			return false;
		}

		// Absence of a state item means the item never ran.
		ProfileStateItem profileStateItem = getProfileStateItem(profile, profileItemName, profileItemID);
		boolean firstTime = profileStateItem == null;
		// Substring SUCCESS, so any *_SUCCESS state counts.
		boolean isDoneAndSuccess = checkIsDoneAndSuccess(profile, profileItemName, profileItemID);
		// The sub-item's flag overrides the profile's.
		boolean shouldExecutePersist = isPersist(profile, profileSubItem);
		boolean isCurrentStateDifferentThanSubItem;
		try {
			// firstTime matters only to file bundles.
			isCurrentStateDifferentThanSubItem = isCurrentStateDifferentThanSubItem(profile,repoItem,profileSubItem,profileItemName,profileItemID,firstTime);
		} catch (Exception e) {
			log.error("handleProfileNow",e);
			
			// The state is looked up by the repo item id, the same id used when reporting.
			ProfileStateItem psi = getProfileStateItem(profile, profileItemName, repoItem.getRepositoryItemId());
			if(!isAlreadyReportedFailure(psi,"check_if_state_has_changed_failed")) {
				reportFailure(profile, new Exception("failed to check if state has changed"),profileExecutionContext, profileItemName, repoItem.getRepositoryItemId());
			}
			// This runs every time, but with no state item the flag cannot be stored, so the
			// failure is reported again on the next pass.
			updateAlreadyReportedFailure(profile, psi, "check_if_state_has_changed_failed");

			// Treating an unknown state as different makes the item run.
			isCurrentStateDifferentThanSubItem = true;
		}
		// Example: a persistent remote-exec item already in SUCCESS does not run again, because
		// the difference check is !isDoneAndSuccess.
		return  (shouldExecutePersist) ? isCurrentStateDifferentThanSubItem : (isDoneAndSuccess == false && isCurrentStateDifferentThanSubItem == true);
	}
	
	/**
	 * Per type: OTA differs when OEMManager says to update; app differs unless its version is
	 * lower than the installed one; remote exec and settings differ until SUCCESS; a file bundle
	 * differs on first run or when a file is missing; a policy differs unless it is the running
	 * kiosk policy. Other types give false.
	 */
	public boolean isCurrentStateDifferentThanSubItem(Profile profile, RepositoryItemBase repoItem, ProfileSubItem profileSubItem, String profileItemName, String profileItemID, boolean firstTime) {
		// OTA version comes from the sub-item's repo item, the same object as repoItem.
		if(repoItem instanceof OTAItemBase) {
			String version = ((OTAItemBase)profileSubItem.getRepoItem()).getVersion();
			return OEMManager.get().shouldUpdateToThisOTA(version);
		}
		else if(repoItem instanceof AppRepoItem) {
			// An equal version counts as different here.
			RepositoryFileMetaData repositoryFileMetaData = ((AppRepoItem)repoItem).getRepositoryFileMetaData();
			return !FilesCommandHandler.get().isLowerVersionThanCurrent(repositoryFileMetaData);
		}
		else if(repoItem instanceof RemoteExecItem) {
			// For remote exec this repeats the SUCCESS check done by the caller.
			boolean isDoneAndSuccess = checkIsDoneAndSuccess(profile, profileItemName, profileItemID);
			return !isDoneAndSuccess;
		}
		else if(repoItem instanceof SettingsRepoItem) {
			boolean isDoneAndSuccess = checkIsDoneAndSuccess(profile, profileItemName, ((SettingsRepoItem)profileSubItem.getRepoItem()).getRemoteSettingsBundle().getSettingsBundleId());
			return !isDoneAndSuccess;
		}
		else if(repoItem instanceof FilesBundleRepoItem) {
			// After the first run, only a missing file makes the bundle run again.
			return (firstTime || isFileNotExist((FilesBundleRepoItem) repoItem));
		}
		else if (repoItem instanceof PolicyRepoItem) {
			// The key matches isProfileWithCurrentActivePolicy: policyId + "_" + profile
			// idAndVersion.
			Policy policy = ((PolicyRepoItem) profileSubItem.getRepoItem()).getPolicy();
			String policyIdAndVersion = policy.getPolicyId() + "_" + profile.getIdAndVersion();
			// The policy counts as applied only while it is the launcher's current policy.
			boolean taskAlreadyExecuted = StringUtils.equalsIgnoreCase(getCurrentPolicyProfileIdAndVersion(),policyIdAndVersion);
			boolean isSame = taskAlreadyExecuted;
			if(!isSame) {
				clearCacheIfNeeded(policy);
			}
			return !isSame;
		}
		return false;
	}

	/**
	 * Clears the CMS cache only for URL-subcategory policies; errors are logged as text.
	 */
	private void clearCacheIfNeeded(Policy policy) {
		try {
			if(policy.hasSubCatagory("PolicySubCatagoryURL")) {
				ConfigManager.get().clearCmsCache();
			}
		}
		catch (Exception e) {
			log.error(""+e);
		}
	}

	/**
	 * Sends a failure status through CommandsManager on a command carrying only the profile id,
	 * with the profile headers and context attached.
	 */
	private void reportFailure(Profile profile, Exception e, HashMap<String,Object> profileExecutionContext, String profileItemName, String repoItemID) {
		Command cmd = new Command();
		cmd.setId(profile.getId());
		CommandAndDeviceCommandId caddci = getCommandAndDeviceCommandId(profile, profileItemName,
				repoItemID, cmd, profileExecutionContext);
		CommandsManager.get().reportFailure(caddci, e);
	}

	/**
	 * Same as reportFailure but reports success with a note.
	 */
	private void reportSuccess(Profile profile, String note, HashMap<String,Object> profileExecutionContext, String profileItemName, String repoItemID) {
		Command cmd = new Command();
		cmd.setId(profile.getId());
		CommandAndDeviceCommandId caddci = getCommandAndDeviceCommandId(profile, profileItemName,
				repoItemID, cmd, profileExecutionContext);
		CommandsManager.get().reportSuccess(caddci, note);
	}

	/**
	 * Builds the envelope used for every profile command. The device command id is the profile id,
	 * and the headers hold profileVersion, ct=profile, the type and repo_id. Completion observers
	 * rebuild the lookup key as id + "_" + profileVersion, and the context is attached as an
	 * internal property for onPreUpdateCommandStatus.
	 */
	private static CommandAndDeviceCommandId getCommandAndDeviceCommandId(Profile profile, String profileCommandType,
																		  String repoItemID, Command cmd, HashMap<String,Object> profileExecutionContext) {
		// The device command id is the profile id, not the repo item id.
		CommandAndDeviceCommandId caddci = new CommandAndDeviceCommandId(cmd, profile.getId());
		caddci.headers = new HashMap<String,String>();
		caddci.headers.put("profileVersion", profile.getVersion().toString());
		caddci.headers.put("ct", "profile");
		caddci.headers.put("profilecommandtype", profileCommandType);
		caddci.headers.put("repo_id", repoItemID);
		caddci.addInternalObjProp("profileExecutionContext", profileExecutionContext);
		return caddci;
	}

	/**
	 * Substring SUCCESS: POLICY_SUCCESS and AFTER_INSTALL_SUCCESS count, while NO_CHANGES_REQUIRED
	 * does not.
	 */
	private boolean checkIsDoneAndSuccess(Profile profile, String profileItemName, String profileItemID) {
		ProfileStateItem profileStateItem = getProfileStateItem(profile, profileItemName, profileItemID);
		if(profileStateItem == null)
			return false;

		String status = profileStateItem.getState();
		// A null state gives false.
		return StringUtils.containsIgnoreCase(status, "SUCCESS");
	}

	/**
	 * The same strings as the STATE_DATA_KEY_ constants at the top; both sets name the same
	 * stateData entries.
	 */
	private static final String KEY_CONSECUTIVE_TRANSIENT_FAILURES = "consecutiveTransientFailures";
	private static final String KEY_TRANSIENT_CAP_REACHED_AT = "transientCapReachedAt";
	private static final String KEY_POST_CAP_ATTEMPTS = "postCapAttempts";
	private static final String KEY_LAST_POST_CAP_ATTEMPT_AT = "lastPostCapAttemptAt";

	// Reads the consecutive-transient-failure counter; 0 when absent or not numeric.
	static int getConsecutiveTransientFailures(ProfileStateItem psi) {
		// Any Number is accepted, so a value read back from the DB as another numeric type still
		// works.
		if (psi == null || psi.getStateData() == null) return 0;
		Object v = psi.getStateData().get(KEY_CONSECUTIVE_TRANSIENT_FAILURES);
		return (v instanceof Number) ? ((Number) v).intValue() : 0;
	}

	// Stores the consecutive-transient-failure counter; a count of 0 or less removes the key.
	private void setConsecutiveTransientFailures(Profile profile, String policyIDAndVersion, String profileItemID, int count) {
		// Does nothing, silently, when the profile, its states or the item are missing. The key
		// prefix parameter receives the item type name, "package" at the call sites shown.
		try {
			ProfileMetaData pmd = getProfileMetaData(profile.getId()+"_"+profile.getVersion());
			if (pmd == null) return;
			HashMap<String, ProfileStateItem> states = pmd.getStates();
			if (states == null) return;
			ProfileStateItem psi = states.get(policyIDAndVersion+"_"+profileItemID);
			if (psi == null) return;
			if (psi.getStateData() == null) psi.setStateData(new HashMap<String, Object>());
			if (count <= 0) {
				psi.getStateData().remove(KEY_CONSECUTIVE_TRANSIENT_FAILURES);
			} else {
				psi.getStateData().put(KEY_CONSECUTIVE_TRANSIENT_FAILURES, count);
			}
			profilesDB.saveProfile(pmd);
		} catch (Exception e) {
			log.error("setConsecutiveTransientFailures", e);
		}
	}

	// Wall-clock (System.currentTimeMillis) time the cap was reached, stamped by
	// recordCapReached; 0 when absent.
	static long getCapReachedAt(ProfileStateItem psi) {
		// Reads the time stamped by recordCapReached; 0 means no cap has been reached in the
		// current cycle.
		return (psi == null || psi.getStateData() == null) ? 0L :
				(psi.getStateData().get(KEY_TRANSIENT_CAP_REACHED_AT) instanceof Number ?
						((Number) psi.getStateData().get(KEY_TRANSIENT_CAP_REACHED_AT)).longValue() : 0L);
	}

	// Number of post-cap retries already recorded (0 when absent).
	static int getPostCapAttempts(ProfileStateItem psi) {
		// 0 right after the cap is reached, then 1 to 3 as post-cap slots are used.
		return (psi == null || psi.getStateData() == null) ? 0 :
				(psi.getStateData().get(KEY_POST_CAP_ATTEMPTS) instanceof Number ?
						((Number) psi.getStateData().get(KEY_POST_CAP_ATTEMPTS)).intValue() : 0);
	}

	/**
	 * Time of the last post-cap attempt, written by recordPostCapAttempt and removed by
	 * recordCapReached; 0 when absent.
	 */
	static long getLastPostCapAttemptAt(ProfileStateItem psi) {
		return (psi == null || psi.getStateData() == null) ? 0L :
				(psi.getStateData().get(KEY_LAST_POST_CAP_ATTEMPT_AT) instanceof Number ?
						((Number) psi.getStateData().get(KEY_LAST_POST_CAP_ATTEMPT_AT)).longValue() : 0L);
	}

	// Elapsed time since the most recent event, clamped at 0 so a backward
	// clock step cannot produce a negative interval.
	static long clampedSinceMostRecentMs(long now, long mostRecentEventAt) {
		// Example: a clock set back so now is earlier than the event gives 0, not a negative
		// value.
		return Math.max(0L, now - mostRecentEventAt);
	}

	/**
	 * postCapAttempts selects the slot and must be in 0..2, which callers ensure by checking the
	 * budget first. Example: after 1 attempt, a retry needs 86400000 ms since the later of the cap
	 * time and the last attempt.
	 */
	static boolean scheduleAllowsPostCapRetry(int postCapAttempts, long elapsedSinceLastEventMs) {
		return elapsedSinceLastEventMs >= POST_CAP_SCHEDULE_MS[postCapAttempts];
	}

	// Stamps the cap-reached wall-clock time, resets postCapAttempts to 0 and
	// clears lastPostCapAttemptAt. On save failure the in-memory state is rolled back.
	private void recordCapReached(Profile profile, String policyIDAndVersion, String profileItemID) {
		// Called when the counter first reaches the cap and when a capped item is found without a
		// cap time.
		try {
			ProfileMetaData pmd = getProfileMetaData(profile.getId()+"_"+profile.getVersion());
			if (pmd == null) {
				log.warn("recordCapReached: profileMetaData null (profile concurrently removed?) "+profile.getId()+" "+profileItemID);
				return;
			}
			HashMap<String, ProfileStateItem> states = pmd.getStates();
			if (states == null) {
				log.warn("recordCapReached: states null "+profile.getId()+" "+profileItemID);
				return;
			}
			ProfileStateItem psi = states.get(policyIDAndVersion+"_"+profileItemID);
			if (psi == null) {
				log.warn("recordCapReached: PSI null "+profile.getId()+" "+policyIDAndVersion+"_"+profileItemID);
				return;
			}
			if (psi.getStateData() == null) psi.setStateData(new HashMap<String, Object>());
			HashMap<String, Object> stateData = psi.getStateData();
			// Snapshot the fields about to be overwritten so they can be rolled back.
			Object prevReachedAt = stateData.get(KEY_TRANSIENT_CAP_REACHED_AT);
			Object prevAttempts = stateData.get(KEY_POST_CAP_ATTEMPTS);
			Object prevLastAttempt = stateData.get(KEY_LAST_POST_CAP_ATTEMPT_AT);
			// A new cycle: slot 0's 6-hour wait counts from this moment.
			stateData.put(KEY_TRANSIENT_CAP_REACHED_AT, System.currentTimeMillis());
			// Resetting to 0 restarts the budget for this cycle.
			stateData.put(KEY_POST_CAP_ATTEMPTS, 0);
			stateData.remove(KEY_LAST_POST_CAP_ATTEMPT_AT);
			try {
				profilesDB.saveProfile(pmd);
			} catch (Exception saveEx) {
				// Roll back all three mutated fields so in-memory state stays
				// in sync with the persisted state.
				if (prevReachedAt == null) stateData.remove(KEY_TRANSIENT_CAP_REACHED_AT); else stateData.put(KEY_TRANSIENT_CAP_REACHED_AT, prevReachedAt);
				if (prevAttempts == null) stateData.remove(KEY_POST_CAP_ATTEMPTS); else stateData.put(KEY_POST_CAP_ATTEMPTS, prevAttempts);
				if (prevLastAttempt != null) stateData.put(KEY_LAST_POST_CAP_ATTEMPT_AT, prevLastAttempt);
				log.error("recordCapReached save failed for "+profile.getId()+" "+profileItemID+" — rolled back in-memory state; migration path will retry on next cycle", saveEx);
			}
		} catch (Exception e) {
			log.error("recordCapReached "+profile.getId()+" "+profileItemID, e);
		}
	}

	// Records a post-cap attempt (count and time). Returns false when it could
	// not be persisted, so the caller can abort the attempt.
	private boolean recordPostCapAttempt(Profile profile, String policyIDAndVersion, String profileItemID, int newAttemptCount) {
		// Called under the profile lock before a post-cap install, so the slot is saved before the
		// work starts.
		try {
			ProfileMetaData pmd = getProfileMetaData(profile.getId()+"_"+profile.getVersion());
			if (pmd == null) {
				log.warn("recordPostCapAttempt: profileMetaData null (profile concurrently removed?) "+profile.getId()+" "+profileItemID);
				return false;
			}
			HashMap<String, ProfileStateItem> states = pmd.getStates();
			if (states == null) {
				log.warn("recordPostCapAttempt: states null "+profile.getId()+" "+profileItemID);
				return false;
			}
			ProfileStateItem psi = states.get(policyIDAndVersion+"_"+profileItemID);
			if (psi == null) {
				log.warn("recordPostCapAttempt: PSI null "+profile.getId()+" "+policyIDAndVersion+"_"+profileItemID);
				return false;
			}
			if (psi.getStateData() == null) psi.setStateData(new HashMap<String, Object>());
			HashMap<String, Object> stateData = psi.getStateData();
			// Snapshot prior values so we can rollback on save failure.
			Object prevAttempts = stateData.get(KEY_POST_CAP_ATTEMPTS);
			Object prevLastAttempt = stateData.get(KEY_LAST_POST_CAP_ATTEMPT_AT);
			// The caller passes the old count plus one.
			stateData.put(KEY_POST_CAP_ATTEMPTS, newAttemptCount);
			// The next slot's wait counts from this time, through the later-of calculation in
			// checkTooManyAttemptsOrTooSoon.
			stateData.put(KEY_LAST_POST_CAP_ATTEMPT_AT, System.currentTimeMillis());
			try {
				profilesDB.saveProfile(pmd);
				return true;
			} catch (Exception saveEx) {
				if (prevAttempts == null) stateData.remove(KEY_POST_CAP_ATTEMPTS); else stateData.put(KEY_POST_CAP_ATTEMPTS, prevAttempts);
				if (prevLastAttempt == null) stateData.remove(KEY_LAST_POST_CAP_ATTEMPT_AT); else stateData.put(KEY_LAST_POST_CAP_ATTEMPT_AT, prevLastAttempt);
				log.error("recordPostCapAttempt save failed for "+profile.getId()+" "+profileItemID+" — rolled back in-memory state, attempt will be aborted to preserve budget", saveEx);
				return false;
			}
		} catch (Exception e) {
			log.error("recordPostCapAttempt "+profile.getId()+" "+profileItemID+" — slot consumption NOT persisted, attempt will be aborted to preserve budget", e);
			return false;
		}
	}



    /**
     * Removes all four cap fields and saves only when something was actually removed. Missing
     * profile, states or item only log a warning. The key prefix is the item type name.
     */
    private void clearTransientCapState(Profile profile, String profileItemName, String profileItemId) {
        try {
            ProfileMetaData profileMetaData = getProfileMetaData(profile.getId() + "_" + profile.getVersion());
            if (profileMetaData == null) {
                log.warn("clearTransientCapState: profileMetaData null (profile concurrently removed?) " + profile.getId() + " " + profileItemId);
                return;
            }
            HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
            if (states == null) {
                log.warn("clearTransientCapState: states null " + profile.getId() + " " + profileItemId);
                return;
            }
            ProfileStateItem psi = states.get(profileItemName + "_" + profileItemId);
            if (psi == null) {
                log.warn("clearTransientCapState: PSI null (profile concurrently removed?) " + profile.getId() + " " + profileItemName + "_" + profileItemId);
                return;
            }
            // Each remove result is ORed in, so a single removal is enough to save.
            boolean rem = false;
            if (psi.getStateData() != null) {
                rem |= psi.getStateData().remove("consecutiveTransientFailures") != null;
                rem |= psi.getStateData().remove("transientCapReachedAt") != null;
                rem |= psi.getStateData().remove("postCapAttempts") != null;
                rem |= psi.getStateData().remove("lastPostCapAttemptAt") != null;
            }
            // Skipping the save avoids a DB write when no cap state was present.
            if (rem) {
                profilesDB.saveProfile(profileMetaData);
            }
        } catch (Exception e) {
            log.error("clearTransientCapState " + profile.getId() + " " + profileItemId, e);
        }
    }




    /**
     * Returns true to hold an item back. No state means first run, so it is allowed. Attempts at
     * or above max block it. For non-async items at the transient cap, the post-cap budget, cap
     * time, schedule and network gates apply. The backoff wait comes last. Any exception lets the
     * item run.
     */
    private boolean checkTooManyAttemptsOrTooSoon(Profile profile, String profileItemName, String profileItemId, ProfileSubItem currentProfileSubItem) {
        try {
            ProfileStateItem psi = getProfileStateItem(profile, profileItemName, profileItemId);
            // Without history there is nothing to throttle.
            if (psi == null) {
                return false;
            }
            // Max attempts is 5 unless the sub-item sets it.
            int maxAttempts = getMaxAttempts(profile, profileItemName, profileItemId);
            // START_ states add attempts; success resets them, and a transient failure gives one
            // back.
            boolean isTooManyAttempts = psi.getAttempts() >= maxAttempts;

            if (isTooManyAttempts) {
                log.debug("too many attempts: " + isTooManyAttempts + " " + profile.getId() + " " + profileItemName + " " + profileItemId);
                return true;
            }

            // Async packages skip the post-cap gate; their completion path clears cap state
            // instead.
            boolean isAsyncPackage = StringUtils.equalsIgnoreCase(profileItemName, "package")
                    && StringUtils.equalsIgnoreCase(getProfilePackageInstallMode(currentProfileSubItem), "async");

            // post-cap gate: retries spaced by 6h, 24h, then 72h.
            if (!isAsyncPackage) {
                // Only the package path sets this counter, so other item types read 0 and pass
                // through.
                int consec = getConsecutiveTransientFailures(psi);
                if (consec >= 10) {
                    // With 3 post-cap slots used, the item stays blocked until a success or a
                    // non-transient failure clears the cap state.
                    int postCap = getPostCapAttempts(psi);
                    if (postCap >= POST_CAP_MAX_ATTEMPTS) {
                        log.debug("post-cap budget exhausted: " + profile.getId() + " " + profileItemName + " " + profileItemId
                                + " (consecutiveTransient=" + consec
                                + ", postCap=" + postCap + "/" + POST_CAP_MAX_ATTEMPTS + ")");
                        return true;
                    }
                    // A cap without a timestamp can occur when the cap save failed and was rolled
                    // back.
                    long capReachedAt = getCapReachedAt(psi);
                    if (capReachedAt == 0L) {
                        // missing cap timestamp: stamp it now and defer the first recovery attempt
                        recordCapReached(profile, profileItemName, profileItemId);
                        log.warn("post-cap timestamp missing for " + profile.getId() + " " + profileItemId
                                + " — stamping now and deferring first recovery attempt by ~"
                                + (POST_CAP_SCHEDULE_MS[0] / 60_000L) + "m");
                        return true;
                    }
                    // now is taken once, so both elapsed times are measured from the same instant.
                    long now = System.currentTimeMillis();
                    // Waits run from the later of the cap time and the last post-cap attempt.
                    long lastEventAt = Math.max(capReachedAt, getLastPostCapAttemptAt(psi));
                    long sinceMostRecentEventMs = clampedSinceMostRecentMs(now, lastEventAt);
                    long sinceCapMs = clampedSinceMostRecentMs(now, capReachedAt);
                    // Example: cap at T with 0 attempts used allows a retry from T+6h.
                    boolean scheduleReady = scheduleAllowsPostCapRetry(postCap, sinceMostRecentEventMs);
                    // Example: cap at T, offline at T+5h, online at T+5.5h. The online time is
                    // after the cap, so a retry is allowed before the 6-hour slot.
                    boolean networkReady = networkAllowsPostCapRetry(lastNetworkOfflineAt, lastNetworkOnlineAt, lastEventAt);
                    // Either trigger alone is enough to allow the retry.
                    if (!scheduleReady && !networkReady) {
                        long waitMs = POST_CAP_SCHEDULE_MS[postCap] - sinceMostRecentEventMs;
                        log.debug("post-cap waiting: " + profile.getId() + " " + profileItemName + " " + profileItemId
                                + " (postCap=" + postCap + "/" + POST_CAP_MAX_ATTEMPTS
                                + ", sinceCap=" + (sinceCapMs / 60_000L)
                                + "m, sinceMostRecent=" + (sinceMostRecentEventMs / 60_000L)
                                + "m, nextSlotIn=" + (waitMs / 60_000L) + "m)");
                        return true;
                    }
                    // Only used in the log line below.
                    String trigger = scheduleReady ? "schedule" : "network-change";
                    log.debug("post-cap allowed: " + profile.getId() + " " + profileItemName + " " + profileItemId
                            + " (postCap=" + postCap + "→" + (postCap + 1) + "/" + POST_CAP_MAX_ATTEMPTS
                            + ", trigger=" + trigger
                            + ", sinceCap=" + (sinceCapMs / 60_000L)
                            + "m, sinceMostRecent=" + (sinceMostRecentEventMs / 60_000L)
                            + "m) — slot will be consumed at START_INSTALL if all gates pass");
                    // fall through to the too-soon check
                }
            }

            try {
                // Backoff still applies after a post-cap permission, so both gates must pass.
                boolean isLastRunTooSoon = checkIsNeedToWaitSinceLastRun(psi, currentProfileSubItem);
                log.debug("too soon check: " + isLastRunTooSoon + " " + profile.getId() + " " + profileItemName + " " + profileItemId + " " + isTooManyAttempts);
                if (isLastRunTooSoon) {
                    return true;
                }
            } catch (Exception e1) {
                log.error("checkIsNeedToWaitSinceLastRun " + e1.getMessage());
            }
            // Past every gate, the item may run.
            return false;
        } catch (Exception e) {
            log.error("checkTooManyAttemptsOrTooSoon", e);
        }
        return false;
    }

    /**
     * Default 5 when the sub-item is not found or sets nothing. The lookup compares the sub-item
     * id with the given item id, which callers pass as the repository item id; when they differ
     * the default applies.
     */
    private int getMaxAttempts(Profile profile,String profileItemName, String profileItemId) {
        ProfileSubItem subItem = getProfileSubItem(profile, profileItemName, profileItemId);
        if(subItem == null) {
            return 5;
        }
        if(subItem.getMaxAttempts() != null) {
            return subItem.getMaxAttempts();
        }
        return 5;
    }

    /**
     * First sub-item whose id equals the given id, ignoring case, or null. A null sub-item list
     * throws, and checkTooManyAttemptsOrTooSoon catches that.
     */
    private ProfileSubItem getProfileSubItem(Profile profile, String profileItemName, String profileItemId) {
        ProfileSubItem res = null;
        for (ProfileSubItem subItem : profile.getProfileSubItems()){
            if(StringUtils.equalsIgnoreCase(subItem.getId(), profileItemId)) {
                return subItem;
            }
        }
        log.debug("getProfileSubItem: profileSubItem not found: " + profile.getId() + " " + profileItemName + " " + profileItemId);
        return res;
    }


    /**
     * Returns the state under "<type>_<itemId>", for example "package_repo42", or null when the
     * profile or its state map is missing.
     */
    private ProfileStateItem getProfileStateItem(Profile profile, String profileItemName, String profileItemId) {
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
        if(profileMetaData == null) {
            return null;
        }
        HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
        if(states == null) {
            return null;
        }
        // Type and id are joined with an underscore, matching every writer in this class.
        return states.get(profileItemName + "_" + profileItemId);
    }

    /**
     * The metadata must exist; an unknown id and version throws a NullPointerException to the
     * caller.
     */
    public void updateProfileItemStateByProfileID(String profileId, String profileVersion, String typeName, String profileItemId, String state, boolean increaseAttempt) {
        ProfileMetaData profileMetaData = getProfileMetaData(profileId + "_" + profileVersion);
        updateProfileItemState(profileMetaData.getProfile(), typeName, profileItemId, state, increaseAttempt);
    }

    public void updateProfileItemState(Profile profile, String profileItemName, String profileItemId, String state, boolean increaseAttempt) {
        updateProfileItemState(profile, profileItemName, profileItemId, state, increaseAttempt, false);
    }

    /**
     * Creates the item with 0 attempts if needed, then stamps the current time, which the running
     * checks use, and sets the state. increaseAttempt adds one and records lastRunAttempt;
     * resetAttempt then sets attempts to 0. Example: START_INSTALL with increase moves attempts
     * from 2 to 3. Missing metadata throws; save errors are only logged.
     */
    public void updateProfileItemState(Profile profile, String profileItemName, String profileItemId, String state, boolean increaseAttempt, boolean resetAttempt) {
        log.debug("updateProfileItemState: " + profile.getId() + " " + profileItemName + " " + profileItemId + " " + state + " " + increaseAttempt);
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getId() + "_" + profile.getVersion());
        HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
        if(states == null) {
            states = new HashMap<>();
            profileMetaData.setStates(states);
        }
        // Entries are keyed "<type>_<itemId>", shared by all readers.
        ProfileStateItem profileStateItem = states.get(profileItemName + "_" +  profileItemId);
        if(profileStateItem == null) {
            profileStateItem = new ProfileStateItem();
            profileStateItem.setAttempts(0);
            states.put(profileItemName + "_" +  profileItemId, profileStateItem);
        }
        // Every write refreshes the timestamp, so running windows count from the latest state.
        profileStateItem.setTimeStamp(System.currentTimeMillis());
        profileStateItem.setState(state);
        // lastRunAttempt is the anchor for the backoff wait.
        if (increaseAttempt) {
            profileStateItem.setAttempts(profileStateItem.getAttempts() + 1);
            if (profileStateItem.getStateData() == null) {
                profileStateItem.setStateData(new HashMap<>());
            }
            profileStateItem.getStateData().put("lastRunAttempt", System.currentTimeMillis());
        }
        // Applied after the increase, so passing both flags leaves attempts at 0.
        if(resetAttempt) {
            profileStateItem.setAttempts(0);
        }
        try {
            // Saves the whole profile metadata, including all of its item states.
            profilesDB.saveProfile(profileMetaData);
        } catch (Exception e) {
            log.error("updateProfileItemState", e);
        }
    }

    /**
     * Sets attempts back to 0 without touching the state, timestamp or cap fields.
     */
    public void resetProfileItemStateAttempts(Profile profile, String profileItemName, String profileItemId) {
        setProfileItemStateAttempts(profile, profileItemName, profileItemId, 0);
    }

    /**
     * Sets the attempt count only. A missing item is logged and skipped, and missing metadata or
     * states are caught and logged.
     */
    public void setProfileItemStateAttempts(Profile profile, String profileItemName, String profileItemId, int attempts) {
        try {
            log.debug("resetProfileItemStateAttempts: " + profile.getId() + " " + profileItemName + " " + profileItemId);
            ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
            HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
            ProfileStateItem profileStateItem = states.get(profileItemName + "_" +  profileItemId);
            // A missing item means nothing was ever recorded for it, so there is nothing to
            // change.
            if(profileStateItem == null) {
                log.debug("resetProfileItemStateAttempts: profileStateItem is null: " + profile.getId() + " " + profileItemName + " " + profileItemId);
                return;
            }
            profileStateItem.setAttempts(attempts);
            try {
                profilesDB.saveProfile(profileMetaData);
            } catch (Exception e) {
                log.error("resetProfileItemStateAttempts", e);
            }
        } catch (Exception e) {
            log.error("resetProfileItemStateAttempts2", e);
        }

    }


    /**
     * The trigger id is id_version. On first sight it saves a schedule trigger whose action is an
     * internal command carrying ScheduleProfileCommandData, which later reaches onCommandArrived.
     * The schedule manager is told about the schedule on every walk.
     */
    private void handleTimeFrameProfile(Profile profile, ProfileExecution profileExecution) throws Exception {
        String id = profile.getId() + "_" + profile.getVersion();
        TriggerSchedule triggerSchedule = profileExecution.getTriggerSchedule();

        // The existence check keeps each walk from saving the trigger again.
        if(!CommonTriggerManager.get().isTriggerDataExistById(id)) {
            TriggerMetaData triggerMetaData = new TriggerMetaData();
            triggerMetaData.setTriggerID(id);
            triggerMetaData.setTriggerType("TRIGGER_TYPE_SCHEDULE");
            triggerMetaData.setActionType("command");
            triggerMetaData.setCommandType("internal_trigger");

            ScheduleProfileCommandData scheduleProfileCommandData = new ScheduleProfileCommandData();
            scheduleProfileCommandData.setProfileIDAndVersion(id);

            triggerMetaData.setActionData(JsonTools.get().ObjToString(scheduleProfileCommandData));

            Trigger trigger = new Trigger();
            trigger.setTriggerData(triggerSchedule);

            triggerMetaData.setTriggerData(JsonTools.get().ObjToString(trigger));

            CommonTriggerManager.get().save(triggerMetaData);
        }
        // Runs even when the trigger already existed, so a changed schedule is passed on.
        ScheduleTriggerManager.get().handleTriggerAddedOrUpdated(profile.getId() + "_" + profile.getVersion(), triggerSchedule, true, false);
    }

    /**
     * Replaces the stored tag set; a null list means the server sent no tags and clears the set.
     */
    private void handleTags(List<String> tags) {

        // if there were no tags in the profile, the user removed all tags
        if(tags == null) {
            tags = new ArrayList<>();
        }

        // Duplicates collapse into the set.
        HashSet set = new HashSet(tags);
        ConfigManager.get().putStringSet(Manager.get().appContext, "tags", set);
    }

    /**
     * Logs the full held profile list as pretty JSON, states included.
     */
    public void dump() throws JsonProcessingException {
        String json = JsonTools.get().toPrityJson(currentProfiles);
        log.debug("profiles:\n\n" + json);
    }


    /**
     * Empties memory and DB and resets the last-sent status, so the next status check reports
     * again.
     */
    public void clear() {
        currentProfiles.clear();
        profilesDB.clearAllProfiles();
        lastSentProfileStatus = new ProfileStatus();
    }



    /**
     * Runs under the same monitor as walks. Every on-idle profile goes through the first-or-multi
     * check, one at a time; an error on one is logged and the next is tried.
     */
    private synchronized void handleIdleProfiles() {
        log.debug("handleIdleProfiles");
        for(ProfileMetaData profileMetaData : currentProfiles) {
            try {
                Profile profile = profileMetaData.getProfile();
                ProfileExecution profileExecution = profile.getProfileExecution();
                if (profileExecution != null && profileExecution.isOnIdle()) {
                    log.debug("handleIdleProfiles: isOnIdle=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                    checkConditionAndHandleIfFirstOrTypeAllowMulti(profile);
                }
            } catch (Exception e) {
                log.error("checkProfilesAfterPackageRemove", e);
            }
        }
    }

    /**
     * Returns the condition result. When the condition holds and the profile is first or multi,
     * the profile runs now, marked active only if it is the stored active profile, and its status
     * is then checked and sent.
     */
    private boolean checkConditionAndHandleIfFirstOrTypeAllowMulti(Profile profile) throws Exception {
        boolean result = checkConditions(profile);
        if(!result) {
            log.debug("checkConditionAndHandleIfFirstOrTypeAllowMulti: checkConditions: " + " " + profile.getId() + " " + profile.getVersion() + " " + profile.getName() + " res: " + result);
            return result;
        }
        // Keeps a non-multi idle profile from running while an earlier non-multi profile applies.
        if (isFirstOrOfTypeAllowMultiProfile(profile)) {
            HashMap<String, Object> profileExecutionContext = createProfileExecutionContext(profile);
            // Active status comes from the stored preference, not from a walk.
            boolean isActiveProfile = StringUtils.equalsIgnoreCase(
                    PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("current_profile_version_and_id", "")
                    , profile.getIdAndVersion());
            profileExecutionContext.put("isActiveProfile", isActiveProfile);
            handleProfileNow(profile, result, profileExecutionContext);
            checkIfProfileStatusChangedAndUpdateIfNeeded();
        }
        return result;
    }

    /**
     * Builds the current status and returns it if it differs from the last sent one, otherwise
     * null. lastSentProfileStatus changes only through updateLastSentProfileStatus.
     */
    public ProfileStatus getNewProfileStatusIfChanged() {
        ProfileStatus newProfileStatus = getCurrentProfileStatus();
        if (lastSentProfileStatus.equals(newProfileStatus)) {
            log.debug("checkProfileStatusChange: no change: " + newProfileStatus);
            newProfileStatus = null;
        }
        return newProfileStatus;
    }

    /**
     * One entry per held profile, in list order, flagged active and multi, plus the current user
     * id as a property.
     */
    private ProfileStatus getCurrentProfileStatus() {
        String currentActiveProfileIDAndVersion = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("current_profile_version_and_id", "");
        ProfileStatus newProfileStatus = new ProfileStatus();
        ArrayList<SingleProfileState> profileStates = new ArrayList<>();
        for (ProfileMetaData pmd : currentProfiles) {
            String profileIDAndVersion = pmd.getProfile().getIdAndVersion();
            SingleProfileState singleProfileStatus = getSingleProfileStatus(profileIDAndVersion);
            // Only the profile stored as active is flagged active.
            if(StringUtils.equalsIgnoreCase(profileIDAndVersion, currentActiveProfileIDAndVersion)) {
                singleProfileStatus.setActive(true);
            }
            // Multi profiles are flagged so the status shows which ones can run alongside the
            // active profile.
            singleProfileStatus.setIsMultiProfile(pmd.getProfile().isTypeOfAllowMultiProfile());
            profileStates.add(singleProfileStatus);

        }
        newProfileStatus.setProfileStates(profileStates);
        // The user id is sent as a string.
        newProfileStatus.addProperty("user", String.valueOf(ProcessTools.currentUserID));
        return newProfileStatus;
    }

    /**
     * Per-profile status. Condition met comes from the cached result, which is computed and cached
     * when missing. Completed items are states containing SUCCESS, NO_CHANGES_REQUIRED or
     * CONDITION_NOT_MET. A FAILED state sets FAILED and stops counting. Status becomes SUCCESS
     * when the completed count equals the sub-item count, and stays null while incomplete.
     */
    private SingleProfileState getSingleProfileStatus(String profileIDAndVersion) {
        SingleProfileState res;
        ProfileMetaData profileMetaData = getProfileMetaData(profileIDAndVersion);
        if(profileMetaData == null) {
            return null;
        }
        Profile profile = profileMetaData.getProfile();
        // A cached result set by this walk is reused instead of evaluating again.
        boolean isConditionMet = true; // a profile without a condition counts as met
        if (profile.getProfileCondition() != null) {
            ProfileCondition profileCondition = profile.getProfileCondition();
            // Profiles skipped by the first-profile rule have no cached result yet.
            if (profileCondition.conditionResultTempHolder != null) {
                isConditionMet = profileCondition.conditionResultTempHolder;
            } else {
                isConditionMet = checkProfileCondition(profileCondition);
                profileCondition.conditionResultTempHolder = isConditionMet;
            }
        }
        // Example: 2 sub-items with POLICY_SUCCESS and CONDITION_NOT_MET give SUCCESS; with only
        // POLICY_SUCCESS the status stays null.
        int numOfCompletedProfileItems = 0;
        // The null check on profile comes after profile was already used above.
        int size = (null != profile) && (null != profile.getProfileSubItems()) ? profile.getProfileSubItems().size() : 0;
        // stays null while items are incomplete and none has failed
        String status = null;
        // A profile that never ran has no states and counts 0 completed.
        HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
        if(states == null) {
            states = new HashMap<>();
        }
        Collection<ProfileStateItem> values = states.values();
        // HashMap order decides how many items are counted before a FAILED entry stops the loop.
        for(ProfileStateItem profileStateItem : values) {
            if (null != profileStateItem &&  StringUtils.containsIgnoreCase(profileStateItem.getState(), "FAILED")){
                status = "FAILED";
                break;
            }
            else if (null != profileStateItem &&  (StringUtils.containsIgnoreCase(profileStateItem.getState(), "SUCCESS") ||
                    StringUtils.containsIgnoreCase(profileStateItem.getState(), "NO_CHANGES_REQUIRED") ||
                    StringUtils.containsIgnoreCase(profileStateItem.getState(), "CONDITION_NOT_MET"))) {
                numOfCompletedProfileItems++;
            }
        }
        // Evaluated after the loop, so SUCCESS replaces FAILED whenever the count already equals
        // the sub-item count.
        if(numOfCompletedProfileItems == size) {
            status = "SUCCESS";
        }
        res = new SingleProfileState();
        res.setId(profileIDAndVersion);
        res.setStatus(status);
        res.setActive(false);
        res.setConditionMet(isConditionMet);
        res.setName(profile.getName());
        // batchNumber is parsed from its string form; a non-numeric value throws.
        if ((null != profile) && (null != profile.getProperties()) && (profile.getProperties().containsKey("batchNumber")))
            res.setBatchNumber(Integer.parseInt(profile.getProperties().get("batchNumber").toString()));
        return res;
    }


    /**
     * Runs before a command status is sent, for commands from the active profile whose context has
     * no status attached yet. On FAILURE, or on EXECUTED for the last sub-item, it records the
     * sub-item's SUCCESS or FAILED state and attaches the changed profile status as a header.
     */
    private void onPreUpdateCommandStatus(HashMap<String, Object> commandStatusAndCommand) {
        CommandStatus commandStatus = (CommandStatus) commandStatusAndCommand.get("commandStatus");
        CommandAndDeviceCommandId commandAndDeviceCommandId = (CommandAndDeviceCommandId) commandStatusAndCommand.get("commandAndDeviceCommandId");
        HashMap<String, Object> profileExecutionContext = (HashMap) commandAndDeviceCommandId.getInternalObjProp("profileExecutionContext");
        // getOrDefault values are cast to Boolean, so the context must hold Booleans under these
        // keys.
        if (null != profileExecutionContext && (Boolean)profileExecutionContext.getOrDefault("isActiveProfile", false)
                && !(Boolean)profileExecutionContext.getOrDefault("isStatusUpdated", false)) {
            // Intermediate EXECUTED statuses do not attach status; only the last item does.
            boolean isLastSubProfileItem = (Boolean)profileExecutionContext.getOrDefault("isLastSubItem", false);
            ProfileSubItem subItem = null;
            // The context may have passed through serialisation, so the sub-item is not assumed to
            // be a ProfileSubItem.
            Object oSubItem = profileExecutionContext.get("currentProfileSubItem");
            if(oSubItem != null) {
                // Anything else is converted through JSON; if that fails, subItem stays null and
                // nothing is recorded.
                if (oSubItem instanceof ProfileSubItem) {
                    subItem = (ProfileSubItem) oSubItem;
                } else {
                    // not a ProfileSubItem instance: convert it through JSON
                    try {
                        String s = JsonTools.get().ObjToString(oSubItem);
                        subItem = JsonTools.get().StrToObj(s, ProfileSubItem.class);
                    } catch (Exception e) {
                        log.error("onPreUpdateCommandStatus", e);
                    }
                }
            }
            // Without a sub-item the state key cannot be built.
            if(subItem != null) {
                // A FAILURE on any item updates at once.
                if ((StringUtils.equalsIgnoreCase(commandStatus.getStatus(), "EXECUTED") && isLastSubProfileItem) || StringUtils.equalsIgnoreCase(commandStatus.getStatus(), "FAILURE")) {
                    // now check the success/failure of the profile
                    Profile profile = (Profile) profileExecutionContext.get("profile");
                    if (profile != null) {
                        String profileItemName = getProfileTypeNameFromProfileSubItem(subItem);
                        // Any status other than FAILURE is recorded as SUCCESS here.
                        String profileItemStatus = StringUtils.equalsIgnoreCase(commandStatus.getStatus(), "FAILURE") ? "FAILED" : "SUCCESS";
                        updateProfileItemState(profile, profileItemName, subItem.getRepoItem().getRepositoryItemId(), profileItemStatus, false);
                        // Attaches status only when it changed since the last send.
                        checkAndAddStatusToCommandStatus(commandStatus, profileExecutionContext);
                    }
                }
            }
        }
    }


    /**
     * Adds the JSON status under header "profile_status" and sets isStatusUpdated, so each context
     * attaches status once. lastSentProfileStatus is not updated here.
     */
    private void checkAndAddStatusToCommandStatus(CommandStatus commandStatus, HashMap<String, Object> profileExecutionContext) {
        try {
            ProfileStatus newProfileStatus = getNewProfileStatusIfChanged();
            if(newProfileStatus != null) {
                // The header carries the whole ProfileStatus as JSON.
                commandStatus.addHeader("profile_status", JsonTools.get().ObjToString(newProfileStatus));
                profileExecutionContext.put("isStatusUpdated", true);
            }
        } catch (Exception e) {
            log.error("checkAndAddStatusToCommandStatus", e);
        }
    }

    /**
     * Memory is updated first, so a failed DB save still stops a resend until restart.
     */
    public void updateLastSentProfileStatus(ProfileStatus newProfileStatus) {
        lastSentProfileStatus = newProfileStatus;
        try {
            profilesDB.saveLastSentProfileStatus(newProfileStatus);
        } catch (Exception e) {
            log.error("updateLastSentProfileStatus", e);
        }
    }

	 /**
	  * Sends the message item as an internal command with the fixed id "agent_internal_command";
	  * errors are logged.
	  */
	 private void runProfileMessage(AdvancedMessagingItem statusMessage){

			try {
				
				CommandAdvancedMessaging advancedMessagingCommand = new CommandAdvancedMessaging();
				advancedMessagingCommand.setAdvancedMessagingItem(statusMessage);

				Command command = new Command();
				command.setCommandData(advancedMessagingCommand);
				command.setId("agent_internal_command");

				 // The third argument is passed as false, as in handleSyncPendingTask.
				 CommandsManager.get().handleArrivedCommand("agent_internal_command", 
						 command, 
						 false);
			 } catch (Exception e) {
			 	log.error(StringUtils.EMPTY, e);
			}
			
		}	

	/**
	 * Removes one profile through removeProfiles, so kiosk, firmware flag and trigger cleanup all
	 * run, then forces a walk so another profile can become active. An unknown id only logs a
	 * warning.
	 */
	public void handleProfileStop(String profileIdAndVersion) {
		ProfileMetaData profileMetaData = getProfileMetaData(profileIdAndVersion);
		if (profileMetaData != null && profileMetaData.getProfile() != null) {
			List<Profile> toRemoveProfiles = new ArrayList<>();
			Profile profile = profileMetaData.getProfile();
			toRemoveProfiles.add(profile);

			log.debug("handleProfileStop: Stopping profile {} {} {}",
					profile.getId(),
					profile.getVersion(),
					profile.getName());
			try {
				// Removal happens before the walk, so the walk runs on the reduced list.
				removeProfiles(toRemoveProfiles);

				// A forced walk bypasses the five-minute throttle.
				handleAllProfiles(getCurrentProfiles(), false, true);
			} catch (Exception e) {
				log.error("handleProfileStop: Error while stopping profile {}", profileIdAndVersion, e);
			}
		} else {
			log.warn("handleProfileStop: No profile found for ID and Version: {}", profileIdAndVersion);
		}
	}
	
	/**
	 * Removes every held profile through removeProfiles, so each gets the same cleanup; an empty
	 * list only logs.
	 */
	public void removeAllProfiles() {
		List<Profile> toRemoveProfiles = getCurrentProfiles();
		if(toRemoveProfiles.isEmpty()) {
			log.debug("removeAllProfiles: No profiles to remove");
			return;
		}
		log.debug("removeAllProfiles: Removing {} profiles", toRemoveProfiles.size());
		try {
			// The snapshot from getCurrentProfiles holds the list taken before removal starts.
			removeProfiles(toRemoveProfiles);
		} catch (Exception e) {
			log.error("removeAllProfiles: Error while removing all profiles", e);
		}
	}

	// Success resets the attempts; a transient failure gives one attempt back.
	static int decideNewAttemptsAfterInstall(int currentAttempts, boolean success, boolean transientFailure) {
		// Examples: (3, false, true) gives 2; (0, false, true) gives 0; (3, false, false) gives 3.
		if (success) {
			return 0;
		}
		// An attempt count of 0 is not taken below zero.
		return transientFailure && currentAttempts > 0 ? currentAttempts - 1 : currentAttempts;
	}

	// Counts consecutive transient failures; anything else resets the count.
	static int decideNewConsecutiveTransientAfterInstall(int currentCount, boolean success, boolean transientFailure) {
		// Examples: (4, false, true) gives 5; (4, false, false) gives 0; success gives 0.
		if (success) {
			return 0;
		}
		if (transientFailure) {
			return currentCount + 1;
		}
		return 0;
	}

	/**
	 * True only on the crossing call: (9, 10, 10) is true, while (10, 11, 10) is false.
	 */
	static boolean isCapJustReached(int prevCount, int newCount, int cap) {
		return prevCount < cap && newCount >= cap;
	}

	// A retry after the cap is allowed only once the network came back online after going offline,
	// and later than the most recent event.
	static boolean networkAllowsPostCapRetry(long lastNetworkOfflineAt, long lastNetworkOnlineAt,
			long mostRecentEventAt) {
		// Example: offline at 100, online at 200, last event at 150 gives true; a last event at
		// 250 gives false; no offline seen (0) gives false.
		return lastNetworkOfflineAt > 0L && lastNetworkOnlineAt > lastNetworkOfflineAt
				&& lastNetworkOnlineAt > mostRecentEventAt;
	}


	/**
	 * Handles completion of profile OTA commands. It writes the final state, walks again (forced
	 * only after success), and on success resets attempts and runs the ota_success message. It
	 * then settles the Never-profile firmware flags. It does not check the walk-in-progress flag.
	 */
	class OtaCompleteObserver implements Observer {
		private String completeMessage;
		
		public OtaCompleteObserver(String _completeMessage) {
			completeMessage = _completeMessage;
		}

		@Override
		public void update(Observable o, Object arg) {
			try {
				// Commands without profile headers are ignored.
				CommandAndDeviceCommandId receivedCY = (CommandAndDeviceCommandId)arg;
				if(receivedCY.headers != null && receivedCY.headers.containsKey("profilecommandtype")
					&& StringUtils.equalsIgnoreCase(receivedCY.headers.get("profilecommandtype"),
						"ota")) {
					// The device command id is the profile id, set when the OTA command was built.
					String profileId = receivedCY.getDeviceCommandID();
					String profileVersion = receivedCY.headers.get("profileVersion");
					
					log.debug("OtaCompleteObserver: profileID: " + profileId + " version: " + profileVersion + " completeMessage: " + completeMessage);
					// A profile removed while its OTA ran is only logged.
					ProfileMetaData profileMetaData = getProfileMetaData(profileId + "_" + profileVersion);
					
					if(profileMetaData != null) {
						Profile profile = profileMetaData.getProfile();
						CommandData cd = receivedCY.getCommand().getCommandData();
						String otaRepoId = null;
						// The repo id comes from the command data rather than the repo_id header.
						if(cd instanceof CommandSendOTAItem) {
							otaRepoId = ((CommandSendOTAItem) cd).getOtaItem().getRepositoryItemId();
						}
						else if(cd instanceof CommandOTAUpdateEngine) {
							otaRepoId = ((CommandOTAUpdateEngine) cd).getOtaUpdateEngineItem().getRepositoryItemId();
						}
						else {
							log.error("OtaCompleteObserver: commandData is not CommandSendOTAItem or CommandOTAUpdateEngine");
							return;
						}

						// The final state ends the 10-hour running window, which frees every
						// profile's sub-items.
						updateProfileItemState(profile, "ota", otaRepoId, completeMessage, false);
						
						boolean postInstall = StringUtils.equalsIgnoreCase(completeMessage, "AFTER_INSTALL_SUCCESS");
						// After a failure the walk is not forced, so the throttle may skip it.
						handleAllProfiles(getCurrentProfiles(), false, postInstall);
						
						// Substring SUCCESS selects the success path.
						if(StringUtils.containsIgnoreCase(completeMessage, "SUCCESS")) {
							resetProfileItemStateAttempts(profile, "ota", otaRepoId);
							
							//run success message
							try {
								if(profile.getProfileMessages() != null && profile.getProfileMessages().get("ota_success") != null) {									
									runProfileMessage(profile.getProfileMessages().get("ota_success"));
								}
							} catch (Exception e) {
								log.error(StringUtils.EMPTY,e);
								
							}
						}
						
						// Runs after both outcomes; only Never-type profiles are affected.
						try {
							checkOTAOnDemandComplete(profile);
						} catch (RemoteException e) {
							log.error(StringUtils.EMPTY,e);
						}
					}
					else {
						log.error("profileMetaData is null for profileID: " + profileId + " version: " + profileVersion);
					}
				}
			} catch (Exception e) {
				log.error(StringUtils.EMPTY,e);
				
			}
		}
	}

	/**
	 * Handles package completions from CommandsManager. It ignores calls made while a walk is
	 * running on this thread, since handlePackage does its own bookkeeping for sync installs. It
	 * accepts only commands with ct=profile and type package. Under the profile lock it writes the
	 * final state and clears cap state, resetting attempts on success, then walks again.
	 */
	class PackageCompleteObserver implements Observer {
		private String completeState;
		
		public PackageCompleteObserver(String _completeState) {
			completeState = _completeState;
		}

		@Override
		public void update(Observable o, Object arg) {
			try {
				// Sync installs report completion on the walking thread, where this flag is set.
				if(Boolean.TRUE.equals(profileWalkInProgress.get())) return;
				
				CommandAndDeviceCommandId receivedCY = (CommandAndDeviceCommandId)arg;
				// Both headers are required, so commands from other callers are ignored.
				if(receivedCY.headers != null && receivedCY.headers.containsKey("profilecommandtype")
					&& StringUtils.equalsIgnoreCase(receivedCY.headers.get("profilecommandtype"),
							"package")
						&& StringUtils.equalsIgnoreCase(receivedCY.headers.get("ct"),
								"profile")) {	
					
					// The profile id and version from the headers form the lookup key.
					String profileId = receivedCY.getDeviceCommandID();
					String profileVersion = receivedCY.headers.get("profileVersion");
					String packageRepoId = receivedCY.headers.get("repo_id");
					
					log.debug("PackageCompleteObserver: profileID: " + profileId + " version: " + profileVersion + " repoId: " + packageRepoId + " state: " + completeState);
					ProfileMetaData profileMetaData = getProfileMetaData(profileId + "_" + profileVersion);
					
					if(profileMetaData != null) {
						Profile profile = profileMetaData.getProfile();
						// The same monitor as handlePackage, so this write cannot fall between its
						// check and its state change.
						synchronized (profileLocks.computeIfAbsent(profile.getIdAndVersion(), k -> new Object())) {
							updateProfileItemState(
									profile, "package", packageRepoId, completeState, false);
							if (StringUtils.containsIgnoreCase(completeState, "SUCCESS")) {
								resetProfileItemStateAttempts(profile, "package", packageRepoId);
								clearTransientCapState(profile, "package", packageRepoId);
							} else {
								// Any other final state also releases the transient cap.
								clearTransientCapState(profile, "package", packageRepoId);
							}
						}
						// Forced only after success; the walk waits for the ProfilesManager
						// monitor if another walk is running.
						boolean postInstall = StringUtils.equalsIgnoreCase(completeState, "AFTER_INSTALL_SUCCESS");
						handleAllProfiles(getCurrentProfiles(), false, postInstall);
					}
					else {
						log.error("PackageCompleteObserver: profileMetaData is null for profileID: " + profileId + " version: " + profileVersion);
					}
				}
			} catch (Exception e) {
				log.error("PackageCompleteObserver error",e);
			}
		}
	}

}
