package com.android.bthsrv.triggers;

/**
 * Outcome counters of one trigger's command, stored as JSON in TriggersDB's TRIGGER_STATUS table.
 */
public class TriggerCommandStatus {
    public String triggerId;
    public int successCount;
    public int failureCount;
    public String lastState;
    public long lastStateChangeTime;
    public long lastSentTime;

    public TriggerCommandStatus() {
    }
}
