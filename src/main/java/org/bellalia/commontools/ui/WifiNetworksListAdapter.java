/*
 * Builds the rows of a Wi-Fi picker from a scan list and acts on taps on them. The constructor and
 * reScanRunnable call handleScanResults, which merges the scan with the saved network
 * configurations and the active SSID into the sorted wifiWrappers list; onBindViewHolder and
 * getItemCount read that list by position. A tap on a saved row, or a password entered for an
 * unsaved one, queues work on one background executor. That work reconfigures the radio in
 * connectToSSID and then marks the row "Connecting..." on the UI thread. A long press on a saved
 * row offers to forget it, then asks the owning WifiSelectorActivity to rescan.
 */
package org.bellalia.commontools.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;

import com.intentfilter.wificonnect.WifiConnectionManager;
import com.bellalia.commons.tools.R;
import com.bellalia.scmanager.SCManagerClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.UscCommonObservable;

public class WifiNetworksListAdapter extends RecyclerView.Adapter<WifiNetworksListAdapter.WifiNetworkItemViewHolder> {
    static Logger log = LoggerFactory.getLogger(WifiNetworksListAdapter.class);
    /**
     * Shared by every adapter instance; WifiSelectorActivity adds itself as an observer in
     * onStart, removes itself in onStop, and rebuilds its list on each notification.
     */
    public static UscCommonObservable onWifiScanResultsObservable = new UscCommonObservable();

    /**
     * Has one worker thread, so add-network and connect tasks run one at a time in the order
     * queued; a task queued from inside another task starts only after that task returns.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Typed as the activity rather than a plain Context because the dialogs, runOnUiThread and
     * scanForAvailableNetworks all go through it.
     */
    private WifiSelectorActivity context;

    private WifiConnectionManager wifiConnectionManager = null;

    /**
     * Replaced by handleScanResults; it stays null if that method fails before creating it, and
     * getItemCount then reports an empty list.
     */
    private ArrayList<WifiWrapper> wifiWrappers = null;

    /**
     * Kept so reScanRunnable can rebuild the rows from the same scan list.
     */
    private List<ScanResult> scanResults;

    /**
     * State of one row. scanResult is null for the row added for an active network missing from
     * the scan. connecting and removeFailed are set only by the tap and forget handlers, so they
     * start false whenever the list is rebuilt.
     */
    static class WifiWrapper {
        boolean connected;
        ScanResult scanResult;
        String ssid;
        public boolean saved;
        WifiConfiguration wifiConfiguration;
        public boolean connecting;
        public boolean removeFailed;
    }

    public WifiNetworksListAdapter(WifiSelectorActivity context, List<ScanResult> scanResults) {
        this.context = context;
        wifiConnectionManager = new WifiConnectionManager(context.getApplicationContext());

        this.scanResults = scanResults;
        handleScanResults(scanResults);
    }

