package com.android.bthsrv.profiles;
import android.content.Context;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.AppCommandHandler;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.entities.AppRepoItem;
import com.belrorel.entities.FilesBundleRepoItem;
import com.belrorel.entities.PolicyRepoItem;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.SettingsRepoItem;
import com.belrorel.entities.ota.OTAItemBase;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileExecution;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStateItem;
import com.belrorel.entities.profiles.ProfileSubItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SystemTools;

public class ProfilesManager {
    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);

    private ProfilesDB profilesDB;

    private static final Integer MAX_WAIT_TIME_DEFAULT = 86400000; // one day
    /**
     * Carries the last handleProfileSubItem outcome to handleProfileNow. It is non-null only after
     * a package item.
     */
    private ProfileItemResult handleProfileSubItemResult;

    /**
     * Only ASYNC_BLOCKING changes control flow in handleProfileNow.
     */
    public enum ProfileItemResult {
        DONE,
        ASYNC_BLOCKING,
        ASYNC_CONTINUE
    }

    private void handleProfileMessage(Profile profile) {
        String profileState = getProfileState(profile);
        if (StringUtils.equalsIgnoreCase(profileState, "IN_PROGRESS")) {
            log.debug("handleProfileMessage: not done yet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
        // Runs a message at most once per result. The stored messageState must differ from the
        // newly computed state.
        if (StringUtils.equalsIgnoreCase(profileMetaData.getMessageState(), profileState)) {
            log.debug("handleProfileMessage: already handled and same state: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }

        AdvancedMessagingItem successItem = (AdvancedMessagingItem) profile.getProfileMessages().get("profile_success");
        AdvancedMessagingItem failedItem = (AdvancedMessagingItem) profile.getProfileMessages().get("profile_failed");

        if (StringUtils.equalsIgnoreCase(profileState, "SUCCESS") && successItem != null) {
            log.debug("handleProfileMessage: SUCCESS: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            runProfileMessage(successItem);
        }

        if (StringUtils.equalsIgnoreCase(profileState, "FAILED") && failedItem != null) {
            log.debug("handleProfileMessage: FAILED: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            runProfileMessage(failedItem);
        }

        // Stored even when no message exists for this state, so the same state is not evaluated
        // again.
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

    private String getProfileState(Profile profile) {
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
        if (profileMetaData == null) {
            return null;
        }
        final List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
        // A null sub item list counts as zero items.
        int total = profileSubItems != null ? profile.getProfileSubItems().size() : 0;
        int done = 0;
        boolean isSuccess = true;
        HashMap<String, ProfileStateItem> profileStates = profileMetaData.getStates();
        if (profileStates == null) {
            profileStates = new HashMap<>();
        }
        for (ProfileStateItem profileStateItem : profileStates.values()) {
            // Matching is by substring, so any state containing FAILED marks the whole profile as
            // failed once all are done.
            if (profileStateItem != null && StringUtils.containsIgnoreCase(profileStateItem.getState(), "FAILED")) {
                isSuccess = false;
                done++;
            }
            if (profileStateItem != null && (StringUtils.containsIgnoreCase(profileStateItem.getState(), "SUCCESS") ||
                    StringUtils.containsIgnoreCase(profileStateItem.getState(), "NO_CHANGES_REQUIRED"))) {
                done++;
            }
        }
        // done counts every stored state, not only those of current sub items. A sub item with no
        // state, or with CONDITION_NOT_MET, keeps the profile IN_PROGRESS. No sub items and no
        // states gives SUCCESS.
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

    private boolean hasProfileMessage(Profile profile) {
        return profile.getProfileMessages() != null && (profile.getProfileMessages().containsKey("profile_success") ||
                profile.getProfileMessages().containsKey("profile_failed"));
    }

    private boolean checkIfStopAfterExecution(Profile profile, ProfileSubItem profileSubItem) {
        Boolean shouldStop = profileSubItem.getStopAfterExecution();
        if (shouldStop == null) {
            return false;
        } else {
            return shouldStop;
        }
    }

    /**
     * No wait applies when there is no state, no state data or no lastRunAttempt.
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
        // The stored value must be a Long. Any other boxed type, such as Integer, throws
        // ClassCastException here.
        long lastRunAttempt = (long) stateData.get("lastRunAttempt");
        long waitTimeBase = 10 * 60 * 1000; //10 minutes
        if (profileSubItem.getWaitTimeBase() != null) {
            waitTimeBase = profileSubItem.getWaitTimeBase().intValue();
        }
        float waitBackoffFactor = 2;
        if (profileSubItem.getWaitBackoffFactor() != null) {
            waitBackoffFactor = profileSubItem.getWaitBackoffFactor().floatValue();
        }
        // The wait grows per attempt: base 10 min, factor 2, attempts 3 gives 600000 * 8 = 4800000
        // ms (80 min). The long cast truncates the power, so factor 1.5 with attempts 1 multiplies
        // by 1, not 1.5.
        long waitTimeSinceLastRun = waitTimeBase * (long) Math.pow(waitBackoffFactor, profileStateItem.getAttempts());
        Integer maxWaitTime = profileSubItem.getMaxWaitTime();
        if (maxWaitTime == null) {
            maxWaitTime = MAX_WAIT_TIME_DEFAULT; // 24 hours
        }
        // The capped value is 86400000 ms (24 * 60 * 60 * 1000) unless the sub item sets its own
        // maxWaitTime.
        if (waitTimeSinceLastRun > maxWaitTime) {
            waitTimeSinceLastRun = maxWaitTime;
        }
        long diff = System.currentTimeMillis() - lastRunAttempt;
        // If lastRunAttempt is later than the current clock, diff is negative and the item keeps
        // waiting.
        if (diff < waitTimeSinceLastRun) {
            log.debug("checkIsNeedToWaitSinceLastRun:  " + profileSubItem.toString() + " diff: " + diff  + " waitTimeSinceLastRun: " + waitTimeSinceLastRun);
            return true;
        }
        return false;
    }

    /**
     * These names are used as the state key type. Any other repo type gives null.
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
     * The new id is saved before the kiosk is stopped for the previous profile. An empty stored id
     * means no earlier profile, so nothing is stopped.
     */
    private void handleCurrentProfileChange(Profile profile) {
        try {
            Context context = Manager.get().appContext;
            String current_profile_version_and_id = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("current_profile_version_and_id", "");
            String profile_version_and_id = profile.getIdAndVersion();
            if (!StringUtils.equalsIgnoreCase(current_profile_version_and_id, profile_version_and_id)) {
                PreferenceManager.getDefaultSharedPreferences(context).edit().
                        putString("current_profile_version_and_id", profile_version_and_id).commit();
                // The kiosk stops only if the previous profile's metadata still exists and it held
                // the current active policy.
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

    private void handleProfile(Profile profile, boolean isCondMet, HashMap<String, Object> profileExecutionContext) throws Exception {
        log.debug("handleProfile: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
        ProfileExecution profileExecution = profile.getProfileExecution();
        if (profileExecution != null) {
            if (profileExecution.isTimeFrame() || profileExecution.isScheduledTime()) {
                log.debug("handleProfile: isTimeFrame=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                // Nothing returns after this call, so time-frame and scheduled profiles also fall
                // through to handleProfileNow below.
                handleTimeFrameProfile(profile, profileExecution);
            } else if (profileExecution.isNever()) {
                boolean onDemand = false;
                if (profileExecutionContext.containsKey("onDemand")) {
                    // The context value must be a Boolean when the key is present.
                    onDemand = (boolean) profileExecutionContext.get("onDemand");
                }
                if (!onDemand) {
                    log.debug("handleProfile: isNever=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                    // Without onDemand, a "never" profile only flags firmware availability and
                    // never runs its sub items.
                    handleNeverExecutionProfile(profile, profileExecution, isCondMet);
                    return;
                } else {
                    log.debug("handleProfile: isNever=true onDemand=true, executing full profile: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                }
            } else if (profileExecution.isFirstRegister()) {
                log.debug("handleProfile: isFirstRegister=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                // The flag is only read here. A first-register profile runs on every call until
                // is_first_profile_done becomes true.
                final boolean isFirstProfileDone = isFirstProfileDone();
                if (isFirstProfileDone) {
                    log.debug("handleProfile: isFirstProfileDone=true: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                    return;
                } else {
                    log.debug("handleProfile: isFirstProfileDone=false: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
                }
            } else if (profileExecution.isOnIdle()) {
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
        // A null ProfileExecution, or the immediate type, runs the profile straight away.
        handleProfileNow(profile, isCondMet, profileExecutionContext);
    }

    private boolean isFirstProfileDone() {
        Context context = Manager.get().appContext;
        final boolean isFirstProfileDone = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean("is_first_profile_done", false);
        return isFirstProfileDone;

    }

    private void handleNeverExecutionProfile(Profile profile, ProfileExecution profileExecution, boolean isCondMet) throws RemoteException {
        if (!isCondMet) {
            log.debug("handleNeverExecutionProfile: !isConditionMet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        List<ProfileSubItem> profileSubItems = getProfileSubItemsByType(profile);
        boolean isAtLeastOneConditionMet = false;
        for (ProfileSubItem profileSubItem : profileSubItems) {
            // Only OTA sub items are checked, because getProfileSubItemsByType keeps only OTA
            // items.
            if (checkProfileCondition(profileSubItem.getProfileCondition())) {
                isAtLeastOneConditionMet = true;
                break;
            }
        }
        if (!isAtLeastOneConditionMet) {
            log.debug("handleNeverExecutionProfile: !isAtLeastOneConditionMet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        List<OTAItemBase> repoItems = getRepoItems(profile, OTAItemBase.class);
        if (repoItems == null || repoItems.size() == 0) {
            log.debug("handleNeverExecutionProfile: repoItems == null && repoItems.size() == 0: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        for (OTAItemBase otaItem : repoItems) {
            try {
                // Stops at the first OTA version that should be applied. An exception from one
                // item is logged and the next item is tried.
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
     * Returns only sub items whose repo item is an OTAItemBase. A null profile or null list gives
     * an empty list.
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

    private void handleProfileNow(Profile profile, Boolean isCondMet, HashMap<String, Object> profileExecutionContext) throws Exception {
        // On a system build, nothing runs while scmanager is inactive.
        if (ProcessTools.system && !SCManagerClient.get().active) {
            log.debug("scmanager not active, leaving");
            return;
        }
        if (!Manager.get().isNetworkAvailable && !isAllowOfflineProfile(profile)) {
            log.debug("network not available, leaving");
            return;
        }

        // A null isCondMet means the caller has not evaluated conditions yet, so they are checked
        // here.
        boolean isConditionMet = isCondMet == null ? checkConditions(profile) : isCondMet;
        if (!isConditionMet) {
            // An unmet profile condition clears its stats and may stop the kiosk if this profile
            // held the active policy.
            cleanProfileStats(profile);
            ifCurrentProfileStoppedBeingActiveStopKioskIfNeeded(profile);
            log.debug("handleProfileNow: isConditionMet: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName() + " " + isConditionMet);
            return;
        }

        final List<ProfileSubItem> profileSubItems = profile.getProfileSubItems();
        // Returns before doPostProfile, so no profile message is handled for a profile without sub
        // items.
        if (profileSubItems == null) {
            log.debug("handleProfileNow: profileSubItems == null: " + profile.getId() + " " + profile.getVersion() + " " + profile.getName());
            return;
        }
        int index = 0;
        for (ProfileSubItem profileSubItem : profileSubItems) {
            index++;
            try {
                // index is advanced before the try, so an item that throws still counts toward
                // isLastSubItem.
                final boolean isLastSubItem = index == profileSubItems.size();
                profileExecutionContext.put("isLastSubItem", isLastSubItem);
                final boolean profileSubItemDone = handleProfileSubItem(profile, profileSubItem, profileExecutionContext);
                // Reads the field that handleProfileSubItem just set. Only ASYNC_BLOCKING ends the
                // pass, and the early return also skips doPostProfile, so no profile message or
                // apps data is sent on this pass.
                if (handleProfileSubItemResult != null && handleProfileSubItemResult == ProfileItemResult.ASYNC_BLOCKING) {
                    log.debug("handleProfileNow: ASYNC_BLOCKING package subitem, stopping profile loop: " + profile.getId());
                    return;
                }
                // Stops the remaining sub items only when this one actually ran and its recorded
                // state is done and successful.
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
        doPostProfile(profile, profileExecutionContext);
    }

    private void ifCurrentProfileStoppedBeingActiveStopKioskIfNeeded(Profile profile) {
        try {
            Context context = Manager.get().appContext;
            String current_profile_version_and_id = PreferenceManager.getDefaultSharedPreferences(context).
                    getString("current_profile_version_and_id", "");
            String profile_version_and_id = profile.getIdAndVersion();
            // Multi-profile types skip the current-id match and go straight to the policy check.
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

    private boolean isAllowOfflineProfile(Profile profile) {
        // The global pref or property overrides the per-profile allow_offline flag.
        if (OEMManager.get().getPrefOrPropBool(Manager.get().appContext, "always_allow_offline_profiles", false))
            return true;
        // allow_offline must be stored as a Boolean.
        if (profile != null && profile.getMoreData() != null && profile.getMoreData().containsKey("allow_offline"))
            return (boolean) profile.getMoreData().get("allow_offline");
        return false;
    }

    private void doPostProfile(Profile profile, HashMap<String, Object> profileExecutionContext) {
        try {
            if (hasProfileMessage(profile)) {
                handleProfileMessage(profile);
            }
        } catch (Exception e) {
            log.error("handleProfileMessage", e);
        }
        try {
            // Only the presence of the key matters, not its value.
            if (profileExecutionContext.containsKey("anyAppsInstalled")) {
                Manager.get().threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the executor after a 5 s delay, so the caller is not
                            // blocked.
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

    private boolean isPersist(Profile profile, ProfileSubItem profileSubItem) {
        // An explicit sub item value wins, even false. The profile-level flag applies only when
        // the sub item leaves it null.
        if (profileSubItem.getPersistent() != null) {
            return profileSubItem.getPersistent();
        } else if (profile.isPersistent()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one listed file is missing under destPath. An exception is logged
     * and yields false.
     */
    private boolean isFileNotExist(FilesBundleRepoItem filesBundleRepoItem) {
        try {
            String destPath = filesBundleRepoItem.getDestPath();
            for (String file : filesBundleRepoItem.getFiles()) {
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

    private boolean handleProfileSubItem(Profile profile, ProfileSubItem profileSubItem, HashMap<String, Object> profileExecutionContext) {
        // Cleared first so that an early return below cannot leave the previous sub item's
        // ASYNC_BLOCKING in place for handleProfileNow to see. Only the package branch sets a
        // non-null value.
        handleProfileSubItemResult = null;

        if (isProfileOtaRunning()) {
            return false;
        }

        // The type name is null for repo types not listed in getProfileTypeNameFromProfileSubItem.
        if (checkTooManyAttemptsOrTooSoon(profile, getProfileTypeNameFromProfileSubItem(profileSubItem),
                profileSubItem.getRepoItem().getRepositoryItemId(), profileSubItem)) {
            return false;
        }
        final String profileType = getProfileTypeNameFromProfileSubItem(profileSubItem);
        final String profileItemId = profileSubItem.getRepoItem().getRepositoryItemId();
        if (!checkProfileCondition(profileSubItem.getProfileCondition())) {
            log.debug("handleProfileSubItem: checkProfileCondition:  " + profileSubItem.toString() + " res: false");
            // CONDITION_NOT_MET is not counted as done by getProfileState.
            updateProfileItemState(profile, profileType, profileItemId,
                    "CONDITION_NOT_MET", false);
            return false;
        }
        if (!checkIsNeedToBeExecuted(profile, profileSubItem, profileType, profileItemId, profileExecutionContext)) {
            log.debug("handleProfileSubItem: checkIsNeedToBeExecuted:  " + profileSubItem.toString() + " res: false");
            final ProfileStateItem profileStateItem = getProfileStateItem(profile, profileType, profileItemId);
            // NO_CHANGES_REQUIRED is recorded and reported only while no state exists yet, so
            // later passes do not report it again.
            if (profileStateItem == null) {
                updateProfileItemState(profile, profileType, profileItemId,
                        "NO_CHANGES_REQUIRED", false);
                reportSuccess(profile, "No changes required", profileExecutionContext, profileType, profileItemId);
            }

            return false;
        }

        try {
            // Placed in the context before dispatch, so the type handler can read the current sub
            // item.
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
        // Returns true even when the handler threw. true means the item was attempted, not that it
        // succeeded.
        return true;
    }

    /**
     * Any current profile with an OTA item in START_FW_UPDATE within 10 hours (36000000 ms) blocks
     * every sub item of every profile.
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
                    if (checkIfProfileItemStateIsRunning(profile, profileSubItem.getId(),
                            "ota", "START_FW_UPDATE", 10 * 60 * 60 * 1000)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
