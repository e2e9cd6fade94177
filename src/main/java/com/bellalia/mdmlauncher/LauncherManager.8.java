package com.bellalia.mdmlauncher;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import com.bellalia.kiosk.commons.entities.policies.ILauncherManagerAdapter;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.UscCommonObservable;
import org.bellalia.common.tools.android.oem.OEMHelper;

public class LauncherManager implements ILauncherManagerAdapter {
	static Logger log = LoggerFactory.getLogger(LauncherManager.class);
	public Context appContext;
	private final Object lockPersistLaunch = new Object();
	public UscCommonObservable onShowPasswordEvent = new UscCommonObservable();
	private AtomicBoolean is_kiosk_on = new AtomicBoolean(false);

	public volatile Policy currPolicyData;

	private AtomicBoolean isPausePersistBootLockApp = new AtomicBoolean(false);
	private volatile boolean bootPersistDelayFinished = false;
	private volatile boolean bootPersistDelayLogged = false;
	/**
	 * Apply generation of the most recently deferred startup-app check, so that the delayed
	 * {@code startupAppRetryRunnable} re-runs the check against the same generation.
	 */
	private volatile int startupAppRetryGeneration;

	/**
	 * startupAppRetryRunnable runs on the main thread.
	 */
	private final Handler startupAppRetryHandler = new Handler(Looper.getMainLooper());

	/**
	 * Apply generation counter. {@link #checkIfNeedToStartStartupApp(boolean, int)} receives the
	 * generation it was started for and re-checks it before launching; a mismatch means a newer
	 * apply run superseded this pass, so nothing is launched.
	 */
	private final AtomicInteger kioskApplyGeneration = new AtomicInteger();

	private class VolumeChangeReceiver extends BroadcastReceiver {

		private Context context;
		private AudioManager audioManager;
		private int previousVolume;
		private final int DOWN = 0;
		private final int UP = 1;
		private int THRESHOLD;
		private long prevTimestamp = -1;
		private List<Integer> pattern = new ArrayList<>();
		
		// Single-threaded executor to handle volume checks asynchronously
		private ExecutorService volumeExecutor = Executors.newSingleThreadExecutor();

		public VolumeChangeReceiver(Context context) {
			this.context = context;
			init();
		}

		private void init() {
			try {
				audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				// The default of 4000 ms is the longest gap allowed between consecutive presses.
				// If this read fails, THRESHOLD stays 0 and every press after the first restarts
				// the pattern.
				THRESHOLD = pref.getInt("volume_threshold", 4000);
			} catch (Exception e) {
				log.error("", e);
			}

		}

		public void onReceive(Context context, Intent intent) {
			if (StringUtils.equalsIgnoreCase(intent.getAction(), "android.media.VOLUME_CHANGED_ACTION")) {
				try {
					handleVolumeChange();
				} catch (Exception e) {
					log.error("", e);
				}
			}
		}

		/**
		 * Handles volume change events. Compares current and previous volume to determine direction (UP/DOWN),
		 * then asynchronously processes the volume press to avoid blocking the main thread.
		 */
		private void handleVolumeChange() {
			// Presses are ignored while the persist boot lock is paused, and a pattern match sets
			// that pause.
			if (!isPausePersistBootLockApp.get()) {
				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				int preKey;
				if (currentVolume > previousVolume) {
					log.debug("click volume " + "UP");
					preKey = UP;
				} else if (currentVolume < previousVolume) {
					log.debug("click volume " + "down");
					preKey = DOWN;
				} else {
					// The volume did not move, as with UP at maximum or DOWN at zero, so no press
					// is recorded. The pattern can only be entered while the volume has room to
					// move both ways.
					preKey = -1;
				}
				previousVolume = currentVolume;
				if (preKey >= 0) {
					int finalPreKey = preKey;
					// Pattern tracking runs off the broadcast thread, and the single thread keeps
					// presses in arrival order.
					volumeExecutor.execute(() -> {
						addSignOrClear(finalPreKey);
						new VolumeCheckRunnable().run();
					});
				}
			}
		}

