/*
 * Handles startup triggers. init loads the stored active ones asynchronously, and each is cached
 * and then evaluated. A first-time-only trigger fires at most once, and only within thirty minutes
 * of first registration, and is then removed. Other startup triggers act only when loaded at
 * startup, either as an enter through the range-state logic or directly after the exec condition.
 * Later updates only refresh the cache.
 */
package com.belrorel.agent.commons.services.trigger;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.entities.commands.TriggerData;
import com.belrorel.entities.commands.TriggerStartup;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.DateUtils;

public abstract class TriggerStartupBase extends TriggerManagerBase {

    /**
     * Trigger data by trigger ID; this class only adds and removes entries.
     */
    ConcurrentHashMap<String,TriggerData> triggers = new ConcurrentHashMap<>();

    @Override
    public void handleTriggerAddedOrUpdated(String triggerId, TriggerData triggerData, boolean moveTrigger, boolean firstTimeTrigger) {
        triggers.put(triggerId, triggerData);
        TriggerMetaData triggerMetaData = commonTriggerManagerBase.getTriggerMetaDataByID(triggerId);
        TriggerStartup triggerStartup = (TriggerStartup) triggerData;
        //here the start up event
        if (triggerStartup.isFirstTimeonly()) {
            handleFirstTimeTrigger(triggerMetaData, triggerStartup, triggerId);
        } else if (firstTimeTrigger) {
            if (triggerStartup.isOnEnterAndExit()) {
                // Goes through the range-state logic, so if the stored state is already ENTERED
                // this startup fires nothing.
                handleOnTriggerWithRangeStateChanged(triggerMetaData,true,null);
            } else {
                checkAndTrigger(triggerMetaData, triggerStartup);
            }
        }
    }

    /**
     * Fires the action as a start, never a stop, and only when the exec condition passes; errors
     * are logged.
     */
    private void checkAndTrigger(TriggerMetaData triggerMetaData, TriggerStartup triggerStartup) {
        if (checkExecCondition(triggerStartup)) {
            try {
                doActualTriggerAction(triggerMetaData, false, null);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * The trigger is removed with handleRemoveTrigger in both branches. The done flag is written
     * before the action runs, so a failing action is not retried on a later start.
     */
    private void handleFirstTimeTrigger(TriggerMetaData triggerMetaData, TriggerStartup triggerStartup, String triggerId) {
        if (!isFirstTime(triggerId)) {
            log.debug("firstTimeonly trigger, not first time");
            try {
                commonTriggerManagerBase.handleRemoveTrigger(triggerId,true);
            } catch (Exception e) {
                log.error("",e);
            }
            return;
        }
        log.debug("firstTimeonly trigger, first time!");
        managerBase.configManagerCommon.putBoolean("startup_trigger_done_" + triggerId,true);

        checkAndTrigger(triggerMetaData, triggerStartup);
        try {
            commonTriggerManagerBase.handleRemoveTrigger(triggerId,true);
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Example: with the done flag set, the result is false. With first_register unset (0), it is
     * true. With registration 45 minutes ago, 45 minutes is more than the 1,800,000 ms window, so
     * the result is false.
     */
    private boolean isFirstTime(String triggerId) {
        if (managerBase.configManagerCommon.getBoolean("startup_trigger_done_" + triggerId,false) == true) {
            return false;
        }
        long firstRegister = managerBase.configManagerCommon.getLong("first_register",0);
        if (firstRegister == 0) {
            return true;
        }
        if ((System.currentTimeMillis() - firstRegister) > (30 * DateUtils.MILLIS_PER_MINUTE)) {
            log.debug("ignoring startup trigger, too much time past since first time");
            return false;
        }
        return true;
    }

    @Override
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2){
        super.init(managerBase2, commonTriggerManagerBase2);
        // The asynchronous load starts only after the collaborators are assigned.
        handleTriggerManagerReadyAsync();
    }

    @Override
    public void handleTriggerRemove(String triggerId, TriggerData triggetData) {
        triggers.remove(triggerId);
    }

    @Override
    public Class getTriggerDataClass() {
        return TriggerStartup.class;
    }
}