    /**
     * Produces one row per distinct non-blank SSID. Any exception is only logged, and wifiWrappers
     * keeps whatever it held at that point.
     */
    private void handleScanResults(List<ScanResult> scanResults) {
        try {
            List<WifiConfiguration> configuredNetworks = NetworkTools.getConfiguredNetworks(context.getApplicationContext());

            HashMap<String, WifiConfiguration> configuredSSIDs = new HashMap<>();
            HashSet<String> actualSSIDs = new HashSet<>();

            for (WifiConfiguration configuredNetwork : configuredNetworks) {
                // Saved configurations keep the SSID in double quotes, so the quotes are stripped
                // to key the map by bare name; for example "\"Home\"" becomes Home. Two
                // configurations with the same bare name leave only the later one in the map.
                configuredSSIDs.put(StringUtils.replace(configuredNetwork.SSID , "\"", ""), configuredNetwork);
            }

            String activeSSID = NetworkTools.getSsid(context.getApplicationContext());

            wifiWrappers = new ArrayList<>();

            for (ScanResult scanResult : scanResults) {
                // Backslashes and quotes are removed so the name can be compared with the map keys
                // and the active SSID.
                String ssid = StringUtils.replace(StringUtils.replace(scanResult.SSID, "\\", ""), "\"", "");
                // Several access points can broadcast the same name; only the first scan result
                // for each name becomes a row. This check is case-sensitive.
                if (actualSSIDs.contains(ssid)) {
                    continue;
                }
                // Results whose name is empty or whitespace get no row.
                if (StringUtils.isBlank(ssid)) {
                    continue;
                }

                WifiWrapper wifiWrapper = new WifiWrapper();
                wifiWrapper.ssid = ssid;
                wifiWrapper.scanResult = scanResult;
                if (configuredSSIDs.containsKey(ssid)) {
                    wifiWrapper.saved = true;
                    wifiWrapper.wifiConfiguration = configuredSSIDs.get(ssid);
                }
                // Matched without regard to case, while the duplicate check and the saved lookup
                // above are case-sensitive.
                if (StringUtils.equalsIgnoreCase(ssid,activeSSID)) {
                    wifiWrapper.connected = true;
                }
                wifiWrappers.add(wifiWrapper);
                actualSSIDs.add(ssid);
            }

            // Adds a row for the network the device is on when the scan did not list it. No row is
            // added when the name is blank or contains "unknown ssid" in any case, which is the
            // placeholder the platform reports when the name is not available.
            if (!StringUtils.isBlank(activeSSID) && !StringUtils.containsIgnoreCase(activeSSID, "unknown ssid") && !actualSSIDs.contains(activeSSID)) {
                WifiWrapper wifiWrapper = new WifiWrapper();
                wifiWrapper.ssid = activeSSID;
                // May be null when no saved configuration has that name; the row is still marked
                // saved.
                wifiWrapper.wifiConfiguration = configuredSSIDs.get(activeSSID);
                wifiWrapper.connected = true;
                wifiWrapper.saved = true;
                wifiWrappers.add(wifiWrapper);
            }

            // Puts connected rows first, then saved rows, then the rest. Collections.sort is
            // stable, so rows keep scan order within each group: scan order A (unsaved), B
            // (saved), C (connected) sorts to C, B, A.
            Collections.sort(wifiWrappers, new Comparator<WifiWrapper>() {
                @Override
                public int compare(WifiWrapper o1, WifiWrapper o2) {
                    if (o1.connected != o2.connected) return o1.connected ? -1 : 1;
                    if (o1.saved != o2.saved) return o1.saved ? -1 : 1;
                    return 0;
                }
            });
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public WifiNetworkItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // On an inflation failure the error is logged and null is returned.
        try {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.wifi_network_item_view, parent, false);
            return new WifiNetworkItemViewHolder(itemView);
        }
        catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(WifiNetworkItemViewHolder holder, int position) {
        try {
            // wifiWrapper, captured here, is used for the dialog title and the long press; the
            // click handler instead re-reads its row by the holder's current position.
            WifiWrapper wifiWrapper = wifiWrappers.get(position);
            holder.addWifiNetworkToList(wifiWrapper);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The row may have moved since it was bound; NO_POSITION means it no longer
                    // has a place in the adapter, so the tap is ignored.
                    int clickedPosition = holder.getAdapterPosition();
                    if (clickedPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    WifiWrapper innerWrapper = wifiWrappers.get(clickedPosition);
                    // Saved networks are connected straight away; the others first need a
                    // password.
                    if (innerWrapper.saved) {
                        WifiManagerCallback callback = new WifiManagerCallback() {
                            @Override
                            public void onConnected(WifiManager wifiManager) {
                                innerWrapper.connecting = true;
                                // Uses the position captured at bind time, not clickedPosition.
                                // The payload asks for a partial rebind, which runs
                                // addWifiNetworkToList again and shows "Connecting...".
                                notifyItemChanged(position, wifiManager);
                            }
                        };

                        connectToSSIDInBackground(innerWrapper.ssid, callback);
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(wifiWrapper.ssid);
                        // Inflated without a parent because the dialog takes it through setView
                        // below.
                        View viewInflated = context.getLayoutInflater().inflate(R.layout.wifi_network_item_connect, null);
                        builder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppCompatEditText passwordEditText = viewInflated.findViewById(R.id.editTextTextPassword);
                                // The password is read on the UI thread, before the work is handed
                                // to the executor.
                                String password = passwordEditText.getText().toString();
                                try {
                                    executor.execute(() -> {
                                        try {
                                            // Saves the network with the typed password, then
                                            // queues the connect; with a single-thread executor,
                                            // that connect starts only after this task finishes.
                                            NetworkTools.addWifi(context, wifiWrapper.ssid, password, new HashMap<>());
                                            WifiManagerCallback callback = new WifiManagerCallback() {
                                                @Override
                                                public void onConnected(WifiManager wifiManager) {
                                                    innerWrapper.connecting = true;
                                                    notifyItemChanged(position, innerWrapper);
                                                }
                                            };
                                            connectToSSIDInBackground(innerWrapper.ssid, callback);
                                        } catch (Exception e) {
                                            log.error("Error adding wifi network", e);
                                        }
                                    });
                                } catch (Exception e) {
                                    log.error("", e);
                                }

                            }
                        });
                        builder.setView(viewInflated);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }

                }
            });
            // Forget is offered only for saved rows. Returning true even for unsaved rows marks
            // the press as handled.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (wifiWrapper.saved) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Forget network?");
                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                List<WifiConfiguration> configuredNetworks = NetworkTools.getConfiguredNetworks(context);
                                // Every saved configuration whose bare name matches the row,
                                // ignoring case, is disabled, removed and followed by a
                                // configuration save. Each step has its own try, so a failure in
                                // one still lets the next run.
                                for (WifiConfiguration configuredNetwork : configuredNetworks) {
                                    String ssid = StringUtils.replace(configuredNetwork.SSID, "\"", "");
                                    if (StringUtils.equalsIgnoreCase(ssid, wifiWrapper.ssid)) {
                                        try {
                                            SCManagerClient.get().disableNetwork(wifiManager, configuredNetwork.networkId);
                                        } catch (Exception e) {
                                            log.error("Error disabling network", e);
                                        }

                                        try {
                                            boolean removed = NetworkTools.removeNetwork(context, ssid);
                                            // On success the row becomes unsaved; on a false
                                            // return it stays saved and the holder shows "Forget
                                            // failed".
                                            if (removed) {
                                                wifiWrapper.removeFailed = false;
                                                wifiWrapper.wifiConfiguration = null;
                                                wifiWrapper.saved = false;
                                            } else {
                                                wifiWrapper.removeFailed = true;
                                            }
                                        } catch (Exception e) {
                                            // Like the failures around it, this is only logged.
                                            log.error("Error removing network", e);
                                        }
                                        try {
                                            SCManagerClient.get().saveConfiguration(wifiManager);
                                        } catch (Exception e) {
                                            log.error("Error saving configuration", e);
                                        }
                                    }
                                }
                                // Redraws the row, then rescans so the activity rebuilds the list
                                // from fresh data.
                                notifyItemChanged(position);
                                context.scanForAvailableNetworks();
                            }
                        });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                    return true;
                }
            });

        }
        catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Invoked on the UI thread once connectToSSID has returned.
     */
    interface WifiManagerCallback {
        void onConnected(WifiManager wifiManager);
    }

    /**
     * Runs connectToSSID on the executor and passes its WifiManager to the callback on the UI
     * thread. If connectToSSID throws, the error is only logged and the callback never runs, so
     * the row never shows "Connecting...".
     */
    private void connectToSSIDInBackground(String ssid, WifiManagerCallback callback) {
        try {
            executor.execute(() -> {
                try {
                    WifiManager wifiManager = connectToSSID(ssid);
                    context.runOnUiThread(() -> {
                        if (callback != null) {
                            callback.onConnected(wifiManager);
                        }
                    });
                } catch (Exception e) {
                    log.error("", e);
                }
            });
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Switches the radio to the saved configuration named ssid. When SCManagerClient is set to
     * manage Wi-Fi it does the switch, otherwise WifiManager does. Configurations keep the SSID
     * quoted, so a row named Home matches only a configuration whose SSID is exactly "\"Home\"",
     * case included.
     */
    private WifiManager connectToSSID(String ssid) {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configuredNetworks = NetworkTools.getConfiguredNetworks(context.getApplicationContext());
        if (SCManagerClient.get().isUseSCManagerForWifi()) {
            try {

                SCManagerClient.get().disconnect(wifiManager);

                for( WifiConfiguration i : configuredNetworks ) {
                    if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                        try {
                            // Passing true asks the platform to disable the other networks while
                            // it connects to this one.
                            SCManagerClient.get().enableNetwork(wifiManager, i.networkId, true);
                        } catch (Exception e) {
                            log.error("Error enabling netId " + i.networkId + " while connecting to SSID " + ssid, e);
                        }
                    }
                }
            } catch (Exception e) {
                log.error("Error connecting to SSID " + ssid, e);
            } finally {
                try {
                    // Runs in finally, so the radio is told to reconnect even when disconnecting
                    // or enabling failed.
                    SCManagerClient.get().reconnect(wifiManager);
                } catch (Exception e) {
                    log.error("Error reconnecting Wi-Fi after connecting to SSID " + ssid, e);
                }
            }
        } else {
            wifiManager.disconnect();
            for( WifiConfiguration i : configuredNetworks ) {
                if(i.SSID != null && i.SSID.equals("\"" + ssid + "\"")) {
                    wifiManager.enableNetwork(i.networkId, true);
                } else {
                    // Every other configured network is disabled, so the reconnect below can only
                    // join the chosen one.
                    wifiManager.disableNetwork(i.networkId);
                }
            }

            wifiManager.reconnect();

        }

        // Asks the activity to rescan so the list shows the new connection state. This call is
        // made on the executor thread.
        context.scanForAvailableNetworks();

        return wifiManager;
    }

    @Override
    public int getItemCount() {
        // Reports 0 when wifiWrappers is null.
        try {return wifiWrappers.size();} catch (Exception e) { log.error("", e); }
        return 0;
    }

    static class WifiNetworkItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView wifiNetworkNameView;
        private final TextView textViewSaved;
        private final ColorStateList defaultNameColors;

        private WifiWrapper wifiWrapper;

        WifiNetworkItemViewHolder(View itemView) {
            super(itemView);
            wifiNetworkNameView = itemView.findViewById(R.id.wifi_network_name);
            textViewSaved = itemView.findViewById(R.id.textViewSaved);
            // The layout's own name colors are stored once. A recycled holder that drew a
            // connected row in blue can then be reset on rebind.
            defaultNameColors = wifiNetworkNameView.getTextColors();
        }

        /**
         * Shows status by precedence: connecting, then connected, then saved, where a failed
         * forget changes the text to "Forget failed"; unsaved rows hide the status.
         */
        void addWifiNetworkToList(WifiWrapper wifiWrapper) {

            this.wifiWrapper = wifiWrapper;
            wifiNetworkNameView.setText(wifiWrapper.ssid);
            wifiNetworkNameView.setTextColor(defaultNameColors);

            if (wifiWrapper.connecting) {
                textViewSaved.setVisibility(View.VISIBLE);
                textViewSaved.setText("Connecting...");
            } else if (wifiWrapper.connected) {
                wifiNetworkNameView.setTextColor(Color.BLUE);
                textViewSaved.setVisibility(View.VISIBLE);
                textViewSaved.setText("Connected");
            } else {
                // Set before the branch so a recycled holder does not keep "Connected" or
                // "Connecting..." text.
                textViewSaved.setText("Saved");
                if (wifiWrapper.saved) {
                    textViewSaved.setVisibility(View.VISIBLE);
                    if (wifiWrapper.removeFailed) {
                        textViewSaved.setText("Forget failed");
                    }
                } else {
                    textViewSaved.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only logs the connection outcomes reported by WifiConnectionManager.
     */
    WifiConnectionManager.ConnectionStateChangedListener connectionStateChangedListener = new WifiConnectionManager.ConnectionStateChangedListener(){

        @Override
        public void onConnectionEstablished() {
            log.debug("onConnectionEstablished");
        }

        @Override
        public void onConnectionError(String error) {
            log.debug("onConnectionError: " + error);
        }
    };




    /**
     * Rebuilds the rows from the scan list given to the constructor and redraws the whole list. It
     * has to run on the UI thread, because notifyDataSetChanged updates the RecyclerView.
     */
    Runnable reScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                handleScanResults(scanResults);
                notifyDataSetChanged();
            }
            catch (Exception e) {
                log.error("", e);
            }
        }
    };
}
