package com.bellalia.uscmedia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bellalia.uscmedia.tools.SystemUiHider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewerActivity extends AppCompatActivity {
	static Logger log = LoggerFactory.getLogger(ViewerActivity.class);

	private PowerManager.WakeLock wakeLock;

	public String ip;

	public boolean canBack = false;

	public int rotateInt;
	/**
	 * Whether or not the system UI should be auto-hidden after {@link #AUTO_HIDE_DELAY_MILLIS} milliseconds.
	 */
	private static final boolean AUTO_HIDE = true;

	/**
	 * If {@link #AUTO_HIDE} is set, the number of milliseconds to wait after user interaction before hiding the system UI.
	 */
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;

	/**
	 * If set, will toggle the system UI visibility upon interaction.
	 */
	private static final boolean TOGGLE_ON_CLICK = true;

	/**
	 * The flags to pass to {@link SystemUiHider#getInstance}.
	 */
	private static final int HIDER_FLAGS = 6;

	/**
	 * The instance of the {@link SystemUiHider} for this activity.
	 */
	private SystemUiHider mSystemUiHider;

	/**
	 * Touch listener to use for in-layout UI controls to delay hiding the system UI.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (AUTO_HIDE) {
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
			return false;
		}
	};

	public Boolean control;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent oIntent = getIntent();
		if (oIntent != null && getIntent().getExtras() != null) {
			String can_back = getIntent().getExtras().getString("CAN_BACK", "true");
			if (can_back.equalsIgnoreCase("false"))
				canBack = false;
			else
				canBack = true;
		}

		String rotate = getIntent().getExtras() != null ? getIntent().getExtras().getString("rotate") : null;
		if (rotate != null)
			rotateInt = Integer.parseInt(rotate);

		String actionbar = getIntent().getExtras() != null ? getIntent().getExtras().getString("actionbar") : null;

		if (actionbar == null || actionbar.equalsIgnoreCase("true") == false)
			setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void initControl(View contentView) {
		control = Boolean.parseBoolean(getIntent().getExtras().getString("CAN_CONTROL", "false"));

		if (control == false)
			initSystemUIHider(contentView);
	}

	public void initSystemUIHider(View contentView) {
		mSystemUiHider = SystemUiHider.getInstance(this, contentView, HIDER_FLAGS);
		mSystemUiHider.setup();
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			int mControlsHeight;
			int mShortAnimTime;

			@Override
			public void onVisibilityChange(boolean visible) {

				if (visible && AUTO_HIDE) {
					delayedHide(AUTO_HIDE_DELAY_MILLIS);
				}
			}
		});
		// Set up the user interaction to manually show or hide the system UI.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (TOGGLE_ON_CLICK) {
					mSystemUiHider.toggle();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			if (canBack) {
				sendBroadcast(new Intent("viewer_stoping"), "android.permission.INTERNET");
			}
		} catch (Exception e) {
			log.error("", e);
		}
		try {
			wakeLock.release();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	void asyncStartDaemons() {
		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "VideoPlayer3Lock");
		wakeLock.acquire();

		Thread t = new Thread(new Runnable() {
			public void run() {
				startDaemons(ip);
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!canBack)
				return true;
			else 
				finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (!canBack)
				return true;
			else 
				finish();
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	public Point getSurfaceSize() {
		return null;
	}

	public void startDaemons(String host) {

		if (!StringUtils.isEmpty(host)) {
			TouchClient.get().start(this, host);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (control == false) {
			// Trigger the initial hide() shortly after the activity has been created.
			delayedHide(100);
		}
	}

	/**
	 * Schedules a call to hide() in [delay] milliseconds, canceling any previously scheduled calls.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delayMillis);
	}

	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}
	};
}
