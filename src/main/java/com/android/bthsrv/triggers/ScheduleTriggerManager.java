/*
 * Keeps the armed schedules by trigger id and evaluates each one when it is armed and on every
 * onPendingTasksTick call. check is synchronized, so these two paths never interleave. Range
 * schedules report in-range or out-of-range to the base class on every check. Other schedules
 * compare their latest iteration time with a last-fired time kept in configManagerCommon, so each
 * iteration fires at most once.
 */
package com.android.bthsrv.triggers;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.services.trigger.ScheduleManagerBase;
import com.belrorel.entities.commands.TriggerData;
import com.belrorel.entities.commands.TriggerSchedule;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedule triggers, checked when armed and on every pending-tasks tick. A schedule with a range
 * is "entered" from the start of each iteration for range ms and "exited" after it, which starts
 * and stops the action as the trigger's enter/exit actions say. A schedule without a range fires
 * its action once per iteration (past iterations are not replayed when it is armed, unless still
 * within the ttl).
 */
public class ScheduleTriggerManager extends ScheduleManagerBase {
    static Logger log = LoggerFactory.getLogger(ScheduleTriggerManager.class);

    private final ConcurrentHashMap<String, TriggerSchedule> schedules = new ConcurrentHashMap<>();

    private ScheduleTriggerManager() {
    }

    public static ScheduleTriggerManager get() {
        return Holder.INSTANCE;
    }

    @Override
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2) {
        super.init(managerBase2, commonTriggerManagerBase2);
        handleTriggerManagerReadyAsync();
    }

    @Override
    public void handleTriggerAddedOrUpdated(String triggerId, TriggerData triggerData, boolean removeAndAddAgain, boolean firstTimeTrigger) {
        schedules.put(triggerId, (TriggerSchedule) triggerData);
        check(triggerId, (TriggerSchedule) triggerData);
    }

    @Override
    public void handleTriggerRemove(String triggerId, TriggerData triggetData) {
        schedules.remove(triggerId);
        // Removing the stored last-fired time means a re-armed trigger starts fresh.
        managerBase.configManagerCommon.remove(lastFiredKey(triggerId));
    }

    public void onPendingTasksTick() {
        for (Map.Entry<String, TriggerSchedule> e : schedules.entrySet()) {
            check(e.getKey(), e.getValue());
        }
    }

    private synchronized void check(String triggerId, TriggerSchedule schedule) {
        try {
            TriggerMetaData triggerMetaData = commonTriggerManagerBase.getTriggerMetaDataByID(triggerId);
            // When the metadata is gone, the schedule is dropped from the local map only; its
            // last-fired entry is left as it is.
            if (triggerMetaData == null) {
                log.debug("schedule trigger {} not stored, dropping", triggerId);
                schedules.remove(triggerId);
                return;
            }
            long now = System.currentTimeMillis();
            long start = schedule.getStartTime().getTime();
            // A once schedule has a single iteration, at its start time.
            long last = schedule.isOnce() ? start : schedule.calcLastSupposedIterTime(new Date(now));
            // Started means now is past both the start and the latest iteration, and that
            // iteration is not after the end time.
            boolean started = now >= start && last <= now && last <= schedule.getEndTime().getTime();

            if (schedule.isRangeSchedule()) {
                // e.g. an iteration at 10:00 with a 30 min range: at 10:15 it is in range, at
                // 10:30 it is not, since the end is exclusive.
                boolean inRange = started && now < last + schedule.getRange();
                handleOnTriggerWithRangeStateChanged(triggerMetaData, inRange, null);
                return;
            }

            long ttl = schedule.getTTL();
            long lastFired = managerBase.configManagerCommon.getLong(lastFiredKey(triggerId), -1L);
            if (lastFired < 0) {
                // first check since armed: an iteration already past is replayed only within the ttl
                lastFired = (started && !(ttl > 0 && now - last <= ttl)) ? last : Math.min(last, start) - 1;
                managerBase.configManagerCommon.putLong(lastFiredKey(triggerId), lastFired);
            }
            // This also keeps an iteration from firing twice: once it is recorded, last <=
            // lastFired holds until the next iteration.
            if (!started || last <= lastFired) {
                return;
            }
            // Recorded before the ttl check and the action, so neither a missed iteration nor a
            // failing action is retried.
            managerBase.configManagerCommon.putLong(lastFiredKey(triggerId), last);
            if (ttl > 0 && now - last > ttl) {
                log.debug("schedule trigger {}: iteration {} missed, not fired", triggerId, last);
                return;
            }
            log.debug("schedule trigger {}: firing iteration {}", triggerId, last);
            if (checkExecCondition(schedule)) {
                doActualTriggerAction(triggerMetaData, false, null);
            }
        } catch (Exception e) {
            log.error("schedule trigger " + triggerId, e);
        }
    }

    private static String lastFiredKey(String triggerId) {
        // One config key per trigger, e.g. trigger t1 uses schedule_trigger_last_fired_t1.
        return "schedule_trigger_last_fired_" + triggerId;
    }

    public static class Holder {
        static final ScheduleTriggerManager INSTANCE = new ScheduleTriggerManager();
    }
}
