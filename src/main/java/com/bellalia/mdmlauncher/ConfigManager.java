package com.bellalia.mdmlauncher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.model.DBPolicy;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ConfigManagerBase;

/**
 * The launcher's settings (default shared preferences) and its stored policies (DBPolicy). Every
 * changed preference key is passed to LauncherManager.onPrefChanged.
 */
public class ConfigManager extends ConfigManagerBase {
    static Logger log = LoggerFactory.getLogger(ConfigManager.class);

    public static final String ACTION_SET_PREF = "com.bellalia.mdmlauncher.SET_PREF";

    private DBPolicy dbPolicy;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener =
            (sp, key) -> LauncherManager.get().onPrefChanged.notifyObservers(key);

    public static ConfigManager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final ConfigManager INSTANCE = new ConfigManager();
    }

    private ConfigManager() {
    }

    public void init(Context context) {
        dbPolicy = new DBPolicy(context);
        init(context, ACTION_SET_PREF);
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(prefListener);
    }

    /** "local" returns the first stored policy; null when none is stored. */
    public Policy getPolicy(String policyId) {
        return dbPolicy.getPolicy(policyId);
    }

    public List<Policy> getAllPolicies() {
        return dbPolicy.getAll();
    }

    /** Replaces all stored policies. */
    public void savePolicies(List<Policy> policies) {
        dbPolicy.savePolicies(policies);
    }

    /** The stored policies as pretty-printed JSON, for display. */
    public String getPoliciesAsString() {
        return dbPolicy.getPoliciesAsString();
    }
}
