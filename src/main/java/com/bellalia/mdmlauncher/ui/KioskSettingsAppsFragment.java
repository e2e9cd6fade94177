/*
 * Lets the user choose which installed apps go into the edited policy's app list and which
 * blocking type (white, black or none) applies to it. Apps are loaded on a daemon thread and
 * handed to the list adapter on the UI thread. That UI-thread step also sets the spinner from the
 * policy and records the shown position in spinnerPolicyPosition. Between onStart and onStop the
 * fragment listens to KioskSettingsUIMananger's onRefreshAppList to reload. onStop writes the
 * selections, and any changed spinner choice, back into currentEditedPolicy through updatePolicy.
 */
package com.bellalia.mdmlauncher.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.model.AppBasicData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KioskSettingsAppsFragment extends Fragment {

    static Logger log = LoggerFactory.getLogger(KioskSettingsAppsFragment.class);

    private ListView listViewApps;
    private ProgressBar progressBar;
    AppsAdapter appsAdapter;


    public KioskSettingsAppsFragment() {
    }

    private Button buttonRefreshApps;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.settings_apps_layout, container, false);

        buttonRefreshApps = (Button) rootView.findViewById(R.id.buttonRefreshApps);

        buttonRefreshApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshApps();
            }
        });

        progressBar = rootView.findViewById(R.id.progressBar1);
        listViewApps = rootView.findViewById(R.id.listViewApps);

        spinner = (Spinner) rootView.findViewById(R.id.spinner_apps_rule);
        // -1 marks that no policy type has been shown yet, so updatePolicy won't touch the
        // blocking type until a refresh has completed.
        spinnerPolicyPosition = -1;
        // Entry order must match the positions used in refreshApps and updatePolicy: 0 white list,
        // 1 black list, 2 none.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_text, Arrays.asList(new String[]{getActivity().getString(R.string.white_list), getActivity().getString(R.string.black_list), getActivity().getString(R.string.none)}));
        spinner.setAdapter(adapter);

        appsAdapter = new AppsAdapter();
        listViewApps.setAdapter(appsAdapter);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            progressBar.setVisibility(View.VISIBLE);

            refreshApps();

        } catch (Exception e) {
            log.error("", e);
        }

        try {
            // onStop removes this observer, so refresh requests stop reaching the fragment once it
            // is stopped.
            KioskSettingsUIMananger.get().onRefreshAppList.addObserver(onRefreshAppList);
        } catch (Exception e) {
            log.error("", e);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // Edits reach currentEditedPolicy only here, when the fragment stops, and before the
            // observer is removed.
            updatePolicy(KioskSettingsUIMananger.get().currentEditedPolicy);
        } catch (Exception e) {
            log.error("", e);
        }

        try {
            KioskSettingsUIMananger.get().onRefreshAppList.deleteObserver(onRefreshAppList);
        } catch (Exception e) {
            log.error("", e);
        }

    }

    private void refreshApps() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Loading and matching against the policy run on this thread; only the list swap
                // and the views are touched on the UI thread below.
                final ArrayList<AppBasicData> apps = KioskSettingsUIMananger.get().getInstalledAppsProvider().getInstalledApps();

                KioskSettingsUIMananger.get().setFromCurrentPolicy(apps, spinner);
                FragmentActivity activity = getActivity();
                // A detached fragment has no activity to post to, so the result is dropped and the
                // progress bar is left as it is.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The list is swapped only on the UI thread, where the adapter reads it,
                        // so the adapter sees either the old list or the new one, not a change in
                        // progress.
                        installedApps = apps;
                        appsAdapter.notifyDataSetChanged();

                        try {
                            String blockingType = KioskSettingsUIMananger.get().currentEditedPolicy.getAppWhiteList().getBlockingType();
                            // A type outside these three leaves the spinner where it was; that
                            // position is still recorded below, so updatePolicy keeps the type
                            // unless the user picks another entry.
                            if (blockingType.equalsIgnoreCase("BLOCK_TYPE_WHITE")) {
                                spinner.setSelection(0);
                            } else if (blockingType.equalsIgnoreCase("BLOCK_TYPE_BLACK")) {
                                spinner.setSelection(1);
                            } else if (blockingType.equalsIgnoreCase("BLOCK_TYPE_NONE")) {
                                spinner.setSelection(2);
                            }
                        } catch (Exception e) {
                            log.error("", e);
                        }
                        spinnerPolicyPosition = spinner.getSelectedItemPosition();

                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });
        t.setName("refreshApps");
        t.setDaemon(true);
        t.start();
    }

    private Observer onRefreshAppList = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            refreshApps();
        }
    };

    public ArrayList<AppBasicData> installedApps = new ArrayList<>();

    public void updatePolicy(Policy p) {

        // Only apps in installedApps are visited, so packages in the policy's list that are not
        // installed are kept; selected apps are added once, unselected ones removed.
        for (AppBasicData appData : installedApps) {
            if (appData.getSelected()) {
                if (!p.getAppWhiteList().getAppList().contains(appData.getPackageName())) {
                    p.getAppWhiteList().getAppList().add(appData.getPackageName());
                }
            } else {
                p.getAppWhiteList().getAppList().remove(appData.getPackageName());
            }
        }

        int position = spinner.getSelectedItemPosition();
        // Saved only when the user changed the entry shown for the policy, so an unlisted type stays.
        if (spinnerPolicyPosition == -1 || position == spinnerPolicyPosition) {
            return;
        }
        // Example: a policy loaded as BLOCK_TYPE_BLACK sets spinnerPolicyPosition to 1; if the
        // user then picks the first entry, position 0 differs and BLOCK_TYPE_WHITE is written.
        if (position == 0) {
            p.getAppWhiteList().setBlockingType("BLOCK_TYPE_WHITE");
        } else if (position == 1) {
            p.getAppWhiteList().setBlockingType("BLOCK_TYPE_BLACK");
        } else if (position == 2) {
            p.getAppWhiteList().setBlockingType("BLOCK_TYPE_NONE");
        }
    }

    private Spinner spinner;
    private ArrayAdapter<String> adapter;
    private int spinnerPolicyPosition = -1;

    class AppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return installedApps.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;
            BasicAppItemView ri = null;

            // Rows are reused: a recycled view is taken as a BasicAppItemView and rebound to the
            // app at this position.
            if (v == null) {
                ri = new BasicAppItemView(getActivity());
            } else {
                ri = (BasicAppItemView) v;
            }
            ri.setAppBasicData(installedApps.get(position));

            return ri;
        }
    }

}
