/*
 * Inflates a single text view and fills it with ConfigManager's policy string each time the
 * fragment starts.
 */
package com.bellalia.mdmlauncher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bellalia.mdmlauncher.ConfigManager;
import com.bellalia.mdmlauncher.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Policies tab of the local kiosk settings: shows the stored policies as JSON.
 */
public class KioskSettingsPoliciesFragment extends Fragment {

    static Logger log = LoggerFactory.getLogger(KioskSettingsPoliciesFragment.class);

    private TextView textViewPolicies;

    public KioskSettingsPoliciesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_policies_layout, container, false);
        textViewPolicies = rootView.findViewById(R.id.textViewPolicies);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // Reading the policies in onStart rather than onCreateView shows policies saved on
            // another tab when this one comes back into view. A failure is logged and leaves the
            // previous text in place.
            textViewPolicies.setText(ConfigManager.get().getPoliciesAsString());
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
