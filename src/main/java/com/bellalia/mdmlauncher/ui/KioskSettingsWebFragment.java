/*
 * Edits the web part of KioskSettingsUIMananger.currentEditedPolicy in place. onStart binds the
 * URL list and selects the rule, the long-press and the add dialog change the list through the
 * adapter, and onStop writes the chosen rule back. Nothing is stored here: the edits persist only
 * when the policy is later passed to savePolicData. onStart must run before any list change, since
 * urlsAdapter is created there.
 */
package com.bellalia.mdmlauncher.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.mdmlauncher.R;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web tab of the local kiosk settings: the URL list and its rule in the edited policy. Tap "add"
 * to add a URL, long-press a URL to remove it.
 */
public class KioskSettingsWebFragment extends Fragment {

    static Logger log = LoggerFactory.getLogger(KioskSettingsWebFragment.class);

    /**
     * The order must match the spinner labels built in onCreateView (white, black, none, web
     * clips), because positions and types are mapped to each other by index in both directions.
     */
    private static final String[] BLOCKING_TYPES = {PolicySubCatagoryWeb.BLOCK_TYPE_WHITE, PolicySubCatagoryWeb.BLOCK_TYPE_BLACK,
            PolicySubCatagoryWeb.BLOCK_TYPE_NONE, PolicySubCatagoryWeb.BLOCK_TYPE_WEBCLIP};

    private Spinner spinner;
    private ListView listViewUrls;
    private ArrayAdapter<String> urlsAdapter;

    public KioskSettingsWebFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.settings_web_layout, container, false);

        spinner = rootView.findViewById(R.id.spinner_web_rule);
        spinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, Arrays.asList(getString(R.string.white_list),
                getString(R.string.black_list), getString(R.string.none), getString(R.string.web_clips))));

        listViewUrls = rootView.findViewById(R.id.listViewUrls);
        listViewUrls.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Removes the entry by value from the policy's list. Returning true consumes the
                // long-press, so no click follows it.
                urlsAdapter.remove(urlsAdapter.getItem(position));
                return true;
            }
        });

        Button buttonAddUrl = rootView.findViewById(R.id.buttonAddUrl);
        buttonAddUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddUrlDialog();
            }
        });
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The adapter works on the edited policy's own list, so adds and removes change it.
            PolicySubCatagoryWeb web = KioskSettingsUIMananger.get().currentEditedPolicy.getPolicySubCatagoryWeb();
            // The adapter is rebuilt on each start, so a policy reloaded while this tab was
            // stopped, as happens after a save, is shown instead of the old list.
            urlsAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, web.getUrlList());
            listViewUrls.setAdapter(urlsAdapter);
            // A type that is not in the array, or a null type, gives -1 and selects position 2,
            // which is None. For example, a stored BLOCK_TYPE_BLACK gives position 1.
            int position = Arrays.asList(BLOCKING_TYPES).indexOf(web.getBlockingType());
            spinner.setSelection(position < 0 ? 2 : position);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // The rule is written in onStop so it is in the edited policy before another tab or a
            // save reads it. The spinner position indexes BLOCKING_TYPES directly.
            KioskSettingsUIMananger.get().currentEditedPolicy.getPolicySubCatagoryWeb()
                    .setBlockingType(BLOCKING_TYPES[spinner.getSelectedItemPosition()]);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void showAddUrlDialog() {
        final AddUrlDialogView addUrlDialogView = new AddUrlDialogView(getActivity());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.add_url)
                .setView(addUrlDialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The input is trimmed and kept only when it is non-empty and not already
                        // listed. For example, " example.org " becomes "example.org". The
                        // duplicate check is an exact, case-sensitive equals match.
                        String url = StringUtils.trim(addUrlDialogView.editText.getText().toString());
                        if (StringUtils.isNotEmpty(url) && urlsAdapter.getPosition(url) < 0) {
                            urlsAdapter.add(url);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
