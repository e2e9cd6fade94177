/*
 * A remote settings item subtype that adds nothing to its parent.
 */
package com.belrorel.entities.remotesettings;

public class RemoteSettingsItemDeviceManager extends RemoteSettingsItem {

    public RemoteSettingsItemDeviceManager() {
    }
}
