package com.bellalia.mdmlauncher.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local kiosk settings (apps, web, policies tabs). The edited policy is saved and applied each
 * time the screen is left.
 */
public class LocalKioskSettingsMainActivity extends FragmentActivity {

    static Logger log = LoggerFactory.getLogger(LocalKioskSettingsMainActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new KioskSettingsFragment()).commit();
        }
    }

    @Override
    protected void onStop() {
        // The tabs write their changes into the edited policy in their own onStop, run by
        // super.onStop(), so the save comes after it.
        super.onStop();
        new Thread(() -> {
            try {
                KioskSettingsUIMananger.get().savePolicData(KioskSettingsUIMananger.get().currentEditedPolicy);
            } catch (Exception e) {
                log.error("", e);
            }
        }).start();
    }
}
