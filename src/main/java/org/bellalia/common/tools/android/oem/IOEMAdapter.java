/*
 * Declares the device-specific operations the app relies on. They cover boolean properties, device
 * name and identifiers, package install and uninstall, user restrictions, Wi-Fi network
 * configuration, Bluetooth, settings writes, push ids, and HDMI CEC power and input-source
 * control. OEMHelper implements it by forwarding each call to another IOEMAdapter held in its
 * oEMManager field. Several of its own methods read getBool through that delegate to decide how
 * scmanager is used.
 */
package org.bellalia.common.tools.android.oem;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.bellalia.common.tools.android.IWebViewBridge;

public interface IOEMAdapter {
    boolean getBool(String key, boolean defaultValue);

    void putBool(String key, boolean value);

    boolean containsProp(String key);

    /**
     * Declares Exception, so every caller must handle or propagate a failed rename; the Runnable
     * is passed through with the name.
     */
    boolean setDeviceName(String name, Runnable runnable) throws Exception ;

    String getDeviceName();

    String getDeviceID();
    boolean useBrowserToDownloadSCManager();

    boolean showEnrollQrDialog();
    /**
     * The second overload adds a leading int alongside the same files and data map; both declare
     * Exception.
     */
    boolean installApp(Collection<File> files, HashMap data) throws Exception;

    boolean installApp(int bleScanStatus, Collection<File> files, HashMap data) throws Exception;

    boolean isKioskActive();

    boolean isHandlePackageInstall();

    boolean isHandleUserRestriction(String key);

    String getSCManagerPkgName(Context context);

    boolean isSuspended();

    /**
     * Boxed Boolean lets an implementation return null, so a caller that unboxes the result should
     * check for it first.
     */
    Boolean getPrefOrPropBool(Context context, String boolPropKey, Boolean defaultValue);

    String getPrefOrPropString(Context context, String key, String defaultValue);



    void handleWifiState(Boolean stateOn) throws Exception;

    HashMap getWifiInfo();

    String getWifiSsid();

    String getLicenseModel();

    boolean getUserRestriction(String key);

    boolean isStudent();

    void setUserRestriction(String key, boolean old)  throws Exception;


    boolean isSkipPermission(String pkgName);

    boolean isHandleWifiState();

    boolean checkIsUrlAllowed(String url, String contentClassName);

    boolean isExtractSplitApk();

    boolean enableDisableUserPkg(String pkg, int userId, boolean enable)  throws Exception;

    boolean isUseOemCEC();

    boolean isPreventAddUserInPolicy();

    boolean deleteOBBFileInFirstOwnerUserRun();
    IWebViewBridge getCMSWebViewInterface(WebView webView);

    List<WifiConfiguration> getConfiguredNetworks();

    boolean setBluetoothState(Boolean on);

    boolean settingsPut(String namespace, String key, String value)  throws Exception;

    /**
     * Returns a boxed Integer, so a network id can be absent; unboxing a null result throws.
     */
    Integer addNetwork(WifiConfiguration wifiConfig);

    Boolean removeNetwork(int networkId);

    Boolean enableNetwork(int networkId, boolean disableOthers);

    Boolean disableNetwork(int networkId);

    Boolean disconnectNetwork();

    /**
     * Push ids are stored and read back as a JSON string, and both directions may throw
     * IOException.
     */
    void setPushIDS(String ids)  throws IOException;

    String getPushIDSJson() throws IOException;

    Boolean startScanNetwork();

    String getEthMac();

    String getBaseUriRoot();

    String getFactoryMacAddresses();

    boolean uninstallPackage(Context context, String packageName, Intent data) throws Exception;
    boolean sendCecStandby();

    boolean sendCecPowerOn();

    boolean sendCecPowerOff();

    boolean sendCecOneTouchPlay();
    void setHdmiCecEnabled(boolean enabled);
    boolean isHdmiCecEnabled();

    Boolean removeNetworkBySsid(String ssid);
    boolean isUseOemInputSource();
    void switchActiveSource();
	void checkMultiUserApps(Context context);
    boolean isATV(Context context);
}
