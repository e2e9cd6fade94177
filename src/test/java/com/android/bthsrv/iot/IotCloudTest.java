package com.android.bthsrv.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.android.bthsrv.services.MonitorReportTest.event;
import static com.android.bthsrv.services.MonitorReportTest.waitFor;

import android.content.Intent;
import android.os.Looper;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPref;
import com.android.bthsrv.services.MonitorManager;
import com.belrorel.entities.monitor.EventConfig;
import com.belrorel.entities.monitor.MonitorConfig;
import com.belrorel.entities.monitor.SqsRoute;
import com.belrorel.stubserver.AwsStub;
import com.belrorel.stubserver.MdmServerStub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * IoT against the hosts on this machine: a forced registration whose answer carries the IoT config
 * connects the agent to the local broker (credentials from the local IoT credentials stand-in), and
 * a command published to the device's topic runs. Then, signed with the IoT credentials, the monitor
 * report goes to the local S3 and the SQS route's rows to the local SQS queue.
 */
@RunWith(RobolectricTestRunner.class)
public class IotCloudTest {

    @Test
    public void registrationIotConfigConnectsAndATopicCommandRuns() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        try (LocalIotHosts iot = new LocalIotHosts()) {
            server.putRegisterData("iotConfig", iot.iotConfig());
            ConfigManager.get().putBoolean("show_wizard", false); // enrolled: data collection consented
            RestClient.get().register(false, true);
            assertEquals(iot.pem(iot.device), ConfigManager.get().getSensitiveString("iot_cert", null));

            CommandSendPref sendPref = new CommandSendPref();
            HashMap<String, Object> prefs = new HashMap<>();
            prefs.put("kiosk_title", "Lobby");
            sendPref.setPrefsMap(prefs);
            Command command = new Command(sendPref);
            command.setId("i1");
            server.queueCommand("i1", command);
            String id = ConfigManager.get().getID();
            iot.publishRetained(id, "command:{\"commandid\":\"i1\",\"devicecommandid\":\"di1\"}");

            assertNotNull("the topic's command did not run", server.await("POST", "/device2/command/updatedevicecommandstatus/di1", 60000));
            assertEquals("Lobby", ConfigManager.get().getString("kiosk_title", ""));
            assertTrue(iot.credentials.thingNames().contains(id));

            AwsStub aws = new AwsStub().start();
            try {
                iotSignedReportAndSqsRouteDeliverRows(server, aws);
            } finally {
                aws.stop();
            }
        }
    }

    /** With IoT credentials: app_info rows go in the IoT-signed S3 report, power_event rows to the SQS route. */
    void iotSignedReportAndSqsRouteDeliverRows(MdmServerStub server, AwsStub aws) throws Exception {
        ConfigManager.get().putString("s3_endpoint", aws.getBaseUri());
        String queue = "/000000000000/monitor";
        MonitorConfig config = new MonitorConfig();
        config.setStagingBucket("staging");
        EventConfig appInfo = event("app_info"), power = event("power_event");
        appInfo.setApps(Arrays.asList(RuntimeEnvironment.getApplication().getPackageName()));
        power.setReportRoute("sqs");
        config.setEventsConfigs(Arrays.asList(appInfo, power));
        SqsRoute route = new SqsRoute();
        route.setEnabled(true);
        route.setQueueUrl(aws.getBaseUri() + queue);
        route.setRegion("us-east-1");
        route.setBatchIntervalMS(1000L);
        config.setSqsRoute(route);
        server.queueSyncMonitorConfig(config);
        Manager.get().onGCMMessage("dosync2");
        MonitorManager monitor = MonitorManager.get();
        waitFor(() -> monitor.monitorEventHandlers.containsKey("power_event") && monitor.getSqsRoute().isActive());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("nothing sent to SQS", aws.await(queue, 1, 30000));
        assertTrue(aws.messages(queue).get(0).startsWith("{\"power_event\":[{"));

        waitFor(() -> !monitor.getMonitorDb().monitorDao().getUnsentByType("app_info").isEmpty());
        Manager.get().notifyTickObservers(true);
        assertTrue("no report uploaded", aws.await(null, 1, 30000));
        Map.Entry<String, byte[]> report = aws.objects().entrySet().iterator().next();
        assertTrue(report.getKey(), report.getKey().startsWith("staging/device-monitor-data/staging/"));
        assertTrue(new String(report.getValue(), StandardCharsets.UTF_8).contains("\"app_info\""));
    }
}
