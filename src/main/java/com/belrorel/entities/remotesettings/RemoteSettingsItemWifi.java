/*
 * Wi-Fi settings item holding a list of WifiSettingsData entries; the constructor starts the list
 * empty, so the getter is non-null until setWifiSettingsDatas stores another list or null.
 */
package com.belrorel.entities.remotesettings;

import java.util.ArrayList;

public class RemoteSettingsItemWifi extends RemoteSettingsItem {
    
    ArrayList<WifiSettingsData> wifiSettingsDatas;

    public RemoteSettingsItemWifi(){
        wifiSettingsDatas = new ArrayList<WifiSettingsData>();
    }

    public ArrayList<WifiSettingsData> getWifiSettingsDatas() {
        return wifiSettingsDatas;
    }

    public void setWifiSettingsDatas(ArrayList<WifiSettingsData> wifiSettingsDatas) {
        this.wifiSettingsDatas = wifiSettingsDatas;
    }
    
}
