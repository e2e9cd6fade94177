/*
 * Carries out firmware over-the-air update commands: it chooses a path per device (OEM handler,
 * mock mode, a server version query or a repository item), queues the image download with a
 * FirmwareUpdateMetaData attached, and on completion checks status and MD5 before handing the file
 * to an installer. Before installing, the metadata is saved as the "pending_firmware_update"
 * token. After a restart, the managers-ready observer registered in init reads that token back and
 * compares recorded against current firmware versions to report success or failure. Progress
 * events become "Downloading N%" steps in 5% increments. OtaTempPath is shared mutable state:
 * initOtaTempPath and the API 30+ install branch both reassign it.
 */
package com.android.bthsrv.services;

import android.app.DownloadManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.bellalia.kiosk.commons.tools.VersionTools;
import com.bellalia.scmanager.OldVersionException;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.entities.commands.CommandOTAFirmwareUpdate;
import com.belrorel.entities.commands.CommandSendOTAItem;
import com.belrorel.entities.ota.OTAItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.ProcessOutput;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.USCDownloadManager;

/**
 * Claims both CommandOTAFirmwareUpdate and CommandSendOTAItem commands. Used as a single instance
 * through get(), and init must run first so the download observers are registered.
 */
public class FirmwareUpdateManager extends CommandHandlerBase {

	// Cap on finalize resumes for a pending OTA.
	private static final int OTA_RESUME_BUDGET = 3;
	static Logger log = LoggerFactory.getLogger(FirmwareUpdateManager.class);
	/**
	 * Path of the finished image, read by calcFileHash and by every installer call. On API 29+
	 * initOtaTempPath replaces it, and the API 30+ install branch later points it at the moved
	 * file, so readers see whatever was assigned last.
	 */
	private String OtaTempPath = "/sdcard/tmp/update.zip";

	/**
	 * Last percent sent per download id, used by handleonDownloadUpdate to throttle progress
	 * steps.
	 */
	HashMap<Long, Integer> fwSentProgress = new HashMap<>();

