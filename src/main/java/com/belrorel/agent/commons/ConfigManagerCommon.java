/*
 * Base for a key-value configuration store: subclasses supply the typed get and put primitives,
 * and the shared methods here build on them. They derive the WebSocket base URI, access passwords
 * from the device ID, and the consent and OEM-enrollment flags, and they persist the last known
 * location. The methods hold no state of their own and read the store on each call, so a changed
 * flag affects the next call. Intervals are kept in milliseconds.
 */
package com.belrorel.agent.commons;

import com.belrorel.agent.commons.model.LocationCommon;
import com.belrorel.agent.commons.tools.IdTools;
import com.belrorel.entities.DeviceTag;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigManagerCommon {

	static Logger log = LoggerFactory.getLogger(ConfigManagerCommon.class);

	/**
	 * Network timeouts in milliseconds: 120000 ms is two minutes.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 120000;
	public static final int DEFAULT_READ_TIMEOUT = 120000;
	/**
	 * Network check bounds: the 4-hour maximum is 14,400,000 ms and the minimum is 30 minutes.
	 * Pending tasks run on a 10-minute default.
	 */
	public static final int DEFAULT_MAX_NETWORK_CHECK_INTERVAL=4 * 60 * 60 * 1000;
	public static final int DEFAULT_MIN_NETWORK_CHECK_INTERVAL=30 * 60 * 1000;
	public static final int DEFAULT_PENDING_TASKS_INTERVAL=10 * 60 * 1000;
	/**
	 * One week in milliseconds; the 1000L operand makes the whole product long arithmetic.
	 */
	public static final long DEFAULT_MAX_PENDING_OP_INTERVAL=1000L * 60 * 60 * 24 * 7;
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms (one day), computed in int before widening to long, which
	 * fits.
	 */
	public static final long DEFAULT_UPDATE_INTERVAL = 24 * 3600 * 1000;
	public static final Long MIN_UPDATE_TIME_INTERVAL = 30 * 60 * 1000L;
	public static final int MIN_DISTANCE_CHANGE = 2000;
	

	/**
	 * Location-provider variants: 5 minutes and 50, against 30 minutes and 2000 above.
	 */
	public static final Long MIN_UPDATE_TIME_INTERVAL_LOCATION_PROVIDER = 5 * 60 * 1000L;
	public static final int MIN_DISTANCE_CHANGE_LOCATION_PROVIDER = 50;

	public static final long DEFAULT_FULL_SYNC_INTERVAL = 24 * 1000L * 60 * 60;
	public static final long DEFAULT_FULL_DATA_UPDATE_SYNC_INTERVAL = 24 * 1000L * 60 * 60; // once a day

	/**
	 * Key names for the store behind the abstract getters and setters; several are read or written
	 * by the methods below.
	 */
	public static final String SERVER_URI_A_KEY = "server_uri_A";
	public static final String SERVER_URI_B_KEY = "server_uri_B";
	public static final String MIN_UPDATE_TIME_INTERVAL_KEY = "min_update_time_interval";
	public static final String TAGS = "tags";
	public static final String MIN_DISTANCE_CHANGE_KEY = "min_distance_change";

	public static final String TEST_3G = "test_3g";
	public static final String FULL_SYNC_INTERVAL = "full_sync_interval";
	public static final String FULL_DATA_UPDATE_SYNC_INTERVAL = "full_data_update_sync_interval";
	public static final String LAST_FULL_SYNC_TICK_TIME = "last_full_sync_tick_time";
	public static final String LAST_SET_OWNER_DATA = "last_set_owner_data";
	public static final String GROUP_KEY = "group";
	public static final String UDP_BUFFER_SIZE = "udp_buffer_size";
	public static final String LAST_SYNC_TIME = "last_sync_time";
	public static final String IMEI = "imei";
	public static final String LAST_LIVE_UPDATE_CHECK = "last_live_update_check";
	public static final String USER_ORIGINAL_OWNER_DATA = "user_original_owner_data";
	public static final String PENDING_UNLOCK_DEVICE = "pending_unlock_device";
	public static final String PENDING_LOCK_DEVICE = "pending_lock_device";
	public static final String PENDING_LOCK_MESSAGE = "pending_lock_message";
	public static final String AUTH_TOKEN_KEY = "auth_token";
	public static final String GCM_REGISTER_PENDING = "gcm_register_pending";
	public static final String REGISTRATION_PENDING = "registration_pending";
	public static final String SHOW_WIZARD = "show_wizard";
	public static final String SHOW_CONSENT_FORM_IN_WIZARD = "show_consent_form_in_wizard";
	public static final String SERVICE_IS_FOREGROUND = "service_is_foreground";
	public static final String STREAM_PROTOCOL = "stream_protocol";

	public static final String MAIN_LOCATION_PROVIDER = "main_location_provider";
	public static final String LAST_LOCATION_LATITUDE = "last_location_latitude";
	public static final String LAST_LOCATION_LONGITUDE = "last_location_longitude";
	public static final String LAST_LOCATION_TIME = "last_location_time";

	public static final String USE_MANUAL_GPS_FOR_GEOFENCE = "use_manual_gps_for_geofence";
	public static final String LOCK_WHEN_DEVICE_ADMIN_REMOVED = "lock_when_device_admin_removed";
	public static final String LOCATION_UPDATE_PENDING = "location_update_pending";
	public static final String SEND_RESULT_PENDING = "send_result_pending";
	public static final String PENDING_RESULT_JSON = "pending_result_json";
	public static final String SSL_TRUST_SELF_SIGNED = "ssl_trust_self_signed";
	public static final String READ_TIMEOUT = "read_timeout";
	public static final String CONNECTION_TIMEOUT = "connection_timeout";
	public static final String MIN_NETWORK_CHECK_INTERVAL = "min_network_check_interval";
	public static final String MAX_NETWORK_CHECK_INTERVAL = "max_network_check_interval";
	public static final String PENDING_TASKS_INTERVAL = "pending_tasks_interval";
	public static final String GEOFENCE_GPS_INTERVAL="geofence_gps_interval";
	public static final String GPS_SCAN_DURATION="gps_scan_duration";
	public static final String MAX_PENDING_OP_INTERVAL="max_pending_op_interval";

	public static final String CHECK_UPDATE_INTERVAL="check_update_interval";

	public static final String CURRENT_VERSION="current_version";
	public static final String LAST_SENT_EMAIL_ACCOUNT="last_sent_email_account";
	public static final String LAST_SENT_APP_VERSION="last_sent_app_version";
	public static final String LAST_SENT_IMEI="last_sent_imei";
	public static final String LAST_SENT_GROUP="last_sent_group";
	public static final String LAST_SENT_TAGS="last_sent_tags";
	
	public static final String SAMSUNG_SMART_MANAGER_ALERT_DONE="samsung_smart_manager_alert_done";

	public static final String PERMISSIONS_DISCLOSURE_ACCEPTED="permissions_disclosure_accepted";
	public static final String DATA_COLLECT_CONSENT="data_collect_consent";

	public static final String PASSWORDOLD="password";
	public static final String PASSWORD="passwordhash";
	public static final String DEBUG_MODE = "debug_mode";
	
	public static final String handle_da = "handle_da";
	public static final String HIDE_APP = "hide_app";
	
	public static final String LOCATION_UPDATE_CURRENT_DAY="location_update_current_day";
	public static final String LOCATION_UPDATE_DAY_COUNTER="location_update_day_counter";
	public static final String LOCATION_UPDATE_DAY_COUNTER_MAX="location_update_day_counter_max";

	public static final String SCREEN_BROADCAST_BITRATE="screen_broadcast_bitrate";
	public static final String SCREEN_BROADCAST_KEYFRAME_MAX_DIST="screen_broadcast_keyframe_max";
	public static final String SCREEN_BROADCAST_SCALE="screen_broadcast_scale";
	public static final String SCREEN_BROADCAST_FRAME_RATE="screen_broadcast_frame_rate";
	public static final String SCREEN_BROADCAST_MANUAL_SCALE="screen_broadcast_manual_scale";
	public static final String SCREEN_BROADCAST_VERBOSE="screen_broadcast_verbose";
	public static final String SCREEN_BROADCAST_DEBUG_LEVEL="screen_broadcast_debug_level";
	public static final String SCREEN_BROADCAST_MAX_QUANTIZER="screen_broadcast_max_quantizer";
	public static final String SCREEN_BROADCAST_PIPELINE="screen_broadcast_pipeline";
	
	/**
	 * One minute in milliseconds (60,000).
	 */
	public static final long MINUTES_VALUE=60*1000L;

	/**
	 * Returns the given URI, adjusted by the force_wss and force_ws flags, when it is non-empty.
	 * Otherwise it derives the URI from getBaseUri().
	 */
	public String getWsBase(String default_ws_base_uri)
			throws URISyntaxException {

		String server_uri_a = default_ws_base_uri;
		if (org.apache.commons.lang3.StringUtils.isNotEmpty(server_uri_a)) {
			boolean force_wss = getBoolean("force_wss", false);
			if (force_wss) {
				server_uri_a = org.apache.commons.lang3.StringUtils.replace(
						server_uri_a, "ws:", "wss:");
				server_uri_a = org.apache.commons.lang3.StringUtils.replace(
						server_uri_a, "8080", "443");
			}
			boolean force_ws = getBoolean("force_ws", false);
			if (force_ws) {
				server_uri_a = org.apache.commons.lang3.StringUtils.replace(
						server_uri_a, "wss:", "ws:");
				server_uri_a = org.apache.commons.lang3.StringUtils.replace(
						server_uri_a, "443", "8080");
			}

		} else {
			String rest_url2 = getBaseUri();

			server_uri_a = StringUtils.replace(
					StringUtils.replace(rest_url2, "rest/", ""), "http", "ws");
		}

		return server_uri_a;
	}

	protected abstract int getVersionCodeInt() throws Exception;

	public abstract String getVersion();

	/**
	 * Always false here; a subclass can override it, and a true result makes
	 * didUserConsentDataCollect return false.
	 */
	public boolean isOnTempDomain() {
		return false;
	}

	/**
	 * Derives the ID from getID() through IdTools and falls back to a fixed string when the result
	 * is null or empty.
	 */
	public String getPassword() {
		String id = IdTools.generateAccessID(getID());
		if (org.apache.commons.lang3.StringUtils.isEmpty(id)) {
			id = "1fe4e4f2";
		}
		return id;
	}

	/**
	 * Passes extra_precision through to IdTools; when the result is empty, the full fixed 27-digit
	 * fallback is returned whatever extra_precision is.
	 */
	public String getNumericPassword(int extra_precision) {
		String id = IdTools.generateNumbersOnlyAccessID(getID(), extra_precision);
		if (org.apache.commons.lang3.StringUtils.isEmpty(id)) {
			"826140174926349588221126312".substring(0, extra_precision > 27 ? 26 : extra_precision);
			id = "826140174926349588221126312";
		}
		return id;
	}

	/**
	 * Stores latitude, longitude and time as decimal strings in three separate writes. Any
	 * exception, such as a null loc, is logged and swallowed. A failure after the first write
	 * leaves the earlier keys updated and the later ones stale.
	 */
	public void persistLocation(LocationCommon loc, long time) {
		try {
			putString(ConfigManagerCommon.LAST_LOCATION_LATITUDE,
					Double.valueOf(loc.getLatitude()).toString());
			putString(ConfigManagerCommon.LAST_LOCATION_LONGITUDE,
					Double.valueOf(loc.getLongitude()).toString());
			putString(ConfigManagerCommon.LAST_LOCATION_TIME,
					Long.toString(time));
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Typed storage primitives supplied by the subclass; the shared methods here use getBoolean,
	 * putString, getBaseUri and getID.
	 */
	public abstract void putBoolean(String key, boolean val);

	public abstract void putStringSet(String plainTextTags, Set<String> value);

	public abstract Set<String> getStringSet(String plainTextTags,
			Set<String> def);

	public abstract boolean getBoolean(String string, boolean b);

	public abstract void putString(String string, String string2);

	public abstract String getString(String string, String string2);

	public abstract void printPrefs(String tag, boolean doprint);

	public abstract List<DeviceTag> getTags();

	public abstract double getDouble(String stream_geofence_gps_interval,
			double STREAM_GEOFENCE_GPS_INTERVAL_default);

	public abstract void remove(String string);

	public abstract void putSensitiveString(String sensitive_password, String string);

	public abstract String getSensitiveString(String sensitive_password, String string);

	public abstract int getInt(String name, int defaultvalue);

	public abstract void putInt(String notification_level_last_update, int default_notif);

	public abstract void putLong(String name,long val);
	
	public abstract long getLong(String name, long deflt);

	public abstract String getBaseUri();
	
	/**
	 * Consent counts as given only off the temp domain and only when show_wizard is stored as
	 * false. An unset key reads as true, so it yields false.
	 */
	public boolean didUserConsentDataCollect() {
		boolean accepted=false;
		if (this.isOnTempDomain()) {
			accepted=false;
		} else {
			boolean show_wizard=getBoolean(ConfigManagerCommon.SHOW_WIZARD, true);
			
			if (show_wizard==false) {
				accepted=true;
			}
		}
		return accepted;
	}
	
	/**
	 * True only when do_oem_registration is set (unset means false) and show_wizard is still true
	 * or unset.
	 */
	public boolean isOemRegistrationPreEnroll() {
		boolean do_oem_registered=doOemRegistration();
		return do_oem_registered && getBoolean("show_wizard", true);
	}
	
	public boolean doOemRegistration() {
		return getBoolean("do_oem_registration", false);
	}
	public abstract String getEmailAccount();

	public abstract String getGroup_tag();

	public abstract String getID();

	public abstract String getImei();

	public abstract String getProfileImage();

	/**
	 * Builds a random string of the requested length from a 76-character alphabet: 52 letters, 10
	 * digits and 14 symbols. Each position is drawn independently and uniformly. A length of zero
	 * or less skips the loop and returns an empty string.
	 */
	public static String generatePassword(int length) {

	    String chrs = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" +
	                   "0123456789" +
	                   "!@#$%^&*()-_+=";
	    // Creates a new SecureRandom on each call.
	    SecureRandom rnd = new SecureRandom();

	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < length; i++)
	       sb.append( chrs.charAt(rnd.nextInt(chrs.length())) );

	    return sb.toString();

	}
}
