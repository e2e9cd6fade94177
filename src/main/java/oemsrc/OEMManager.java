package oemsrc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.DefaultCMSWebViewInterface;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.FirmwareUpdateMetaData;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.entities.PolicyMetaData;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandStopPackage;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.SyncResponse;
import com.belrorel.entities.remotesettings.RemoteSettingsItem;
import com.belrorel.entities.remotesettings.RemoteSettingsItemMisc;
import com.belrorel.entities.remotesettings.RemoteSettingsItemUserManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.IWebViewBridge;
import org.bellalia.common.tools.android.oem.IOEMAdapter;

/**
 * OEM adapter of the generic build (no particular device maker). Hooks answer "not handled", so the
 * callers run the app's own path; OEM defaults are kept in props (empty unless the code fills it).
 */
public class OEMManager implements IOEMAdapter {

	static Logger log = LoggerFactory.getLogger(OEMManager.class);

	public HashMap<String, Object> props = new HashMap<>();

	public static class Holder {
		static final OEMManager INSTANCE = new OEMManager();
	}

	private OEMManager() {
	}

	public static OEMManager get() {
		return Holder.INSTANCE;
	}

	// ---- OEM defaults and prefs

	@Override
	public boolean getBool(String key, boolean defaultValue) {
		Object v = props.get(key);
		return v != null ? Boolean.parseBoolean(String.valueOf(v)) : defaultValue;
	}

	public String getString(String key, String defaultValue) {
		Object v = props.get(key);
		return v != null ? String.valueOf(v) : defaultValue;
	}

	@Override
	public void putBool(String key, boolean value) {
		props.put(key, value);
	}

	@Override
	public boolean containsProp(String key) {
		return props.containsKey(key);
	}

	@Override
	public Boolean getPrefOrPropBool(Context context, String boolPropKey, Boolean defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(boolPropKey, getBool(boolPropKey, defaultValue));
	}

