/*
 * Wizard page view that shows a raw-text disclaimer with a consent checkbox and keeps the checkbox
 * state in the data bundle of its AppUsageConsentPage. The host activity must implement
 * PageFragmentCallbacks; onAttach captures it, and onCreate then uses it to look up the page by
 * the key that create stored in the arguments. onCreateView seeds both the page data and the
 * checkbox from the stored "data_collect_consent" setting. onViewCreated then attaches the
 * listener that writes later toggles back and schedules a change notification.
 */
package com.android.bthsrv.ui.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.ConfigManager;
import com.belrorel.lib.R;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.wizard.PageFragmentCallbacks;

public class AppUsageConsentFragment extends Fragment {
    private static final String ARG_KEY = "key";

    static Logger log = LoggerFactory.getLogger(AppUsageConsentFragment.class);

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private AppUsageConsentPage mPage;

    private CheckBox checkBoxAppConsent;

    /**
     * Passes the page key through the arguments bundle, so the fragment can find its page again
     * when the system recreates it.
     */
    public static AppUsageConsentFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        AppUsageConsentFragment fragment = new AppUsageConsentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // Depends on onAttach having run first, because mCallbacks is null before onAttach and
        // again after onDetach.
        mPage = (AppUsageConsentPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_page_app_usage_consent, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.TextViewConsent);

        rootView.findViewById(R.id.app_usage_scroll_view).setNextFocusRightId(R.id.device_admin_consent_checkbox);
        // D-pad right from the scroll view moves focus to the consent checkbox. The listener
        // returns false, so the key event still goes on to default handling. checkBoxAppConsent is
        // assigned later in this method, before any key event can arrive.
        rootView.findViewById(R.id.app_usage_scroll_view).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    checkBoxAppConsent.requestFocus();
                }
                return false;
            }
        });

        // Reads the whole disclaimer raw resource as one string and shows it as plain text. Any
        // read failure is only logged, and the text view is left unchanged.
        try {
            String consentHtml = IOUtils.toString(getResources().openRawResource(R.raw.disclaimer));
            textView.setText(consentHtml);
        } catch (Exception e) {
            log.error("", e);
        }
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        checkBoxAppConsent = (CheckBox) rootView.findViewById(R.id.app_usage_consent_checkbox);
        // Page data and checkbox both start from the persisted consent value, which is false when
        // it was never saved. setChecked runs before onViewCreated attaches the listener, so this
        // initial state sends no change notification.
        boolean show = ConfigManager.get().getBoolean("data_collect_consent", false);
        mPage.getData().putBoolean(AppUsageConsentPage.ACCEPT_DATA_KEY, show);
        checkBoxAppConsent.setChecked(show);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails fast if the activity cannot supply pages, because onCreate needs onGetPage.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so that a detached fragment does not hold on to it.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkBoxAppConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPage.getData().putBoolean(AppUsageConsentPage.ACCEPT_DATA_KEY, isChecked);
                // The notification is posted 10 ms later on the current thread's handler instead
                // of being called directly. This way the model reacts only after the check-change
                // callback has returned.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mPage.notifyDataChanged();
                    }
                }, 10);
                return;
            }
        });
    }

    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

    }



}
