package com.android.bthsrv.profiles;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.network.CommonPushHandler;
import com.android.bthsrv.triggers.CommonTriggerManager;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.entities.AppRepoItem;
import com.belrorel.entities.PolicyRepoItem;
import com.belrorel.entities.RepositoryFileMetaData;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileCondition;
import com.belrorel.entities.profiles.ProfileExecution;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStatus;
import com.belrorel.entities.profiles.ProfileSubItem;
import com.belrorel.entities.profiles.SyncData;
import com.belrorel.entities.profiles.SyncPendingTask;
import com.belrorel.entities.profiles.SyncResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UserInfo;

public class ProfilesManager {
    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);
    private ProfilesDB profilesDB;
    private final ConcurrentHashMap<String, Object> profileLocks = new ConcurrentHashMap<>();

    public List<ProfileMetaData> currentProfiles = new ArrayList<>();

    public long last_handle_profiles = 0;
    private final ThreadLocal<Boolean> profileWalkInProgress = new ThreadLocal<>();

    public void handleSyncPendingTasks(SyncResponse syncResponse) {
        try {
            // A null or empty response does nothing. Each task runs in its own try, so one failing
            // task does not stop the rest.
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

    public void handleSyncPendingTask(final SyncPendingTask syncPendingTask) throws IOException {
        String type = syncPendingTask.getType();

        if (StringUtils.equalsIgnoreCase(type, "push")) {
            // Push tasks are parsed on the shared executor. Every other type runs on the caller's
            // thread. Unknown types are ignored.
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
            // The command id comes from prefs when present; otherwise the fixed id
            // "agent_internal_command" is used.
            if (syncPendingTask.getPrefs() != null && syncPendingTask.getPrefs().containsKey("commandId")) {
                commandId = syncPendingTask.getPrefs().get("commandId").toString();
            } else {
                commandId = "agent_internal_command";
            }
            command.setId(commandId);
            HashMap<String, Object> params = new HashMap<>();
            Manager.get().getCommandsManager().handleArrivedCommand(commandId, command, false);
        } else if (StringUtils.equalsIgnoreCase(type, "register_force")) {
            RestClient.get().register(false, true);
        }
    }

    private void handleSyncWaitTimeFromRollout(HashMap props) {
        try {
            if (props != null && props.containsKey("waitTimeFrom")) {
                Long waitTimeFrom = Long.parseLong(props.get("waitTimeFrom").toString());
                Long waitTimeTo = Long.parseLong(props.get("waitTimeTo").toString());
                // The wait is uniform in [from, to). Example: from 60,000 and to 120,000 with a
                // random value of 0.5 gives 90,000. If waitTimeTo is absent or not a number, the
                // exception is logged and nothing is stored.
                long waitTime = waitTimeFrom + (long) (Math.random() * (waitTimeTo - waitTimeFrom));
                log.debug("handleSyncWaitTimeFromRollout: waitTime: " + waitTime);

                // The default is 86,400,000 ms, which is 24 hours. A longer wait is discarded and
                // any previously stored wait is left unchanged.
                long fullSyncInterval = ConfigManager.get().getLong("full_data_update_sync_interval", 1000 * 60 * 60 * 24);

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

    public void markAllUsersAsPendingSync() {
        try {
            // Only the system process marks users, and only when more than one user exists.
            if (!ProcessTools.system) {
                return;
            }

            List<UserInfo> usersList = MultiUsersManager.getUserList();
            if (usersList.size() <= 1) {
                return;
            }

            for (UserInfo userInfo : usersList) {
                try {
                    SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                    // One flag per user id, e.g. "user_sync_pending_10".
                    e.putBoolean("user_sync_pending_" + userInfo.getId(), true).commit();
                } catch (Exception ee) {
                    log.error("", ee);
                }
            }
        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    private void handleSyncProfilesRequest(SyncData syncData) {
        // Only id and version of each current profile are reported.
        List<Profile> profiles = getCurrentProfiles().stream().map(currentProfile -> {
            Profile profile = new Profile();
            profile.setId(currentProfile.getId());
            profile.setVersion(currentProfile.getVersion());
            return profile;
        }).collect(Collectors.toList());
        syncData.setCurrentProfiles(profiles);
    }

    public boolean doSyncProfiles() {
        return OEMManager.get().getPrefOrPropBool(Manager.get().appContext, "do_profiles", true);
    }

    public boolean doSyncApps() {
        // Both flags default to true, and both must hold.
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

    public void removeProfiles(List<Profile> toRemoveProfiles) {
        if (toRemoveProfiles == null) {
            return;
        }

        String profileIdVersion = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("current_profile_version_and_id", "");

        boolean isSomeProfileWithNeverExecutionType = false;
        boolean isSomeProfileWithCurrentActivePolicy = false;

        for (Profile toRemoveProfile : toRemoveProfiles) {
            String toRemoveProfileIdAndVersion = toRemoveProfile.getIdAndVersion();

            // If the removed profile was the stored current one, the stored id is cleared.
            if (StringUtils.equalsIgnoreCase(toRemoveProfileIdAndVersion, profileIdVersion)) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                e.putString("current_profile_version_and_id", "").commit();
            }

            //get profile from id
            Profile profileThatIsBeingRemoved = null;
            try {
                // The Profile is fetched before its list and DB entries are dropped below. The
                // trigger, "never" and policy checks that follow need it.
                ProfileMetaData profileMetaData = getProfileMetaData(toRemoveProfileIdAndVersion);
                if (profileMetaData != null) {
                    profileThatIsBeingRemoved = profileMetaData.getProfile();
                }
            } catch (Exception ee) {
                log.error("", ee);
            }

            // Entries are matched on id-and-version, ignoring case. A new list is assigned rather
            // than edited in place.
            currentProfiles = currentProfiles.stream().filter(profileMetaData -> !StringUtils.equalsIgnoreCase(profileMetaData.getProfile().getIdAndVersion(), toRemoveProfileIdAndVersion)).collect(Collectors.toList());
            profilesDB.removeProfile(toRemoveProfileIdAndVersion);

            // Drops the lock object so the map keeps no entry for a removed profile.
            profileLocks.remove(toRemoveProfileIdAndVersion);

            // Only time-frame or scheduled profiles have a trigger to remove.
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


        // Set once after the loop if any removed profile had execution type "never".
        if (isSomeProfileWithNeverExecutionType) {
            try {
                SCManagerClient.get().setSecured("com_uc_scmanager_firmware_available", "string", "false");
            } catch (Exception ee) {
                log.error("", ee);
            }
        }

        try {
            // The kiosk is stopped when a removed profile owns the running policy. It is also
            // stopped when no remaining profile has a policy sub-item while the kiosk still runs a
            // profile policy.
            if (isSomeProfileWithCurrentActivePolicy || (!isAnyPolicySubItem() && isCurrentPolicyFromProfile())) {
                LauncherManager.get().stopKiosk();
            }
        } catch (Exception ee) {
            log.error("", ee);
        }
    }

    private boolean isProfileWithCurrentActivePolicy(Profile profileThatIsBeingRemoved) {
        try {
            if (profileThatIsBeingRemoved == null) {
                return false;
            }

            if (profileThatIsBeingRemoved.getProfileSubItems() == null) {
                return false;
            }

            // With the kiosk off there is no active policy to match, so this returns false.
            boolean isKioskOn = LauncherManager.get().getIsKioskOn();
            if (!isKioskOn) {
                return false;
            }

            for (ProfileSubItem profileSubItem : profileThatIsBeingRemoved.getProfileSubItems()) {
                try {
                    if (profileSubItem.getRepoItem() instanceof PolicyRepoItem) {
                        PolicyRepoItem policyRepoItem = (PolicyRepoItem) profileSubItem.getRepoItem();
                        // The expected id is the policy id, "_", then the profile's
                        // id-and-version. Example: policy "p1" and id-and-version "X" give "p1_X".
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

    boolean isCurrentPolicyFromProfile() {
        boolean isKioskOn = LauncherManager.get().getIsKioskOn();
        if (!isKioskOn) {
            return false;
        }
        String currentPolicyID = LauncherManager.get().getCurrentPolicyID();
        // Profile-driven kiosk policies carry the prefix "profile_##_".
        return StringUtils.startsWithIgnoreCase(currentPolicyID, "profile_##_");
    }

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

    private boolean isProfileOfTypeNever(Profile toRemoveProfile) {
        if (toRemoveProfile == null) {
            return false;
        }

        if (toRemoveProfile.getProfileExecution() == null) {
            return false;
        }

        return toRemoveProfile.getProfileExecution().isNever();
    }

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

    public void handleAddedProfiles(List<Profile> addProfiles, List<Profile> allProfilesIndexes) {
        if (addProfiles == null) {
            return;
        }

        for (Profile addProfile : addProfiles) {
            // Added profiles get an empty metadata map. They are appended as given, and an
            // existing entry with the same id is not replaced.
            currentProfiles.add(new ProfileMetaData(addProfile, new HashMap<>()));
        }

        if (allProfilesIndexes != null && allProfilesIndexes.size() > 0) {
            for (ProfileMetaData profileMetaData : currentProfiles) {
                for (Profile profile : allProfilesIndexes) {
                    // Matched by id only, not version, ignoring case; the first match wins.
                    if (StringUtils.equalsIgnoreCase(profileMetaData.getProfile().getId(), profile.getId())) {
                        profileMetaData.getProfile().setOrderIndex(profile.getOrderIndex());
                        break;
                    }
                }
            }

            // Sorted ascending by order index. Every current profile needs a non-null index here.
            // Profiles with no matching id in allProfilesIndexes keep the index they already had.
            currentProfiles = currentProfiles.stream().sorted((pmd1, pmd2) -> pmd1.getProfile().getOrderIndex().compareTo(pmd2.getProfile().getOrderIndex())).collect(Collectors.toList());
        }

        // The whole list is persisted, including when only the order changed.
        profilesDB.saveAllProfiles(currentProfiles);
    }

    public String injectTestProfile(String downloadUrl, String packageName, int versionCode, long fileSize, Integer maxAttempts) {
        return injectTestProfile(downloadUrl, packageName, versionCode, fileSize, maxAttempts, null, null);
    }

    /**
     * Builds a profile with one app sub-item and an empty condition item list. It is appended only
     * to the in-memory list and is not written to profilesDB here. Ids come from
     * currentTimeMillis, so two calls in the same millisecond get the same id.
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

        HashMap<String, Object> properties = new HashMap<>();
        properties.put("split", false);
        properties.put("fileSize", fileSize);
        properties.put("files", new String[]{packageName + "-" + versionCode + ".apk"});
        properties.put("packageName", packageName);
        properties.put("multiUser", false);
        properties.put("versionCode", versionCode);

        HashMap<String, String> hashData = new HashMap<>();
        if (StringUtils.isNotEmpty(checksum)) {
            hashData.put("checksum", checksum);
            // With a checksum but no hash type, MD5 is used. Without a checksum the hash type is
            // "none".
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

        Profile profile = new Profile();
        profile.setId(profileId);
        profile.setVersion(1);
        profile.setName("VDEV-12781 test profile " + packageName);

        ProfileCondition condition = new ProfileCondition();
        condition.setProfileConditionItems(new ArrayList<>());
        profile.setProfileCondition(condition);

        List<ProfileSubItem> subItems = new ArrayList<>();
        subItems.add(profileSubItem);
        profile.setProfileSubItems(subItems);

        currentProfiles.add(new ProfileMetaData(profile, new HashMap<>()));

        log.debug("VDEV-12781 injectTestProfile: profileId=" + profileId + " repoItemId=" + repoItemId + " pkg=" + packageName + " v=" + versionCode + " url=" + downloadUrl + " maxAttempts=" + maxAttempts);
        return profileId;
    }

    /**
     * Not forced, so the 5-minute throttle applies.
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

    public synchronized void handleAllProfiles(List<Profile> profiles, boolean fromServerSync, boolean force) {
        handleAllProfiles(profiles, fromServerSync, force, false);
    }

    /**
     * Synchronized on this instance, so walks from different threads run one at a time. A nested
     * call from the same thread is not blocked, because Java monitors are reentrant.
     */
    public synchronized void handleAllProfiles(List<Profile> profiles, boolean fromServerSync, boolean force, boolean isOnDemandInvocation) {
        // Re-entry guard: only the outermost walk on this thread sets and clears the flag.
        boolean isReentrant = Boolean.TRUE.equals(profileWalkInProgress.get());
        if (!isReentrant) {
            profileWalkInProgress.set(Boolean.TRUE);
        }
        try {
            handleAllProfilesImpl(profiles, fromServerSync, force, isOnDemandInvocation);
        } finally {
            // Only the outermost call clears the flag, even if an inner walk throws. The flag
            // stays set until the first walk on this thread returns.
            if (!isReentrant) {
                profileWalkInProgress.remove();
            }
        }
    }

    private void handleAllProfilesImpl(List<Profile> profiles, boolean fromServerSync, boolean force, boolean isOnDemandInvocation) {
        if (!force) {
            long tick = System.currentTimeMillis();
            long sub = tick - last_handle_profiles;
            // Unless forced, a walk within 5 minutes (300,000 ms) of the last one is skipped.
            // Example: last run at 1,000,000 and now 1,200,000 gives a diff of 200,000, so it
            // returns. With the initial value 0, the first walk always passes.
            if (sub < 5 * 60 * 1000L) {
                log.debug("handleAllProfiles: diff: " + sub + " lastRun: " + last_handle_profiles + " not running again");
                return;
            }
        }

        try {
            OEMManager.get().doPreHandleAllProfiles(profiles);
        } catch (Exception ee) {
            log.error("", ee);
        }

        // On-demand walks leave the timestamp alone, so they never push back the next periodic
        // walk. The timestamp is set before any profile is processed, even when the list is empty.
        if (!isOnDemandInvocation) {
            last_handle_profiles = System.currentTimeMillis();
        }

        List<Profile> removeProfiles = new ArrayList<>();
        if (profiles.size() != 0) {
            boolean firstProfileDone = false;

            for (Profile profile : profiles) {
                try {
                    if (profile != null && profile.getProfileCondition() != null) {
                        // Clears any condition result held from a previous walk before this walk
                        // evaluates the profile again.
                        profile.getProfileCondition().conditionResultTempHolder = null;
                    }

                    try {
                        // Old-style profiles are collected and removed only after the loop, so the
                        // list being walked is not changed mid-iteration.
                        boolean isDeleteProfile = checkIfOldProfile(profile);
                        if (isDeleteProfile) {
                            removeProfiles.add(profile);
                            continue;
                        }
                    } catch (Exception ee) {
                        log.error("", ee);
                    }

                    HashMap<String, Object> profileExecutionContext = createProfileExecutionContext(profile);
                    if (isOnDemandInvocation) {
                        profileExecutionContext.put("onDemand", true);
                    }

                    // Only the first profile whose condition holds and that is neither
                    // multi-profile nor "never" becomes active. Later single-profile entries are
                    // skipped and their persisted item state is reset. List order therefore
                    // decides which profile wins.
                    if (firstProfileDone && !profile.isTypeOfAllowMultiProfile() && !isProfileOfTypeNever(profile)) {
                        cleanProfileStats(profile);
                        log.debug("skipping profile because firstProfileDone: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                        continue;
                    }

                    boolean isConditionMet = checkConditions(profile);
                    if (!isConditionMet) {
                        ifCurrentProfileStoppedBeingActiveStopKioskIfNeeded(profile);
                    }

                    profileExecutionContext.put("isActiveProfile", false);
                    // Multi-profile and "never" profiles run without taking the single active
                    // slot.
                    if (isConditionMet && !profile.isTypeOfAllowMultiProfile() && !isProfileOfTypeNever(profile)) {
                        firstProfileDone = true;
                        handleCurrentProfileChange(profile);
                        profileExecutionContext.put("isActiveProfile", true);
                    }

                    handleProfile(profile, isConditionMet, profileExecutionContext);
                } catch (Exception ee) {
                    log.error("handleAddedProfiles", ee);
                }
            }

            // Set only for server-sync walks over a non-empty list.
            if (fromServerSync) {
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit();
                e.putBoolean("is_first_profile_done", true).commit();
            }
        }

        try {
            if (removeProfiles.size() > 0) {
                removeProfiles(removeProfiles);
                // Runs only when at least one profile was removed in this walk.
                ConfigManager.get().putLong("last_full_sync_tick_time", 0);
            }
        } catch (Exception ee) {
            log.error("", ee);
        }

        // Reached after removals, but not when the throttle returned early.
        checkIfProfileStatusChangedAndUpdateIfNeeded();
    }

    private void cleanProfileStats(Profile profile) {
        List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
        if (profileSubItems == null) {
            return;
        }

        for (ProfileSubItem profileSubItem : profileSubItems) {
            if (!isPersist(profile, profileSubItem)) {
                continue;
            }

            if (StringUtils.equalsIgnoreCase(getProfileTypeNameFromProfileSubItem(profileSubItem), "remote_exec") ||
                    StringUtils.equalsIgnoreCase(getProfileTypeNameFromProfileSubItem(profileSubItem), "settings") ||
                    StringUtils.equalsIgnoreCase(getProfileTypeNameFromProfileSubItem(profileSubItem), "file_bundle")) {
                // Persisted remote_exec, settings and file_bundle items of a skipped profile have
                // their state reset.
                updateProfileItemState(profile, getProfileTypeNameFromProfileSubItem(profileSubItem), profileSubItem.getId(), null, false, true);
            }
        }
    }

    private boolean checkIfOldProfile(Profile profile) {
        if (profile.getProfileSubItems() != null && profile.getProfileSubItems().size() > 0) {
            return false;
        }

        return profile.getOtaItem() != null
                || profile.getRepositoryFileMetaDataList() != null
                || profile.getRemoteExecItemsList() != null
                || profile.getFilesBundleRepoItemList() != null;
    }

    private void checkIfProfileStatusChangedAndUpdateIfNeeded() {
        boolean afterRegisterSuccess = ConfigManager.get().getBoolean("after_register_success", false);
        // Status reporting waits until registration has succeeded.
        if (!afterRegisterSuccess) {
            log.debug("checkIfProfileStatusChangedAndUpdateIfNeeded: not registered yet, deferring profile status");
            return;
        }

        ProfileStatus profileStatus = getNewProfileStatusIfChanged();
        if (profileStatus != null) {
            try {
                RestClient.get().updateData(profileStatus, "/device2/updatedata/updateteprofilestatus", true);
                // Recorded only after updateData returns without throwing. A thrown failure leaves
                // the last-sent status as it was.
                updateLastSentProfileStatus(profileStatus);
            } catch (Exception ee) {
                log.error("", ee);
            }
        }
    }

    private HashMap<String, Object> createProfileExecutionContext(Profile currentProfile) {
        HashMap<String, Object> profileExecutionContext = new HashMap<>();
        profileExecutionContext.put("profile", currentProfile);
        return profileExecutionContext;
    }

}
