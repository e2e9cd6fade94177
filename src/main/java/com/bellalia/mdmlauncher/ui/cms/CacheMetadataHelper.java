/*
 * Stores per-key cache metadata in one private SharedPreferences file: two optional strings (ETag
 * and Last-Modified) and four long values (expiry, freshness lifetime, last access and
 * too-large-until). Each value is saved under the caller's key plus a fixed suffix. Callers write
 * a full record with save, later refresh only the timing with updateExpiresAt, and read each field
 * back through a getter that returns 0 or null when nothing is stored. Most methods catch and log
 * their own exceptions, so a failure shows up only as a default value or a write that did not
 * happen.
 */
package com.bellalia.mdmlauncher.ui.cms;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheMetadataHelper {
    static Logger log = LoggerFactory.getLogger(CacheMetadataHelper.class);
    /**
     * cleanPref uses this name to open the same file without needing an instance.
     */
    static final String PREF_NAME = "cache_metadata";
    /**
     * Each suffix is appended to the caller's key, so the key "logo" is stored as "logo_etag",
     * "logo_lm", "logo_exp" and so on.
     */
    private static final String SUFFIX_ETAG = "_etag";
    private static final String SUFFIX_LAST_MODIFIED = "_lm";
    private static final String SUFFIX_EXPIRES_AT = "_exp";
    private static final String SUFFIX_LAST_ACCESS = "_la";
    private static final String SUFFIX_TOO_LARGE_UNTIL = "_big";
    private static final String SUFFIX_FRESH_LIFETIME = "_ttl";

    private final SharedPreferences sharedPref;

    public CacheMetadataHelper(Context context) {
        sharedPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Writes the lifetime, both strings and the expiry through one editor, so they are committed
     * together on apply. Last access and too-large values are left untouched. A null etag or
     * lastModified deletes any earlier stored value instead of keeping the old one.
     */
    public void save(String key, String etag, String lastModified, long expiresAt, long freshLifetime) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(key + SUFFIX_FRESH_LIFETIME, freshLifetime);
            if (etag != null)
                editor.putString(key + SUFFIX_ETAG, etag);
            else
                editor.remove(key + SUFFIX_ETAG);
            if (lastModified != null)
                editor.putString(key + SUFFIX_LAST_MODIFIED, lastModified);
            else
                editor.remove(key + SUFFIX_LAST_MODIFIED);
            editor.putLong(key + SUFFIX_EXPIRES_AT, expiresAt);
            // apply updates the in-memory values at once and writes them to disk asynchronously,
            // so getters called right after already see the new values.
            editor.apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    /**
     * Changes only the expiry and keeps the stored lifetime, strings and access time.
     */
    public void updateExpiresAt(String key, long expiresAt) {
        try {
            sharedPref.edit().putLong(key + SUFFIX_EXPIRES_AT, expiresAt).apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    /**
     * Both values go through one editor, so they are committed together.
     */
    public void updateExpiresAt(String key, long expiresAt, long freshLifetime) {
        try {
            sharedPref.edit()
                    .putLong(key + SUFFIX_EXPIRES_AT, expiresAt)
                    .putLong(key + SUFFIX_FRESH_LIFETIME, freshLifetime)
                    .apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    /**
     * Returns 0 both when no lifetime was saved and when the read fails, so callers cannot tell
     * either case from a stored zero.
     */
    public long getFreshnessLifetime(String key) {
        try {
            return sharedPref.getLong(key + SUFFIX_FRESH_LIFETIME, 0L);
        }
        catch (Exception e) {
            log.error(""+e);
            return 0L;
        }
    }

    public void setLastAccess(String key, long timestamp) {
        try {
            sharedPref.edit().putLong(key + SUFFIX_LAST_ACCESS, timestamp).apply();
        }
        catch (Exception e) {
            log.error("" + e);
        }
    }

    public long getLastAccess(String key) {
        try {
            return sharedPref.getLong(key + SUFFIX_LAST_ACCESS, 0L);
        }
        catch (Exception e) {
            log.error("" + e);
            return 0L;
        }
    }

    public String getEtag(String key) {
        try {
            return sharedPref.getString(key + SUFFIX_ETAG, null);
        }
        catch (Exception e) {
            log.error(""+e);
            return null;
        }
    }

    public String getLastModified(String key) {
        try {
            return sharedPref.getString(key + SUFFIX_LAST_MODIFIED, null);
        }
        catch (Exception e) {
            log.error(""+e);
            return null;
        }
    }

    /**
     * save does not touch this value, so it survives a later save for the same key and is cleared
     * only by remove or cleanPref.
     */
    public void setTooLargeUntil(String key, long expiresAt) {
        try {
            sharedPref.edit().putLong(key + SUFFIX_TOO_LARGE_UNTIL, expiresAt).apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    public long getTooLargeUntil(String key) {
        try {
            return sharedPref.getLong(key + SUFFIX_TOO_LARGE_UNTIL, 0L);
        }
        catch (Exception e) {
            log.error(""+e);
            return 0L;
        }
    }

    /**
     * Returns 0 when no expiry is stored. A key holding a value of another type makes getLong
     * throw, which is caught here and also gives 0.
     */
    public long getExpiresAt(String key) {
        try {
            return sharedPref.getLong(key + SUFFIX_EXPIRES_AT, 0L);
        }
        catch (Exception e) {
            log.error(""+e);
            return 0L;
        }
    }

    /**
     * Clears all six suffixed values in one edit, including the last-access and too-large values
     * that save never writes.
     */
    public void remove(String key) {
        try {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove(key + SUFFIX_ETAG);
            editor.remove(key + SUFFIX_LAST_MODIFIED);
            editor.remove(key + SUFFIX_EXPIRES_AT);
            editor.remove(key + SUFFIX_LAST_ACCESS);
            editor.remove(key + SUFFIX_TOO_LARGE_UNTIL);
            editor.remove(key + SUFFIX_FRESH_LIFETIME);
            editor.apply();
        }
        catch (Exception e) {
            log.error(""+e);
        }
    }

    /**
     * Static, so it runs without an instance; clear drops every key in the file, not only the
     * entries with known suffixes.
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
