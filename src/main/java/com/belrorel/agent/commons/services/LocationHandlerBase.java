package com.belrorel.agent.commons.services;

import com.belrorel.agent.commons.ManagerBase;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A location change that came inside the reporting interval is kept pending under the
 * PENDING_LOCATION_* prefs; the next network pass of ManagerBase sends it through this class.
 * init(ManagerBase) must run before use.
 */
public class LocationHandlerBase {
	static Logger log = LoggerFactory.getLogger(LocationHandlerBase.class);
	public static final String PENDING_LOCATION_LAT = "pending_location_change_inside_time_interval_lat";
	public static final String PENDING_LOCATION_LON = "pending_location_change_inside_time_interval_lon";

	protected ManagerBase managerBase;

	public static LocationHandlerBase get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final LocationHandlerBase INSTANCE = new LocationHandlerBase();
	}

	public void init(ManagerBase managerBase) {
		this.managerBase = managerBase;
	}

	/**
	 * Sends the pending location, if any. RestClientBase.sendLocation clears it on success through
	 * resetPendingLocationInsideTime.
	 */
	public void checkPendingLocationInsideTime() {
		try {
			String lat = managerBase.configManagerCommon.getString(PENDING_LOCATION_LAT, "");
			String lon = managerBase.configManagerCommon.getString(PENDING_LOCATION_LON, "");
			if (StringUtils.isEmpty(lat) || StringUtils.isEmpty(lon)) {
				log.debug("no pending location change inside time interval");
				return;
			}
			log.debug("sending pending location change: " + lat + "," + lon);
			managerBase.restClientBase.sendLocation(Double.parseDouble(lat), Double.parseDouble(lon));
		} catch (Exception e) {
			log.error("", e);
		}
	}

	public void resetPendingLocationInsideTime() {
		try {
			managerBase.configManagerCommon.remove(PENDING_LOCATION_LAT);
			managerBase.configManagerCommon.remove(PENDING_LOCATION_LON);
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
