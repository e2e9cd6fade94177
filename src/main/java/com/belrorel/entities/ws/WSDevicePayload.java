package com.belrorel.entities.ws;

/**
 * Abstract base class for WebSocket payloads exchanged with devices.
 * This class serves as a common ancestor for device-related WebSocket messages.
 *
 * @see WSPayload
 */
public abstract class WSDevicePayload extends WSPayload {
}
