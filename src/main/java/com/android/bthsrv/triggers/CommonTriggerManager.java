/*
 * Connects the trigger framework to profile syncing and to local trigger storage. During init it
 * registers two observers on the profiles manager. Before each sync request, one observer writes
 * the IDs and states of stored command triggers into the outgoing sync data. When a sync response
 * arrives, the other stops, removes, starts and adds triggers as the response lists them. Most
 * other overrides pass straight through to a TriggersDB field that initDB sets, and the one
 * instance is reached through get().
 */
package com.android.bthsrv.triggers;

import android.preference.PreferenceManager;

import com.android.bthsrv.Manager;
import com.android.bthsrv.profiles.ProfilesManager;
import com.android.bthsrv.services.CommandsManager;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.ui.KioskSettingsUIMananger;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.services.trigger.GeoFencingManagerBase;
import com.belrorel.agent.commons.services.trigger.ScheduleManagerBase;
import com.belrorel.agent.commons.services.trigger.TriggerStartupBase;
import com.belrorel.agent.commons.services.trigger.TriggerWifiManagerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.profiles.SyncData;
import com.belrorel.entities.profiles.SyncResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Singleton: the constructor is private and the only instance lives in the nested Holder class.
 */
public class CommonTriggerManager extends CommonTriggerManagerBase {
    static Logger log = LoggerFactory.getLogger(CommonTriggerManager.class);
    private boolean initDone;

    private CommonTriggerManager() {
    }

