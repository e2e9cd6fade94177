/*
 * Gives callers the WebSocket client connection held by the implementer.
 */
package com.belrorel.agent.commons.ws;

import com.neovisionaries.ws.client.WebSocket;

public interface IWSContainer {
    WebSocket getWs();
}
