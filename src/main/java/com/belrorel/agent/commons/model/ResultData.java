package com.belrorel.agent.commons.model;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

/**
 * Jackson serializes through the public getters; all four fields start null and are written as
 * null unless set.
 */
@JsonSerialize
public class ResultData {
    String requestType = null;
    String resultStatus = null;
    String resultMessage = null;
    String deviceID = null;

    /**
     * The no-argument constructor lets Jackson create instances when reading.
     */
    public ResultData(){

    }

    public ResultData(String requestType, String resultStatus, String resultMessage, String deviceID){
        this.requestType = requestType;
        this.resultStatus = resultStatus;
        this.resultMessage = resultMessage;
        this.deviceID = deviceID;

    }

    public String getRequestType() {
        return requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }
}
