package com.android.bthsrv.monitor.sqs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

/**
 * Keeps the monitorConfig of the last sync2 response as raw JSON (data.syncResponse.monitorConfig),
 * so fields the DTO does not map survive; the sync-response observer takes it once.
 */
public final class RawMonitorConfigCapture {
    static Logger log = LoggerFactory.getLogger(RawMonitorConfigCapture.class);

    private static final AtomicReference<String> captured = new AtomicReference<>();

    private RawMonitorConfigCapture() {
    }

    public static void onRawSyncResponse(String response) {
        String raw = null;
        try {
            ObjectMapper mapper = JsonTools.get().getMapper();
            JsonNode monitorConfig = mapper.readTree(response).path("data").path("syncResponse").path("monitorConfig");
            if (monitorConfig.isObject()) {
                raw = mapper.writeValueAsString(monitorConfig);
            }
        } catch (Exception e) {
            log.debug("sync response has no readable monitorConfig: {}", e.toString());
        }
        captured.set(raw);
    }

    /** The captured JSON, or null; clears it. */
    public static String take() {
        return captured.getAndSet(null);
    }
}
