/*
 * Declares the data-gathering operations a device agent implements, each collecting one kind of
 * device or system information. Every method returns void, so an implementation has to keep or
 * send what it gathers itself. Some methods are also given a ManagerBase or a WSConnectionSession
 * to work with.
 */
package com.belrorel.agent.commons.ws;

import com.belrorel.agent.commons.ManagerBase;

public interface ICollector {
    void collectDevicePowerState();
    void collectSystemUpTime();
    /**
     * This is the only collector here that declares a checked exception, so callers must catch or
     * propagate Exception.
     */
    void collectLocation() throws Exception;
    void collectVersion(ManagerBase mb);
    void collectCpuTemp();
    void collectCpuUsage();
    void collectMemUsage();
    void collectAvailExtStorage();
    void collectAvailInternalStorage();
    void collectConnectivityType();
    void collectUsers();
    void collectBoots();
    void collectCurrentTime();
    void collectNTP();
    void collectTracroute();
    void collectUptime();
    void collectAudioSettings();
    void collectLocale();
    void collectBluetoothState();
    void collectRemoteBattery();
    void collectBluetoothDevices();
    void collectCapabilities();
    void collectEmailAccount(ManagerBase mb);
    void collectWifiStatus();
    /**
     * getCapabilities is a boxed Boolean and may be null, unlike the primitive doUserCommand.
     */
    void collectCustomData(WSConnectionSession wsConnectionSession, Boolean getCapabilities, boolean doUserCommand);
    void collectDeviceSystemInfo(ManagerBase mb, boolean doFullCollection, String deviceName);
    void collectRuningPackageData(WSConnectionSession wsConnectionSession);
    void collectInstalledApps(WSConnectionSession wsConnectionSession, String command, Boolean doUserCM);
    void collectHistory(WSConnectionSession wsConnectionSession);
    void collectProps(WSConnectionSession wsConnectionSession);
    void collectEdidData();
    void collectCECData();
    void collectHdmiData();
    void collectWifiData();
    void collectUSBInfo();
    void collectLabel(ManagerBase mb);
    void collectBattery();
    void collectChargerStatus();
    void collectLogsData();
    void collectHasGmailAccount();

}
