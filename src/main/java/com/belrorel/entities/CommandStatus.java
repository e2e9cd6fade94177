/*
 * Records the state of one command on one device: a status string drawn from the constants here, a
 * note, a date, a timestamp string, free-form properties and an optional repository item. The id
 * field carries the Spring Data Id annotation, so it maps to the stored document's identifier.
 * Getters and setters serve JSON and persistence mapping. addHeader fills the properties map on
 * demand.
 */
package com.belrorel.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Id;

public class CommandStatus implements Serializable {

    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";
    public static final String NOT_ACCESSIBLE = "NOT_ACCESSIBLE";
    public static final String EXECUTED = "EXECUTED";
    /**
     * Unlike the other upper-case values, this one is the lowercase "sent"; String comparison is
     * case-sensitive, so compare against the constant.
     */
    public static final String SENT_TO_CLIENT = "sent";
    public static final String PENDING = "PENDING";
    public static final String READY = "READY";
    public static final String UPDATE_SENT = "UPDATE_SENT";
    final public static String UPDATED = "UPDATED";
    final public static String STEP_FAILED = "STEP_FAILED";
    final public static String STEP_DONE = "STEP_DONE";
    final public static String PROGRESS = "PROGRESS";

    /**
     * Holds seven of the constants and leaves out PENDING, SENT_TO_CLIENT, UPDATE_SENT, UPDATED
     * and PROGRESS. Arrays.asList returns a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static List<String> notifyStatusList = Arrays.asList(SUCCESS, EXECUTED, FAILURE, READY, NOT_ACCESSIBLE, STEP_FAILED, STEP_DONE);

    public RepositoryItemBase getRepoItem() {
        return repoItem;
    }

    public void setRepoItem(RepositoryItemBase repoItem) {
        this.repoItem = repoItem;
    }

    RepositoryItemBase repoItem;

    String commandid;

    /**
     * Hidden from the generated schema but still a bean property with a getter and a setter.
     */
    @Schema(hidden = true)
    String ts;
    public String getDeviceid() {
        return deviceid;
    }

    public String getCommandid() {
        return commandid;
    }

    public void setCommandid(String commandid) {
        this.commandid = commandid;
    }

    public void setDeviceid(String deviceid) {
        this.deviceid = deviceid;
    }

    String deviceid;

    HashMap<String, String> properties;

    @Id
    String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public HashMap<String, String> getProperties() {
        return properties;
    }

    public void setProperties(HashMap<String, String> properties) {
        this.properties = properties;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    Date date;
    @Schema(description = "General note about the status of the command.", example = "Uninstall apps is disallowed")
    String note;
    /**
     * The documented allowable values cover six of the constants; NOT_ACCESSIBLE, STEP_FAILED,
     * STEP_DONE, UPDATED and PROGRESS are defined above but not listed here.
     */
    @Schema(allowableValues = {"PENDING", "sent", "READY", "UPDATE_SENT", "EXECUTED", "FAILURE"},
            description = """
                    Status of the command:
                    - PENDING: The device is offline and has not received the command yet.
                    - sent: Command was sent to the device.
                    - READY: Command is scheduled for later but has not been executed yet.
                    - UPDATE_SENT: Scheduled command has been changed.
                    - EXECUTED: Command has been executed.
                    - FAILURE: Command was executed but failed.""",
            example = "EXECUTED")
    String status;

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }

    public CommandStatus() {
    }

    /**
     * Leaves id, commandid, date, ts, properties and repoItem null.
     */
    public CommandStatus(String deviceid, String status, String note) {
        this.deviceid = deviceid;
        this.status = status;
        this.note = note;
    }

    /**
     * Creates the properties map on first use, so callers need not set it beforehand; a repeated
     * key overwrites the earlier value.
     */
    @JsonIgnore
    public void addHeader(String key, String value) {
        if (properties == null) {
            properties = new HashMap<>();
        }
        properties.put(key, value);
    }

    /**
     * Leaves out ts, properties and repoItem.
     */
    @Override
    public String toString() {
        return "CommandStatus{" +
                "id='" + id + '\'' +
                ", commandid='" + commandid + '\'' +
                ", date=" + date +
                ", status='" + status + '\'' +
                ", note='" + note + '\'' +
                ", deviceid='" + deviceid + '\'' +
                '}';
    }
}
