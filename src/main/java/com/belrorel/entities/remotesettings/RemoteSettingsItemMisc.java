/*
 * Miscellaneous settings item that holds a free-form map of device options and reports which
 * platforms can run it. getCommandRequirements inspects the map each time it is called. Its result
 * therefore follows whatever the map holds at that moment, including edits made through the
 * reference the getter returns.
 */
package com.belrorel.entities.remotesettings;

import com.belrorel.entities.commands.CommandRequirements;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Miscellaneous settings item. Contains various device configuration options including wallpaper, certificates, time/date settings, locale, hotspot configuration, and network settings.")
public class RemoteSettingsItemMisc extends RemoteSettingsItem {

	/**
	 * Starts as an empty raw HashMap, so getCommandRequirements works on a fresh instance;
	 * setSettingsMap may still store null, which that method checks for before reading keys.
	 */
	@Schema(description = "Miscellaneous settings map containing various configuration options. Supported keys (all optional): \n\n"
			+ "**Wallpaper Settings:** showwp (boolean: enable wallpaper), wpBmpHash (string: wallpaper image hash), wpUrl (string: wallpaper download URL); \n\n"
			+ "**Certificate Settings:** showcerts (boolean: install certificate), certtext (string: Base64-encoded certificate), "
			+ "certType (string: 'user_cred' or 'trusted_cred'), certAlias (string: certificate alias), certKey (string: Base64-encoded private key), "
			+ "certKeyPass (string: private key password); \n\n"
			+ "**Time/Date Settings:** set_time_zone (string: timezone ID like 'America/New_York'), set_time (long: Unix timestamp in milliseconds), "
			+ "set_date (long: Unix timestamp in milliseconds); \n\n"
			+ "**Locale Settings:** set_locale (object: {language, country} like {language:'en', country:'US'}); \n\n"
			+ "**Hotspot Configuration:** hotspotconfig (object: {ssid, password, securityType, enabled}); \n\n"
			+ "**Network Settings:** forgetNetwork (string: SSID of network to forget, ANDROID v2.5.7+ or TIZEN), "
			+ "http_proxy (object: {host, port, bypass} for system-wide HTTP proxy), global_http_proxy_host (string: proxy hostname), "
			+ "global_http_proxy_port (integer: proxy port); \n\n"
			+ "**Display Settings:** screen_brightness_mode (integer: 0=manual, 1=automatic), screen_brightness (integer: 0-255); \n\n"
			+ "**Other Settings:** stay_on_while_plugged_in (integer: bitfield - 1=AC, 2=USB, 4=Wireless), "
			+ "accelerometer_rotation (integer: 0=disabled, 1=enabled), adb_enabled (integer: 0=disabled, 1=enabled), "
			+ "install_non_market_apps (integer: 0=disabled, 1=enabled)", example = "{\"showwp\":true,\"wpUrl\":\"https://example.com/wallpaper.jpg\",\"set_time_zone\":\"America/New_York\"}")
	HashMap settingsMap = new HashMap();

	public HashMap getSettingsMap() {
		return settingsMap;
	}

	public void setSettingsMap(HashMap settingsMap) {
		this.settingsMap = settingsMap;
	}

	@Override
	public CommandRequirements getCommandRequirements() {
        // Each call builds a new requirements object, starting from all three listed systems.
        CommandRequirements requirements = new CommandRequirements();
        requirements.setSupportedOS("ANDROID", "WINDOWS", "TIZEN");
        // Only a non-empty string under "forgetNetwork" narrows support.
        // {"forgetNetwork":"Office"} yields ANDROID and TIZEN with minimum version 250700000,
        // while "" or an absent key keeps all three systems with no minimum. A non-string value
        // fails the String cast with ClassCastException.
        if(settingsMap != null && settingsMap.containsKey("forgetNetwork") && StringUtils.isNotEmpty((String) settingsMap.get("forgetNetwork"))){
                requirements.setSupportedOS("ANDROID", "TIZEN");
				requirements.setMinVersion(250700000);
        }
		return requirements;
	}

}
