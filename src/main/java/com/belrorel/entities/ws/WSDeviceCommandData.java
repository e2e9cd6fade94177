package com.belrorel.entities.ws;

import com.belrorel.entities.commands.CommandData;

import java.util.HashMap;

/**
 * Class to represent a command data payload from the browser intended for a device.
 * This class details the command to be executed and can include additional properties.
 * It is a specific type of a WebSocket browser payload to a device.
 */
public class WSDeviceCommandData extends WSBrowserToDevicePayload {
    /** The command data to be executed. */
    CommandData commandData;
    /** Additional properties associated with the command execution. */
    HashMap props = new HashMap();

    /**
     * Retrieves the command data.
     * @return The command data.
     */
    public CommandData getCommandData() {
        return commandData;
    }

    /**
     * Sets the command data.
     * @param commandData The command data to be set.
     */
    public void setCommandData(CommandData commandData) {
        this.commandData = commandData;
    }

    /**
     * Retrieves the additional properties.
     * @return The properties map.
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the additional properties.
     * @param props The properties map to be considered.
     */
    public void setProps(HashMap props) {
        this.props = props;
    }
}
