// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// each restriction set is kept by name.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each restriction call in a map under a fixed name and always reports success, but enforces
 * nothing.
 */
public class RestrictionPolicy {
    private final Map<String, Boolean> values = new HashMap<>();

    private boolean set(String name, boolean value) {
        values.put(name, value);
        return true;
    }

    public boolean allowSettingsChanges(boolean allow) {
        return set("settingsChanges", allow);
    }

    public boolean setTethering(boolean enable) {
        return set("tethering", enable);
    }

    public boolean allowVpn(boolean allow) {
        return set("vpn", allow);
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return set("usbDebugging", enable);
    }

    public boolean allowFactoryReset(boolean allow) {
        return set("factoryReset", allow);
    }

    public boolean allowSafeMode(boolean allow) {
        return set("safeMode", allow);
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return set("usbMediaPlayer", enable);
    }

    public boolean setUsbMassStorage(boolean enable) {
        return set("usbMassStorage", enable);
    }

    /**
     * Only stores the flag, whereas Knox powers the device off.
     */
    public boolean powerOffDevice() {
        return set("powerOff", true);
    }
}
