package com.android.bthsrv.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * IoT against the hosts on this machine: a forced registration whose answer carries the IoT config
 * connects the agent to the local broker (credentials from the local IoT credentials stand-in), and
 * a command published to the device's topic runs.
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
        }
    }
}
