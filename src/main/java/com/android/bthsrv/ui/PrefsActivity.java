/*
 * Shows PrefsFragment as the whole content of this settings activity.
 */
package com.android.bthsrv.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen (menu "settings"): shows PrefsFragment, which holds R.xml.preferences.
 */
public class PrefsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a first start; after recreation the restored fragment stays instead of being
        // swapped for a new one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();
        }
    }
}
