package com.android.bthsrv.services;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.UserManager;
import android.provider.Settings;

import com.bellalia.scmanager.SCManagerClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Reads and switches the device's master location setting.
 *
 * <p>Switching tries the device owner API, then scmanager when running as system, then the device-owner
 * secure setting. Every route is verified by reading {@link #isLocationEnabledOrNull} back.
 */
public final class LocationSettings {

    private static final Logger log = LoggerFactory.getLogger(LocationSettings.class);

    /** verification read-back attempts and the wait between them */
    private static final int VERIFY_ATTEMPTS = 4;
    private static final long VERIFY_WAIT_MS = 250L;

    private LocationSettings() {
    }

    /**
     * the master location switch; an unreadable state reports false.
     */
    public static boolean isLocationEnabled(Context context) {
        Boolean known = isLocationEnabledOrNull(context);
        return known != null && known;
    }

    /**
     * The master location switch, or {@code null} when it cannot be read. API 28+ answers through
     * {@link LocationManager#isLocationEnabled()}, otherwise the secure location mode is read.
     */
    public static Boolean isLocationEnabledOrNull(Context context) {
        try {
            // Below API 28, or when there is no LocationManager, the state is read from the secure
            // location mode.
            if (Build.VERSION.SDK_INT >= 28) {
                LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (lm != null) {
                    return lm.isLocationEnabled();
                }
            }
            // Settings.Secure.getInt throws when the setting is absent. That exception is caught
            // below and reported as null.
            int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        } catch (Throwable t) {
            log.warn("VDEV-15902: could not read the location state", t);
            return null;
        }
    }

    /**
     * Whether this device has a GPS or network location provider. Read failure → false.
     */
    public static boolean hasUsableLocationProvider(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return false;
            }
            List<String> providers = lm.getAllProviders();
            // A device that exposes only the passive or fused provider counts as having no usable
            // provider.
            return providers.contains(LocationManager.GPS_PROVIDER)
                    || providers.contains(LocationManager.NETWORK_PROVIDER);
        } catch (Throwable t) {
            log.warn("VDEV-15902: could not list the location providers", t);
            return false;
        }
    }

    /**
     * The "location sharing is restricted" user restriction ({@link UserManager#DISALLOW_SHARE_LOCATION}).
     * A missing service reports false.
     */
    public static boolean isLocationSharingRestricted(Context context) {
        try {
            UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
            return um != null && um.hasUserRestriction(UserManager.DISALLOW_SHARE_LOCATION);
        } catch (Throwable t) {
            log.warn("VDEV-15902: could not read the location sharing restriction", t);
            return false;
        }
    }

    /**
     * Switch the location master setting through the first available route and verify the resulting state.
     *
     * @throws Exception when no route is available or the state could not be verified
     */
    public static void setLocationEnabled(Context context, boolean enabled) throws Exception {
        // Checked before any route runs, so nothing is written on a device without a provider.
        if (!hasUsableLocationProvider(context)) {
            throw new Exception("this device has no location provider (only the passive/fused stubs), so the Location setting cannot do anything here");
        }
        String route;
        // If the device-owner API returns false, a system process uses scmanager, and a non-system
        // device owner falls back to the secure setting.
        if (ProcessTools.isDeviceOwner() && DeviceAdminTools.setLocationEnabled(enabled)) {
            route = "the device owner";
        } else if (ProcessTools.system) {
            // Enabling writes high-accuracy mode. Disabling writes off.
            SCManagerClient.get().setSecured(Settings.Secure.LOCATION_MODE, "int",
                    enabled ? String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                            : String.valueOf(Settings.Secure.LOCATION_MODE_OFF));
            route = "scmanager";
        } else if (ProcessTools.isDeviceOwner()) {
            DeviceAdminTools.setSecureSetting(Settings.Secure.LOCATION_MODE,
                    enabled ? String.valueOf(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)
                            : String.valueOf(Settings.Secure.LOCATION_MODE_OFF));
            route = "the legacy device-owner secure setting";
        } else {
            throw new Exception("location cannot be switched on this device: the agent is neither device owner nor system");
        }
        // Every route is verified. A write that succeeded but does not change the read-back state
        // still throws.
        verifyLocationState(context, enabled, route);
        log.info("VDEV-15902: location {} through {}", enabled ? "enabled" : "disabled", route);
    }

    /**
     * Read the location state back a few times until it matches {@code expected}; throws when it never does.
     */
    private static void verifyLocationState(Context context, boolean expected, String route) throws Exception {
        Boolean last = null;
        for (int i = 0; i < VERIFY_ATTEMPTS; i++) {
            last = isLocationEnabledOrNull(context);
            // An unreadable state (null) counts as a mismatch and is read again.
            if (last != null && last == expected) {
                return;
            }
            if (i < VERIFY_ATTEMPTS - 1) {
                Thread.sleep(VERIFY_WAIT_MS);
            }
        }
        // The two messages separate a wrong final state from a state that could never be read.
        if (last != null) {
            throw new Exception("location was set through " + route + " but the device still reports it "
                    + (last ? "on" : "off") + ", so this route does not work on this device");
        }
        throw new Exception("location was set through " + route + " but the resulting state could not be read back");
    }

}
