/*
 * User and device restriction settings item: four Boolean button and bar flags plus a raw map of
 * restriction keys, with a requirements check driven only by that map. getCommandRequirements
 * starts from ANDROID, WINDOWS and TIZEN and narrows to ANDROID once the map holds any entry. It
 * separately excludes a fixed list of models when a sleep timeout value is present. The four flags
 * never affect requirements, so an item that sets only them stays available on all three systems.
 */
package com.belrorel.entities.remotesettings;

import com.belrorel.entities.commands.CommandRequirements;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;

@Schema(description = "User Manager and Device Restrictions settings item. Configures Android device restrictions and system behavior. Primarily for Android devices, with limited Windows support for UI button controls.")
public class RemoteSettingsItemUserManager extends RemoteSettingsItem {
    /**
     * The four flags are nullable Booleans that start null; they are exposed through getters and
     * setters but not read anywhere else in this class.
     */
    @Schema(description = "Whether to disable the back button (Android and Windows)", example = "false")
    Boolean backButtonDisabled;
    @Schema(description = "Whether to disable the home button (Android and Windows)", example = "false")
    Boolean homeButtonDisabled;
    @Schema(description = "Whether to disable the recent apps button (Android and Windows)", example = "false")
    Boolean recentButtonDisabled;
    @Schema(description = "Whether to disable the Android status bar (Android only)", example = "false")
    Boolean statusBarDisabled;
    /**
     * Raw HashMap that starts empty, so a fresh item reports no restrictions; setRestrictionsMap
     * can replace it with null, which getCommandRequirements tolerates.
     */
    @Schema(description = "Device restrictions map containing various restriction keys. Supported keys (all optional): "
            + "brightnessLevel (integer: 0-255, screen brightness), "
            + "mobile_data_on (boolean: enable/disable mobile data), "
            + "no_debugging_features (boolean: disable ADB and debugging), "
            + "sleepTimout (integer: milliseconds before screen sleep, not supported on AP7/AP9 models), "
            + "cellularNetworkSettings (boolean: show/hide cellular network settings), "
            + "permission_grant_state (object: {packageName, permission, state}), "
            + "systemUpdatePolicy (object: {type, freezePeriods}), "
            + "preferentialNetworkService (string: network preference), "
            + "autoTimeRequired (boolean: force automatic time), "
            + "ensureVerifyAppsEnabled (boolean: enable app verification), "
            + "no_add_user (boolean: prevent adding users), "
            + "no_adjust_volume (boolean: prevent volume adjustment), "
            + "no_bluetooth (boolean: disable Bluetooth), "
            + "no_camera (boolean: disable camera), "
            + "no_config_bluetooth (boolean: prevent Bluetooth configuration), "
            + "no_config_cell_broadcasts (boolean: prevent emergency alert settings), "
            + "no_config_credentials (boolean: prevent credential configuration), "
            + "no_config_date_time (boolean: prevent date/time configuration), "
            + "no_config_mobile_networks (boolean: prevent mobile network configuration), "
            + "no_config_screen_timeout (boolean: prevent screen timeout configuration), "
            + "no_config_tethering (boolean: prevent tethering configuration), "
            + "no_config_vpn (boolean: prevent VPN configuration), "
            + "no_config_wifi (boolean: prevent WiFi configuration), "
            + "no_create_windows (boolean: prevent creating system alert windows), "
            + "no_cross_profile_copy_paste (boolean: prevent cross-profile copy/paste), "
            + "no_data_roaming (boolean: disable data roaming), "
            + "no_factory_reset (boolean: prevent factory reset), "
            + "no_fun (boolean: disable fun features), "
            + "no_install_apps (boolean: prevent app installation), "
            + "no_install_unknown_sources (boolean: prevent installing from unknown sources), "
            + "no_modify_accounts (boolean: prevent account modification), "
            + "no_network_reset (boolean: prevent network reset), "
            + "no_outgoing_beam (boolean: disable NFC beam), "
            + "no_outgoing_calls (boolean: prevent outgoing calls), "
            + "no_remove_user (boolean: prevent removing users), "
            + "no_safe_boot (boolean: prevent safe boot), "
            + "no_set_user_icon (boolean: prevent setting user icon), "
            + "no_set_wallpaper (boolean: prevent changing wallpaper), "
            + "no_share_location (boolean: prevent location sharing), "
            + "no_sms (boolean: disable SMS), "
            + "no_uninstall_apps (boolean: prevent app uninstallation), "
            + "no_usb_file_transfer (boolean: prevent USB file transfer), "
            + "screen_capture_disabled (boolean: disable screenshots)", example = "{\"brightnessLevel\":128,\"mobile_data_on\":true,\"no_debugging_features\":true,\"sleepTimout\":30000}")
    HashMap restrictionsMap = new HashMap();

