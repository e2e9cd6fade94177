/*
 * A serializable command queued for one device and user, holding an id, the command text and a
 * history of CommandStatus entries. Both constructors create a new status list, and the
 * six-argument one seeds it with a single entry. setStatus appends an entry and getStatus reads
 * the last one, so the list acts as a history with the newest entry at the end.
 */
package com.belrorel.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PendingCommand implements Serializable,
        Comparable {
    private long id;
    private String deviceHardwareId;
    private String username;
    private String command;
    /**
     * Ordered oldest first; it is created in the constructors and afterwards only appended to.
     */
    private List<CommandStatus> status;

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public PendingCommand(long id, String deviceHardwareId, String username, String command)
    {
        this.id = id;
        this.deviceHardwareId = deviceHardwareId;
        this.username = username;
        this.command = command;
        this.status = new ArrayList<>();
    }

    public PendingCommand(long id, String deviceHardwareId, String username, String command, String statusName, String statusResult)
    {
        this.id = id;
        this.deviceHardwareId = deviceHardwareId;
        this.setUsername(username);
        this.command = command;
        this.status = new ArrayList<>();
        this.status.add(new CommandStatus(this.deviceHardwareId, statusName, statusResult));
    }

    /**
     * The date argument is not stored; each new entry copies the command's current
     * deviceHardwareId, so changing that ID later affects only entries added after the change.
     */
    public void setStatus(Date date, String statusName, String statusResult) {
        status.add(new CommandStatus(this.deviceHardwareId, statusName, statusResult));
    }

    /**
     * Throws IndexOutOfBoundsException while the list is empty, as after the four-argument
     * constructor before any setStatus call.
     */
    public CommandStatus getStatus()
    {
        return status.get(status.size() - 1);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDeviceHardwareId() {
        return deviceHardwareId;
    }

    public void setDeviceHardwareId(String deviceHardwareId) {
        this.deviceHardwareId = deviceHardwareId;
    }


    // Any PendingCommand compares as equal; other objects sort before it
    @Override
    public int compareTo(Object arg0) {
        // The cast is the only check: anything that is not a PendingCommand raises
        // ClassCastException, null raises NullPointerException, and both end up in the catch and
        // return -1.
        try {
            ((PendingCommand) arg0).getId();
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
