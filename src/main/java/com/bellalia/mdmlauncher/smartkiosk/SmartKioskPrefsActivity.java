package com.bellalia.mdmlauncher.smartkiosk;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.bellalia.mdmlauncher.R;

/**
 * Settings of the local (smart) kiosk launcher: which buttons and bookmarks show, scaling, multi
 * kiosk, menu after boot.
 */
public class SmartKioskPrefsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        }
    }

    public static class PrefsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.smart_kiosk_prefs);
        }
    }
}
