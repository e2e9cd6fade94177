package com.belrorel.entities.profiles;

import com.belrorel.entities.commands.CommandData;

import java.util.HashMap;

/**
 * A task the server left for the device, handled by type: "push" (pushString), "prefs" (prefs),
 * "command" (commandData, optional "commandId" in prefs) or "register_force".
 */
public class SyncPendingTask {
    String type;
    String pushString;
    HashMap prefs;
    CommandData commandData;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPushString() {
        return pushString;
    }

    public void setPushString(String pushString) {
        this.pushString = pushString;
    }

    public HashMap getPrefs() {
        return prefs;
    }

    public void setPrefs(HashMap prefs) {
        this.prefs = prefs;
    }

    public CommandData getCommandData() {
        return commandData;
    }

    public void setCommandData(CommandData commandData) {
        this.commandData = commandData;
    }
}
