/*
 * A named group of remote settings items, kept as a plain bean: an id, a display name and a list
 * of items, each with a getter and setter.
 */
package com.belrorel.entities.remotesettings;

import java.util.ArrayList;
import java.util.List;

public class RemoteSettingsBundle {

    String settingsBundleId;
    String settingsBundleName;
    /**
     * Starts as an empty ArrayList, so a new bundle returns an empty list rather than null until a
     * setter replaces it.
     */
    List<RemoteSettingsItem> remoteSettingsItems = new ArrayList<RemoteSettingsItem>();

    public RemoteSettingsBundle() {
    }

    public String getSettingsBundleId() {
        return settingsBundleId;
    }

    public void setSettingsBundleId(String settingsBundleId) {
        this.settingsBundleId = settingsBundleId;
    }

    public String getSettingsBundleName() {
        return settingsBundleName;
    }

    public void setSettingsBundleName(String settingsBundleName) {
        this.settingsBundleName = settingsBundleName;
    }

    public List<RemoteSettingsItem> getRemoteSettingsItems() {
        return remoteSettingsItems;
    }

    public void setRemoteSettingsItems(List<RemoteSettingsItem> remoteSettingsItems) {
        // Stores the given list itself, not a copy, so later changes the caller makes to that list
        // show through the getter.
        this.remoteSettingsItems = remoteSettingsItems;
    }
}
