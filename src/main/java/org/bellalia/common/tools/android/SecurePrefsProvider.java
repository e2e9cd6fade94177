package org.bellalia.common.tools.android;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The store for sensitive preferences. Android KeyStore (and so an encrypted SharedPreferences)
 * is not available under Robolectric, so this is a plain private SharedPreferences file named
 * "secret_shared_prefs" (MODE_PRIVATE, readable by this app only), without extra encryption.
 * Where it cannot be opened, ConfigManager keeps sensitive values in the plain prefs.
 */
public class SecurePrefsProvider {
    static Logger log = LoggerFactory.getLogger(SecurePrefsProvider.class);

    public static final String PREFS_NAME = "secret_shared_prefs";

    private static SharedPreferences INSTANCE;
    private static boolean failNextGet;

    /**
     * The cached store, opened on first use. Null when opening it failed; the failure is
     * reported through notifyUnavailable.
     */
    public static synchronized SharedPreferences getOrNull(Context context) {
        try {
            if (failNextGet) {
                failNextGet = false;
                throw new RuntimeException("simulated secure prefs failure");
            }
            if (INSTANCE == null)
                INSTANCE = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            return INSTANCE;
        } catch (RuntimeException e) {
            notifyUnavailable(e);
            return null;
        }
    }

    public static void notifyUnavailable(RuntimeException e) {
        log.error("secure prefs unavailable", e);
    }

    /**
     * Drops the cached store so the next getOrNull opens it again, and disarms a simulated failure.
     */
    public static synchronized void reset() {
        INSTANCE = null;
        failNextGet = false;
    }

    public static synchronized void simulateFailureOnNextGetForTest() {
        failNextGet = true;
    }
}
