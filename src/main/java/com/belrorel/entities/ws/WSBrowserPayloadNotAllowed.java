package com.belrorel.entities.ws;

/**
 * WebSocket payload indicating that an action is not allowed.
 * This class extends the WSBrowserPayload and serves as a marker
 * message without additional data.
 *
 * @see WSBrowserPayload
 */
public class WSBrowserPayloadNotAllowed extends WSBrowserPayload{
}
