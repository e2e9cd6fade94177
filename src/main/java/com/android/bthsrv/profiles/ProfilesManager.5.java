package com.android.bthsrv.profiles;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.services.CommandsManager;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.SettingsRepoItem;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandOTAUpdateEngine;
import com.belrorel.entities.commands.CommandRemoteExec;
import com.belrorel.entities.commands.CommandRemoteSettings;
import com.belrorel.entities.commands.CommandSendOTAItem;
import com.belrorel.entities.ota.OTAItem;
import com.belrorel.entities.ota.OTAItemBase;
import com.belrorel.entities.ota.OTAUpdateEngineItem;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileCondition;
import com.belrorel.entities.profiles.ProfileConditionItem;
import com.belrorel.entities.profiles.ProfileMetaData;
import com.belrorel.entities.profiles.ProfileStateItem;
import com.belrorel.entities.profiles.ProfileSubItem;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfilesManager {
    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);

    private static final Set<String> PACKAGE_ASYNC_RUNNING_STATES = new HashSet<>(Arrays.asList("START_INSTALL", "QUEUED_DOWNLOAD", "DOWNLOADING", "INSTALLING"));

    private ProfilesDB profilesDB;

    private boolean isPackageAsyncRunning(Profile profile, String packageName, long maxRunTime) {
        ProfileStateItem profileStateItem = getProfileStateItem(profile, "package", packageName);
        // Only these four exact, case-sensitive states count as in progress.
        if (profileStateItem != null && PACKAGE_ASYNC_RUNNING_STATES.contains(profileStateItem.getState())) {
            long timeFromLastState = System.currentTimeMillis() - profileStateItem.getTimeStamp();
            // A state older than maxRunTime (milliseconds, compared against currentTimeMillis) is
            // treated as stale, so the package can be handled again.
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

    private boolean isBlocking(ProfileSubItem profilePackage) {
        // Items are blocking unless the server sends a "blocking" property saying otherwise
        if (profilePackage.getProperties() != null && profilePackage.getProperties().containsKey("blocking")) {
            try {
                Object object = profilePackage.getProperties().get("blocking");
                if (object instanceof Boolean) {
                    return (boolean)object;
                } else {
                    // Boolean.parseBoolean is true only for "true" in any case. Any other string,
                    // such as "yes", makes the item non-blocking.
                    return Boolean.parseBoolean(object.toString());
                }
            } catch (Exception e) {
                log.error("isBlocking parse error", e);
                // A null value under the key fails on toString and lands here, so the item stays
                // blocking.
                return true;
            }
        } else {
            return true;
        }
    }

    private String getProfilePackageInstallMode(ProfileSubItem profilePackage) {
        if (profilePackage.getProperties() != null && profilePackage.getProperties().containsKey("packageInstallMode")) {
            // The property is cast to String, so a non-string value throws to the caller.
            return (String) profilePackage.getProperties().get("packageInstallMode");
        } else {
            // Without the property, the configured mode is used, defaulting to "sync".
            return ConfigManager.get().getString("profile_package_install_mode", "sync");
        }
    }

    private boolean checkIfProfileItemStateIsRunning(Profile profile, String itemId, String profileitemName, String runningStateIdentifier, long maxRunTime) {
        ProfileStateItem profileStateItem = getProfileStateItem(profile, profileitemName, itemId);
        // Unlike the package check, the state only has to contain runningStateIdentifier, ignoring
        // case. For example, "start" matches "START_SETTINGS".
        if (profileStateItem != null && StringUtils.containsIgnoreCase(profileStateItem.getState(), runningStateIdentifier)) {
            long timeFromLastState = System.currentTimeMillis() - profileStateItem.getTimeStamp();
            // Past maxRunTime the item counts as not running.
            if (timeFromLastState > maxRunTime) {
                log.debug(profileitemName + " " + itemId + " is running for more than " + maxRunTime/1000 + " seconds, resetting state " + timeFromLastState/1000 + " seconds");
            } else {
                log.debug("handleProfileNow: " + profileitemName + " is now running for : " + timeFromLastState/1000 + " seconds " + profile.getId() + " " + itemId + " " + profileStateItem);
                return true;
            }
        }
        return false;
    }

    private void handleOTAItem(Profile profile, ProfileSubItem profileItem, HashMap<String, Object> profileExecutionContext) {
        OTAItemBase otaItemBase = (OTAItemBase) profileItem.getRepoItem();
        // The started state, with the flag true, is written before the command is built. If
        // building or sending fails, the exception is only logged and no end state is written
        // here.
        updateProfileItemState(profile, "ota", otaItemBase.getRepositoryItemId(), "START_FW_UPDATE", true);
        try {
            CommandAndDeviceCommandId otaCommandAndDeviceCommandId = createCommandAndDeviceCommandIdForOTA(profile, otaItemBase, profileExecutionContext);
            CommandsManager.get().notifyDoCommand(otaCommandAndDeviceCommandId);
        } catch (Exception e) {
            log.error("handleProfileNow", e);
        }
    }

    private CommandAndDeviceCommandId createCommandAndDeviceCommandIdForOTA(Profile profile, OTAItemBase otaItemBase, HashMap<String, Object> profileExecutionContext) {
        Command command = new Command();

        // The update-engine type is tested first, so an item that is both kinds gets the
        // update-engine command.
        if (otaItemBase instanceof OTAUpdateEngineItem) {
            CommandOTAUpdateEngine commandData = new CommandOTAUpdateEngine();
            commandData.setOtaUpdateEngineItem((OTAUpdateEngineItem) otaItemBase);
            command.setCommandData(commandData);
        } else if (otaItemBase instanceof OTAItem){
            CommandSendOTAItem commandData = new CommandSendOTAItem();
            commandData.setOtaItem((OTAItem) otaItemBase);
            command.setCommandData(commandData);
        }

        CommandAndDeviceCommandId otaCommandAndDeviceCommandId = new CommandAndDeviceCommandId(command, profile.getId());
        otaCommandAndDeviceCommandId.headers = new HashMap<>();
        otaCommandAndDeviceCommandId.headers.put("profilecommandtype", "ota");
        otaCommandAndDeviceCommandId.headers.put("repo_id", otaItemBase.getRepositoryItemId());
        otaCommandAndDeviceCommandId.headers.put("versionCode", otaItemBase.getVersion());
        // profileVersion calls toString, so the profile must have a version.
        otaCommandAndDeviceCommandId.headers.put("profileVersion", profile.getVersion().toString());
        otaCommandAndDeviceCommandId.headers.put("ct", "profile");
        otaCommandAndDeviceCommandId.addInternalObjProp("profileExecutionContext", profileExecutionContext);
        return otaCommandAndDeviceCommandId;
    }

    private void updateAlreadyReportedFailure(Profile profile, ProfileStateItem profileStateItem, String keyIdentifier) {
        try {
            if (profileStateItem == null) {
                log.error("updateAlreadyReportedFailure: profileStateItem == null");
                return;
            }

            if (profileStateItem.getStateData() == null) {
                profileStateItem.setStateData(new HashMap<>());
            }

            // isAlreadyReportedFailure reads only the presence of the key, not the "true" value.
            // The save goes to the metadata found by id and version, and a failed save leaves the
            // flag only on the in-memory item.
            profileStateItem.getStateData().put(keyIdentifier, "true");
            try {
                ProfileMetaData profileMetaData = getProfileMetaData(profile.getId() + "_" + profile.getVersion());
                profilesDB.saveProfile(profileMetaData);
            } catch (Exception e) {
                log.error("resetProfileItemStateAttempts", e);
            }
        } catch (Exception e) {
            log.error("updateAlreadyReportedFailure", e);
        }
    }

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
            // On an unexpected error the failure is assumed to be already reported.
            return true;
        }
    }

    private void handleRemoteExec(Profile profile, RemoteExecItem remoteExecItem, HashMap<String, Object> profileExecutionContext) {
        log.debug("handleProfileNow, handling: remoteExec: " + profile.getId() + " " + remoteExecItem.getRepositoryItemId());

        updateProfileItemState(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), "START_REMOTE_EXEC", true);

        CommandRemoteExec commandData = new CommandRemoteExec();
        commandData.setRemoteExecItem(remoteExecItem);

        Command cmd = new Command();
        cmd.setCommandData(commandData);
        cmd.setId(profile.getId());

        CommandAndDeviceCommandId remoteExecCommandAndDeviceCommandId = getCommandAndDeviceCommandId(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), cmd, profileExecutionContext);
        try {
            CommandsManager.get().notifyDoCommand(remoteExecCommandAndDeviceCommandId);
        } finally {
            // The outcome comes only from reportedFailure on the command object. Null means
            // success and also resets the attempt count; anything else marks failure. This block
            // runs before an exception from notifyDoCommand reaches the caller.
            if (remoteExecCommandAndDeviceCommandId.reportedFailure == null) {
                updateProfileItemState(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), "REMOTE_EXEC_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "remote_exec", remoteExecItem.getRepositoryItemId());
            } else {
                updateProfileItemState(profile, "remote_exec", remoteExecItem.getRepositoryItemId(), "REMOTE_EXEC_FAILED", false);
            }
        }
    }

    private void handleRemoteSettings(Profile profile, SettingsRepoItem settingsItem, HashMap<String, Object> profileExecutionContext) {
        RemoteSettingsBundle remoteSettingsBundle = settingsItem.getRemoteSettingsBundle();
        if (remoteSettingsBundle == null) {
            log.debug("failed to get settings item");
            // Returns before any state is written, so a missing bundle leaves no record for this
            // item.
            return;
        }

        log.debug("handleProfileNow, handling: settings: " + profile.getId() + " " + remoteSettingsBundle.getSettingsBundleId());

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
            // Same rule as remote exec: a null reportedFailure is success and resets attempts.
            if (remotesettingsCommandAndDeviceCommandId.reportedFailure == null) {
                updateProfileItemState(profile, "settings", remoteSettingsBundle.getSettingsBundleId(), "SETTINGS_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "settings", remoteSettingsBundle.getSettingsBundleId());
            } else {
                updateProfileItemState(profile, "settings", remoteSettingsBundle.getSettingsBundleId(), "SETTINGS_FAILED", false);
            }
        }
    }

    private boolean checkConditions(Profile profile){
        ProfileCondition condition = profile.getProfileCondition();

        boolean resultCondition = checkProfileCondition(condition);
        // The result is kept on the condition object as well as returned.
        condition.conditionResultTempHolder = resultCondition;

        return resultCondition;
    }


    public boolean checkProfileCondition(ProfileCondition condition) {
        if (condition == null) {
            return true;
        }
        // Items are ANDed: the first failing item returns false. A null condition or a null item
        // list matches.
        List<ProfileConditionItem> conditions = condition.getProfileConditionItems();
        if (conditions != null) {
            for (ProfileConditionItem profileConditionItem : conditions) {
                try {
                    String typeName = profileConditionItem.getType();
                    // Types are matched by case-insensitive substring in this order, and the first
                    // hit wins. A new type name containing an earlier token such as "MODEL" or
                    // "TAG" would be routed to that earlier check. Types that match no branch are
                    // ignored and count as met.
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
                        // FIRST_RUN holds only while isFirstProfileDone() is false.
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
                    // An exception while checking one item is logged and the loop moves on, so
                    // that item counts as met.
                    log.error("checkConditions", e);
                }
            }
        }

        return true;
    }

    private boolean checkScheduleExecution(ProfileConditionItem profileConditionItem) {
        try {
            // Evaluated against the current time in the default time zone.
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
        if (props == null || !(props.get("rangeTime") instanceof HashMap)
                || !(props.get("rangeDate") instanceof HashMap)
                || !(props.get("daysOfWeek") instanceof List) || ((List)props.get("daysOfWeek")).isEmpty()) {
            log.error("checkScheduleWindow: incomplete schedule condition, never matches: " + props);
            return false;
        }

        // Cloned so that moving the anchor back a day leaves 'cal' untouched for the time-of-day
        // check.
        Calendar dayAnchor = (Calendar) cal.clone();
        // An overnight window such as 2200-0600 belongs to the day it started on. At Tuesday 01:30
        // (130, below the end 600) the date and day-of-week checks run against Monday, so a
        // Monday-only schedule still matches until 06:00 Tuesday. The time check below keeps using
        // 'cal'.
        if (inPostMidnightPortion(props, cal)) {
            log.debug("checkScheduleWindow: post-midnight portion of an overnight window - anchoring day checks to the previous day");
            dayAnchor.add(Calendar.DAY_OF_MONTH, -1);
        }

        return inRangeDate(props, dayAnchor) && onAllowedDaysOfWeek(props, dayAnchor) && inRangeTime(props, cal);
    }

    static boolean isValidHHMM(int t) {
        // Accepts 0000 to 2359 with minutes below 60. So 1260 and 2400 are rejected, and 0
        // (midnight) is accepted.
        return t >= 0 && t <= 2359 && (t % 100) < 60;
    }

    /**
     * Whether 'cal' is in the post-midnight ([00:00, endTime)) portion of an overnight window.
     */
    public static boolean inPostMidnightPortion(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("rangeTime")) return false;
        HashMap<String, Integer> rangeTime = (HashMap)props.get("rangeTime");
        if (rangeTime == null || rangeTime.get("start") == null || rangeTime.get("end") == null) return false;

        int startTime = rangeTime.get("start");
        int endTime = rangeTime.get("end");
        int currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);

        // Only a window whose start is later than its end is overnight; start equal to end is not.
        // The values are not validated here; inRangeTime rejects them separately.
        return startTime > endTime && currentTime < endTime;
    }

    static boolean inRangeTime(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("rangeTime")) return false;

        HashMap<String, Integer> rangeTime = (HashMap)props.get("rangeTime");
        if (rangeTime == null || rangeTime.get("start") == null) {
            log.error("checkScheduleWindow: rangeTime missing or has no start, never matches: " + rangeTime);
            return false;
        }

        // The map is cast raw, so a stored value that is not an Integer throws ClassCastException
        // on unboxing here. checkScheduleExecution turns that into false.
        int startTime = rangeTime.get("start");
        // Time of day is encoded as HHMM in an int, the same encoding start and end use. For
        // example, 14:05 becomes 1405. Seconds are ignored.
        int currentTime = (cal.get(Calendar.HOUR_OF_DAY) * 100) + cal.get(Calendar.MINUTE);
        boolean overnightMatch = false;

        if (!isValidHHMM(startTime)) {
            log.error("checkScheduleWindow: invalid start time " + startTime + ", never matches");
            return false;
        }

        if (rangeTime.containsKey("end") && rangeTime.get("end") == null) {
            // Key present with a null value: never matches
            log.error("checkScheduleWindow: rangeTime has null end, never matches: " + rangeTime);
            return false;
        } else if (!rangeTime.containsKey("end")) {
            log.debug("checkScheduleWindow: Current time: {}, startTime: {}, endTime: {}",
                    currentTime, startTime, "not exist");
            // With no end key the window runs from start to midnight. For example, start 900
            // matches 0900 through 2359 every day.
            if (currentTime >= startTime) {
                log.debug("Current time is after or equal to the start time");
                return true;
            } else {
                log.debug("Current time is before the start time");
                return false;
            }
        } else { // contains end
            int endTime = rangeTime.get("end");
            if (!isValidHHMM(endTime)) {
                log.error("checkScheduleWindow: invalid end time " + endTime + ", never matches");
                return false;
            }
            log.debug("checkScheduleWindow: Current time: {}, startTime: {}, endTime: {}", currentTime, startTime, endTime);

            // The start is inclusive and the end exclusive in both shapes. For 2200-0600, 2200 and
            // 0559 match but 0600 does not. When start equals end the normal branch can never be
            // true, so such a window never matches.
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
                    log.debug("Current time is within time range");
                    return true;
                } else {
                    log.debug("Current time is outside the specified time range");
                    return false;
                }
            }
        }
    }

    static boolean onAllowedDaysOfWeek(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("daysOfWeek")) return false;

        List<Integer> dayOfWeekList = (List)props.get("daysOfWeek");
        if (dayOfWeekList == null) return false;
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). The list must hold Integer
        // values in this numbering for contains to find them.
        int today = cal.get(Calendar.DAY_OF_WEEK);
        log.debug("checkScheduleWindow: anchor day of week: {}, dayOfWeekList: {}", today, dayOfWeekList);
        if (dayOfWeekList.contains(today)) {
            log.debug("Today is within day of week");
            return true;
        } else {
            log.debug("Today is not within the specified days of the week");
            return false;
        }
    }

    static boolean inRangeDate(HashMap<String, Object> props, Calendar cal) {
        if (props == null || !props.containsKey("rangeDate")) return false;

        HashMap<String, Long> rangeDate = (HashMap)props.get("rangeDate");
        if (rangeDate == null) return false;
        if (rangeDate.get("fromDate") == null) {
            log.error("checkScheduleWindow: rangeDate has no fromDate, never matches: " + rangeDate);
            return false;
        }
        if (rangeDate.containsKey("toDate") && rangeDate.get("toDate") == null) {
            // Key present with a null value: never matches
            log.error("checkScheduleWindow: rangeDate has null toDate, never matches: " + rangeDate);
            return false;
        }

        long fromDate = rangeDate.get("fromDate");
        Date fromDateObj = new Date(fromDate);

        // Strip the time of day of 'cal' so the comparison is at day level
        Calendar truncated = (Calendar) cal.clone();
        truncated.set(Calendar.HOUR_OF_DAY, 0);
        truncated.set(Calendar.MINUTE, 0);
        truncated.set(Calendar.SECOND, 0);
        truncated.set(Calendar.MILLISECOND, 0);
        Date currentDate = truncated.getTime();

        // Without a toDate the range is open-ended from fromDate.
        if (!rangeDate.containsKey("toDate")) {
            log.debug("checkScheduleWindow: current date: {}, fromDate: {}, toDate: {}",
                    currentDate, fromDateObj, "not exist");
            // fromDate is compared with local midnight of the anchor day, so a day matches only if
            // fromDate is at or before its midnight. A fromDate at 09:00 makes that day fail and
            // the next day match.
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

            // toDate is compared with midnight, so a toDate at or after midnight of a day keeps
            // that whole day in range.
            if (!currentDate.before(fromDateObj) && !currentDate.after(toDateObj)) {
                log.debug("Today is within the date range");
                return true;
            } else {
                log.debug("Today is outside the specified date range");
                return false;
            }
        }

    }

    private boolean checkUserName(ProfileConditionItem profileConditionItem) throws PackageManager.NameNotFoundException, RemoteException, OldVersionException {
        String checkVal = (String) profileConditionItem.getValue();
        String userName = SCManagerClient.get().getUserName();
        // In regex mode String.matches must match the whole user name. Otherwise the comparison
        // ignores case.
        if (isRegex(profileConditionItem)) {
            boolean matches = userName.matches(checkVal);
            log.debug("checkUserName: checkVal:" + checkVal + " userName:" + userName + " matches:" + matches);
            return matches;
        } else {
            boolean check = StringUtils.equalsIgnoreCase(checkVal, userName);
            log.debug("checkUserName: checkVal:" + checkVal + " userName:" + userName + " matches:" + check);
            return check;
        }
    }

}
