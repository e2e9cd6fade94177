// Stand-in for ScanResultsListener of android-wificonnect (com.intentfilter, not served to this
// build): receives the results of one Wi-Fi scan.
package com.intentfilter.wificonnect;

import android.net.wifi.ScanResult;

import java.util.List;

public interface ScanResultsListener {
    void onScanResultsAvailable(List<ScanResult> results);
}
