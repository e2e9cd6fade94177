package com.android.bthsrv;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One-shot location read: the newest last-known fix over the enabled providers.
 */
public class OneTimeLocationGrabber {
    static Logger log = LoggerFactory.getLogger(OneTimeLocationGrabber.class);

    /**
     * Null when no provider has a fix or the location permission is missing.
     */
    public static Location getLastKnownLocationMap(Context context) {
        Location best = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        } catch (SecurityException e) {
            log.warn("no location permission: {}", e.getMessage());
        } catch (Exception e) {
            log.error("", e);
        }
        return best;
    }
}
