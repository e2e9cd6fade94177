package org.bellalia.common.tools.android;

import android.content.Context;
import android.provider.Settings;

/**
 * Reads and writes Settings.System values directly; writing needs the WRITE_SETTINGS grant.
 */
public class SettingTool {

    public static String getSettingSystem(Context context, String key) {
        return Settings.System.getString(context.getContentResolver(), key);
    }

    public static boolean setSettingSystem(Context context, String key, String value) {
        return Settings.System.putString(context.getContentResolver(), key, value);
    }
}
