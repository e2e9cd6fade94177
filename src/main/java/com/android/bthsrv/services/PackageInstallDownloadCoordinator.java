/*
 * Downloads packages into a staging folder through USCDownloadManager and carries each download on
 * to an install, a retry or a reported failure. A request builds a metadata object (URLs, staging
 * paths, command, profile keys, retry count) that is stored with the download. The observers
 * registered by init() receive completion and progress events, ignore any download whose data is
 * not that metadata type, and pass results to OEMManager, CommandsManager and ProfilesManager. The
 * two per-download maps hold throttling state and are cleared when a download ends. init() must
 * run before deferredStartupRecovery(), which otherwise only logs a warning.
 */
package com.android.bthsrv.services;

import android.app.DownloadManager;
import android.os.Environment;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.profiles.ProfilesManager;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.USCDownloadManager;

@SuppressWarnings({"unused"})
public class PackageInstallDownloadCoordinator {
    static Logger log = LoggerFactory.getLogger(PackageInstallDownloadCoordinator.class);
    // Set once init() has registered the observers; deferredStartupRecovery() checks it before
    // sweeping.
    private boolean initialized = false;
    /**
     * Last reported progress percent per active downloadId. Entries are removed
     * when the download terminates (see {@link #handleDownloadComplete}), so
     * this map is bounded to the number of currently in-flight downloads.
     */
    private ConcurrentHashMap<Long, Integer> sentProgress = new ConcurrentHashMap<>();
    // 5 * 60,000 = 300,000 ms between profile DOWNLOADING refreshes for one download.
    private static final long PROFILE_TTL_REFRESH_INTERVAL_MS = 5 * 60_000L;
    // Keyed by downloadId, holds the wall-clock time of the last profile refresh sent from a
    // progress event; removed when the download completes.
    private final ConcurrentHashMap<Long, Long> lastProfileRefreshMs = new ConcurrentHashMap<>();

    // Holder idiom: the JVM creates INSTANCE when get() first touches this nested class, so there
    // is one coordinator per class loader.
    public static class Holder {
        static final PackageInstallDownloadCoordinator INSTANCE = new PackageInstallDownloadCoordinator();
    }

    public static PackageInstallDownloadCoordinator get() {
        return Holder.INSTANCE;
    }

    private PackageInstallDownloadCoordinator() {
    }

    public void init() {
        // Makes repeated calls no-ops, so each observer is added to the USCDownloadManager events
        // only once.
        if (initialized) return;
        USCDownloadManager.get().init(Manager.get().appContext);
        USCDownloadManager.get().onDownloadComplete.addObserver(onDownloadCompleteObserver);
        USCDownloadManager.get().onDownloadUpdate.addObserver(onDownloadUpdateObserver);
        initialized = true;
        log.debug("PackageInstallDownloadCoordinator initialized (sweep deferred)");
    }

    /**
     * Sweeps finished package downloads and refreshes the profile state of active ones.
     * Kept out of init() so that init() returns without running the sweep.
     */
    public void deferredStartupRecovery() {
        // Without init() the download manager and observers are not set up, so the sweep is
        // skipped rather than run.
        if (!initialized) {
            log.warn("deferredStartupRecovery called before init, skipping");
            return;
        }
        // Finished downloads go through handleDownloadComplete (install, retry or failure) before
        // active downloads get their profile state refreshed.
        sweepPendingDownloads();
        reconcileActiveDownloads();
        log.debug("PackageInstallDownloadCoordinator deferred startup recovery completed");
    }

    public String getStagingDir() {
        // getExternalFilesDir returns null when external storage is unavailable, so app-internal
        // storage is used instead.
        File dir = Manager.get().appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (dir == null) {
            dir = new File(Manager.get().appContext.getFilesDir(), "downloads");
        }
        File stagingDir = new File(dir, "package-installs");
        // The mkdirs result is not checked; the path is returned either way.
        if (!stagingDir.exists()) stagingDir.mkdirs();
        return stagingDir.getAbsolutePath();
    }

