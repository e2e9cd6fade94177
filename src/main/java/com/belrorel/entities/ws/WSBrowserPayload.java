package com.belrorel.entities.ws;

/**
 * Base class for WebSocket payloads exchanged with the browser.
 * This abstract class serves as a common superclass for browser-related
 * WebSocket messages.
 *
 * @see WSPayload
 */
public abstract class WSBrowserPayload extends WSPayload {
}
