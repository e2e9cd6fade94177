/*
 * Builds the wizard's welcome page. It inflates the landing layout, sets a fixed title string and
 * wires the "learn more" text to open a URL in whatever app handles ACTION_VIEW. The key passed to
 * create is only stored in the arguments; this page keeps no page data.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrorel.lib.R;

/**
 * Welcome page: the page title and a "learn more" link (the "landing_learn_more_html" preference
 * overrides the resource URL).
 */
public class LandingFragment extends Fragment {
    private static final String ARG_KEY = "key";

    public static LandingFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        LandingFragment fragment = new LandingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_page_landing, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(R.string.landing_page_title);
        rootView.findViewById(R.id.textViewLearn).setOnClickListener(v -> {
            // The preference is read on each click, not when the view is built, so a changed value
            // takes effect without recreating the page; without it the resource string is used.
            String url = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("landing_learn_more_html", getString(R.string.landing_learn_more_html));
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        });
        return rootView;
    }
}
