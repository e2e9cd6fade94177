package com.belrorel.agent.commons.services.trigger;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerData;
import com.belrorel.entities.commands.TriggerRange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for one trigger type. The simple name of getTriggerDataClass is the type key used to
 * load stored triggers.
 */
public abstract class TriggerManagerBase {

    static Logger log = LoggerFactory.getLogger(TriggerManagerBase.class);

    public static final String HEADER_FIRED_BY_TRIGGER = "fired_by_trigger";

    public abstract Class getTriggerDataClass();
    /**
     * firstTimeTrigger is true only when the trigger is loaded from storage at ready time.
     */
    public abstract void handleTriggerAddedOrUpdated(String triggerId, TriggerData triggerData, boolean removeAndAddAgain, boolean firstTimeTrigger) throws Exception;
    public abstract void handleTriggerRemove(String triggerId, TriggerData triggetData);

    /**
     * Must be called before any other method, because the handlers use both fields.
     */
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2){
        this.managerBase =managerBase2;
        this.commonTriggerManagerBase = commonTriggerManagerBase2;
    }
    public ManagerBase managerBase;
    public CommonTriggerManagerBase commonTriggerManagerBase;

    /**
     * Loads triggers on the thread executor so the caller of init does not wait.
     */
    public void handleTriggerManagerReadyAsync() {
        managerBase.threadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    handleTriggerManagerReady();
                } catch (Exception e) {
                    log.error("",e);
                }
            }
        });
    }

    /**
     * A trigger that fails to load is logged and skipped, and the remaining ones still load.
     */
    public void handleTriggerManagerReady() {
        try {
            log.debug(getTriggerDataClass().getSimpleName()+" manager ready, loading all fences");
            List<TriggerMetaData> triggerMetaDatas = commonTriggerManagerBase.getTriggerMetaDataByTriggerType(getTriggerDataClass().getSimpleName());

            for (TriggerMetaData triggerMetaData : triggerMetaDatas) {
                try {
                    // Inactive triggers stay stored but are not started.
                    if (!triggerMetaData.triggerState.equalsIgnoreCase("COMMAND_STATE_ACTIVE")) {
                        log.debug("trigger " + triggerMetaData.getTriggerID() + " is not active, then I will not start now");
                        continue;
                    }
                    log.debug("trigger " + triggerMetaData.getTriggerID() + " loaded from db");
                    Trigger trigger = JsonTools.get().StrToObj(triggerMetaData.triggerData, Trigger.class);
                    handleTriggerAddedOrUpdated(triggerMetaData.getTriggerID(),trigger.getTriggerData(),false,true);
                } catch (Exception e) {
                    log.error("",e);
                }
            }

        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * A null actionType does nothing. Action types other than "command" and "policy"
     * (case-insensitive) are ignored.
     */
    public void doActualTriggerAction(TriggerMetaData triggerMetaData, boolean stopAction, HashMap<String, String> moreHeaders) throws JsonParseException, JsonMappingException, IOException {
        if (triggerMetaData.getActionType() != null) {
            if (triggerMetaData.actionType.equalsIgnoreCase("command")) {
                CommandData commandData = JsonTools.get().StrToObj(triggerMetaData.actionData, CommandData.class);
                Command command = new Command();
                command.setId(triggerMetaData.triggerID);
                command.setCommandData(commandData);
                // The caller's map is copied, not changed. The fixed headers are put afterward, so
                // they override the same keys from moreHeaders.
                HashMap<String,String> headers = new HashMap<>();
                if (moreHeaders != null) {
                    headers.putAll(moreHeaders);
                }
                if (stopAction) {
                    headers.put("is_stop", "true");
                }
                headers.put(TriggerManagerBase.HEADER_FIRED_BY_TRIGGER,"true");
                headers.put("ct","tr");
                managerBase.getCommandsManager().fireCommandNow(command.getId(), command,
                        headers, null);
            } else if (triggerMetaData.actionType.equalsIgnoreCase("policy")) {
                Policy policy  = JsonTools.get().StrToObj(triggerMetaData.actionData, Policy.class);
                commonTriggerManagerBase.handlePolicyTriggerEvent(policy, stopAction);
            }
        }
    }

    /**
     * With no condition set, this returns true. Otherwise the condition is run and its return code
     * must equal the success code, so a success code of 0 with a return of 1 gives false.
     */
    public boolean checkExecCondition(TriggerData triggerData) {
        if (StringUtils.isNotEmpty(triggerData.getExecCondition())) {
            int ret = managerBase.runExecAndGetRet(triggerData.getExecCondition(), triggerData.isExecConditionScript());
            log.debug("exec condition ret: " + ret + " success is : " + triggerData.getExecConditionSuccessCode());

            if (ret != triggerData.getExecConditionSuccessCode()) {
                log.debug("action changed but condition failed with: " + ret +" instead of : " + triggerData.getExecConditionSuccessCode() );
                return false;
            }
        }

        return true;
    }

    public void handleOnTriggerWithRangeStateChanged(TriggerMetaData triggerMetaData, boolean isEnter, HashMap<String, String> moreHeaders) {
        handleOnTriggerWithRangeStateChanged(triggerMetaData, isEnter, moreHeaders, true);
    }
    /**
     * Turns an enter or exit into a start or stop action. Nothing happens when the state is the
     * same as the last one stored.
     */
    public void handleOnTriggerWithRangeStateChanged(TriggerMetaData triggerMetaData, boolean isEnter, HashMap<String, String> moreHeaders, boolean triggerTriggerAction) {

        Trigger trigger = null;
        try {
            trigger = JsonTools.get().StrToObj(triggerMetaData.triggerData, Trigger.class);
        } catch (IOException e) {
            log.error("", e);
        }
        // An enter whose condition fails is treated as an exit. Exits never run the condition.
        if (isEnter) {
            if (checkExecCondition(trigger.getTriggerData())) {
                isEnter = true;
            } else {
                isEnter = false;
            }
        }



        String eventText = isEnter ? "ENTERED" : "EXITED";

        // A non-null caller map receives the "action" entry directly.
        if (moreHeaders == null) {
            moreHeaders = new HashMap<>();
        }
        if (isEnter) {
            moreHeaders.put("action", "GEOFENCE_TRANSITION_ENTER");
        } else {
            moreHeaders.put("action", "GEOFENCE_TRANSITION_EXIT");
        }

        boolean isStopAction = false;

        // triggerMoreData1 holds the last state, "ENTERED" or "EXITED". When two ENTERs arrive in
        // a row, the second is ignored. A null stored state always proceeds.
        if (StringUtils.equalsIgnoreCase(eventText, triggerMetaData.triggerMoreData1)) {
            log.debug("ignoring geofence event " + triggerMetaData.triggerID + ", action is same as before, " + eventText);
            return;
        }
        log.debug("found action change in " + triggerMetaData.triggerID + " before: " + triggerMetaData.triggerMoreData1 + " now: " + eventText);

        // The state is saved before the action and before the command check, so a suppressed or
        // failed action still counts as the new state.
        triggerMetaData.triggerMoreData1 = eventText;
        commonTriggerManagerBase.save(triggerMetaData);


        // Passing false suppresses only command actions. Policy actions still run.
        if (StringUtils.equalsIgnoreCase(triggerMetaData.actionType, "command") && !triggerTriggerAction) {
            log.debug("ignoring command for trigger");
            return;
        }


        try {
            TriggerRange triggerGeo = (TriggerRange) trigger.getTriggerData();


            // ACTION_START starts and ACTION_STOP stops. Any other configured action is ignored,
            // and a missing one ends up in the failure report.
            if (isEnter) {
                if (triggerGeo.getOnEnterAction().equalsIgnoreCase("ACTION_START") || triggerGeo.getOnEnterAction().equalsIgnoreCase("ACTION_STOP")) {
                    if (triggerGeo.getOnEnterAction().equalsIgnoreCase("ACTION_STOP")) {
                        isStopAction = true;
                    }
                } else {
                    log.debug("ignoring action " + isEnter + " , not relevant to trigger: " + triggerMetaData.triggerID);
                    return;
                }

            } else {
                if (triggerGeo.getOnExitAction().equalsIgnoreCase("ACTION_START") || triggerGeo.getOnExitAction().equalsIgnoreCase("ACTION_STOP")) {
                    if (triggerGeo.getOnExitAction().equalsIgnoreCase("ACTION_STOP")) {
                        isStopAction = true;
                    }
                } else {
                    log.debug("ignoring action " + isEnter + " , not relevant to trigger: " + triggerMetaData.triggerID);
                    return;
                }
            }

            doActualTriggerAction(triggerMetaData,isStopAction,moreHeaders);
        } catch (Exception e) {
            // Any exception, including a cast failure, is reported as a failure under the trigger
            // id.
            managerBase.getCommandsManager().reportFailure(triggerMetaData.triggerID, e);
        }

    }
}
