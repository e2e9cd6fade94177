/*
 * Records one state entry as a state string, a numeric timestamp, an attempts counter and a map of
 * extra data, each exposed through a plain getter and setter.
 */
package com.belrorel.entities.profiles;

import java.util.HashMap;

public class ProfileStateItem
{
    String state;
    /**
     * Primitive, so like attempts it reads 0 until set.
     */
    long timeStamp;
    int attempts;
    HashMap<String,Object> stateData;

    public HashMap<String, Object> getStateData() {
        return stateData;
    }

    public void setStateData(HashMap<String, Object> stateData) {
        this.stateData = stateData;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
