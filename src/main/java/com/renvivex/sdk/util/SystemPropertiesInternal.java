/*
 * Reads android.os.SystemProperties through reflection, so callers need no compile-time access to
 * that class.
 */
package com.renvivex.sdk.util;

class SystemPropertiesInternal {

    static String get(final String key, final String defaultValue) {
        String value = null;
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            value = (String) SystemProperties
                    .getMethod("get", String.class, String.class)
                    .invoke(SystemProperties, key, defaultValue);
        } catch (Exception e) {
            // On any failure the exception message is logged and null is returned, not
            // defaultValue.
            RLog.e("SystemPropertiesInternal", e.getMessage());
        }
        return value;
    }

    static boolean getBoolean(final String key, final boolean defaultValue) {
        // Boolean.valueOf accepts "true" in any case. Anything else, including null from a failed
        // read, gives false.
        return Boolean.valueOf(get(key, String.valueOf(defaultValue)));
    }
}
