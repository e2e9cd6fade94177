/*
 * Base for per-device data blobs: an @Id hardware id plus a lastChange timestamp that
 * onBeforeSave() refreshes.
 */
package com.belrorel.entities;

import java.util.Date;

import org.springframework.data.annotation.Id;

public abstract class DeviceData {
    @Id
    String hardwareID;
    Date lastChange;


    public String getHardwareID() {
        return hardwareID;
    }

    public void setHardwareID(String deviceID) {
        this.hardwareID = deviceID;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public void setLastChange(Date lastChange) {
        this.lastChange = lastChange;
    }

    public void onBeforeSave() {
        this.lastChange = new Date();
        // The id is cleared on every save, so read hardwareID before Device.beforeUpdate() runs if
        // it is needed.
        this.hardwareID = null;
    }

}
