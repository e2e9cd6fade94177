// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the state set for each location provider is kept.
package com.samsung.android.knox.location;

import java.util.HashMap;
import java.util.Map;

public class LocationPolicy {
    private final Map<String, Boolean> providers = new HashMap<>();

    public boolean setLocationProviderState(String provider, boolean enable) {
        providers.put(provider, enable);
        return true;
    }
}
