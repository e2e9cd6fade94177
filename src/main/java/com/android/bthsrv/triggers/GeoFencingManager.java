/*
 * Keeps the armed geo fences in a map keyed by trigger id. The map is filled at startup through
 * addGeoTriggers and kept current by trigger add, update and remove. Each change re-arms or
 * cancels one repeating wakeup alarm. Every tick reads the last known fix and, for each fence,
 * raises ENTER when within the radius and EXIT otherwise, on every tick and not only when the
 * state changes.
 */
package com.android.bthsrv.triggers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.android.bthsrv.Manager;
import com.android.bthsrv.OneTimeLocationGrabber;
import com.android.bthsrv.services.GeoFenceGapsTrackerReceiver;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.GeoTriggerMetaData;
import com.belrorel.agent.commons.model.GeofenceCommon;
import com.belrorel.agent.commons.model.GeofencingEventCommon;
import com.belrorel.agent.commons.model.LocationCommon;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.services.trigger.GeoFencingManagerBase;
import com.belrorel.entities.commands.TriggerData;
import com.belrorel.entities.commands.TriggerGeo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geo triggers evaluated from the device location: while any fence is armed, an alarm sends
 * GeoFenceGapsTrackerReceiver a tick every few minutes, and each tick compares the newest known fix
 * with every fence (distance to the centre against the radius) and raises OnGeoFenceEvent with
 * ENTER or EXIT. The base class turns a changed state into the trigger's action.
 */
public class GeoFencingManager extends GeoFencingManagerBase {
    static Logger log = LoggerFactory.getLogger(GeoFencingManager.class);

    /**
     * A fixed request code makes every updateTracker call build an equal PendingIntent, so cancel
     * and re-arm act on the same alarm.
     */
    private static final int GPS_TRACKER_REQUEST = 62834688;
    /**
     * Five minutes: 5 × 60 × 1000 = 300000 ms.
     */
    private static final long GPS_TRACKER_INTERVAL = 5 * 60 * 1000L;

    /**
     * A concurrent map lets a tick iterate while fences are added or removed, without
     * ConcurrentModificationException.
     */
    private final ConcurrentHashMap<String, TriggerGeo> fences = new ConcurrentHashMap<>();

    private GeoFencingManager() {
    }

    public static GeoFencingManager get() {
        return Holder.INSTANCE;
    }

    @Override
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2) {
        super.init(managerBase2, commonTriggerManagerBase2);
        // ready is set before observers are notified, and the notify runs on the executor, off the
        // caller's thread.
        ready = true;
        // loads the stored active fences through addGeoTriggers
        managerBase.threadExecutor.execute(() -> OnGeoFenceManagerReady.notifyObservers());
    }

    @Override
    public void addGeoTriggers(ArrayList<GeoTriggerMetaData> triggers) {
        for (GeoTriggerMetaData t : triggers) {
            // A repeated trigger id replaces the earlier fence.
            fences.put(t.triggerID, t.triggerGeo);
        }
        updateTracker();
    }

    @Override
    public void handleTriggerAddedOrUpdated(String triggerId, TriggerData triggerData, boolean removeAndAddAgain, boolean firstTimeTrigger) {
        fences.put(triggerId, (TriggerGeo) triggerData);
        updateTracker();
        // A new or updated fence is checked at once on the executor, instead of waiting up to one
        // interval for the alarm.
        managerBase.threadExecutor.execute(() -> gpsTrackerTick(appContext()));
    }

    @Override
    public void handleTriggerRemove(String triggerId, TriggerData triggetData) {
        fences.remove(triggerId);
        updateTracker();
    }

    /**
     * Checks the newest known location against every armed fence.
     */
    public void gpsTrackerTick(Context context) {
        try {
            // With no fences there is no location lookup and no event.
            if (fences.isEmpty()) {
                return;
            }
            Location location = OneTimeLocationGrabber.getLastKnownLocationMap(context);
            if (location == null) {
                log.debug("gpsTrackerTick: no location");
                return;
            }
            LocationCommon locationCommon = new LocationCommon(location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider());
            for (Map.Entry<String, TriggerGeo> fence : fences.entrySet()) {
                TriggerGeo geo = fence.getValue();
                float[] distance = new float[1];
                // distanceBetween writes the distance in metres into distance[0], which is
                // compared directly with the radius: 80 against a radius of 100 gives ENTER, 120
                // gives EXIT.
                Location.distanceBetween(location.getLatitude(), location.getLongitude(), geo.getLat(), geo.getLon(), distance);
                boolean inside = distance[0] <= geo.getRadius();
                // Each fence gets its own event with a one-element list.
                ArrayList<GeofenceCommon> geofences = new ArrayList<>();
                geofences.add(new GeofenceCommon(fence.getKey()));
                GeofencingEventCommon event = new GeofencingEventCommon(geofences, inside ? GEOFENCE_TRANSITION_ENTER : GEOFENCE_TRANSITION_EXIT);
                event.setLocationCommon(locationCommon);
                OnGeoFenceEvent.notifyObservers(event);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * The tracker alarm runs only while fences are armed.
     */
    private void updateTracker() {
        try {
            Context context = appContext();
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // FLAG_UPDATE_CURRENT reuses any PendingIntent with this request code. FLAG_IMMUTABLE
            // is required when targeting Android 12 and later.
            PendingIntent pi = PendingIntent.getBroadcast(context, GPS_TRACKER_REQUEST, new Intent(context, GeoFenceGapsTrackerReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Re-arming with an equal PendingIntent replaces the previous schedule, so the first
            // tick moves to one interval after the latest change.
            if (fences.isEmpty()) {
                alarmManager.cancel(pi);
            } else {
                // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the
                // device. Inexact repeating lets the system batch ticks, so the gap between them
                // can exceed five minutes.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + GPS_TRACKER_INTERVAL,
                        GPS_TRACKER_INTERVAL, pi);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private Context appContext() {
        // The cast needs managerBase to be this app's Manager.
        return ((Manager) managerBase).appContext;
    }

    public static class Holder {
        static final GeoFencingManager INSTANCE = new GeoFencingManager();
    }
}
