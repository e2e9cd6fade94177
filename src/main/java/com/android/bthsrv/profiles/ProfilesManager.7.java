package com.android.bthsrv.profiles;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.triggers.CommonTriggerManager;
import com.android.bthsrv.triggers.ScheduleTriggerManager;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.entities.CommandStatus;
import com.belrorel.entities.commands.ScheduleProfileCommandData;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerSchedule;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileCondition;
import com.belrorel.entities.profiles.ProfileExecution;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStateItem;
import com.belrorel.entities.profiles.ProfileStatus;
import com.belrorel.entities.profiles.ProfileSubItem;
import com.belrorel.entities.profiles.SingleProfileState;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;

public class ProfilesManager {

    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);

    private ProfilesDB profilesDB;



    public List<ProfileMetaData> currentProfiles = new ArrayList<>();
    ProfileStatus lastSentProfileStatus = new ProfileStatus();



    /**
     * Removes only the four post-cap keys, leaving attempts and lastRunAttempt untouched. It saves
     * only when at least one key was present, and a missing profile, state map or item is a logged
     * no-op.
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
            // State items are keyed by item name, then "_", then item id, for example
            // "package_42".
            ProfileStateItem psi = states.get(profileItemName + "_" + profileItemId);
            if (psi == null) {
                log.warn("clearTransientCapState: PSI null (profile concurrently removed?) " + profile.getId() + " " + profileItemName + "_" + profileItemId);
                return;
            }
            boolean rem = false;
            if (psi.getStateData() != null) {
                rem |= psi.getStateData().remove("consecutiveTransientFailures") != null;
                rem |= psi.getStateData().remove("transientCapReachedAt") != null;
                rem |= psi.getStateData().remove("postCapAttempts") != null;
                rem |= psi.getStateData().remove("lastPostCapAttemptAt") != null;
            }
            if (rem) {
                profilesDB.saveProfile(profileMetaData);
            }
        } catch (Exception e) {
            log.error("clearTransientCapState " + profile.getId() + " " + profileItemId, e);
        }
    }


    /**
     * Indexed by the number of post-cap attempts already used: 0 waits 6h, 1 waits 24h and 2 waits
     * 72h. Its length also sets the post-cap budget.
     */
    private static final long[] POST_CAP_SCHEDULE_MS = {21600000L, 86400000L, 259200000L};

    /**
     * Kept equal to the schedule length so every postCap value that passes the budget check is a
     * valid schedule index.
     */
    private static final int POST_CAP_MAX_ATTEMPTS = POST_CAP_SCHEDULE_MS.length;

    /**
     * Static and volatile, so they are shared across all instances and visible across threads. 0
     * means no such event has been recorded.
     */
    private static volatile long lastNetworkOnlineAt = 0L;
    private static volatile long lastNetworkOfflineAt = 0L;




    /**
     * Returns true when this item must be skipped now. The checks run in order: the attempt limit,
     * then the post-cap gate, then spacing since the last run.
     */
    private boolean checkTooManyAttemptsOrTooSoon(Profile profile, String profileItemName, String profileItemId, ProfileSubItem currentProfileSubItem) {
        try {
            ProfileStateItem psi = getProfileStateItem(profile, profileItemName, profileItemId);
            if (psi == null) {
                return false;
            }
            int maxAttempts = getMaxAttempts(profile, profileItemName, profileItemId);
            // With no sub-item or no configured maximum, the limit is 5, so a fifth recorded
            // attempt blocks further runs.
            boolean isTooManyAttempts = psi.getAttempts() >= maxAttempts;

            if (isTooManyAttempts) {
                log.debug("too many attempts: " + isTooManyAttempts + " " + profile.getId() + " " + profileItemName + " " + profileItemId);
                return true;
            }

            boolean isAsyncPackage = StringUtils.equalsIgnoreCase(profileItemName, "package")
                    && StringUtils.equalsIgnoreCase(getProfilePackageInstallMode(currentProfileSubItem), "async");

            // post-cap gate: retries spaced by 6h, 24h, then 72h.
            if (!isAsyncPackage) {
                int consec = getConsecutiveTransientFailures(psi);
                // The post-cap gate starts only after 10 consecutive transient failures. Async
                // package installs never enter it.
                if (consec >= 10) {
                    int postCap = getPostCapAttempts(psi);
                    if (postCap >= POST_CAP_MAX_ATTEMPTS) {
                        log.debug("post-cap budget exhausted: " + profile.getId() + " " + profileItemName + " " + profileItemId
                                + " (consecutiveTransient=" + consec
                                + ", postCap=" + postCap + "/" + POST_CAP_MAX_ATTEMPTS + ")");
                        return true;
                    }
                    long capReachedAt = getCapReachedAt(psi);
                    // A zero stamp means the cap time was never recorded. Returning true here
                    // defers the first recovery attempt by a full first slot.
                    if (capReachedAt == 0L) {
                        // missing cap timestamp: stamp it now and defer the first recovery attempt
                        recordCapReached(profile, profileItemName, profileItemId);
                        log.warn("post-cap timestamp missing for " + profile.getId() + " " + profileItemId
                                + " — stamping now and deferring first recovery attempt by ~"
                                + (POST_CAP_SCHEDULE_MS[0] / 60_000L) + "m");
                        return true;
                    }
                    long now = System.currentTimeMillis();
                    // Spacing counts from the later of the cap stamp and the last post-cap
                    // attempt, so each slot waits from the most recent recovery try, not from the
                    // original cap.
                    long lastEventAt = Math.max(capReachedAt, getLastPostCapAttemptAt(psi));
                    long sinceMostRecentEventMs = clampedSinceMostRecentMs(now, lastEventAt);
                    // This value is used only for logging. The gate decisions use the
                    // most-recent-event age.
                    long sinceCapMs = clampedSinceMostRecentMs(now, capReachedAt);
                    boolean scheduleReady = scheduleAllowsPostCapRetry(postCap, sinceMostRecentEventMs);
                    boolean networkReady = networkAllowsPostCapRetry(lastNetworkOfflineAt, lastNetworkOnlineAt, lastEventAt);
                    if (!scheduleReady && !networkReady) {
                        // postCap is below POST_CAP_MAX_ATTEMPTS here because the budget check
                        // above already returned, so the index is in range. For example, with
                        // postCap=1 and 10h since the last event, the wait is 24h-10h=14h, logged
                        // as 840m.
                        long waitMs = POST_CAP_SCHEDULE_MS[postCap] - sinceMostRecentEventMs;
                        log.debug("post-cap waiting: " + profile.getId() + " " + profileItemName + " " + profileItemId
                                + " (postCap=" + postCap + "/" + POST_CAP_MAX_ATTEMPTS
                                + ", sinceCap=" + (sinceCapMs / 60_000L)
                                + "m, sinceMostRecent=" + (sinceMostRecentEventMs / 60_000L)
                                + "m, nextSlotIn=" + (waitMs / 60_000L) + "m)");
                        return true;
                    }
                    // When both gates are open, the log attributes the retry to the schedule.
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

            // A failure inside the too-soon check is logged and treated as "not too soon", so the
            // item may run.
            try {
                boolean isLastRunTooSoon = checkIsNeedToWaitSinceLastRun(psi, currentProfileSubItem);
                log.debug("too soon check: " + isLastRunTooSoon + " " + profile.getId() + " " + profileItemName + " " + profileItemId + " " + isTooManyAttempts);
                if (isLastRunTooSoon) {
                    return true;
                }
            } catch (Exception e1) {
                log.error("checkIsNeedToWaitSinceLastRun " + e1.getMessage());
            }
            return false;
        } catch (Exception e) {
            log.error("checkTooManyAttemptsOrTooSoon", e);
        }
        return false;
    }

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

    private ProfileSubItem getProfileSubItem(Profile profile, String profileItemName, String profileItemId) {
        ProfileSubItem res = null;
        // Matches by id only, ignoring case. profileItemName is used only in the log, and null is
        // returned when nothing matches.
        for (ProfileSubItem subItem : profile.getProfileSubItems()){
            if(StringUtils.equalsIgnoreCase(subItem.getId(), profileItemId)) {
                return subItem;
            }
        }
        log.debug("getProfileSubItem: profileSubItem not found: " + profile.getId() + " " + profileItemName + " " + profileItemId);
        return res;
    }


    private ProfileStateItem getProfileStateItem(Profile profile, String profileItemName, String profileItemId) {
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
        if(profileMetaData == null) {
            return null;
        }
        HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
        if(states == null) {
            return null;
        }
        ProfileStateItem psi = states.get(profileItemName + "_" + profileItemId);
        return psi;
    }

    /**
     * Same precondition: the profile id and version must resolve to stored metadata.
     */
    public void updateProfileItemStateByProfileID(String profileId, String profileVersion, String typeName, String profileItemId, String state, boolean increaseAttempt) {
        ProfileMetaData profileMetaData = getProfileMetaData(profileId + "_" + profileVersion);
        updateProfileItemState(profileMetaData.getProfile(), typeName, profileItemId, state, increaseAttempt);
    }

    public void updateProfileItemState(Profile profile, String profileItemName, String profileItemId, String state, boolean increaseAttempt) {
        updateProfileItemState(profile, profileItemName, profileItemId, state, increaseAttempt, false);
    }

    /**
     * resetAttempt is applied after increaseAttempt. If both are true, the attempt count ends at 0
     * but lastRunAttempt is still stamped.
     */
    public void updateProfileItemState(Profile profile, String profileItemName, String profileItemId, String state, boolean increaseAttempt, boolean resetAttempt) {
        log.debug("updateProfileItemState: " + profile.getId() + " " + profileItemName + " " + profileItemId + " " + state + " " + increaseAttempt);
        // Requires that metadata for this id and version exists; otherwise getStates throws. Save
        // failures are only logged, and the in-memory change stays.
        ProfileMetaData profileMetaData = getProfileMetaData(profile.getId() + "_" + profile.getVersion());
        HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
        if(states == null) {
            states = new HashMap<>();
            profileMetaData.setStates(states);
        }
        ProfileStateItem profileStateItem = states.get(profileItemName + "_" +  profileItemId);
        if(profileStateItem == null) {
            profileStateItem = new ProfileStateItem();
            profileStateItem.setAttempts(0);
            states.put(profileItemName + "_" +  profileItemId, profileStateItem);
        }
        profileStateItem.setTimeStamp(System.currentTimeMillis());
        profileStateItem.setState(state);
        if (increaseAttempt) {
            profileStateItem.setAttempts(profileStateItem.getAttempts() + 1);
            if (profileStateItem.getStateData() == null) {
                profileStateItem.setStateData(new HashMap<>());
            }
            profileStateItem.getStateData().put("lastRunAttempt", System.currentTimeMillis());
        }
        if(resetAttempt) {
            profileStateItem.setAttempts(0);
        }
        try {
            profilesDB.saveProfile(profileMetaData);
        } catch (Exception e) {
            log.error("updateProfileItemState", e);
        }
    }

    public void resetProfileItemStateAttempts(Profile profile, String profileItemName, String profileItemId) {
        setProfileItemStateAttempts(profile, profileItemName, profileItemId, 0);
    }

    /**
     * A missing state item is a no-op. A missing metadata or state map throws, and the outer catch
     * logs it.
     */
    public void setProfileItemStateAttempts(Profile profile, String profileItemName, String profileItemId, int attempts) {
        try {
            log.debug("resetProfileItemStateAttempts: " + profile.getId() + " " + profileItemName + " " + profileItemId);
            ProfileMetaData profileMetaData = getProfileMetaData(profile.getIdAndVersion());
            HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
            ProfileStateItem profileStateItem = states.get(profileItemName + "_" +  profileItemId);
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


    private void handleTimeFrameProfile(Profile profile, ProfileExecution profileExecution) throws Exception {
        String id = profile.getId() + "_" + profile.getVersion();
        TriggerSchedule triggerSchedule = profileExecution.getTriggerSchedule();

        // The trigger record is created once per id and version. The schedule manager is notified
        // on every call with the current schedule.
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
        ScheduleTriggerManager.get().handleTriggerAddedOrUpdated(profile.getId() + "_" + profile.getVersion(), triggerSchedule, true, false);
    }

    private void handleTags(List<String> tags) {

        // if there were no tags in the profile, the user removed all tags
        if(tags == null) {
            // A null tag list stores an empty set, which clears the saved tags. Duplicate tags
            // collapse in the set.
            tags = new ArrayList<>();
        }

        HashSet set = new HashSet(tags);
        ConfigManager.get().putStringSet(Manager.get().appContext, "tags", set);
    }

    public void dump() throws JsonProcessingException {
        String json = JsonTools.get().toPrityJson(currentProfiles);
        log.debug("profiles:\n\n" + json);
    }


    /**
     * Resetting the last sent status makes the next comparison differ, so the next status is
     * reported as changed.
     */
    public void clear() {
        currentProfiles.clear();
        profilesDB.clearAllProfiles();
        lastSentProfileStatus = new ProfileStatus();
    }



    private void handleIdleProfiles() {
        log.debug("handleIdleProfiles");
        // Each profile is handled in its own try, so one failing profile does not stop the rest.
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
     * Returns the condition result. The profile runs only when the conditions pass and it is the
     * first profile or of a type that allows multiple.
     */
    private boolean checkConditionAndHandleIfFirstOrTypeAllowMulti(Profile profile) throws Exception {
        boolean result = checkConditions(profile);
        if(!result) {
            log.debug("checkConditionAndHandleIfFirstOrTypeAllowMulti: checkConditions: " + " " + profile.getId() + " " + profile.getVersion() + " " + profile.getName() + " res: " + result);
            return result;
        }
        if (isFirstOrOfTypeAllowMultiProfile(profile)) {
            HashMap<String, Object> profileExecutionContext = createProfileExecutionContext(profile);
            // The active profile is read from the "current_profile_version_and_id" preference and
            // compared ignoring case. The empty default matches no profile.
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
     * Returns null when unchanged. lastSentProfileStatus is not updated here, so the caller must
     * call updateLastSentProfileStatus after sending.
     */
    public ProfileStatus getNewProfileStatusIfChanged() {
        ProfileStatus newProfileStatus = getCurrentProfileStatus();
        if (lastSentProfileStatus.equals(newProfileStatus)) {
            log.debug("checkProfileStatusChange: no change: " + newProfileStatus);
            newProfileStatus = null;
        }
        return newProfileStatus;
    }

    private ProfileStatus getCurrentProfileStatus() {
        String currentActiveProfileIDAndVersion = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("current_profile_version_and_id", "");
        ProfileStatus newProfileStatus = new ProfileStatus();
        ArrayList<SingleProfileState> profileStates = new ArrayList<>();
        // Every entry must resolve through getProfileMetaData, because a null single state would
        // fail at setActive.
        for (ProfileMetaData pmd : currentProfiles) {
            String profileIDAndVersion = pmd.getProfile().getIdAndVersion();
            SingleProfileState singleProfileStatus = getSingleProfileStatus(profileIDAndVersion);
            if(StringUtils.equalsIgnoreCase(profileIDAndVersion, currentActiveProfileIDAndVersion)) {
                singleProfileStatus.setActive(true);
            }
            singleProfileStatus.setIsMultiProfile(pmd.getProfile().isTypeOfAllowMultiProfile());
            profileStates.add(singleProfileStatus);

        }
        newProfileStatus.setProfileStates(profileStates);
        newProfileStatus.addProperty("user", String.valueOf(ProcessTools.currentUserID));
        return newProfileStatus;
    }

    /**
     * Returns null when no metadata exists. The condition result is cached on the condition
     * object, so later calls reuse the first computed value.
     */
    private SingleProfileState getSingleProfileStatus(String profileIDAndVersion) {
        SingleProfileState res;
        ProfileMetaData profileMetaData = getProfileMetaData(profileIDAndVersion);
        if(profileMetaData == null) {
            return null;
        }
        Profile profile = profileMetaData.getProfile();
        boolean isConditionMet = true; // a profile without a condition counts as met
        if (profile.getProfileCondition() != null) {
            ProfileCondition profileCondition = profile.getProfileCondition();
            if (profileCondition.conditionResultTempHolder != null) {
                isConditionMet = profileCondition.conditionResultTempHolder;
            } else {
                isConditionMet = checkProfileCondition(profileCondition);
                profileCondition.conditionResultTempHolder = isConditionMet;
            }
        }
        int numOfCompletedProfileItems = 0;
        int size = (null != profile) && (null != profile.getProfileSubItems()) ? profile.getProfileSubItems().size() : 0;
        // stays null while items are incomplete and none has failed
        String status = null;
        HashMap<String, ProfileStateItem> states = profileMetaData.getStates();
        if(states == null) {
            states = new HashMap<>();
        }
        Collection<ProfileStateItem> values = states.values();
        for(ProfileStateItem profileStateItem : values) {
            // Matching is by case-insensitive substring, so any state containing "FAILED" marks
            // the profile failed.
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
        // A profile with zero sub-items and no states reports SUCCESS. For three sub-items in
        // SUCCESS, NO_CHANGES_REQUIRED and CONDITION_NOT_MET, 3 == 3 gives SUCCESS. If one of them
        // is still pending, 2 != 3 and the status stays null.
        if(numOfCompletedProfileItems == size) {
            status = "SUCCESS";
        }
        res = new SingleProfileState();
        res.setId(profileIDAndVersion);
        res.setStatus(status);
        res.setActive(false);
        res.setConditionMet(isConditionMet);
        res.setName(profile.getName());
        // batchNumber must be numeric text; otherwise parseInt throws NumberFormatException.
        if ((null != profile) && (null != profile.getProperties()) && (profile.getProperties().containsKey("batchNumber")))
            res.setBatchNumber(Integer.parseInt(profile.getProperties().get("batchNumber").toString()));
        return res;
    }


    private void onPreUpdateCommandStatus(HashMap<String, Object> commandStatusAndCommand) {
        CommandStatus commandStatus = (CommandStatus) commandStatusAndCommand.get("commandStatus");
        CommandAndDeviceCommandId commandAndDeviceCommandId = (CommandAndDeviceCommandId) commandStatusAndCommand.get("commandAndDeviceCommandId");
        HashMap<String, Object> profileExecutionContext = (HashMap) commandAndDeviceCommandId.getInternalObjProp("profileExecutionContext");
        // Acts only for the active profile, and only until this execution context has attached a
        // status once.
        if (null != profileExecutionContext && (Boolean)profileExecutionContext.getOrDefault("isActiveProfile", false)
                && !(Boolean)profileExecutionContext.getOrDefault("isStatusUpdated", false)) {
            boolean isLastSubProfileItem = (Boolean)profileExecutionContext.getOrDefault("isLastSubItem", false);
            ProfileSubItem subItem = null;
            Object oSubItem = profileExecutionContext.get("currentProfileSubItem");
            if(oSubItem != null) {
                if (oSubItem instanceof ProfileSubItem) {
                    subItem = (ProfileSubItem) oSubItem;
                } else {
                    // not a ProfileSubItem instance: convert it through JSON
                    try {
                        String s = JsonTools.get().ObjToString(oSubItem);
                        subItem = (ProfileSubItem) JsonTools.get().StrToObj(s, ProfileSubItem.class);
                    } catch (Exception e) {
                        log.error("onPreUpdateCommandStatus", e);
                    }
                }
            }
            if(subItem != null) {
                // A profile item's outcome is recorded on the last sub-item's EXECUTED, or on a
                // FAILURE of any sub-item.
                if ((StringUtils.equalsIgnoreCase(commandStatus.getStatus(), "EXECUTED") && isLastSubProfileItem) || StringUtils.equalsIgnoreCase(commandStatus.getStatus(), "FAILURE")) {
                    // now check the success/failure of the profile
                    Profile profile = (Profile) profileExecutionContext.get("profile");
                    if (profile != null) {
                        String profileItemName = getProfileTypeNameFromProfileSubItem(subItem);
                        String profileItemStatus = StringUtils.equalsIgnoreCase(commandStatus.getStatus(), "FAILURE") ? "FAILED" : "SUCCESS";
                        // The state is keyed by the repository item id of the sub-item.
                        updateProfileItemState(profile, profileItemName, subItem.getRepoItem().getRepositoryItemId(), profileItemStatus, false);
                        checkAndAddStatusToCommandStatus(commandStatus, profileExecutionContext);
                    }
                }
            }
        }
    }


    private void checkAndAddStatusToCommandStatus(CommandStatus commandStatus, HashMap<String, Object> profileExecutionContext) {
        try {
            ProfileStatus newProfileStatus = getNewProfileStatusIfChanged();
            if(newProfileStatus != null) {
                commandStatus.addHeader("profile_status", JsonTools.get().ObjToString(newProfileStatus));
                // Set only when a header was actually added, so later command statuses in the same
                // execution may still try.
                profileExecutionContext.put("isStatusUpdated", true);
            }
        } catch (Exception e) {
            log.error("checkAndAddStatusToCommandStatus", e);
        }
    }

    /**
     * The in-memory value is replaced before persisting. A persist failure is only logged.
     */
    public void updateLastSentProfileStatus(ProfileStatus newProfileStatus) {
        lastSentProfileStatus = newProfileStatus;
        try {
            profilesDB.saveLastSentProfileStatus(newProfileStatus);
        } catch (Exception e) {
            log.error("updateLastSentProfileStatus", e);
        }
    }
}
