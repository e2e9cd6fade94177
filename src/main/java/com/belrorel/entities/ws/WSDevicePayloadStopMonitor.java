package com.belrorel.entities.ws;

/**
 * WebSocket payload from the browser intended for a device to stop monitoring.
 * The target device is identified by the inherited device ID.
 *
 * @see WSBrowserToDevicePayload
 */
public class WSDevicePayloadStopMonitor extends WSBrowserToDevicePayload{
}
