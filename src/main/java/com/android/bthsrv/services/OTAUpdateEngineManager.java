/*
 * Runs firmware OTA commands through an update engine reached via SCManagerClient, and tracks each
 * run across restarts with two preference keys holding the command as JSON. processCommand marks
 * the command PROGRESS, checks requirements and starts the engine with a shared callback stub. The
 * stub saves the command under the in-progress key on its first status update, sends throttled
 * progress steps, and on completion either stores it under the pending key together with the
 * pre-update version or reports failure. When managers become ready, init resumes or fails an
 * in-progress run, then verifies a pending one by comparing installed and saved versions.
 */
package com.android.bthsrv.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.bellalia.scmanager.IUpdateEngineRemoteServiceCallback;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.commands.CommandOTAUpdateEngine;
import com.belrorel.entities.ota.OTAUpdateEngineItem;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UpdateEngineHelper;

/**
 * Singleton command handler; isMyCommand claims every command whose data is a
 * CommandOTAUpdateEngine, and one field holds the command being tracked, so a single update is
 * followed at a time.
 */
public class OTAUpdateEngineManager extends CommandHandlerBase {

	/**
	 * Key for a command whose payload was applied with error code 0; init reads it once, removes
	 * it, and then checks whether the installed version changed.
	 */
	public static final String PENDING_UPDATEENGINE_UPDATE = "pending_updateengine_update";
	/**
	 * Key for a command while the engine is working on it; it is written on the first status
	 * callback and removed on status 6, on completion, or on a start error, so an entry surviving
	 * a restart means the run was cut off.
	 */
	public static final String IN_PROGRESS_UPDATEENGINE_UPDATE = "in_progress_updateengine_update";
	static Logger log = LoggerFactory.getLogger(OTAUpdateEngineManager.class);
	/**
	 * Set before starting or resuming, and read by the callback stub for every step and report it
	 * sends.
	 */
	private CommandAndDeviceCommandId currentCommandAndDeviceCommandId;
	/**
	 * Built lazily once and reused for both starting and resuming.
	 */
	IUpdateEngineRemoteServiceCallback.Stub updateEngineRemoteServiceCallback;
	/**
	 * Makes the in-progress key be written once per run; cleared every time that key is removed so
	 * the next run writes it again.
	 */
	private boolean inProgressAlreadySet = false;
	/**
	 * Notified with the current command just before a scheduled reboot after status 6 when the
	 * item asks for a reboot.
	 */
	public UscObservable onPreRebootAfterSuccessObservable = new UscObservable();

	// PUBLIC
	public static OTAUpdateEngineManager get() {
		// The nested Holder class is initialized on first call, which the JVM does once and
		// thread-safely.
		return Holder.INSTANCE;
	}

	OTAUpdateEngineManager() {
	}

	public static class Holder {
		static final OTAUpdateEngineManager INSTANCE = new OTAUpdateEngineManager();
	}

