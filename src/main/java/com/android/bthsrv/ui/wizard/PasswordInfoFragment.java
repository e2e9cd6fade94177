/*
 * Edits the password page of the wizard. onAttach takes the hosting activity as
 * PageFragmentCallbacks, and onCreate uses it to look up the PasswordInfoPage by the key from
 * create. onCreateView fills the check and both fields from the page data, and onViewCreated then
 * adds listeners that write every change back into that data and call notifyDataChanged. The
 * fields are enabled only while the check is on.
 */
package com.android.bthsrv.ui.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrorel.lib.R;

import org.bellalia.commontools.ui.wizard.PageFragmentCallbacks;

/**
 * Page for the optional agent password: a "set password" check that enables the password and
 * confirmation fields. Values go into the page data under PasswordInfoPage's keys.
 */
public class PasswordInfoFragment extends Fragment {
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private PasswordInfoPage mPage;
    private CheckBox setPasswordCheckBox;
    private EditText passwordEditText;
    private EditText passwordConfEditText;

    public static PasswordInfoFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);

        PasswordInfoFragment fragment = new PasswordInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs mCallbacks, which onAttach sets before onCreate runs; the cast requires the page
        // under this key to be a PasswordInfoPage.
        mPage = (PasswordInfoPage) mCallbacks.onGetPage(getArguments().getString(ARG_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_wizard_page_password, container, false);
        ((TextView) rootView.findViewById(android.R.id.title)).setText(mPage.getTitle());

        setPasswordCheckBox = rootView.findViewById(R.id.setPasswordCheckBox);
        passwordEditText = rootView.findViewById(R.id.passwordEditText);
        passwordConfEditText = rootView.findViewById(R.id.passwordConfEditText);

        // A Bundle returns false for a missing boolean, so a fresh page starts unchecked with both
        // fields disabled.
        boolean isSet = mPage.getData().getBoolean(PasswordInfoPage.PWD_IS_SET);
        setPasswordCheckBox.setChecked(isSet);
        // A missing string comes back as null, which leaves the field empty.
        passwordEditText.setText(mPage.getData().getString(PasswordInfoPage.PWD_DATA_KEY));
        passwordConfEditText.setText(mPage.getData().getString(PasswordInfoPage.PWD_CONF_DATA_KEY));
        passwordEditText.setEnabled(isSet);
        passwordConfEditText.setEnabled(isSet);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listeners are added only after onCreateView has set the starting values, so loading
        // the saved state does not write it back or notify the page.
        setPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            passwordEditText.setEnabled(isChecked);
            passwordConfEditText.setEnabled(isChecked);
            mPage.getData().putBoolean(PasswordInfoPage.PWD_IS_SET, isChecked);
            mPage.notifyDataChanged();
        });
        passwordEditText.addTextChangedListener(new DataWatcher(PasswordInfoPage.PWD_DATA_KEY));
        passwordConfEditText.addTextChangedListener(new DataWatcher(PasswordInfoPage.PWD_CONF_DATA_KEY));
    }

    /**
     * Copies the whole field text into the page data under its key after every edit.
     */
    private class DataWatcher implements TextWatcher {
        private final String key;

        DataWatcher(String key) {
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Each keystroke stores the complete current text, not the change.
            mPage.getData().putString(key, editable != null ? editable.toString() : null);
            mPage.notifyDataChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at attach time, so onCreate can use mCallbacks without a check.
        if (!(activity instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the detached fragment from holding the activity.
        mCallbacks = null;
    }
}
