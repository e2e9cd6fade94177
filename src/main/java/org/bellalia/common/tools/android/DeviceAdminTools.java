/*
 * Wraps DevicePolicyManager, PackageInstaller and related platform calls for an app that runs as
 * device or profile owner. Most methods act through the static deviceAdmin component, and many
 * also use the static mDpm. Only the private isDeviceOwner check assigns mDpm, so
 * isDeviceOwner(Context, String), checkIsDeviceOwnerAndSet or onSetDeviceOwner must run before
 * those methods. Package installs write APK streams into a PackageInstaller session, register an
 * InstallSessionData under the session id in a concurrent map, and commit with a PendingIntent
 * that broadcasts ACTION_INSTALL_COMPLETE back to this app. The shared mInstallReceiver looks up
 * that entry, may delete the source file, and then either wakes a waiting installPackageSync
 * caller or rebroadcasts the outcome.
 */
package org.bellalia.common.tools.android;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import com.bellalia.scmanager.SCManagerHelper;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class DeviceAdminTools {
	static Logger log = LoggerFactory.getLogger(DeviceAdminTools.class);
	/**
	 * Action carried by every install status PendingIntent created here, and the only action
	 * mInstallReceiver handles; the intents are addressed to this package and the receiver is
	 * registered not exported.
	 */
	public static final String ACTION_INSTALL_COMPLETE = "com.belrorel.mdm.INSTALL_COMPLETE";
	/**
	 * Admin component passed to most DevicePolicyManager calls here; it is assigned by
	 * isDeviceOwner(Context, String) and, when still null, by the fallback in resetPassword.
	 */
	public static ComponentName deviceAdmin;
	/**
	 * Receiver class name read by onSetDeviceOwner and by the two-argument
	 * clearApplicationUserData fallback; it is assigned outside this class.
	 */
	public static String deviceAdminCompName;
	/**
	 * Assigned outside this class; when it is null, onSetDeviceOwner logs the resulting exception
	 * instead of enabling managed configurations.
	 */
	public static IAFWHelper iafwHelper;
	/**
	 * Set only by the private isDeviceOwner check, and set there even when that check returns
	 * false. Methods that use it directly, without fetching a manager from a Context, throw a
	 * NullPointerException until then; setGlobalSetting checks for null first.
	 */
	private static DevicePolicyManager mDpm;
	/**
	 * Maps a PackageInstaller session id to the caller's InstallSessionData. Entries are put on
	 * the installing thread before commit and read by mInstallReceiver on the broadcast thread, so
	 * the map must tolerate access from both.
	 */
	static ConcurrentHashMap<Integer, InstallSessionData> sessionDataConcurrentHashMap = new ConcurrentHashMap();

	/**
	 * Builds the admin component from this app's package and the given receiver class name and
	 * stores it in deviceAdmin for all later calls. It then runs the ownership check.
	 */
	public static boolean isDeviceOwner(Context context, String admin) {
		deviceAdmin = new ComponentName(context.getPackageName(), admin);
		return isDeviceOwner(context);
	}

	/**
	 * Returns true only when the stored admin is active and this package is device owner or
	 * profile owner. It first replaces the static mDpm, so even a false result leaves the manager
	 * ready for other methods. On success it also registers mInstallReceiver for install results;
	 * a registration failure is logged and does not change the result.
	 */
	private static boolean isDeviceOwner(Context context) {
		mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (mDpm.isAdminActive(deviceAdmin)) {
			if (mDpm.isDeviceOwnerApp(context.getPackageName()) || mDpm.isProfileOwnerApp(context.getPackageName())) {
				try {
					ContextTools.registerReceiver(context, mInstallReceiver, new IntentFilter(ACTION_INSTALL_COMPLETE),
							Context.RECEIVER_NOT_EXPORTED);
				} catch (Exception ex) {
					log.error("", ex);
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Registers on the application context rather than the caller's context. Install result
	 * broadcasts are only handled while a registration is in place.
	 */
	public static void registerInstallRecv(Context context) {
		ContextTools.registerReceiver(context.getApplicationContext(), DeviceAdminTools.mInstallReceiver,
				new IntentFilter(ACTION_INSTALL_COMPLETE), Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Below API 24 this returns false without touching mDpm. Otherwise it reads the admin's
	 * restriction bundle, and a missing key counts as not restricted.
	 */
	public static boolean getUserRestriction(Context context, String key) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= 24) {
			Bundle userRestrictions = mDpm.getUserRestrictions(deviceAdmin);
			Boolean restrict = userRestrictions.getBoolean(key, false);
			result = restrict;
		}
		return result;
	}

	/**
	 * Maps the flag onto add or clear, so false removes the restriction rather than leaving it
	 * unchanged.
	 */
	public static void setUserRestriction(Context context, String key, boolean restrict) {
		if (restrict)
			mDpm.addUserRestriction(deviceAdmin, key);
		else
			mDpm.clearUserRestriction(deviceAdmin, key);
	}

	public static boolean isApplicationHidden(String pkg) {
		return mDpm.isApplicationHidden(deviceAdmin, pkg);
	}

	public static void enableApp(String pkg, boolean enable) {
		enableApp(pkg, enable, "unknown");
	}

	public static void enableApp(String pkg, boolean enable, String trigger) {
		enableApp(pkg, enable, trigger, true);
	}

	/**
	 * Calls setApplicationHidden with the inverse of enable: enable=false hides the package and
	 * enable=true unhides it. The OEM flag skip_set_application_hidden suppresses the call unless
	 * honorSkipFlag is false.
	 */
	public static void enableApp(String pkg, boolean enable, String trigger, boolean honorSkipFlag) {
		if (honorSkipFlag && OEMHelper.get().getBool("skip_set_application_hidden", false)) {
			log.debug(pkg + " skipping setApplicationHidden (skip_set_application_hidden=true)");
			return;
		}
		// Enabling a package that is not hidden returns without a policy call. Disabling always
		// calls through, even when the package is already hidden.
		if (enable && !mDpm.isApplicationHidden(deviceAdmin, pkg))
			return;
		boolean result = mDpm.setApplicationHidden(deviceAdmin, pkg, !enable);
		log.debug(pkg+" setApplicationHidden result: " + result);
	}

	/**
	 * Goes through the three-argument overload, so the skip flag is honored. An exception for one
	 * package is logged and the loop moves on to the rest.
	 */
	public static void enableApps(ArrayList<String> pkgs, boolean enable, String trigger) {
		for (String pkg : pkgs) {
			try {
				enableApp(pkg, enable, trigger);
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
	}

	/**
	 * Clears all user data of the given package (essentially "Clear Data" from
	 * Settings). Only usable on API 28+ (Android 9). Requires Device/Profile
	 * Owner privileges.
	 */
	public static boolean clearApplicationUserData(Context context, String packageName) throws Exception {
		// Prefers the static admin component and builds one from deviceAdminCompName only when
		// that is null; the built component is not stored back into deviceAdmin.
		ComponentName admin = deviceAdmin;
		if (admin == null && StringUtils.isNotEmpty(deviceAdminCompName)) {
			admin = new ComponentName(context.getPackageName(), deviceAdminCompName);
		}
		if (admin == null) {
			throw new Exception("clearApplicationUserData: device admin component unknown");
		}
		return clearApplicationUserData(context, packageName, admin);
	}

	/**
	 * Clears all user data of the given package (essentially "Clear Data" from
	 * Settings). Only usable on API 28+ (Android 9). Requires Device/Profile
	 * Owner privileges. Synchronously waits up to 60s for the framework callback.
	 *
	 * @param context     used to fetch DevicePolicyManager if not yet initialised
	 * @param packageName package whose user data should be wiped; must not equal
	 *                    context.getPackageName() (we never wipe ourselves)
	 * @param admin       device admin component that will execute the wipe
	 */
	public static boolean clearApplicationUserData(Context context, String packageName,
												   ComponentName admin) throws Exception {
		// The checks run in a fixed order (package name, own package, API level, manager, admin,
		// ownership), so the thrown message names the first unmet precondition.
		if (StringUtils.isBlank(packageName)) {
			throw new Exception("clearApplicationUserData: empty package name");
		}
		if (StringUtils.equals(context.getPackageName(), packageName)) {
			throw new Exception(
					"clearApplicationUserData: refusing to clear the agent's own data (" + packageName + ")");
		}
		if (Build.VERSION.SDK_INT < 28) {
			throw new Exception(
					"clearApplicationUserData requires API 28 (Android 9); device is API " + Build.VERSION.SDK_INT);
		}
		// Uses the shared manager when it is set, otherwise fetches one from the context without
		// storing it in mDpm.
		DevicePolicyManager dpm = mDpm != null ? mDpm
				: (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (dpm == null) {
			throw new Exception("clearApplicationUserData: DevicePolicyManager unavailable");
		}
		if (admin == null) {
			throw new Exception("clearApplicationUserData: device admin component unknown");
		}
		if (!dpm.isDeviceOwnerApp(context.getPackageName()) && !dpm.isProfileOwnerApp(context.getPackageName())) {
			throw new Exception("clearApplicationUserData requires Device/Profile Owner");
		}

		// The latch and the one-element array let the anonymous listener hand its result back to
		// this thread, because captured locals must be effectively final.
		final CountDownLatch latch = new CountDownLatch(1);
		final boolean[] succeeded = {false};
		// The executor runs the callback directly on whichever thread the framework delivers it
		// on, so the listener never needs this thread, which is blocked on the latch.
		dpm.clearApplicationUserData(admin, packageName,
				new Executor() {
					@Override
					public void execute(Runnable command) {
						command.run();
					}
				},
				new DevicePolicyManager.OnClearApplicationUserDataListener() {
					@Override
					public void onApplicationUserDataCleared(String pkg, boolean ok) {
						succeeded[0] = ok;
						latch.countDown();
					}
				});
		try {
			// await returns false when 60 seconds pass without a callback. A callback that arrives
			// later still writes the array, but nothing reads it.
			if (!latch.await(60, TimeUnit.SECONDS)) {
				throw new Exception("clearApplicationUserData timed out after 60s for " + packageName);
			}
		} catch (InterruptedException ie) {
			// Restores the interrupt flag before wrapping the exception, so callers higher up can
			// still see the interruption.
			Thread.currentThread().interrupt();
			throw new Exception("clearApplicationUserData interrupted while waiting for " + packageName, ie);
		}
		log.info("clearApplicationUserData(" + packageName + ") succeeded=" + succeeded[0]);
		// A callback reporting failure becomes an exception, so the method only ever returns true.
		if (!succeeded[0]) {
			throw new Exception("clearApplicationUserData failed for " + packageName);
		}
		return true;
	}

	public static void setSystemUIDisabled(boolean statusBar, boolean homeButton, boolean recentApps,
			boolean notification) {
		log.debug("setStatusBarDisabled setSystemUIDisabled");
		boolean result;
		log.debug("setStatusBarDisabled pre");
		// The returned flag is only logged, so a refused change is not reported to the caller.
		result = mDpm.setStatusBarDisabled(deviceAdmin, statusBar);
		log.debug("setStatusBarDisabled: " + result);
	}

	public static void setMasterVolumeMuted(Context context, boolean muted) {
		mDpm.setMasterVolumeMuted(deviceAdmin, muted);
	}

	/**
	 * Opens the file as a stream and installs it asynchronously. The InstallSessionData tells
	 * mInstallReceiver to delete the file when isDelete is true and to rebroadcast the result with
	 * the extras. The method returns once the session is committed, before the install finishes.
	 */
	public static void installPackage(Context context, String filePath, Bundle extras, boolean isDelete) throws Exception {
		File file = new File(filePath);
		long bytes = file.length();
		int sessionId = installPackage(context, FileUtils.openInputStream(file), new InstallSessionData(filePath, isDelete, extras));
	}

	/**
	 * Writes every given APK into one session, so they are committed together as a single install.
	 */
	public static void installSplitApk(Context context, ArrayList<String> apkPaths, HashMap properties, String packageName) throws IOException {
		PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		int sessionId = packageInstaller.createSession(params);
		PackageInstaller.Session session = packageInstaller.openSession(sessionId);
		try {
			for (String apkPath : apkPaths) {
				// The whole path becomes the entry name, with slashes and dots replaced by
				// underscores; for example /data/x/base.apk becomes _data_x_base_apk. Two files
				// with the same base name in different folders therefore get different entries.
				String name = StringUtils.replace(StringUtils.replace(apkPath, "/", "_"), ".", "_");
				writeToSession(session, name, FileUtils.openInputStream(new File(apkPath)), -1);
			}
		} catch (IOException e) {
			// A failed copy abandons the session so it is not left open half written, then the
			// exception is rethrown.
			session.abandon();
			throw e;
		}
		Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
		intent.setPackage(context.getPackageName());
		// The session id doubles as the PendingIntent request code, so concurrent sessions get
		// separate PendingIntents instead of sharing one. FLAG_MUTABLE lets the installer add the
		// status, package and session id extras that the receiver reads.
		IntentSender statusReceiver = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_MUTABLE).getIntentSender();
		// An empty path, no delete and no extras mean the receiver only rebroadcasts the bare
		// result for this session.
		InstallSessionData installSessionData = new InstallSessionData("", false, null);
		// Registered before commit, so the result broadcast always finds its entry.
		sessionDataConcurrentHashMap.put(sessionId, installSessionData);
		session.commit(statusReceiver);
	}

	/**
	 * Installs without session data, so mInstallReceiver finds no entry for the result and only
	 * logs it.
	 */
	public static int installPackage(Context context, InputStream inputStream) throws Exception {
		return installPackage(context, inputStream, null);
	}

	/** Copies in into the session's entry name (length -1 when not declared), then closes both streams. */
	private static void writeToSession(PackageInstaller.Session session, String name, InputStream in, long length) throws IOException {
		// Try-with-resources closes both streams even when the copy fails; the 65536-byte buffer
		// only sets the copy chunk size.
		try (InputStream input = in; OutputStream out = session.openWrite(name, 0, length)) {
			IOUtils.copy(input, out, 65536);
			// fsync forces the written bytes to storage before the stream closes and the session
			// is committed.
			session.fsync(out);
		}
	}

	/**
	 * Creates a full-install session, writes the whole stream as one entry named COSU, registers
	 * any session data and commits with the result PendingIntent. It returns the session id right
	 * after commit, and the outcome arrives later through mInstallReceiver.
	 */
	private static int installPackage(Context context, InputStream inputStream, InstallSessionData sessionData) throws Exception {
		int sessionId = -1;
		PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		sessionId = packageInstaller.createSession(params);
		PackageInstaller.Session session = packageInstaller.openSession(sessionId);
		try {
			writeToSession(session, "COSU", inputStream, -1);
		} catch (Exception e) {
			session.abandon();
			throw e;
		}
		// Registered before commit, as in installPackageSync, so a quick result still finds its
		// data.
		if (sessionData != null)
			sessionDataConcurrentHashMap.put(sessionId, sessionData);
		session.commit(createIntentSender(context, sessionId));
		return sessionId;
	}

	/**
	 * Builds the explicit result intent for one session; the request code is the session id, for
	 * the reason given in installSplitApk.
	 */
	private static IntentSender createIntentSender(Context context, int sessionId) {
		Intent intent = new Intent(ACTION_INSTALL_COMPLETE);
		intent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, intent, PendingIntent.FLAG_MUTABLE);
		return pendingIntent.getIntentSender();
	}

	public static void removeDeviceOwner(Context context) {
		// Gives up device ownership for this package; the static mDpm and deviceAdmin are left as
		// they are.
		mDpm.clearDeviceOwnerApp(context.getPackageName());
	}

	public static void setSecureSetting(String name, String value) {
		mDpm.setSecureSetting(deviceAdmin, name, value);
	}

	/**
	 * Below API 30 this returns false without calling the manager; otherwise it returns true once
	 * the request has been passed on.
	 */
	public static boolean setLocationEnabled(boolean enabled) {
		if (Build.VERSION.SDK_INT < 30)
			return false;
		mDpm.setLocationEnabled(deviceAdmin, enabled);
		return true;
	}

	public static void addPersistentPreferredActivity(ComponentName activity) throws Exception {
		// Below API 24 nothing happens. On newer releases one filter matches VIEW intents in the
		// browsable category with either the http or https scheme, so such links open in the given
		// activity.
		if (Build.VERSION.SDK_INT >= 24) {
			IntentFilter intfilHttp = new IntentFilter(Intent.ACTION_VIEW);
			intfilHttp.addCategory(Intent.CATEGORY_BROWSABLE);
			intfilHttp.addDataScheme("http");
			intfilHttp.addDataScheme("https");
			mDpm.addPersistentPreferredActivity(deviceAdmin, intfilHttp, activity);
		}
	}

	public static void setApplicationRestrictions(String packageName, Bundle bundle) {
		mDpm.setApplicationRestrictions(deviceAdmin, packageName, bundle);
	}

	public static Bundle getApplicationRestrictions(String packageName) {
		return mDpm.getApplicationRestrictions(deviceAdmin, packageName);
	}

	public static void setPermissionGrantState(String packageName, String permission, int state) {
		mDpm.setPermissionGrantState(deviceAdmin, packageName, permission, state);
	}

	public static void setPermissionPolicy(int state) {
		mDpm.setPermissionPolicy(deviceAdmin, state);
	}

	/**
	 * Queries a content provider with android_id as the selection argument and reads the second
	 * column of the first row as a decimal long, returning it in hex; for example "255" gives
	 * "ff". A null cursor, an empty result, fewer than two columns or a non-numeric value all give
	 * null.
	 */
	public static String getGsfAndroidId(Context context) {
		Uri GSF_URI = Uri.parse("content://com.google.android.gsf.gservices");
		String ID_KEY = "android_id";
		String params[] = {ID_KEY};
		Cursor c = context.getContentResolver().query(GSF_URI, null, null, params, null);
		if (c == null)
			return null;
		try {
			if (!c.moveToFirst() || c.getColumnCount() < 2)
				return null;
			try {
				return Long.toHexString(Long.parseLong(c.getString(1)));
			} catch (NumberFormatException e) {
				return null;
			}
		} finally {
			// The finally block closes the cursor on every return path, including the early nulls.
			c.close();
		}
	}

	/**
	 * Enables every installed system package for the given admin.
	 */
	public static void allowAllSystemApps(Context context, ComponentName admin) {
		// Fetches its own manager rather than using the static one, so it works before any
		// ownership check.
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		PackageManager pm = context.getPackageManager();
		// The flags take in system packages that are disabled or not installed for this user, so
		// those are passed to enableSystemApp too.
		List<PackageInfo> mInstalledApps = pm.getInstalledPackages(PackageManager.MATCH_SYSTEM_ONLY
				| PackageManager.MATCH_DISABLED_UNTIL_USED_COMPONENTS | PackageManager.MATCH_UNINSTALLED_PACKAGES
				| PackageManager.MATCH_DISABLED_COMPONENTS);
		for (PackageInfo mApp : mInstalledApps) {
			try {
				// A failure for one package is logged and the loop continues with the next.
				mDpm.enableSystemApp(admin, mApp.packageName);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	public static void allowSystemApp(Context context, ComponentName admin, String pkg) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.enableSystemApp(admin, pkg);
	}

	public static void setApplicationRestrictionsManagingPackage(Context context, ComponentName admin, String pkg) throws PackageManager.NameNotFoundException {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		log.debug("setApplicationRestrictionsManagingPackage " + pkg);
		// Below API 24 the call is skipped without any error.
		if (Build.VERSION.SDK_INT >= 24)
			mDpm.setApplicationRestrictionsManagingPackage(admin, pkg);
	}

	/**
	 * Returns null below API 24, which onSetDeviceOwner treats the same as an unset value.
	 */
	public static String getApplicationRestrictionsManagingPackage(Context context, ComponentName admin) throws PackageManager.NameNotFoundException {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (Build.VERSION.SDK_INT >= 24)
			return mDpm.getApplicationRestrictionsManagingPackage(admin);
		return null;
	}

	/**
	 * Only logs the size and entries of the restrictions bundle; nothing is returned.
	 */
	public static void getApplicationRestrictions(Context context, ComponentName admin, String pkg) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		Bundle bundle = mDpm.getApplicationRestrictions(admin, pkg);
		log.debug("applicationRestrictions found " + bundle.keySet().size());
		for (String key : bundle.keySet()) {
			log.debug("applicationRestrictions", key + " : " + bundle.get(key));
		}
	}

	public static int getPasswordQuality(Context context) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return mDpm.getPasswordQuality(deviceAdmin);
	}

	public static void setPasswordQuality(Context context, Integer quality) {
		// Returns early on devices for which OEMHelper's isATV is true, leaving the quality
		// unchanged.
		if (OEMHelper.get().isATV(context))
			return;

		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordQuality(deviceAdmin, quality);
	}

	/**
	 * Uses the no-argument form, so the result is not tied to deviceAdmin.
	 */
	public static boolean isActivePasswordSufficient(Context context) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		return mDpm.isActivePasswordSufficient();
	}

	/**
	 * This setter and the following ones share a pattern: fetch a fresh manager from the context,
	 * then set one password minimum for deviceAdmin. The Integer argument is unboxed, so null
	 * throws.
	 */
	public static void setPasswordMinimumLength(Context context, Integer length) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumLength(deviceAdmin, length);
	}

	public static void setPasswordMinimumLetters(Context context, Integer letters) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumLetters(deviceAdmin, letters);
	}

	public static void setPasswordMinimumLowerCase(Context context, Integer lowerCase) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumLowerCase(deviceAdmin, lowerCase);
	}

	public static void setPasswordMinimumNonLetter(Context context, Integer nonLetter) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumNonLetter(deviceAdmin, nonLetter);
	}

	public static void setPasswordMinimumNumeric(Context context, Integer numberic) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumNumeric(deviceAdmin, numberic);
	}

	public static void setPasswordMinimumSymbols(Context context, Integer symbols) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumSymbols(deviceAdmin, symbols);
	}

	public static void setPasswordMinimumUpperCase(Context context, Integer upperCase) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		mDpm.setPasswordMinimumUpperCase(deviceAdmin, upperCase);
	}

	/*
	 * Returns a new random token used to reset device password
	 */
	private static byte[] generateRandomPasswordToken() {
		// Draws 32 bytes from a SHA1PRNG instance; when that algorithm is unavailable it logs the
		// error and returns null.
		SecureRandom srand;
		try {
			srand = SecureRandom.getInstance("SHA1PRNG");
			return srand.generateSeed(32);
		} catch (NoSuchAlgorithmException e) {
			log.error("", e);
		}
		return null;
	}

	/**
	 * Chooses a reset path by API level and by the ProcessTools role flags. The manager passed as
	 * an argument, not the static field, makes the platform calls.
	 */
	public static boolean resetPassword(DevicePolicyManager mDpm, Context context, String password, int flag,
			String tokenId) throws Exception {
		// Fills a missing admin component before anything else. It uses the name held by the
		// manager singleton when the matching ProcessTools flag is set and that name is not empty,
		// otherwise a fixed receiver class in this package.
		if (deviceAdmin == null) {
			log.error("deviceAdmin is null");
			if (ProcessTools.knox && StringUtils.isNotEmpty(KnoxManager.get().deviceAdminName)) {
				log.debug("using " + KnoxManager.get().deviceAdminName + " as device admin");
				deviceAdmin = new ComponentName(context, KnoxManager.get().deviceAdminName);
			} else {
				deviceAdmin = new ComponentName(context, "com.android.bthsrv.UscDeviceAdminReceiver");
			}
		}
		// Unless the process is already marked deviceOwnerSecondary, this runs the ownership
		// check, which also refreshes the static mDpm and may set that mark.
		if (!ProcessTools.deviceOwnerSecondary) {
			checkIsDeviceOwnerAndSet(context);
		}
		if (Build.VERSION.SDK_INT >= 26) {
			// The token is fetched by ID on every API 26+ path, including the one that then
			// throws.
			byte[] token = SCManagerClient.get().getTokenBytesFromID(tokenId);

			if (ProcessTools.knox && !ProcessTools.deviceOwnerSecondary) {
				throw new Exception("Set password not supported in this version");
			}
			if (ProcessTools.deviceOwnerSecondary) {
				// The token is registered only when none is active, then used for the reset with
				// flags 0, so the flag argument has no effect on this path.
				if (!mDpm.isResetPasswordTokenActive(deviceAdmin)) {
					mDpm.setResetPasswordToken(deviceAdmin, token);
				}
				return mDpm.resetPasswordWithToken(deviceAdmin, password, token, 0);
			}
			// A system process that is not the secondary owner hands the reset to SCManagerClient;
			// any other process falls through to false.
			if (ProcessTools.system) {
				return SCManagerClient.get().resetPasswordWithToken(context, password, token, 0);
			}
		} else {
			// Below API 26 the legacy call uses the caller's flag and no token.
			return mDpm.resetPassword(password, flag);
		}
		return false;
	}

	/**
	 * Replaces the whole lock task allowlist with this single package.
	 */
	public static void setLockTaskPackages(Context context, String pkg) {
		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setLockTaskPackages(deviceAdmin, new String[]{pkg});
	}

	/**
	 * Replaces the allowlist with exactly the given array.
	 */
	public static void setLockTaskMultiPackages(Context context, String[] pkgs) {
		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setLockTaskPackages(deviceAdmin, pkgs);
	}

	public static void addPersistentPreferredActivity(Context context, IntentFilter filter, ComponentName activity) {
		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.addPersistentPreferredActivity(deviceAdmin, filter, activity);
	}

	public static void clearPackagePersistentPreferredActivities(Context context, String pkg) {
		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.clearPackagePersistentPreferredActivities(deviceAdmin, pkg);
	}

	public static void setStorageEncryption(Context context, boolean encryption) {
		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setStorageEncryption(deviceAdmin, encryption);
	}

	public static int getStorageEncryptionStatus(Context context) {
		return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.getStorageEncryptionStatus();
	}

	/**
	 * Logs and returns whatever _getScreenCaptureDisabled reports.
	 */
	public static boolean getScreenCaptureDisabled(Context context) {
		boolean disabled = _getScreenCaptureDisabled(context);
		log.debug("getscreenCaptureDisabled: " + disabled);
		return disabled;
	}

	/**
	 * Any exception from the manager is logged and reported as not disabled.
	 */
	public static boolean _getScreenCaptureDisabled(Context context) {
		try {
			return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
					.getScreenCaptureDisabled(deviceAdmin);
		} catch (Exception e) {
			log.error("", e);
		}
		return false;
	}

	public static void setScreenCaptureDisabled(Context context, boolean disabled) {
		log.debug("setScreenCaptureDisabled: " + disabled);

		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setScreenCaptureDisabled(deviceAdmin, disabled);
	}

	public static void setLockMessage(Context context, String message) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Lock screen text needs API 24; below that the message is dropped.
		if (Build.VERSION.SDK_INT >= 24) {
			dpm.setDeviceOwnerLockScreenInfo(deviceAdmin, message);
		}
	}

	public static void createAutomaticInstallPolicy(Context context) {
		// Replaces any current system update policy with automatic install.
		SystemUpdatePolicy policy = SystemUpdatePolicy.createAutomaticInstallPolicy();
		((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
				.setSystemUpdatePolicy(deviceAdmin, policy);
	}

	public static SystemUpdatePolicy getSystemUpdatePolicy(Context context) {
		return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getSystemUpdatePolicy();
	}

	/**
	 * Registers the given activity class in this package as the persistent handler for MAIN
	 * intents with the HOME and DEFAULT categories, making it the default launcher.
	 */
	public static void setDefaultLauncher(Context context, Class launcherClass) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		mDpm.addPersistentPreferredActivity(deviceAdmin, filter, new ComponentName(context, launcherClass));
	}

	/**
	 * Failures are logged rather than thrown. When the check passes,
	 * ProcessTools.setDeviceOwnerSecondary is called.
	 */
	public static void checkIsDeviceOwnerAndSet(Context context) {
		try {
			boolean isDO = isDeviceOwner(context);
			log.debug("is device owner: " + isDO);
			if (isDO) {
				ProcessTools.setDeviceOwnerSecondary(context);
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	public static void enableManagedConfigurations(Context context, ComponentName admin) {
		iafwHelper.enableManagedConfigurations(context, admin);
	}

	/**
	 * Runs only when deviceAdminCompName is set and this app owns the device with that component;
	 * the check also sets deviceAdmin as a side effect.
	 */
	public static void onSetDeviceOwner(Context context) {
		if (StringUtils.isNotEmpty(deviceAdminCompName) && isDeviceOwner(context, deviceAdminCompName)) {
			try {
				String currentAuthority = getApplicationRestrictionsManagingPackage(context, deviceAdmin);
				// An existing managing package is kept; only an empty or null one is replaced by
				// the fixed package name below.
				if (StringUtils.isEmpty(currentAuthority)) {
					setApplicationRestrictionsManagingPackage(context, deviceAdmin, "com.android.vending");
				}
			} catch (PackageManager.NameNotFoundException e) {
				log.error("", e);
			}
			// A separate try block lets managed configurations be enabled even when the
			// managing-package step failed.
			try {
				iafwHelper.enableManagedConfigurations(context, deviceAdmin);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	/**
	 * Per-session record shared by the installing thread and mInstallReceiver. It holds the file
	 * to delete, whether to delete it, the extras for the result broadcast, and, for synchronous
	 * installs, the event and the result code.
	 */
	static class InstallSessionData {
		String filePath;
		Boolean isDelete;
		/**
		 * Set only by installPackageSync; when it is present, the receiver hands the result back
		 * instead of broadcasting it.
		 */
		ResetEvent resetEvent;
		private Bundle extras;
		/**
		 * Written by the receiver before it sets resetEvent, so the waiter reads it only after
		 * waking.
		 */
		public int result;

		public InstallSessionData(String filePath, Boolean isDelete, Bundle extras) {
			this.filePath = filePath;
			this.isDelete = isDelete;
			this.extras = extras;
		}
	}

	/**
	 * Installs synchronously. It builds the file list, writes a session, registers data that holds
	 * a ResetEvent, commits and waits up to one minute for mInstallReceiver. A timeout or any
	 * non-success status is thrown.
	 */
	public static void installPackageSync(Context context, String filePath, Bundle extras, boolean isDelete) throws Exception {
		// Marks the extras with not_reported; the extras must not be null.
		extras.putBoolean("not_reported", true);
		boolean isSplitApk = false;
		if (extras.containsKey("properties")) {
			Serializable prop = extras.getSerializable("properties");
			if (prop != null) {
				HashMap map = (HashMap) prop;
				if (map != null) {
					// Takes the split path only when the extras carry a properties map whose split
					// entry is true. For example {split=true} selects it, while a missing map or
					// key selects a single file.
					if (map.containsKey("split") && (Boolean) map.get("split")) {
						isSplitApk = true;
					}
				}
			}
		}
		PackageInstaller packageInstaller = null;
		File folder = null;
		int sessionId = -1;
		PackageInstaller.Session session;
		IntentSender intentSender;
		try {
			Collection<File> fileList = null;
			if (isSplitApk) {
				log.debug("installPackageSync split apk " + filePath);
				// Each extraction gets a fresh UUID folder under the pkg directory of the temp
				// folder, so parallel installs do not share files.
				String folderStr=UUID.randomUUID().toString();
				String folderPath = ProcessTools.getTempFolder(context) + "/pkg/" + folderStr;
				folder = new File(folderPath);
				if (OEMHelper.get().isExtractSplitApk()) {
					folder.mkdirs();
					ZipToolsCommon.UnZip(filePath, folderPath);
					log.debug("installPackageSync split apk extracted " + folderPath);
				} else {
					// Without extraction, filePath itself is taken as a directory that already
					// holds the APK files.
					folder = new File(filePath);
				}
				// Lists only the top level of the folder and takes every file regardless of
				// extension.
				fileList = FileUtils.listFiles(folder, null, false);
			} else {
				fileList = new ArrayList<>();
				fileList.add(new File(filePath));
			}
			packageInstaller = context.getPackageManager().getPackageInstaller();
			PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
			sessionId = packageInstaller.createSession(params);
			session = packageInstaller.openSession(sessionId);
			try {
				for (File file : fileList) {
					// Writes each file under its own name and declares its real length.
					writeToSession(session, file.getName(), new FileInputStream(file), file.length());
				}
			} catch (IOException e) {
				session.abandon();
				throw e;
			}
			intentSender = createIntentSender(context, sessionId);
		} finally {
			// Only an extracted folder is deleted, and the finally block removes it on failure
			// too; a directory supplied by the caller is left alone.
			if (isSplitApk && OEMHelper.get().isExtractSplitApk()) {
				FileUtils.deleteDirectory(folder);
				log.debug("installPackageSync split apk deleted " + folder.getAbsolutePath());
			}
		}
		if (sessionId != -1) {
			// The event starts unset, so waitOne blocks until the receiver sets it or the timeout
			// passes.
			ResetEvent continueEvent = new ResetEvent(false);
			InstallSessionData sessionData = new InstallSessionData(filePath, isDelete, extras);
			sessionData.resetEvent = continueEvent;
			sessionDataConcurrentHashMap.put(sessionId, sessionData);
			// Committed only once the session's data is registered, so an early result is not lost.
			session.commit(intentSender);
			// Waits 1*60*1000 = 60000 ms.
			if (continueEvent.waitOne(1 * 60 * 1000)) {
				// Zero is PackageInstaller.STATUS_SUCCESS. Any other status is turned into a
				// message by the installer helper and thrown.
				if (sessionData.result != 0) {
					log.error("installPackageSync failed " + sessionData.result);
					String errMsg = org.bellalia.common.tools.android.PackageInstaller.installFailedErrorMsgTranslate(sessionData.result);
					throw new Exception(errMsg);
				}
				log.debug("installPackageSync done " + sessionData.result);
			} else {
				log.error("installPackageSync timeout");
				throw new Exception("install package failed");
			}
		}

	}

	/**
	 * Handles the result of every install session committed here. Results for registered sessions
	 * go either to a waiting synchronous caller or into a device_owner_install_result broadcast.
	 */
	private static BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_INSTALL_COMPLETE.equals(intent.getAction())) {
				// A missing status is read as STATUS_FAILURE and a missing session id as -1.
				int result = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
				String packageName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
				Integer sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
				log.debug("PackageInstallerCallback: result=" + result + " packageName=" + packageName);
				InstallSessionData sessionData = sessionDataConcurrentHashMap.get(sessionId);
				// ignore results for sessions that were never registered here
				if (sessionData == null) {
					log.error("no install session data for session " + sessionId);
					return;
				}
				// The source file is deleted before the result is handed on, whatever the status;
				// errors are only logged.
				if (sessionData.isDelete) {
					try {
						ProcessTools.deleteFileNoRoot(context, sessionData.filePath);
					} catch (Exception e) {
						log.error("", e);
					}
				}
				// Stores the result before setting the event, so the woken installPackageSync sees
				// the code.
				if (sessionData.resetEvent != null) {
					sessionData.result = result;
					sessionData.resetEvent.set();
				} else {
					// Asynchronous installs get a new broadcast with the original extras plus a
					// result key.
					Intent mIntent = new Intent("device_owner_install_result");
					if (sessionData.extras != null)
						mIntent.putExtras(sessionData.extras);
					mIntent.putExtra("result", result);
					// Only receivers holding the INTERNET permission get this broadcast.
					context.sendBroadcast(mIntent, Manifest.permission.INTERNET);
					if (result == PackageInstaller.STATUS_SUCCESS) {
						log.debug("install success");
					} else {
						if (sessionData != null && sessionData.extras != null) {
							// A failed install whose extras contain isscmanager clears
							// SCManagerHelper.detectAndInstallSCManagerInProgress.
							if (sessionData.extras.containsKey("isscmanager")) {
								log.debug("scmanager install failed");
								SCManagerHelper.detectAndInstallSCManagerInProgress = false;
							}
						}
						log.error("install failed: " + result);
					}
				}
			}
		}
	};

	public static void reboot() {
		// Uses the static manager, so an ownership check must have run first.
		mDpm.reboot(deviceAdmin);
	}

	/**
	 * Returns -1 below API 24 and throws UnsupportedOperationException for API 24 to 28. On API 29
	 * and up it returns the manager's result code.
	 */
	public static int setGlobalPrivateDnsModeSpecifiedHost(Context context, String host) {
		DevicePolicyManager mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		if (Build.VERSION.SDK_INT >= 24) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				int result = mDpm.setGlobalPrivateDnsModeSpecifiedHost(deviceAdmin, host);
				log.debug("setGlobalPrivateDnsModeSpecifiedHost result: " + result);
				return result;
			} else {
				log.error("setGlobalPrivateDnsModeSpecifiedHost requires android 10+");
				throw new UnsupportedOperationException("setGlobalPrivateDnsModeSpecifiedHost requires android 10+");
			}
		} else
			return -1;
	}

	/**
	 * Sets the device system clock to the given local date and time on API 28+.
	 * The month is zero-based as in Calendar; the local time is converted to
	 * epoch millis using the device's default timezone.
	 */
	public static boolean setDateTime(int day, int month, int year, int hour, int minute, int second) {
		if (Build.VERSION.SDK_INT >= 28) {
			// The calendar starts at the current time. Every field down to seconds is overwritten
			// and milliseconds are zeroed, so no part of the current instant carries into the
			// result.
			Calendar c = Calendar.getInstance();
			c.set(year, month, day, hour, minute, second);
			c.set(Calendar.MILLISECOND, 0);
			// Returns the manager's result; below API 28 the method returns false.
			return mDpm.setTime(deviceAdmin, c.getTimeInMillis());
		}
		return false;
	}

	/** Sets the device timezone. Requires API 28+. */
	public static boolean setTimeZone(String timeZone) {
		if (Build.VERSION.SDK_INT >= 28) {
			// Passes the manager's result straight back.
			return mDpm.setTimeZone(deviceAdmin, timeZone);
		}
		return false;
	}

	/** Enables / disables automatic network-time sync. On API 30+ uses
	 * setAutoTimeEnabled; older builds fall back to the global
	 * setting android.provider.Settings.Global.AUTO_TIME (values "0"/"1"). */
	public static boolean setAutoTime(boolean autoTime) {
		if (Build.VERSION.SDK_INT >= 30) {
			// Both paths report true, because neither manager call here returns a result.
			mDpm.setAutoTimeEnabled(deviceAdmin, autoTime);
			return true;
		}
		mDpm.setGlobalSetting(deviceAdmin, Settings.Global.AUTO_TIME, autoTime ? "1" : "0");
		return true;
	}

	/** Sets the 12/24-hour clock format; the value is passed straight
	 * through to Settings.System.TIME_12_24. */
	public static boolean setTimeFormat(String fmt) {
		if (Build.VERSION.SDK_INT < 28)
			return false;
		// fmt is not checked; any string is written as the setting value.
		mDpm.setSystemSetting(deviceAdmin, Settings.System.TIME_12_24, fmt);
		return true;
	}

	/**
	 * Removes the given account through AccountManager.
	 * Throws if the removal is not confirmed.
	 */
	public static void removeAccount(Context context, Account account) throws Exception {
		AccountManager am = AccountManager.get(context);
		// getResult blocks the calling thread until the removal finishes; the null arguments mean
		// no activity, no callback and no handler.
		Bundle result = am.removeAccount(account, null, null, null).getResult();
		// A null bundle, or a missing or false boolean result, counts as failure.
		if (result == null || !result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
			throw new Exception("failed remove account");
		}
		log.debug("removeAccount success: {}", account.name);
	}

	/**
	 * Sets a global setting through the device-owner DevicePolicyManager; does
	 * nothing if the DevicePolicyManager has not been initialised yet.
	 */
	public static void setGlobalSetting(String key, String value) {
		if (mDpm == null) {
			log.error("setGlobalSetting: mDpm not initialized");
			return;
		}
		// deviceAdmin itself is not checked and is passed on as it is.
		mDpm.setGlobalSetting(deviceAdmin, key, value);
	}

}
