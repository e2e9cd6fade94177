/*
 * A singleton IOEMAdapter that forwards nearly every interface call unchanged to the
 * implementation stored in oEMManager. On top of that it decides whether location, the location
 * tracker, usage stats and network info should go through scmanager. Each decision combines a
 * default shared preference, whose fallback is an OEM property read through this same delegate,
 * with the installed scmanager version from SCManagerClient. doGrantPermits uses the same
 * property-plus-version pattern. Because even these extra methods call getBool on the delegate,
 * oEMManager must be assigned before any method here is used.
 */
package org.bellalia.common.tools.android.oem;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.bellalia.scmanager.SCManagerClient;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.IWebViewBridge;
import org.bellalia.common.tools.android.PermissionTools;
import org.bellalia.common.tools.android.ProcessTools;

public class OEMHelper  implements IOEMAdapter {

	static Logger log = LoggerFactory.getLogger(OEMHelper.class);
	/**
	 * Assigned from outside; every forwarding method dereferences it, so a call made while it is
	 * null throws NullPointerException.
	 */
	public IOEMAdapter oEMManager;

	public static class Holder {
		static final OEMHelper INSTANCE = new OEMHelper();
	}

	/**
	 * This and the other forwarding overrides add no logic; results, exceptions and null returns
	 * come from oEMManager unchanged.
	 */
	public boolean isKioskActive () {
		return oEMManager.isKioskActive();
	}

	@Override
	public boolean checkIsUrlAllowed(String urlString, String contentClassName) {
		return oEMManager.checkIsUrlAllowed(urlString, contentClassName);
	}

	@Override
	public boolean isHandleWifiState() {
		return oEMManager.isHandleWifiState();
	}

	@Override
	public void handleWifiState(Boolean stateOn) throws Exception {
		oEMManager.handleWifiState(stateOn);
	}

	@Override
	public boolean isStudent() {
		return oEMManager.isStudent();
	}

	@Override
	public boolean isATV(Context context) {
		return oEMManager.isATV(context);
	}

	@Override
	public String getSCManagerPkgName(Context context) {
		return oEMManager.getSCManagerPkgName(context);
	}

	@Override
	public boolean isPreventAddUserInPolicy() {
		return oEMManager.isPreventAddUserInPolicy();
	}

	@Override
	public void checkMultiUserApps(Context context) {
		oEMManager.checkMultiUserApps(context);
	}

	@Override
	public boolean deleteOBBFileInFirstOwnerUserRun() {
		return oEMManager.deleteOBBFileInFirstOwnerUserRun();
	}

	@Override
	public boolean isSuspended() {
		return oEMManager.isSuspended();
	}

	@Override
	public boolean getBool(String key, boolean defaultValue) {
		return oEMManager.getBool(key, defaultValue);
	}

	@Override
	public String getPushIDSJson() throws IOException {
		return oEMManager.getPushIDSJson();
	}

	@Override
	public void setPushIDS(String pushIDSJson) throws IOException {
		oEMManager.setPushIDS(pushIDSJson);
	}

	public  boolean useSCManagerToGetNetworkInfo(Context context) {
		try {
			// Parsed as (system process and SDK at least P and version at least 120500474) OR
			// isUseSCManagerLocation. If the version lookup throws NameNotFoundException, the
			// whole method returns false without trying the location branch.
			return ProcessTools.system && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
					&& SCManagerClient.get().getSCManagerVersion(context) >= 120500474
					|| isUseSCManagerLocation(context);
		} catch (PackageManager.NameNotFoundException ignore) {
		}
		return false;
	}

	public boolean isUseSCManagerLocation(Context context) {
		// The preference wins when set; otherwise the OEM property decides, and it defaults to
		// false.
		boolean prefUseSCManagerLocation = PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean("use_scmanager_for_location",
						OEMHelper.get().getBool("use_scmanager_for_location", false));
		if(prefUseSCManagerLocation) {
			try {
				int scManagerVersion = SCManagerClient.get().getSCManagerVersion(context);
				// Only a preference already true can be overridden here, and only when a version
				// below 120500000 is read.
				if(scManagerVersion < 120500000) {
					return false;
				}
			} catch (Exception e) {
				// Any failure reading the version is logged and the preference value, true at this
				// point, is returned.
				log.error("", e);
			}
		}
		return prefUseSCManagerLocation;
	}

