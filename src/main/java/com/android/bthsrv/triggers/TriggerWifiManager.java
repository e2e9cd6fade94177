/*
 * Registers, on the first init, one exported receiver for Wi-Fi network state changes on the app
 * context. Each broadcast makes the base class refresh the current SSID on the shared executor.
 * getSSID supplies that SSID from the network helper.
 */
package com.android.bthsrv.triggers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.android.bthsrv.Manager;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.services.trigger.TriggerWifiManagerBase;

import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wifi triggers: the connected SSID comes from WifiManager, and every Wi-Fi network state change
 * re-evaluates all triggers.
 */
public class TriggerWifiManager extends TriggerWifiManagerBase {
    static Logger log = LoggerFactory.getLogger(TriggerWifiManager.class);

    private BroadcastReceiver wifiReceiver;

    private TriggerWifiManager() {
    }

    public static TriggerWifiManager get() {
        return Holder.INSTANCE;
    }

    @Override
    public void init(ManagerBase managerBase2, CommonTriggerManagerBase commonTriggerManagerBase2) {
        super.init(managerBase2, commonTriggerManagerBase2);
        // Later init calls still rerun the base init but never register a second receiver.
        if (wifiReceiver != null) {
            return;
        }
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // onReceive runs on the main thread, so the refresh moves to the executor. An
                // error there is logged, and the next broadcast tries again.
                managerBase.threadExecutor.execute(() -> {
                    try {
                        refreshCurrentSSID();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                });
            }
        };
        ContextTools.registerReceiver(((Manager) managerBase).appContext, wifiReceiver,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION), ContextTools.RECEIVER_EXPORTED);
    }

    @Override
    protected String getSSID() {
        return NetworkTools.getSsid(((Manager) managerBase).appContext);
    }

    public static class Holder {
        static final TriggerWifiManager INSTANCE = new TriggerWifiManager();
    }
}
