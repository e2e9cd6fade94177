/*
 * Hosts the Wi-Fi network list and keeps it supplied with scan results. Every result set ends in
 * showAvailableNetworks, which replaces the RecyclerView's adapter with a new
 * WifiNetworksListAdapter. Results come from WifiConnectionManager when location services are on,
 * or from the scan-results broadcast when they are off. onStart and onStop pair the observer and
 * receiver registrations, while onResume and onPause start and stop a scan every ten seconds.
 */
package org.bellalia.commontools.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.intentfilter.wificonnect.ScanResultsListener;
import com.intentfilter.wificonnect.WifiConnectionManager;
import com.bellalia.commons.tools.R;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PermissionTools;

public class WifiSelectorActivity extends AppCompatActivity implements Observer {
    static Logger log = LoggerFactory.getLogger(WifiSelectorActivity.class);

    public RecyclerView wifiNetworksListView;

    private WifiConnectionManager wifiConnectionManager;

    /**
     * True only while wifiResultAvailableReceiver is registered. onStop therefore unregisters
     * exactly what onStart registered, even if location services changed in between.
     */
    private boolean scanReceiverRegistered;

    ScanResultsListener scanResultsListener = new ScanResultsListener() {
        @Override
        public void onScanResultsAvailable(List<ScanResult> list) {
            showAvailableNetworks(list);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.debug("onCreate");

        setContentView(R.layout.activity_wifi_selector_main);
        wifiNetworksListView = (RecyclerView) findViewById(R.id.list_wifi_networks);

        EdgeToEdgeTools.applyActionBarListInsets(this, wifiNetworksListView);
        EdgeToEdgeTools.applyStatusBarScrim(this);

        wifiConnectionManager = new WifiConnectionManager(getApplicationContext());

        try {
            scanForAvailableNetworks();
        } catch (Exception e) {
            log.error("", e);
        }

        log.debug("onCreate done");
    }

    /**
     * Public because the adapter calls it after connecting or forgetting a network. With location
     * services off, the scan is started directly and its results arrive through the broadcast
     * receiver; otherwise WifiConnectionManager delivers them to scanResultsListener.
     */
    public void scanForAvailableNetworks() {
        log.debug("scanForAvailableNetworks");
        if (!PermissionTools.isLocationServiceEnabled(getApplicationContext())) {
            Boolean scanStatus = NetworkTools.startScanForNetwork(getApplicationContext());
            log.debug("scan available networks, result = " + (scanStatus ? "Succeed" : "Failed"));
        }
        else {
            wifiConnectionManager.scanForNetworks(scanResultsListener);
        }
    }

    private BroadcastReceiver wifiResultAvailableReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<ScanResult> scanResults = NetworkTools.getScanResult();
            showAvailableNetworks(scanResults);
        }
    };

    /**
     * A new adapter is built for every result set, so the whole list is rebuilt and row flags such
     * as connecting and removeFailed are reset.
     */
    private void showAvailableNetworks(List<ScanResult> scanResults) {
        log.debug("showAvailableNetworks");
        try {
            wifiNetworksListView.setLayoutManager(new LinearLayoutManager(this));

            WifiNetworksListAdapter adapter = new WifiNetworksListAdapter(this, scanResults);
            wifiNetworksListView.setAdapter(adapter);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            WifiNetworksListAdapter.onWifiScanResultsObservable.addObserver(this);
            // The broadcast receiver serves only the location-off scan path. onStop unregisters it
            // if it was registered here.
            if (!PermissionTools.isLocationServiceEnabled(getApplicationContext())) {
                registeredScanResultWifiAvailable();
            }
            scanForAvailableNetworks();
        }
        catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            WifiNetworksListAdapter.onWifiScanResultsObservable.deleteObserver(this);
            if (scanReceiverRegistered) {
                unregisteredScanResultWifiAvailable();
            }
            wifiConnectionManager.abort();
        }
        catch (Exception e) {
            log.error("",e);
        }
    }

    Runnable runnable;
    /**
     * A Handler built with no arguments uses the Looper of the thread that creates it, here the
     * activity's main thread, so the polling runnable runs there.
     */
    Handler handler = new Handler();
    @Override
    protected void onResume() {
        super.onResume();
        // Scans now and then every 10000 ms. The runnable posts itself again, so removing it in
        // onPause ends the loop.
        runnable = new Runnable() {
            @Override
            public void run() {
                scanForAvailableNetworks();
                handler.postDelayed(runnable,10000);
            }
        };
        handler.postDelayed(runnable,0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    @Override
    public void update(Observable o, Object arg) {
        try {
            log.debug("update");
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            List<ScanResult> scanResults = wifiManager.getScanResults();
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        showAvailableNetworks(scanResults);
                    }
                    catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
        }
        catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wifi_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_back) {
            finish();
        }

        // Every menu item is reported as handled; only action_back does anything, and it closes
        // the activity.
        return true;
    }
    private void registeredScanResultWifiAvailable() {
        ContextTools.registerReceiver(this, wifiResultAvailableReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // The flag is set only after the register call returns, so if registering threw, onStop
        // skips unregistering.
        scanReceiverRegistered = true;
    }

    private void unregisteredScanResultWifiAvailable() {
        unregisterReceiver(wifiResultAvailableReceiver);
        scanReceiverRegistered = false;
    }
}
