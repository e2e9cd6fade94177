package com.belrorel.agent.commons.services.trigger;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.GeoFenceErrorData;
import com.belrorel.agent.commons.model.GeoTriggerMetaData;
import com.belrorel.agent.commons.model.GeofenceCommon;
import com.belrorel.agent.commons.model.GeofencingEventCommon;
import com.belrorel.agent.commons.model.TriggerMetaData;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerGeo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geofence trigger manager. Platform code raises the OnGeoFence* observables, and init connects
 * them to the handlers below.
 */
public abstract class GeoFencingManagerBase extends TriggerManagerBase {

    static Logger log = LoggerFactory.getLogger(GeoFencingManagerBase.class);

    public UscObservable OnGeoFenceManagerReady = new UscObservable();
    public UscObservable OnGeoFenceEvent = new UscObservable();
    public UscObservable OnGeoFenceErrorEvent = new UscObservable();
    public UscObservable OnPostAddFence = new UscObservable();
    public UscObservable OnPreAddFence = new UscObservable();
    public boolean ready;
    public static final String GEOFENCE_TRANSITION_ENTER = "GEOFENCE_TRANSITION_ENTER";
    public static final String GEOFENCE_TRANSITION_EXIT = "GEOFENCE_TRANSITION_EXIT";
    /**
     * Reports run on the thread executor, so the notifying thread never waits on the failure
     * report. A payload that is not GeoFenceErrorData is logged and dropped.
     */
    private Observer onGeoFenceErrorEvent = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                GeoFenceErrorData data = (GeoFenceErrorData) o;
                managerBase.threadExecutor.execute(new ReportError(data, managerBase));
            } catch (Exception e) {
                log.error("",e);
            }
        }
    };
    /**
     * Exceptions are logged here and never reach the code that raised the event.
     */
    private Observer onGeoFenceEvent = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                handleGeoFenceEvent(o);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    };

    /**
     * There is no try block here because handleGeoFenceManagerReady catches everything itself.
     */
    private Observer onGeoFenceManagerReady = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            handleGeoFenceManagerReady();
        }
    };
    /**
     * Receives only active triggers and is never called with an empty list.
     */
    public abstract void addGeoTriggers(ArrayList<GeoTriggerMetaData> o);

    public Class getTriggerDataClass() {
        return TriggerGeo.class;
    }

    /**
     * Observers are registered after super.init, so managerBase and commonTriggerManagerBase are
     * set before any event can be handled.
     */
    @Override
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2) {
        super.init(managerBase2, commonTriggerManagerBase2);
        OnGeoFenceManagerReady.addObserver(onGeoFenceManagerReady);
        OnGeoFenceEvent.addObserver(onGeoFenceEvent);
        OnGeoFenceErrorEvent.addObserver(onGeoFenceErrorEvent);
    }

    /**
     * Unlike the base ready handler, this collects all active geo triggers and passes them to
     * addGeoTriggers in one batch.
     */
    public void handleGeoFenceManagerReady() {
        try {
            log.debug("onGeoFenceManagerReady ready, loading all fences");
            List<TriggerMetaData> triggerMetaDatas = commonTriggerManagerBase.getTriggerMetaDataByTriggerType(TriggerGeo.class.getSimpleName());

            ArrayList<GeoTriggerMetaData> triggerGeos = new ArrayList<>();

            for (TriggerMetaData triggerMetaData : triggerMetaDatas) {
                // Only IOException is caught per trigger. Any other exception ends the whole load
                // through the outer catch, and then no fences are added.
                try {
                    if (!triggerMetaData.triggerState.equalsIgnoreCase("COMMAND_STATE_ACTIVE")) {
                        log.debug("trigger " + triggerMetaData.getTriggerID() + " is not active, then I will not start now");
                        continue;
                    }
                    log.debug("trigger " + triggerMetaData.getTriggerID() + " loaded from db");

                    GeoTriggerMetaData tg = new GeoTriggerMetaData();
                    tg.triggerID = triggerMetaData.triggerID;

                    Trigger trigger = JsonTools.get().StrToObj(triggerMetaData.triggerData, Trigger.class);
                    // Assumes that every stored trigger of type TriggerGeo carries TriggerGeo
                    // data.
                    tg.triggerGeo = (TriggerGeo) trigger.getTriggerData();

                    triggerGeos.add(tg);
                } catch (IOException e) {
                    log.error("",e);
                }
            }

            if (triggerGeos.size() > 0) {
                addGeoTriggers(triggerGeos);
            }

        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Synchronized on the same monitor as handleGeoTriggerEvent, so geofence events are processed
     * one at a time.
     */
    protected synchronized void handleGeoFenceEvent(Object o) {
        GeofencingEventCommon geofencingEventCommon = ((GeofencingEventCommon) o);
        ArrayList<GeofenceCommon> triggeringGeofences = geofencingEventCommon.getGeofenceCommons();
        String transition = geofencingEventCommon.getAction();
        // Each fence in the event is handled separately, with the same transition and location. An
        // IOException on one fence does not stop the others.
        for (GeofenceCommon triggeringGeofence : triggeringGeofences) {
                try {
                    log.debug("triggeringGeofence: " + triggeringGeofence.getRequestId() + " getGeofenceTransition:  " + transition);
                    handleGeoTriggerEvent(triggeringGeofence.getRequestId(),transition,geofencingEventCommon, null);
                } catch (IOException e) {
                    log.error("",e);
                }
            }
    }

    /**
     * The triggerMetaData argument is replaced by the lookup, so the value passed in is not used.
     */
    public synchronized void handleGeoTriggerEvent(String triggerID, String action, GeofencingEventCommon geofencingEvent, TriggerMetaData triggerMetaData) throws IOException {
        triggerMetaData = commonTriggerManagerBase.getTriggerMetaDataByID(triggerID);
        HashMap<String,String> headers = new HashMap<>();
        setMoreHeaders(geofencingEvent, headers);
        // Any action other than GEOFENCE_TRANSITION_ENTER (case-insensitive) counts as an exit.
        handleOnTriggerWithRangeStateChanged(triggerMetaData,action.equalsIgnoreCase(com.belrorel.agent.commons.services.trigger.GeoFencingManagerBase.GEOFENCE_TRANSITION_ENTER),headers);
    }

    /**
     * Adds the event location as string headers. A null provider becomes the text "null".
     */
    private void setMoreHeaders(GeofencingEventCommon geofencingEvent, HashMap<String, String> headers) {
        headers.put("lat",String.valueOf(geofencingEvent.getLocationCommon().getLatitude()));
        headers.put("lon",String.valueOf(geofencingEvent.getLocationCommon().getLongitude()));
        headers.put("accuracy",String.valueOf(geofencingEvent.getLocationCommon().getAccuracy()));
        headers.put("provider",String.valueOf(geofencingEvent.getLocationCommon().getProvider()));



    }
}
