/*
 * Callback contract for changes to a single source (its name, lock status or list order), each
 * keyed by an int source id.
 */
package com.galtalin.main.service.callbacks;

public interface KtcSourceChangeCallback {

    /**
     * 源改名变化
     */
    public void onNameChange(int sourceId, String sourceName);

    /**
     * 源上锁变化
     */
    public void onLockChange(int sourceId, int lockStatus);

    /**
     * 源列表顺序变化
     */
    public void onPriorityChange(int sourceId, int priority);

}
