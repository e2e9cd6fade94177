package com.belrorel.entities.ws;

/**
 * WebSocket device payload signalling the start of monitoring.
 * This class is a simple signal message without additional data.
 *
 */
public class WSDevicePayloadStartMonitor extends WSDevicePayload{
}
