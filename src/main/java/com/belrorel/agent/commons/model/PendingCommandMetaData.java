/*
 * Mutable bean linking a receive date to a pending command ID and a pending device command ID,
 * filled through the three-argument constructor or the setters.
 */
package com.belrorel.agent.commons.model;

import java.util.Date;

public class PendingCommandMetaData {

    Date recieveDate;
    String pendingCommandID;
    String pendingDeviceCommandid;

    /**
     * Returns the stored Date object itself, so changing it changes this record.
     */
    public Date getRecieveDate() {
        return recieveDate;
    }

    public void setRecieveDate(Date recieveDate) {
        this.recieveDate = recieveDate;
    }

    public String getPendingCommandID() {
        return pendingCommandID;
    }

    public void setPendingCommandID(String pendingCommandID) {
        this.pendingCommandID = pendingCommandID;
    }

    public String getPendingDeviceCommandid() {
        return pendingDeviceCommandid;
    }

    public void setPendingDeviceCommandid(String pendingDeviceCommandid) {
        this.pendingDeviceCommandid = pendingDeviceCommandid;
    }

    public PendingCommandMetaData() {
    }

    /**
     * Arguments are stored as given, with no null checks.
     */
    public PendingCommandMetaData(Date recieveDate, String pendingCommandID, String pendingDeviceCommandid) {
        this.recieveDate = recieveDate;
        this.pendingCommandID = pendingCommandID;
        this.pendingDeviceCommandid = pendingDeviceCommandid;
    }
}
