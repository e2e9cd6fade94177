/*
 * Binds schedule triggers to TriggerSchedule data, leaving remaining handlers to subclasses.
 */
package com.belrorel.agent.commons.services.trigger;

import com.belrorel.entities.commands.TriggerSchedule;

public  abstract class ScheduleManagerBase extends TriggerManagerBase {
    public Class getTriggerDataClass() {
        return TriggerSchedule.class;
    }
}
