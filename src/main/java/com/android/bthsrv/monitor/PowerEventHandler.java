/*
 * Reports power broadcasts as events. get creates the single instance and calls registerListener,
 * which first runs checkBoot. checkBoot compares the boot time derived from the clocks with the
 * one stored in ConfigManager and queues a "boot" or "unexpected_reboot" event, depending on a
 * flag that the shutdown broadcast writes. A receiver for charger, screen and shutdown intents
 * then turns each action into a short name and queues onPowerEvent on SERIAL_EXECUTOR.
 * onPowerEvent adds battery state and uptime and triggers detection, and evaluateEvent marks an
 * event bad when it matches the configured sub-events.
 */
package com.android.bthsrv.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.android.bthsrv.ConfigManager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;

/**
 * Power events: charger connected/disconnected, screen on/off, shutdown, and on start a boot
 * event that tells a clean restart (a shutdown was seen) from an unexpected one.
 */
public class PowerEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(PowerEventHandler.class);

    /**
     * Boot time in wall-clock ms of the boot seen by the last run; 0 when none is stored.
     */
    private static final String LAST_BOOT_KEY = "power_event_last_boot";
    /**
     * Set to true on the shutdown broadcast and reset to false each time checkBoot sees a new
     * boot.
     */
    private static final String CLEAN_SHUTDOWN_KEY = "power_event_clean_shutdown";
    private static PowerEventHandler instance = null;
    private BroadcastReceiver powerReceiver = null;

    private PowerEventHandler() {
        super();
        // every power event counts on its own
        setIncidentPattern("COUNT_BAD");
    }

    /**
     * Only the first call uses eventConfig; a null config on that call returns null, and a failed
     * cache load is logged without stopping registration.
     */
    public static synchronized PowerEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create PowerEventHandler instance");
                return null;
            }
            instance = new PowerEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the power event cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // Example: a screen-off broadcast gives the id "<eventType>_screen_off", so each kind of
        // power event has its own id.
        return getEventType() + "_" + eventData.get("powerEvent");
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        // The guard also means checkBoot runs only with the first registration of this object.
        if (powerReceiver != null) {
            return;
        }
        checkBoot();
        powerReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // An intent without an action cannot be named and is ignored.
                if (action == null) return;
                if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    // written at once, the process may not live past this broadcast
                    ConfigManager.get().putBoolean(CLEAN_SHUTDOWN_KEY, true);
                }
                // e.g. ACTION_POWER_CONNECTED -> power_connected, SCREEN_OFF -> screen_off
                String powerEvent = action.substring(action.lastIndexOf('.') + 1).toLowerCase().replaceFirst("^action_", "");
                SERIAL_EXECUTOR.execute(() -> onPowerEvent(powerEvent));
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        // Screen on and off broadcasts reach only receivers registered at runtime, as this one is.
        ContextTools.registerReceiver(getContext(), powerReceiver, filter);
    }

    /**
     * A boot time later than the stored one means the device restarted since the last run.
     */
    private void checkBoot() {
        // Example: a wall clock of 10 000 000 ms and an elapsedRealtime of 4 000 000 ms give a
        // boot time of 6 000 000 ms.
        long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        long lastBoot = ConfigManager.get().getLong(LAST_BOOT_KEY, 0L);
        // boot time derived from the wall clock drifts a little between runs
        if (bootTime - lastBoot > 60000L) {
            // The flag is read before it is reset, so it still describes the shutdown that came
            // before this boot.
            boolean clean = ConfigManager.get().getBoolean(CLEAN_SHUTDOWN_KEY, false);
            ConfigManager.get().putLong(LAST_BOOT_KEY, bootTime);
            ConfigManager.get().putBoolean(CLEAN_SHUTDOWN_KEY, false);
            // A stored boot of 0 means no earlier run to compare with; the values are stored but
            // no event is queued.
            if (lastBoot > 0) {
                SERIAL_EXECUTOR.execute(() -> onPowerEvent(clean ? "boot" : "unexpected_reboot"));
            }
        }
    }

    private void onPowerEvent(String powerEvent) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("powerEvent", powerEvent);
        // With a null receiver, the platform's registerReceiver returns the current sticky battery
        // intent without registering anything; when the result is null, the plugged and level
        // fields are left out.
        Intent battery = ContextTools.registerReceiver(getContext(), null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            // 0 means no power source is plugged in, and a level of -1 means the intent carried
            // none.
            map.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0));
            map.put("batteryLevel", battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1));
        }
        map.put("uptimeMs", SystemClock.elapsedRealtime());
        // The latest value is set before the filter, which here passes every event.
        setLatestValue(powerEvent);
        if (isMeaningfulEvent(map)) {
            triggerEventDetected(map);
        }
    }

    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        return true;
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        eventData.put("endTime", eventData.get("startTime"));
        // Power events are single instants, so their end equals their start and their duration is
        // 0.
        eventData.put("duration", 0L);
    }

    /**
     * An event is bad when it matches the sub-events (e.g. powerEvent: [unexpected_reboot]).
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        return isRelevantEvent(eventData, subEvents) ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        addIncidentProp(incidentDetails, "powerEvent", String.valueOf(rawEvent.get("powerEvent")));
    }

    /**
     * Nothing is saved for aggregation, and getAggregated below adds nothing.
     */
    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        // power events are reported as they are
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
    }

    @Override
    public void shutdown() {
        // The same class monitor as get; the receiver is unregistered and cleared before the base
        // shutdown, and the singleton is dropped only if it is this object.
        synchronized (PowerEventHandler.class) {
            if (powerReceiver != null) {
                try {
                    getContext().unregisterReceiver(powerReceiver);
                } catch (Exception e) {
                    log.error("Error unregistering power receiver", e);
                }
                powerReceiver = null;
            }
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