		private class VolumeCheckRunnable implements Runnable {
			public void run() {
				if (checkEqualPattern()) {
					// The list is cleared before launching so the next entry starts empty. A
					// prevTimestamp of -1 means there was no previous press.
					pattern.clear();
					synchronized (lockPersistLaunch) {
						prevTimestamp = -1;
						setNeedShowPassword(true);
					
						if (isPersistBootLauncher()) {
							setPausePersistBootLockApp(true);
							
							try {
								Intent panelIntent = new Intent(context, LauncherMainActivity.class);
								panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								ActivityTools.startActivityFromService(false, context, LauncherMainActivity.class.getCanonicalName(), panelIntent);
							} catch (Exception e) {
								log.error("Error launch: " + e);
							}
						}
						else {
							onShowPasswordEvent.notifyObservers();
						}
					}
				}
			}
		}

		public void release() {
			if (volumeExecutor != null) {
				// After shutdown, execute throws RejectedExecutionException, which onReceive
				// catches and logs, so later presses are dropped.
				volumeExecutor.shutdown();
			}
		}

		private boolean checkEqualPattern() {
			final int size = 4;
			// This matches only when exactly four presses are held and they read DOWN, UP, DOWN,
			// UP.
			if (pattern.size() == size) {

				List<Integer> correctPattern = Arrays.asList(DOWN, UP, DOWN, UP);
				if (pattern.equals(correctPattern)) {

					return true;
				}

			}

			return false;
		}

        /**
         * Runs only on volumeExecutor, the sole thread that touches pattern, so the list needs no
         * lock. The threshold applies to each gap, not to the whole sequence: DOWN at 0, UP at
         * 3000, DOWN at 6000 and UP at 9000 still match.
         */
        private void addSignOrClear(final int sign) {

            long curTimestamp = System.currentTimeMillis();
      
            boolean clear = false;

            if (!pattern.isEmpty()) {

                int finalPreKey = pattern.get(pattern.size() - 1);

                if (finalPreKey == sign) { // continuous same key

                    clear = true;
                }
            }

            // Two equal presses in a row break the pattern. A repeated DOWN can still begin DOWN,
            // UP, DOWN, UP, so it is kept as the new first entry. A repeated UP cannot, so the
            // list stays empty and the timer is reset.
            if (clear) {
                pattern.clear();

                if (UP == sign) {
                    
                    prevTimestamp = -1;
                } else { // DOWN == sign

                    pattern.add(sign);
                    prevTimestamp = curTimestamp;
                }
            } else if (prevTimestamp >= 0
            		&& curTimestamp - prevTimestamp >= THRESHOLD
             || (pattern.size() >= 4)) {
                
                pattern.clear();
                pattern.add(sign);
                prevTimestamp = curTimestamp;
            } else {

                pattern.add(sign);
                prevTimestamp = curTimestamp;
            }
        }
		
		
	}

	// The package currently registered as the device HOME, or "" when it cannot be read.
	private String resolveHomePackageName() {
		try {
			Intent homeIntent = new Intent(Intent.ACTION_MAIN);
			homeIntent.addCategory(Intent.CATEGORY_HOME);
			ResolveInfo resolveInfo = appContext.getPackageManager()
					.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// When no default HOME is chosen, resolveActivity can return the system chooser, and
			// its package is what gets reported.
			if (resolveInfo != null && resolveInfo.activityInfo != null) {
				return resolveInfo.activityInfo.packageName;
			}
		} catch (Exception e) {
			log.error("resolveHomePackageName failed", e);
		}
		return "";
	}

	/**
	 * True when another app owns the HOME role, i.e. the current home package is neither this app
	 * nor the effective home component. False when this app or the effective launcher is home,
	 * or when the home package cannot be read.
	 */
	private boolean isForeignLauncherOwningHome() {
		try {
			String home = resolveHomePackageName();
			if (StringUtils.isEmpty(home) || StringUtils.equalsIgnoreCase(home, appContext.getPackageName())) {
				return false;
			}
			// Compare against the effective launcher package rather than a fixed one.
			return !StringUtils.equalsIgnoreCase(home, getEffectiveHomeComponent().getPackageName());
		} catch (Exception e) {
			log.error("isForeignLauncherOwningHome: could not read the current home launcher", e);
			return false;
		}
	}

	private boolean checkIfNeedToStartStartupApp(boolean fromFirstLaunch, int applyGeneration) {
		// The acquire result goes to unlockBootLaunch in finally, so the release runs on every
		// return and on exceptions.
		boolean lockAcquired = lockBootLaunch("checkIfNeedToStartStartupApp");
		try {
			return checkIfNeedToStartStartupAppLocked(fromFirstLaunch, applyGeneration);
		} finally {
			unlockBootLaunch(lockAcquired);
		}
	}

