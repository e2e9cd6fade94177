package com.belrorel.agent.commons.model;

/**
 * A geofence failure: the id of the command (trigger) it belongs to and the error message.
 */
public class GeoFenceErrorData {

    String id;
    String message;

    public GeoFenceErrorData() {
    }

    public GeoFenceErrorData(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
