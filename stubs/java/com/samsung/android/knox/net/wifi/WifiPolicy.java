// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the Wi-Fi permissions set are kept and read back.
package com.samsung.android.knox.net.wifi;

public class WifiPolicy {
    private boolean wifiStateChangeAllowed = true;
    private boolean allowUserProfiles = true;

    public boolean setWifiStateChangeAllowed(boolean allow) {
        wifiStateChangeAllowed = allow;
        return true;
    }

    public boolean isWifiStateChangeAllowed() {
        return wifiStateChangeAllowed;
    }

    public boolean setAllowUserProfiles(boolean allow) {
        allowUserProfiles = allow;
        return true;
    }
}