    /**
     * Enqueue a package download for staged install flow through USCDownloadManager.
     * Returns the downloadId on success.
     */
    public long enqueuePackageDownload(String url, String packageName, String repoId, CommandAndDeviceCommandId cmd, HashMap<String, Object> properties, boolean isSplitApk, String repoItemId) throws Exception {
        // retryCount starts at 0 and travels with this object through every re-enqueue, which is
        // how shouldRetry counts attempts.
        PackageInstallDownloadMetaData meta = new PackageInstallDownloadMetaData();
        meta.setFlowType("direct_command");
        meta.setPackageName(packageName);
        meta.setUrl(url);
        meta.setFileId(repoId);
        meta.setProperties(properties);
        meta.setCommandAndDeviceCommandId(cmd);
        meta.setSplitApk(isSplitApk);
        meta.setRetryCount(0);

        // Named after repoId when one is given, so two requests with the same repoId share staging
        // paths; otherwise a random UUID keeps them apart. Example: repoId "abc" gives
        // ".../package-installs/abc.apk.download" and ".../abc.apk".
        String fileName = StringUtils.isEmpty(repoId) ? UUID.randomUUID().toString() : repoId;
        String downloadPath = getStagingDir() + "/" + fileName + ".apk.download";
        String apkPath = getStagingDir() + "/" + fileName + ".apk";
        meta.setDownloadPath(downloadPath);
        meta.setApkPath(apkPath);

        // cmd is dereferenced here, so it must not be null. Only a command whose "ct" header is
        // "profile" gets profile keys; the others leave profileId null, which turns off every
        // profile-state update later.
        if (cmd.headers != null && "profile".equals(cmd.headers.get("ct"))) {
            meta.setProfileId(cmd.getDeviceCommandID());
            meta.setProfileVersion(cmd.headers.get("profileVersion"));
            meta.setRepoItemId(cmd.headers.get("repo_id"));
        }
        // Fallback: populate repoItemId from the repoItemId parameter if not set from cmd headers
        if (meta.getRepoItemId() == null) {
            meta.setRepoItemId(repoItemId);
        }

        log.debug("enqueuePackageDownload: " + packageName + " url: " + url);
        // Returns the id assigned by USCDownloadManager; NETWORK_WIFI limits the DownloadManager
        // request to Wi-Fi.
        return USCDownloadManager.get().enqueueDownload(
                url,
                "Installing " + (StringUtils.isNotEmpty(packageName) ? packageName : "package"),
                downloadPath,
                meta,
                true,
                DownloadManager.Request.NETWORK_WIFI);
    }

    private Observer onDownloadCompleteObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                HashMap map = (HashMap) o;
                Object objData = map.get("data");
                // Completion events for downloads not started by this class carry other data types
                // and are skipped.
                if (!(objData instanceof PackageInstallDownloadMetaData)) return;

