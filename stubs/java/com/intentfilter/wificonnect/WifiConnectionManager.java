// Stand-in for WifiConnectionManager of android-wificonnect (com.intentfilter, not served to this
// build). Scans through android.net.wifi.WifiManager and hands one batch of results to the listener.
package com.intentfilter.wificonnect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiConnectionManager {
    private final Context context;
    private final WifiManager wifiManager;
    private BroadcastReceiver scanResultsReceiver;

    public interface ConnectionStateChangedListener {
        void onConnectionEstablished();

        void onConnectionError(String error);
    }

    public WifiConnectionManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void scanForNetworks(final ScanResultsListener listener) {
        abort();
        scanResultsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                abort();
                listener.onScanResultsAvailable(wifiManager.getScanResults());
            }
        };
        context.registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    // Stops waiting for scan results
    public void abort() {
        if (scanResultsReceiver != null) {
            context.unregisterReceiver(scanResultsReceiver);
            scanResultsReceiver = null;
        }
    }
}
