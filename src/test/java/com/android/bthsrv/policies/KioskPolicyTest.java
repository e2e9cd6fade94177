/*
 * Queues a CommandSendPolicy whose Policy has id lobby-kiosk as command p1, announces it by
 * calling onGCMMessage directly rather than through a push queue, and expects an EXECUTED status
 * for device command dp1 and lobby-kiosk as the launcher's current policy.
 */
package com.android.bthsrv.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.stubserver.MdmServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A kiosk policy sent as a command becomes the launcher's current policy.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskPolicyTest {

    @Test
    public void sentPolicyBecomesTheCurrentPolicy() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        Policy policy = new Policy();
        policy.setPolicyId("lobby-kiosk");
        policy.setPolicyName("Lobby");
        CommandSendPolicy sendPolicy = new CommandSendPolicy();
        sendPolicy.setPolicy(policy);
        Command command = new Command(sendPolicy);
        command.setId("p1");
        server.queueCommand("p1", command);

        // The message is a command: prefix and JSON whose commandid matches the id queued above,
        // while its devicecommandid, dp1 and not p1, is the one that names the status path awaited
        // below.
        Manager.get().onGCMMessage("command:{\"commandid\":\"p1\",\"devicecommandid\":\"dp1\"}");

        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/dp1", 20000);
        assertNotNull("no status came back", status);
        assertEquals("EXECUTED", status.json().get("status").asText());
        // The policy id is checked only after the status post has been seen.
        assertEquals("lobby-kiosk", LauncherManager.get().getCurrentPolicyID());
    }
}