	/**
	 * Returns true whenever the preference, or the OEM property as its default, is true; the
	 * version check below can only log and never changes the result.
	 */
	public boolean isUseSCManagerLocationTracker(Context context) {
		boolean prefUseSCManagerLocationTracker = PreferenceManager.getDefaultSharedPreferences(context).
				getBoolean("use_scmanager_location_tracker",
						OEMHelper.get().getBool("use_scmanager_location_tracker", false));
		if(!prefUseSCManagerLocationTracker)
			return false;
		try {
			int scManagerVersion = SCManagerClient.get().getSCManagerVersion(context);
			if(scManagerVersion < 121101670) {
				// Too old an scmanager is only logged; the tracker stays on scmanager.
				log.error("use_scmanager_location_tracker set but scmanager " + scManagerVersion
						+ " < 12.11.1.670; staying on ScmLocationTracker anyway (the fused"
						+ " tracker has no location permission on this flavor) "
						+ "— expect the poll fallback until scmanager updates");
			}
		} catch (Exception e) {
			// A failed version check is only logged as well; the preference still wins.
			log.error("use_scmanager_location_tracker set but the scmanager version check failed ("
					+ e + "); staying on ScmLocationTracker, which retries, rather than falling"
					+ " back to the fused tracker, which cannot work without a location permission");
		}
		return true;
	}

