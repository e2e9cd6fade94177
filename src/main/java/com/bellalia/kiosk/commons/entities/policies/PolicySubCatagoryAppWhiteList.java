/*
 * Holds an app package list, a blocking mode and a free-form metadata map, and turns map entries
 * into typed settings. The JsonIgnore readers compute values from appListMetaData on each call
 * instead of storing fields, so only appList, appListMetaData and blockingType are serialized.
 * Most readers return false, an empty list or 0 when the map or key is absent, and the two delay
 * readers also clamp into a fixed range.
 */
package com.bellalia.kiosk.commons.entities.policies;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Schema(description = "App allow/block list configuration. Controls which apps are allowed or blocked on the device. Used in all policy types (Standard Policy, Kiosk Mode, View/CMS).")
public class PolicySubCatagoryAppWhiteList extends PolicySubCatagory {

	/// meta keys
	public static final String BOOT_PACKAGE = "boot_package";
	// Boot-time delay knobs, read from appListMetaData and clamped to safe ranges.
	public static final String BOOT_PACKAGE_INITIAL_DELAY_MS = "boot_package_initial_delay_ms";
	public static final long   BOOT_PACKAGE_INITIAL_DELAY_MAX_MS = 300_000L;  // 5 min hard cap
	public static final String BOOT_PKG_LAUNCH_COOLDOWN_MS = "boot_pkg_launch_cooldown_ms";
	public static final long   BOOT_PKG_LAUNCH_COOLDOWN_MAX_MS = 30_000L;     // 30 s hard cap
	public static final String HIDE_PACKAGES = "hide_packages";
	public static final String IS_LAUNCHER_PACKAGE = "is_launcher_package";
	public static final String IS_FIRST_LAUNCHER_PACKAGE = "is_first_launcher_package";
	public static final String IS_PERSIST_PACKAGE = "is_persist_package";
	private static final Logger log = LoggerFactory.getLogger( PolicySubCatagoryAppWhiteList.class );
	/// end meta keys

	@Schema(description = "List of app package names to allow or block", example = "[\"com.android.chrome\", \"com.google.android.apps.maps\"]")
	List<String> appList = new ArrayList<>(); // list of apps to either (white/whitelist) allow or (black/blacklist) block

	// Additional metadata for app list. Supported keys: boot_package, is_launcher_package, is_first_launcher_package, is_persist_package, boot_package_initial_delay_ms, hide_packages, policy_always_allowed_list
	@Schema(description = "Additional app list metadata. Supported keys: boot_package (string: package to launch on device boot in Kiosk Mode), is_launcher_package (boolean: mark as launcher package), is_first_launcher_package (boolean: mark as first launcher package), is_persist_package (boolean: keep package running), boot_package_initial_delay_ms (long: ms after device boot before persist-boot kicks in; capped at 5 min), hide_packages (array: packages to hide from launcher), policy_always_allowed_list (string: comma-separated list of always-allowed packages)", example = "{\"boot_package\": \"com.example.kiosk\"}")
	HashMap<String, Object> appListMetaData;

	@Schema(allowableValues = {"BLOCK_TYPE_NONE", "BLOCK_TYPE_WHITE", "BLOCK_TYPE_BLACK", "BLOCK_TYPE_WEBCLIP"}, description = "Blocking type determining list behavior. **BLOCK_TYPE_NONE**: No app restrictions. **BLOCK_TYPE_WHITE**: Allow only apps in the list (Kiosk Mode). **BLOCK_TYPE_BLACK**: Block apps in the list (Standard Policy). **BLOCK_TYPE_WEBCLIP**: Web clip mode.", example = "BLOCK_TYPE_BLACK")
	String blockingType = BLOCK_TYPE_WHITE; // if none no lock down if white allowed apps only. if black blocked apps only

	public List<String> getAppList() {
		return appList;
	}
	public void setAppList(List<String> appList) {
		this.appList = appList;
	}
	public String getBlockingType() {
		return blockingType;
	}
	public void setBlockingType(String blockingType) {
		this.blockingType = blockingType;
	}


