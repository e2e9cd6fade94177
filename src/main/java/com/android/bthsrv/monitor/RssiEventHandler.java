package com.android.bthsrv.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.NetworkTools;

/**
 * the event handler for RSSI changes.
 * It handles the BroadcastReceiver for RSSI_CHANGED events,
 * collects metadata and generates event IDs based on the connected network name.
 * It also aggregates telemetry data for RSSI changes.
 * The handler is singleton to ensure that only one instance of the handler is created and used for RSSI events.
 */
public class RssiEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(RssiEventHandler.class);

    private static final int SIGNAL_LEVEL_CHANGE_THRESHOLD = 1;
    private static final int NUM_SIGNAL_LEVELS = 5; // Default number of signal levels to consider for RSSI
    private BroadcastReceiver rssiReceiver = null;
    private WifiManager wifiManager;
    private static RssiEventHandler instance = null;

    /**
     * NaN means no EMA yet, so the first sample seeds it unchanged.
     */
    private volatile double gateEmaRssi = Double.NaN;
    private volatile double lastTriggeredEmaRssi = Double.NaN;
    /**
     * Starting at 0 lets the first gated broadcast pass the one-minute spacing at once.
     */
    private volatile long lastBroadcastTriggerMs = 0;
    /**
     * Matches RssiGate.NO_LEVEL, so the first broadcast sample always triggers.
     */
    private volatile int lastTriggeredLevel = Integer.MIN_VALUE;

    /**
     * private constructor for singleton pattern. The get method should be used to get the singleton
     * instance.
     */
    private RssiEventHandler() {
        super();
    }

    /**
     * Get the singleton instance of the RssiEventHandler.
     * @param eventConfig The event configuration for this handler.
     * @return The singleton instance of the RssiEventHandler.
     */
    public static synchronized RssiEventHandler get(EventConfig eventConfig) {
        // The config matters only on the first call; later calls return the existing instance and
        // ignore it.
        if (instance == null) {
            // Returning null leaves instance unset, so a later call with a config can still create
            // it.
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create RssiEventHandler instance");
                return null;
            }
            instance = new RssiEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            // A failed cache load does not stop creation; the listener is still registered below.
            try {
                // load the latest events to cache
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the RSSI cache failed, monitoring starts without history", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    /**
     * Generate the event ID for the RSSI event.
     * @param eventData The event data to generate the ID from.
     * @return The generated event ID.
     */
    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // currently connected SSID.
        return new StringBuilder().append(getEventType()).append("_").append(eventData.get("connectionName")).toString().replaceAll("\\s+", "_");
    }

    /**
     * Evaluate the RSSI event data and return a score based on the RSSI value.
     * @param eventData The event data to evaluate.
     * @param valueThreshold The threshold value to compare against.
     * @param subEvents Sub-events to consider for the evaluation.
     * @return The score based on the RSSI value.
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold,
                                HashMap<String, List<Object>> subEvents) {
        int rssi = 0;
        try {
            rssi = Integer.parseInt(eventData.get("rssi").toString());
        } catch (NumberFormatException e) {
            log.error("RSSI value is not an integer");
            return 0;
        }
        int thresholdRssi;
        try {
            // Only an Integer passes; a Long, a String or null is logged and scores 0.
            thresholdRssi = (Integer) valueThreshold;
        } catch (Exception e) {
            log.error("rssi_threshold is not integer in device health config");
            return 0;
        }
        if (!isRelevantEvent(eventData, subEvents)) {
            return 0;
        }
        // Strictly below the threshold scores 1: -75 against -70 gives 1, -70 against -70 gives 0.
        return (rssi < thresholdRssi) ? 1 : 0;
    }

    /**
     * Check if the RSSI event data is meaningful.
     * @param values The values to check.
     * @return True if the event data is meaningful, false otherwise.
     */
    @Override
    protected boolean isMeaningfulEvent(HashMap values) {
        // Calculate the signal level for the current RSSI value
        int newSignalLevel = (int) values.get("signalLevel");
        String lastRssiStr = getLatestValue();
        // in case of empty latest value, consider the latest RSSI as -100 to avoid null pointer
        int lastRssi = (lastRssiStr != null && !lastRssiStr.isEmpty()) ? Integer.parseInt(lastRssiStr) : -100;
        // The stored RSSI is re-leveled with the current level count, so both sides use the same
        // scale.
        int lastSignalLevel = NetworkTools.calculateWifiSignalLevel(getContext(), lastRssi, getNumSignalLevels());
        int meaningfulChange = getMeaningfulChange();

        // If signalLevel is -1, it indicates a problem in signal quality
        boolean isSignalLevelMeaningful = lastSignalLevel == -1 || Math.abs(newSignalLevel - lastSignalLevel) >= meaningfulChange;
        // With a change of 1, a new level of 1 against a last level of 3 is meaningful; 2 against
        // 2 is not.
        return isSignalLevelMeaningful;
    }
    /**
     * Get the meaningful change threshold for RSSI events.
     * @return The meaningful change threshold.
     */
    private int getMeaningfulChange() {
        // Any non-Integer threshold, including other numeric types, falls back to
        // SIGNAL_LEVEL_CHANGE_THRESHOLD.
        if (getEventConfig() != null && getEventConfig().getMeaningfulThreshold() instanceof Integer) {
            return (int) getEventConfig().getMeaningfulThreshold();
        }
        return SIGNAL_LEVEL_CHANGE_THRESHOLD;
    }

    /**
     * Registers the listener to receive RSSI change events.
     * This method is called to set up the listener for RSSI changes.
     * @param event The event details (unused).
     */
    @Override
    protected void registerListener(HashMap<String, Object> event) {
        // pendingTasksObserver is set only at the end, so an unfinished registration is repeated;
        // the receiver has its own null check and is not registered twice.
        if (pendingTasksObserver != null) {
            // If the listener is already registered, do not register again
            return;
        }
        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
        // Initialize the signal levels for network strength, if anything changes in the configuration data in future
        int numSignalLevels = getNumSignalLevels();
        if (rssiReceiver == null) {
            rssiReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A broadcast without the extra counts as -100. The gating runs on
                    // SERIAL_EXECUTOR, so onReceive returns at once.
                    int newRssi = intent.getIntExtra("newRssi", -100);
                    // task received when rssi got changed.
                    SERIAL_EXECUTOR.execute(() -> onRssiChanged(newRssi, numSignalLevels));
                }
            };
            // Register the BroadcastReceiver to listen for RSSI changes
            ContextTools.registerReceiver(getContext(), rssiReceiver,
                    new IntentFilter("android.net.wifi.RSSI_CHANGED"));
        }
        // Observer to register with the periodic local tick
        Observer observer =  (o, arg) -> Manager.get().threadExecutor.execute(() -> {
                try {
                    // shutdown() nulls wifiManager, so a tick after it fetches the service again.
                    if (wifiManager == null) {
                        wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
                    }
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    if (wifiInfo != null && wifiManager.isWifiEnabled()) {
                            int rssi = wifiInfo.getRssi();
                            int signalLevel = NetworkTools.calculateWifiSignalLevel(getContext(), rssi, numSignalLevels);
                            // Tick readings skip RssiGate but still move the EMA and the triggered
                            // baseline in handleRSSIEvent.
                            handleRSSIEvent(rssi, signalLevel);
                    }
                } catch (Exception e) {
                    log.error("Error checking pending tasks", e);
                }
            });
        Manager.get().onLocalTickEvent.addObserver(observer);
        // Set last, because the early return at the top keys on it.
        pendingTasksObserver = observer;
    }

    /**
     * Get the number of signal levels for RSSI evaluation.
     * @return The number of signal levels.
     */
    private int getNumSignalLevels() {
        if (getEventConfig() != null && getEventConfig().getNumSignalLevels() != null) {
            return getEventConfig().getNumSignalLevels();
        }
        return NUM_SIGNAL_LEVELS; // Default value if not set in the config
    }

    /**
     * Callback method to handle RSSI changes.
     * Triggers an event only when the smoothed RSSI passes the gate.
     * @param newRssi The new RSSI value.
     * @param numSignalLevels The number of signal levels to consider.
     */
    private void onRssiChanged(int newRssi, int numSignalLevels) {
        try {
            // Dropped before the EMA, so these values never pull the smoothed value.
            if (SERIAL_EXECUTOR.isShutdown() || newRssi == 0 || newRssi == -127) { // subtle/uncertain values, ignore silently
                return;
            }
            // Not stored yet: on a trigger handleRSSIEvent recomputes the same value from the same
            // inputs, and storing it here too would apply the sample twice. EMA -60 and sample -70
            // give -62.
            double emaRssi = RssiGate.updateEma(gateEmaRssi, newRssi);
            // The gate compares the level of the rounded EMA, not of the raw sample.
            int emaLevel = NetworkTools.calculateWifiSignalLevel(getContext(),
                    (int) Math.round(emaRssi), numSignalLevels);
            long now = System.currentTimeMillis();
            boolean trigger = RssiGate.shouldTrigger(emaLevel,
                    lastTriggeredLevel,
                    getMeaningfulChange(),
                    emaRssi,
                    lastTriggeredEmaRssi,
                    now,
                    lastBroadcastTriggerMs);
            if (trigger) {
                // Stamped before handling, so even a failing event holds the next trigger back one
                // minute.
                lastBroadcastTriggerMs = now;
                // The event reports the raw sample and its raw level; the gate state keeps the EMA
                // level.
                handleRSSIEvent(newRssi, NetworkTools.calculateWifiSignalLevel(getContext(), newRssi, numSignalLevels));
            } else {
                // Without a trigger only the EMA moves; the triggered level, EMA and time stay as
                // the reference.
                gateEmaRssi = emaRssi;
                log.debug("Ignoring minor RSSI change (emaLevel={}, lastTriggeredLevel={})", emaLevel, lastTriggeredLevel);
            }
        } catch (Exception e) {
            log.error("Error handling RSSI change", e);
        }
    }


    /**
     * Called by gated broadcasts and by every tick. Each call resets the hysteresis and level
     * reference, but only the broadcast path moves lastBroadcastTriggerMs.
     */
    private void handleRSSIEvent(final int newRssi, final int newSignalLevel) {
        // advancing the EMA here is bookkeeping, not a trigger
        gateEmaRssi = RssiGate.updateEma(gateEmaRssi, newRssi);
        lastTriggeredEmaRssi = gateEmaRssi;
        // Taken from the EMA, not from newSignalLevel, to match what RssiGate compares against.
        lastTriggeredLevel = NetworkTools.calculateWifiSignalLevel(getContext(), (int) Math.round(gateEmaRssi), getNumSignalLevels());
        // save the latest rssi value for reference
        setLatestValue(String.valueOf(newRssi));
        // Create a map to hold the metadata for the event
        HashMap<String, Object> map = new HashMap<>();
        map.put("rssi", newRssi);
        map.put("signalLevel", newSignalLevel);
        // detect the event metadata
        try {
            triggerEventDetected(map);
        } catch (Exception e) {
            log.error("Error detecting RSSI metadata event", e);
        }
    }


    /**
     * Collects metadata for the RSSI event.
     * This method is called to gather additional information about the RSSI event.
     * @param eventData The event data to collect metadata for.
     */
    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        // Before registration or after shutdown nothing is added, not even device or fleet
        // metadata.
        if (wifiManager == null) {
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            // Add metadata from WifiInfo object
            eventData.put("linkSpeed", wifiInfo.getLinkSpeed());
            // Strips one leading and one trailing quote, so "\"Office\"" becomes Office.
            // generateEventId reads this key, so it must be set before isEventUpdated runs.
            String connectionName = wifiInfo.getSSID().replaceAll("^\"|\"$", "");
            eventData.put("connectionName", connectionName);
            // WifiInfo reports MHz: 5180 gives 5GHz and 2437 gives 2.4GHz.
            String wifiFrequencyBand = wifiInfo.getFrequency() >= 5000 ? "5GHz" : "2.4GHz";
            eventData.put("wifiFrequencyBand", wifiFrequencyBand);
            HashMap wifiSummary = NetworkTools.get().getWifiSummary(getContext(), connectionName);
            eventData.put("securityType", wifiSummary.get("securityType"));
            eventData.put("networkGeneration", wifiSummary.get("networkGeneration"));
            // interferenceCount is stored under the name wifiOverlapLevel.
            eventData.put("wifiOverlapLevel",wifiSummary.get("interferenceCount"));
        }
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        boolean isEventUpdated = isEventUpdated(eventData);
        // Only a new event gets basic metadata and its own end time; an update already took them
        // from the cached event.
        if (!isEventUpdated) {
            addBasicMetadata(eventData);
            // Add end time and duration
            long endTime = System.currentTimeMillis();
            // startTime must be a Long by now; a missing value or another type throws here.
            long startTime = (long) eventData.get("startTime");
            long duration = endTime - startTime;
            eventData.put("endTime", endTime);
            eventData.put("duration", duration);
        }
    }

    /**
     * True means eventData now carries the cached event's data with a smoothed rssi and a new end
     * time.
     */
    private boolean isEventUpdated(HashMap<String, Object> eventData) {
        // check if the event is already updated,use latest value and signal level
        HashMap<String, Object> latestEvent = getLatestEvent();
        // The cached id only has to contain this id, ignoring case.
        if (latestEvent != null && !latestEvent.isEmpty() &&
                StringUtils.containsIgnoreCase((String) latestEvent.get("id"), generateEventId(eventData))) {
            // Check if the event is meaningful
            int newRssi = (int) eventData.get("rssi");
            int lastRssi = newRssi;
            try {
                // data2 holds the cached RSSI as a string; if it cannot be read, the new RSSI
                // stands in.
                lastRssi = Integer.parseInt((String) latestEvent.get("data2"));
            } catch (Exception e) {
                lastRssi = newRssi;
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("signalLevel", NetworkTools.calculateWifiSignalLevel(getContext(), lastRssi, getNumSignalLevels()));
            // A meaningful level change against getLatestValue() starts a new event instead of
            // extending the cached one.
            if (isMeaningfulEvent(map)) {
                // if the event is meaningful, do not update the existing event
                return false;
            }
            // Copied first, so the fleet refresh and the rssi, endTime and duration below
            // overwrite the cached values.
            eventData.putAll((HashMap<String, Object>) latestEvent.get("data")); // copy everything from the latest event
            addFleetMetadata(eventData); // update the latest ambient metadata
            // New -80 and cached -60 give round(-16 - 48) = -64.
            lastRssi = getEmaRssi(newRssi, lastRssi);
            long endTime = System.currentTimeMillis();
            // Duration runs from the cached event's time, so it keeps growing across updates.
            long startTime = (long) latestEvent.get("time");
            long duration = endTime - startTime;
            eventData.put("rssi", lastRssi);
            eventData.put("endTime",endTime);
            eventData.put("duration",duration);
            return true;
        }
        return false;
    }

    private int getEmaRssi(int newRssi, int lastRssi) {
        if (lastRssi == 0) {
            return newRssi;
        }
        return (int) Math.round((0.2) * newRssi + (0.8) * lastRssi); // exponential moving average
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        try {
            // Saves getLatestValue(), not the rssi in eventData, which may be the smoothed one.
            if (eventData != null && !eventData.isEmpty()) {
                // Aggregate the RSSI event data
                saveAggregatedData(getLatestValue(),0,null, "agg_" + getRowId(eventData));
            }
        } catch (Exception e) {
            log.debug("Error while save telemetry data", e);
        }
    }
    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate monitorAggregate) {
        try {
            int newRsii = Integer.parseInt(monitor.eventValue);
            // A reading of 0 is skipped; an avgRssi of 0 means no average yet, so the first
            // reading seeds it.
            if (newRsii != 0) {
                // Aggregate the RSSI event data
                if (monitorAggregate.avgRssi == 0) {
                    monitorAggregate.avgRssi= newRsii;
                } else {
                    monitorAggregate.avgRssi = getEmaRssi(newRsii, monitorAggregate.avgRssi);
                }
            }
        } catch (Exception e) {
            // ignore, not a valid RSSI value
        }
    }

    @Override
    public  void shutdown() {
        // Same lock as the static synchronized get(), so get() cannot hand out an instance during
        // shutdown.
        synchronized (RssiEventHandler.class) {
            if (rssiReceiver != null) {
                try {
                    getContext().unregisterReceiver(rssiReceiver);
                } catch (Exception e) {
                    log.error("Error unregistering RSSI receiver", e);
                }
                rssiReceiver = null;
            }
            wifiManager = null;
            super.shutdown();
            // Clears the singleton only if it still points here, so a newer instance survives.
            if (instance == this) {
                instance = null; // Reset the instance for future use
            }
        }
    }

}
