/*
 * Turns changes of the system's default network into connectivity events. get creates the single
 * instance and calls registerListener, which registers one ConnectivityManager callback.
 * Capability changes and losses from that callback are queued on SERIAL_EXECUTOR as calls to
 * onChange. onChange builds the event map, drops repeats through isMeaningfulEvent, stamps the
 * offline time on reconnection, records the new latest value and triggers detection.
 * evaluateEvent, createAggregatedData and getAggregated then judge and count disconnections, and
 * shutdown unregisters the callback and clears the singleton so a later get builds a new handler.
 */
package com.android.bthsrv.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.IncidentConfig;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;

/**
 * Connectivity changes of the default network (ConnectivityManager callback). A lost network is a
 * disconnection; the event that follows it carries how long the device was offline.
 */
public class NetworkConnectivityEventHandler extends MonitorEventHandler {
    static Logger log = LoggerFactory.getLogger(NetworkConnectivityEventHandler.class);

    private static NetworkConnectivityEventHandler instance = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    /**
     * Wall-clock time of the last accepted loss, and 0 while connected; the first connection after
     * start therefore reports offlineMs 0.
     */
    private volatile long disconnectedSinceMs = 0;
    /**
     * Type of the last accepted connection, reused as the type of a loss because onLost gets no
     * capabilities.
     */
    private volatile String lastNetworkType = null;

    private NetworkConnectivityEventHandler() {
        super();
    }

    /**
     * Only the first call uses eventConfig; later calls return the existing instance whatever they
     * pass. A null config on the first call returns null and creates nothing, and a failed cache
     * load is logged but the callback is still registered.
     */
    public static synchronized NetworkConnectivityEventHandler get(EventConfig eventConfig) {
        if (instance == null) {
            if (eventConfig == null) {
                log.error("EventConfig is null, cannot create NetworkConnectivityEventHandler instance");
                return null;
            }
            instance = new NetworkConnectivityEventHandler();
            instance.setEventConfig(eventConfig);
            instance.setEventType(eventConfig.getEventType());
            instance.setReportEvent(eventConfig.isReportEvent());
            try {
                instance.loadToCache();
            } catch (Exception e) {
                log.error("loading the network cache failed", e);
            }
            instance.registerListener(null);
        }
        return instance;
    }

    @Override
    public String generateEventId(HashMap<String, Object> eventData) {
        // A wifi connection and the loss of that wifi share one id, because a loss carries
        // lastNetworkType; a loss before any connection gets the suffix "_none".
        return getEventType() + "_" + eventData.get("networkType");
    }

    @Override
    protected void registerListener(HashMap<String, Object> incident) {
        // Keeps a second call from registering a second callback.
        if (networkCallback != null) {
            return;
        }
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                // The type is computed here so the queued task captures only a string, not the
                // capabilities object.
                String type = transportName(caps);
                SERIAL_EXECUTOR.execute(() -> onChange(true, type));
            }

