package com.android.bthsrv.services;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;

import com.android.bthsrv.DeviceAdminManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.atv.ATVManager;
import com.android.bthsrv.security.SirenGeofenceManager;
import com.android.bthsrv.ui.AdvancedMessagingActivity;
import com.android.bthsrv.ui.AdvancedMessagingOverlay;
import com.android.bthsrv.ui.AdvancedMessagingWebviewActivity;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.entities.RemoteExecItem;
import com.belrorel.entities.commands.CommandAdvancedMessaging;
import com.belrorel.entities.commands.CommandBroadcast;
import com.belrorel.entities.commands.CommandCec;
import com.belrorel.entities.commands.CommandChangeDeviceName;
import com.belrorel.entities.commands.CommandClearPackageData;
import com.belrorel.entities.commands.CommandCloseAllApps;
import com.belrorel.entities.commands.CommandClosePackages;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.commands.CommandHide;
import com.belrorel.entities.commands.CommandHideAppIcon;
import com.belrorel.entities.commands.CommandLock;
import com.belrorel.entities.commands.CommandPopupMessage;
import com.belrorel.entities.commands.CommandRemoteExec;
import com.belrorel.entities.commands.CommandRestartDevice;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.entities.commands.CommandSetPassword;
import com.belrorel.entities.commands.CommandShutdownDevice;
import com.belrorel.entities.commands.CommandToggleSuspendDevice;
import com.belrorel.entities.commands.CommandWakeUpDevice;
import com.belrorel.entities.commands.CommandWifiConnect;
import com.belrorel.entities.commands.CommandWipeData;
import com.belrorel.entities.commands.CommandWOL;
import com.belrorel.entities.commands.CommandRemoveAccount;
import com.belrorel.entities.commands.CommandSiren;
import com.belrorel.entities.commands.CommandResyncAppUsage;
import com.belrorel.entities.commands.CommandGetAppUsageAtDateRange;
import com.belrorel.entities.commands.WipeCommand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oemsrc.OEMManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.DevicePolicyManagerAdapter;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.MagicPacket;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.cec.CecTools;

/**
 * The general device commands: lock, wipe, password, messages, power (restart, shutdown, wake,
 * suspend), broadcasts, CEC, device name, closing apps, clearing app data, hiding the agent or
 * an app, prefs, Wi-Fi and remote execution; wake-on-LAN, account removal, the siren and the app-usage
 * uploads.
 */
public class GeneralCommandsManager extends CommandHandlerBase {
	static Logger log = LoggerFactory.getLogger(GeneralCommandsManager.class);

	static final long BROADCAST_RESPONSE_TIMEOUT_MS = 60000;

	private static final List<Class<? extends CommandData>> COMMANDS = Arrays.asList(CommandLock.class, WipeCommand.class,
			CommandWipeData.class, CommandSetPassword.class, CommandPopupMessage.class, CommandAdvancedMessaging.class,
			CommandRestartDevice.class, CommandShutdownDevice.class, CommandWakeUpDevice.class, CommandToggleSuspendDevice.class,
			CommandBroadcast.class, CommandCec.class, CommandChangeDeviceName.class, CommandCloseAllApps.class,
			CommandClosePackages.class, CommandClearPackageData.class, CommandHide.class, CommandHideAppIcon.class,
			CommandSendPref.class, CommandWifiConnect.class, CommandRemoteExec.class, CommandWOL.class, CommandRemoveAccount.class,
			CommandSiren.class, CommandResyncAppUsage.class, CommandGetAppUsageAtDateRange.class);

