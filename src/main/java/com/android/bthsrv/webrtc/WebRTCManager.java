package com.android.bthsrv.webrtc;

import com.android.bthsrv.ConfigManager;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.RestClientBase;
import com.belrorel.agent.commons.webrtc.IWebRTCView;
import com.belrorel.agent.commons.webrtc.WebRTCClientBase;
import com.belrorel.agent.commons.webrtc.WebRTCManagerBase;
import com.belrorel.agent.commons.webrtc.WebRTCSignalingClientBase;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's WebRTC rooms (pushes "webrtc:{json}"): the room joined last is persisted and, at
 * start, joined again while the server says its conversation is still connected.
 */
public class WebRTCManager extends WebRTCManagerBase {
    static Logger log = LoggerFactory.getLogger(WebRTCManager.class);
    static final String ROOM = "webrtc_room";
    static final String ROOM_URL = "webrtc_room_url";

    public static WebRTCManager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final WebRTCManager INSTANCE = new WebRTCManager();
    }

    @Override
    public void init(ManagerBase managerBase, RestClientBase restClientBase) {
        super.init(managerBase, restClientBase);
        managerBase.threadExecutor.execute(() -> {
            try {
                String roomID = getCurrentPersistentRoom();
                if (StringUtils.isEmpty(roomID)) {
                    return;
                }
                String url = ConfigManager.get().getString(ROOM_URL, "");
                if (checkIfStillConnectedByRoom(roomID, url)) {
                    joinRoom(roomID, url, null, false, "");
                } else {
                    removePersistentRoom(roomID);
                }
            } catch (Exception e) {
                log.error("", e);
            }
        });
    }

    @Override
    public WebRTCClientBase createWebRTCClient(String roomID, IWebRTCView context) {
        return new WebRTCClient(this, roomID);
    }

    @Override
    public WebRTCSignalingClientBase createWebRTCSignalingClient(WebRTCClientBase c, String currentUserID, String url) {
        return new WebRTCSignalingClient(c, currentUserID, url);
    }

    @Override
    public String getCurrentPersistentRoom() {
        return ConfigManager.get().getString(ROOM, "");
    }

    @Override
    protected void persistRoom(String roomID, String url) {
        ConfigManager.get().putString(ROOM, roomID);
        ConfigManager.get().putString(ROOM_URL, url);
    }

    @Override
    protected void removePersistentRoom(String roomID) {
        if (StringUtils.equals(roomID, getCurrentPersistentRoom())) {
            ConfigManager.get().remove(ROOM);
            ConfigManager.get().remove(ROOM_URL);
        }
    }

    @Override
    protected void sendMessageToWeb(String message, Boolean async, Map messageMap) throws Exception {
        WebRTCClientBase room = getCurrentRoom();
        if (room == null) {
            throw new Exception("no current room");
        }
        room.sendMessageToRoom(message);
    }
}
