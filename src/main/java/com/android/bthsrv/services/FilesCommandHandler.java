package com.android.bthsrv.services;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.services.CommandHandlerBase;
import com.belrorel.entities.AppRepoItem;
import com.belrorel.entities.FilesBundleRepoItem;
import com.belrorel.entities.RepositoryFileMetaData;
import com.belrorel.entities.commands.CommandCollectFiles;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.commands.CommandSendFile;
import com.belrorel.entities.commands.CommandfilesBundle;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileSubItem;
import com.belrorel.entities.profiles.SyncData;
import com.belrorel.entities.profiles.SyncResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.DownloadFailedException;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PackageInstaller;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ZipToolsCommon;

/**
 * File commands: CommandSendFile (an app is downloaded through PackageInstallDownloadCoordinator
 * and installed in handlePostDownloadInstall, another file is saved to the downloads folder),
 * CommandfilesBundle (files saved under the bundle's destPath), CommandCollectFiles (a file,
 * folder or the log uploaded through DeviceFileUploader); and the synchronous package install of
 * profiles, the persistent packages of the profile sync and the apps kept for every user.
 */
public class FilesCommandHandler extends CommandHandlerBase {
	static Logger log = LoggerFactory.getLogger(FilesCommandHandler.class);

	static final String PERSISTENT_PACKAGES = "persistent_packages";
	static final String MULTI_USER_APPS = "multi_user_apps";
	static final String PACKAGE_VERIFIER = "package_verifier_enable";

	private String savedVerifierState;