	@Override
	public void init(ManagerBase m) {
		super.init(m);

		// Restart recovery runs inside this observer, so it happens each time the managers-ready
		// observable notifies.
		Manager.get().managersReadyObservable.addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				try {
					String in_progress_updateengine_update = ConfigManager.get()
							.getString(IN_PROGRESS_UPDATEENGINE_UPDATE, StringUtils.EMPTY);
					if (StringUtils.isNotEmpty(in_progress_updateengine_update)) {
						try {
							if(updateEngineRemoteServiceCallback == null){
								createUpdateEngineRemoteServiceCallback();
							}
							boolean resumeInProgress=false;
							// Resuming needs an SCManager version above this threshold; otherwise
							// resumeInProgress stays false and the command is reported as
							// interrupted.
							if(SCManagerClient.get().getSCManagerVersion(Manager.get().appContext) > 121100975){
								CommandAndDeviceCommandId cmdId = 
										JsonTools.get().StrToObj(in_progress_updateengine_update, CommandAndDeviceCommandId.class);
								currentCommandAndDeviceCommandId = cmdId;
								Bundle res = SCManagerClient.get().resumeOTAUpdateEngine(updateEngineRemoteServiceCallback);
								resumeInProgress = res.getBoolean("inProgress");
							}
							else{
								log.warn("SCManager version is lower than 121100975; can't resume OTA update!");
							}
							
							// When the engine is not still running the update, the entry is
							// dropped and the command failed; the return skips the pending check.
							// If anything above throws, it is only logged, the key stays, and the
							// pending check still runs.
							if (!resumeInProgress) {
								ConfigManager.get().remove(IN_PROGRESS_UPDATEENGINE_UPDATE);
								currentCommandAndDeviceCommandId = null;
								handlePendingUpdateInterrupted(in_progress_updateengine_update);
								return;
							}
						} catch (Exception e) {
							log.error(StringUtils.EMPTY, e);
						}
					}
					String pending_updateengine_update = ConfigManager.get().getString(PENDING_UPDATEENGINE_UPDATE,
							StringUtils.EMPTY);
					log.debug("init PENDING_UPDATEENGINE_UPDATE: " + pending_updateengine_update);
					// Removed before handling, so a pending entry is checked only once even if
					// handling throws.
					ConfigManager.get().remove(PENDING_UPDATEENGINE_UPDATE);
					if (StringUtils.isNotEmpty(pending_updateengine_update)) {
						try {
							handlePendingUpdateEngineUpdate(pending_updateengine_update);
						} catch (Exception e) {
							log.error(StringUtils.EMPTY, e);
						}
					}
				} catch (Exception e) {
					log.error(StringUtils.EMPTY, e);
				}
			}
		});
	}
	/**
	 * Takes the saved JSON of a CommandAndDeviceCommandId and reports it as failed with a fixed
	 * interruption message.
	 */
	public void handlePendingUpdateInterrupted(String pending_updateengine_update) throws Exception {
		log.debug("handlePendingUpdateEngineUpdate: " + pending_updateengine_update);

		CommandAndDeviceCommandId cmdId = JsonTools.get()
				.StrToObj(pending_updateengine_update, CommandAndDeviceCommandId.class);
		CommandsManager.get().reportFailure(cmdId, new Exception("Interrupted by the user!"));
	}

	/**
	 * Decides success by comparing the installed version with the saved version_before_update,
	 * ignoring case. Example: saved "1.0" and now "1.1" reports "Firmware updated to version 1.1";
	 * still "1.0" reports failure.
	 */
	public void handlePendingUpdateEngineUpdate(String pending_updateengine_update) throws Exception {
		log.debug("handlePendingUpdateEngineUpdate: " + pending_updateengine_update);

		CommandAndDeviceCommandId cmdId = JsonTools.get()
				.StrToObj(pending_updateengine_update, CommandAndDeviceCommandId.class);
		CommandOTAUpdateEngine cmd = (CommandOTAUpdateEngine) cmdId.getCommand().getCommandData();
		String currentVersion = StringUtils.EMPTY;
		String versionBeforeUpdate = StringUtils.EMPTY;
		try {
			try {
				currentVersion = getCurrentVersion();
				log.debug("currentVersion = " + currentVersion);
			} catch (RemoteException e) {
				log.error("failed to get installed firmware version");
			}
			
			if (cmd.getProps() != null && cmd.getProps().containsKey("version_before_update")) {
				versionBeforeUpdate = (String) cmd.getProps().get("version_before_update");
				log.debug("versionBeforeUpdate = " + versionBeforeUpdate);
			}
			
			// getCurrentVersion yields an empty string when the version can't be read; with no
			// saved prop both sides are empty and the update counts as failed.
			if(StringUtils.equalsIgnoreCase(currentVersion, versionBeforeUpdate)) {
				throw new Exception("Firmware update failed; current version = " + currentVersion + "; versionBeforeUpdate = " + versionBeforeUpdate);
			}
			
			log.debug("reportSuccess Firmware updated to version");
			CommandsManager.get().reportSuccess(cmdId, "Firmware updated to version " + currentVersion);
			try {
				// A failure sending system info is only logged and doesn't undo the success
				// report.
				SystemInfoManager.get().sendDeviceSystemInfo();
			} catch (Exception e) {
				log.error(StringUtils.EMPTY, e);
			}
		} catch (Exception e) {
			log.error(StringUtils.EMPTY, e);
			CommandsManager.get().reportFailure(cmdId, e);
		}
	}

	@Override
	public boolean processCommand(CommandAndDeviceCommandId cmdId) throws Exception {
		commandsManagerBase.updateCommandStatus(cmdId.getDeviceCommandID(), "PROGRESS",
				StringUtils.EMPTY, cmdId);
		return handleCommandOTAUpdateEngine(cmdId);
	}

	private boolean handleCommandOTAUpdateEngine(CommandAndDeviceCommandId cmdId) throws Exception {
		CommandOTAUpdateEngine cmd = (CommandOTAUpdateEngine) cmdId.getCommand().getCommandData();
		// With test_updateengine set, the engine is skipped and the command goes straight to the
		// pending key, so the next start runs the version check as if an update had been applied.
		if (ConfigManager.get().getBoolean("test_updateengine", false)) {
			handleSuccess(cmdId);
			log.debug("\"test_updateengine\" found; skipping handleCommandOTAUpdateEngine");
			return true;
		}
		// Set before the requirement check and the engine start so callbacks from the stub refer
		// to this command.
		currentCommandAndDeviceCommandId = cmdId;
		checkRequirements(cmd);
		OTAUpdateEngineItem item = cmd.getOtaUpdateEngineItem();

		if (updateEngineRemoteServiceCallback == null) {
			createUpdateEngineRemoteServiceCallback();
		}

		SCManagerClient scManagerClient = SCManagerClient.get();

		// A null result or one without "error" means the engine accepted the job; its outcome
		// arrives later through the callback stub.
		Bundle res = scManagerClient.startOTAUpdateEngine(item.getPayloadUrl(), item.getOffset(), item.getPayloadSize(),
				item.getHeaders(), updateEngineRemoteServiceCallback);

		if (res == null) {
			return true;
		}

		if (!res.containsKey("error")) {
			return true;
		}

		// The key and flag are cleared in case a status callback already saved the command. The
		// message comes from "error_stacktarce" if non-empty, else from "error", else "OTA
		// failed!".
		log.debug("removing command from \"in_progress_updateengine_update\"");
		ConfigManager.get().remove(IN_PROGRESS_UPDATEENGINE_UPDATE);
		inProgressAlreadySet = false;
		Exception e = new Exception("OTA failed!");
		String error = res.getString("error");
		String errorStacktarce = res.getString("error_stacktarce");
		if (StringUtils.isNotEmpty(error)) {
			e = new Exception(error);
		}
		if (StringUtils.isNotEmpty(errorStacktarce)) {
			e = new Exception(errorStacktarce);
		}
		CommandsManager.get().reportFailure(currentCommandAndDeviceCommandId, e);
		return true;
	}

	private void createUpdateEngineRemoteServiceCallback() {
		updateEngineRemoteServiceCallback = new IUpdateEngineRemoteServiceCallback.Stub() {
			// Belongs to the stub instance, so it carries over between updates until a 0% report
			// resets it.
			int last_percentage_sent = 0;

			@Override
			public void onStatusUpdate(final int status_code, float percent) {
				// Saving the command on the first status update lets a restart during the update
				// find and resume it.
				if (!inProgressAlreadySet) {
					try {
						log.debug("saving command to \"in_progress_updateengine_update\"");
						String pending_updateengine_update = JsonTools.get()
								.ObjToString(currentCommandAndDeviceCommandId);

						PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit()
								.putString(IN_PROGRESS_UPDATEENGINE_UPDATE, pending_updateengine_update).commit();
						inProgressAlreadySet = true;
					} catch (Exception e) {
						log.error("failed to save the current ota command to \"in_progress_updateengine_update\"", e);
					}
				}

				log.debug("***** onStatusUpdate-> status_code=" + status_code + "; percentage=" + percent);
				Bundle b = new Bundle();
				b.putInt("statusCode", status_code);
				b.putFloat("percent", percent);
				try {
					sendOtaStatusIntent("onStatusUpdate", b);
				} catch (Exception e) {
					log.error(StringUtils.EMPTY, e);
				}
				// percent is scaled by 100 and truncated. Steps go out at 0, at 100, or after a
				// rise of at least 20 points: with the last sent at 0, 0.19 gives 19 and is
				// skipped, 0.21 gives 21 and is sent, and the next goes at 41.
				int p = (int) (percent * 100);
				if (p == 0) {
					last_percentage_sent = 0;
				}
				if (p == 0 || p == 100 || (p - last_percentage_sent) >= 20) {
					try {
						// 3 = UPDATE_STATUS_DOWNLOADING
						if (status_code == 3) {
							CommandsManager.get().sendStep("0", "2",
									currentCommandAndDeviceCommandId.getDeviceCommandID(), "Downloading " + p + "%",
									currentCommandAndDeviceCommandId.getHeaders());
						}
						// 4 = UPDATE_STATUS_VERIFYING
						if (status_code == 4) {
							CommandsManager.get().sendStep("0", "2",
									currentCommandAndDeviceCommandId.getDeviceCommandID(), "Verifying " + p + "%",
									currentCommandAndDeviceCommandId.getHeaders());
						}
						// 5 = UPDATE_STATUS_FINALIZING
						if (status_code == 5) {
							CommandsManager.get().sendStep("0", "2",
									currentCommandAndDeviceCommandId.getDeviceCommandID(), "Finalizing " + p + "%",
									currentCommandAndDeviceCommandId.getHeaders());
						}
						// 6=UPDATE_STATUS_UPDATED_NEED_REBOOT
						if (status_code == 6) {
							CommandsManager.get().sendStep("1", "2",
									currentCommandAndDeviceCommandId.getDeviceCommandID(),
									"Update finished; Restarting", currentCommandAndDeviceCommandId.getHeaders());
						}
					} catch (Exception e) {
						log.error("failed to send command status!", e);
					}
					// Updated whenever the throttle lets a report through, even if the status code
					// matched no step.
					last_percentage_sent = p;
				}
				// 6=UPDATE_STATUS_UPDATED_NEED_REBOOT
				if (status_code == 6) {
					try {
						log.debug("removing command from \"in_progress_updateengine_update\"");
						ConfigManager.get().remove(IN_PROGRESS_UPDATEENGINE_UPDATE);
						inProgressAlreadySet = false;
					} catch (Exception e) {
						log.error(StringUtils.EMPTY, e);
					}
					try {
						CommandOTAUpdateEngine cmd = (CommandOTAUpdateEngine) currentCommandAndDeviceCommandId
								.getCommand().getCommandData();
						OTAUpdateEngineItem item = cmd.getOtaUpdateEngineItem();
						// With reboot requested, success is not reported here; the command reaches
						// the pending key through onPayloadApplicationComplete and is checked
						// after restart. Without reboot, success is reported at once.
						if (item.isReboot()) {
							try {
								onPreRebootAfterSuccessObservable.notifyObservers(currentCommandAndDeviceCommandId);
							} catch (Exception e) {
								log.error(StringUtils.EMPTY, e);
							}
							Thread t = new Thread(()->{
								try {
									log.info("Restarting in 15 seconds...");
									Thread.sleep(15000);
	
									// The device is rebooted here only when
									// OEMManager.handleReboot returns false; a true result means
									// that call handled the reboot itself.
									boolean doRestartHere = !OEMManager.get().handleReboot(null);
									if (doRestartHere) {
										SCManagerClient.get().reboot();
									}
								} catch (Exception e) {
									log.error(StringUtils.EMPTY, e);
								}
							});
							t.setName("updateengine_reboot");
							// Daemon, so this waiting thread doesn't hold the process open.
							t.setDaemon(true);
							t.start();
						} else {
							CommandsManager.get().reportSuccess(currentCommandAndDeviceCommandId,
									"Update finished; Restart needed");
						}
					} catch (Exception e) {
						log.error(StringUtils.EMPTY, e);
					}
				}
			}

			@Override
			public void onPayloadApplicationComplete(int error_code) {
				log.debug("***** onPayloadApplicationComplete-> error_code=" + error_code);

				log.debug("removing command from \"in_progress_updateengine_update\"");
				ConfigManager.get().remove(IN_PROGRESS_UPDATEENGINE_UPDATE);
				inProgressAlreadySet = false;
				try {
					Bundle b = new Bundle();
					b.putInt("errorCode", error_code);
					sendOtaStatusIntent("onPayloadApplicationComplete", b);
				} catch (Exception e) {
					log.error(StringUtils.EMPTY, e);
				}

				if (error_code == 0) {
					handleSuccess(currentCommandAndDeviceCommandId);
				}
				if (error_code != 0) {
					String errorCodeMsg=UpdateEngineHelper.ErrorCode.getNameByValue(error_code);
					log.debug("Update failed with error " + error_code + " (" + errorCodeMsg + ")");
					Exception e = new Exception("Update failed with error " + error_code + " (" + errorCodeMsg + ")");
					CommandsManager.get().reportFailure(currentCommandAndDeviceCommandId, e);
				}
			}
		};
	}

	/**
	 * Writes the installed version into the command's props as version_before_update, creating the
	 * map if absent, then saves the whole command under the pending key. A failed version lookup
	 * is logged and the command is still saved.
	 */
	private static void handleSuccess(CommandAndDeviceCommandId cmdId) {
		try {
			log.debug("handleSuccess");
			
			try {
				CommandOTAUpdateEngine cmd = (CommandOTAUpdateEngine) cmdId.getCommand().getCommandData();
				
				if(cmd.getProps() == null) {
					cmd.setProps(new HashMap<String, Object>());
				}
				cmd.getProps().put("version_before_update", getCurrentVersion());
			} catch (Exception e) {
				log.error("failed to update \"version_before_update\"", e);
			}
			String pending_updateengine_update = JsonTools.get().ObjToString(cmdId);
			// commit writes synchronously, so the entry is stored before the device can restart.
			PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit()
					.putString(PENDING_UPDATEENGINE_UPDATE, pending_updateengine_update).commit();
		} catch (Exception e) {
			log.error("failed to set PENDING_UPDATEENGINE_UPDATE pref!", e);
		}
	}

	/**
	 * Throws when the item is missing, when OEMManager says the OTA version is not newer, or when
	 * the process isn't a system process or the engine is unsupported; the current version is used
	 * only in messages.
	 */
	private void checkRequirements(CommandOTAUpdateEngine cmd) throws Exception {
		OTAUpdateEngineItem item = cmd.getOtaUpdateEngineItem();
		if (item == null) {
			throw new Exception("OTA item doesn't exists!");
		}

		String otaVer = item.getVersion();
		String currentVersion = StringUtils.EMPTY;
		try {
			currentVersion = getCurrentVersion();
		} catch (RemoteException e) {
			log.error("failed to get installed firmware version");
		}

		if (!StringUtils.isEmpty(otaVer)) {
			// Defaults to 1, so if the comparison throws, the version check passes and the update
			// goes ahead.
			int cmpVer = 1;
			try {
				cmpVer = OEMManager.get().compareOtaCurrentVersionBeforeUpdate(otaVer);
			} catch (Exception e) {
				log.error(StringUtils.EMPTY, e);
			}
			if (cmpVer < 0) {
				throw new Exception(
						"OTA version (" + otaVer + ") is lower than the installed version (" + currentVersion + ")");
			}
			if (cmpVer == 0) {
				throw new Exception(
						"OTA version (" + otaVer + ") is the same as the installed version (" + currentVersion + ")");
			}
		}

		if (!ProcessTools.system || !SCManagerClient.get().isUpdateEngineSupported()) {
			throw new OldVersionException("Firmware OTA update requires scmanager version 12100000");
		}
	}

	/**
	 * Returns the trimmed OEMManager version, or an empty string when the lookup throws or returns
	 * blank, instead of propagating the error.
	 */
	private static String getCurrentVersion() throws RemoteException {
		String currentVersion = StringUtils.EMPTY;
		try {
			currentVersion = OEMManager.get().getOTAVer();
		} catch (Exception e) {
			log.error("Failed to get current version from OEMManager!", e);
			return StringUtils.EMPTY;
		}
		
		if (StringUtils.isNotEmpty(currentVersion)) {
			currentVersion = StringUtils.trim(currentVersion);
		} else {
			log.error("Failed to get current version from OEMManager!");
			return StringUtils.EMPTY;
		}
		
		return currentVersion;
	}

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId cmdId) {
		return cmdId.getCommand().getCommandData() instanceof CommandOTAUpdateEngine;
	}

	/**
	 * Broadcasts the step name and the given bundle as extras; for a non-empty step an empty map
	 * is added under "data".
	 */
	public void sendOtaStatusIntent(String step, Bundle b) {
		Intent intent = new Intent();
		intent.setAction("com.belrorel.mdm.OTA_STATUS");
		intent.putExtras(b);

		intent.putExtra("step", step);

		if (StringUtils.isNotEmpty(step)) {
			HashMap<String, Object> data = new HashMap<>();

			intent.putExtra("data", data);
		}

		Manager.get().appContext.sendBroadcast(intent);
	}

}