    /**
     * Base initialization runs before the observers are registered. A failure while registering is
     * only logged, so init never throws from here, but if the first registration fails the second
     * one is skipped.
     */
    @Override
    public void init(ManagerBase managerBase, GeoFencingManagerBase geoFencingManagerBase, TriggerWifiManagerBase triggerWifiManagerBase, ScheduleManagerBase scheduleManagerBase, TriggerStartupBase triggerStartupBase) {
        super.init(managerBase, geoFencingManagerBase, triggerWifiManagerBase, scheduleManagerBase, triggerStartupBase);

        try {
            // Runs with the SyncData about to be sent. If the argument is not a SyncData, the cast
            // throws, the outer catch logs it and the sync data is left as it was.
            ProfilesManager.get().onPreSyncRequest.addObserver((o, arg) -> {
                try {
                    SyncData syncData = (SyncData) arg;
                    List<TriggerMetaData> triggerMetaDatas = getTriggerMetaDatas();
                    // Maps trigger ID to trigger state. If two stored triggers share an ID, the
                    // later one overwrites the earlier.
                    Map<String, String> currentTriggerIDs = new HashMap<>();
                    if (triggerMetaDatas != null && !triggerMetaDatas.isEmpty()) {
                        for (TriggerMetaData triggerMetaData : triggerMetaDatas) {
                            // Each trigger is handled in its own try, so one malformed entry is
                            // logged and skipped while the rest are still reported.
                            try {
                                if (triggerMetaData == null) {
                                    log.debug("triggerMetaData is null, skipping");
                                    continue;
                                }
                                // only command triggers of type trigger_command are reported
                                if (StringUtils.equalsIgnoreCase(triggerMetaData.getActionType(), "command")) {
                                    String commandType = triggerMetaData.getCommandType();
                                    // When no command type is stored, it is derived from the
                                    // runtime class of the parsed action data. A
                                    // ScheduleProfileCommandData gives a value that does not match
                                    // trigger_command, so it is excluded. Any other class becomes
                                    // trigger_command and is reported. If parsing yields null,
                                    // getClass throws and only this trigger is skipped.
                                    if (StringUtils.isEmpty(commandType)) {
                                        CommandData commandData = JsonTools.get().StrToObj(triggerMetaData.actionData, CommandData.class);
                                        if (StringUtils.equalsIgnoreCase(commandData.getClass().getSimpleName(), "ScheduleProfileCommandData")) {
                                            commandType = "internal_trigger;";
                                        } else {
                                            commandType = "trigger_command";
                                        }
                                    }
                                    // The match is case-insensitive, so TRIGGER_COMMAND also
                                    // qualifies.
                                    if (StringUtils.equalsIgnoreCase(commandType, "trigger_command")) {
                                        currentTriggerIDs.put(triggerMetaData.getTriggerID(), triggerMetaData.getTriggerState());
                                    }
                                }
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        }
                    } else {
                        log.debug("no triggers found, not adding to sync data");
                    }
                    // Reached in both branches, so an empty map is set when no triggers qualify or
                    // none are stored.
                    syncData.setCurrentTriggerIDs(currentTriggerIDs);
                } catch (Exception e) {
                    log.error("failed to add triggers to sync data", e);
                }
            });

            // Exceptions are caught inside update so a bad response does not propagate back into
            // the notifier.
            ProfilesManager.get().onSyncResponseArrived.addObserver(new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    try {
                        handleSyncResponse((SyncResponse) arg);
                    } catch (Exception e) {
                        log.error("failed to handle sync response", e);
                    }
                }
            });
        } catch (Exception e) {
            log.error("failed to add observer to onPreSyncRequest", e);
        }
    }

    /**
     * Reads four keys from the triggers sync map in a fixed order: toStop, toRemove, toStart, then
     * toAdd. Each block has its own try, so a failure in one does not prevent the later ones. A
     * missing or empty set for a key just skips that block.
     */
    private void handleSyncResponse(SyncResponse syncResponse) {
        if (syncResponse == null) {
            log.debug("syncResponse is null, not updating triggers");
            return;
        }
        if (syncResponse.getTriggersSync() == null || syncResponse.getTriggersSync().isEmpty()) {
            log.debug("no triggers sync data found, not updating triggers");
            return;
        }

        try {
            // Each ID here is passed to the shared start/stop handler with false.
            Set<String> triggersToStop = syncResponse.getTriggersSync().get("toStop");
            if (triggersToStop != null && !triggersToStop.isEmpty()) {
                log.debug("found triggers to stop: " + triggersToStop);

                // A per-ID try means one failing ID does not stop the rest of the set.
                for (String commandID : triggersToStop) {
                    try {
                        log.debug("stopping trigger from sync: " + commandID);
                        handleStartStopCommand(commandID, false);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("failed to handle triggers to stop", e);
        }

        try {
            Set<String> toRemove = syncResponse.getTriggersSync().get("toRemove");
            if (toRemove != null && !toRemove.isEmpty()) {
                log.debug("found triggers toRemove: " + toRemove);

                for (String commandID : toRemove) {
                    try {
                        log.debug("removing trigger from sync: " + commandID);
                        // Removal goes through the base handler with the same ID the server sent.
                        handleRemoveTrigger(commandID);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("failed to handle triggers to remove", e);
        }

        try {
            Set<String> triggersToStart = syncResponse.getTriggersSync().get("toStart");
            if (triggersToStart != null && !triggersToStart.isEmpty()) {
                log.debug("found triggers to start: " + triggersToStart);

                for (String commandID : triggersToStart) {
                    try {
                        log.debug("starting trigger from sync: " + commandID);
                        // Same handler as the stop loop, but with true.
                        handleStartStopCommand(commandID, true);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        } catch (Exception e) {
            log.error("failed to handle triggers to start", e);
        }

        try {
            Set<String> toAdd = syncResponse.getTriggersSync().get("toAdd");
            if (toAdd != null && !toAdd.isEmpty()) {
                log.debug("found triggers to add: " + toAdd);

                // Additions run on the manager's executor, so handleSyncResponse returns without
                // waiting for them. They may therefore finish after the response handling has
                // ended, and their errors are only logged.
                Manager.get().threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        for (String commandID : toAdd) {
                            try {
                                // Builds a minimal command map with the same ID under both keys.
                                // Map.of rejects a null ID, which throws here and is logged.
                                // Copying into a HashMap hands the handler a mutable map.
                                Map<String, String> map = Map.of("commandid", commandID, "devicecommandid", commandID);
                                CommandsManager.get().handleCommandHashMap(new HashMap<>(map));
                            } catch (Exception e) {
                                log.error("failed to handle command: " + commandID, e);
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error("failed to handle triggers to add", e);
        }
    }

    /**
     * Null until initDB runs. The delegating methods below dereference it without a check, so they
     * throw if called before then.
     */
    public TriggersDB triggersDB;

    @Override
    public TriggerMetaData getTriggerMetaDataByID(String triggerID) {
        return triggersDB.getTriggerMetaDataByID(triggerID);
    }

    @Override
    public List<TriggerMetaData> getTriggerMetaDataByTriggerType(String triggerType) {
        return triggersDB.getTriggerMetaDataByTriggerType(triggerType);
    }

    @Override
    public List<TriggerMetaData> getActiveTriggerMetaDataByTriggerType(String triggerType) {
        return triggersDB.getActiveTriggerMetaDataByTriggerType(triggerType);
    }

    @Override
    protected List<TriggerMetaData> getPolicyTriggerMetaDatas() {
        return triggersDB.getPolicyTriggerMetaDatas();
    }

    @Override
    protected void initDB() {
        // Creates the database only once; repeated calls keep the existing instance.
        if (triggersDB == null) {
            triggersDB = new TriggersDB(((Manager) managerBase).appContext);
        }
    }

    @Override
    public void removeFromDB(String commandID) {
        triggersDB.removeById(commandID);
    }

    public static CommonTriggerManager get() {
        return Holder.INSTANCE;
    }

    /**
     * Prefixes each trigger's text with a newline; for example, two triggers A and B give
     * "\nA\nB". An unset database or no triggers returns the empty string. On an exception it
     * returns whatever was built before the failure.
     */
    public String getTriggersAsString() {
        String asString = "";
        try {
            if (triggersDB == null) {
                log.error("triggersDB is null");
                return asString;
            }
            for (TriggerMetaData triggerMetaData : triggersDB.getTriggerMetaDatas()) {
                asString += "\n" + triggerMetaData.toString();
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return asString;
    }

    @Override
    public void printTriggers() {
        // Unlike the other accessors, this one checks for an unset database and just logs.
        if (triggersDB == null) {
            log.debug("triggersDB not init yet, will not print triggers");
            return;
        }

        for (TriggerMetaData triggerMetaData : triggersDB.getTriggerMetaDatas()) {
            log.debug("triggerMetaData: " + triggerMetaData.toString());
        }
    }

    @Override
    protected void updateDBTriggerStatus(String triggerID, String triggerState) {
        triggersDB.updateDBTriggerStatus(triggerID, triggerState);
    }

    @Override
    public void updateDBTriggerField(String triggerID, String fieldName, String fieldValue) {
        triggersDB.updateDBTriggerField(triggerID, fieldName, fieldValue);
    }

    @Override
    public void handlePolicyTriggerEvent(Policy policy, boolean stop) {
        // Stop only stops the kiosk. Otherwise the policy is saved first and the kiosk started
        // after.
        if (stop) {
            LauncherManager.get().stopKiosk();
        } else {
            KioskSettingsUIMananger.get().savePolicData(policy);
            LauncherManager.get().startKiosk();
        }
    }

    @Override
    public void save(TriggerMetaData triggerMetaData) {
        triggersDB.save(triggerMetaData);
    }

    @Override
    protected List<TriggerMetaData> getTriggerMetaDatas() {
        return triggersDB.getTriggerMetaDatas();
    }

    @Override
    public void onPendingTasksTick() {
        // Catches Throwable, not just Exception, so nothing thrown by the schedule tick escapes to
        // the caller.
        try {
            ScheduleTriggerManager.get().onPendingTasksTick();
        } catch (Throwable t) {
            log.error("", t);
        }
    }

    @Override
    public void checkForPendingUserStopCommands() {
        log.debug("checking for pending user stop commands");
        // Scans every default shared preference for stop flags that belong to the current user.
        Map<String, ?> allPrefs = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getAll();

        for (String prefKey : allPrefs.keySet()) {
            try {
                // The prefix includes the current user ID, so flags written for other users are
                // ignored.
                if (prefKey.startsWith("stop_command_d_" + ProcessTools.currentUserID + "_d_")) {
                    Object prefValue = allPrefs.get(prefKey);
                    try {
                        // The value must be a Boolean true. A non-Boolean value throws
                        // ClassCastException, which is caught here so the key is still removed
                        // below.
                        if (BooleanUtils.isTrue((Boolean) prefValue)) {
                            log.debug("found pending stop command: " + prefKey);
                            // For example, key stop_command_d_0_d_abc splits on "_d_" into
                            // stop_command, 0 and abc, and index 2 gives command ID abc.
                            String commandID = StringUtils.splitByWholeSeparator(prefKey, "_d_")[2];
                            handleStartStopCommand(commandID, false);
                        }
                    } catch (Exception e) {
                        log.error("failed to handle start stop command", e);
                    }
                    // The matching key is removed whether or not the stop succeeded or the value
                    // was true, so each flag is processed once. commit writes synchronously.
                    PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().remove(prefKey).commit();
                }
            } catch (Throwable t) {
                log.error("failed to handle start stop command", t);
            }
        }
    }

    /**
     * The JVM initializes Holder on the first call to get(), so the instance is created lazily and
     * exactly once, even with concurrent callers.
     */
    public static class Holder {
        static final CommonTriggerManager INSTANCE = new CommonTriggerManager();
    }
}
