/*
 * Mutable holder for one trigger row, with a field for each column of the triggers table in
 * TriggerDBSchema. The eight-argument constructor leaves commandType null, and the nine-argument
 * one sets it. Getters and setters cover every field except the two extra-data ones, which are
 * reached only through their public fields; toString prints all nine.
 */
package com.belrorel.agent.commons.model;

public class TriggerMetaData {
    /**
     * The public fields and the accessors reach the same state, so callers may use either.
     */
    public String triggerID;
    public String actionType;
    public String actionData;
    public String triggerType;
    public String triggerData;
    public String triggerState;
    public String triggerMoreData1;
    public String triggerMoreData2;
    public String commandType;

    /**
     * For rows without a command type; commandType is set to null explicitly.
     */
    public TriggerMetaData(String triggerID, String actionType, String actionData, String triggerType, String triggerData, String triggerState, String triggerMoreData1, String triggerMoreData2) {
        this.triggerID = triggerID;
        this.actionType = actionType;
        this.actionData = actionData;
        this.triggerType = triggerType;
        this.triggerData = triggerData;
        this.triggerState = triggerState;
        this.triggerMoreData1 = triggerMoreData1;
        this.triggerMoreData2 = triggerMoreData2;
        this.commandType = null;
    }

    /**
     * Arguments follow the column order of the CREATE statement, with commandType last.
     */
    public TriggerMetaData(String triggerID, String actionType, String actionData, String triggerType, String triggerData, String triggerState, String triggerMoreData1, String triggerMoreData2, String commandType) {
        this.triggerID = triggerID;
        this.actionType = actionType;
        this.actionData = actionData;
        this.triggerType = triggerType;
        this.triggerData = triggerData;
        this.triggerState = triggerState;
        this.triggerMoreData1 = triggerMoreData1;
        this.triggerMoreData2 = triggerMoreData2;
        this.commandType = commandType;
    }

    public String getTriggerID() {
        return triggerID;
    }

    public void setTriggerID(String triggerID) {
        this.triggerID = triggerID;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getActionData() {
        return actionData;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public String getTriggerData() {
        return triggerData;
    }

    public void setTriggerData(String triggerData) {
        this.triggerData = triggerData;
    }

    public String getTriggerState() {
        return triggerState;
    }

    public void setTriggerState(String triggerState) {
        this.triggerState = triggerState;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    /**
     * Leaves every field null, to be filled through setters or public fields.
     */
    public TriggerMetaData() {
    }

    @Override
    public String toString() {
        // Null fields print as 'null' inside quotes; for example, after the eight-argument
        // constructor the text ends with commandType='null'.
        return "TriggerMetaData{" +
                "triggerID='" + triggerID + '\'' +
                ", actionType='" + actionType + '\'' +
                ", actionData='" + actionData + '\'' +
                ", triggerType='" + triggerType + '\'' +
                ", triggerData='" + triggerData + '\'' +
                ", triggerState='" + triggerState + '\'' +
                ", triggerMoreData1='" + triggerMoreData1 + '\'' +
                ", triggerMoreData2='" + triggerMoreData2 + '\'' +
                ", commandType='" + commandType + '\'' +
                '}';
    }
}
