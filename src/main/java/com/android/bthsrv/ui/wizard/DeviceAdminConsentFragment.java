/*
 * Wizard page view for the device-admin disclaimer. It renders an HTML raw resource and ties a
 * checkbox to the DEVICE_ADMIN_DATA_KEY flag of its DeviceAdminConsentPage. The host activity must
 * implement PageFragmentCallbacks; onAttach stores it, and onCreate then uses it to find the page
 * by the key that create put in the arguments. onCreateView seeds the flag and the checkbox, and
 * onViewCreated attaches the listener that writes toggles back and posts a change notification.
 */
package com.android.bthsrv.ui.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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

public class DeviceAdminConsentFragment extends Fragment {
    private static final String ARG_KEY = "key";

    static Logger log = LoggerFactory.getLogger(DeviceAdminConsentFragment.class);

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private DeviceAdminConsentPage mPage;

    private CheckBox checkBoxAppConsent;

    public static DeviceAdminConsentFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        DeviceAdminConsentFragment fragment = new DeviceAdminConsentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // Needs onAttach to have set mCallbacks; it is null before onAttach and after onDetach.
        mPage = (DeviceAdminConsentPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_page_device_admin_consent, container, false);
        TextView textView = (TextView) rootView.findViewById(R.id.TextViewConsent);

        // The raw resource is parsed as HTML before display. A read or parse failure is only
        // logged, and the text view is left unchanged.
        try {
            String consentHtml = IOUtils.toString(getResources().openRawResource(R.raw.device_admin_disclaimer));
            textView.setText(Html.fromHtml(consentHtml));
        } catch (Exception e) {
            log.error("", e);
        }
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        checkBoxAppConsent = (CheckBox) rootView.findViewById(R.id.device_admin_consent_checkbox);
        // Seeds the device-admin flag from the stored "data_collect_consent" setting, the same key
        // the app-usage consent page reads. The checkbox is set before the listener exists, so
        // this initial state sends no notification.
        boolean show = ConfigManager.get().getBoolean("data_collect_consent", false);
        mPage.getData().putBoolean(DeviceAdminConsentPage.DEVICE_ADMIN_DATA_KEY, show);
        checkBoxAppConsent.setChecked(show);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Rejects hosts that cannot supply pages, since onCreate depends on onGetPage.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity reference once the fragment is detached.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkBoxAppConsent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPage.getData().putBoolean(DeviceAdminConsentPage.DEVICE_ADMIN_DATA_KEY, isChecked);
                // Delays the change notification by 10 ms through a handler on the current thread,
                // so it runs after the check-change callback returns.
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
