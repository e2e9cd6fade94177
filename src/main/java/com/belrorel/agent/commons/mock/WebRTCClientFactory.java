/*
 * Abstract factory; each subclass chooses which WebRTCClientBase to construct.
 */
package com.belrorel.agent.commons.mock;

import com.belrorel.agent.commons.webrtc.WebRTCClientBase;

public abstract class WebRTCClientFactory {
    public abstract WebRTCClientBase createWebRTCClientBase();
}
