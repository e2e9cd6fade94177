package com.android.bthsrv.profiles;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.services.FilesCommandHandler;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.entities.AppRepoItem;
import com.belrorel.entities.FilesBundleRepoItem;
import com.belrorel.entities.PolicyRepoItem;
import com.belrorel.entities.RepositoryFileMetaData;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendFile;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.entities.commands.CommandfilesBundle;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileStateItem;
import com.belrorel.entities.profiles.ProfileSubItem;
import j$.util.concurrent.ConcurrentHashMap;
import java.io.IOException;
import java.util.HashMap;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DownloadFailedException;

/**
 * Runs profile items (file bundles, policies, packages) and records each item's state under a kind
 * string and an item id. Package installs also track a consecutive transient-failure cap of 10 and
 * a bounded post-cap retry budget.
 */
public class ProfilesManager {

    /**
     * Wall-clock delays (ms) of the post-cap retry slots: 6h, 24h, 72h.
     */
    private static final long[] POST_CAP_SCHEDULE_MS = {
            6L * 60 * 60 * 1000,
            24L * 60 * 60 * 1000,
            72L * 60 * 60 * 1000
    };
    /** Single source of truth for the post-cap attempt budget (schedule order). */
    private static final int POST_CAP_MAX_ATTEMPTS = POST_CAP_SCHEDULE_MS.length;


    static Logger log = LoggerFactory.getLogger(ProfilesManager.class);

    /** Per-profile (id and version) monitors guarding the package install state transitions. */
    private final ConcurrentHashMap<String, Object> profileLocks = new ConcurrentHashMap<>();

    /**
     * Tells the caller whether to move on to the next item or wait for an async install.
     */
    public enum ProfileItemResult {
        /** Item handled or skipped; caller continues sequentially. */
        DONE,
        /** Async install in flight for a blocking item; caller should wait for it. */
        ASYNC_BLOCKING,
        /** Async install dispatched for a non-blocking item; caller may continue. */
        ASYNC_CONTINUE
    }

    /**
     * Moves the item from START_FILE_BUNDLE to FILE_BUNDLE_SUCCESS or FILE_BUNDLE_FAILED and
     * resets attempts only on success.
     */
    private void handleFileBundle(Profile profile, FilesBundleRepoItem filesBundleRepoItem, HashMap<String, Object> profileExecutionContext) {
        updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "START_FILE_BUNDLE", true);

        CommandfilesBundle commandfilesBundle = new CommandfilesBundle();
        commandfilesBundle.setFilesBundleRepoItem(filesBundleRepoItem);

        Command cmd = new Command();
        cmd.setCommandData(commandfilesBundle);
        cmd.setId(profile.getId());

        CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), cmd, profileExecutionContext);
        // The outcome comes from cmdAndDCmdId.reportedFailure, not from whether notifyDoCommand
        // threw. The state is settled before the exception is rethrown, so the item is not left in
        // START_FILE_BUNDLE.
        try {
            CommandsManager.get().notifyDoCommand(cmdAndDCmdId);
        } catch (Throwable ex) {
            if (cmdAndDCmdId.reportedFailure == null) {
                updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId());
            } else {
                updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_FAILED", false);
            }
            throw ex;
        }

        if (cmdAndDCmdId.reportedFailure == null) {
            updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_SUCCESS", false);
            resetProfileItemStateAttempts(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId());
        } else {
            updateProfileItemState(profile, "file_bundle", filesBundleRepoItem.getRepositoryItemId(), "FILE_BUNDLE_FAILED", false);
        }
    }

    private void handlePolicyRepoItem(Profile profile, ProfileSubItem profileSubItem, PolicyRepoItem policyRepoItem, HashMap<String, Object> profileExecutionContext) throws IOException {
        Policy policy = ((PolicyRepoItem) profileSubItem.getRepoItem()).getPolicy();
        if (policy.getProperties() == null) {
            policy.setProperties(new HashMap<>());
        }
        // Stamps the owning profile into the policy so getCurrentPolicyProfileIdAndVersion can map
        // the active kiosk policy back to this profile. This happens before the clone below, so
        // the sent policy carries the stamp too.
        policy.getProperties().put("profileIdAndVersion", profile.getIdAndVersion());

        updateProfileItemState(profile, "policy", policy.getPolicyId(), "START_POLICY", true);
        CommandSendPolicy commandSendPolicy = new CommandSendPolicy();
        commandSendPolicy.setPolicy((Policy) com.belrorel.agent.commons.tools.JsonTools.get().clone(policy));

        Command cmd = new Command();
        cmd.setCommandData(commandSendPolicy);
        cmd.setId(profile.getId());

        // URL-subcategory policies go out under the "cms" kind, but their state is still recorded
        // under "policy".
        CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, policy.hasSubCatagory("PolicySubCatagoryURL") ? "cms" : "policy", policy.getPolicyId(), cmd, profileExecutionContext);
        try {
            CommandsManager.get().notifyDoCommand(cmdAndDCmdId);
        } catch (Throwable ex) {
            if (cmdAndDCmdId.reportedFailure == null) {
                updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_SUCCESS", false);
                resetProfileItemStateAttempts(profile, "policy", policy.getPolicyId());
            } else {
                updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_FAILED", false);
            }
            throw ex;
        }

        if (cmdAndDCmdId.reportedFailure == null) {
            updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_SUCCESS", false);
            resetProfileItemStateAttempts(profile, "policy", policy.getPolicyId());
        } else {
            updateProfileItemState(profile, "policy", policy.getPolicyId(), "POLICY_FAILED", false);
        }
    }

    /**
     * Returns null unless kiosk is on (or resume_kiosk_after_boot is set) and the current policy
     * carries the profile stamp. Otherwise the result is policyId + "_" + stamp, e.g. "P" and "X"
     * give "P_X".
     */
    private String getCurrentPolicyProfileIdAndVersion() {
        String currentPolicyProfileIdAndVersion = null;
        if (LauncherManager.get().getIsKioskOn() || ConfigManager.get().getBoolean("resume_kiosk_after_boot", false)) {
            Policy p = LauncherManager.get().currPolicyData;
            if (p != null && p.getProperties() != null && p.getProperties().containsKey("profileIdAndVersion")) {
                String profileIdAndVersion = p.getProperties().get("profileIdAndVersion").toString();
                currentPolicyProfileIdAndVersion = p.getPolicyId() + "_" + profileIdAndVersion;
            }
        }
        return currentPolicyProfileIdAndVersion;
    }

    /**
     * Returns DONE for synchronous installs and skipped items. Async installs return
     * ASYNC_BLOCKING or ASYNC_CONTINUE depending on isBlocking.
     */
    private ProfileItemResult handlePackage(Profile profile, ProfileSubItem profileSubItem, HashMap<String, Object> profileExecutionContext) throws IOException {
        try {
            AppRepoItem appRepoItem = (AppRepoItem) profileSubItem.getRepoItem();
            RepositoryFileMetaData fileMetaData = appRepoItem.getRepositoryFileMetaData();
            String repositoryFileMetaDataID = fileMetaData.getRepositoryFileMetaDataID();

            // In-flight guard: if a previous async dispatch for this same op is still running,
            // don't double-fire. Blocking packages still gate the next item; non-blocking just continue.
            // Runs before attempt-accounting so a re-check of an in-flight async never bumps attempts.
            if (isPackageAsyncRunning(profile, repositoryFileMetaDataID, 1_800_000L)) {
                // An in-flight non-blocking item returns DONE, not ASYNC_CONTINUE, so the caller
                // does not treat it as a fresh dispatch. 1_800_000 ms is a 30-minute running
                // window.
                return isBlocking(profileSubItem) ? ProfileItemResult.ASYNC_BLOCKING : ProfileItemResult.DONE;
            }

            boolean asyncMode = StringUtils.equalsIgnoreCase(getProfilePackageInstallMode(profileSubItem), "async");
            if (asyncMode) {
                // Async mode: no consecutive-transient-cap enforcement here.
                if (checkIfProfileItemStateIsRunning(profile, repositoryFileMetaDataID, "package", "START_INSTALL", 1_800_000L)) {
                    // Unlike the in-flight guard above, this returns DONE even for blocking items.
                    return ProfileItemResult.DONE; // already running, do nothing
                }
                updateProfileItemState(profile, "package", repositoryFileMetaDataID, "START_INSTALL", true);
                CommandSendFile commandSendFile = new CommandSendFile();
                commandSendFile.setRepositoryFileMetaData(fileMetaData);
                Command cmd = new Command();
                cmd.setCommandData(commandSendFile);
                cmd.setId(profile.getId());
                String itemId = repositoryFileMetaDataID;
                CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, "package", itemId, cmd, profileExecutionContext);
                // Signal "about to dispatch" before the worker thread actually starts.
                updateProfileItemState(profile, "package", itemId, "QUEUED_DOWNLOAD", false);
                // Only Exception is caught in the worker. It records AFTER_INSTALL_FAILED on a
                // dispatch failure and writes no state on success.
                Manager.get().threadExecutor.execute(() -> {
                    try {
                        CommandsManager.get().notifyDoCommand(cmdAndDCmdId);
                    } catch (Exception e) {
                        log.error("async handlePackage dispatch failed", e);
                        updateProfileItemState(profile, "package", itemId, "AFTER_INSTALL_FAILED", false);
                    }
                });
                return isBlocking(profileSubItem) ? ProfileItemResult.ASYNC_BLOCKING : ProfileItemResult.ASYNC_CONTINUE;
            }

            // Hold the per-profile monitor across the running-check and the state transition so
            // concurrent runs cannot race them. Release the monitor before the blocking install; the
            // consecutive-transient counter is updated inside the finally block after the monitor is reacquired.
            Object lock = profileLocks.computeIfAbsent(profile.getIdAndVersion(), k -> new Object());
            // The key is id-and-version, so different versions of one profile use separate
            // monitors and do not exclude each other.
            synchronized (lock) {
                if (checkIfProfileItemStateIsRunning(profile, repositoryFileMetaDataID, "package", "START_INSTALL", 1_800_000L))
                    return ProfileItemResult.DONE; // already running, do nothing

                // Stop retrying an app that has failed with a transient error too many times in a row;
                // past the cap only a bounded number of post-cap retries is allowed.
                ProfileStateItem preCheckStateItem = getProfileStateItem(profile, "package", repositoryFileMetaDataID);
                int preCheckTransient = getConsecutiveTransientFailures(preCheckStateItem);
                // 10 is the same cap that isCapJustReached uses below. Below the cap, no post-cap
                // slot is consumed.
                if (preCheckTransient >= 10) {
                    int postCapAttempts = getPostCapAttempts(preCheckStateItem);
                    // POST_CAP_MAX_ATTEMPTS is 3, one per POST_CAP_SCHEDULE_MS entry, so attempts
                    // 1..3 are allowed and the 4th aborts.
                    if (postCapAttempts >= POST_CAP_MAX_ATTEMPTS) {
                        // The post-cap budget is already exhausted: abort instead of installing again.
                        log.warn("handlePackage: post-cap budget exhausted (postCap=" + postCapAttempts + ">=" + POST_CAP_MAX_ATTEMPTS
                                + ") for " + profile.getId() + " " + repositoryFileMetaDataID
                                + " — aborting (concurrent path bypassed checkTooManyAttemptsOrTooSoon?)");
                        return ProfileItemResult.DONE; // short-circuit
                    }
                    // Persist the consumed slot first, then install, so a hung or killed install
                    // cannot leave the budget unchanged and loop past the cap.
                    int nextPostCapAttempt = postCapAttempts + 1;
                    if (!recordPostCapAttempt(profile, "package", repositoryFileMetaDataID, nextPostCapAttempt)) {
                        // Persisting the slot failed: don't install, so the budget stays honest.
                        log.warn("POST_CAP_RETRY blocked: failed to persist slot consumption for " + profile.getId() + " " + repositoryFileMetaDataID
                                + " — aborting attempt to keep budget honest");
                        return ProfileItemResult.DONE;
                    }
                    log.warn("POST_CAP_RETRY: attempt " + nextPostCapAttempt + "/" + POST_CAP_MAX_ATTEMPTS + " " + profile.getId() + " " + repositoryFileMetaDataID);
                }

                // START_INSTALL is written inside the monitor, so a concurrent run sees it in the
                // running check above.
                updateProfileItemState(profile, "package", repositoryFileMetaDataID, "START_INSTALL", true);
            }

            CommandAndDeviceCommandId cmdAndDCmdId = getCommandAndDeviceCommandId(profile, "package", repositoryFileMetaDataID, new Command(), profileExecutionContext);
            boolean handleRepositoryFileMetaDataFromSync = false;
            boolean transientInstallError = false;
            try {
                // postInstallPackageWithResult runs in the inner finally whatever the install
                // does, including a rethrown RuntimeException. Its own failure is only logged, so
                // it cannot replace the install's exception.
                FilesCommandHandler.get().preInstallPackageWithResult(FilesCommandHandler.get().shouldDisablePlayProtectScan(fileMetaData));
                try {
                    handleRepositoryFileMetaDataFromSync = FilesCommandHandler.get().handleRepositoryFileMetaDataFromSync(
                            fileMetaData, profile.getId(), profileExecutionContext, cmdAndDCmdId);
                } catch (DownloadFailedException e) {
                    // Transient infra issue (download) — don't count toward the attempt cap.
                    transientInstallError = true;
                    log.warn("transient install error for package " + repositoryFileMetaDataID + ", will not count this attempt", e);
                } catch (RuntimeException e) {
                    log.error("unexpected runtime error during install of " + repositoryFileMetaDataID, e);
                    throw e; // unexpected — let caller see it
                } catch (Exception e) {
                    log.error("install error for package " + repositoryFileMetaDataID, e);
                } finally {
                    try {
                        FilesCommandHandler.get().postInstallPackageWithResult();
                    } catch (Exception e) {
                        log.error("postInstallPackageWithResult failed for package " + repositoryFileMetaDataID, e);
                    }
                }
            } finally {
                try {
                    // Anything but a true result from the install, including an escaping
                    // exception, is recorded as FAILED.
                    String appInstallResultsMsg = handleRepositoryFileMetaDataFromSync ? "SUCCESS" : "FAILED";
                    synchronized (lock) {
                        // Only "SUCCESS" matches here. "FAILED" falls through to the transient or
                        // non-transient branches.
                        if (StringUtils.containsIgnoreCase(appInstallResultsMsg, "SUCCESS")) {
                            profileExecutionContext.put("anyAppsInstalled", true);
                            // Guard against a state item that no longer exists.
                            if (getProfileStateItem(profile, "package", repositoryFileMetaDataID) != null) {
                                resetProfileItemStateAttempts(profile, "package", repositoryFileMetaDataID);
                            }
                            // Success closes the post-cap slot-consumption phase, so the next cycle starts freshly.
                            clearTransientCapState(profile, "package", repositoryFileMetaDataID);
                        } else if (transientInstallError) {
                            // Transient (download) failure — don't count toward the retry cap.
                            ProfileStateItem psi = getProfileStateItem(profile, "package", repositoryFileMetaDataID);
                            // Attempts are rewritten only when the decided value differs, which
                            // avoids a redundant state write.
                            if (psi != null) {
                                int prev = psi.getAttempts();
                                int before = decideNewAttemptsAfterInstall(prev, false, true);
                                if (before != prev) setProfileItemStateAttempts(profile, "package", repositoryFileMetaDataID, before);
                            }
                            int prevCount = getConsecutiveTransientFailures(psi);
                            int newCount = decideNewConsecutiveTransientAfterInstall(prevCount, false, true);
                            setConsecutiveTransientFailures(profile, "package", repositoryFileMetaDataID, newCount);
                            // With the cap at 10, the log reports about 100 minutes of retries (10
                            // × 10). It then reports post-cap mode as 3 attempts over about 72h,
                            // which is the last schedule slot of 259,200,000 ms divided by
                            // 3,600,000.
                            if (isCapJustReached(prevCount, newCount, 10)) {
                                recordCapReached(profile, "package", repositoryFileMetaDataID); // start the post-cap retry budget
                                log.error("TRANSIENT_CAP_REACHED: package " + repositoryFileMetaDataID + " in profile " + profile.getId()
                                        + " gave up after " + newCount + " consecutive transient failures (~"
                                        + (newCount * 10) + " min of retries) — entering bounded post-cap retry mode ("
                                        + POST_CAP_MAX_ATTEMPTS + " attempts over ~" + (POST_CAP_SCHEDULE_MS[POST_CAP_SCHEDULE_MS.length - 1] / (3600L * 1000)) + "h)");
                                // Report a final-state INSTALL_FAILED progress event for this package.
                                try {
                                    HashMap<String, Object> extra = new HashMap<>();
                                    extra.put("reason", "consecutive_transient_cap");
                                    extra.put("count", newCount);
                                    // A failure to report progress is only logged, so the
                                    // AFTER_INSTALL state update below still runs.
                                    OEMManager.get().installProgress("INSTALL_FAILED", repositoryFileMetaDataID, repositoryFileMetaDataID, extra);
                                } catch (Exception portalEx) {
                                    log.error("installProgress for TRANSIENT_CAP_REACHED failed", portalEx);
                                }
                            }
                        } else {
                            // Non-transient failure: reset the consecutive-transient counter, since the cap
                            // only exists to suppress transient failures.
                            clearTransientCapState(profile, "package", repositoryFileMetaDataID);
                        }
                        // This is always the last write inside the monitor for every outcome, and
                        // it ends the START_INSTALL running state for this item.
                        updateProfileItemState(profile, "package", repositoryFileMetaDataID, "AFTER_INSTALL_" + appInstallResultsMsg, false);
                    }
                } catch (Exception cleanupEx) {
                    // If anything in the success/failure bookkeeping threw, don't let it swallow the in-flight
                    // exception from the try block. Log and let whichever exception is currently propagating win.
                    log.error("handlePackage finally cleanup failed for " + repositoryFileMetaDataID + " (original exception, if any, still propagates)", cleanupEx);
                }
            }
            return ProfileItemResult.DONE;
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

}
