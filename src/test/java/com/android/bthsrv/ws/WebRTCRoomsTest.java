package com.android.bthsrv.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.webrtc.WebRTCManager;
import com.belrorel.stubserver.MdmServerStub;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A "webrtc:" push joins a room through the server's signaling and persists it; a forced join of
 * another room tells the server the device left for it; a forced "leave" leaves and forgets the room
 * (an unforced message while a room is active only queues a pending join, as WebRTCManagerBase does).
 */
@RunWith(RobolectricTestRunner.class)
public class WebRTCRoomsTest {

    @Test
    public void pushedRoomsJoinSwitchAndLeave() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        String deviceId = ConfigManager.get().getID();
        String url = "ws://127.0.0.1:" + server.ws().getPort();
        WebRTCManager rooms = WebRTCManager.get();

        server.push(StubServerApplication.PUSH_HOST, deviceId, "webrtc:{\"command_type\":\"join\",\"room_id\":\"roomA\",\"url\":\"" + url + "\"}");
        waitFor(() -> rooms.isConnectedToRoom("roomA"));
        assertTrue(server.ws().isRoomConnected("roomA"));
        assertEquals("roomA", rooms.getCurrentPersistentRoom());
        assertTrue(rooms.checkIfStillConnectedByRoom("roomA", url));

        server.push(StubServerApplication.PUSH_HOST, deviceId, "webrtc:{\"command_type\":\"join\",\"room_id\":\"roomB\",\"url\":\"" + url + "\",\"force\":\"true\"}");
        MdmServerStub.Request left = server.await("POST", "/device/webrtc/nextrtcalreadyconnected", 30000);
        assertNotNull("the device did not tell it left roomA", left);
        assertEquals("roomA", left.json().path("teacherconversationid").asText());
        waitFor(() -> rooms.isConnectedToRoom("roomB"));
        assertEquals("roomB", rooms.getCurrentPersistentRoom());

        server.push(StubServerApplication.PUSH_HOST, deviceId, "webrtc:{\"command_type\":\"leave\",\"room_id\":\"roomB\",\"url\":\"" + url + "\",\"force\":\"true\"}");
        waitFor(() -> !server.ws().isRoomConnected("roomB"));
        assertEquals("", rooms.getCurrentPersistentRoom());
        assertFalse(rooms.checkIfStillConnectedByRoom("roomA", url));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