	/**
	 * Reads the usage-stats preference, defaulting to the OEM property, without any
	 * scmanager version check.
	 */
	public boolean isSCManagerUsageStatsIntended(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"use_scmanager_for_usage_stats",
				OEMHelper.get().getBool("use_scmanager_for_usage_stats", false));
	}

	/**
	 * Throws when the OEM property asks for scmanager usage stats but this build does not
	 * declare PACKAGE_USAGE_STATS, so a direct usage-stats query could only report nothing.
	 */
	public void assertDirectUsageStatsQueryAllowed(Context context) throws Exception {
		// Checks the OEM property alone and ignores the preference, so turning the preference on
		// or off does not change whether this throws.
		if (!OEMHelper.get().getBool("use_scmanager_for_usage_stats", false))
			return;
		// Throws only when the property is true and PACKAGE_USAGE_STATS is absent from the
		// manifest; in every other case it returns normally.
		if (!PermissionTools.isDeclaredInManifest(context,
				android.Manifest.permission.PACKAGE_USAGE_STATS))
			throw new Exception("this build does not declare PACKAGE_USAGE_STATS, so a direct "
					+ "usage-stats query would report an empty result as 'no usage'. Usage stats "
					+ "have to come from scmanager on this flavor - check "
					+ "use_scmanager_for_usage_stats and the installed scmanager version.");
	}

	/**
	 * True when scmanager usage stats are intended and the installed scmanager is at least
	 * 12.11.1.670; otherwise direct queries are used.
	 */
	public boolean isUseSCManagerUsageStats(Context context) {
		if (!isSCManagerUsageStatsIntended(context))
			return false;
		try {
			int scManagerVersion = com.bellalia.scmanager.SCManagerClient.get().getSCManagerVersion(context);
			// Boundary example: version 121101669 falls back to direct queries, while 121101670
			// selects scmanager.
			if (scManagerVersion < 121101670) {
				log.warn("use_scmanager_for_usage_stats set but scmanager " + scManagerVersion
						+ " < 12.11.1.670, using direct queries");
				return false;
			}
			return true;
		} catch (Exception e) {
			log.warn("scmanager version check failed, using direct usage-stats queries: " + e);
			return false;
		}
	}

	/**
	 * The OEM property defaults to true. When the property is false, a system process whose
	 * scmanager version is below 120500000 still gets true. For example, a system process with
	 * property false and version 120499999 returns true, and the same process with version
	 * 120500000 returns false.
	 */
	public boolean doGrantPermits(Context context) {
		boolean ret = OEMHelper.get().getBool("do_grant_permits", true);
		if(!ret) {
			try {
				if(ProcessTools.system && SCManagerClient.get().getSCManagerVersion(context) < 120500000)
					return true;
			} catch (Exception e) {
				// A failed version lookup is logged and the property value, false here, is
				// returned.
				log.error("", e);
			}
		}
		return ret;
	}

	@Override
	public boolean isSkipPermission(String permission) {
		return oEMManager.isSkipPermission(permission);
	}

	@Override
	public boolean enableDisableUserPkg(String packageName, int key, boolean value) throws Exception {
		return oEMManager.enableDisableUserPkg(packageName, key, value);
	}

	@Override
	public IWebViewBridge getCMSWebViewInterface(WebView webView) {
		return oEMManager.getCMSWebViewInterface(webView);
	}

	/**
	 * Private so the only instance is the one built by Holder and returned by get().
	 */
	private OEMHelper() {
		super();
	}

	public static OEMHelper get() {
		return Holder.INSTANCE;
	}


	@Override
	public boolean installApp(Collection<File> files, HashMap data) throws Exception {
		return oEMManager.installApp(files, data);
	}

	@Override
	public boolean installApp(int bleAdvertiseStatus, Collection<File> files, HashMap data) throws Exception {
		return oEMManager.installApp(bleAdvertiseStatus, files, data);
	}

	@Override
	public boolean isExtractSplitApk() {
		return oEMManager.isExtractSplitApk();
	}

	@Override
	public String getEthMac() {
		return oEMManager.getEthMac();
	}

	@Override
	public boolean uninstallPackage(Context context, String packageName, Intent option) throws Exception {
		return oEMManager.uninstallPackage(context, packageName, option);
	}

	@Override
	public String getFactoryMacAddresses() {
		return oEMManager.getFactoryMacAddresses();
	}

	@Override
	public boolean isHandlePackageInstall() {
		return oEMManager.isHandlePackageInstall();
	}

	@Override
	public boolean isHandleUserRestriction(String restriction) {
		return oEMManager.isHandleUserRestriction(restriction);
	}

	@Override
	public boolean getUserRestriction(String restriction) {
		return oEMManager.getUserRestriction(restriction);
	}

	@Override
	public void setUserRestriction(String restriction, boolean enable) throws Exception {
		oEMManager.setUserRestriction(restriction, enable);
	}

	@Override
	public boolean useBrowserToDownloadSCManager() {
		return oEMManager.useBrowserToDownloadSCManager();
	}

	@Override
	public Boolean getPrefOrPropBool(Context context, String boolPropKey, Boolean defaultValue) {
		return oEMManager.getPrefOrPropBool(context, boolPropKey, defaultValue);
	}

	@Override
	public String getPrefOrPropString(Context context, String key, String defaultValue) {
		return oEMManager.getPrefOrPropString(context, key, defaultValue);
	}

	@Override
	public String getDeviceID() {
		return oEMManager.getDeviceID();
	}

	@Override
	public boolean showEnrollQrDialog() {
		return oEMManager.showEnrollQrDialog();
	}

	@Override
	public boolean setBluetoothState(Boolean on) {
		return oEMManager.setBluetoothState(on);
	}


	@Override
	public void putBool(String key, boolean value) {
		oEMManager.putBool(key, value);
	}

	@Override
	public boolean containsProp(String key) {
		return oEMManager.containsProp(key);
	}

	@Override
	public String getBaseUriRoot() {
		return oEMManager.getBaseUriRoot();
	}

	@Override
	public String getDeviceName() {
		return oEMManager.getDeviceName();
	}

	@Override
	public boolean setDeviceName(String deviceName, Runnable callback) throws Exception {
		return oEMManager.setDeviceName(deviceName, callback);
	}

	@Override
	public boolean settingsPut(String namespace, String key, String value) throws Exception {
		return oEMManager.settingsPut(namespace, key, value);
	}

	@Override
	public List<WifiConfiguration> getConfiguredNetworks() {
		return oEMManager.getConfiguredNetworks();
	}

	@Override
	public Integer addNetwork(WifiConfiguration wifiConfig) {
		return oEMManager.addNetwork(wifiConfig);
	}

	@Override
	public Boolean removeNetwork(int networkId) {
		return oEMManager.removeNetwork(networkId);
	}

	@Override
	public Boolean enableNetwork(int networkId, boolean disableOthers) {
		return oEMManager.enableNetwork(networkId, disableOthers);
	}

	@Override
	public Boolean disableNetwork(int networkId) {
		return oEMManager.disableNetwork(networkId);
	}

	@Override
	public Boolean disconnectNetwork() {
		return oEMManager.disconnectNetwork();
	}

	@Override
	public Boolean startScanNetwork() {
		return oEMManager.startScanNetwork();
	}

	@Override
	public String getLicenseModel() {
		return oEMManager.getLicenseModel();
	}

	@Override
	public HashMap getWifiInfo() {
		return oEMManager.getWifiInfo();
	}

	@Override
	public String getWifiSsid() {
		return oEMManager.getWifiSsid();
	}

	@Override
	public boolean isUseOemCEC() {
		return oEMManager.isUseOemCEC();
	}

	@Override
	public boolean sendCecStandby() {
		return oEMManager.sendCecStandby();
	}

	@Override
	public boolean sendCecPowerOn() {
		return oEMManager.sendCecPowerOn();
	}

	@Override
	public boolean sendCecPowerOff() {
		return oEMManager.sendCecPowerOff();
	}

	@Override
	public boolean sendCecOneTouchPlay() {
		return oEMManager.sendCecOneTouchPlay();
	}

	@Override
	public void setHdmiCecEnabled(boolean enabled) {
		oEMManager.setHdmiCecEnabled(enabled);
	}

	@Override
	public boolean isHdmiCecEnabled() {
		return oEMManager.isHdmiCecEnabled();
	}

	@Override
	public Boolean removeNetworkBySsid(String ssid) {
		return oEMManager.removeNetworkBySsid(ssid);
	}

	@Override
	public boolean isUseOemInputSource() {
		return oEMManager.isUseOemInputSource();
	}

	@Override
	public void switchActiveSource() {
		oEMManager.switchActiveSource();
	}
}