	private boolean checkIfNeedToStartStartupAppLocked(boolean fromFirstLaunch, int applyGeneration) {
		boolean launched = false;
		boolean firstLaunchConsumed = false;
		try {
			log.debug("checkIfNeedToStartStartupApp");
			// A newer apply run superseded the one this pass was started for.
			if (kioskApplyGeneration.get() != applyGeneration) {
				log.info("checkIfNeedToStartStartupApp: apply generation {} superseded (now {}), not launching",
						applyGeneration, kioskApplyGeneration.get());
				return false;
			}
			// Boot persist delay still running: re-run this check via startupAppRetryRunnable once it ends.
			if (isBootPersistDelayActive()) {
				long remainingMs = getBootPersistDelayRemainingMs();
				log.info("checkIfNeedToStartStartupApp: deferring, boot persist delay active (remaining={}ms)", remainingMs);
				startupAppRetryGeneration = applyGeneration;
				// Only one retry stays pending, and a newer deferral replaces the older one and
				// its generation. The extra 100 ms makes the retry land after the delay has
				// expired. For example, 15000 ms remaining posts the retry at 15100 ms.
				startupAppRetryHandler.removeCallbacks(startupAppRetryRunnable);
				startupAppRetryHandler.postDelayed(startupAppRetryRunnable, remainingMs + 100);
				return false;
			}

			// The first-launch trigger is a one-shot.
			if (fromFirstLaunch) {
				// getAndSet lets only one caller take the one-shot. A concurrent or later
				// first-launch pass sees false and skips.
				if (!LauncherMainActivity.isFirstLaunch.getAndSet(false)) {
					log.info("checkIfNeedToStartStartupApp: skipping, the first-launch one-shot was already consumed");
					return false;
				}
				firstLaunchConsumed = true;
			}

			if (get().currPolicyData != null
					&& get().currPolicyData.getAppWhiteList() != null
					&& StringUtils.isNotEmpty(get().currPolicyData.getAppWhiteList().getBootPackage())) {
				String bootPkg = get().currPolicyData.getAppWhiteList().getBootPackage();
				log.debug("handleBootPkg, first launch, white, hasBootPackage " + bootPkg);
				if (StringUtils.isNotEmpty(bootPkg)) {
					appContext.getPackageManager();
					Intent intent = ActivityTools.getLaunchIntentForPackage(appContext, bootPkg, OEMHelper.get().isATV(appContext));
					if (intent == null) {
						log.warn("no launchable intent for boot package on first launch: {}", bootPkg);
						return false;
					}
					// Re-check the live generation and kiosk state right before launching.
					if (kioskApplyGeneration.get() == applyGeneration && is_kiosk_on.get()) {
						ActivityTools.startActivityFromService(false, appContext,
								intent.getClass().getCanonicalName(), intent);
						launched = true;
						// This is set even when the pass did not come from first launch, so a
						// later first-launch pass does not relaunch the boot package.
						LauncherMainActivity.isFirstLaunch.set(false);
						log.debug("handleBootPkg, first launch, white, hasBootPackage after start activity");
						return true;
					}
					log.info("checkIfNeedToStartStartupApp: apply generation {} superseded before the launch (now {}, kiosk on: {}), not launching {}",
							applyGeneration, kioskApplyGeneration.get(), is_kiosk_on.get(), bootPkg);
					return false;
				}
			}
			return false;

		} catch (Exception ex) {
			log.error("", ex);
			return false;
		} finally {
			// Nothing launched for the still-current generation: re-arm the first-launch trigger.
			if (!launched && (firstLaunchConsumed || !fromFirstLaunch)
					&& kioskApplyGeneration.get() == applyGeneration) {
				LauncherMainActivity.isFirstLaunch.set(true);
			}
		}
	}

