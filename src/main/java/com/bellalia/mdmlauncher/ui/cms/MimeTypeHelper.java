/*
 * Maps a caller's key directly to a MIME type string in its own private SharedPreferences file,
 * with no suffix added. Saving again overwrites the entry, and removeMimeType or cleanPref deletes
 * it.
 */
package com.bellalia.mdmlauncher.ui.cms;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MimeTypeHelper {
    static Logger log = LoggerFactory.getLogger(MimeTypeHelper.class);
    static final String PREF_NAME = "cache_mimetype";

    private final SharedPreferences sharedPref;

    public MimeTypeHelper(Context context) {
        sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void saveMimeType(String key, String mimeType) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, mimeType);
            editor.apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    public void removeMimeType(String key) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(key);
            editor.apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    /**
     * Returns "application/octet-stream" when nothing is stored for the key but null when the read
     * throws, so callers can receive either fallback.
     */
    public String getMimeType(String key) {
        try {
            return sharedPref.getString(key, "application/octet-stream");
        }
        catch (Exception e) {
            log.error(""+e);
            return null;
        }
    }

    /**
     * Clears every entry in the file, including entries saved through other instances.
     */
    public static void cleanPref(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            sp.edit().clear().apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }
}
