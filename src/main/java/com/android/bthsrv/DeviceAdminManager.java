/*
 * Carries out the agent's device-admin actions on DevicePolicyManager, always naming the admin
 * receiver component inside the agent's own package. init must run first: it sets the receiver
 * name used by DeviceAdminTools and initialises DevicePolicyManagerAdapter, which the
 * remote-settings path later uses. Lock, wipe and keyguard calls use Manager.appContext, while
 * isAdmin and the password calls take a context from the caller.
 */
package com.android.bthsrv;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;

import com.belrorel.entities.remotesettings.RemoteSettingsItemDeviceManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.DevicePolicyManagerAdapter;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * The agent's device-admin operations: lock, wipe, password, lock-screen message, keyguard and
 * the device-manager remote settings, through DevicePolicyManager and the project's admin tools.
 */
public class DeviceAdminManager {
	static Logger log = LoggerFactory.getLogger(DeviceAdminManager.class);

	static final String ADMIN_RECEIVER = "com.android.bthsrv.UscDeviceAdminReceiver";

	public static DeviceAdminManager get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final DeviceAdminManager INSTANCE = new DeviceAdminManager();
	}

	private DeviceAdminManager() {
	}

	/**
	 * Points the admin tools at the agent's admin receiver; as device owner this also registers
	 * the silent-install result receiver.
	 */
	public void init(Context context) {
		try {
			// Set before the device-owner check and the adapter init, because both work from this
			// name.
			DeviceAdminTools.deviceAdminCompName = ADMIN_RECEIVER;
			if (DeviceAdminTools.isDeviceOwner(context, ADMIN_RECEIVER))
				ProcessTools.setDeviceOwnerSecondary(context);
			DevicePolicyManagerAdapter.init(context, admin(context));
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private ComponentName admin(Context context) {
		return new ComponentName(context.getPackageName(), ADMIN_RECEIVER);
	}

	private DevicePolicyManager dpm(Context context) {
		return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
	}

	public boolean isAdmin(Context context) {
		return isAdmin(context, false);
	}

	/**
	 * With ownerOnly the agent must also be device owner.
	 */
	public boolean isAdmin(Context context, boolean ownerOnly) {
		DevicePolicyManager dpm = dpm(context);
		return dpm.isAdminActive(admin(context)) && (!ownerOnly || dpm.isDeviceOwnerApp(context.getPackageName()));
	}

	public void lockScreen(Context context, String message) throws Exception {
		// The message is applied only when non-empty, and setLockMessage does nothing below API
		// 24, so older devices lock without it.
		if (StringUtils.isNotEmpty(message))
			setLockMessage(context, message);
		dpm(context).lockNow();
	}

	public void setLockMessage(Context context, String message) throws RemoteException {
		if (Build.VERSION.SDK_INT >= 24)
			dpm(context).setDeviceOwnerLockScreenInfo(admin(context), message);
	}

	public void deviceResetPassword(String password, Context context) throws Exception {
		// An empty or null password clears the device password with no flags. A non-empty one adds
		// RESET_PASSWORD_REQUIRE_ENTRY. A false result from the tool becomes an exception for the
		// caller.
		int flags = StringUtils.isEmpty(password) ? 0 : DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY;
		if (!DeviceAdminTools.resetPassword(dpm(context), context, password == null ? "" : password, flags, ConfigManager.get().getID()))
			throw new Exception("Failed to set the device password");
	}

	/**
	 * Unlock: clears the device password.
	 */
	public void doResetPassword(Context context) throws Exception {
		deviceResetPassword("", context);
	}

	public void doWipe() {
		Context context = Manager.get().appContext;
		// From API 34 a device-owner agent calls wipeDevice; any other case goes through wipeData.
		if (Build.VERSION.SDK_INT >= 34 && dpm(context).isDeviceOwnerApp(context.getPackageName()))
			dpm(context).wipeDevice(0);
		else
			dpm(context).wipeData(0);
	}

	public void disableKeyguard(boolean disable) {
		Context context = Manager.get().appContext;
		// A false result is only logged; callers are not told that the keyguard state did not
		// change.
		if (!dpm(context).setKeyguardDisabled(admin(context), disable))
			log.warn("setKeyguardDisabled(" + disable + ") refused, a secure lock screen is set");
	}

	/**
	 * The item's fields are DevicePolicyManager settings by method name (as in
	 * device_owner_settings); they are applied on start.
	 */
	public void handleRemoteSettingsItemDeviceManager(RemoteSettingsItemDeviceManager item, ArrayList<Exception> exceptions, boolean isStart, boolean fromPolicy) {
		// Calls with isStart false return without doing anything. Failures are added to exceptions
		// rather than thrown, so the caller can gather the errors of several items.
		if (!isStart)
			return;
		try {
			if (!isAdmin(Manager.get().appContext)) {
				exceptions.add(new Exception("Device manager settings require device admin"));
				return;
			}
			// The item is turned into a map through JSON. The "@class" type marker is removed so
			// the adapter does not treat it as a setting name.
			HashMap<String, Object> settings = JsonTools.get().convertToObj(item, HashMap.class);
			settings.remove("@class");
			DevicePolicyManagerAdapter.processDevicePolicySettings(settings, exceptions);
		} catch (Exception e) {
			log.error("", e);
			exceptions.add(e);
		}
	}
}
