/*
 * Reads and applies Ethernet settings off the main thread and reports both through one LiveData of
 * Result objects tagged "SET" or "LOAD". A single-thread executor runs these tasks one at a time
 * in submission order, so a load queued after a set reads the settings only after the set returns.
 * Reading uses the ConnectivityManager link properties and EthUtils. Writing uses NetworkTools on
 * the detected Ethernet interface.
 */
package com.android.bthsrv.ui.ethernet;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.android.bthsrv.ui.ethernet.datamodel.EthernetConfig;
import com.android.bthsrv.ui.ethernet.datamodel.Result;

import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;

public class EthernetViewModel  extends AndroidViewModel {
    static Logger log =  LoggerFactory.getLogger(EthernetViewModel.class);

    /**
     * Load and set results share this LiveData, and observers tell them apart by the action
     * string.
     */
    private MutableLiveData<Result<EthernetConfig>> ethernetConfig = new MutableLiveData<>();
    private ExecutorService executorService;
    public EthernetViewModel(Application application) {
        super(application);
        executorService = Executors.newSingleThreadExecutor();
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        try {
            executorService.shutdown();
        } catch (Exception e) {
            log.error("Error shutting down executor service: ", e);
        }
    }

    public LiveData<Result<EthernetConfig>> getEthernetConfig() {
        return ethernetConfig;
    }

    /**
     * If the executor rejects the task, for example after onCleared has shut it down, the error is
     * only logged and no result is posted.
     */
    public void setEthernetConfigAsync(EthernetConfig ethernetConfig) {
        try {
            executorService.execute(() -> setEthernetConfig(ethernetConfig));
        } catch (Exception e) {
            log.error("Error setting Ethernet configuration: ", e);
        }
    }

    /**
     * A null config only logs a warning and posts nothing, so no SET result reaches the screen. A
     * failed SET result is posted when no Ethernet interface is found or when any exception
     * occurs, including the static-field check below.
     */
    private void setEthernetConfig(EthernetConfig ethernetConfig) {
        if (ethernetConfig != null) {
            try {
                String interfaceName = NetworkTools.getEthernetInterface(getApplication());
                if(StringUtils.isNotEmpty(interfaceName)){
                    // Only static configurations must have an IP address, gateway and DNS. A DHCP
                    // configuration continues with whatever strings it holds.
                    if (!ethernetConfig.isDhcp() && (StringUtils.isEmpty(ethernetConfig.getIpAddress())
                            || StringUtils.isEmpty(ethernetConfig.getGateway())
                            || StringUtils.isEmpty(ethernetConfig.getDns()))) {
                        throw new IllegalArgumentException("IP address, gateway and DNS are required for a static configuration");
                    }
                    NetworkTools.setEthernetConfig(interfaceName, InetAddress.getByName(ethernetConfig.getIpAddress())
                            , InetAddress.getByName(ethernetConfig.getGateway())
                            , new InetAddress[]{InetAddress.getByName(ethernetConfig.getDns())}
                            , ethernetConfig.getPrefixLength()
                            ,ethernetConfig.isDhcp());
                    Result<EthernetConfig> result = new Result<>(ethernetConfig, true, "SET");
                    this.ethernetConfig.postValue(result);
                    return;
                }
            } catch (Exception e) {
                log.error("Error setting Ethernet configuration: ", e);
            }
            this.ethernetConfig.postValue(new Result<>(null, false, "SET"));
        } else {
            log.warn("Attempted to set empty EthernetConfig");
        }
    }

    public void loadEthernetConfigAsync() {
        try {
            executorService.execute(this::loadEthernetConfig);
        } catch (Exception e) {
            log.error("Error loading Ethernet configuration: ", e);
        }
    }

    /**
     * The first network that reports Ethernet transport is used. If there is none, if it has no
     * link properties, or if EthUtils returns null, a failed LOAD result is posted.
     */
    private void loadEthernetConfig() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getApplication().getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            Network ethernetNetwork = null;
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    ethernetNetwork = network;
                    break;
                }
            }

            if (ethernetNetwork != null) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(ethernetNetwork);
                if (linkProperties != null) {
                    EthernetConfig config = EthUtils.getEthernetConfig(getApplication(), linkProperties);
                    if(config != null){
                        Result<EthernetConfig> result = new Result<>(config, true, "LOAD");
                        this.ethernetConfig.postValue(result);
                        return;
                    }
                }
            }
            Result<EthernetConfig> result = new Result<>(null, false, "LOAD");
            this.ethernetConfig.postValue(result);
        } catch (Exception e) {
            log.error("Error loading Ethernet configuration: ", e);
        }
    }
}
