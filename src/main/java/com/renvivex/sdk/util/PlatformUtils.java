/*
 * Answers two platform checks from system properties: whether the device matches the listed chip
 * manufacturer names, and whether the SDK system-service flag is on.
 */
package com.renvivex.sdk.util;

import android.os.SystemProperties;

public class PlatformUtils {


    public static boolean isMLGChip(){
        String manufacturer = SystemProperties.get("ro.product.manufacturer","");
        String socChip = SystemProperties.get("ro.soc.manufacturer","");
        // Either manufacturer property may match, compared case-sensitively, or the persist
        // override set to exactly "true" forces a match.
        return "Zenvarel".equals(manufacturer) || "Amlogic".equals(manufacturer) || isCustomerChangeMLG() || "Amlogic".equals(socChip);
    }

    private static boolean isCustomerChangeMLG(){
        return SystemProperties.get("persist.sys.change.mlg.name","false").equals("true");
    }

    public static boolean isOpenSdkSystemService() {
        return isOpenSdkSystemService(true);
    }

    public static boolean isOpenSdkSystemService(boolean defaultValue) {
        return SystemPropertiesInternal.getBoolean("persist.sys.opensdk.system", defaultValue);
    }
}
