/*
 * Builds one page of a setup wizard that collects a host address, a domain (group) and an optional
 * user name, and mirrors every edit into the page's shared data bundle. The hosting activity must
 * implement PageFragmentCallbacks: onAttach stores it, and onCreate then uses it to look up the
 * page by the key passed to create. onCreateView seeds each field from the page data, falling back
 * to ConfigManager values. onViewCreated attaches watchers that write each field back and notify
 * the page, and copies the initial text into the data so the page starts consistent with the
 * screen.
 */
package com.android.bthsrv.ui.wizard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.ConfigManager;
import com.belrorel.lib.R;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.wizard.PageFragmentCallbacks;

public class DomainInfoFragment extends Fragment {
    static Logger log = LoggerFactory.getLogger(DomainInfoFragment.class);

    /**
     * Bundle key under which create stores the page key that onCreate reads back.
     */
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private String mKey;
    private DomainInfoPage mPage;
    private EditText domainEditText;
    private TextView domainEditTextError;
    private TextView hostEditText;
    private TextView nameEditText;
    private View invalidHostTextView;

    /**
     * Passes the page key through fragment arguments rather than a constructor, so the key is
     * still available when the framework recreates the fragment with the empty constructor.
     */
    public static DomainInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        DomainInfoFragment fragment = new DomainInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public no-argument constructor needed for framework recreation; all state comes from
     * arguments and the attached activity.
     */
    public DomainInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mKey = args.getString(ARG_KEY);
        // Depends on onAttach having already set mCallbacks; the cast assumes the key maps to a
        // DomainInfoPage.
        mPage = (DomainInfoPage) mCallbacks.onGetPage(mKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_page_domain_info, container, false);

        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        domainEditText = rootView.findViewById(R.id.domainEditText);
        domainEditTextError = rootView.findViewById(R.id.domainEditTextError);
        domainEditText.setText(mPage.getData().getString(DomainInfoPage.DOMAIN_DATA_KEY));

        hostEditText = rootView.findViewById(R.id.hostEditText);
        nameEditText = rootView.findViewById(R.id.nameEditText);

        // When this is false the name label and field are hidden below, though the seeded name
        // still goes into page data in onViewCreated.
        boolean setUsernameInWizard = OEMManager.get().isSetNameInWizard(getActivity());
        String seedDefaultProfileName = ConfigManager.get().getString("profile_name", "");

        // A previously stored name wins; otherwise the configured profile_name, or an empty string
        // if none is configured.
        nameEditText.setText(mPage.getData().getString(DomainInfoPage.USERNAME_DATA_KEY, seedDefaultProfileName));

        if(!setUsernameInWizard) {
            rootView.findViewById(R.id.nameTextView).setVisibility(View.GONE);
            nameEditText.setVisibility(View.GONE);
        }

        String currentUri = ConfigManager.get().getBaseUri();
        currentUri = StringUtils.replace(currentUri, "/rest/", "");
        hostEditText.setText(mPage.getData().getString(DomainInfoPage.HOST_DATA_KEY, currentUri));

        //Seed with domain if present
        String currentId;
        // In pre-enroll registration no configured group is offered, so the domain stays empty
        // unless the page data already holds one.
        if (!ConfigManager.isOemRegistrationPreEnroll(getActivity())) {
            currentId = ConfigManager.get().getString("group", "");
        } else {
            currentId = "";
        }

        // Replaces the text set earlier; a stored domain still wins, otherwise the group chosen
        // above is used.
        domainEditText.setText(mPage.getData().getString(DomainInfoPage.DOMAIN_DATA_KEY, currentId));

        invalidHostTextView = rootView.findViewById(R.id.invalidHostTextView);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time rather than later with a null callback in onCreate.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }

        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference so the fragment does not keep it after detaching.
        mCallbacks = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Watchers are added only after onCreateView has seeded the fields, so that seeding does
        // not trigger these callbacks.
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int index, int step, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int index, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // A null Editable is stored as null rather than an empty string.
                String data = editable != null ? editable.toString() : null;
                mPage.getData().putString(DomainInfoPage.USERNAME_DATA_KEY, data);
                mPage.notifyDataChanged();
            }
        });

        domainEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int index, int step, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int index, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String data = editable != null ? editable.toString() : null;
                mPage.getData().putString(DomainInfoPage.DOMAIN_DATA_KEY, data);
                mPage.notifyDataChanged();

            }
        });


        hostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int index, int step, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int index, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String data = editable != null ? editable.toString() : null;

                // Validity only toggles the warning view; the host text is stored and the page
                // notified whether or not it passes.
                if (DomainInfoPage.testHost(data)) {
                    invalidHostTextView.setVisibility(View.GONE);
                } else {
                    invalidHostTextView.setVisibility(View.VISIBLE);
                }

                mPage.getData().putString(DomainInfoPage.HOST_DATA_KEY, data);
                mPage.notifyDataChanged();
            }
        });

        //Initialize with current data
        mPage.getData().putString(DomainInfoPage.HOST_DATA_KEY, hostEditText.getEditableText() != null ? hostEditText.getEditableText().toString() : null);
        // Like the host line just above, copies the seeded field text into page data, because the
        // watchers fire only on later edits and defaults shown on screen would otherwise be
        // missing from the data.
        mPage.getData().putString(DomainInfoPage.DOMAIN_DATA_KEY, domainEditText.getEditableText() != null ? domainEditText.getEditableText().toString() : null);
        mPage.getData().putString(DomainInfoPage.USERNAME_DATA_KEY, nameEditText.getEditableText() != null ? nameEditText.getEditableText().toString() : null);

        // A failure while notifying the page is logged and swallowed, so view creation finishes
        // anyway.
        try {
            mPage.notifyDataChanged();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // domainEditText is null until onCreateView has run, so calls made before the view exists
        // skip keyboard handling.
        if (domainEditText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (!menuVisible) {
                // Closes the soft keyboard when this page stops being the visible one.
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }
}
