package com.android.bthsrv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.belrorel.agent.commons.ConfigManagerCommon;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.DeviceTag;
import com.belrorel.mdm.BuildConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.tools.android.CommonLogHelper;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SecurePrefsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's settings: the default shared preferences, plus the SecurePrefsProvider store for
 * sensitive values (auth token, device id). onPrefChanged fires with the key of every changed preference.
 */
public class ConfigManager extends ConfigManagerCommon {
    static Logger log = LoggerFactory.getLogger(ConfigManager.class);
    public static final String DEFAULT_SERVER_URI = "https://mdm.example/rest/";

    public UscObservable onPrefChanged = new UscObservable();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (sp, key) -> onPrefChanged.notifyObservers(key);

    public static ConfigManager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final ConfigManager INSTANCE = new ConfigManager();
    }

    private Context context() {
        return Manager.get().appContext;
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    private SharedPreferences sensitivePrefs() {
        SharedPreferences secure = SecurePrefsProvider.getOrNull(context());
        return secure != null ? secure : prefs();
    }

    void registerPrefChangeListener() {
        prefs().registerOnSharedPreferenceChangeListener(prefListener);
    }

    public static boolean isOemRegistrationPreEnroll(Context context) {
        return get().isOemRegistrationPreEnroll();
    }

    /**
     * The device id is kept as the sensitive "id" value. When absent it is made from ANDROID_ID
     * (or a random UUID where the platform gives none) and stored.
     */
    public String getID() {
        return getID(context(), false);
    }

    public String getID(Context context) {
        return getID(context, false);
    }

    public synchronized String getID(Context context, boolean force) {
        String id = getSensitiveString("id", "");
        if (StringUtils.isNotEmpty(id) && !force)
            return id;
        if (StringUtils.isEmpty(id)) {
            if (getBoolean("prefer_mac_as_id", false)) {
                try {
                    id = StringUtils.remove(NetworkTools.get().tryGetMac(context), ':');
                } catch (Exception e) {
                    log.error("", e);
                }
            }
            if (StringUtils.isEmpty(id))
                id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (StringUtils.isEmpty(id))
                id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            id = id.toUpperCase(Locale.US);
            putSensitiveString("id", id);
        }
        return id;
    }

    public void clearId() {
        putSensitiveString("id", "");
    }

    public void putSecuredString(String key, String value) {
        putSensitiveString(key, value);
    }

    /**
     * Devices from Android 10 on read their id through SCManager when the agent runs as a system
     * app.
     */
    public boolean is10WithSystem(Context context) {
        return Build.VERSION.SDK_INT >= 29 && ProcessTools.system;
    }

    @Override
    public String getBaseUri() {
        String uri = getString(SERVER_URI_A_KEY, "");
        if (StringUtils.isEmpty(uri))
            uri = getString(SERVER_URI_B_KEY, "");
        if (StringUtils.isEmpty(uri))
            uri = DEFAULT_SERVER_URI;
        return uri;
    }

    public String getBaseUriRoot() {
        return StringUtils.removeEnd(StringUtils.removeEnd(getBaseUri(), "/"), "/rest");
    }

    public void saveUrl(String url) {
        putString(SERVER_URI_A_KEY, url);
        putString(SERVER_URI_B_KEY, url);
    }

    public boolean isDebugMode() {
        return getBoolean(DEBUG_MODE, false);
    }

    public void clearCmsCache() {
        try {
            ProcessTools.forceDelete(new File(context().getFilesDir(), "cms_offline_cache"));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void sendLog(Activity activity) {
        try {
            CommonLogHelper.get().sendLogs(activity, ProcessTools.getTempFolder(activity) + "/logs", "mdm");
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Sets a typed preference, as the pref broadcast does: type is string, boolean, int, long or
     * float.
     */
    public void setPref(Context context, String type, String value, String key, String extra) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        if (type.equalsIgnoreCase("boolean"))
            editor.putBoolean(key, Boolean.parseBoolean(value));
        else if (type.equalsIgnoreCase("int"))
            editor.putInt(key, Integer.parseInt(value));
        else if (type.equalsIgnoreCase("long"))
            editor.putLong(key, Long.parseLong(value));
        else if (type.equalsIgnoreCase("float"))
            editor.putFloat(key, Float.parseFloat(value));
        else
            editor.putString(key, value);
        editor.apply();
    }

    public int getVersionInt() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    protected int getVersionCodeInt() {
        return BuildConfig.VERSION_CODE;
    }

    @Override
    public String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public void putBoolean(String key, boolean val) {
        prefs().edit().putBoolean(key, val).apply();
    }

    @Override
    public void putStringSet(String key, Set<String> value) {
        prefs().edit().putStringSet(key, value).apply();
    }

    public void putStringSet(Context context, String key, Set<String> value) {
        putStringSet(key, value);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValue) {
        return prefs().getStringSet(key, defValue);
    }

    public Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        return getStringSet(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return prefs().getBoolean(key, def);
    }

    @Override
    public void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    @Override
    public String getString(String key, String def) {
        return prefs().getString(key, def);
    }

    @Override
    public void printPrefs(String tag, boolean doprint) {
        if (!doprint)
            return;
        for (Map.Entry<String, ?> entry : prefs().getAll().entrySet())
            log.debug((tag == null ? "" : tag + ": ") + entry.getKey() + "=" + entry.getValue());
    }

    @Override
    public List<DeviceTag> getTags() {
        List<DeviceTag> tags = new ArrayList<>();
        for (String name : getStringSet(TAGS, new HashSet<>()))
            tags.add(new DeviceTag(name));
        return tags;
    }

    @Override
    public double getDouble(String key, double def) {
        return Double.parseDouble(getString(key, Double.toString(def)));
    }

    @Override
    public void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    @Override
    public void putSensitiveString(String key, String value) {
        sensitivePrefs().edit().putString(key, value).apply();
    }

    @Override
    public String getSensitiveString(String key, String def) {
        return sensitivePrefs().getString(key, def);
    }

    @Override
    public int getInt(String key, int def) {
        return prefs().getInt(key, def);
    }

    @Override
    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    @Override
    public void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    @Override
    public long getLong(String key, long def) {
        return prefs().getLong(key, def);
    }

    @Override
    public String getEmailAccount() {
        return getString("email_account", "");
    }

    @Override
    public String getGroup_tag() {
        return getString(GROUP_KEY, "");
    }

    @Override
    public String getImei() {
        return getString(IMEI, "");
    }

    @Override
    public String getProfileImage() {
        return getString("profile_image", "");
    }
}
