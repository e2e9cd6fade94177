package com.android.bthsrv.monitor;

import java.util.HashMap;

/**
 * Called on the handler's serial thread after an event was collected and saved.
 */
public interface MonitorEventHandlerListener {
    void onEvent(HashMap<String, Object> eventData);
}
