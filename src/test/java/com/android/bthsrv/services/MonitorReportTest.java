package com.android.bthsrv.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.os.Looper;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.monitor.MonitorDao;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.MonitorConfig;
import com.belrorel.stubserver.AwsStub;
import com.belrorel.stubserver.MdmServerStub;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

/**
 * A monitor config from sync2, events of five types, then the pending tick's report: uploaded to
 * the staging bucket (server-presigned, local S3 stand-in), it carries the new rows (the rssi row
 * with the device metadata, though the host has no scan results) and the crash's
 * aggregate row (the device has no stored location), which are then marked sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorReportTest {
    static final List<String> TYPES = Arrays.asList("power_event", "app_info", "device_info", "app_crash", "rssi");

    @Test
    public void pendingTickReportsTheNewRowsAndMarksThemSent() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        AwsStub s3 = new AwsStub().start();
        try {
            server.setPresignBase(s3.getBaseUri() + "/staging");
            MonitorConfig config = new MonitorConfig();
            config.setStagingBucket("staging");
            config.setEventsConfigs(Arrays.asList(event("power_event"), event("app_info"), event("device_info"), event("app_crash"), event("rssi")));
            String app = RuntimeEnvironment.getApplication().getPackageName();
            config.getEventsConfigs().get(1).setApps(Arrays.asList(app));
            config.getEventsConfigs().get(3).setApps(Arrays.asList(app));
            assertNotNull(server.await("POST", "/device2/sync2", 20000)); // the start's own sync
            server.queueSyncMonitorConfig(config);
            Manager.get().onGCMMessage("dosync2");
            MonitorManager monitor = MonitorManager.get();
            waitFor(() -> monitor.monitorEventHandlers.keySet().containsAll(TYPES));

            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).addApplicationExitInfo(
                    ApplicationExitInfoBuilder.newBuilder().setProcessName(app).setReason(ApplicationExitInfo.REASON_CRASH)
                            .setTimestamp(System.currentTimeMillis()).build());
            Manager.get().notifyTickObservers(false); // device_info samples and app_crash checks on the local tick
            MonitorDao dao = monitor.getMonitorDb().monitorDao();
            waitFor(() -> TYPES.stream().allMatch(t -> !dao.getUnsentByType(t).isEmpty()));
            waitFor(() -> !dao.getUnsentByType("aggregated_data").isEmpty());

            Manager.get().notifyTickObservers(true);

            assertTrue("no report uploaded", s3.await(null, 1, 30000));
            String key = s3.objects().keySet().iterator().next();
            assertTrue(key, key.startsWith("staging/device-monitor-data/staging/"));
            String report = new String(s3.objects().get(key), StandardCharsets.UTF_8);
            for (String type : TYPES) assertTrue(type + " missing in " + report, report.contains("\"" + type + "\""));
            assertTrue("no device metadata in " + report, new ObjectMapper().readTree(report).get("rssi").get(0).has("deviceModel"));
            assertTrue("no aggregate in " + report, report.contains("\"crashCount\":1"));
            waitFor(() -> TYPES.stream().allMatch(t -> dao.getUnsentByType(t).isEmpty()) && dao.getUnsentByType("aggregated_data").isEmpty());
        } finally {
            s3.stop();
        }
    }

    public static EventConfig event(String type) {
        EventConfig event = new EventConfig();
        event.setEventType(type);
        event.setReportEvent(true);
        return event;
    }

    /** Polls off the main thread (Room refuses queries on it) for up to 30 s. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        boolean met = false;
        for (int i = 0; i < 300 && !met; i++) {
            met = CompletableFuture.supplyAsync(condition::getAsBoolean).get();
            if (!met) Thread.sleep(100);
        }
        assertTrue(met);
    }
}
