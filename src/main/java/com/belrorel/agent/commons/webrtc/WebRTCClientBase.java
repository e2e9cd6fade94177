package com.belrorel.agent.commons.webrtc;

/**
 * One WebRTC room connection, created by WebRTCManagerBase.createWebRTCClient. Implementations do
 * the signaling and media; the manager reads the state fields to pick the current room.
 */
public abstract class WebRTCClientBase {
    public String roomID;
    public String requestUrl;
    // the active room this one waits for while pending
    public String currentOtherActiveRoom;
    public volatile boolean isConnected = false;
    // a stopped room is never current again
    public volatile boolean stopped = false;
    public volatile boolean pending = false;

    public boolean isConnected() {
        return isConnected;
    }

    /**
     * Connects to the room through the signaling server at url. A pending room waits until
     * currentOtherActiveRoom is left.
     */
    public abstract void join(String roomID, String url, Boolean pending) throws Exception;

    public abstract void close(boolean stop) throws Exception;

    public abstract void sendMessageToRoom(Object message) throws Exception;

    /**
     * Tells this room's peer that the device is leaving it for another teacher's room.
     */
    public abstract void sendConnectedToOtherTeacher() throws Exception;
}