	public static FilesCommandHandler get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final FilesCommandHandler INSTANCE = new FilesCommandHandler();
	}

	private FilesCommandHandler() {
	}

	@Override
	public boolean isMyCommand(CommandAndDeviceCommandId commandAndDeviceCommand) {
		CommandData data = commandAndDeviceCommand.getCommand().getCommandData();
		return data instanceof CommandSendFile || data instanceof CommandfilesBundle || data instanceof CommandCollectFiles;
	}

	@Override
	public boolean processCommand(CommandAndDeviceCommandId cadid) throws Exception {
		CommandData data = cadid.getCommand().getCommandData();
		if (data instanceof CommandSendFile)
			return handleSendFile(cadid, ((CommandSendFile) data).getRepositoryFileMetaData());
		if (data instanceof CommandfilesBundle) {
			handleFilesBundle(((CommandfilesBundle) data).getFilesBundleRepoItem());
			return false;
		}
		return handleCollectFiles(cadid, (CommandCollectFiles) data);
	}

	private static String packageName(RepositoryFileMetaData meta) {
		return meta.getProperties() == null ? null : (String) meta.getProperties().get("packageName");
	}

	private static boolean isSplit(RepositoryFileMetaData meta) {
		return meta.getProperties() != null && Boolean.TRUE.equals(meta.getProperties().get("split"));
	}

	private boolean handleSendFile(CommandAndDeviceCommandId cadid, RepositoryFileMetaData meta) throws Exception {
		String packageName = packageName(meta);
		if (StringUtils.isEmpty(packageName)) {
			// not an app: the file is saved to the downloads folder
			File dir = Manager.get().appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			download(meta.getFileLocation(), new File(dir, new File(meta.getFileName()).getName()));
			return false;
		}
		PackageInstallDownloadCoordinator.get().enqueuePackageDownload(meta.getFileLocation(), packageName,
				meta.getRepositoryFileMetaDataID(), cadid, meta.getProperties(), isSplit(meta), meta.getRepositoryFileMetaDataID());
		return true;
	}

	/**
	 * Installs a package that PackageInstallDownloadCoordinator downloaded and reports the command.
	 */
	public void handlePostDownloadInstall(String apkPath, String url, String packageName, HashMap<String, Object> properties,
										  boolean isSplitApk, CommandAndDeviceCommandId cadid, String repoItemId) throws Exception {
		log.debug("installing " + packageName + " from " + url);
		installApk(apkPath, packageName, properties, isSplitApk);
		OEMManager.get().installProgress("INSTALL_SUCCESS", packageName, repoItemId, null);
		if (cadid != null)
			CommandsManager.get().reportSuccess(cadid);
	}

	/**
	 * Profile package install: downloads and installs now. A download failure is a
	 * DownloadFailedException (transient); install failures are other exceptions.
	 */
	public boolean handleRepositoryFileMetaDataFromSync(RepositoryFileMetaData meta, String profileId,
														HashMap<String, Object> profileExecutionContext, CommandAndDeviceCommandId cadid) throws Exception {
		String packageName = packageName(meta);
		log.debug("profile " + profileId + " installs " + packageName);
		File apk = new File(PackageInstallDownloadCoordinator.get().getStagingDir(), meta.getRepositoryFileMetaDataID() + ".apk");
		download(meta.getFileLocation(), apk);
		installApk(apk.getAbsolutePath(), packageName, meta.getProperties(), isSplit(meta));
		OEMManager.get().installProgress("INSTALL_SUCCESS", packageName, meta.getRepositoryFileMetaDataID(), null);
		return true;
	}

	private void download(String url, File file) throws DownloadFailedException {
		try {
			file.getParentFile().mkdirs();
			NetworkTools.get().DownloadFile(url, file.getAbsolutePath());
		} catch (Exception e) {
			throw new DownloadFailedException("Download failed: " + url, e);
		}
	}

	/**
	 * The OEM layer installs when it handles packages; as device owner the install is silent and
	 * waited for, otherwise the platform installer asks the user.
	 */
	private void installApk(String apkPath, String packageName, HashMap<String, Object> properties, boolean isSplitApk) throws Exception {
		Context context = Manager.get().appContext;
		HashMap<String, Object> props = properties == null ? new HashMap<>() : new HashMap<>(properties);
		if (isSplitApk)
			props.put("split", true);
		if (OEMManager.get().isHandlePackageInstall() && OEMManager.get().installApp(Collections.singletonList(new File(apkPath)), props))
			return;
		Bundle extras = new Bundle();
		extras.putSerializable("properties", props);
		extras.putString("packageName", packageName);
		if (ProcessTools.isDeviceOwner() || ProcessTools.deviceOwnerSecondary)
			DeviceAdminTools.installPackageSync(context, apkPath, extras, true);
		else
			PackageInstaller.InstallPackageWithResult(context, apkPath, extras);
		if (StringUtils.isNotEmpty(packageName)) {
			Set<String> apps = new HashSet<>(ConfigManager.get().getStringSet(MULTI_USER_APPS, new HashSet<>()));
			apps.add(packageName);
			ConfigManager.get().putStringSet(MULTI_USER_APPS, apps);
		}
	}

	public void removeMultiUserApp(String packageName) {
		Set<String> apps = new HashSet<>(ConfigManager.get().getStringSet(MULTI_USER_APPS, new HashSet<>()));
		if (apps.remove(packageName))
			ConfigManager.get().putStringSet(MULTI_USER_APPS, apps);
	}

	public boolean isLowerVersionThanCurrent(RepositoryFileMetaData meta) {
		String packageName = packageName(meta);
		Object versionCode = meta.getProperties() == null ? null : meta.getProperties().get("versionCode");
		if (StringUtils.isEmpty(packageName) || !(versionCode instanceof Number))
			return false;
		try {
			return ((Number) versionCode).longValue() < PackageTools.getPackageVersion(Manager.get().appContext, packageName);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean shouldDisablePlayProtectScan(RepositoryFileMetaData meta) {
		if (meta.getProperties() != null && meta.getProperties().get("disablePlayProtectScan") instanceof Boolean)
			return (Boolean) meta.getProperties().get("disablePlayProtectScan");
		return ConfigManager.get().getBoolean("disable_play_protect_scan", false);
	}

	/**
	 * Turns the package verifier off for the coming install (system builds only); the state is
	 * put back in postInstallPackageWithResult.
	 */
	public synchronized void preInstallPackageWithResult(boolean disablePlayProtectScan) {
		if (!disablePlayProtectScan || !ProcessTools.system)
			return;
		savedVerifierState = StringUtils.defaultIfEmpty(SCManagerClient.get().getSettings("global", PACKAGE_VERIFIER), "1");
		SCManagerClient.get().settingsOp("put", "global", PACKAGE_VERIFIER, "0");
	}

	public synchronized void postInstallPackageWithResult() {
		if (savedVerifierState == null)
			return;
		SCManagerClient.get().settingsOp("put", "global", PACKAGE_VERIFIER, savedVerifierState);
		savedVerifierState = null;
	}

	/**
	 * Tells the server the installed versions of the persistent packages.
	 */
	public void handleSyncAppsRequest(SyncData syncData) {
		HashMap<String, Object> installed = new HashMap<>();
		for (String packageName : ConfigManager.get().getStringSet(PERSISTENT_PACKAGES, new HashSet<>())) {
			try {
				installed.put(packageName, PackageTools.getPackageVersion(Manager.get().appContext, packageName));
			} catch (PackageManager.NameNotFoundException e) {
				installed.put(packageName, -1);
			}
		}
		syncData.getProperties().put("persistentPackages", installed);
	}

	/**
	 * The persistent packages are the apps of the persistent items of the device's profiles.
	 */
	public void handleSyncAppsResponseFromProfiles(SyncResponse syncResponse) {
		if (syncResponse.getAllProfilesWithIndex() == null)
			return;
		Set<String> packages = new HashSet<>();
		for (Profile profile : syncResponse.getAllProfilesWithIndex()) {
			if (profile.getProfileSubItems() == null)
				continue;
			for (ProfileSubItem item : profile.getProfileSubItems()) {
				if (Boolean.TRUE.equals(item.getPersistent()) && item.getRepoItem() instanceof AppRepoItem
						&& ((AppRepoItem) item.getRepoItem()).getRepositoryFileMetaData() != null) {
					String packageName = packageName(((AppRepoItem) item.getRepoItem()).getRepositoryFileMetaData());
					if (StringUtils.isNotEmpty(packageName))
						packages.add(packageName);
				}
			}
		}
		ConfigManager.get().putStringSet(PERSISTENT_PACKAGES, packages);
	}

	/**
	 * Saves each file of the bundle under destPath; the download URL of a file is the bundle's
	 * moreData entry with the file's name.
	 */
	private void handleFilesBundle(FilesBundleRepoItem bundle) throws Exception {
		Map<String, Object> urls = bundle.getMoreData() == null ? new HashMap<>() : bundle.getMoreData();
		for (String name : bundle.getFiles()) {
			Object url = urls.get(name);
			if (url == null)
				throw new Exception("No download URL for " + name);
			download(url.toString(), new File(bundle.getDestPath(), name));
		}
	}

	private boolean handleCollectFiles(CommandAndDeviceCommandId cadid, CommandCollectFiles cmd) throws Exception {
		Context context = Manager.get().appContext;
		if (cmd.isCollectBugreport())
			throw new Exception("Bug report collection is not supported on this device");
		File tempDir = new File(ProcessTools.getTempFolder(context));
		tempDir.mkdirs();
		File file;
		if (cmd.isCollectLogFile()) {
			file = new File(tempDir, "logcat_" + System.currentTimeMillis() + ".txt");
			ProcessTools.runNoRootGetOutput(new String[]{"logcat", "-d", "-f", file.getAbsolutePath()});
		} else {
			file = new File(cmd.getPath());
			if (file.isDirectory()) {
				File zip = new File(tempDir, file.getName() + ".zip");
				ZipToolsCommon.ZipCreate(zip.getAbsolutePath(), new ArrayList<>(Collections.singletonList(file.getAbsolutePath())));
				file = zip;
			}
		}
		DeviceFileUploader.UploadResult result = new DeviceFileUploader().upload(file, cmd, false);
		for (Map.Entry<String, String> prop : result.toStatusProperties().entrySet())
			cadid.addHeader(prop.getKey(), prop.getValue());
		CommandsManager.get().reportSuccess(cadid, result.toStatusNote());
		return true;
	}
}