	public void doPolicyRemoteSettingsBundleAdapterCheck() {
		try {
			// Failures are logged, not thrown.
			doPolicyRemoteSettingsBundleAdapter(is_kiosk_on.get());
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private boolean isPersistPackageByConditions() {
		// No app counts as persistent while the boot delay runs.
		if (isBootPersistDelayActive()) return false;
		// The "lock_launcher_app" preference is read only when the policy carries no
		// "is_persist_package" value. It can only turn persistence on; otherwise isPersistPackage
		// from the policy decides.
		if (!currPolicyData.getAppWhiteList().getAppListMetaData().containsKey("is_persist_package")
				|| currPolicyData.getAppWhiteList().getAppListMetaData().get("is_persist_package")
				== null) {
			boolean isLockAppFromPref = PreferenceManager.getDefaultSharedPreferences
					(appContext).getBoolean("lock_launcher_app",
					false);
			log.debug("isLockAppFromPref = " + isLockAppFromPref);
			if (isLockAppFromPref) return true;
		}
		return currPolicyData.getAppWhiteList().isPersistPackage();
	}

	/**
	 * Initial delay, measured from boot, before the boot-persist whitelist app may be launched.
	 * The policy's app whitelist value is used when positive; otherwise the local
	 * SharedPreferences value "boot_package_initial_delay_ms" is read, clamped to 0..300000 ms.
	 * 0 means no delay.
	 */
	private long getBootPersistDelayMs() {
		long policyDelay = 0L;
		try {
			if (currPolicyData != null && currPolicyData.getAppWhiteList() != null
					&& currPolicyData.getAppWhiteList().getAppListMetaData() != null) {
				policyDelay = currPolicyData.getAppWhiteList().getBootPackageInitialDelayMs();
			}
		} catch (Exception e) {
			log.error("getBootPersistDelayMs (policy read failed)", e);
		}
		// A positive policy value is returned unclamped; only the local preference is limited.
		if (policyDelay > 0L)
			return policyDelay;
		// The preference may be stored as a long or as an int.
		long override;
		// getLong throws ClassCastException when the value was stored as an int, hence the getInt
		// retry.
		try {
			override = PreferenceManager.getDefaultSharedPreferences(appContext)
					.getLong("boot_package_initial_delay_ms", 0L);
		} catch (ClassCastException | NullPointerException e1) {
			try {
				override = PreferenceManager.getDefaultSharedPreferences(appContext)
						.getInt("boot_package_initial_delay_ms", 0);
			} catch (Exception e2) {
				log.warn("getBootPersistDelayMs: SharedPref read failed for {} (long={}, int retry={})",
						"boot_package_initial_delay_ms", e1.getMessage(), e2.getMessage());
				override = 0L;
			}
		}
		if (override < 0L) {
			log.warn("getBootPersistDelayMs: SharedPref negative value {}, clamped to 0", override);
			return 0L;
		}
		// For example, 500000 ms becomes 300000 ms.
		if (override > 300000L) {
			log.warn("getBootPersistDelayMs: SharedPref value {}ms exceeds max {}ms, clamping",
					override, 300000L);
			return 300000L;
		}
		return override;
	}

	/** True while the boot-persist initial delay is still running. */
	public boolean isBootPersistDelayActive() {
		if (bootPersistDelayFinished)
			return false;
		long delayMs = getBootPersistDelayMs();
		if (delayMs <= 0L)
			return false;
		long elapsedMs = SystemClock.elapsedRealtime();
		// The delay is measured from boot with elapsedRealtime, which includes deep sleep. Once it
		// expires, the finished flag stays set for the life of the process, so a longer delay from
		// a later policy has no effect.
		if (elapsedMs >= delayMs) {
			log.info("boot persist delay expired (elapsed={}ms, delay={}ms)", elapsedMs, delayMs);
			bootPersistDelayFinished = true;
			bootPersistDelayLogged = true;
			return false;
		}
		if (!bootPersistDelayLogged) {
			log.info("boot persist delay active (elapsed={}ms, delay={}ms)", elapsedMs, delayMs);
			bootPersistDelayLogged = true;
		}
		return true;
	}

	/**
	 * Cooldown for boot package launches. The policy's app whitelist value is used when positive;
	 * otherwise the local SharedPreferences value "boot_pkg_launch_cooldown_ms" is read, clamped
	 * to 0..30000 ms.
	 */
	private long getBootPkgLaunchCooldownMs() {
		try {
			if (currPolicyData != null
					&& currPolicyData.getAppWhiteList() != null
					&& currPolicyData.getAppWhiteList().getAppListMetaData() != null) {
				long cooldownMs = currPolicyData.getAppWhiteList().getBootPkgLaunchCooldownMs();
				if (cooldownMs > 0L) {
					return cooldownMs;
				}
			}
		} catch (Exception e) {
			log.error("getBootPkgLaunchCooldownMs (policy read failed)", e);
		}
		long override;
		try {
			override = PreferenceManager.getDefaultSharedPreferences(appContext)
					.getLong("boot_pkg_launch_cooldown_ms", 0L);
		} catch (ClassCastException | NullPointerException e1) {
			try {
				override = PreferenceManager.getDefaultSharedPreferences(appContext)
						.getInt("boot_pkg_launch_cooldown_ms", 0);
			} catch (Exception e2) {
				log.warn("getBootPkgLaunchCooldownMs: SharedPref read failed for {} (long={}, int retry={})",
						"boot_pkg_launch_cooldown_ms", e1.getMessage(), e2.getMessage());
				return 0L;
			}
		}
		if (override < 0L) return 0L;
		// Hard ceiling of 30 seconds.
		return Math.min(override, 30000L);
	}

	/** Remaining delay before the current boot-persist launch attempt may proceed, in milliseconds. */
	public long getBootPersistDelayRemainingMs() {
		long delayMs = getBootPersistDelayMs();
		if (delayMs <= 0L)
			return 0L;
		// This is not gated by the finished flag. A delay of 60000 ms at elapsed 45000 ms returns
		// 15000, and past the delay it returns 0.
		return Math.max(0L, delayMs - SystemClock.elapsedRealtime());
	}

	private boolean isSecureBrowserEnabled() {
		if (currPolicyData == null) return false;
		// Returns true only when a whitelist app policy is combined with a blacklist web policy.
		if (!StringUtils.equalsIgnoreCase(currPolicyData.getAppWhiteList().getBlockingType(), "BLOCK_TYPE_WHITE"))
			return false;
		PolicySubCatagoryWeb sub = currPolicyData.getPolicySubCatagoryWeb();
		if (sub != null && sub.getBlockingType().equalsIgnoreCase("BLOCK_TYPE_BLACK")) return true;
		return false;
	}

	private static AppBasicData getChromeAppBasicData(Context context,
			ArrayList<AppBasicData> addedAppList) {
		for (AppBasicData appData : addedAppList) {
			if (StringUtils.equalsIgnoreCase(appData.getPackageName(), "com.android.chrome"))
				return appData;
		}
		return null;
	}

	private static AppBasicData getSecureBrowserAppBasicData(Context context,
			ArrayList<AppBasicData> addedAppList) {
		for (AppBasicData appData : addedAppList) {
			// This matches this app's own package with the given activity class, not a separate
			// browser package.
			if (StringUtils.equalsIgnoreCase(appData.getPackageName(), context.getPackageName()) &&
					StringUtils.equalsIgnoreCase(appData.getLaunchClassName(), "acr.browser.lightning.activity.MainActivity"))
				return appData;
		}
		return null;
	}

	private static boolean isNonLogicBlockType(String blockingType) {
		return StringUtils.equalsIgnoreCase(blockingType, "BLOCK_TYPE_NONE")
				|| StringUtils.equalsIgnoreCase(blockingType, "BLOCK_TYPE_WEBCLIP");
	}

	// States 2, 3 and 4 are the disabled states.
	private boolean isDisabledState(int status) {
		return status == 2
				|| status == 3
				|| status == 4;
	}

	/**
	 * A single permission grant: the runtime {@code permission}, its {@code appOp} counterpart,
	 * the related {@code secureSetting}, whether the grant is {@code agentInitiated}, and the
	 * {@code classes} it applies to.
	 */
	private static final class SettingsGrant {
		final String permission, appOp, secureSetting;
		final boolean agentInitiated;
		final String[] classes;
		SettingsGrant(String permission,
				String appOp,
				String secureSetting,
				boolean agentInitiated,
				String... classes) {
			this.permission = permission;
			this.appOp = appOp;
			this.secureSetting = secureSetting;
			this.agentInitiated = agentInitiated;
			this.classes = classes;
		}
	}

	public static class Holder {
		/**
		 * The instance is created on first access to Holder, and class initialization makes that
		 * thread-safe.
		 */
		static final LauncherManager INSTANCE = new LauncherManager();
	}
}