	@Override
	public String getPrefOrPropString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, getString(key, defaultValue));
	}

	// ---- device identity and info

	@Override
	public String getDeviceID() {
		return ConfigManager.get().getID();
	}

	@Override
	public String getDeviceName() {
		return null;
	}

	@Override
	public boolean setDeviceName(String name, Runnable runnable) throws Exception {
		return false;
	}

	public String getModel() {
		return Build.MODEL;
	}

	public String getModelForOTA() {
		return Build.MODEL;
	}

	/** Empty: this is not an OEM (v2) build. */
	public String getV2() {
		return null;
	}

	@Override
	public String getLicenseModel() {
		return null;
	}

	@Override
	public boolean isATV(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	@Override
	public boolean isStudent() {
		return getBool("is_student", false);
	}

	public boolean isSystemEmbedded() {
		return false;
	}

	public boolean isUseOemID() {
		return false;
	}

	public boolean isPlayAppOverride() {
		return false;
	}

	public String getLocalIp(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4)
						return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
		return null;
	}

	@Override
	public String getEthMac() {
		return null;
	}

	@Override
	public String getFactoryMacAddresses() {
		return null;
	}

	@Override
	public String getBaseUriRoot() {
		return null;
	}

	// ---- push ids (kept under the "pushMessages" pref)

	@Override
	public void setPushIDS(String ids) throws IOException {
		ConfigManager.get().putString("pushMessages", ids);
	}

	@Override
	public String getPushIDSJson() throws IOException {
		return ConfigManager.get().getString("pushMessages", "");
	}

	// ---- enrollment and UI

	public boolean isSetNameInWizard(Context context) {
		return false;
	}

	public boolean dontShowBadAuthTokenMessage() {
		return false;
	}

	public boolean isAllowExit() {
		return true;
	}

	@Override
	public boolean showEnrollQrDialog() {
		return false;
	}

	public void updateEnrollLayout(Activity activity) {
		// the generic enroll layout is used as it is
	}

	/** No OEM step to retry the ID lookup, so the caller's relabel runs at once. */
	public void onCantFindIDInEnroll(Activity activity, Runnable runnable) {
		runnable.run();
	}

	public void onAdvancedMsgActivityStop(Context context) {
		// no OEM state to restore after a message
	}

	@Override
	public IWebViewBridge getCMSWebViewInterface(WebView webView) {
		return new DefaultCMSWebViewInterface(webView);
	}

	public void openGoogleCast() {
		// no cast hook on the generic build
	}

	public void roomCheckout() {
		// no room service on the generic build
	}

	@Override
	public boolean checkIsUrlAllowed(String url, String contentClassName) {
		return true;
	}

	@Override
	public boolean isKioskActive() {
		return false;
	}

	@Override
	public boolean isSuspended() {
		return false;
	}

	// ---- commands

	public boolean preHandleCommand(String deviceCommandID, Command command, boolean isTriggerMode) {
		return false;
	}

	public boolean handleCommandStopPackage(Command command, CommandStopPackage commandData) {
		return false;
	}

	public boolean handleReboot(CommandAndDeviceCommandId command) {
		return false;
	}

	public boolean shutdown() {
		return false;
	}

	public boolean isOEMWipe() {
		return false;
	}

	public boolean handleWipe(CommandAndDeviceCommandId command) {
		return false;
	}

	public boolean handleLock(boolean lock) {
		return false;
	}

	public boolean preSavePolicy(List<PolicyMetaData> policies) throws RemoteException {
		return false;
	}

	// ---- profiles and packages

	public void overrideSyncResponse(SyncResponse syncResponse) {
		// the server's sync response is used as it is
	}

	public void doAfterProfilesAddAndRemove() {
		// nothing to do after profile changes
	}

	public void doPreHandleAllProfiles(List<Profile> profiles) {
		// nothing to do before profiles are handled
	}

	public void installProgress(String state, String packageName, String repoItemId, HashMap<String, Object> extra) {
		// no OEM listener for install progress
	}

	@Override
	public boolean isHandlePackageInstall() {
		return false;
	}

	@Override
	public boolean installApp(Collection<File> files, HashMap data) throws Exception {
		return false;
	}

	@Override
	public boolean installApp(int bleScanStatus, Collection<File> files, HashMap data) throws Exception {
		return false;
	}

	@Override
	public boolean uninstallPackage(Context context, String packageName, Intent data) throws Exception {
		return false;
	}

	@Override
	public boolean enableDisableUserPkg(String pkg, int userId, boolean enable) throws Exception {
		return false;
	}

	@Override
	public boolean isExtractSplitApk() {
		return false;
	}

	@Override
	public String getSCManagerPkgName(Context context) {
		return "com.bellalia.scmanager";
	}

	@Override
	public boolean useBrowserToDownloadSCManager() {
		return false;
	}

	@Override
	public boolean isSkipPermission(String pkgName) {
		return Arrays.asList(StringUtils.split(getString("skip_permissions", ""), ",")).contains(pkgName);
	}

	@Override
	public boolean isPreventAddUserInPolicy() {
		return false;
	}

	@Override
	public boolean deleteOBBFileInFirstOwnerUserRun() {
		return false;
	}

	@Override
	public void checkMultiUserApps(Context context) {
		// no OEM apps to check per user
	}

	// ---- firmware OTA

	public String getOTAVer() {
		return Build.VERSION.INCREMENTAL;
	}

	public boolean hasOTA() {
		return getBool("has_ota", false);
	}

	/** Versions of the generic build are not ordered: only the installed one is "the same". */
	public int compareOtaCurrentVersionBeforeUpdate(String otaVersion) {
		return StringUtils.equalsIgnoreCase(otaVersion, getOTAVer()) ? 0 : 1;
	}

	public boolean shouldUpdateToThisOTA(String otaVersion) {
		return compareOtaCurrentVersionBeforeUpdate(otaVersion) > 0;
	}

	public boolean handleCommandOTAFirmwareUpdate(CommandAndDeviceCommandId command) {
		return false;
	}

	public boolean installFirmwareOtaFile(String path, FirmwareUpdateMetaData metaData) {
		return false;
	}

	/** No OEM cache location: SCManager uses its default. */
	public String getOTACache() {
		return null;
	}

	public boolean otaCapabilityGatesRepositoryItems() {
		return false;
	}

	public boolean reportMissingOtaItemAsFailure() {
		return false;
	}

	public boolean isHandleHostFirmwareVersion() {
		return false;
	}

	public boolean hasHostFirmwareUpdate() {
		return false;
	}

	public String getHostFirmwareVersion() {
		return null;
	}

	/** The versions come straight from Build, so they are always current. */
	public boolean refreshFirmwareVersions() {
		return true;
	}

	// ---- remote settings

	public void beforeHandleRemoteSettingsItem(RemoteSettingsItem item, ArrayList<Exception> exceptions) {
		// nothing to prepare before an item
	}

	public void handleRemoteSettingsItemMisc(RemoteSettingsItemMisc item, ArrayList<Exception> exceptions, boolean isStart) {
		// no OEM misc settings
	}

	public void handleUserManagerSettings(RemoteSettingsItemUserManager item, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
		// no OEM user-manager settings
	}

	@Override
	public boolean isHandleWifiState() {
		return false;
	}

	@Override
	public void handleWifiState(Boolean stateOn) throws Exception {
		// not reached: isHandleWifiState() is false
	}

	public boolean isHandleEthState() {
		return false;
	}

	public void handleEthState(Boolean stateOn) {
		// not reached: isHandleEthState() is false
	}

	@Override
	public boolean setBluetoothState(Boolean on) {
		return false;
	}

	public boolean setHotSpotState(Boolean on) {
		return false;
	}

	public boolean setHotspotConfig(String ssid, String pwd, int security, boolean hiddenSsid, Integer band,
			Integer maxNumberOfClients, Boolean shutdownTimeoutEnabled, Long shutdownTimeoutMillis) {
		return false;
	}

	public boolean enableConfigWifiState(boolean enable) {
		return false;
	}

	public boolean enableConfigBluetoothState(boolean enable) {
		return false;
	}

	public boolean setDisallowFactoryReset(boolean disallow) {
		return false;
	}

	public boolean setNfcEnabled(boolean enable) {
		return false;
	}

	public boolean changeLocale(String locale) {
		return false;
	}

	public boolean isOemHandleSetProxy() {
		return false;
	}

	public void handleSetProxy(HashMap proxy, ArrayList<Exception> exceptions) throws RemoteException {
		// not reached: isOemHandleSetProxy() is false
	}

	public boolean handleStatusBarDisabled(int mask, ArrayList<Exception> exceptions) {
		return false;
	}

	public boolean handleOemNoSafeBoot(boolean restriction, ArrayList<Exception> exceptions) {
		return false;
	}

	public boolean delegateWallpaperSettings() {
		return false;
	}

	public void setWallpaper(Context context, Bitmap bitmap, boolean stretch) {
		// not reached: delegateWallpaperSettings() is false
	}

	/** Applied here when the app may write system settings; otherwise the caller's providers run. */
	public boolean setBrightness(int level) {
		Context context = Manager.get().appContext;
		if (!Settings.System.canWrite(context))
			return false;
		Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		return Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, level);
	}

	public boolean setSleepTime(int millis) {
		Context context = Manager.get().appContext;
		if (!Settings.System.canWrite(context))
			return false;
		return Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, millis);
	}

	/** Master mute needs device owner or system, which the caller handles. */
	public boolean setMasterVolumeMute(boolean mute) {
		return false;
	}

	@Override
	public boolean isHandleUserRestriction(String key) {
		return false;
	}

	@Override
	public boolean getUserRestriction(String key) {
		return DeviceAdminTools.getUserRestriction(Manager.get().appContext, key);
	}

	@Override
	public void setUserRestriction(String key, boolean old) throws Exception {
		DeviceAdminTools.setUserRestriction(Manager.get().appContext, key, old);
	}

	@Override
	public boolean settingsPut(String namespace, String key, String value) throws Exception {
		return false;
	}

	// ---- certificates (the app's own SCManager path runs when these are not handled)

	public boolean installNetworkCert(String name, byte[] cert) {
		return false;
	}

	public boolean installP12KeyStore(String name, byte[] pkcs12) {
		return false;
	}

	public boolean installVpnAppCert(String name, byte[] cert) {
		return false;
	}

	public boolean installVpnAppCert(String name, byte[] cert, byte[] key) {
		return false;
	}

	public void installKeyPair(byte[] key, byte[] cert, byte[] chain, String alias, int uid, HashMap<String, String> extra) throws Exception {
		throw new Exception("installKeyPair is not supported by this build");
	}

	public void installCaCert(Context context, String cert) throws Exception {
		throw new Exception("installCaCert is not supported by this build");
	}

	// ---- content provider and smart-board service

	/** The agent's own signature and those the "provider_allowed_apps" prop lists (hex, comma separated). */
	public Signature[] getProviderAllowedApps() {
		List<Signature> allowed = new ArrayList<>();
		try {
			Context context = Manager.get().getAppContext();
			allowed.add(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]);
		} catch (Exception e) {
			log.error("", e);
		}
		for (String hex : StringUtils.split(getString("provider_allowed_apps", ""), ","))
			allowed.add(new Signature(hex));
		return allowed.toArray(new Signature[0]);
	}

	public boolean isAllowCommandIntent() {
		return getBool("allow_command_intent", true);
	}

	public boolean hasContentProviderQueries() {
		return false;
	}

	public Cursor handleContentProviderQuery(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	/** The operations the smart-board service allows, as it last sent them (null until it does). */
	public List<String> allowedOpsList;
	/** The commands the smart-board service handles itself, as it last sent them (null until it does). */
	public List<String> delegatedCommandsList;

	public void setAllowedOpsList(List<String> allowedOpsList) {
		this.allowedOpsList = allowedOpsList;
	}

	public void setDelegatedCommandsList(List<String> delegatedCommandsList) {
		this.delegatedCommandsList = delegatedCommandsList;
	}

	// ---- Wi-Fi networks (not handled: the app's own NetworkTools path runs)

	@Override
	public HashMap getWifiInfo() {
		return null;
	}

	@Override
	public String getWifiSsid() {
		return null;
	}

	@Override
	public List<WifiConfiguration> getConfiguredNetworks() {
		return null;
	}

	@Override
	public Integer addNetwork(WifiConfiguration wifiConfig) {
		return null;
	}

	@Override
	public Boolean removeNetwork(int networkId) {
		return null;
	}

	@Override
	public Boolean removeNetworkBySsid(String ssid) {
		return null;
	}

	@Override
	public Boolean enableNetwork(int networkId, boolean disableOthers) {
		return null;
	}

	@Override
	public Boolean disableNetwork(int networkId) {
		return null;
	}

	@Override
	public Boolean disconnectNetwork() {
		return null;
	}

	@Override
	public Boolean startScanNetwork() {
		return null;
	}

	// ---- HDMI-CEC and input source (no OEM CEC on the generic build)

	@Override
	public boolean isUseOemCEC() {
		return false;
	}

	@Override
	public boolean sendCecStandby() {
		return false;
	}

	@Override
	public boolean sendCecPowerOn() {
		return false;
	}

	@Override
	public boolean sendCecPowerOff() {
		return false;
	}

	@Override
	public boolean sendCecOneTouchPlay() {
		return false;
	}

	@Override
	public void setHdmiCecEnabled(boolean enabled) {
		// no OEM CEC
	}

	@Override
	public boolean isHdmiCecEnabled() {
		return false;
	}

	@Override
	public boolean isUseOemInputSource() {
		return false;
	}

	@Override
	public void switchActiveSource() {
		// no OEM input source
	}
}
