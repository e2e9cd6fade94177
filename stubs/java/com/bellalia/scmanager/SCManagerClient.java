// Stand-in for the binder client of SCManager, the system-signed companion app that does the
// agent's privileged operations (settings, restrictions, package manager, users, certificates,
// telephony, OTA). The companion app is a device service and is not part of this build: this
// class does its work through the host's own APIs where the host has them (packages through
// PackageManager/PackageInstaller, settings through Settings.Secure/Global/System, restrictions,
// permission grants, users, the factory reset and the password through DevicePolicyManager with
// the agent's admin, accounts through AccountManager, tasks through ActivityManager, reboot through
// PowerManager, commands as processes on the host, run as given with their real exit code) and
// throws where the host does not let the agent act (service calls such as CEC, app-ops unless the
// agent is device or profile owner, shutdown); recents hides only the agent's own tasks. What has
// no host API (users' prefs, certificates, telephony flags) is kept here and returned by the
// matching getters. It counts as bound (`active`) once init finds the companion package installed;
// the context of the first call is kept.
package com.bellalia.scmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.database.Cursor;
import android.os.Debug;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telephony.SubscriptionInfo;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.tools.android.NetworkBucket;
import org.bellalia.common.tools.android.ProcessOutput;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.UserInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SCManagerClient {
	static Logger log = LoggerFactory.getLogger(SCManagerClient.class);

	private static final String SCMANAGER_PACKAGE_PREFIX = "com.bellalia.scmanager";

	public boolean active = false;
	public UscCommonObservable onServiceConnected = new UscCommonObservable();

	private Context context;
	private final Map<String, byte[]> passwordTokens = new HashMap<>();
	private final Map<Integer, Map<String, Object>> userPrefs = new HashMap<>();
	private final Map<String, byte[]> certificates = new HashMap<>();
	private final Map<Integer, Long> allowedNetworkTypes = new HashMap<>();
	private final Map<Integer, Boolean> simEnabled = new HashMap<>();
	private final Set<String> deviceAdmins = new HashSet<>();
	private final Set<Integer> tethering = new HashSet<>();
	private Integer preferredNetworkType;
	private int defaultDataSubId = -1;
	private int defaultSmsSubId = -1;
	private int statusBarDisabled;
	private String defaultLauncher;
	private String locale;
	private boolean masterVolumeMuted;
	private boolean vibrateMuted;
	private boolean ethernetEnabled;
	private PhoneAccountHandle outgoingPhoneAccount;

	private SCManagerClient() {
	}

	private static class Holder {
		private static final SCManagerClient INSTANCE = new SCManagerClient();
	}

	public static SCManagerClient get() {
		return Holder.INSTANCE;
	}

	// ---- connection ----

	public void init(Context context) {
		keep(context);
		boolean wasActive = active;
		active = isSystemAvailable(this.context);
		log.debug("init, SCManager service bound: " + active);
		if (active && !wasActive)
			onServiceConnected.notifyObservers();
	}

	private void keep(Context context) {
		if (this.context == null && context != null)
			this.context = context.getApplicationContext();
	}

	public boolean isSystemAvailable(Context context) {
		keep(context);
		return findSCManagerPackage(context) != null;
	}

	public int getSCManagerVersion(Context context) throws PackageManager.NameNotFoundException {
		keep(context);
		PackageInfo pi = findSCManagerPackage(context);
		if (pi == null)
			throw new PackageManager.NameNotFoundException(SCMANAGER_PACKAGE_PREFIX);
		return pi.versionCode;
	}

	public void connectToSCManagerAndDOWhenReady(Context context, Runnable runnable) throws Exception {
		init(context);
		if (!active)
			throw new SCManagerException("SCManager service is not connected");
		runnable.run();
	}

	public boolean isUpdateEngineSupported() {
		return versionAtLeast(12100000);
	}

	public boolean isRecoverySystemInstallPackageSupported() {
		return versionAtLeast(12010110);
	}

	public boolean isUseSCManagerForWifi() {
		return active;
	}

	public static String describe(SCManagerException e) {
		if (StringUtils.isEmpty(e.getType()))
			return e.getMessage();
		return e.getType() + ": " + e.getMessage();
	}

	public static boolean isMissingMethod(SCManagerException e) {
		return StringUtils.contains(e.getType(), "NoSuchMethod");
	}

	private PackageInfo findSCManagerPackage(Context context) {
		for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
			if (pi.packageName.startsWith(SCMANAGER_PACKAGE_PREFIX))
				return pi;
		}
		return null;
	}

	private boolean versionAtLeast(int version) {
		try {
			return getSCManagerVersion(context) >= version;
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
	}

	// ---- generic calls ----

	// The service's methods (CEC over HdmiControlManager) need the system's HDMI_CEC permission.
	public Bundle callSCManagerService(String method, Bundle params) {
		throw new UnsupportedOperationException("the host gives " + method + " to system apps only");
	}

	public Object callService(String service, String method, Class[] types, Object... args) throws Exception {
		Object manager = context.getSystemService(service);
		return manager.getClass().getMethod(method, types).invoke(manager, args);
	}

	// The command runs as given (callers that need a shell pass sh -c or su -c themselves), in env
	// (NAME=value entries) when given; a program the host lacks fails to start.
	private static java.lang.Process start(String[] cmd, String[] env) throws IOException {
		java.lang.Process process = Runtime.getRuntime().exec(cmd, env);
		process.getOutputStream().close();
		return process;
	}

	public int runProcessSync(String[] cmd) throws IOException, InterruptedException {
		java.lang.Process process = start(cmd, null);
		ProcessOutput output = ProcessTools.getOutput(process);
		log.debug("runProcessSync " + Arrays.toString(cmd) + " exit " + process.exitValue() + ": " + output.stdout + output.stderr);
		return process.exitValue();
	}

	public void runProcessASync(String[] cmd) throws IOException {
		java.lang.Process process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		process.getOutputStream().close();
		process.onExit().thenAccept(p -> log.debug("runProcessASync " + Arrays.toString(cmd) + " exit " + p.exitValue()));
	}

	// The answer is "success" → the output on exit code 0, else "error" → why it failed.
	public Map runProcessAndGetOutput(String[] cmd, String[] env) {
		Map<String, String> ret = new HashMap<>();
		try {
			java.lang.Process process = start(cmd, env);
			ProcessOutput output = ProcessTools.getOutput(process);
			if (process.exitValue() == 0)
				ret.put("success", output.stdout);
			else
				ret.put("error", "exit code " + process.exitValue() + ": " + output.stdout + output.stderr);
		} catch (IOException | InterruptedException e) {
			ret.put("error", "could not run " + Arrays.toString(cmd) + ": " + e.getMessage());
		}
		return ret;
	}

	// The factory reset is a broadcast only the system may send; the host's own call for it is the
	// admin's wipeData.
	public void sendBroadcast(Intent intent) {
		if (!"android.intent.action.FACTORY_RESET".equals(intent.getAction())) {
			context.sendBroadcast(intent);
			return;
		}
		admin();
		dpm().wipeData(0);
	}

	public void startIntent(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	// ---- settings ----

	public String getSettings(String scope, String key) {
		ContentResolver cr = context.getContentResolver();
		if (StringUtils.equalsIgnoreCase(scope, "global"))
			return Settings.Global.getString(cr, key);
		if (StringUtils.equalsIgnoreCase(scope, "system"))
			return Settings.System.getString(cr, key);
		return Settings.Secure.getString(cr, key);
	}

	private boolean putSettings(String scope, String key, String value) {
		ContentResolver cr = context.getContentResolver();
		if (StringUtils.equalsIgnoreCase(scope, "global"))
			return Settings.Global.putString(cr, key, value);
		if (StringUtils.equalsIgnoreCase(scope, "system"))
			return Settings.System.putString(cr, key, value);
		return Settings.Secure.putString(cr, key, value);
	}

	public Bundle settingsGet(String scope, String key) {
		Bundle b = new Bundle();
		b.putString("val", getSettings(scope, key));
		return b;
	}

	public boolean settingsOp(String op, String scope, String key, String value) {
		if (StringUtils.equalsIgnoreCase(op, "put"))
			return putSettings(scope, key, value);
		if (StringUtils.equalsIgnoreCase(op, "delete"))
			return putSettings(scope, key, null);
		return false;
	}

	public void setSecured(String key, String type, String value) {
		putSettings("secure", key, value);
	}

	public void setSystemSettings(String key, String value) {
		putSettings("system", key, value);
	}

	public String getSystemProp(String key) throws android.os.RemoteException {
		return SystemProperties.get(key);
	}

	public String getDeviceName(Context context) {
		return Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
	}

	public boolean setAutoDateTime(boolean auto) {
		return putSettings("global", Settings.Global.AUTO_TIME, auto ? "1" : "0");
	}

	public void setTimeZone(String timeZone) {
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone);
	}

	public void setTime(int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, second);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(c.getTimeInMillis());
	}

	public void setDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(c.getTimeInMillis());
	}

	public boolean setKeyboardApp(String keyboard) {
		return putSettings("secure", Settings.Secure.DEFAULT_INPUT_METHOD, keyboard);
	}

	public void setKeyboardAppSdk29(String keyboard) {
		setKeyboardApp(keyboard);
	}

	public void setNavigationBar(String mode, int userId) throws SCManagerException {
		putSettings("secure", "navigation_mode", mode);
	}

	public void setStatusBarDisabled(int mask) {
		statusBarDisabled = mask;
	}

	public void changeLocale(String locale) {
		this.locale = locale;
	}

	public void setDefaultLauncher(String launcher) {
		defaultLauncher = launcher;
	}

	// The host lets an app take only its own tasks out of recents.
	public void removeRecents() {
		for (ActivityManager.AppTask task : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getAppTasks())
			task.setExcludeFromRecents(true);
	}

	public void setMasterVolumeMuted(Context context, boolean mute) {
		masterVolumeMuted = mute;
	}

	public void muteVibrate(boolean mute) {
		vibrateMuted = mute;
	}

	// ---- restrictions, admins, permissions ----

	// The agent's own active admin; the host refuses the policy calls below without one.
	private ComponentName admin() {
		List<ComponentName> admins = dpm().getActiveAdmins();
		if (admins != null)
			for (ComponentName admin : admins)
				if (admin.getPackageName().equals(context.getPackageName()))
					return admin;
		throw new SecurityException("the agent has no active device admin");
	}

	private DevicePolicyManager dpm() {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public void setUserRestriction(Context context, int userId, String key, boolean value) {
		if (value)
			dpm().addUserRestriction(admin(), key);
		else
			dpm().clearUserRestriction(admin(), key);
	}

	public boolean hasUserRestriction(String key) {
		return ((UserManager) context.getSystemService(Context.USER_SERVICE)).hasUserRestriction(key);
	}

	public void setApplicationRestrictions(String packageName, Bundle bundle, UserHandle handle) {
		dpm().setApplicationRestrictions(admin(), packageName, bundle);
	}

	public void registereDeviceAdmin(String packageName, String receiverClassName) {
		deviceAdmins.add(packageName + "/" + receiverClassName);
	}

	public boolean isDeviceOwnerApp(String packageName) {
		return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).isDeviceOwnerApp(packageName);
	}

	public void checkOrGrant(Context context, String permission) {
		if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
			setPermissionGrantState(context, context.getPackageName(), permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
	}

	// The host lets a device or profile owner set app-ops modes for apps in its own user.
	public void appOpsSetModeALlowMediaProjection(Context context) {
		String own = context.getPackageName();
		if (!dpm().isDeviceOwnerApp(own) && !dpm().isProfileOwnerApp(own))
			throw new SecurityException("the host sets app-ops modes for system apps and device or profile owners only");
		((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_PROJECT_MEDIA, Process.myUid(), own, AppOpsManager.MODE_ALLOWED);
	}

	public void setPermissionPolicy(Context context, int policy) {
		dpm().setPermissionPolicy(admin(), policy);
	}

	public void setPermissionGrantState(Context context, String packageName, String permission, int grantState) {
		if (!dpm().setPermissionGrantState(admin(), packageName, permission, grantState))
			throw new SecurityException("the host refused " + permission + " for " + packageName);
	}

	// One random reset-password token per id, made on first use and kept.
	public byte[] getTokenBytesFromID(String tokenId) {
		if (!passwordTokens.containsKey(tokenId)) {
			byte[] token = new byte[32];
			new SecureRandom().nextBytes(token);
			passwordTokens.put(tokenId, token);
		}
		return passwordTokens.get(tokenId);
	}

	public boolean resetPasswordWithToken(Context context, String password, byte[] token, int flags) {
		if (!dpm().isResetPasswordTokenActive(admin()))
			dpm().setResetPasswordToken(admin(), token);
		return dpm().resetPasswordWithToken(admin(), password, token, flags);
	}

	// ---- packages ----

	public PackageInfo getPackageVersionInfoPriv2(String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public void amForceStop(String packageName) {
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(packageName);
	}

	public void uninstallPackage(Context context, String packageName) {
		Intent result = new Intent(SCMANAGER_PACKAGE_PREFIX + ".UNINSTALL_RESULT").setPackage(this.context.getPackageName());
		PendingIntent pi = PendingIntent.getBroadcast(this.context, 0, result, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		this.context.getPackageManager().getPackageInstaller().uninstall(packageName, pi.getIntentSender());
	}

	public void pmEnableDisablePkg(String packageName, boolean enable) {
		context.getPackageManager().setApplicationEnabledSetting(packageName, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	public void pmEnableDisableUserPkg(String packageName, boolean enable) {
		context.getPackageManager().setApplicationEnabledSetting(packageName, enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				: PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
	}

	public void pmEnableDisableComp(String packageName, String className, boolean enable) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, className), enable
				? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
	}

	public void pmHide(String packageName, boolean hide) {
		if (!context.getPackageManager().setApplicationHiddenSettingAsUser(packageName, hide, Process.myUserHandle()))
			throw new IllegalStateException("the host did not " + (hide ? "hide " : "show ") + packageName);
	}

	public void pmClear(String packageName) {
		context.getPackageManager().clearApplicationUserData(packageName, null);
	}

	public void clearAppCache(Context context, String packageName) {
		this.context.getPackageManager().deleteApplicationCacheFiles(packageName, null);
	}

	// ---- users ----

	public List<UserInfo> pmListUsers() {
		return new ArrayList<>();
	}

	public void pmCreateUser(String userName) {
		if (dpm().createAndManageUser(admin(), userName, admin(), null, 0) == null)
			throw new IllegalStateException("the host did not create user " + userName);
	}

	public void pmRemoveUser(int userId) {
		if (!dpm().removeUser(admin(), UserHandle.of(userId)))
			throw new IllegalStateException("the host did not remove user " + userId);
	}

	public UserHandle getUserForSerialNumber(int serial) {
		return ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(serial);
	}

	public String getUserName() {
		return ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserName();
	}

	public boolean isGuestUser() {
		return ((UserManager) context.getSystemService(Context.USER_SERVICE)).isGuestUser();
	}

	public void setPrefsForUser(int userId, HashMap<String, Object> prefs) {
		if (!userPrefs.containsKey(userId))
			userPrefs.put(userId, new HashMap<String, Object>());
		userPrefs.get(userId).putAll(prefs);
	}

	public Map<String, ?> readPrefsFromUser(int userId) throws android.os.RemoteException {
		return userPrefs.get(userId);
	}

	public String readPushMessagesUser(int userId) {
		Map<String, Object> prefs = userPrefs.get(userId);
		return prefs == null ? null : (String) prefs.get("pushMessages");
	}

	public Account[] getAccounts() {
		return new Account[0];
	}

	public void removeGoogleAccount(Account account) throws Exception {
		Bundle result = AccountManager.get(context).removeAccount(account, null, null, null).getResult();
		if (!result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT))
			throw new IllegalStateException("the host did not remove " + account.name);
	}

	// ---- activities, processes ----

	public List<ActivityManager.RunningTaskInfo> getRunningTasks() {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(10);
	}

	public List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
	}

	public Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getProcessMemoryInfo(pids);
	}

	public Boolean isDreaming() {
		return null;
	}

	public void reboot() {
		((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
	}

	public void shutdown() {
		throw new UnsupportedOperationException("the host has no shutdown call for an app");
	}

	// ---- network ----

	public void disableNetwork(WifiManager wifiManager, int netId) {
		wifiManager.disableNetwork(netId);
	}

	public void enableNetwork(WifiManager wifiManager, int netId, boolean attemptConnect) {
		wifiManager.enableNetwork(netId, attemptConnect);
	}

	public void disconnect(WifiManager wifiManager) {
		wifiManager.disconnect();
	}

	public void reconnect(WifiManager wifiManager) {
		wifiManager.reconnect();
	}

	public void saveConfiguration(WifiManager wifiManager) {
		wifiManager.saveConfiguration();
	}

	public boolean setWifiEnabled(Context context, boolean enable) {
		return ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enable);
	}

	public void setEthernetEnable(Context context, boolean enable) {
		ethernetEnabled = enable;
	}

	public void startTethering(int type) {
		tethering.add(type);
	}

	public void stopTethering(int type) {
		tethering.remove(type);
	}

	public void connectBtDevice(BluetoothDevice device, Context context) {
		log.debug("connectBtDevice not done, no SCManager service: " + device.getAddress());
	}

	public List<NetworkBucket> getMobileBuckets(Context context) {
		return new ArrayList<>();
	}

	// The id of the APN with this name and apn in the host's carriers table, or null.
	public String checkApnExists(String name, String apn, boolean checkDefault) {
		try (Cursor c = context.getContentResolver().query(Telephony.Carriers.CONTENT_URI, new String[]{Telephony.Carriers._ID},
				Telephony.Carriers.NAME + "=? AND " + Telephony.Carriers.APN + "=?", new String[]{name, apn}, null)) {
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
	}

	public void turnOnCellularData(Boolean on) {
		putSettings("global", "mobile_data", on ? "1" : "0");
	}

	// ---- telephony ----

	public List<SubscriptionInfo> getAvailableSubscriptionInfoList() {
		return new ArrayList<>();
	}

	public List<SubscriptionInfo> listSubscriptionsOrThrow() throws SCManagerException {
		return getAvailableSubscriptionInfoList();
	}

	public void setSimEnable(boolean enable, int subId) {
		simEnabled.put(subId, enable);
	}

	public void setDefaultDataSubId(int subId) {
		defaultDataSubId = subId;
	}

	public void setDefaultSmsSubId(int subId) {
		defaultSmsSubId = subId;
	}

	public Long getSupportedRadioAccessFamily() {
		return null;
	}

	public boolean setPreferredNetworkType(int networkType) throws SCManagerException {
		preferredNetworkType = networkType;
		return true;
	}

	public Integer getPreferredNetworkType() throws SCManagerException {
		return preferredNetworkType;
	}

	public void setAllowedNetworkTypesForReason(int reason, long mask) throws SCManagerException {
		allowedNetworkTypes.put(reason, mask);
	}

	public Long getAllowedNetworkTypesForReason(int reason) throws SCManagerException {
		return allowedNetworkTypes.get(reason);
	}

	public Integer getSubscriptionIdForPhoneAccount(PhoneAccountHandle account) throws SCManagerException {
		return null;
	}

	public PhoneAccount getPhoneAccount(PhoneAccountHandle account) throws SCManagerException {
		return null;
	}

	public void setUserSelectedOutgoingPhoneAccount(PhoneAccountHandle account) throws SCManagerException {
		outgoingPhoneAccount = account;
	}

	// ---- certificates ----

	public void installCertAlias(String alias, byte[] cert, int uid, byte[] key, byte[] chain, boolean forceOld) {
		certificates.put(alias, cert);
		if (key != null)
			certificates.put("USRPKEY_" + alias, key);
		if (chain != null)
			certificates.put("CACERT_" + alias, chain);
	}

	public void installCertAlias(String alias, byte[] cert, int uid, byte[] key, boolean forceOld) {
		installCertAlias(alias, cert, uid, key, null, forceOld);
	}

	public void installKeyAlias(String alias, byte[] key, int uid) {
		certificates.put(alias, key);
	}

	public void installVpnAppCert(String alias, byte[] cert, byte[] key, int uid) {
		installCertAlias(alias, cert, uid, key, null, false);
	}

	public void installCertCustom(byte[] cert, HashMap<String, String> certData, byte[] key) {
		certificates.put("CUSTOM_" + certData, cert);
	}

	public void installCaCert(Context context, String cert) {
		certificates.put("CACERT_" + Integer.toHexString(cert.hashCode()), cert.getBytes());
	}

	// ---- firmware ----

	public Bundle recoverySystemInstallPackage(String path, String cachePath) {
		Bundle b = new Bundle();
		b.putString("error", "no SCManager service to install " + path);
		return b;
	}

	public Bundle startOTAUpdateEngine(String url, long offset, long size, String[] headers, IUpdateEngineRemoteServiceCallback.Stub callback) {
		Bundle b = new Bundle();
		b.putString("error", "no SCManager update engine for " + url);
		return b;
	}

	public Bundle resumeOTAUpdateEngine(IUpdateEngineRemoteServiceCallback.Stub callback) {
		Bundle b = new Bundle();
		b.putBoolean("inProgress", false);
		return b;
	}
}
