package com.belrorel.entities.ws;

import java.util.HashMap;

/**
 * Class representing a monitoring command payload from the browser intended for a device.
 * This class is used to specify monitoring commands for a device along with any relevant properties.
 *
 * @see WSBrowserToDevicePayload
 */
public class WSDeviceMonitorCommand extends WSBrowserToDevicePayload{
    /**
     * Monitoring properties or metadata associated with the command.
     */
    HashMap props = new HashMap();

    /**
     * Gets the monitoring properties associated with this command.
     *
     * @return HashMap containing the monitoring-related properties
     */
    public HashMap getProps() {
        return props;
    }

    /**
     * Sets the monitoring properties for this command.
     *
     * @param props HashMap containing monitoring properties to set
     */
    public void setProps(HashMap props) {
        this.props = props;
    }
}
