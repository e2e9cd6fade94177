package com.bellalia.mdmlauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.model.PackageMetaData;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.bellalia.scmanager.SCManagerClient;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.daydream.DayDreamHelper;
import org.bellalia.common.tools.android.oem.OEMHelper;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LauncherManager implements ILauncherManagerAdapter {

    static Logger log = LoggerFactory.getLogger(LauncherManager.class);
    private final Object lockKioskLauncherToggle = new Object();
    public Context appContext;
    public volatile Policy currPolicyData;
    public String kioskType;
    public UscCommonObservable onStopPolicy = new UscCommonObservable();
    public UscCommonObservable onKioskLauncherStopped = new UscCommonObservable();
    public UscCommonObservable onPreStartLauncherActivity = new UscCommonObservable();
    private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);
    private AtomicBoolean isPausePersistBootLockApp = new AtomicBoolean(false);
    // Main-thread handler used to schedule the boot-package launch retries.
    private final Handler startupAppRetryHandler = new Handler(Looper.getMainLooper());
    // Monotonically increasing "apply generation" — startKiosk and stopKiosk each bump it. A deferred relaunch captures the generation it was scheduled for and only fires if that generation is still current.
    private final AtomicInteger kioskApplyGeneration = new AtomicInteger();
    // Serialises the boot-package launch / isFirstLaunch updates of concurrent kiosk applies and stops. Main-thread callers only wait for it up to 2 s.
    private final ReentrantLock bootLaunchLock = new ReentrantLock();

    public String getCmsUrl() {
        String cmsUrl = "";
        try {
            // Goes through LauncherManager.get() rather than this. Any failure, or a missing
            // policy or CMS category, yields "".
            if (LauncherManager.get().currPolicyData != null && LauncherManager.get().hasCategoryCMS()) {
                cmsUrl = LauncherManager.get().currPolicyData.getPolicySubCatagoryURL().getUrl();
            }
        } catch (Exception e) {
            log.error("Failed get cms url, reason: " + e);
            cmsUrl = "";
        }
        return cmsUrl;
    }

    public synchronized void setPausePersistBootLockApp(boolean enable) {
        isPausePersistBootLockApp.set(enable);
    }

    private synchronized void setKioskStateFromPref() {
        is_kiosk_on.set(ConfigManager.get().getBoolean(appContext, "is_kiosk_on", false));
    }
    
    public void stopKiosk() {
        stopKiosk(false);
    }

    /**
     * Stop the kiosk.
     *
     * @param isSkipPermission true to keep the original resume value (don't touch it),
     *                         false to set the resume value to false.
     */
    public void stopKiosk(boolean isSkipPermission) {
        // Clearing resume_kiosk_after_boot happens before any lock is taken, so it is persisted
        // even if the rest of the stop fails.
        boolean lock = false;
        if (!isSkipPermission) {
            ConfigManager.get().putBoolean(appContext, "resume_kiosk_after_boot", false);
        }
        try {
            try {
                // The generation bump and the retry removal happen under the boot-launch lock. A
                // relaunch that checks the generation under the same lock then sees either the old
                // value before this stop or the new one after it.
                lock = lockBootLaunch("stopKiosk");
                // Bump the apply generation and drop any pending boot-package retry — a queued launch must not fire once the kiosk is going down.
                kioskApplyGeneration.incrementAndGet();
                startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
            } finally {
                unlockBootLaunch(lock);
            }

            // This runs after the generation bump, so the relaunch path fails both its generation
            // check and its is_kiosk_on check from here on.
            changeKioskState(false);

            // Only touch the launchers when the other launchers are to be disabled.
            if ((!ProcessTools.deviceOwner || useSecondaryDeviceOwner()) && isDisableLaunchers(appContext)) {
                stopKioskLauncher();

            }
            // Compliance checks are stopped only when not running in multi-kiosk mode.
            try {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                boolean isMultiKiosk = preferences.getBoolean("multi_kiosk", false);
                if (!isMultiKiosk)
                    PolicyComplianceHandler.get().stopComplianceCheck();
            } catch (SecurityException e) {
                log.error(e.getMessage());
            } catch (Exception e) {
                log.error("", e);
            }

            handlePolicyChange();
            if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                try {
                    handleDeviceOwnerPolicyChange();
                } catch (Exception e) {
                    log.error("", e);
                }
                if (isDisableLaunchers(appContext)) {
                    stopKioskLauncher();
                }
            }
            
            stopVolumeListener();
        } catch (Exception e) {
            log.error("", e);
        } finally {
            // The lock is taken a second time because the first hold was released before the body
            // ran. The finally block runs even when the body threw, so this reset always happens.
            lock = lockBootLaunch("stopKiosk (finally)");
            try {
                // Drop any boot-package retry that is still queued, also when the block above failed.
                try {
                    startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
                } catch (Exception e) {
                    log.error("startupAppRetryHandler.removeCallbacks failed", e);
                }
                // Reset for whatever kiosk-launcher start happens next.
                LauncherMainActivity.isFirstLaunch.set(true);
                // Invalidate any relaunch a concurrent startKiosk queued just before this stopKiosk ran.
                kioskApplyGeneration.incrementAndGet();
            } finally {
                unlockBootLaunch(lock);
            }
        }
        // This runs after the finally block, and exceptions from the body are caught above, so
        // observers are notified even after a failed stop.
        onStopPolicy.notifyObservers();
    }

    /**
     * Whether the other launchers are to be disabled: never on a Day-dream headset,
     * otherwise as the {@code is_disable_launchers} preference says (default true).
     */
    private boolean isDisableLaunchers(android.content.Context ctx) {
        boolean prefValue = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getBoolean("is_disable_launchers", true);
        // The Day-dream check wins over the preference. A missing preference counts as true.
        return !DayDreamHelper.get().isDayDreamHeadset(ctx) && prefValue;
    }

    // Keeps the persisted is_kiosk_on flag and the in-memory flag in step. It is synchronized on
    // this, the same monitor as setPausePersistBootLockApp and setKioskStateFromPref.
    private synchronized void changeKioskState(boolean newState) {
        ConfigManager.get().putBoolean(appContext, "is_kiosk_on", newState);
        is_kiosk_on.set(newState);
    }

    private void stopKioskLauncher() {
        // Only receivers holding android.permission.INTERNET get this broadcast. The same signal
        // is sent again before and one second after the HOME intent below.
        this.appContext.sendBroadcast(new Intent("stop_kiosk"), "android.permission.INTERNET");
        // lockKioskLauncherToggle is shared with reassertKioskLauncherCheck, so a post-boot
        // reassert cannot interleave with re-enabling the other launchers.
        synchronized (lockKioskLauncherToggle) {
            try {
                // disable the white list kiosk
                enableLaunchers();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // Disable LauncherMainActivity only when this app is the effective home component.
        try {
            if (StringUtils.equalsIgnoreCase(getEffectiveHomeComponent().getPackageName(), this.appContext.getPackageName())) {
                this.enablePackage(LauncherMainActivity.class.getCanonicalName(), false, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        // The default of true means a missing preference counts as a pending refresh, so no home
        // screen is opened in the TYPE_REMOTE_MDM case.
        boolean isPolicyRefreshPending = ConfigManager.get().getBoolean(this.appContext, "is_policy_refresh_pending", true);
        if (kioskType.equalsIgnoreCase("TYPE_REMOTE_MDM") && isPolicyRefreshPending) {
            //don't open home screen in mdm case if isPolicyRefreshPending
        } else {
            // The HOME start and the 1 s sleep run on a background thread so the caller, possibly
            // the main thread, is never blocked.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // Re-signal right before the HOME intent.
                        LauncherManager.this.appContext.sendBroadcast(new Intent("stop_kiosk"), "android.permission.INTERNET");
                        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // This flag suppresses only the HOME activity. Both broadcasts are still
                        // sent.
                        if (OEMHelper.get().getPrefOrPropBool(LauncherManager.this.appContext, "skip_start_activity_on_stop_kiosk", false)) {
                            log.debug("skip_start_activity_on_stop_kiosk is true, skip starting home activity");
                        } else {
                            LauncherManager.this.appContext.startActivity(homeIntent);
                        }
                        Thread.sleep(1000);
                        // Second re-signal 1 s after the HOME intent.
                        LauncherManager.this.appContext.sendBroadcast(new Intent("stop_kiosk"), "android.permission.INTERNET");

                    } catch (Exception e) {
                        log.error("", e);
                    }

                    return null;
                }
            }.execute();

        }
        try {
            onKioskLauncherStopped.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    // When isClassName is true, pckName is a class in this app and failures are only logged. When
    // it is false, the whole package is toggled through ProcessTools and failures propagate.
    protected void enablePackage(String pckName, boolean isEnable, boolean isClassName) throws Exception {
        if (isClassName) {
            try {
                final ComponentName actComp = new ComponentName(this.appContext, pckName);
                this.appContext.getPackageManager().setComponentEnabledSetting(actComp,
                        isEnable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            ProcessTools.enablePackage(this.appContext, pckName, isEnable);
        }

    }

    public void startKiosk() {

        try {
            // The first-launch state, the generation and the retry removal are taken together
            // under the lock, so a concurrent stopKiosk cannot land between them.
            boolean lock = lockBootLaunch("startKiosk");
            final boolean firstLaunch;
            final boolean firstLaunchNoted;
            final int generation;
            try {
                // Capture the first-launch state before this apply; a false value means the boot package was already launched once.
                firstLaunch = LauncherMainActivity.isFirstLaunch.get();
                firstLaunchNoted = !firstLaunch;
                generation = kioskApplyGeneration.incrementAndGet();
                // Drop a boot-package retry queued by the previous apply.
                startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
            } finally {
                unlockBootLaunch(lock);
            }
            // The blocking type is read once, so the branches below all follow the same value even
            // if currPolicyData changes mid-apply. An unreadable type ("") takes the
            // stopKioskLauncher branch.
            final String blockingType = currentBlockingType();
            log.debug("startKiosk (first-launch already consumed: " + firstLaunchNoted + ", generation " + generation + ", blocking type " + blockingType + ")");

            if (ProcessTools.deviceOwner || useSecondaryDeviceOwner()) {
                changeKioskState(true);
            } 
            try {
                this.refreshPackagesSerachCollection("startKiosk");
            } catch (Exception e) {
                log.error("", e);
            }

            changeKioskState(true);

            // A failure of the kiosk-launcher start/stop must not skip the policy apply below.
            boolean kioskLauncherStarted = false;
            try {
                if ("BLOCK_TYPE_WHITE".equalsIgnoreCase(blockingType)) {
                    startKioskLauncher(firstLaunch, generation);
                    kioskLauncherStarted = true;
                } else {
                    stopKioskLauncher();
                    kioskLauncherStarted = true;
                }
            } catch (Exception e) {
                log.error("startKiosk: kiosk launcher start/stop failed (first-launch already consumed: " + firstLaunchNoted + ", blocking type " + blockingType + "), continuing with the policy apply without the boot-package relaunch", e);
            }

            handlePolicyChange();
            // Every type except BLOCK_TYPE_BLACK, including "", starts the volume listener.
            if (!"BLOCK_TYPE_BLACK".equalsIgnoreCase(blockingType)) {
                this.startVolumeListener();
            } else {
                this.stopVolumeListener();
            }
            this.setPausePersistBootLockApp(false);
            // Relaunch the boot package only after a successful kiosk-launcher start/stop.
            if (kioskLauncherStarted) {
                // Receives the generation captured at the start of this apply. If a later
                // startKiosk or stopKiosk bumps it, the relaunch is dropped.
                relaunchBootPackageAfterKioskRestart(firstLaunchNoted, generation);
            }
        } catch (Exception e) {
            log.error("", e);
        } 
    }

    /**
     * After a kiosk re-apply while the first launch was already consumed, launches the whitelisted
     * boot package once the kiosk launcher is in front.
     * <p>
     * Runs only for BLOCK_TYPE_WHITE with a boot package set, launchers disabled and neither a CMS
     * nor a stream category. It is skipped when the {@code kiosk_relaunch_boot_pkg_on_reapply}
     * preference is off, when the kiosk was stopped, or when the {@code generation} of this apply
     * was superseded in the meantime.
     */
    private void relaunchBootPackageAfterKioskRestart(boolean firstLaunchNoted, int generation) {
        try {
            // If firstLaunchNoted is false, the boot package was never launched before this apply,
            // so the normal first-launch path handles it and nothing is done here.
            if (!firstLaunchNoted
                    || !currPolicyData.getAppWhiteList().getBlockingType().equalsIgnoreCase("BLOCK_TYPE_WHITE")
                    || this.hasCategoryCMS() || this.hasCategoryStream()) {
                return;
            }
            if (!currPolicyData.getAppWhiteList().hasBootPackage() || StringUtils.isEmpty(currPolicyData.getAppWhiteList().getBootPackage())) {
                return;
            }
            if (!isDisableLaunchers(this.appContext)) {
                return;
            }
            // A missing preference enables the relaunch.
            boolean relaunchEnabled = PreferenceManager.getDefaultSharedPreferences(this.appContext).getBoolean("kiosk_relaunch_boot_pkg_on_reapply", true);
            if (!relaunchEnabled) {
                log.debug("VDEV-14988: boot-package re-launch disabled by kiosk_relaunch_boot_pkg_on_reapply");
                // Restore the first-launch flag unless a later apply or stop has happened meanwhile.
                boolean lock = lockBootLaunch("relaunch (switched off)");
                try {
                    // The flag is reset only while the generation is unchanged, so it never
                    // overwrites the state set by a later apply or stop.
                    if (kioskApplyGeneration.get() == generation) {
                        LauncherMainActivity.isFirstLaunch.set(true);
                    }
                } finally {
                    unlockBootLaunch(lock);
                }
                return;
            }
            // The kiosk was stopped during this apply.
            if (!is_kiosk_on.get()) {
                log.debug("VDEV-14988: kiosk was stopped during this apply — not launching the boot package");
                return;
            }
            final boolean lock = lockBootLaunch("relaunch");
            try {
                // The captured generation must still be current, checked under the lock.
                int currentGeneration = kioskApplyGeneration.get();
                if (currentGeneration != generation) {
                    log.debug("VDEV-15903: apply generation {} superseded before the relaunch (now {}) — not launching the boot package", generation, kioskApplyGeneration.get());
                    return;
                }
                // The flag is cleared in the same locked section as the generation check. A
                // stopKiosk, which sets it true and bumps the generation, therefore falls wholly
                // before this point, making the check return, or wholly after it.
                LauncherMainActivity.isFirstLaunch.set(false);
            } finally {
                unlockBootLaunch(lock);
            }
            String bootPackage = currPolicyData.getAppWhiteList().getBootPackage();
            // Wait (bounded) for the kiosk launcher or the boot package to be in the foreground.
            String inFront = waitForKioskLauncherInFront(2500L, bootPackage);
            // The wait runs outside the lock, so the generation and the kiosk state are checked
            // again afterwards.
            if (kioskApplyGeneration.get() != generation || !is_kiosk_on.get()) {
                log.debug("VDEV-15903: apply generation {} superseded while waiting for the launcher (now {}, kiosk on: {}) — not launching the boot package", generation, kioskApplyGeneration.get(), is_kiosk_on.get());
                return;
            }
            if (StringUtils.equalsIgnoreCase(inFront, bootPackage)) {
                log.debug("VDEV-15903: boot package {} is already in front (persist watchdog) — not launching it again", bootPackage);
                return;
            }
            log.debug("VDEV-14988: kiosk re-applied while already active — launching the boot package {} (foreground now: '{}')", bootPackage, inFront);
            // Passes false as firstLaunch, because this apply started with the first launch
            // already consumed.
            if (!checkIfNeedToStartStartupApp(false, generation)) {
                log.warn("VDEV-14988: boot package {} was not launched now (deferred, or not launchable) — leaving the first-launch flag armed so the launcher or the delay retry can launch it", currPolicyData.getAppWhiteList().getBootPackage());
            }
        } catch (Exception e) {
            log.error("VDEV-14988: could not launch the boot package after a kiosk re-apply", e);
        }
    }

    /**
     * Takes {@link #bootLaunchLock}. Off the main thread it waits for the lock; on the main thread it
     * waits at most 2 s and otherwise logs an error and goes on without it. Returns {@code true} iff
     * the lock was taken, so {@link #unlockBootLaunch} only releases what this thread acquired.
     */
    private boolean lockBootLaunch(String caller) {
        // Off the main thread the lock is waited for without limit. Only the main thread gets the
        // 2 s bound.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            bootLaunchLock.lock();
            return true;
        }
        try {
            if (bootLaunchLock.tryLock(2000, TimeUnit.MILLISECONDS)) {
                return true;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the call still falls through to return false,
            // i.e. the lock was not taken.
            Thread.currentThread().interrupt();
        }
        log.error("{}: the boot-package launch lock is still held after {} ms (a launch on another thread is stuck), continuing without it on the main thread", caller, 2000L);
        return false;
    }

    /** Releases {@link #bootLaunchLock} only if {@link #lockBootLaunch} actually acquired it. */
    private void unlockBootLaunch(boolean acquired) {
        if (acquired) {
            bootLaunchLock.unlock();
        }
    }

    /** Current whitelist blocking type, or "" when it cannot be read. */
    private String currentBlockingType() {
        try {
            if (currPolicyData != null && currPolicyData.getAppWhiteList() != null) {
                // A null blocking type becomes "", never null.
                return StringUtils.defaultString(currPolicyData.getAppWhiteList().getBlockingType());
            }
        } catch (Exception e) {
            log.error("could not read the policy blocking type", e);
        }
        return "";
    }

    /**
     * Polls every 250 ms, for at most {@code maxWaitMillis}, until the kiosk launcher or the boot
     * package is in the foreground; an empty foreground package only means "not yet". Returns the
     * package found in front, otherwise the last observed foreground package or "". Returns ""
     * right away on the main thread.
     */
    private String waitForKioskLauncherInFront(long maxWaitMillis, String bootPackage) {
        String lastObserved = "";
        try {
            // Returning here leaves lastObserved as "", which never matches the boot package in
            // the caller.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Never block the main thread.
                return lastObserved;
            }
            String kioskLauncherPackage = getEffectiveHomeComponent().getPackageName();
            // uptimeMillis is unaffected by wall-clock changes, so the deadline cannot jump.
            long deadline = SystemClock.uptimeMillis() + maxWaitMillis;
            while (SystemClock.uptimeMillis() < deadline) {
                String foreground = ActivityTools.getCurrentRunningPackage(appContext);
                // An empty read leaves lastObserved untouched and the loop keeps polling.
                if (StringUtils.isNotEmpty(foreground)) {
                    lastObserved = foreground;
                    if (StringUtils.equalsIgnoreCase(foreground, kioskLauncherPackage)
                            || StringUtils.equalsIgnoreCase(foreground, bootPackage)) {
                        return foreground;
                    }
                }
                Thread.sleep(250);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("waitForKioskLauncherInFront: could not read the foreground package (last seen '" + lastObserved + "', boot package " + bootPackage + ")", e);
        }
        return lastObserved;
    }

    /**
     * Transition to the LauncherMainActivity (the kiosk-launcher path). When the other launchers
     * are not to be disabled, only the startup app check runs.
     */
    private void startKioskLauncher(boolean firstLaunch, int generation) {
        // With launchers not disabled, no launcher is disabled and no HOME intent is sent.
        if (!isDisableLaunchers(this.appContext)) {
            this.checkIfNeedToStartStartupApp(firstLaunch, generation);
            return;
        }
        log.debug("startKioskLauncher");
        try {
            // disable not white list launchers
            disableLaunchers();
        } catch (Exception e) {
            log.error("", e);
        }
        bringKioskLauncherToFront();
    }

    /**
     * Enables LauncherMainActivity (when this app is the effective home component) and brings the
     * home activity to the foreground.
     */
    private void bringKioskLauncherToFront() {
        try {
            // LauncherMainActivity is enabled only when this app's package is the effective home.
            // Otherwise the HOME intent goes to that other component.
            if (StringUtils.equalsIgnoreCase(getEffectiveHomeComponent().getPackageName(), this.appContext.getPackageName())) {
                this.enablePackage(LauncherMainActivity.class.getCanonicalName(), true, true);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            onPreStartLauncherActivity.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("class_call", "LauncherManager");
        this.appContext.startActivity(intent);
        // removeRecents is called only when ProcessTools.system is set.
        if (ProcessTools.system) {
            SCManagerClient.get().removeRecents();
        }
    }

    /**
     * Boot re-assert — runs up to 12 checks at 5 s intervals on a daemon thread, stopping as soon as
     * {@link #reassertKioskLauncherCheck()} returns false.
     */
    private void reassertKioskLauncherAfterBoot() {
        // It is a daemon thread, so it never keeps the process alive. The loop ends early once a
        // check returns false.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Window of (12-1) × 5 s = 55 s after the first check.
                for (int i = 0; i < 12; i++) {
                    if (i > 0) {
                        try {
                            // An interrupted sleep is only logged. The loop goes on with the next
                            // check rather than stopping.
                            Thread.sleep(5000);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                    if (!reassertKioskLauncherCheck()) {
                        // Stop condition met.
                        break;
                    }
                }
            }
        });
        t.setDaemon(true);
        t.setName("reassert kiosk launcher after boot");
        t.start();
    }

    /**
     * One pass of the post-boot reassert. When the kiosk is on, whitelist blocking is active, the
     * launchers are to be disabled and no system default launcher is set, it reasserts the kiosk
     * launcher if a foreign launcher owns HOME or is in the foreground.
     *
     * @return true to schedule another pass, false to stop.
     */
    private boolean reassertKioskLauncherCheck() {
        try {
            // This reads the persisted flag, which changeKioskState writes together with the
            // in-memory one.
            if (!ConfigManager.get().getBoolean(this.appContext, "is_kiosk_on", false)) {
                return false;
            }
            if (currPolicyData == null || currPolicyData.getAppWhiteList() == null
                    || !"BLOCK_TYPE_WHITE".equalsIgnoreCase(currPolicyData.getAppWhiteList().getBlockingType())) {
                return false;
            }
            if (!isDisableLaunchers(this.appContext)) {
                return false;
            }
            if (isSystemSetDefLauncher()) {
                return false;
            }
            boolean foreignOwnsHOME = isForeignLauncherOwningHome();
            String foregroundLauncher = getForegroundLauncherPackage();
            // A true result keeps the loop polling until the window ends.
            if (!foreignOwnsHOME && StringUtils.isEmpty(foregroundLauncher)) {
                // Nothing to reassert on this pass.
                return true;
            }
            synchronized (lockKioskLauncherToggle) {
                // Re-check under the lock that the kiosk is still on.
                if (!ConfigManager.get().getBoolean(this.appContext, "is_kiosk_on", false)) {
                    // stopKiosk may have switched the kiosk off between the first check and taking
                    // the lock.
                    return false;
                }
                String homePackage = resolveHomePackageName();
                log.warn("reassertKioskLauncherAfterBoot: home launcher is '{}', foreground launcher is '{}', kiosk expects '{}', reasserting", homePackage, foregroundLauncher, getEffectiveHomeComponent().getPackageName());
                if (foreignOwnsHOME) {
                    // Passes the current generation, so a pending relaunch is not invalidated.
                    // firstLaunch is true because a foreign launcher took HOME.
                    startKioskLauncher(true, kioskApplyGeneration.get());
                } else {
                    this.bringKioskLauncherToFront();
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        // Exceptions also return true, so a transient failure does not end the reassert window.
        return true;
    }

    /**
     * The package currently in the foreground when it is one of {@link #getLaunchers()} and not the
     * effective home component's package; "" otherwise or on failure.
     */
    private String getForegroundLauncherPackage() {
        String foreground = "";
        try {
            foreground = ActivityTools.getCurrentRunningPackage(this.appContext);
            // The kiosk's own home package is never reported as a foreign launcher.
            if (StringUtils.isEmpty(foreground) || StringUtils.equalsIgnoreCase(foreground, getEffectiveHomeComponent().getPackageName())) {
                return "";
            }
            List<PackageMetaData> launchers = getLaunchers();
            if (launchers == null) {
                return "";
            }
            for (PackageMetaData launcher : launchers) {
                if (StringUtils.equalsIgnoreCase(launcher.getPackageName(), foreground)) {
                    return foreground;
                }
            }
        } catch (Exception e) {
            log.error("getForegroundLauncherPackage failed", e);
        }
        return "";
    }

}