                handleDownloadComplete(map);
            } catch (Exception e) {
                log.error("PackageInstallDownloadCoordinator onDownloadComplete", e);
            }
        }
    };

    private Observer onDownloadUpdateObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            try {
                HashMap map = (HashMap) o;
                // The metadata is looked up in stored downloads by id rather than read from the
                // event map; a non-Long id or a missing progress value throws and is logged by the
                // outer catch.
                Long downloadId = (Long) map.get("id");
                Object objData = USCDownloadManager.get().getDownloadFRomPref(downloadId);
                if (!(objData instanceof PackageInstallDownloadMetaData)) return;

                PackageInstallDownloadMetaData meta = (PackageInstallDownloadMetaData) objData;
                // Progress arrives as a Double and is truncated, so 42.9 becomes 42.
                int ind = (int) (double) ((Double) map.get("progress"));

                // Refresh the profile item state at most every 5 minutes while downloading.
                if (meta.getProfileId() != null) {
                    Long lastRefresh = lastProfileRefreshMs.get(downloadId);
                    long now = System.currentTimeMillis();
                    // Refreshes on the first event for a download and then whenever 300,000 ms
                    // have passed. The time is stored before the call so a failing refresh is not
                    // retried on every event.
                    if (lastRefresh == null || now - lastRefresh >= PROFILE_TTL_REFRESH_INTERVAL_MS) {
                        lastProfileRefreshMs.put(downloadId, now);
                        try {
                            ProfilesManager.get().updateProfileItemStateByProfileID(
                                    meta.getProfileId(),
                                    meta.getProfileVersion(),
                                    "package",
                                    meta.getRepoItemId(),
                                    "DOWNLOADING",
                                    false);
                        } catch (Exception e) {
                            log.error("Failed to refresh profile TTL for " + meta.getPackageName(), e);
                        }
                    }
                }

                // Progress-change throttle + dedup
                Integer lastSent = sentProgress.get(downloadId);
                // Sends the first event, any 100, and otherwise only a rise of at least 5 points.
                // Example: last sent 40, so 43 is dropped and 45 is sent. A lower value such as 20
                // gives a negative gap and is dropped too.
                if (lastSent != null && ind < 100 && (ind - lastSent) < 5) return;
                sentProgress.put(downloadId, ind);

                // Fire progress event to OEMManager
                String packageName = meta.getPackageName();
                String repoId = meta.getRepoItemId();
                java.util.HashMap<String, Object> props = new java.util.HashMap<>();
                props.put("percent", ind);
                OEMManager.get().installProgress("DOWNLOADING", packageName, repoId, props);

                // MDM progress message, only if cmdId is present
                CommandAndDeviceCommandId cmd = meta.getCommandAndDeviceCommandId();
                // Downloads without a command still emit the OEMManager event but send no command
                // status.
                if (cmd != null) {
                    CommandsManager.get().updateCommandStatus(
                            cmd.getDeviceCommandID(), "PROGRESS",
                            "Downloading " + ind + "%", cmd);
                }
            } catch (Exception e) {
                log.error("PackageInstallDownloadCoordinator onDownloadUpdate", e);
            }
        }
    };

    // Shared by the completion observer and the startup sweep, so it must cope with any finished
    // package download.
    private void handleDownloadComplete(HashMap map) {
        PackageInstallDownloadMetaData meta = (PackageInstallDownloadMetaData) map.get("data");
        // Handle id as Long or Integer; anything else falls back to 0
        Object rawId = map.get("id");
        // An id that is neither Long nor Integer leaves 0, and the map removals and removeDownload
        // then act on id 0.
        long downloadId = 0;
        if (rawId instanceof Long) {
            downloadId = (Long) rawId;
        } else if (rawId instanceof Integer) {
            downloadId = (Integer) rawId;
        }

        // Unboxing: a missing status or reason throws NullPointerException, which both callers
        // catch and log.
        int success = (int) map.get("status");
        int reason = (int) map.get("reason");

        // Clear progress tracking so a re-enqueued retry reports fresh
        sentProgress.remove(downloadId);
        // Removing both entries when a download ends keeps these maps limited to in-flight
        // downloads.
        lastProfileRefreshMs.remove(downloadId);

        // Clean up DownloadManager record
        USCDownloadManager.get().removeDownload(downloadId);

        // Read after removeDownload, from the metadata already taken out of the event map.
        CommandAndDeviceCommandId cmd = meta.getCommandAndDeviceCommandId();
        String packageName = meta.getPackageName();

        if (success != DownloadManager.STATUS_SUCCESSFUL) {
            String reasonStr = USCDownloadManager.get().getErrorString(reason);
            log.error("Package download failed for " + packageName + ": " + reasonStr);

            // On retry the same metadata object is re-enqueued, so paths, command and profile keys
            // carry over and only retryCount changes.
            if (shouldRetry(reason, meta)) {
                try {
                    // Clean up stale files from the failed attempt before re-enqueuing.
                    try {
                        // Only the final .apk is removed here; downloadPath is passed again as the
                        // new destination.
                        File staleApk = new File(meta.getApkPath());
                        if (staleApk.exists()) ProcessTools.forceDelete(staleApk);
                    } catch (Exception e2) {
                        log.error("Failed to clean stale apk before retry", e2);
                    }
                    // Incremented before enqueueing, so the count seen by shouldRetry on the next
                    // failure includes this attempt.
                    meta.setRetryCount(meta.getRetryCount() + 1);
                    log.debug("Re-enqueuing download for " + packageName + " (attempt " + meta.getRetryCount() + ")");
                    USCDownloadManager.get().enqueueDownload(
                            meta.getUrl(),
                            "Installing " + (StringUtils.isNotEmpty(packageName) ? packageName : "package"),
                            meta.getDownloadPath(),
                            meta,
                            false,
                            DownloadManager.Request.NETWORK_WIFI);
                    // Returning skips the failure reporting below. If enqueueDownload throws,
                    // control falls through and the download is reported as failed.
                    return;
                } catch (Exception e) {
                    log.error("Failed to re-enqueue download", e);
                }
            }

            // Emit INSTALL_FAILED to OEMManager
            OEMManager.get().installProgress("INSTALL_FAILED", packageName, meta.getRepoItemId(), null);

            // Report failure to MDM
            CommandsManager.get().reportFailure(cmd,
                    new Exception("Download failed: " + reasonStr));

            // Clean up stale files from the failed attempt.
            try {
                // Both staged files are removed so a later request that uses the same repoId
                // starts from empty paths.
                File staleApk = new File(meta.getApkPath());
                if (staleApk.exists()) ProcessTools.forceDelete(staleApk);
                File staleDownload = new File(meta.getDownloadPath());
                if (staleDownload.exists()) ProcessTools.forceDelete(staleDownload);
            } catch (Exception e) {
                log.error("Failed to clean up stale download files", e);
            }

            // Ends the failure path before the success events below.
            return;
        }

        // Success — emit DONE_DOWNLOAD, then hand off to FilesCommandHandler for install
        log.debug("Package download complete for " + packageName + ", starting install");

        // Fires only when status equals STATUS_SUCCESSFUL; every other status took the failure
        // branch above.
        OEMManager.get().installProgress("DONE_DOWNLOAD", packageName, meta.getRepoItemId(), null);

        // Update profile item state to INSTALLING before starting installation
        if (meta.getProfileId() != null) {
            // A failing profile update is logged and does not stop the install.
            try {
                ProfilesManager.get().updateProfileItemStateByProfileID(
                        meta.getProfileId(),
                        meta.getProfileVersion(),
                        "package",
                        meta.getRepoItemId(),
                        "INSTALLING",
                        false);
            } catch (Exception e) {
                log.error("Failed to update profile state to INSTALLING", e);
            }
        }

        try {
            // Hands over apkPath, not downloadPath. Any exception from the install is turned into
            // INSTALL_FAILED plus a command failure report.
            FilesCommandHandler.get().handlePostDownloadInstall(
                    meta.getApkPath(),
                    meta.getUrl(),
                    meta.getPackageName(),
                    meta.getProperties(),
                    meta.isSplitApk(),
                    meta.getCommandAndDeviceCommandId(),
                    meta.getRepoItemId());
        } catch (Exception e) {
            log.error("Post-download install failed for " + packageName, e);
            OEMManager.get().installProgress("INSTALL_FAILED", packageName, meta.getRepoItemId(), null);
            CommandsManager.get().reportFailure(cmd, e);
        }
    }

    private boolean shouldRetry(int reason, PackageInstallDownloadMetaData meta) {
        // With the default of 2, a download gets at most three attempts: retryCount 0 and 1
        // re-enqueue, and 2 stops.
        int maxRetries = ConfigManager.get().getInt("package_install_dm_max_reenqueues", 2);
        // The cap is checked first, so even a 503 is not retried once the limit is reached.
        if (meta.getRetryCount() >= maxRetries) return false;
        // 5xx transient server errors
        if (reason >= 500 && reason < 600) return true;
        // 408 timeout, 429 rate-limit
        if (reason == 408 || reason == 429) return true;
        // Client errors that are NOT transient — do not retry
        if (reason >= 400 && reason < 500) return false;
        // DownloadManager error codes that are transient
        switch (reason) {
            // These DownloadManager error constants lie outside 400–599, so they reach this
            // switch. For example, 503 retries, 404 does not, and ERROR_CANNOT_RESUME retries.
            case DownloadManager.ERROR_UNKNOWN:
            case DownloadManager.ERROR_CANNOT_RESUME:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return true;
            default:
                return false;
        }
    }

    // Each finished item is handled on its own, so one failing item does not stop the others.
    private void sweepPendingDownloads() {
        try {
            // Route finished package downloads through the normal complete handler.
            for (HashMap map : USCDownloadManager.get().getFinishedDownloadsObjs()) {
                try {
                    Object objData = map.get("data");
                    // Finished downloads from other callers of USCDownloadManager are left
                    // untouched.
                    if (!(objData instanceof PackageInstallDownloadMetaData)) continue;
                    log.debug("sweepPendingDownloads: found pending package download");
                    // Goes through the same path as a live completion event, so retry, install and
                    // failure reporting all apply here too.
                    handleDownloadComplete(map);
                } catch (Exception e) {
                    log.error("sweepPendingDownloads item error", e);
                }
            }
        } catch (Exception e) {
            log.error("sweepPendingDownloads error", e);
        }
    }

    // Marks profile items of still-running package downloads as DOWNLOADING at startup, without
    // waiting for a progress event.
    private void reconcileActiveDownloads() {
        try {
            for (HashMap map : USCDownloadManager.get().getActiveDownloads()) {
                try {
                    // A non-Long id throws ClassCastException, which skips only that item.
                    Long downloadId = (Long) map.get("id");
                    Object objData = USCDownloadManager.get().getDownloadFRomPref(downloadId);
                    if (!(objData instanceof PackageInstallDownloadMetaData)) continue;
                    PackageInstallDownloadMetaData meta = (PackageInstallDownloadMetaData) objData;
                    // lastProfileRefreshMs is not set here, so the first progress event for the
                    // download refreshes the profile again.
                    if (meta.getProfileId() != null) {
                        ProfilesManager.get().updateProfileItemStateByProfileID(
                                meta.getProfileId(),
                                meta.getProfileVersion(),
                                "package",
                                meta.getRepoItemId(),
                                "DOWNLOADING",
                                false);
                        log.debug("reconcileActiveDownloads: refreshed profile state for " + meta.getPackageName());
                    }
                } catch (Exception e) {
                    log.error("reconcileActiveDownloads item error", e);
                }
            }
        } catch (Exception e) {
            log.error("reconcileActiveDownloads error", e);
        }
    }
}
