/*
 * Handles Wi-Fi triggers, where "entered" means the current SSID equals the trigger's SSID
 * ignoring case. The startup load caches triggers only, and a refresh then checks every cached
 * trigger against getSSID from the subclass. Each check goes through the shared range-state logic,
 * which ignores an unchanged state.
 */
package com.belrorel.agent.commons.services.trigger;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.entities.commands.TriggerData;
import com.belrorel.entities.commands.TriggerWifi;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TriggerWifiManagerBase extends TriggerManagerBase {

    static Logger log = LoggerFactory.getLogger(TriggerWifiManagerBase.class);

    /**
     * The cache that refreshCurrentSSID walks; it is filled on add or update and cleared on
     * removal.
     */
    ConcurrentHashMap<String,TriggerData> triggers = new ConcurrentHashMap<>();


    @Override
    public Class getTriggerDataClass() {
        return TriggerWifi.class;
    }

    @Override
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2){
        super.init(managerBase2, commonTriggerManagerBase2);
        handleTriggerManagerReadyAsync();
    }

    /**
     * The super call fills the cache first, so the refresh that follows checks every loaded
     * trigger.
     */
    @Override
    public void handleTriggerManagerReady() {
        super.handleTriggerManagerReady();
        refreshCurrentSSID();
    }

    @Override
    public void handleTriggerAddedOrUpdated(String triggerId, TriggerData triggerData, boolean moveTrigger, boolean firstTimeTrigger) {
        triggers.put(triggerId, triggerData);
        // The startup load passes false here, so those triggers are checked by refreshCurrentSSID
        // instead.
        if (moveTrigger) {
            // evaluate the trigger against the currently connected network
            onWifiStateChanged(triggerId,StringUtils.equalsIgnoreCase(getSSID(),((TriggerWifi) triggerData).getSsid()));
        }
    }

    @Override
    public void handleTriggerRemove(String triggerId, TriggerData triggetData) {
        triggers.remove(triggerId);
    }

    /**
     * Synchronized, so concurrent checks for different triggers run one at a time. Connected maps
     * to enter and disconnected maps to exit.
     */
    public synchronized void onWifiStateChanged(String triggerId, Boolean connected) {


        log.debug("onWifiStateChanged: " + triggerId + " connected: " + connected);
        TriggerMetaData triggerMetaData = commonTriggerManagerBase.getTriggerMetaDataByID(triggerId);

        handleOnTriggerWithRangeStateChanged(triggerMetaData,connected,null);
     }

    protected abstract String getSSID();

    public void refreshCurrentSSID() {
        String SSID = getSSID();
        handleConnectedSSIDChanged(SSID);
    }

    /**
     * Example: the current SSID "Office" matches a trigger SSID "office". A null current SSID
     * counts as disconnected for any trigger with a non-null SSID.
     */
    private void handleConnectedSSIDChanged(String SSID) {
        for (Map.Entry<String,TriggerData> trigger: triggers.entrySet()) {
            TriggerWifi wifi = (TriggerWifi) trigger.getValue();
            boolean connected = StringUtils.equalsIgnoreCase(SSID, wifi.getSsid());
            onWifiStateChanged(trigger.getKey(),connected);
        }
    }
}
