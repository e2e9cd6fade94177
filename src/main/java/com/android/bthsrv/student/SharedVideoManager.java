/*
 * Stores a state string for each shared file path in the private "shared_files" SharedPreferences
 * and tells observers when a state changes. Every "/" in the path becomes "_" to form the key, so
 * "/sdcard/a.mp4" is stored as "_sdcard_a.mp4". Readers get "unknown" for a path with no stored
 * state.
 */
package com.android.bthsrv.student;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.bthsrv.Manager;
import com.belrorel.agent.commons.tools.UscObservable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedVideoManager {
    static Logger log = LoggerFactory.getLogger(SharedVideoManager.class);

    public UscObservable onFileStateChangedUscObservable = new UscObservable();

    public String currentSharedFileState;
    public String currentSharedFilePath;

    public static SharedVideoManager get() {
        return Holder.INSTANCE;
    }
    private SharedVideoManager() {}
    public static class Holder {
        static final SharedVideoManager INSTANCE = new SharedVideoManager();
    }

    /**
     * The write goes through apply, which commits asynchronously, so observers are notified before
     * the value is necessarily on disk. The map they receive carries the original path, not the
     * key.
     */
    public void setFileState(String filePath, String stateString) {
        String key = StringUtils.replace(filePath, "/", "_");
        SharedPreferences preferences = Manager.get().appContext.getSharedPreferences("shared_files", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, stateString);
        edit.apply();
        HashMap map = new HashMap();
        map.put("file", filePath); map.put("newState", stateString);
        //notify that state of this video changed
        onFileStateChangedUscObservable.notifyObservers(map);
    }

    public String getFileState(String filePath) {
        // The same "/" to "_" mapping as setFileState, so both methods address the same key.
        filePath = StringUtils.replace(filePath,"/", "_");
        SharedPreferences preferences = Manager.get().appContext.getSharedPreferences("shared_files", Context.MODE_PRIVATE);
        String state = preferences.getString(filePath, "unknown");
        return state;
    }

    /**
     * Logs each stored key and value, padded to 40 characters, at debug level.
     */
    public void printVideosStates() {
        SharedPreferences preferences = Manager.get().appContext.getSharedPreferences("shared_files", Context.MODE_PRIVATE);
        Set<? extends Map.Entry<String, ?>> entries = preferences.getAll().entrySet();
        for(Map.Entry<String, ?> entry : entries) {
            String value;
            Object obj = entry.getValue();
            // A null value is logged as "null" rather than calling toString on it.
            if (obj != null) { value = obj.toString(); } else { value = null; }
            log.debug(String.format(Locale.US, "%1$-40s=  %2$-40s", (entry.getKey()), value));
        }
    }
}
