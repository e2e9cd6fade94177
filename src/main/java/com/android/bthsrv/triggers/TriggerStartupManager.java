/*
 * Gives one lazily created startup trigger handler through get(); the private constructor allows
 * no other instance.
 */
package com.android.bthsrv.triggers;

import com.belrorel.agent.commons.services.trigger.TriggerStartupBase;

/**
 * Startup triggers; all behaviour is in TriggerStartupBase.
 */
public class TriggerStartupManager extends TriggerStartupBase {

    private TriggerStartupManager() {
    }

    public static TriggerStartupManager get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final TriggerStartupManager INSTANCE = new TriggerStartupManager();
    }
}
