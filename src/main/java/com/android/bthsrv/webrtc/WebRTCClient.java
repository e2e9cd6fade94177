package com.android.bthsrv.webrtc;

import com.belrorel.agent.commons.webrtc.WebRTCClientBase;
import com.belrorel.agent.commons.webrtc.engine.MediaEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One room: joined through the signaling socket; data messages go through it, media through the
 * peer-connection engine.
 */
public class WebRTCClient extends WebRTCClientBase {
    static Logger log = LoggerFactory.getLogger(WebRTCClient.class);

    private final WebRTCManager manager;
    private final MediaEngine mediaEngine = new MediaEngine();
    private WebRTCSignalingClient signalingClient;

    public WebRTCClient(WebRTCManager manager, String roomID) {
        this.manager = manager;
        this.roomID = roomID;
    }

    @Override
    public void join(String roomID, String url, Boolean pending) throws Exception {
        this.roomID = roomID;
        this.pending = pending;
        signalingClient = (WebRTCSignalingClient) manager.createWebRTCSignalingClient(this,
                manager.managerBase.configManagerCommon.getID(), url);
        signalingClient.connect();
        signalingClient.send("join", roomID);
    }

    /**
     * The signaling server put the device in the room.
     */
    void onJoined() {
        isConnected = true;
        log.debug("###WEBRTC### joined room " + roomID);
        try {
            mediaEngine.openPeerConnection(roomID);
        } catch (Exception e) {
            log.warn("###WEBRTC### " + e.getMessage());
        }
    }

    void onSignalingClosed() {
        isConnected = false;
    }

    @Override
    public void close(boolean stop) throws Exception {
        stopped = stop;
        isConnected = false;
        mediaEngine.close();
        if (signalingClient != null) {
            signalingClient.send("left", roomID);
            signalingClient.disconnect();
        }
    }

    @Override
    public void sendMessageToRoom(Object message) throws Exception {
        if (signalingClient == null) {
            throw new Exception("room " + roomID + " not joined");
        }
        signalingClient.send("data", String.valueOf(message));
    }

    @Override
    public void sendConnectedToOtherTeacher() throws Exception {
        manager.handleSendAlreadyConnectedToOtherByRoom(roomID, requestUrl);
    }
}
