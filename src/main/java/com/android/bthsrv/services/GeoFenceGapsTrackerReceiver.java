/*
 * Each broadcast received runs one geofencing GPS tracker tick, with the receiver's context passed
 * to GeoFencingManager.
 */
package com.android.bthsrv.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.bthsrv.Manager;
import com.android.bthsrv.triggers.GeoFencingManager;

public class GeoFenceGapsTrackerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                GeoFencingManager.get().gpsTrackerTick(context);
            }
        };
        // The tick is passed to Manager.initAndDoWhenReady with the application context instead of
        // running here, so that call decides when it runs.
        Manager.get().initAndDoWhenReady(context.getApplicationContext(), run);
    }
}
