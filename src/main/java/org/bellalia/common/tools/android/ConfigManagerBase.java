/*
 * Base class for app settings, wrapping the default SharedPreferences. Every accessor replaces a
 * null Context with the one stored by init. The typed put methods commit synchronously and log
 * failures instead of throwing, and the getters log failures and return the caller's default.
 * saveObj and getObj store arbitrary objects as JSON strings, in either the default preferences or
 * a named multi-process file. init also registers a broadcast receiver for a caller-chosen action,
 * which can set a single preference by type or run a command, so init must run before any
 * null-context call or incoming intent.
 */
package org.bellalia.common.tools.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConfigManagerBase {
    static Logger log = LoggerFactory.getLogger(ConfigManagerBase.class);
    /**
     * Set only by init; null-context calls made before init have no Context to fall back on.
     */
    private Context context;

    public static final String SHOW_WIZARD = "show_wizard";
    public static final String PASSWORD = "password";
    public static final String DEBUG_MODE = "debug_mode";
    /**
     * Returned by getLogLevel when "log_level" has never been stored.
     */
    public static final int DEFAULT_LOG_LEVEL = 4;

    /**
     * The context is stored even if receiver registration fails, which is only logged.
     */
    public void init(Context context, String action) {
        this.context = context;
        try {
            registerCommands(context, action);
        } catch (Exception e) {
            log.error("", e);
        }
    }
    /**
     * An empty or null prefsFileName selects the default preferences; any other name opens that
     * file with MODE_MULTI_PROCESS. Unlike the put methods, JSON or commit failures propagate to
     * the caller.
     */
    public void saveObj(Context context, String prefsFileName, String preKey, Object obj) throws Exception {
        if (context == null)
            context = this.context;


        SharedPreferences prefs;

        if (StringUtils.isEmpty(prefsFileName))
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        else
            prefs = context.getSharedPreferences(prefsFileName, Context.MODE_MULTI_PROCESS);

        String jsonStr = JsonTools.get().ObjToString(obj);
        prefs.edit().putString(preKey, jsonStr).commit();
    }

    /**
     * Returns null when the key is missing or holds an empty string. Otherwise it parses the JSON
     * into objClass, and the caller casts the result.
     */
    public Object getObj(Context context, String prefsFileName, String preKey, Class<?> objClass) throws Exception {
        if (context == null)
            context = this.context;

        SharedPreferences prefs;
        if (StringUtils.isEmpty(prefsFileName))
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        else
            prefs = context.getSharedPreferences(prefsFileName, Context.MODE_MULTI_PROCESS);

        String jsonStr = prefs.getString(preKey, "");

        if (StringUtils.isEmpty(jsonStr))
            return null;

        return JsonTools.get().StrToObj(jsonStr, objClass);
    }

    /**
     * The put methods share one pattern: a synchronous commit, a debug line, and any failure
     * logged instead of thrown. MessageFormat formats numbers with the default locale, so
     * putInt(ctx, "k", 1000) may log "changed k to 1,000".
     */
    public void putInt(Context context, String key, int value) {
        try {
            if (context == null)
                context = this.context;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
            log.debug(MessageFormat.format("changed {0} to {1}", key, value));
        } catch (Exception ex) {
            log.error("", ex);
        }


    }

    public void putBoolean(Context context, String key, boolean value) {
        try {
            if (context == null)
                context = this.context;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
            log.debug(MessageFormat.format("changed {0} to {1}", key, value));
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    public void putString(Context context, String key, String value) {
        try {
            if (context == null)
                context = this.context;

            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
            log.debug(MessageFormat.format("changed {0} to {1}", key, value));
        } catch (Exception ex) {
            log.error("", ex);
        }


    }

    /**
     * value is unboxed for putLong, so a null value fails inside the try and is only logged.
     */
    public void putLong(Context context, String key, Long value) {
        try {
            if (context == null)
                context = this.context;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
            log.debug(MessageFormat.format("changed {0} to {1}", key, value));
        } catch (Exception ex) {
            log.error("", ex);
        }
    }
    public void putStringSet(Context context, String key, Set<String> value) {
        try {
            if (context == null)
                context = this.context;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(key, value).commit();
            log.debug(MessageFormat.format("changed {0} to {1}", key, value));
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * The getters return defValue on any exception, including a key stored with a different type,
     * which SharedPreferences reports as a ClassCastException.
     */
    public Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        try {
            if (context == null)
                context = this.context;
            return PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, defValue);
        } catch (Exception ex) {
            log.error("Failed to get "+ key+" from SharedPreferences.\tReturning the default value: "+defValue, ex);
            return defValue;
        }
    }

    public String getString(Context context, String key, String defValue) {
        try {
            if (context == null)
                context = this.context;
          return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
        } catch (Exception ex) {
          log.error("Failed to get "+ key+" from SharedPreferences.\tReturning the default value: "+defValue, ex);
        	return defValue;
        }
    }

    public boolean getBoolean(Context context, String key, boolean defValue) {
        try {
            if (context == null)
                context = this.context;
        	return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
        } catch (Exception ex) {
        	log.error("Failed to get "+ key+" from SharedPreferences.\tReturning the default value: "+defValue, ex);
        	return defValue;
        }
    }

    public int getInt(Context context, String key, int defValue) {
        try {
            if (context == null)
                context = this.context;
        	return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defValue);
        } catch (Exception ex) {
        	log.error("Failed to get "+ key+" from SharedPreferences.\tReturning the default value: "+defValue, ex);
        	return defValue;
        }
    }


    public long getLong(Context context, String key, Long defValue) {
        try {
            if (context == null)
                context = this.context;
        	return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
        } catch (Exception ex) {
        	log.error("Failed to get "+ key+" from SharedPreferences.\tReturning the default value: "+defValue, ex);
        	return defValue;
        }
    }

    /**
     * Reads "log_level" through getInt, so a missing or wrongly typed value yields
     * DEFAULT_LOG_LEVEL.
     */
    public int getLogLevel(Context context) {
        return getInt(context, "log_level", DEFAULT_LOG_LEVEL);
    }

    /**
     * Logs each default preference at debug level, in the same 40-column layout as
     * CommonLogHelper.getPrefs. Unlike the getters, this method does not replace a null context.
     */
    public void printPrefs(Context context) {
        Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object values = entry.getValue();
            if (values != null)
                values = values.toString();
            log.debug(String.format(Locale.US, "%1$-40s=  %2$-40s", entry.getKey(), values));
        }
    }


    /**
     * Registers through ContextTools with RECEIVER_NOT_EXPORTED, so other apps cannot deliver this
     * action. Each call adds a further receiver.
     */
    public void registerCommands(Context context, String action) {
        ContextTools.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleIntent(context, intent);
            }

        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Intents whose extras contain "command" go only to handleCommand. Otherwise pref_key is set
     * from pref_value according to pref_type, which is matched case-insensitively. An unknown type
     * changes nothing, and missing extras or parse errors are caught and logged. These writes use
     * asynchronous apply, unlike the commit in the put methods.
     */
    private void handleIntent(Context context, Intent intent) {
        try {

            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("command")) {
                handleCommand(bundle, context);
                return;
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            String type = bundle.getString("pref_type");
            String value = bundle.getString("pref_value");
            String key = bundle.getString("pref_key");
            log.debug(MessageFormat.format("setting pref: {0}, of type: {1}, value: {2}", key, type, value));
            if (type.equalsIgnoreCase("string"))
                settings.edit().putString(key, value).apply();

            else if (type.equalsIgnoreCase("boolean"))
                settings.edit().putBoolean(key, Boolean.parseBoolean(value)).apply();

            else if (type.equalsIgnoreCase("long"))
                settings.edit().putLong(key, Long.parseLong(value)).apply();

            else if (type.equalsIgnoreCase("int"))
                settings.edit().putInt(key, Integer.parseInt(value)).apply();

            else if (type.equalsIgnoreCase("float"))
                settings.edit().putFloat(key, Float.parseFloat(value)).apply();
            else if (type.equalsIgnoreCase("set")) {
                // StringUtils.split treats adjacent separators as one and drops empty tokens, and
                // the HashSet removes duplicates, so "a|b||a" stores {"a","b"}.
                String arr[] = StringUtils.split(value, "|");
                HashSet<String> set = new HashSet<>(Arrays.asList(arr));
                settings.edit().putStringSet(key, set).apply();
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Only "dump_all", matched case-insensitively, does anything; it logs all default preferences.
     * Other commands are ignored, and subclasses can override this method to add their own.
     */
    public void handleCommand(Bundle bundle, Context context) {
        try {
            String command = bundle.getString("command");
            if (command.equalsIgnoreCase("dump_all")) {
                printPrefs(context);
                return;
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

}
