/*
 * Reads two persistent system properties that choose how screenshots are taken.
 */
package com.renvivex.sdk.util;

import android.os.SystemProperties;

public class ConfigUtils {

    public static boolean isCaptureFromVds() {//使用虚拟屏进行截屏
        String makeVDSSurface = SystemProperties.get("persist.sys.capture_from_vds", "0");
        return "1".equals(makeVDSSurface);
    }

    public static ScreenshotMethod getScreenshotMethod() {
        // The value is lowercased before matching, so "Native" or "VIRTUAL" also count. An unset
        // property or any other value, including the default "custom", yields CUSTOM.
        String method = SystemProperties.get("persist.sys.screenshot_method", "custom").toLowerCase();
        switch (method) {
            case "virtual":
                return ScreenshotMethod.VIRTUAL_DISPLAY;
            case "native":
                return ScreenshotMethod.NATIVE;
        }
        return ScreenshotMethod.CUSTOM;
    }

    public static enum  ScreenshotMethod{
        NATIVE,
        VIRTUAL_DISPLAY,
        CUSTOM
    }
}
