/*
 * APN settings item backed by a free-form, string-keyed property map.
 */
package com.belrorel.entities.remotesettings;

import java.util.HashMap;

public class RemoteSettingsItemApn extends RemoteSettingsItem {
    HashMap<String, Object> apnProps;

    public HashMap<String, Object> getApnProps() {
        return apnProps;
    }

    public void setApnProps(HashMap<String, Object> apnProps) {
        this.apnProps = apnProps;
    }

    /**
     * Joins the "name" and "apn" map entries with "_", so "Work" and "internet" give
     * "Work_internet"; a missing key prints as "null".
     */
    public static String getID(RemoteSettingsItemApn apn) {
        return apn.getApnProps().get("name") + "_" + apn.getApnProps().get("apn");
    }
}
