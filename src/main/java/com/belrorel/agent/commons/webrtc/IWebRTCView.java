/*
 * View contract that a WebRTC client renders into, refreshes and stops.
 */
package com.belrorel.agent.commons.webrtc;

public interface IWebRTCView {
    Object getRemoteRender();
    void setWebRTCClientBase(WebRTCClientBase client);
    void updateVideoView();
    public void stop();
}