    /**
     * Returns the live map rather than a copy, so entries a caller adds change later
     * getCommandRequirements results.
     */
    public HashMap getRestrictionsMap() {
        return restrictionsMap;
    }

    public void setRestrictionsMap(HashMap restrictionsMap) {
        this.restrictionsMap = restrictionsMap;
    }

    public Boolean getStatusBarDisabled() {
        return statusBarDisabled;
    }

    public void setStatusBarDisabled(Boolean statusBarDisabled) {
        this.statusBarDisabled = statusBarDisabled;
    }

    public Boolean getBackButtonDisabled() {
        return backButtonDisabled;
    }

    public void setBackButtonDisabled(Boolean backButtonDisabled) {
        this.backButtonDisabled = backButtonDisabled;
    }

    public Boolean getHomeButtonDisabled() {
        return homeButtonDisabled;
    }

    public void setHomeButtonDisabled(Boolean homeButtonDisabled) {
        this.homeButtonDisabled = homeButtonDisabled;
    }

    public Boolean getRecentButtonDisabled() {
        return recentButtonDisabled;
    }

    public void setRecentButtonDisabled(Boolean recentButtonDisabled) {
        this.recentButtonDisabled = recentButtonDisabled;
    }

    @Override
    public CommandRequirements getCommandRequirements() {
        // A new requirements object is built on each call, starting from all three systems.
        CommandRequirements requirements = new CommandRequirements();
        requirements.setSupportedOS("ANDROID", "WINDOWS", "TIZEN");
        // This counts keys, not values: {} keeps all three systems, while any key, even one mapped
        // to null, leaves ANDROID only.
        if(restrictionsMap != null && restrictionsMap.size() > 0){
            requirements.setSupportedOS("ANDROID");
        }
        // The key is spelled "sleepTimout" to match the schema text, and only a non-null value
        // adds the exclusions. For example, {"sleepTimout":30000} gives ANDROID only plus nine
        // excluded models, while {"sleepTimout":null} gives ANDROID only with none excluded.
        if(restrictionsMap != null && restrictionsMap.containsKey("sleepTimout") && restrictionsMap.get("sleepTimout")!=null){
            // Each AP7 variant is added in two spellings, with and without an underscore, and AP9
            // is added once, nine entries in all. These add to the ANDROID-only narrowing above
            // rather than replacing it.
            requirements.addNonSupportedModel("AP7A");
            requirements.addNonSupportedModel("AP7_A");
            requirements.addNonSupportedModel("AP7B");
            requirements.addNonSupportedModel("AP7_B");
            requirements.addNonSupportedModel("AP7C");
            requirements.addNonSupportedModel("AP7_C");
            requirements.addNonSupportedModel("AP7U");
            requirements.addNonSupportedModel("AP7_U");
            requirements.addNonSupportedModel("AP9");
        }
        // The OS list and the model exclusions reach the caller together in one object; no map
        // value other than sleepTimout is inspected.
        return requirements;
    }
}
