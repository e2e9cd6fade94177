/*
 * Builds the settings screen from R.xml.preferences, then trims and extends it to suit the build
 * and the device. Play app builds lose several entries. Click handlers start the detector check,
 * Google sign-in and the enrollment token step. The vendorsdk and knox flags each add checkbox
 * preferences to the policy category. Tapping "prefer_mac_as_id" writes ConfigManager, clears the
 * stored id and restarts the process.
 */
package com.android.bthsrv.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.gapi.GApiManager;
import com.bellalia.scmanager.SCManagerHelper;
import com.belrorel.lib.R;

import oemsrc.OEMManager;
import oemsrc.VisoApplication;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;

public class PrefsFragment extends PreferenceFragment {
    static Logger log = LoggerFactory.getLogger(PrefsFragment.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        try {
            // If the application context is not a VisoApplication, the cast throws and all
            // play-app pruning is skipped and logged.
            boolean isPlayApp = ((VisoApplication) (getActivity().getApplicationContext())).isPlayApp();

            if (isPlayApp) {
                PreferenceCategory mCategory = null;

                try {

                    // When there is no play-app override and either the system or the knox flag is
                    // set, "handle_da" is kept and mCategory stays null. The three removals below
                    // then call removePreference on null; each throws, is caught and logged, so
                    // those entries remain too.
                    if (!OEMManager.get().isPlayAppOverride() && (ProcessTools.system || ProcessTools.knox)) {
                        // skip
                    } else {
                        // mCategory is assigned only in this branch, so only then do the removals
                        // that follow take effect.
                        mCategory = (PreferenceCategory) findPreference("main_prefrences");
                        Preference myPreference = findPreference("handle_da");
                        mCategory.removePreference(myPreference);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }

                try {
                    Preference lockPref = findPreference("lock_when_device_admin_removed");
                    if (null != lockPref) {
                        mCategory.removePreference(lockPref);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }

                try {
                    Preference hide_app = findPreference("hide_app");
                    if (null != hide_app) {
                        mCategory.removePreference(hide_app);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }

                try {
                    Preference pref = findPreference("block_developer_options");
                    if (null != pref) {
                        mCategory.removePreference(pref);
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        // Read from resources, so each build can show or hide the detector entry; it is applied
        // after the click handler is attached.
        boolean showScManagerDetector = getResources().getBoolean(R.bool.show_scmanager_detector);
        Preference myPref = findPreference("find_scmanager");
        if (null != myPref) {
            myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    SCManagerHelper.checkCurrentDeviceWithProgress(getActivity());
                    return true;
                }
            });
        }

        Preference enrollAfwPref = findPreference("enroll_afw");
        if (null != enrollAfwPref) {
            enrollAfwPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // the token step may register with the server: off the UI thread
                    final Context context = getActivity().getApplicationContext();
                    Manager.get().threadExecutor.execute(new Runnable() {
                        public void run() {
                            try {
                                DeviceAdminTools.iafwHelper.initAndGetToken(context, DeviceAdminTools.deviceAdmin);
                            } catch (Exception e) {
                                log.error("", e);
                            }
                        }
                    });
                    return true;
                }
            });
        }

        if (!showScManagerDetector) {
            try {
                PreferenceCategory mCategory = (PreferenceCategory) findPreference("main_prefrences");
                // If "find_scmanager" is absent, myPref is null and the category's removal simply
                // finds nothing to remove or throws into the catch.
                mCategory.removePreference(myPref);
            } catch (Exception e) {
                log.error("", e);
            }
        }

        Preference gsPref = findPreference("change_google_signin");
        if (null != gsPref) {
            gsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        GApiManager.resignin(getActivity());
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    return true;
                }
            });
        }

        try {
            Preference macPref = findPreference("prefer_mac_as_id");
            if (null != macPref) {
                // The MAC entry is hidden if either wizard setting is false or OEMManager reports
                // a non-empty V2 value. For example, both settings true with an empty V2 leaves
                // the entry shown with its click handler.
                boolean showWizardOem = OEMManager.get().getBool("show_wizard", true);
                boolean showWizard = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("show_wizard", true);
                boolean isOem = StringUtils.isNotEmpty(OEMManager.get().getV2());

                if (!showWizard || !showWizardOem || isOem) {
                    try {
                        PreferenceCategory mCategory = (PreferenceCategory) findPreference("main_prefrences");
                        mCategory.removePreference(macPref);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                } else {
                    macPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            try {
                                // Order matters: the flag and the cleared id are written before
                                // restartApp ends the process, so the next start reads the new
                                // settings.
                                ConfigManager.get().putBoolean("prefer_mac_as_id", true);
                                ConfigManager.get().putSecuredString("id", "");
                                Toast.makeText(getActivity(), R.string.application_restart_apply_settings, Toast.LENGTH_LONG).show();
                                restartApp();
                            } catch (Exception e) {
                                log.error("", e);
                            }
                            return true;
                        }
                    });
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // On vendorsdk devices, three policy checkboxes are added unchecked under the
        // "policy_preferences" category.
        if (ProcessTools.vendorsdk) {
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("policy_preferences");
            CheckBoxPreference nb = new CheckBoxPreference(getActivity());
            nb.setTitle(getString(R.string.disable_power_button_on_policy));
            nb.setKey("disable_power_button_on_policy");
            nb.setChecked(false);
            mCategory.addPreference(nb);

            CheckBoxPreference nb1 = new CheckBoxPreference(getActivity());
            nb1.setTitle(getString(R.string.disable_screenshot_on_policy));
            nb1.setKey("disable_screenshot_on_policy");
            nb1.setChecked(false);
            mCategory.addPreference(nb1);

            CheckBoxPreference nb2 = new CheckBoxPreference(getActivity());
            nb2.setTitle(getString(R.string.disable_os_updates_on_policy));
            nb2.setKey("disable_os_updates_on_policy");
            nb2.setChecked(false);
            mCategory.addPreference(nb2);
        }

        if (ProcessTools.knox) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

            // The web filtering box starts from its stored value, defaulting to true; the force
            // device admin box gets no initial state.
            boolean useKnoxWebFiltering = sharedPref.getBoolean("use_knox_web_filtering", true);
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("policy_preferences");

            CheckBoxPreference nb = new CheckBoxPreference(getActivity());
            nb.setTitle(getString(R.string.use_knox_web_filtering));
            nb.setKey("use_knox_web_filtering");
            nb.setChecked(useKnoxWebFiltering);
            mCategory.addPreference(nb);

            try {
                CheckBoxPreference fda = new CheckBoxPreference(getActivity());
                fda.setTitle(getString(R.string.knox_force_device_admin));
                fda.setKey("knox_force_device_admin");
                mCategory.addPreference(fda);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Starts the app's own launch activity as the root of a fresh task, then exits the process
     * with code 0, so the app comes back up with a new process. With no launch intent,
     * getComponent throws to the caller, whose catch logs it.
     */
    public void restartApp() {
        Context context = getActivity().getApplicationContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());

        Intent mainIntent = Intent.makeRestartActivityTask(intent.getComponent());
        mainIntent.setPackage(context.getPackageName());

        context.startActivity(mainIntent);
        Runtime.getRuntime().exit(0);
    }
}
