/*
 * Holds one firmware update's data: an OTA data map paired with the command and device command ids
 * it belongs to. Fields are set by the two-argument constructor or the setters, and the getters
 * return them as stored.
 */
package com.android.bthsrv.services;

import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;

import java.util.HashMap;

public class FirmwareUpdateMetaData {
    /**
     * Raw map type, so its key and value types are not checked.
     */
    HashMap otaData;
    CommandAndDeviceCommandId commandAndDeviceCommandId;
    public FirmwareUpdateMetaData(){

    }
    public FirmwareUpdateMetaData(HashMap otaData, CommandAndDeviceCommandId commandAndDeviceCommandId){
        this.otaData=otaData;
        this.commandAndDeviceCommandId=commandAndDeviceCommandId;
    }
    public HashMap getOtaData() {
        return otaData;
    }

    public void setOtaData(HashMap otaData) {
        this.otaData = otaData;
    }

    public CommandAndDeviceCommandId getCommandAndDeviceCommandId() {
        return commandAndDeviceCommandId;
    }

    public void setCommandAndDeviceCommandId(CommandAndDeviceCommandId commandAndDeviceCommandId) {
        this.commandAndDeviceCommandId = commandAndDeviceCommandId;
    }
}
