package com.android.bthsrv.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.ui.ApproveRemoteControlSessionActivity;
import com.belrorel.stubserver.MdmServerStub;
import com.belrorel.stubserver.WebSocketFront;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A browser session started at the server reaches the device by push and opens the device's
 * channel; the consent screen answers it, Allow lets the browser start monitor data, Deny stops
 * the remote view, and the channel's terminal runs a command that ends when the session closes.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteViewTest {
    static final String WS = "{\"@class\":\"com.belrorel.entities.ws.";

    @Test
    public void browserSessionConsentMonitorAndTerminal() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        String deviceId = ConfigManager.get().getID();
        server.startRemoteViewSession(StubServerApplication.PUSH_HOST, deviceId, "b1");
        WebSocketFront.Peer device = server.ws().awaitPeer("/device/ws", "browserSessionID=b1", 30000);
        assertNotNull("the device did not open the channel", device);
        assertTrue(device.query.contains("deviceID=" + deviceId));

        device.send(WS + "WSDevicePayloadIsStartRemoteViewAllowed\"}");
        Intent consent = awaitStartedActivity();
        assertEquals(ApproveRemoteControlSessionActivity.class.getName(), consent.getComponent().getClassName());
        clickOnConsent(consent, DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.await("WSDevicePayloadIsRemoteAllowedResponse", 10000).contains("\"allowed\":true"));
        device.send(WS + "WSDevicePayloadStartMonitor\"}");
        assertNotNull("no monitor data after Allow", device.await("WSDevicePayloadMonitorData", 15000));

        device.send("{\"command\":\"echo remote-terminal\"}");
        assertNotNull("the terminal did not answer", device.await("\"stdout\":\"remote-terminal\\n\"", 15000));

        clickOnConsent(consent, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull("Deny did not stop the remote view", device.await("WSDevicePayloadStopRemoteView", 10000));

        device.send("{\"command\":\"sleep 30\"}");
        assertTrue("the terminal did not start the command", awaitSleep(true));

        // Allow on a session that has closed: the send fails and the screen still finishes
        device.close();
        long end = System.currentTimeMillis() + 10000;
        while (WSConnectionsHandlerAndroid.get().sessions.get("b1").getWs().isOpen() && System.currentTimeMillis() < end)
            Thread.sleep(50);
        assertFalse(WSConnectionsHandlerAndroid.get().sessions.get("b1").getWs().isOpen());
        assertTrue(clickOnConsent(consent, DialogInterface.BUTTON_POSITIVE).isFinishing());
        assertTrue("the closed session's shell still runs", awaitSleep(false));
    }

    private static boolean awaitSleep(boolean running) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (ProcessHandle.current().descendants().anyMatch(p -> p.info().commandLine().orElse("").contains("sleep 30")) == running)
                return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static Intent awaitStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 200; i++) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
            Thread.sleep(50);
        }
        throw new AssertionError("the consent screen did not open");
    }

    private static ApproveRemoteControlSessionActivity clickOnConsent(Intent intent, int button) {
        ApproveRemoteControlSessionActivity activity = Robolectric.buildActivity(ApproveRemoteControlSessionActivity.class, intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
