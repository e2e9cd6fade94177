package com.android.bthsrv.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.webrtc.WebRTCManager;
import com.belrorel.stubserver.MdmServerStub;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * At the program's start the room persisted by the last run is joined again, as the server says its
 * conversation is still connected; a forced "webrtc:" push join of another room tells the server the
 * device left for it, joins it through the server's signaling and persists it; a forced "leave" leaves and forgets the room
 * (an unforced message while a room is active only queues a pending join, as WebRTCManagerBase does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebRTCRoomsTest.RoomInProgressApplication.class)
public class WebRTCRoomsTest {

    /** The program starts with roomA persisted from its last run, its teacher still in the room at the server. */
    public static class RoomInProgressApplication extends StubServerApplication {
        @Override
        public void onCreate() {
            try {
                if (server == null)
                    server = new MdmServerStub().start();
                String url = "ws://127.0.0.1:" + server.ws().getPort();
                new WebSocketFactory().createSocket(url + "/device/signaling").connect().sendText("{\"signal\":\"join\",\"content\":\"roomA\"}");
                waitFor(() -> server.ws().isRoomConnected("roomA"));
                PreferenceManager.getDefaultSharedPreferences(this).edit().putString("webrtc_room", "roomA").putString("webrtc_room_url", url).commit();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void persistedRoomResumedAtStartPushedRoomsSwitchAndLeave() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        String deviceId = ConfigManager.get().getID();
        String url = "ws://127.0.0.1:" + server.ws().getPort();
        WebRTCManager rooms = WebRTCManager.get();

        waitFor(() -> rooms.isConnectedToRoom("roomA"));
        assertEquals("roomA", rooms.getCurrentPersistentRoom());

        server.push(StubServerApplication.PUSH_HOST, deviceId, "webrtc:{\"command_type\":\"join\",\"room_id\":\"roomB\",\"url\":\"" + url + "\",\"force\":\"true\"}");
        MdmServerStub.Request left = server.await("POST", "/device/webrtc/nextrtcalreadyconnected", 30000);
        assertNotNull("the device did not tell it left roomA", left);
        assertEquals("roomA", left.json().path("teacherconversationid").asText());
        waitFor(() -> rooms.isConnectedToRoom("roomB"));
        assertEquals("roomB", rooms.getCurrentPersistentRoom());

        server.push(StubServerApplication.PUSH_HOST, deviceId, "webrtc:{\"command_type\":\"leave\",\"room_id\":\"roomB\",\"url\":\"" + url + "\",\"force\":\"true\"}");
        waitFor(() -> !server.ws().isRoomConnected("roomB"));
        assertEquals("", rooms.getCurrentPersistentRoom());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }
}