	/** Broadcast commands waiting for their receiver's answer, by device command id. */
	private final ConcurrentHashMap<String, CommandAndDeviceCommandId> pendingBroadcasts = new ConcurrentHashMap<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static GeneralCommandsManager get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final GeneralCommandsManager INSTANCE = new GeneralCommandsManager();
	}

	private GeneralCommandsManager() {
	}

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommand) {
		CommandData data = commandAndDeviceCommand.getCommand().getCommandData();
		return data != null && COMMANDS.contains(data.getClass());
	}

	private static boolean isDeviceOwner() {
		return ProcessTools.isDeviceOwner() || ProcessTools.deviceOwnerSecondary;
	}

	/**
	 * Returns true when the status is reported later (or was already reported).
	 */
	@Override
	public boolean processCommand(CommandAndDeviceCommandId cadid) throws Exception {
		Context ctx = Manager.get().appContext;
		CommandData data = cadid.getCommand().getCommandData();
		if (data instanceof CommandLock) {
			handleLock(ctx, (CommandLock) data);
		} else if (data instanceof WipeCommand || data instanceof CommandWipeData) {
			return handleWipe(ctx, cadid);
		} else if (data instanceof CommandSetPassword) {
			DeviceAdminManager.get().deviceResetPassword(((CommandSetPassword) data).getPassword(), ctx);
		} else if (data instanceof CommandPopupMessage) {
			return handlePopupMessage(ctx, cadid, (CommandPopupMessage) data);
		} else if (data instanceof CommandAdvancedMessaging) {
			return handleAdvancedMessaging(ctx, cadid, ((CommandAdvancedMessaging) data).getAdvancedMessagingItem());
		} else if (data instanceof CommandRestartDevice) {
			return handleRestart(cadid);
		} else if (data instanceof CommandShutdownDevice) {
			requirePower();
			commandsManagerBase.reportSuccess(cadid);
			runDelayed(() -> {
				if (OEMManager.get().shutdown())
					return;
				if (ProcessTools.system)
					SCManagerClient.get().shutdown();
				else
					KnoxManager.get().shutdown();
			});
			return true;
		} else if (data instanceof CommandWakeUpDevice) {
			PowerManager.WakeLock wakeLock = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "mdm:wakeup");
			wakeLock.acquire(5000);
		} else if (data instanceof CommandToggleSuspendDevice) {
			if (!ProcessTools.system)
				throw new Exception("Suspend requires system privileges");
			SCManagerClient.get().runProcessASync(new String[]{"input", "keyevent", "KEYCODE_POWER"});
		} else if (data instanceof CommandBroadcast) {
			return handleBroadcast(ctx, cadid, (CommandBroadcast) data);
		} else if (data instanceof CommandCec) {
			handleCec(ctx, ((CommandCec) data).getCommand());
		} else if (data instanceof CommandChangeDeviceName) {
			String name = ((CommandChangeDeviceName) data).getDeviceName();
			if (!OEMManager.get().setDeviceName(name, null)) {
				if (!ProcessTools.system)
					throw new Exception("Changing the device name requires system privileges");
				SCManagerClient.get().settingsOp("put", CommandChangeDeviceName.DEFAULT_SETTINGS_TYPE, CommandChangeDeviceName.DEFAULT_SETTINGS_KEY, name);
			}
		} else if (data instanceof CommandCloseAllApps) {
			List<android.app.ActivityManager.RunningAppProcessInfo> processes = ProcessTools.system ? SCManagerClient.get().getRunningAppProcesses()
					: ((android.app.ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
			for (android.app.ActivityManager.RunningAppProcessInfo process : processes) {
				if (process.uid >= android.os.Process.FIRST_APPLICATION_UID && process.pkgList != null) {
					for (String pkg : process.pkgList) {
						if (!StringUtils.equals(pkg, ctx.getPackageName()))
							PackageTools.stop(ctx, pkg);
					}
				}
			}
		} else if (data instanceof CommandClosePackages) {
			for (String pkg : ((CommandClosePackages) data).getPackageNames())
				PackageTools.stop(ctx, pkg);
		} else if (data instanceof CommandClearPackageData) {
			String pkg = ((CommandClearPackageData) data).getPackageName();
			if (ProcessTools.system)
				SCManagerClient.get().pmClear(pkg);
			else if (!DeviceAdminTools.clearApplicationUserData(ctx, pkg))
				throw new Exception("Failed to clear the data of " + pkg);
		} else if (data instanceof CommandHide) {
			if (((CommandHide) data).isHide())
				Manager.get().hide();
			else
				Manager.get().show();
		} else if (data instanceof CommandHideAppIcon) {
			handleHideApp(((CommandHideAppIcon) data).getPackageName(), ((CommandHideAppIcon) data).isHide());
		} else if (data instanceof CommandSendPref) {
			Manager.get().handleDefPrefs(((CommandSendPref) data).getPrefsMap());
		} else if (data instanceof CommandWifiConnect) {
			CommandWifiConnect wifi = (CommandWifiConnect) data;
			HashMap<String, Object> settings = new HashMap<>();
			settings.put("autoJoin", true);
			NetworkTools.addWifi(ctx, wifi.getNetworkSSID(), wifi.getNetworkPass(), settings);
		} else if (data instanceof CommandRemoteExec) {
			return handleRemoteExec(cadid, ((CommandRemoteExec) data).getRemoteExecItem());
		} else if (data instanceof CommandWOL) {
			CommandWOL wol = (CommandWOL) data;
			MagicPacket.send(wol.getMac(), StringUtils.defaultIfEmpty(wol.getBroadcast(), MagicPacket.BROADCAST),
					wol.getPort() == null ? MagicPacket.PORT : wol.getPort());
		} else if (data instanceof CommandRemoveAccount) {
			CommandRemoveAccount account = (CommandRemoveAccount) data;
			DeviceAdminTools.removeAccount(ctx, new Account(account.getAccountName(), account.getAccountType()));
		} else if (data instanceof CommandSiren) {
			SirenGeofenceManager.get().triggerStage2ForTest();
		} else if (data instanceof CommandResyncAppUsage) {
			Manager.get().getAppUsageManager().resyncall();
		} else if (data instanceof CommandGetAppUsageAtDateRange) {
			Manager.get().getAppUsageManager().sendAppUsageToServer();
		}
		return false;
	}

	private void handleLock(Context ctx, CommandLock lock) throws Exception {
		if (ATVManager.get().isATV(ctx) && !ProcessTools.system && !ProcessTools.deviceOwner) {
			ATVManager.get().handleLockCommand(lock);
		} else if (lock.isLock()) {
			if (!OEMManager.get().handleLock(true))
				DeviceAdminManager.get().lockScreen(ctx, lock.getLock_message());
		} else if (!OEMManager.get().handleLock(false)) {
			DeviceAdminManager.get().doResetPassword(ctx);
		}
	}

	// The status is sent before the device is wiped.
	private boolean handleWipe(Context ctx, CommandAndDeviceCommandId cadid) throws Exception {
		if (OEMManager.get().handleWipe(cadid))
			return false;
		if (DeviceAdminManager.get().isAdmin(ctx)) {
			commandsManagerBase.reportSuccess(cadid);
			DeviceAdminManager.get().doWipe();
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ProcessTools.system) {
			commandsManagerBase.reportSuccess(cadid);
			Intent intent = new Intent("android.intent.action.FACTORY_RESET");
			intent.setPackage("android");
			intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
			SCManagerClient.get().sendBroadcast(intent);
			return true;
		}
		throw new Exception("Not device admin");
	}

	private boolean handlePopupMessage(Context ctx, CommandAndDeviceCommandId cadid, CommandPopupMessage popup) throws Exception {
		if (!Settings.canDrawOverlays(ctx)) {
			AdvancedMessagingItem item = new AdvancedMessagingItem();
			item.setRepositoryItemName(popup.getTitle());
			item.setBodyText(popup.getMessage());
			startMessageActivity(ctx, AdvancedMessagingActivity.class, item);
			return false;
		}
		mainHandler.post(() -> {
			try {
				AlertDialog dialog = new AlertDialog.Builder(ctx).setTitle(popup.getTitle()).setMessage(popup.getMessage())
						.setPositiveButton(android.R.string.ok, (d, which) -> {
							d.dismiss();
							if (popup.isReportResult())
								Manager.get().threadExecutor.execute(() -> commandsManagerBase.reportSuccess(cadid, "Message confirmed"));
						}).create();
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				dialog.show();
			} catch (Exception e) {
				log.error("", e);
				if (popup.isReportResult())
					Manager.get().threadExecutor.execute(() -> commandsManagerBase.reportFailure(cadid, e));
			}
		});
		return popup.isReportResult();
	}

	/**
	 * Full-screen messages go to the overlay when it may be used (the overlay confirms the status
	 * through AdvancedMessageStatusTracker); web and embedded messages, and the fallback, open the
	 * message activities.
	 */
	private boolean handleAdvancedMessaging(Context ctx, CommandAndDeviceCommandId cadid, AdvancedMessagingItem item) throws Exception {
		boolean web = StringUtils.equalsIgnoreCase(item.getAdvMsgType(), "webUrl") || StringUtils.isNotEmpty(item.getEmbedType());
		if (!web && AdvancedMessagingOverlay.isOverlayPrefEnabled() && AdvancedMessagingOverlay.canShowOverlay(ctx)) {
			String key = AdvancedMessageStatusTracker.get().track(cadid);
			if (AdvancedMessagingOverlay.get().show(item, key))
				return true;
			AdvancedMessageStatusTracker.get().untrack(key);
		}
		startMessageActivity(ctx, web ? AdvancedMessagingWebviewActivity.class : AdvancedMessagingActivity.class, item);
		return false;
	}

	private void startMessageActivity(Context ctx, Class<?> activity, AdvancedMessagingItem item) throws Exception {
		Bundle extras = new Bundle();
		extras.putString("advancedMessagingItem", JsonTools.get().ObjToString(item));
		ActivityTools.startActivityFromService(ctx, activity, extras, false);
	}

	private static void requirePower() throws Exception {
		if (!ProcessTools.system && !ProcessTools.knox)
			throw new Exception("System privileges are required");
	}

	/**
	 * In a workflow the step is run again after the reboot with sub step 1, which ends it.
	 */
	private boolean handleRestart(CommandAndDeviceCommandId cadid) throws Exception {
		boolean workflow = WorkflowCommandHandler.get().isWorkflow(cadid);
		if (workflow && cadid.getWorkflowSubStep() == 1)
			return false;
		if (!ProcessTools.system && !ProcessTools.knox && !isDeviceOwner())
			throw new Exception("System privileges are required");
		if (workflow)
			CommandsManager.get().onPreReboot(cadid);
		else
			commandsManagerBase.reportSuccess(cadid);
		runDelayed(() -> {
			if (OEMManager.get().handleReboot(cadid))
				return;
			if (ProcessTools.system)
				SCManagerClient.get().reboot();
			else if (ProcessTools.knox)
				KnoxManager.get().reboot("MDM command");
			else
				DeviceAdminTools.reboot();
		});
		return true;
	}

	// Power actions wait a little so the command status goes out first.
	private void runDelayed(Runnable action) {
		new Thread(() -> {
			try {
				Thread.sleep(3000);
				action.run();
			} catch (Exception e) {
				log.error("", e);
			}
		}, "power command").start();
	}

	private boolean handleBroadcast(Context ctx, CommandAndDeviceCommandId cadid, CommandBroadcast broadcast) {
		Intent intent = new Intent(broadcast.getIntentAction());
		if (StringUtils.isNotEmpty(broadcast.getPackageName()))
			intent.setPackage(broadcast.getPackageName());
		if (StringUtils.isNotEmpty(broadcast.getComponentName()))
			intent.setComponent(new ComponentName(broadcast.getPackageName(), broadcast.getComponentName()));
		if (broadcast.getIntentExtras() != null)
			broadcast.getIntentExtras().forEach((key, value) -> {
				if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
				else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
				else if (value instanceof Long) intent.putExtra(key, (Long) value);
				else if (value instanceof Double) intent.putExtra(key, (Double) value);
				else if (value != null) intent.putExtra(key, String.valueOf(value));
			});
		intent.putExtra("commandId", cadid.getDeviceCommandID());
		intent.putExtra("waitForResponse", broadcast.isWaitForResponse());
		if (broadcast.isWaitForResponse()) {
			pendingBroadcasts.put(cadid.getDeviceCommandID(), cadid);
			Intent timeout = new Intent().putExtra("commandId", cadid.getDeviceCommandID());
			mainHandler.postDelayed(() -> commandBroadcastReceiverHandler(ctx, timeout, true), BROADCAST_RESPONSE_TIMEOUT_MS);
		}
		ctx.sendBroadcast(intent, StringUtils.trimToNull(broadcast.getDeclaredPermission()));
		return broadcast.isWaitForResponse();
	}

	/**
	 * The answer of a broadcast receiver (extras commandId, status "success"/"failure", reason,
	 * result), or the timeout when none came.
	 */
	public static void commandBroadcastReceiverHandler(Context context, Intent intent, boolean timeout) {
		CommandAndDeviceCommandId cadid = get().pendingBroadcasts.remove(StringUtils.defaultString(intent.getStringExtra("commandId")));
		if (cadid == null) {
			log.debug("no broadcast command waits for " + intent.getStringExtra("commandId"));
			return;
		}
		Manager.get().threadExecutor.execute(() -> {
			if (timeout)
				CommandsManager.get().reportFailure(cadid, new Exception("No response from the broadcast receiver"));
			else if (StringUtils.equalsIgnoreCase(intent.getStringExtra("status"), "failure"))
				CommandsManager.get().reportFailure(cadid, new Exception(intent.getStringExtra("reason")));
			else
				CommandsManager.get().reportSuccess(cadid, StringUtils.defaultString(intent.getStringExtra("result")));
		});
	}

	private void handleCec(Context ctx, String command) throws Exception {
		boolean oem = OEMManager.get().isUseOemCEC();
		CecTools cec = oem ? null : CecTools.get(ctx);
		switch (command) {
			case CommandCec.CEC_COMMAND_ENABLE_HDMI_CEC_SETTINGS:
			case CommandCec.CEC_COMMAND_DISABLE_HDMI_CEC_SETTINGS:
				boolean enable = CommandCec.CEC_COMMAND_ENABLE_HDMI_CEC_SETTINGS.equals(command);
				if (oem)
					OEMManager.get().setHdmiCecEnabled(enable);
				else
					cec.setHdmiCecEnabled(enable ? CecTools.HDMI_CEC_CONTROL_ENABLED : CecTools.HDMI_CEC_CONTROL_DISABLED);
				break;
			case CommandCec.CEC_COMMAND_STANDBY:
				if (oem) OEMManager.get().sendCecStandby(); else cec.sendStandby();
				break;
			case CommandCec.CEC_COMMAND_POWER_OFF:
				if (oem) OEMManager.get().sendCecPowerOff(); else cec.powerOffDevice();
				break;
			case CommandCec.CEC_COMMAND_POWER_ON:
				if (oem) OEMManager.get().sendCecPowerOn(); else cec.powerOnDevice();
				break;
			case CommandCec.CEC_COMMAND_ONE_TOUCH_PLAY:
				if (oem) OEMManager.get().sendCecOneTouchPlay(); else cec.oneTouchPlay();
				break;
			default:
				throw new Exception("Unknown CEC command " + command);
		}
	}

	private void handleHideApp(String packageName, boolean hide) throws Exception {
		if (isDeviceOwner()) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("packageName", packageName);
			params.put("hidden", hide);
			ArrayList<Exception> errors = new ArrayList<>();
			DevicePolicyManagerAdapter.applyDevicePolicySetting("setApplicationHidden", params, errors);
			if (!errors.isEmpty())
				throw errors.get(0);
		} else if (ProcessTools.system) {
			ProcessTools.hidePackage(packageName, hide);
		} else {
			throw new Exception("Hiding an app requires device owner or system privileges");
		}
	}

	/**
	 * Runs the item's command (or script); AUTHORITY_SYSTEM runs it through SCManager. The note
	 * carries the output when it is collected.
	 */
	private boolean handleRemoteExec(CommandAndDeviceCommandId cadid, RemoteExecItem item) throws Exception {
		List<String> cmd = new ArrayList<>();
		if (Boolean.TRUE.equals(item.getIsScript())) {
			cmd.addAll(Arrays.asList("sh", "-c", item.getCommand()));
		} else {
			cmd.add(item.getCommand());
			if (item.getArgs() != null)
				cmd.addAll(item.getArgs());
		}
		boolean wait = !Boolean.FALSE.equals(item.getWaitForExit());
		String output;
		if (StringUtils.equals(item.getAuthority(), RemoteExecItem.AUTHORITY_SYSTEM)) {
			if (!ProcessTools.system)
				throw new Exception("Running with high privileges requires system privileges");
			if (!wait) {
				SCManagerClient.get().runProcessASync(cmd.toArray(new String[0]));
				return false;
			}
			Map result = SCManagerClient.get().runProcessAndGetOutput(cmd.toArray(new String[0]), null);
			if (result == null || !result.containsKey("success"))
				throw new Exception(result == null ? "no result" : String.valueOf(result.get("error")));
			output = String.valueOf(result.get("success"));
		} else {
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			if (!wait)
				return false;
			output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
			int code = process.waitFor();
			int expected = item.getSuccessCode() == null ? 0 : item.getSuccessCode();
			if (code != expected)
				throw new Exception("Exit code " + code + ": " + StringUtils.left(output, 1000));
		}
		String note = Boolean.TRUE.equals(item.getCollectOutput())
				? StringUtils.left(output, item.getMaxOutSize() == null ? 10000 : item.getMaxOutSize()) : "";
		commandsManagerBase.reportSuccess(cadid, note);
		return true;
	}
}
