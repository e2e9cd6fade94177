/*
 * Tracks battery levels, with one event source per battery. get creates the single instance and
 * calls registerListener, which registers a receiver for the device's own battery intent and for
 * the Bluetooth battery-level broadcast, and adds a tick observer that calls pollRemotes at most
 * once per scheduleMinutes. Every reading is queued on SERIAL_EXECUTOR as a call to onLevel.
 * onLevel compares it with the last reported level in lastLevels, flags a replacement, and
 * triggers detection only when isMeaningfulEvent passes. evaluateEvent marks levels under the
 * threshold as bad, and createAggregatedData saves level rows and replacement rows that
 * getAggregated folds into a minimum and a count.
 */
package com.android.bthsrv.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;

/**
 * Battery levels of the device itself (ACTION_BATTERY_CHANGED) and of the connected Bluetooth
 * remotes (BATTERY_LEVEL_CHANGED, polled on the tick as well). One event per battery source; a
 * jump up from a low level without charging counts as a battery replacement.
 */
public class RemoteBatteryEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(RemoteBatteryEventHandler.class);

    /**
     * Action and extra of the Bluetooth battery-level broadcast, given as literal strings.
     */
    private static final String ACTION_BT_BATTERY_LEVEL_CHANGED = "android.bluetooth.device.action.BATTERY_LEVEL_CHANGED";
    private static final String EXTRA_BT_BATTERY_LEVEL = "android.bluetooth.device.extra.BATTERY_LEVEL";
    /**
     * Key of the device's own battery in lastLevels and in event ids; remotes use their Bluetooth
     * address instead.
     */
    private static final String DEVICE_SOURCE = "device";
    /**
     * Percent under which a level is bad when neither the incident nor the config gives a numeric
     * threshold.
     */
    private static final int DEFAULT_LOW_LEVEL = 20;
    /**
     * Smallest change in percentage points that is reported when the config gives no numeric
     * meaningful threshold.
     */
    private static final int DEFAULT_MEANINGFUL_CHANGE = 5;
    /**
     * A jump counts as a replacement only from a level at or below REPLACED_FROM_LEVEL and by at
     * least REPLACED_MIN_JUMP points.
     */
    private static final int REPLACED_FROM_LEVEL = 30;
    private static final int REPLACED_MIN_JUMP = 40;
    private static final int DEFAULT_SCHEDULE_MINUTES = 60;

    private static RemoteBatteryEventHandler instance = null;
    private BroadcastReceiver batteryReceiver = null;
    /**
     * Last reported level per source. It is updated only for events that pass the filter, so a
     * change is measured from the last report and not from the last reading.
     */
    private final Map<String, Integer> lastLevels = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of the last poll; 0 makes the first tick after start poll at once.
     */
    private long lastPollMs = 0;

    private RemoteBatteryEventHandler() {
        super();
    }

    public static synchronized RemoteBatteryEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create RemoteBatteryEventHandler instance");
                return null;
            }
            instance = new RemoteBatteryEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the battery cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // Example: the device's own battery gives "<eventType>_device", and a remote gives its
        // address after the underscore; any whitespace run becomes a single underscore.
        return (getEventType() + "_" + eventData.get("source")).replaceAll("\\s+", "_");
    }

    @Override
    public boolean episodePerEventId() {
        return true;
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        // The observer is stored only at the end of registration, so it marks that the whole
        // listener setup has been done.
        if (pendingTasksObserver != null) {
            return;
        }
        if (batteryReceiver == null) {
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                        // Without a present battery the intent carries no useful level and is
                        // ignored.
                        if (!intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false)) return;
                        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // The level is scaled to percent: for example, a level of 150 on a scale
                        // of 200 gives 75, and a scale of 0 or less is treated as 100.
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 / (scale > 0 ? scale : 100);
                        // Any non-zero plug type counts as charging.
                        boolean charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                        SERIAL_EXECUTOR.execute(() -> onLevel(DEVICE_SOURCE, android.os.Build.MODEL, level, charging));
                    } else {
                        // Every other action is the Bluetooth battery broadcast; remotes are
                        // always reported as not charging.
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int level = intent.getIntExtra(EXTRA_BT_BATTERY_LEVEL, -1);
                        if (device != null) {
                            SERIAL_EXECUTOR.execute(() -> onLevel(device.getAddress(), deviceName(device), level, false));
                        }
                    }
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(ACTION_BT_BATTERY_LEVEL_CHANGED);
            ContextTools.registerReceiver(getContext(), batteryReceiver, filter);
        }
        Observer observer = (o, arg) -> {
            long now = System.currentTimeMillis();
            Integer minutes = getEventConfig().getScheduleMinutes();
            // Example: with scheduleMinutes 30, ticks closer than 1 800 000 ms to the last poll
            // return at once; without a setting the gap is 60 minutes.
            if (now - lastPollMs < (minutes != null ? minutes : DEFAULT_SCHEDULE_MINUTES) * 60000L) {
                return;
            }
            lastPollMs = now;
            // pollRemotes runs on the executor and calls onLevel directly, so its readings are
            // handled in the same place as broadcast readings.
            SERIAL_EXECUTOR.execute(this::pollRemotes);
        };
        Manager.get().onLocalTickEvent.addObserver(observer);
        pendingTasksObserver = observer;
    }

    /**
     * Reads the level of every bonded Bluetooth device that reports one (hidden getBatteryLevel,
     * -1 when the device is not connected or has no battery service).
     */
    private void pollRemotes() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter, or an adapter that is turned off, means no remotes are polled.
            if (adapter == null || !adapter.isEnabled()) return;
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                try {
                    // getBatteryLevel is looked up by reflection and its Integer result is
                    // unboxed. Any failure for one device is logged at debug level and the loop
                    // goes on with the next device.
                    int level = (Integer) BluetoothDevice.class.getMethod("getBatteryLevel").invoke(device);
                    onLevel(device.getAddress(), deviceName(device), level, false);
                } catch (Exception e) {
                    log.debug("no battery level for {}", device.getAddress());
                }
            }
        } catch (Exception e) {
            log.error("Error polling remote batteries", e);
        }
    }

    private static String deviceName(BluetoothDevice device) {
        try {
            return device.getName();
        } catch (SecurityException e) {
            return device.getAddress();
        }
    }

    private void onLevel(String source, String name, int level, boolean charging) {
        // Negative levels mean unknown and are dropped, as are readings that reach this point
        // after the executor was shut down.
        if (level < 0 || SERIAL_EXECUTOR.isShutdown()) return;
        Integer last = lastLevels.get(source);
        HashMap<String, Object> map = new HashMap<>();
        map.put("source", source);
        map.put("deviceName", name);
        map.put("batteryLevel", level);
        map.put("charging", charging);
        // previousLevel is null on a source's first reading, which isMeaningfulEvent always lets
        // through.
        map.put("previousLevel", last);
        // a disposable-battery remote jumps up without charging when its batteries are swapped
        map.put("replaced", last != null && !charging && last <= REPLACED_FROM_LEVEL && level - last >= REPLACED_MIN_JUMP);
        // Example: last level 25, new level 90, not charging: 25 <= 30 and the jump of 65 >= 40,
        // so replaced is true and the event passes whatever the change threshold is.
        if (!isMeaningfulEvent(map)) return;
        lastLevels.put(source, level);
        // The latest value is the level of whichever source was reported last.
        setLatestValue(String.valueOf(level));
        triggerEventDetected(map);
    }

    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> values) {
        Object previous = values.get("previousLevel");
        if (!(previous instanceof Integer) || Boolean.TRUE.equals(values.get("replaced"))) return true;
        // Example: with the default of 5, a drop from 80 to 76 (4 points) is dropped, and a drop
        // from 80 to 75 is reported.
        int change = getEventConfig().getMeaningfulThreshold() instanceof Number
                ? ((Number) getEventConfig().getMeaningfulThreshold()).intValue() : DEFAULT_MEANINGFUL_CHANGE;
        return Math.abs((int) values.get("batteryLevel") - (int) previous) >= change;
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        eventData.put("endTime", eventData.get("startTime"));
        eventData.put("duration", 0L);
    }

    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        if (!(eventData.get("batteryLevel") instanceof Number) || !isRelevantEvent(eventData, subEvents)) {
            return INCIDENT_STATE_GOOD;
        }
        // The threshold comes from the incident, then from the config default, then from
        // DEFAULT_LOW_LEVEL.
        Object threshold = valueThreshold != null ? valueThreshold : getEventConfig().getDefaultThreshold();
        int low = threshold instanceof Number ? ((Number) threshold).intValue() : DEFAULT_LOW_LEVEL;
        // The comparison is strict: with a low level of 20, a level of 20 is good and 19 is bad.
        return ((Number) eventData.get("batteryLevel")).intValue() < low ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        addIncidentProp(incidentDetails, "batteryLevel", String.valueOf(rawEvent.get("batteryLevel")));
        addIncidentProp(incidentDetails, "deviceName", String.valueOf(rawEvent.get("deviceName")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        try {
            // Each reported reading saves its level as a "battery" row under a key built from the
            // event's row id.
            saveAggregatedData("battery", ((Number) eventData.get("batteryLevel")).longValue(), null, "agg_" + getRowId(eventData));
            if (Boolean.TRUE.equals(eventData.get("replaced"))) {
                // Replacements use their own key prefix, so they do not overwrite the level row of
                // the same event.
                saveAggregatedData("battery_replaced", 1, null, "agg_replaced_" + getRowId(eventData));
            }
        } catch (Exception e) {
            log.debug("Error while save battery aggregation", e);
        }
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
        if ("battery".equals(monitor.eventValue)) {
            // The aggregate keeps the lowest level among the "battery" rows, while
            // "battery_replaced" rows add to the replacement count.
            aggregate.minBattery = Math.min(aggregate.minBattery, (int) monitor.activationTime);
        } else if ("battery_replaced".equals(monitor.eventValue)) {
            aggregate.batteryReplaced += monitor.activationTime;
        }
    }

    @Override
    public void shutdown() {
        // The same class monitor as get; the receiver is unregistered and cleared before the base
        // shutdown, and the singleton is dropped only if it is this object.
        synchronized (RemoteBatteryEventHandler.class) {
            if (batteryReceiver != null) {
                try {
                    getContext().unregisterReceiver(batteryReceiver);
                } catch (Exception e) {
                    log.error("Error unregistering battery receiver", e);
                }
                batteryReceiver = null;
            }
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