	public HashMap<String, Object> getAppListMetaData() {
		return appListMetaData;
	}
	public void setAppListMetaData(HashMap<String, Object> appListMetaData) {
		this.appListMetaData = appListMetaData;
	}

	/**
	 * Returns a new list filled from the metadata entry, so a caller that changes the result does
	 * not change the stored metadata; a missing key, a null value or an empty list all give an
	 * empty list.
	 */
	@JsonIgnore
	public ArrayList<String> getHideAppList() {
		ArrayList<String> rtn = new ArrayList<>();
		if( appListMetaData != null && appListMetaData.containsKey( HIDE_PACKAGES ) ) {
			// The value must be an ArrayList; Jackson builds one when it reads a JSON array into
			// an Object-typed map value.
			ArrayList<String> hiderlist = (ArrayList<String>) appListMetaData.get( HIDE_PACKAGES );
			if( hiderlist != null && !hiderlist.isEmpty() ) {
				rtn.addAll( hiderlist );
			}
		}
		return rtn;
	}

	@JsonIgnore
	public boolean isFirstLauncherPackage() {
		if( appListMetaData != null && appListMetaData.containsKey( IS_FIRST_LAUNCHER_PACKAGE ) ) {
			// BooleanUtils.isTrue treats null as false, so a key mapped to null behaves like an
			// absent key.
			Boolean al = (Boolean) appListMetaData.get( IS_FIRST_LAUNCHER_PACKAGE );
			if( BooleanUtils.isTrue(al) )
				return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean isLauncherPackage() {
		// Same pattern as isFirstLauncherPackage: only a Boolean true counts.
		if( appListMetaData != null && appListMetaData.containsKey( IS_LAUNCHER_PACKAGE ) ) {
			Boolean al = (Boolean) appListMetaData.get( IS_LAUNCHER_PACKAGE );
			if( BooleanUtils.isTrue(al) )
				return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean isPersistPackage() {
		// Same check again; a String "true" would fail the cast rather than count as true.
		if( appListMetaData != null && appListMetaData.containsKey( IS_PERSIST_PACKAGE ) ) {
			Boolean al = (Boolean) appListMetaData.get( IS_PERSIST_PACKAGE );
			if( BooleanUtils.isTrue(al) )
				return true;
		}
		return false;
	}

	@JsonIgnore
	public boolean hasBootPackage() {
		// Checks only that the key is present, so a key mapped to null still returns true and
		// getBootPackage then returns null.
		return appListMetaData != null && appListMetaData.containsKey( BOOT_PACKAGE );
	}

	/**
	 * Admin-tunable boot-launch delay. Defaults to 0 when missing or unparseable.
	 *
	 * <p>Value is clamped to [0, {@value #BOOT_PACKAGE_INITIAL_DELAY_MAX_MS}] ms.
	 *
	 * <p>Accepts Number or numeric String.
	 */
	@JsonIgnore
	public long getBootPackageInitialDelayMs() {
		// Example traces: Integer 1500 gives 1500; String "1500" gives 1500; "-5" parses, then
		// becomes 0; "abc" logs and gives 0; 400000 is clamped to 300000.
		if( appListMetaData == null ) return 0L;
		Object v = appListMetaData.get( BOOT_PACKAGE_INITIAL_DELAY_MS );
		if( v == null ) return 0L;

		long parsed;
		if( v instanceof Number ) {
			// longValue drops any fraction, so a Double 2.7 becomes 2 before the range checks run.
			parsed = ((Number) v).longValue();
		} else if( v instanceof String ) {
			try {
				parsed = Long.parseLong( (String) v );
			} catch( NumberFormatException nfe ) {
				log.warn( "{}: invalid string value '{}', defaulting to 0",
						BOOT_PACKAGE_INITIAL_DELAY_MS, v );
				return 0L;
			}
		} else {
			// Types other than Number or String, such as a Boolean or a list, are logged and
			// treated as 0 instead of throwing.
			log.warn( "{}: unsupported type {} (value '{}'), defaulting to 0",
					BOOT_PACKAGE_INITIAL_DELAY_MS, v.getClass().getSimpleName(), v );
			return 0L;
		}

		// Range checks run after parsing, so a Number and a String with the same value are clamped
		// the same way.
		if( parsed < 0 ) {
			log.warn( "{}: negative value {}, clamped to 0",
					BOOT_PACKAGE_INITIAL_DELAY_MS, parsed );
			return 0L;
		}
		if( parsed > BOOT_PACKAGE_INITIAL_DELAY_MAX_MS ) {
			log.warn( "{}: value {}ms exceeds max {}ms, clamping",
					BOOT_PACKAGE_INITIAL_DELAY_MS, parsed, BOOT_PACKAGE_INITIAL_DELAY_MAX_MS );
			return BOOT_PACKAGE_INITIAL_DELAY_MAX_MS;
		}
		return parsed;
	}

	/**
	 * Admin-tunable cooldown between boot package launches. Defaults to 0 when
	 * missing or unparseable.
	 *
	 * <p>Clamped to [0, {@value #BOOT_PKG_LAUNCH_COOLDOWN_MAX_MS}] ms.
	 */
	@JsonIgnore
	public long getBootPkgLaunchCooldownMs() {
		// Same parse-and-clamp steps as getBootPackageInitialDelayMs with a 30000 ms cap, so 45000
		// gives 30000 and "250" gives 250.
		if( appListMetaData == null ) return 0L;
		Object v = appListMetaData.get( BOOT_PKG_LAUNCH_COOLDOWN_MS );
		if( v == null ) return 0L;

		long parsed;
		if( v instanceof Number ) {
			parsed = ((Number) v).longValue();
		} else if( v instanceof String ) {
			try {
				parsed = Long.parseLong( (String) v );
			} catch( NumberFormatException nfe ) {
				log.warn( "{}: invalid string value '{}', defaulting to 0",
						BOOT_PKG_LAUNCH_COOLDOWN_MS, v );
				return 0L;
			}
		} else {
			log.warn( "{}: unsupported type {} (value '{}'), defaulting to 0",
					BOOT_PKG_LAUNCH_COOLDOWN_MS, v.getClass().getSimpleName(), v );
			return 0L;
		}

		if( parsed < 0 ) {
			log.warn( "{}: negative value {}, clamped to 0",
					BOOT_PKG_LAUNCH_COOLDOWN_MS, parsed );
			return 0L;
		}
		if( parsed > BOOT_PKG_LAUNCH_COOLDOWN_MAX_MS ) {
			log.warn( "{}: value {}ms exceeds max {}ms, clamping",
					BOOT_PKG_LAUNCH_COOLDOWN_MS, parsed, BOOT_PKG_LAUNCH_COOLDOWN_MAX_MS );
			return BOOT_PKG_LAUNCH_COOLDOWN_MAX_MS;
		}
		return parsed;
	}

	@JsonIgnore
	public String getBootPackage() {
		// Requires a non-null appListMetaData; calling hasBootPackage first confirms the map
		// exists and holds the key.
		return (String) appListMetaData.get( BOOT_PACKAGE );
	}

	/**
	 * Values accepted by blockingType, as listed in its Schema allowableValues.
	 */
	public static final String BLOCK_TYPE_NONE = "BLOCK_TYPE_NONE";
	public static final String BLOCK_TYPE_WHITE = "BLOCK_TYPE_WHITE";
	public static final String BLOCK_TYPE_BLACK = "BLOCK_TYPE_BLACK";
	public static final String BLOCK_TYPE_WEBCLIP = "BLOCK_TYPE_WEBCLIP";


	@JsonIgnore
	public List<String> getAlwaysAllowListFromPolicy() {
		// comma-separated package list from the policy metadata
		List<String> allowList = new ArrayList<> ();
		// The key is written as a literal here rather than as one of the meta key constants above.
		if( appListMetaData != null && appListMetaData.containsKey("policy_always_allowed_list") ) {
			String metalist = (String) appListMetaData.get( "policy_always_allowed_list" );
			if( !StringUtils.isEmpty(metalist ) ) {
				// StringUtils.split treats runs of commas as one separator and drops empty tokens,
				// so "a,,b" gives [a, b]; it does not trim spaces, so "a, b" gives "a" and " b".
				Collections.addAll(allowList, StringUtils.split(metalist, ","));
			}
		}

		return allowList;
	}
}
