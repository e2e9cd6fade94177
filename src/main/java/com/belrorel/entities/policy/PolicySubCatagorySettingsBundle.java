/*
 * Extends PolicySubCatagory with a settings bundle id and a RemoteSettingsBundle object. Nothing
 * here keeps the id and the object's own identity consistent, so callers must set both.
 */
package com.belrorel.entities.policy;

import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagory;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;

public class PolicySubCatagorySettingsBundle extends PolicySubCatagory {
    /**
     * The fields are package-private, so other classes in this package can read and write them
     * without using the setters.
     */
    String settingsBundleId;
    RemoteSettingsBundle remoteSettingsBundle;

    public String getSettingsBundleId() {
        return settingsBundleId;
    }

    public void setSettingsBundleId(String settingsBundleId) {
        this.settingsBundleId = settingsBundleId;
    }

    public RemoteSettingsBundle getRemoteSettingsBundle() {
        return remoteSettingsBundle;
    }

    public void setRemoteSettingsBundle(RemoteSettingsBundle remoteSettingsBundle) {
        this.remoteSettingsBundle = remoteSettingsBundle;
    }
}
