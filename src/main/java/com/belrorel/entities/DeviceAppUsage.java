/*
 * Pairs a device id with that device's list of per-date app usage records. It is Serializable so
 * it can be written as a whole.
 */
package com.belrorel.entities;

import java.io.Serializable;
import java.util.List;

public class DeviceAppUsage implements Serializable {

    private static final long serialVersionUID = 5233781278014241822L;

    private String deviceId;
    private List<DateAppUsageData> appUsage;

    public List<DateAppUsageData> getAppUsage() {
        return appUsage;
    }

    public void setAppUsage(List<DateAppUsageData> appUsage) {
        this.appUsage = appUsage;
    }

    public DeviceAppUsage(String deviceId, List<DateAppUsageData> appUsage) {
        setDeviceId(deviceId);
        this.appUsage = appUsage;
    }

    public DeviceAppUsage() {
        // deviceId starts as an empty string, not null, while appUsage starts null. Code reading
        // usage must check the list for null.
        this.setDeviceId("");
        this.appUsage = null;
    }

    /**
     * @return the deviceId
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the deviceId to set
     */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

}
