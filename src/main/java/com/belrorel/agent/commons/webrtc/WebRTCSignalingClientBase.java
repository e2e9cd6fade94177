package com.belrorel.agent.commons.webrtc;

/**
 * Signaling connection of a WebRTCClientBase, created by
 * WebRTCManagerBase.createWebRTCSignalingClient(client, currentUserID, url).
 */
public abstract class WebRTCSignalingClientBase {
    protected WebRTCClientBase client;
    protected String currentUserID;
    protected String url;

    public WebRTCSignalingClientBase(WebRTCClientBase client, String currentUserID, String url) {
        this.client = client;
        this.currentUserID = currentUserID;
        this.url = url;
    }
}
