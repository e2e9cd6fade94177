/*
 * Another remote settings item subtype with no fields or behaviour of its own.
 */
package com.belrorel.entities.remotesettings;

public class RemoteSettingsItemPrinter extends RemoteSettingsItem {

    public RemoteSettingsItemPrinter() {
    }
}
