/*
 * Hosts a kiosk home screen that shows one of three launcher fragments, chosen from the current
 * policy, and refreshes or replaces it when the policy changes. onCreate initialises the launcher
 * manager, starts a background policy load, shows the chosen fragment and applies the policy
 * settings: system bar visibility, orientation, and an optional HDMI-CEC keep-awake loop paired
 * with a full wake lock. Observers added in onStart and removed in onDestroy move policy and
 * password events onto the UI thread. Hidden gestures open a settings dialog: five quick taps, or
 * ten back presses on TV devices. Back and home presses are forwarded to the current fragment.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bellalia.mdmlauncher.IPolicyApp;
import com.bellalia.mdmlauncher.KioskDeviceAdmin;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.ui.cms.CMSLauncherFragment;
import com.bellalia.mdmlauncher.ui.cms.StreamLauncherFragment;
import com.bellalia.samsung.scmanager.KnoxManager;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.cec.CecTools;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.commontools.ui.WifiSelectorActivity;

public class LauncherMainActivity extends FragmentActivity
{
	static Logger log = LoggerFactory.getLogger(LauncherMainActivity.class);

	public static final AtomicBoolean isFirstLaunch = new AtomicBoolean(true);
	public static boolean firstRun = true;

	/**
	 * One counter is shared by the touch gesture and the TV back-press gesture. It is reset by
	 * TapRunnable, by handleShowPassword and whenever a gesture opens settings.
	 */
	int tapCounter = 0;

	/**
	 * These codes are stored in currentLauncher. NON means no fragment was set, the type was
	 * unknown, or the last fragment commit failed.
	 */
	private static final int KIOSK_LAUNCHER = 0;
	private static final int CMS_LAUNCHER = 1;
	private static final int STREAM_LAUNCHER = 2;

	private static final int NON = -1;

	private View floatingActionButtonWifiSettings;
	private FrameLayout mFrameContainerLayout;
	private ScheduledExecutorService schedulerCEC;
	/**
	 * changePolicy compares this with the newly computed type to decide between refreshing the
	 * current fragment and replacing it.
	 */
	private int currentLauncher = NON;
	/**
	 * Guards startSchedulerCEC so repeated handleSettings calls do not schedule the CEC task more
	 * than once. It is cleared only by closeSchedulerCEC.
	 */
	private boolean isAlreadyStartSchedulerCEC = false;

	/**
	 * The hide method acts only on the HIDE_ codes, and the show method acts only on the SHOW_
	 * codes.
	 */
	private static final int HIDE_STATUS_BAR = 0;
	private static final int HIDE_NAVIGATION_BAR = 1;
	private static final int SHOW_NAVIGATION_BAR = 2;
	private static final int SHOW_STATUS_BAR = 3;

	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Stops a second wake lock being created while one is held. releaseWakeLock clears it even if
	 * the release fails.
	 */
	private boolean isAquireWakeLock = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is added, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launcher_main);

		// The manager is initialised before anything else in this activity reads LauncherManager
		// state.
		LauncherManager.get().init(getApplicationContext());
		initView();

		// A broadcast with the action "stop_kiosk" closes this activity, which runs onDestroy's
		// cleanup.
		ContextTools.registerReceiver(this, new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finish();
			}
		}, new IntentFilter("stop_kiosk"));

		// The policy load runs off the UI thread. Nothing waits for it before initLauncher and
		// handleSettings read currPolicyData below.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... voids)
			{
				try
				{
					LauncherManager.get().loadPolicyDataFromStorage("LauncherMainACtivity");

				} catch (Exception e)
				{
					log.error("", e);
				}
				return null;
			}
		}.execute();

		// This cast assumes the application object implements IPolicyApp. A ClassCastException is
		// caught and logged, so startup continues either way.
		try
		{
			((IPolicyApp)getApplicationContext()).onKioskLaunched();
		}
		catch (Exception e)
		{
			log.error("", e);
		}

		// The fragment is chosen before the settings are applied. Both read the same policy
		// snapshot.
		initLauncher();
		handleSettings();
	}

	/**
	 * Each ACTION_DOWN raises the counter and posts a TapRunnable holding that count. The runnable
	 * resets the counter 1.5 s later only if no newer tap has arrived. For example, taps at 0, 1,
	 * 2, 3 and 4 s never let a runnable match, so the fifth tap opens settings. A 2 s pause after
	 * the third tap lets its runnable reset the count to 0.
	 */
	public void handleTouch(MotionEvent event)
	{
		try
		{
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				tapCounter = tapCounter + 1;
				// The post goes through the frame container, so initView must already have run. A
				// null view throws here, and the catch below swallows it.
				mFrameContainerLayout.postDelayed(new TapRunnable(tapCounter), 1500);
				if (tapCounter == 5)
				{
					tapCounter = 0;
					openSettings();
				}
			}

		} catch (Exception e)
		{
			log.debug("Error handle touch, reason: " + e);
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		try
		{

			// Only HOME intents count. An intent whose "class_call" extra equals
			// "LauncherManager", ignoring case, is skipped.
			if (Intent.ACTION_MAIN.equals(intent.getAction())
					&& intent.hasCategory(Intent.CATEGORY_HOME)
					&& !StringUtils.equalsIgnoreCase(intent.getStringExtra("class_call"), "LauncherManager"))
			{

				// if not called from launcher manager
				log.debug("Home button pressed, launcher opened.");
				// Home presses are passed on only after a policy has been loaded.
				if (LauncherManager.get().currPolicyData != null)
				{
					BaseLauncherFragment fragment =
							(BaseLauncherFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
					if (fragment != null)
					{
						fragment.handleHomeButtonPress(intent);
					}
				}
			}

		} catch (Exception e)
		{
			log.error("Error onNewIntent, reason" + e);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Teardown releases the wake lock, stops the CEC task and makes both system bars visible
		// again.
		super.onDestroy();
		releaseWakeLock();
		closeSchedulerCEC();

		showStatusBarAndNavigation();

		try
		{
			LauncherManager.get().onPolicyChanged.deleteObserver(onPolicyChanged);
		}
		catch(Exception e)
		{
			log.error("", e);
		}

		try
		{
			// Same condition as in onStart, so the password observer is removed only in the case
			// where it was added.
			if (!LauncherManager.get().isPersistBootLauncher())
			{
				LauncherManager.get().onShowPasswordEvent.deleteObserver(onShowPassword);
			}
		}
		catch(Exception e)
		{
			log.error("", e);
		}

	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		try
		{
			// Observable.addObserver ignores an observer that is already present, so running
			// onStart again does not register it twice. It is not removed in onStop, so updates
			// still arrive while the activity is stopped.
			LauncherManager.get().onPolicyChanged.addObserver(onPolicyChanged);
		}
		catch(Exception e)
		{
			log.error("", e);
		}

		try
		{
			// Knox activation is attempted only when ProcessTools.knox is set.
			if (ProcessTools.knox)
				KnoxManager.get().checkOrActivate(getApplicationContext(), KioskDeviceAdmin.class.getCanonicalName());
		}
		catch(Exception e)
		{
			log.error("", e);
		}

		try
		{
			if (!LauncherManager.get().isPersistBootLauncher())
			{
				LauncherManager.get().onShowPasswordEvent.addObserver(onShowPassword);
			}
		}
		catch(Exception e)
		{
			log.error("", e);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Each time the activity comes to the front, it checks for a pending password request and
		// reapplies the bar visibility from the policy.
		handleShowPassword();

		handleStatusBar();

		handleNavigationBar();
	}


	/**
	 * Back is consumed on both down and up, so the system never handles it. On TV devices every
	 * back-down also counts toward ten; the tenth opens settings. No timer resets this count, but
	 * touch taps and password events share the counter and can reset it. detectedBackPressed still
	 * runs on every back-down, including the tenth.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
				case KeyEvent.KEYCODE_BACK:
					try
					{
						if (OEMHelper.get().isATV(this))
						{
							tapCounter = tapCounter + 1;
							if (tapCounter >= 10)
							{
								tapCounter = 0;
								openSettings();
							}
						}

					} catch (Exception e)
					{
						log.error("", e);
					}
					detectedBackPressed();
					return true;
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Observable may notify from any thread, so the work is moved to the UI thread, where fragment
	 * transactions and window changes are made.
	 */
	private Observer onPolicyChanged = new Observer() {
		@Override
		public void update(Observable observable, Object o) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					changePolicy();
				}
			});
		}
	};

	private Observer onShowPassword = new Observer() {
		@Override
		public void update(Observable observable, Object o) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleShowPassword();
				}
			});
		}
	};

	/**
	 * Clearing the counter means a half-finished gesture cannot combine with later taps after a
	 * password check.
	 */
	private void handleShowPassword()
	{
		tapCounter = 0;
		checkIfNeedOpenPassword();
	}

	/**
	 * Returns the CEC setting from CecTools, or -1 if the call throws. handleStartControlCEC
	 * treats 1 as enabled and 0 as disabled, and leaves any other value alone.
	 */
	private int getCecStatus()
	{
		try
		{
			return CecTools.get(getApplicationContext()).getHdmiCecEnabled();

		} catch (Exception e)
		{
			log.error("" + e);
		}

		return -1;
	}

	private void setCECEnabled()
	{
		try
		{
			CecTools.get(getApplicationContext()).setHdmiCecEnabled(1);
			log.debug("set enabled cec");

		} catch (Exception e)
		{
			log.error("" + e);
		}
	}

	/**
	 * Returns false when no policy is loaded or when reading it throws. In either case
	 * handleControlFullWakeLock stops CEC and releases the wake lock.
	 */
	private boolean isCecWakeLockSupport()
	{
		try
		{
			if (LauncherManager.get().currPolicyData != null)
				return LauncherManager.get().currPolicyData.getKioskGeneral().isCecWakeLockSupport();

		} catch (Exception e)
		{
			log.error("" + e);
		}

		return false;
	}

	/**
	 * Shared by onCreate and changePolicy, so every policy change reapplies the bars, orientation
	 * and CEC/wake-lock state.
	 */
	private void handleSettings()
	{
		handleStatusBar();

		handleNavigationBar();

		setOrientation();

		handleControlFullWakeLock();
	}

	private void initView()
	{
		mFrameContainerLayout = findViewById(R.id.main_fragment_container);
		floatingActionButtonWifiSettings = findViewById(R.id.floatingActionButton);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The button is made visible only when the preference is true; otherwise it keeps the
		// visibility set in the layout.
		boolean showWifiSettings = sharedPreferences.getBoolean("show_wifi_settings", false);
		if (showWifiSettings) {
			floatingActionButtonWifiSettings.setVisibility(View.VISIBLE);
		}

		floatingActionButtonWifiSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(LauncherMainActivity.this, WifiSelectorActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initLauncher()
	{
		setLauncherByType(getTypeLauncher());
	}

	private boolean isHideNavigationBar()
	{
		try
		{
			// Unlike isHideStatusBar, this also checks getKioskGeneral for null. In the other
			// method a null value throws, is caught, and also yields false.
			if (LauncherManager.get().currPolicyData != null && LauncherManager.get().currPolicyData.getKioskGeneral() != null)
				return LauncherManager.get().currPolicyData.getKioskGeneral().isHideNavigationBar();

		} catch (Exception e)
		{
			log.error("" + e);
		}

		return false;
	}

	private boolean isHideStatusBar()
	{
		try
		{
			if (LauncherManager.get().currPolicyData != null)
				return LauncherManager.get().currPolicyData.getKioskGeneral().isHideStatusBar();

		} catch (Exception e)
		{
			log.error("" + e);
		}

		return false;
	}

	/**
	 * Both branches are idempotent: starting is skipped while the scheduler flag is set, and
	 * acquiring while the wake-lock flag is set. Stopping and releasing can run repeatedly.
	 */
	private void handleControlFullWakeLock()
	{
		if(isCecWakeLockSupport())
		{
			handleStartControlCEC();
			acquireWakeLock();

			log.debug("cec with wake lock start");
		}
		else
		{
			closeSchedulerCEC();
			releaseWakeLock();

			log.debug("cec with wake lock stop");
		}
	}

	/**
	 * If checkRequirements or any later step throws, startSchedulerCEC is not reached and the flag
	 * stays false. The next handleSettings call then tries again.
	 */
	private void handleStartControlCEC()
	{
		if(isAlreadyStartSchedulerCEC)
		{
			log.debug("cec already started");
			return;
		}

		try
		{
			CecTools.checkRequirements(getApplicationContext());

			int cecStatus = getCecStatus();

			if(cecStatus == 1)
			{
				log.debug("cec already enabled");
			}
			else if(cecStatus == 0)
			{
				log.debug("cec disabled, set to enabled");

				setCECEnabled();
			}

			startSchedulerCEC();

		} catch (Exception e)
		{
			log.error("Error check cec, reason: " + e);
		}
	}

	private void handleNavigationBar()
	{
		if (isHideNavigationBar())
		{
			hideStatusBarOrNavigationBar(HIDE_NAVIGATION_BAR);
		}
		else
		{
			showStatusBarOrNavigation(SHOW_NAVIGATION_BAR);
		}
	}

	private void handleStatusBar()
	{
		if (isHideStatusBar())
		{
			hideStatusBarOrNavigationBar(HIDE_STATUS_BAR);
		}
		else
		{
			showStatusBarOrNavigation(SHOW_STATUS_BAR);
		}
	}

	/**
	 * From API 30 the WindowInsetsController is used. Content is allowed to draw behind the hidden
	 * bar, and a swipe reveals the bars only briefly. On older versions the hide flag is ORed into
	 * the existing visibility with IMMERSIVE_STICKY, so hiding one bar keeps the other hidden.
	 */
	private void hideStatusBarOrNavigationBar(int typeBar)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 30)
			{
				getWindow().setDecorFitsSystemWindows(false);
				WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
				if (controller != null)
				{
					int type = -1;
					if (typeBar == HIDE_STATUS_BAR)
					{
						type = WindowInsets.Type.statusBars();

					} else if (typeBar == HIDE_NAVIGATION_BAR)
					{
						type = WindowInsets.Type.navigationBars();
					}

					controller.hide(type);
					controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				}

			} else
			{
				int flag = -1;
				if (typeBar == HIDE_STATUS_BAR)
				{
					flag = View.SYSTEM_UI_FLAG_FULLSCREEN;

				} else if (typeBar == HIDE_NAVIGATION_BAR)
				{
					flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				}

				getWindow().getDecorView().setSystemUiVisibility(
						getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
								flag);
			}


		} catch (Exception e)
		{
			log.error("" + e);
		}
	}

	/**
	 * On API 30+ this sets decor-fits to true for the whole window. Because onResume and
	 * handleSettings run the status bar step first and the navigation bar step second, the
	 * navigation bar call decides the final setting.
	 */
	private void showStatusBarOrNavigation(int typeBar)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 30)
			{
				getWindow().setDecorFitsSystemWindows(true);
				WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
				if (controller != null)
				{
					int type = -1;
					if (typeBar == SHOW_STATUS_BAR)
					{
						type = WindowInsets.Type.statusBars();

					} else if (typeBar == SHOW_NAVIGATION_BAR)
					{
						type = WindowInsets.Type.navigationBars();
					}
					controller.show(type);
				}

			} else
			{
				int flag = 0;

				// Only the shown bar's hide flag is cleared; the other bar keeps its state.
				if (typeBar == SHOW_NAVIGATION_BAR)
				{
					flag = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

				} else if (typeBar == SHOW_STATUS_BAR)
				{
					flag = View.SYSTEM_UI_FLAG_FULLSCREEN;
				}
				// For example, FULLSCREEN|HIDE_NAVIGATION|IMMERSIVE_STICKY with
				// SHOW_NAVIGATION_BAR becomes FULLSCREEN|IMMERSIVE_STICKY.
				getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() & ~flag);
			}

		}
		catch (Exception e)
		{
			log.error("" + e);
		}
	}

	/**
	 * Used at teardown. On older versions it sets the visibility to 0, which also clears
	 * IMMERSIVE_STICKY and any other flags.
	 */
	private void showStatusBarAndNavigation()
	{
		try
		{
			if (Build.VERSION.SDK_INT >= 30)
			{
				getWindow().setDecorFitsSystemWindows(true);
				WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
				if (controller != null)
				{
					int type =  WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
					controller.show(type);
				}

			} else
			{
				int flag = 0;

				getWindow().getDecorView().setSystemUiVisibility(flag);
			}

		}
		catch (Exception e)
		{
			log.error("" + e);
		}
	}

	private void acquireWakeLock()
	{
		if(isAquireWakeLock)
		{
			log.debug("wake lock already acquired");
			return;
		}

		try
		{
			PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

			if (pm != null)
			{
				// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired.
				// acquire() has no timeout, so the lock holds until releaseWakeLock.
				wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
						PowerManager.ACQUIRE_CAUSES_WAKEUP, "viso:PolicyLock");

				if(wakeLock != null)
				{
					wakeLock.acquire();
					isAquireWakeLock = true;

					log.debug("wake lock acquired");
				}
			}
		}
		catch (Exception e)
		{
			log.error("" + e);
		}
	}

	private void releaseWakeLock()
	{
		try
		{
			if(wakeLock != null)
			{
				wakeLock.release();

				log.debug("release wake lock");
			}
		}
		catch (Exception e)
		{
			log.error("" + e);
		}

		// The flag is cleared even if release throws, so the next acquireWakeLock creates a fresh
		// lock.
		isAquireWakeLock = false;
	}

	/**
	 * The checks run in a fixed order: the CMS category wins over stream, and stream wins over the
	 * plain kiosk launcher.
	 */
	private static int getTypeLauncher()
	{
		if (LauncherManager.get().hasCategoryCMS())
		{
			return CMS_LAUNCHER;

		} else if (LauncherManager.get().hasCategoryStream())
		{
			return STREAM_LAUNCHER;

		} else
		{
			return KIOSK_LAUNCHER;
		}
	}

	/**
	 * Captures the counter value at the time of a tap. A run only resets the counter if it still
	 * holds that value, meaning no tap has come since.
	 */
	class TapRunnable implements Runnable
	{
		int count;

		public TapRunnable(int count)
		{
			this.count = count;
		}

		@Override
		public void run()
		{
			if (tapCounter == count)
			{
				tapCounter = 0;
			}
		}
	}

	private void openSettings()
	{
		try
		{
			log.debug("open general settings");
			startActivity(new Intent(this, KioskGeneralButtonsDialog.class));

		}
		catch (Exception e)
		{
			log.error("" + e);
		}
	}

	/**
	 * If the launcher type is unchanged, the existing fragment is refreshed in place. If the type
	 * differs, a new fragment replaces it. In both cases the window settings are then reapplied.
	 */
	private void changePolicy()
	{
		int typeNewLauncher = getTypeLauncher();
		if (currentLauncher == typeNewLauncher)
		{
			// updating
			BaseLauncherFragment fragment =
					(BaseLauncherFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
			if (fragment != null)
			{
				fragment.handleChangePolicy();
			}

		} else
		{
			// set new launcher
			setLauncherByType(typeNewLauncher);
		}

		handleSettings();
	}

	private void detectedBackPressed()
	{
		BaseLauncherFragment fragment =
				(BaseLauncherFragment) getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
		if (fragment != null)
		{
			fragment.handleOnBackPressed();
		}
	}

	private void setOrientation()
	{
		// "Auto rotate", "Landscape" and "Portrait" are matched ignoring case. Any other non-null
		// value leaves the current orientation unchanged. When no policy or orientation is set,
		// the user's rotation preference applies.
		if (LauncherManager.get().currPolicyData != null && LauncherManager.get().currPolicyData.getKioskGeneral().getOrientation() != null)
		{
			if (LauncherManager.get().currPolicyData.getKioskGeneral().getOrientation().equalsIgnoreCase("Auto rotate"))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			}
			else if (LauncherManager.get().currPolicyData.getKioskGeneral().getOrientation().equalsIgnoreCase("Landscape"))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
			else if (LauncherManager.get().currPolicyData.getKioskGeneral().getOrientation().equalsIgnoreCase("Portrait"))
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}

		} else
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

	private void startSchedulerCEC()
	{
		if(schedulerCEC == null)
		{
			schedulerCEC = Executors.newSingleThreadScheduledExecutor();
		}

		// The default is 30000 ms. It is kept if the "cec_interval" value fails to parse.
		int interval = 30*1000;

		try
		{
			String prop = OEMHelper.get().getPrefOrPropString(getApplicationContext(), "cec_interval", "30000");

			interval = Integer.parseInt(prop);

		} catch (Exception e)
		{
			log.error("Error parse cec interval, reason: " + e);
		}

		// The first run starts at once. Later runs start interval ms after the previous run ends.
		// A zero or negative interval makes this call throw, which handleStartControlCEC catches,
		// so the flag is not set.
		schedulerCEC.scheduleWithFixedDelay(controlCECRunnable, 0, interval, TimeUnit.MILLISECONDS);

		isAlreadyStartSchedulerCEC = true;

		log.debug("start scheduler cec");
	}

	private Runnable controlCECRunnable = new Runnable() {
		@Override
		public void run() {
			checkControlCECStatus();
		}
	};

	/**
	 * Each tick asks CEC to power on the connected device and to switch it to this source with
	 * one-touch play.
	 */
	private void checkControlCECStatus()
	{
		try
		{
			CecTools.get(getApplicationContext()).powerOnDevice();

			CecTools.get(getApplicationContext()).oneTouchPlay();

		} catch (Exception e)
		{
			log.error("Error check cec status, reason: " + e);
		}
	}

	private void closeSchedulerCEC()
	{
		if(schedulerCEC != null)
		{
			try
			{
				// shutdownNow interrupts a running tick and drops pending ones. The reference is
				// then nulled because a shut-down executor rejects new tasks, so the next start
				// builds a new one.
				schedulerCEC.shutdownNow();

			} catch (Exception e)
			{
				log.error("Error shutdown cec scheduler, reason: " + e);
			}

			schedulerCEC = null;
		}

		isAlreadyStartSchedulerCEC = false;
	}

	/**
	 * Maps a type code to a new fragment and records what is shown. An unknown type, or a commit
	 * that throws, sets currentLauncher to NON, so the next changePolicy treats any type as new
	 * and replaces the fragment.
	 */
	private void setLauncherByType(int type)
	{
		Fragment fragment = null;
		int typeNewLauncher = NON;
		if (type == CMS_LAUNCHER)
		{
			fragment = new CMSLauncherFragment();
			typeNewLauncher = CMS_LAUNCHER;

		} else if (type == KIOSK_LAUNCHER)
		{
			fragment = new KioskLauncherFragment();
			typeNewLauncher = KIOSK_LAUNCHER;

		} else if (type == STREAM_LAUNCHER)
		{
			fragment = new StreamLauncherFragment();
			typeNewLauncher = STREAM_LAUNCHER;

		} else
		{
			log.warn("type of launcher not found");
		}

		if (fragment != null)
		{
			try
			{
				getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, fragment).commit();

			} catch (Exception e)
			{
				log.error("Failed set Launcher, reason: " + e);
				typeNewLauncher = NON;
			}
		}

		currentLauncher = typeNewLauncher;
	}

	public void setStatusBarAreaColor(int color)
	{
		getWindow().setStatusBarColor(color);
	}

	public void hideLoadingOverlay()
	{
		// GONE also removes the overlay from layout, so it stops covering the fragment container.
		findViewById(R.id.loading_overlay).setVisibility(View.GONE);
	}

	/**
	 * The request is one-shot: it is cleared after settings open, so a later onResume does not
	 * reopen them.
	 */
	private void checkIfNeedOpenPassword()
	{
		if (LauncherManager.get().isNeedShowPassword())
		{
			openSettings();
			LauncherManager.get().setNeedShowPassword(false);
		}
	}
}
