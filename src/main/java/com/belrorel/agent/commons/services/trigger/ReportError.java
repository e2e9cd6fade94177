/*
 * Reports a geofence error to the commands manager and logs any exception thrown while reporting.
 */
package com.belrorel.agent.commons.services.trigger;

import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.model.GeoFenceErrorData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportError implements Runnable  {
    private ManagerBase managerBase;
    static Logger log = LoggerFactory.getLogger(ReportError.class);
    GeoFenceErrorData geoFenceErrorData;

    public ReportError(GeoFenceErrorData geoFenceErrorData, ManagerBase managerBase) {
        this.geoFenceErrorData = geoFenceErrorData;
        this.managerBase = managerBase;
    }

    @Override
    public void run() {
        try {
            // The error's id identifies the failing item, and its message is wrapped in a new
            // Exception.
            managerBase.getCommandsManager().reportFailure(geoFenceErrorData.getId(), new Exception(geoFenceErrorData.getMessage()));
        } catch (Exception e) {
            log.error("",e);
        }
    }
}
