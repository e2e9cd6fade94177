/*
 * Samples the HDMI link: the plug state from HDMI audio plug broadcasts, HDCP from the default
 * display's secure flag, and CEC availability, power, active source and message errors from
 * CecTools. The plug receiver stores the state and queues sample on SERIAL_EXECUTOR, and a tick
 * observer queues sample every scheduleMinutes. sample builds the map and isMeaningfulEvent
 * compares it key by key with the last event, so only a changed state is sent. evaluateEvent
 * applies sub-events when configured, otherwise fixed rules with a CEC error threshold.
 */
package com.android.bthsrv.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.view.Display;

import com.android.bthsrv.Manager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.cec.CecTools;

/**
 * HDMI link state: plug state (HDMI_AUDIO_PLUG), HDCP (a secure default display), and the CEC
 * state and message errors from CecTools. Sampled on plug changes and every scheduleMinutes;
 * only a changed state makes an event.
 */
public class HdmiCecHdcpEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(HdmiCecHdcpEventHandler.class);

    private static final int DEFAULT_SCHEDULE_MINUTES = 15;
    /**
     * Keys that define a state change; cecVersion is recorded but left out so that it alone never
     * makes an event.
     */
    private static final String[] STATE_KEYS = {"hdmiConnected", "hdcpSecure", "cecAvailable", "powerStatus", "activeSource", "cecErrors"};
    private static HdmiCecHdcpEventHandler instance = null;
    private BroadcastReceiver plugReceiver = null;
    /**
     * Null until the first plug broadcast arrives; volatile because the receiver writes it on the
     * main thread while sample reads it on SERIAL_EXECUTOR.
     */
    private volatile Boolean hdmiConnected = null;
    private long lastRunMs = 0;

    private HdmiCecHdcpEventHandler() {
        super();
    }

    /**
     * Creates the singleton only on the first call and returns it unchanged afterwards; a cache
     * load failure is logged and listening still starts.
     */
    public static synchronized HdmiCecHdcpEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create HdmiCecHdcpEventHandler instance");
                return null;
            }
            instance = new HdmiCecHdcpEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the hdmi cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        return getEventType();
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        // The observer field guards the whole registration; the receiver has its own null check so
        // that it is never registered twice.
        if (pendingTasksObserver != null) {
            return;
        }
        if (plugReceiver == null) {
            plugReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A plug state of 1 means connected; a missing extra defaults to 0 and reads
                    // as unplugged.
                    hdmiConnected = intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 1;
                    SERIAL_EXECUTOR.execute(() -> sample());
                }
            };
            ContextTools.registerReceiver(getContext(), plugReceiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        }
        Observer observer = (o, arg) -> {
            long now = System.currentTimeMillis();
            Integer minutes = getEventConfig().getScheduleMinutes();
            // A missing setting means 15 minutes, i.e. 900,000 ms between scheduled samples, on
            // top of the samples triggered by plug broadcasts.
            if (now - lastRunMs < (minutes != null ? minutes : DEFAULT_SCHEDULE_MINUTES) * 60000L) {
                return;
            }
            lastRunMs = now;
            SERIAL_EXECUTOR.execute(() -> sample());
        };
        Manager.get().onLocalTickEvent.addObserver(observer);
        pendingTasksObserver = observer;
    }

    private void sample() {
        try {
            HashMap<String, Object> map = new HashMap<>();
            map.put("hdmiConnected", hdmiConnected);
            DisplayManager dm = (DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE);
            Display display = dm.getDisplay(Display.DEFAULT_DISPLAY);
            // A missing default display counts as not secure.
            map.put("hdcpSecure", display != null && (display.getFlags() & Display.FLAG_SECURE) != 0);
            try {
                Map<String, Object> cec = CecTools.getCecInfo();
                map.put("cecAvailable", cec.get("Is_Cec_Available"));
                map.put("powerStatus", cec.get("Power_Status"));
                map.put("activeSource", cec.get("Is_Active_Source"));
                map.put("cecVersion", cec.get("Cec_Version"));
                int errors = 0;
                if (cec.get("Cec_Message_History") instanceof List) {
                    // Counts the history entries CecTools reports as errors; without a list the
                    // count stays 0.
                    for (Map<String, String> message : (List<Map<String, String>>) cec.get("Cec_Message_History")) {
                        if (CecTools.isCecMessageError(message)) errors++;
                    }
                }
                map.put("cecErrors", errors);
            } catch (Exception e) {
                // When CEC info fails, the CEC keys stay absent and compare as "null" against the
                // last event.
                log.debug("CEC info unavailable: {}", e.toString());
            }
            if (isMeaningfulEvent(map)) {
                // The latest value is the plug state as text, "null" before any broadcast.
                setLatestValue(String.valueOf(map.get("hdmiConnected")));
                triggerEventDetected(map);
            }
        } catch (Exception e) {
            log.error("Error sampling HDMI state", e);
        }
    }

    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        Object last = getLatestEvent().get("data");
        // With no previous event the first sample is always sent.
        if (!(last instanceof HashMap)) {
            return true;
        }
        for (String key : STATE_KEYS) {
            // String comparison treats an absent key and a stored null as equal, and makes 3 and
            // 3L match.
            if (!Objects.equals(String.valueOf(((HashMap<?, ?>) last).get(key)), String.valueOf(eventData.get(key)))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        eventData.put("endTime", eventData.get("startTime"));
    }

    /**
     * With sub-events, bad when they match (e.g. hdcpSecure: [false]); without, bad on an
     * unplugged HDMI, a non-secure link or more CEC errors than the threshold (0).
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        if (subEvents != null && !subEvents.isEmpty()) {
            return isRelevantEvent(eventData, subEvents) ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
        }
        // Without a numeric threshold any CEC error is bad; with 3, 4 errors give BAD and 3 give
        // GOOD. A plug state still null is not treated as unplugged.
        int maxErrors = valueThreshold instanceof Number ? ((Number) valueThreshold).intValue() : 0;
        boolean bad = Boolean.FALSE.equals(eventData.get("hdmiConnected")) || Boolean.FALSE.equals(eventData.get("hdcpSecure"))
                || (eventData.get("cecErrors") instanceof Number && ((Number) eventData.get("cecErrors")).intValue() > maxErrors);
        return bad ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        // Puts every state key into the incident, with "null" for absent values.
        for (String key : STATE_KEYS) {
            addIncidentProp(incidentDetails, key, String.valueOf(rawEvent.get(key)));
        }
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        // HDMI state changes are reported as they are
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
    }

    @Override
    public void shutdown() {
        // Unregisters the receiver and clears it, then clears the singleton only if it is this
        // instance, all under the lock the static synchronized get() holds.
        synchronized (HdmiCecHdcpEventHandler.class) {
            if (plugReceiver != null) {
                try {
                    getContext().unregisterReceiver(plugReceiver);
                } catch (Exception e) {
                    log.error("Error unregistering HDMI receiver", e);
                }
                plugReceiver = null;
            }
            super.shutdown();
            if (instance == this) {
                instance = null;
            }
        }
    }
}