            @Override
            public void onLost(Network network) {
                // lastNetworkType is null until a connection has been accepted, and onChange then
                // reports the loss as "none".
                SERIAL_EXECUTOR.execute(() -> onChange(false, lastNetworkType));
            }
        };
        // A default-network callback follows whichever network the system uses, so a switch from
        // wifi to mobile arrives as capability changes of the new default.
        connectivityManager().registerDefaultNetworkCallback(networkCallback);
    }

    private ConnectivityManager connectivityManager() {
        return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static String transportName(NetworkCapabilities caps) {
        // The order of the checks decides the name: a network with both wifi and VPN transports is
        // reported as "wifi".
        if (caps == null) return "none";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "mobile";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
        return "other";
    }

    private void onChange(boolean connected, String networkType) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("connected", connected);
        map.put("networkType", networkType != null ? networkType : "none");
        // Filtering comes before any state change, so repeated callbacks neither reset
        // disconnectedSinceMs nor change lastNetworkType.
        if (!isMeaningfulEvent(map)) return;
        long now = System.currentTimeMillis();
        if (connected) {
            // Example: a loss at 1 000 000 ms and a connection at 1 045 000 ms give offlineMs 45
            // 000, and the reconnection clears the stored loss time.
            map.put("offlineMs", disconnectedSinceMs > 0 ? now - disconnectedSinceMs : 0L);
            disconnectedSinceMs = 0;
            lastNetworkType = networkType;
        } else {
            // A second loss in a row is filtered because the latest value is already
            // "disconnected", so the time of the first loss is kept.
            disconnectedSinceMs = now;
        }
        // isMeaningfulEvent compares the next event against this value.
        setLatestValue(connected ? networkType : "disconnected");
        triggerEventDetected(map);
    }

    /**
     * Capability callbacks repeat for the same network; only a change of state or type counts, and
     * only for the configured network types (all when none).
     */
    @Override
    protected boolean isMeaningfulEvent(HashMap<String, Object> eventData) {
        List<String> types = getEventConfig().getNetworkTypes();
        // The type filter applies to losses as well: with types ["mobile"], losing wifi is dropped
        // just like connecting to it.
        if (types != null && !types.isEmpty() && !types.contains(String.valueOf(eventData.get("networkType")))) {
            return false;
        }
        boolean connected = Boolean.TRUE.equals(eventData.get("connected"));
        String value = connected ? String.valueOf(eventData.get("networkType")) : "disconnected";
        // Example: with the latest value "wifi", another wifi capability callback returns false,
        // while a switch to "mobile" returns true.
        return !value.equals(getLatestValue());
    }

    @Override
    protected void collectMetadata(HashMap<String, Object> eventData) {
        if (Boolean.TRUE.equals(eventData.get("connected"))) {
            // Internet reachability is checked only for connections; losses carry no hasInternet
            // field.
            eventData.put("hasInternet", NetworkTools.hasActiveInternetConnection(getContext()));
        }
        addDeviceMetadata(eventData);
        addFleetMetadata(eventData);
        addBasicMetadata(eventData);
        // endTime copies startTime, so each connectivity event has no length.
        eventData.put("endTime", eventData.get("startTime"));
    }

    /**
     * Bad while disconnected, or when an offline period reached the threshold in seconds.
     */
    @Override
    protected int evaluateEvent(HashMap<String, Object> eventData, Object valueThreshold, HashMap<String, List<Object>> subEvents) {
        if (!isRelevantEvent(eventData, subEvents)) {
            return INCIDENT_STATE_GOOD;
        }
        if (!Boolean.TRUE.equals(eventData.get("connected"))) {
            return INCIDENT_STATE_BAD;
        }
        Object offline = eventData.get("offlineMs");
        // Example: a threshold of 30 and an offlineMs of 45 000 give 45 >= 30, which is bad; 29
        // 999 ms truncates to 29, which is good. A missing or non-numeric threshold is always
        // good.
        return valueThreshold instanceof Number && offline instanceof Number
                && ((Number) offline).longValue() / 1000 >= ((Number) valueThreshold).longValue()
                ? INCIDENT_STATE_BAD : INCIDENT_STATE_GOOD;
    }

    @Override
    public void handleEventProps(IncidentConfig incidentConfig, HashMap<String, Object> rawEvent, HashMap<String, Object> incidentDetails) {
        addIncidentProp(incidentDetails, "networkType", String.valueOf(rawEvent.get("networkType")));
        addIncidentProp(incidentDetails, "connected", String.valueOf(rawEvent.get("connected")));
    }

    @Override
    protected void createAggregatedData(HashMap<String, Object> eventData) {
        try {
            if (!Boolean.TRUE.equals(eventData.get("connected"))) {
                // Each disconnection saves one row with the value 1 under a key built from the
                // event's row id; connections save nothing.
                saveAggregatedData("disconnection", 1, null, "agg_" + getRowId(eventData));
            }
        } catch (Exception e) {
            log.debug("Error while save network aggregation", e);
        }
    }

    @Override
    public void getAggregated(Monitor monitor, MonitorAggregate aggregate) {
        if ("disconnection".equals(monitor.eventValue)) {
            // Only rows labelled "disconnection", the label saved above, add their activationTime
            // to the count; every other row is ignored.
            aggregate.disconnectionCount += (int) monitor.activationTime;
        }
    }

    @Override
    public void shutdown() {
        // Locking on the class uses the same monitor as the static synchronized get, so get and
        // shutdown cannot interleave.
        synchronized (NetworkConnectivityEventHandler.class) {
            if (networkCallback != null) {
                try {
                    connectivityManager().unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    log.error("Error unregistering network callback", e);
                }
                // Clearing the field lets registerListener register again on this object.
                networkCallback = null;
            }
            super.shutdown();
            // The singleton is cleared only when it is this object, so a late shutdown of an old
            // handler leaves a newer instance in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
