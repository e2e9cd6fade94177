/*
 * Queues a CommandSendPref command c9 that sets kiosk_title to Lobby, announces it with
 * onGCMMessage, and checks that an EXECUTED status is posted for device command d9 and that the
 * pref is stored.
 */
package com.android.bthsrv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPref;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A command announced by push is fetched from the server, run by its handler and reported back.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandIntakeTest {
    MdmServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        // setUp fails the test unless managersReadyEvent signals within the wait, so no test body
        // runs before that.
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
    }

    @Test
    public void pushedCommandRunsAndReportsSuccess() throws Exception {
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("kiosk_title", "Lobby");
        sendPref.setPrefsMap(prefs);
        Command command = new Command(sendPref);
        command.setId("c9");
        // The command is keyed by c9, the commandid the message names, while the status is awaited
        // under d9, the devicecommandid.
        server.queueCommand("c9", command);

        Manager.get().onGCMMessage("command:{\"commandid\":\"c9\",\"devicecommandid\":\"d9\"}");

        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/d9", 20000);
        assertNotNull("no status came back", status);
        assertEquals("EXECUTED", status.json().get("status").asText());
        // The pref is read right after the status, with no polling as in ProfilesSyncTest, so the
        // test expects it stored by the time the status post arrives.
        assertEquals("Lobby", ConfigManager.get().getString("kiosk_title", ""));
    }
}