	/**
	 * Passes download-complete events, a map with id, status, reason and data, to
	 * handleDownloadComplete. Exceptions are logged rather than thrown back into the notifying
	 * observable.
	 */
	Observer onDownloadCompleteObservable = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			try {
				handleDownloadComplete((HashMap) arg);
			} catch (Exception e) {
				log.error("", e);
			}

		}
	};
	/**
	 * Passes progress events, a map with id, total and a Double progress, to
	 * handleonDownloadUpdate, logging any exception.
	 */
	Observer onDownloadUpdate = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			try {
				handleonDownloadUpdate((HashMap) arg);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	};


	/**
	 * Private so the only instance is the one Holder creates.
	 */
	private FirmwareUpdateManager() {
	}

	/**
	 * Holder idiom: INSTANCE is built on the first get() call, and JVM class initialisation makes
	 * that creation happen once.
	 */
	public static class Holder {
		static final FirmwareUpdateManager INSTANCE = new FirmwareUpdateManager();
	}

	public static FirmwareUpdateManager get() {
		return Holder.INSTANCE;
	}

	public String getModelForOTA() {
		return OEMManager.get().getModelForOTA();
	}

	/**
	 * The first event for an id is always sent. Example: last sent 40 and progress 43 gives a
	 * difference of 3, so it returns; progress 45 sends "Downloading 45%" as step 0 of group 3 and
	 * stores 45. Only downloads whose stored data is FirmwareUpdateMetaData send or record
	 * anything.
	 */
	private void handleonDownloadUpdate(HashMap dataMap) {
		Long downloadId = (Long) dataMap.get("id");
		Long downloadedBytes = (Long) dataMap.get("total");
		int progress = ((Double) dataMap.get("progress")).intValue();

		Integer lastProgress = progress;
		// Only report progress in steps of 5% (and always at 100%)
		if (fwSentProgress.containsKey(downloadId)) {
			Integer sentProgress = fwSentProgress.get(downloadId);
			if (progress < 100) {
				if (progress - sentProgress < 5)
					return;
			}
		}

		try {
			Object data = USCDownloadManager.get().getDownloadFRomPref(downloadId);
			if (data instanceof FirmwareUpdateMetaData) {

				FirmwareUpdateMetaData metaData = (FirmwareUpdateMetaData) data;

				CommandsManager.get().sendStep("0", "3", metaData.getCommandAndDeviceCommandId().getDeviceCommandID(), "Downloading " + lastProgress + "%",
						metaData.getCommandAndDeviceCommandId().getHeaders());

				// Stored only after sendStep returns, so when sending throws the next event is
				// still compared against the older value.
				fwSentProgress.put(downloadId, lastProgress);
			}

		} catch (Exception e) {
			log.error("", e);
		}


	}


	@Override
	public void init(ManagerBase manager) {
		// Order matters: the temp path is fixed before any download or hash uses it, and the
		// observers are attached before checkFinishedDownloads handles downloads that have already
		// completed.
		super.init(manager);
		initOtaTempPath();
		log.debug("init FirmwareUpdateManager");
		USCDownloadManager.get().init(Manager.get().appContext);
		USCDownloadManager.get().onDownloadComplete.addObserver(onDownloadCompleteObservable);
		USCDownloadManager.get().onDownloadUpdate.addObserver(onDownloadUpdate);

		// Runs once all managers are ready. A pending token means an install was started before
		// this start-up, so finalisation goes to the executor and the plain version-change check
		// is skipped.
		Manager.get().managersReadyObservable.addObserver(new Observer() {

			@Override
			public void update(Observable o, Object arg) {
				try {
					String pendingFW_updateMetaData = ConfigManager.get().getString("pending_firmware_update", "");
					if (StringUtils.isNotEmpty(pendingFW_updateMetaData)) {
						Manager.get().threadExecutor.execute(() ->
								handlePendingFWupdate(pendingFW_updateMetaData, null)
						);
						return;
					}
				} catch (Exception e) {
					log.error("", e);
				}
				checkFirmwareVersionChanged();
			}
		});
		checkFinishedDownloads();
	}

	/**
	 * Two regimes. If the OEM does not handle host firmware, the token is removed first, so this
	 * check runs once: an unchanged version (case-insensitive, e.g. recorded "1.2" and current
	 * "1.2") fails, while any change reports success and resends system info. Otherwise the
	 * two-phase finalize may keep the token, and any exception there clears it and reports
	 * failure. The metaData argument is overwritten by the parsed token; when parsing throws it
	 * keeps the null passed from init, and no failure report is sent.
	 */
	private void handlePendingFWupdate(String pendingFW_updateMetaData, FirmwareUpdateMetaData metaData) {
		if (!OEMManager.get().isHandleHostFirmwareVersion()) {
			ConfigManager.get().remove("pending_firmware_update");
			try {
				metaData = JsonTools.get().StrToObj(pendingFW_updateMetaData, FirmwareUpdateMetaData.class);
				String firmwareVer = getCurrentFWVer();
				String fwVerBefore = (String) metaData.otaData.get("currVer");
				if (StringUtils.equalsIgnoreCase(firmwareVer, fwVerBefore))
					throw new Exception("Firmware update failed");
				else {
					CommandsManager.get().reportSuccess(metaData.getCommandAndDeviceCommandId());
					try {
						SystemInfoManager.get().sendDeviceSystemInfo();
					} catch (Exception ex) {
						log.error("", ex);
					}
					log.debug("update done");
				}
			} catch (Exception e) {
				log.error("", e);
				if (metaData != null) {
					CommandsManager.get().reportFailure(metaData.getCommandAndDeviceCommandId(), e);
				}
			}
		} else {
			try {
				metaData = JsonTools.get().StrToObj(pendingFW_updateMetaData, FirmwareUpdateMetaData.class);
				handlePrometheanTwoPhaseFinalize(metaData);
			} catch (Exception e) {
				log.error("", e);
				ConfigManager.get().remove("pending_firmware_update");
				if (metaData != null) {
					CommandsManager.get().reportFailure(metaData.getCommandAndDeviceCommandId(), e);
				}
			}
		}
	}

	// Reports the final status once the OPS or host version has moved, or
	// keeps the pending token while the host still has an update pending
	// and resume budget remains. Versions are refreshed before being read.
	private void handlePrometheanTwoPhaseFinalize(FirmwareUpdateMetaData md) throws Exception {
		String deviceCommandId = md.getCommandAndDeviceCommandId().getDeviceCommandID();
		if (md.otaData == null) {
			// No recorded versions: fail right away.
			ConfigManager.get().remove("pending_firmware_update");
			CommandsManager.get().reportFailure(md.getCommandAndDeviceCommandId(), new Exception("Firmware update failed"));
			return;
		}

		// A failed or unconfirmed version read keeps the token without
		// ticking the resume budget.
		boolean refreshed = OEMManager.get().refreshFirmwareVersions();

		String recordedOpsVer = (String) md.otaData.get("currVer");
		// hostCurrVer is optional; when it is absent hostChanged stays false, so only the OPS
		// version is judged.
		String recordedHostVer = md.otaData.containsKey("hostCurrVer") ? (String) md.otaData.get("hostCurrVer") : null;
		String currentOpsVer;
		String currentHostVer;
		boolean opsChanged;
		boolean hostChanged;
		try {
			currentOpsVer = getCurrentFWVer();
			currentHostVer = OEMManager.get().getHostFirmwareVersion();
			// A change counts only when a recorded value exists: with a recorded OPS version of ""
			// opsChanged is false whatever the device now reports.
			opsChanged = StringUtils.isNotEmpty(recordedOpsVer)
					&& !StringUtils.equalsIgnoreCase(currentOpsVer, recordedOpsVer);
			hostChanged = StringUtils.isNotEmpty(recordedHostVer)
					&& !StringUtils.equalsIgnoreCase(recordedHostVer, currentHostVer);
			log.debug("[OTA] finalize: refreshed={} lastVer={} currentFWVer={} lastHostVer={} hostCurrentVer={} opsChanged={} hostChanged={}",
					refreshed, recordedOpsVer, currentOpsVer, recordedHostVer, currentHostVer, opsChanged, hostChanged);
		} catch (Exception e) {
			// Version read failed: defer without ticking the budget.
			log.warn("[OTA] finalize: version read failed, keeping pending token, id={}", deviceCommandId, e);
			return;
		}

		if (opsChanged || hostChanged) {
			// OPS updated while the host still has a pending update: wait
			// for the host reboot while budget remains, otherwise report
			// what has changed so far.
			if (opsChanged && !hostChanged && OEMManager.get().hasHostFirmwareUpdate()) {
				// Budget arithmetic with OTA_RESUME_BUDGET 3: a stored 0 becomes 1 and defers, 1
				// becomes 2 and defers, and at 2 the check 3 < 3 fails. The third pass therefore
				// falls through and reports the OPS result.
				int resumeAttempts = parseResumeAttempts(md);
				if (resumeAttempts + 1 < OTA_RESUME_BUDGET) {
					md.otaData.put("resumeAttempts", String.valueOf(resumeAttempts + 1));
					ConfigManager.get().putString("pending_firmware_update", JsonTools.get().ObjToString(md));
					log.debug("[OTA] finalize: OPS updated but host has pending update (resume {}/{}); waiting for host reboot, id={}",
							resumeAttempts + 1, OTA_RESUME_BUDGET, deviceCommandId);
					return;
				}
				log.warn("[OTA] finalize: host pending but budget exhausted after {} attempts, reporting OPS only, id={}",
						resumeAttempts + 1, deviceCommandId);
			}
			// The token is cleared before reporting, so these reports are not repeated on the next
			// start-up.
			ConfigManager.get().remove("pending_firmware_update");
			sendOtaSteps(md.getCommandAndDeviceCommandId(), opsChanged, hostChanged);
			CommandsManager.get().reportSuccess(md.getCommandAndDeviceCommandId());
			try {
				SystemInfoManager.get().sendDeviceSystemInfo();
			} catch (Exception ex) {
				log.error("", ex);
			}
			log.debug("[OTA] finalize done: step0(OPS)={} step1(AP10)={} id={}",
					opsChanged ? "updated" : "up-to-date", hostChanged ? "updated" : "up-to-date", deviceCommandId);
			return;
		}

		// No version delta. Without a fresh read of a recorded version
		// there is nothing to judge yet: keep the token, no budget tick.
		if (!refreshed || (StringUtils.isEmpty(recordedOpsVer) && StringUtils.isEmpty(recordedHostVer))) {
			log.debug("[OTA] finalize: no delta but versions unconfirmed (refreshed={}); keeping token, no budget tick (VDEV-13580), id={}",
					refreshed, deviceCommandId);
			return;
		}

		// A fresh read still shows the pre-update versions: retry up to
		// the budget, then report failure.
		int resumeAttempts = parseResumeAttempts(md);
		// Same counter as the host-pending wait: two confirmed no-change passes defer, and the
		// third clears the token and reports failure.
		if (resumeAttempts + 1 < OTA_RESUME_BUDGET) {
			md.otaData.put("resumeAttempts", String.valueOf(resumeAttempts + 1));
			ConfigManager.get().putString("pending_firmware_update", JsonTools.get().ObjToString(md));
			log.debug("[OTA] finalize: no version delta yet (resume {}/{}); keeping token, not reporting failure (VDEV-13580), id={}",
					resumeAttempts + 1, OTA_RESUME_BUDGET, deviceCommandId);
			return;
		}

		ConfigManager.get().remove("pending_firmware_update");
		log.warn("[OTA] finalize: no version delta after {} confirmed resumes -> reportFailure, id={}",
				resumeAttempts + 1, deviceCommandId);
		CommandsManager.get().reportFailure(md.getCommandAndDeviceCommandId(), new Exception("Firmware update failed"));
	}

	/**
	 * Sends the group 2 step results:
	 *   step 0 = OPS step
	 *   step 1 = host (AP10) step
	 */
	public void sendOtaSteps(CommandAndDeviceCommandId cmd, boolean opsChanged, boolean hostChanged) {
		try {
			String id = cmd.getDeviceCommandID();
			HashMap<String, String> headers = cmd.getHeaders();
			if (headers == null) {
				headers = new HashMap<>();
			}
			CommandsManager.get().sendStep("0", "2", id,
					opsChanged ? "OPS firmware updated" : "OPS firmware already up to date", headers);
			CommandsManager.get().sendStep("1", "2", id,
					hostChanged ? "AP10 host firmware updated" : "AP10 host firmware already up to date", headers);
		} catch (Exception e) {
			log.error("sendOtaSteps failed", e);
		}
	}

	/**
	 * The counter is stored as a string in otaData; " 2 " parses to 2, while a missing or
	 * unparsable value counts as 0.
	 */
	private int parseResumeAttempts(FirmwareUpdateMetaData md) {
		try {
			Object raw = md.otaData.get("resumeAttempts");
			if (raw == null) return 0;
			return Integer.parseInt(String.valueOf(raw).trim());
		} catch (Exception e) {
			log.debug("parseResumeAttempts: failed to parse value, defaulting to 0", e);
			return 0;
		}
	}

	/**
	 * Resends system info only when a version was previously recorded and the current version is
	 * non-empty and differs ignoring case; with nothing recorded it does nothing.
	 */
	private void checkFirmwareVersionChanged() {
		try {
			String lastSentVersion = ConfigManager.get().getString("last_sent_fw_version", "");
			if (!StringUtils.isEmpty(lastSentVersion)) {
				String currentFWVer = getCurrentFWVer();
				if (!StringUtils.isEmpty(currentFWVer) &&
					!StringUtils.equalsIgnoreCase(currentFWVer, lastSentVersion)) {
					log.debug("Firmware version changed from '" + lastSentVersion + "' to '" + currentFWVer + "', sending system info");
					SystemInfoManager.get().sendDeviceSystemInfo();
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * An empty current version is not written, so the previously stored value remains.
	 */
	public void saveLastSentFirmwareVersion() {
		try {
			String fwVer = getCurrentFWVer();
			if (StringUtils.isNotEmpty(fwVer)) {
				ConfigManager.get().putString("last_sent_fw_version", fwVer);
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}


	/**
	 * Handles downloads already reported as finished. Each firmware entry is removed from the
	 * download manager before handling, so it is not picked up again; entries with other data are
	 * left in place. A failure on one entry is logged and the loop continues.
	 */
	public void checkFinishedDownloads() {
		log.debug("checkFinishedDownloads");
		ArrayList<HashMap> finishedDownloads = USCDownloadManager.get().getFinishedDownloadsObjs();
		log.debug("finished downloads count: " + finishedDownloads.size());
		for (HashMap d : finishedDownloads) {
			try {
				long downloadId = ((Number) d.get("id")).longValue();
				log.debug("handling finished download id: " + downloadId);
				Object data = d.get("data");


				if (data == null) {
					log.warn("download finish exists but pref data is null");
				}
				if (data != null && data instanceof FirmwareUpdateMetaData) {

					USCDownloadManager.get().removeDownload(downloadId);
					FirmwareUpdateMetaData metaData1 = (FirmwareUpdateMetaData) data;
					handleFinishedDownload(metaData1, d);
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}


	/**
	 * synchronized covers only the dispatch, not the executor run. elapsedRealtime counts
	 * milliseconds since boot: 299999 sends the work to the executor, while 300000 handles it
	 * inline on the notifying thread.
	 */
	private synchronized void handleDownloadComplete(HashMap DownloadCompleteDataMap) {
		log.debug("handleDownloadComplete");
		long bootTime = SystemClock.elapsedRealtime();
		log.debug("elapsedRealtime: " + bootTime);
		handleDownloadCompleteRunnable runnable = new handleDownloadCompleteRunnable(get(), DownloadCompleteDataMap);
		// Within the first five minutes after boot the work goes to the executor
		if (bootTime < 300000) {
			Manager.get().threadExecutor.execute(runnable);
		} else {
			_handleDownloadComplete(DownloadCompleteDataMap);
		}
	}

	/**
	 * Ignores completions whose data is not firmware metadata; for firmware ones the download
	 * record is removed before installing.
	 */
	public void _handleDownloadComplete(HashMap DownloadCompleteDataMap) {
		Object data = DownloadCompleteDataMap.get("data");
		if (data instanceof FirmwareUpdateMetaData) {
			long downloadId = ((Number) DownloadCompleteDataMap.get("id")).longValue();

			FirmwareUpdateMetaData metaData1 = (FirmwareUpdateMetaData) data;
			USCDownloadManager.get().removeDownload(downloadId);
			handleFinishedDownload(metaData1, DownloadCompleteDataMap);
		}
	}

	/**
	 * Steps in order: status must equal DownloadManager.STATUS_SUCCESSFUL, the file's MD5 must
	 * match otaData "md5", an "Installing" step is sent, the token is saved, then the install
	 * runs. Any exception on the way clears the token and reports failure, so a failed install is
	 * not finalised after restart.
	 */
	public void handleFinishedDownload(FirmwareUpdateMetaData metaData, HashMap downloadComplete) {
		try {
			int status = (int) downloadComplete.get("status");
			log.debug("handleFinishedDownload status : " + status);

			if (status != DownloadManager.STATUS_SUCCESSFUL) {
				Integer reason = (Integer) downloadComplete.get("reason");
				String error = USCDownloadManager.get().getErrorString(reason);
				log.error("download failed: " + error);
				Exception e = new Exception(error);
				throw e;
			}

			String retHashSum = "";

			// A missing md5 entry is null, and equalsIgnoreCase against null is false, so the
			// install stops with "Checksum mismatch".
			String hashSum = (String) metaData.otaData.get("md5");
			retHashSum = calcFileHash();
			if (!StringUtils.equalsIgnoreCase(retHashSum, hashSum)) {
				log.error("md5 Checksum mismatch");
				Exception e = new Exception("Checksum mismatch");
				throw e;
			}

			CommandsManager.get().sendStep("1", "3", metaData.getCommandAndDeviceCommandId().getDeviceCommandID(),
					"Installing", metaData.getCommandAndDeviceCommandId().getHeaders());

			String firmware_update_json = JsonTools.get().ObjToString(metaData);

			// commit() writes synchronously, so the token is stored before the installer is
			// invoked.
			PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext)
					.edit().putString("pending_firmware_update", firmware_update_json).commit();

			Bundle res = null;
			String oemName = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("oem_name", null);
			// When oem_name matches this fixed value, the file is installed straight from
			// OtaTempPath, with null as the second argument.
			if (StringUtils.equalsIgnoreCase(oemName, "promethean")) {
				res = SCManagerClient.get().recoverySystemInstallPackage(OtaTempPath, null);
			} else {
				// On Android 11+ the OTA file is moved into the temp folder before installing
				if (Build.VERSION.SDK_INT >= 30) {
					String tempFolder = ProcessTools.getTempFolder(Manager.get().appContext);
					File folder = new File(tempFolder);
					if (!folder.exists())
						try {
							if (folder.mkdirs() == false) {
								log.error("failed to create " + tempFolder);
							}
						} catch (Exception e) {
							log.error("failed to create " + tempFolder, e);
						}
					String OtanewPath = tempFolder + "/update.zip";
					// The mv output is only logged; whether the move worked is judged by the
					// file-existence check below.
					ProcessOutput p2 = ProcessTools.runNoRootGetOutput(new String[]{"mv", OtaTempPath, OtanewPath});
					try {
						final String out2 = p2.getStdout();
						final String err2 = p2.getStderr();
						log.debug("move ota file output: " + out2);
						log.debug("move ota file error: " + err2);
					} catch (final Exception e) {
						log.error("failed to grab the \"move ota file\" command outputs!");
					}

					try {
						File outFile = new File(OtanewPath);
						if (outFile.exists()) {
							log.debug(OtanewPath + " exists, starting OTA process.");
						} else {
							log.debug(OtanewPath + " doesn't exists, OTA will FAIL!");
							// If the moved file is missing, it waits ten seconds and then tries
							// File.renameTo as a second attempt.
							Thread.sleep(10000);
							log.debug("trying to copy again using renameTo");

							File source = new File(OtaTempPath);
							File destinationFolder = new File(OtanewPath);

							try {
								if (source.renameTo(destinationFolder)) {
									log.debug("File moved successfully.");
								} else {
									log.error("Failed to move the file.");
								}
							} catch (Exception e) {
								log.error("Failed to move the file.", e);
							}
						}
					} catch (Exception e) {
						log.error("failed to check if ota file is exists!");
					}
					// Reassigned whether or not either move succeeded, so the install call and any
					// later use read the new path.
					OtaTempPath = OtanewPath;
				}

				// Falls back to the SCManager install when the OEM
				// doesn't handle the file itself.
				boolean oemHandled = OEMManager.get().installFirmwareOtaFile(OtaTempPath, metaData);
				if (!oemHandled) {
					res = SCManagerClient.get().recoverySystemInstallPackage(OtaTempPath, OEMManager.get().getOTACache());
				}
			}

			// A null result, as when the OEM installs the file itself, reports nothing here; the
			// outcome is then judged after restart through the pending token.
			if (res != null && res.containsKey("error")) {
				String error = res.getString("error");
				log.error("recoverySystemInstallPackage failed: " + error);
				ConfigManager.get().remove("pending_firmware_update");
				CommandsManager.get().reportFailure(metaData.getCommandAndDeviceCommandId(), new Exception(error));
			}

		} catch (Exception e) {
			log.error("", e);
			ConfigManager.get().remove("pending_firmware_update");
			CommandsManager.get().reportFailure(metaData.getCommandAndDeviceCommandId(), e);
		}
	}

	/**
	 * Reads the file in 1 KB chunks. Each byte is turned into two hex digits: (b & 0xff) + 0x100
	 * falls in 0x100 to 0x1ff, so toString in base 16 gives three digits and substring(1) keeps
	 * two, e.g. 0x0a gives "10a" and then "0a".
	 */
	private String calcFileHash() throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		FileInputStream fis = new FileInputStream(new File(OtaTempPath));
		byte[] dataBytes = new byte[1024];

		int nread = 0;
		while ((nread = fis.read(dataBytes)) != -1) {
			md.update(dataBytes, 0, nread);
		}
		byte[] mdbytes = md.digest();
		fis.close();

		//convert the byte to hex format
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mdbytes.length; i++) {
			sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
		}

		return sb.toString();
	}

	/**
	 * test_curr_model, when non-empty, replaces Build.MODEL in the query; oem_name and the current
	 * firmware version are added as parameters.
	 */
	public HashMap getOTADataMap() throws Exception {
		String model = Build.MODEL;
		String test_model = ConfigManager.get().getString("test_curr_model", "");
		if (StringUtils.isNotEmpty(test_model))
			model = test_model;

		String currFW = getCurrentFWVer();
		return RestClient.get().getDataFromServer("/sl/device/getfwota?oem=" + ConfigManager.get().getString("oem_name", "") + "&model=" + model + "&currentfw=" + currFW, HashMap.class);
	}

	/**
	 * Returns true only for workflow sub-step 1, which is handled as the post-reboot check. At
	 * sub-step 0 it records currOTAVer, marks the command pre-reboot and reports success, then
	 * returns false so the caller still runs the update. Commands outside a workflow also get
	 * false.
	 */
	public boolean handlePreWorkflowOTA(CommandAndDeviceCommandId CADID) throws Exception {
		if (WorkflowCommandHandler.get().isWorkflow(CADID)) {
			if (CADID.getWorkflowSubStep() == 1) {
				log.debug("handlePreWorkflowOTA substep 1: " + CADID.getDeviceCommandID());
				CADID.removeInternalPropsVal("onPreReboot");
				get().handlePostRebootWorkflowOTA(CADID);
				return true;
			}
			String fwVer = getCurrentFWVer();

			log.debug("handlePreWorkflowOTA substep 0: otaver: " + fwVer + " " + CADID.getDeviceCommandID());
			CADID.addInternalStringProp("currOTAVer", fwVer);
			CommandsManager.get().onPreReboot(CADID);
			CommandsManager.get().reportSuccess(CADID);
		}
		return false;
	}

	/**
	 * Checked in order: the OEM handler, then the mock_ota preference, then the oem_name match,
	 * then hasOTA; if none applies, an exception is thrown.
	 */
	public boolean handleCommandOTAFirmwareUpdate(CommandAndDeviceCommandId CADID) throws Exception {
		if (OEMManager.get().handleCommandOTAFirmwareUpdate(CADID))
			return true;
		else if (PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getBoolean("mock_ota", false)) {
			return doMockOTAUpdate(CADID);
		} else if (StringUtils.equalsIgnoreCase(PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("oem_name", null), "promethean")) {
			return handlePrometheanOTA(CADID);
		} else if (OEMManager.get().hasOTA()) {
			return handleOTACommand(CADID);
		} else {
			throw new Exception("Not supported for this device");
		}
	}

	/**
	 * The server reply nests its fields under "data". A versionCompare of 2 starts the download;
	 * otherwise a missing item is a failure only when the OEM flag asks for it, and any other case
	 * reports "Firmware already updated". Returns true on every path that does not throw.
	 */
	private boolean handleOTACommand(CommandAndDeviceCommandId CADID) throws Exception {
		String currFW = OEMManager.get().getOTAVer();
		// The same model is used for the query and the error message
		String oemModel = OEMManager.get().getModel();
		String modelForOTA = StringUtils.isEmpty(oemModel) ? Build.MODEL : oemModel;
		HashMap dataMap = RestClient.get().getDataFromServer(
				"/sl/device/checkOTAUpdates/" + ConfigManager.get().getID()
						+ "?currentver=" + currFW
						+ "&model=" + modelForOTA, HashMap.class);
		dataMap = (HashMap) dataMap.get("data");
		Integer versionCompare = (Integer) dataMap.get("versionCompare");
		HashMap fw = (HashMap) dataMap.get("fwUpdateData");
		if (versionCompare == 2) {
			doOTAUpdate(CADID, currFW, fw);
		} else if (fw == null && OEMManager.get().reportMissingOtaItemAsFailure()) {
			// No OTA item for this model: reported as a failed command
			throw new Exception(
					"No firmware update is available for model \""
							+ modelForOTA + "\" in this account's OTA "
							+ "repository (installed version: "
							+ (StringUtils.isEmpty(currFW) ? "unknown" : currFW) + ")");
		} else {
			CommandsManager.get().reportSuccess(CADID, "Firmware already updated");
		}
		return true;
	}

	/**
	 * No download happens here: it returns true at once and runs on the executor. That work sets a
	 * full sync for the next start-up and builds metadata carrying the mock_ota_ver version.
	 * Inside a workflow it only reports when mock_ota_fake_no_ota is set; outside a workflow it
	 * sends the "Starting OTA update" step.
	 */
	private boolean doMockOTAUpdate(CommandAndDeviceCommandId CADID) throws Exception {
		if (FirmwareUpdateManager.get().handlePreWorkflowOTA(CADID)) return true;
		Manager.get().threadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).edit().putBoolean("do_full_sync_at_startup", true).commit();
					final FirmwareUpdateMetaData metaData = new FirmwareUpdateMetaData();
					HashMap fw = new HashMap();
					metaData.setCommandAndDeviceCommandId(CADID);
					fw.put("currVer", PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getString("mock_ota_ver", "1"));
					metaData.setOtaData(fw);
					log.debug("startOTAUpdate success");
					if (WorkflowCommandHandler.get().isWorkflow(CADID)) {
						boolean fakeNoOTA = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getBoolean("mock_ota_fake_no_ota", false);
						if (fakeNoOTA) {
							reportWorkflow(CADID, null);
						}
						return;
					}
					CommandsManager.get().sendStep("0", "2", CADID.getDeviceCommandID(), "Starting OTA update",
							metaData.getCommandAndDeviceCommandId().getHeaders());

				} catch (Exception e) {
					log.error("", e);
				}

			}
		});
		return true;
	}

	/**
	 * Clears the pre-reboot flag and advances the workflow step before reporting. It then puts the
	 * workflow back as the command data, so handleWorkflow resumes from the workflow rather than
	 * the OTA command.
	 */
	public void reportWorkflow(CommandAndDeviceCommandId CADID, Exception e) {
		CADID.onPreReboot = false;
		WorkflowCommandHandler.get().removePending(CADID);
		WorkflowCommandHandler.get().progressStep(CADID);
		if (e != null)
			CommandsManager.get().reportFailure(CADID, e);
		else
			CommandsManager.get().reportSuccess(CADID, "Already up-to-date");
		CADID.getCommand().setCommandData(CADID.commandWorkflow);
		WorkflowCommandHandler.get().handleWorkflow(CADID, true);
	}

	/**
	 * oldVer is the currOTAVer saved at sub-step 0. An unchanged version throws unless mock_ota is
	 * set, and in mock mode it always reports success.
	 */
	public void handlePostRebootWorkflowOTA(CommandAndDeviceCommandId CADID) throws Exception {
		String currFW = getCurrentFWVer();
		String oldVer = CADID.getInternalStringProp("currOTAVer");
		boolean mockOTA = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).getBoolean("mock_ota", false);
		if (!mockOTA && StringUtils.equalsIgnoreCase(currFW, oldVer)) {
			throw new Exception("Firmware update failed");
		} else {
			CommandsManager.get().reportSuccess(CADID);
			try {
				SystemInfoManager.get().sendDeviceSystemInfo();
			} catch (Exception ex) {
				log.error("", ex);
			}
		}
	}


	/**
	 * Needs system process rights and recovery-install support in the service client. When
	 * test_fw_url is set, both url and md5 are replaced by the test values. currVer is stored so
	 * the version comparison after restart has a baseline. The download goes to OtaTempPath plus
	 * ".download".
	 */
	private void doOTAUpdate(CommandAndDeviceCommandId CADID, String currFW, HashMap fw) throws Exception {
		if (!ProcessTools.system ||
				!SCManagerClient.get().isRecoverySystemInstallPackageSupported())
			throw new OldVersionException("Firmware OTA update requires scmanager version 12010110");
		String url = ConfigManager.get().getString("test_fw_url", "");
		if (StringUtils.isNotEmpty(url)) {
			fw.put("url", url);
		}
		String testHash = ConfigManager.get().getString("test_fw_md5", "");
		if (StringUtils.isNotEmpty(url)) {
			fw.put("md5", testHash);
		}
		fw.put("currVer", currFW);
		url = (String) fw.get("url");
		FirmwareUpdateMetaData metaData = new FirmwareUpdateMetaData(fw, CADID);
		USCDownloadManager.get().enqueueDownload(url, "Firmware OTA", OtaTempPath + ".download", metaData, true);
	}

	/**
	 * A leading "v" is stripped from the current version before comparing. A result of 2 queues
	 * the download just as doOTAUpdate does, any other result reports "Firmware already updated",
	 * and a null server reply is rejected as unsupported.
	 */
	private boolean handlePrometheanOTA(CommandAndDeviceCommandId CADID) throws Exception {
		String currFW = getCurrentFWVer();
		HashMap dataMap = getOTADataMap();
		if (dataMap == null) {
			throw new Exception("Firmware OTA not supported for this device");
		}

		dataMap = (HashMap) dataMap.get("data");
		HashMap fw = (HashMap) dataMap.get("firmwareOTA");
		String fwVer = (String) fw.get("version");
		int res = VersionTools.versionCompare(StringUtils.replace(currFW, "v", ""), fwVer);
		if (res == 2) {
			if (!ProcessTools.system ||
					!SCManagerClient.get().isRecoverySystemInstallPackageSupported())
				throw new OldVersionException("Firmware OTA update requires scmanager version 12010110");
			String url = ConfigManager.get().getString("test_fw_url", "");
			if (StringUtils.isNotEmpty(url)) {
				fw.put("url", url);
			}
			String testHash = ConfigManager.get().getString("test_fw_md5", "");
			if (StringUtils.isNotEmpty(url)) {
				fw.put("md5", testHash);
			}
			fw.put("currVer", currFW);
			url = (String) fw.get("url");
			FirmwareUpdateMetaData metaData = new FirmwareUpdateMetaData(fw, CADID);
			USCDownloadManager.get().enqueueDownload(url, "Firmware OTA", OtaTempPath + ".download", metaData,
					true);
		} else {
			CommandsManager.get().reportSuccess(CADID, "Firmware already updated");
		}
		return true;
	}


	public String getCurrentFWVer() throws IOException, InterruptedException {
		// OEM-provided firmware version wins, then the test override,
		// then the system properties.
		String oemFW = OEMManager.get().getOTAVer();
		if (StringUtils.isNotEmpty(oemFW))
			return oemFW;
		String testFW = ConfigManager.get().getString("test_curr_fw_version", "");
		if (StringUtils.isNotEmpty(testFW))
			return testFW;
		// The newline from getprop is stripped. When that still leaves an empty value and the
		// process runs as system, the incremental build property is asked for instead, so the
		// result can still be empty.
		String res = ProcessTools.runNoRootGetOutput(new String[]{"getprop", "ro.product.firmware"}).getStdout();
		res = StringUtils.replace(res, "\n", "");
		try {
			if (StringUtils.isEmpty(res) && ProcessTools.system) {
				try {
					res = SCManagerClient.get().getSystemProp("ro.system.build.version.incremental");
				} catch (RemoteException e) {
					log.error("Error getting ro.system.build.version.incremental", e);
				}
			}
		} catch (Exception e) {
			log.error("Error getting ro.product.firmware", e);
		}
		return res;
	}

	@Override
	public boolean processCommand(CommandAndDeviceCommandId CADID) throws Exception {
		commandsManagerBase.updateCommandStatus(CADID.getDeviceCommandID(),
				"PROGRESS", "",
				CADID);
		boolean res = false;
		if (CADID.getCommand().getCommandData() instanceof CommandSendOTAItem) {
			res = handleCommandSendOTAItem(CADID);
		} else {
			res = handleCommandOTAFirmwareUpdate(CADID);
		}

		return res;
	}

	private boolean handleCommandSendOTAItem(CommandAndDeviceCommandId CADID) throws Exception {
		// Capability gate for OEMs whose OTA capability also gates repository items
		if (OEMManager.get().otaCapabilityGatesRepositoryItems() && !OEMManager.get().hasOTA())
			throw new Exception("Firmware OTA is off on this device (has_ota=false; on Giada it stays off until the SCManager staging fix ships)");

		CommandSendOTAItem ota = (CommandSendOTAItem) CADID.getCommand().getCommandData();
		OTAItem item = ota.getOtaItem();
		// Uses the same keys as the server paths (url, md5, currVer), so handleFinishedDownload
		// and the restart finalisation read every source the same way.
		HashMap fwData = new HashMap();
		fwData.put("version", item.getVersion());
		fwData.put("desc", item.getRepositoryItemDesc());
		fwData.put("url", item.getUrl());
		fwData.put("md5", item.getHash());
		fwData.put("model", item.getModels());
		String currFW = getCurrentFWVer();

		if (!StringUtils.isEmpty(item.getVersion()) && !StringUtils.equalsIgnoreCase(item.getVersion(), "-1")) {
			// Only a newer version is installed; a failed comparison lets the update go on
			int res = 1;
			try {
				res = OEMManager.get().compareOtaCurrentVersionBeforeUpdate(item.getVersion());
			} catch (Exception e) {
				log.error("", e);
			}
			// A result of 0 or below stops the command, while any positive result, including the
			// default 1 kept after a comparison exception, continues.
			if (res < 0) {
				throw new Exception("OTA version (" + item.getVersion() + ") is lower than the installed version (" + item.getVersion() + ")");
			} else if (res == 0) {
				throw new Exception("OTA version (" + item.getVersion() + ") is the same as the installed version (" + item.getVersion() + ")");
			}
		}
		if (!ProcessTools.system ||
				!SCManagerClient.get().isRecoverySystemInstallPackageSupported())
			throw new OldVersionException("Firmware OTA update requires scmanager version 12010110");
		String url = ConfigManager.get().getString("test_fw_url", "");
		if (StringUtils.isNotEmpty(url)) {
			fwData.put("url", url);
		}
		String testHash = ConfigManager.get().getString("test_fw_md5", "");
		if (StringUtils.isNotEmpty(url)) {
			fwData.put("md5", testHash);
		}
		fwData.put("currVer", currFW);
		url = (String) fwData.get("url");
		FirmwareUpdateMetaData metaData = new FirmwareUpdateMetaData(fwData, CADID);
		// Recomputed before queueing, so on API 29+ a path left over from an earlier API 30+ move
		// goes back to update.zip in the app downloads folder.
		initOtaTempPath();
		USCDownloadManager.get().enqueueDownload(url, "Firmware OTA", OtaTempPath + ".download", metaData,
				true);

		return true;
	}

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId CADID) {
		if (CADID.getCommand().getCommandData() instanceof CommandOTAFirmwareUpdate ||
				CADID.getCommand().getCommandData() instanceof CommandSendOTAItem)
			return true;
		return false;
	}

	/**
	 * On API 29+ the path becomes update.zip in the app-specific external Downloads folder; on
	 * older versions the current value is kept.
	 */
	public void initOtaTempPath()
	{
		if (android.os.Build.VERSION.SDK_INT >= 29) {
			OtaTempPath = Manager.get().appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/update.zip";
		}
	}
}
