/*
 * Supplies the device-specific values PNRecieverBase asks for through its overrides: the device ID
 * from ConfigManager, the SDK level, network state from Manager, and whether the current Android
 * user equals ProcessTools.currentUserID. A reported cluster name is stored under
 * rabbit_cluster_name. One lazily built instance is shared through get.
 */
package com.android.bthsrv.network;

import android.app.ActivityManager;
import android.os.Build;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.belrorel.agent.commons.network.PNRecieverBase;

import org.bellalia.common.tools.android.ProcessTools;

/**
 * The agent's push listener: the RabbitMQ consumer of PNRecieverBase on the device's own queue.
 */
public class PNReciever extends PNRecieverBase {

    public static PNReciever get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final PNReciever INSTANCE = new PNReciever();
    }

    @Override
    protected String getTempMQ() {
        return "";
    }

    @Override
    protected String getClientIdentifyingData() {
        return ConfigManager.get().getID();
    }

    @Override
    protected int getBuildVersion() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    protected boolean isNetworkAvailable() {
        return Manager.get().networkAvailable();
    }

    @Override
    protected boolean checkIsCurrentUser() {
        return ActivityManager.getCurrentUser() == ProcessTools.currentUserID;
    }

    @Override
    protected void onClusterNameFound(String clusterName) {
        ConfigManager.get().putString("rabbit_cluster_name", clusterName);
    }
}
