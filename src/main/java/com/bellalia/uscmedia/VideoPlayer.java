/*
 * Plays a stream through native media libraries in a full-screen activity, with remote touch and
 * key forwarding. onCreate gathers intent extras and shared preferences, passes them all in one
 * nativeInit call, then registers broadcast receivers that let other components seek, restart or
 * stop playback. The surface callbacks hand the drawing Surface to the native side and take it
 * back. Private methods with no Java caller (setMessage, setCurrentPosition,
 * onGstreamerKeyframeReady and others) react to playback events and update the UI on the main
 * thread. onStop finalizes the native side with a bounded wait and then kills the process.
 */
package com.bellalia.uscmedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import org.freedesktop.gstreamer.GStreamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ContextTools;

public class VideoPlayer extends ViewerActivity implements SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {
	static {
		// Both libraries are loaded before nativeClassInit runs, once per class load, so every
		// instance's native calls come after it.
		System.loadLibrary("radix_streamer");
		System.loadLibrary("videoplayer");
		nativeClassInit();
	}

	/**
	 * When this is false, a new instance finishes in onCreate before GStreamer is touched; killing
	 * the process resets it to true.
	 */
	public static boolean running = true;
	/**
	 * Points at the newest instance; it is set before the running check, so it is updated even
	 * when that instance finishes at once.
	 */
	public static Activity activity;
	/**
	 * 1 asks nativeInit for software decoding; set from the SW_DECODE extra, and forced back to 0
	 * by the force_hw_decoder preference.
	 */
	private int useSW = 0;
	private boolean firstTime = true;

	private boolean mMessageReceiverRegistered = false;

	/**
	 * Empty host and port 0 are passed to nativeInit when the net_clock_host and net_clock_port
	 * extras are absent.
	 */
	private String net_clock_host = "";
	private int net_clock_port = 0;

	/**
	 * Echoed in the player_eos broadcast so receivers can tell which session ended.
	 */
	private int session_id;

	private SurfaceView surfaceView;
	static Logger log = LoggerFactory.getLogger(VideoPlayer.class);

	/**
	 * Registered for the player_remote_position action at the end of onCreate; the
	 * desired_position extra goes straight to the native seek.
	 */
	private BroadcastReceiver seekReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int player_remote_position = intent.getExtras().getInt("desired_position");
			log.debug("recieved : player_remote_position" + player_remote_position);
			nativeSetPosition(player_remote_position);
		}
	};
	/**
	 * A missing basetime extra becomes 0; the value is sent as decimal text, the same form
	 * onCreate uses for net_clock_base_time.
	 */
	private BroadcastReceiver player_restart = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long send_relative_timestamp = intent.getLongExtra("basetime", 0);
			nativeRestart(Long.toString(send_relative_timestamp));
		}
	};

	/**
	 * Handles usc_stop. finish is posted through the surface view so it runs on the UI thread, and
	 * each step has its own try so a failure in the first still lets TouchClient stop.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				surfaceView.post(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				});
			} catch (Exception e) {
				log.error("", e);
			}
			try {
				TouchClient.get().stop();
			} catch (Exception e) {
				log.error("", e);
			}
		}
	};

	/**
	 * Forwards touch events on the video surface to the remote device when control is allowed.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Events are consumed whether or not they are forwarded, so the view never handles
			// them itself.
			if (canBack && control) {
				// Down, move and up map to codes 1, 2 and 3; any other action, such as cancel, is
				// consumed without being sent.
				int touchType;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					touchType = 1;
				} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
					touchType = 2;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					touchType = 3;
				} else {
					log.warn("unkown action: " + event.getAction());
					return true;
				}

				// A width of 0 means TouchClient has no size yet, so the first event seeds it from
				// the current surface size.
				if (TouchClient.get().width == 0) {
					Point surfaceSize = getSurfaceSize();
					TouchClient.get().width = surfaceSize.x;
					TouchClient.get().height = surfaceSize.y;
				}

				// send the intermediate points of a move as well
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					// A move event can batch several older samples; they are written oldest first,
					// before the current point, so the remote side sees the whole path.
					int historySize = event.getHistorySize();
					for (int h = 0; h < historySize; h++) {
						TouchClient.get().write((byte) touchType, event.getHistoricalX(h), event.getHistoricalY(h));
					}
				}
				TouchClient.get().write((byte) touchType, event.getX(), event.getY());
				return true;
			}
			return true;
		}
	};

	private native void nativeInit(String launch_command, int useSW, int debug_level, String net_clock_host, int net_clock_port, String net_clock_base_time_str, String player_debug_str, int rtx_retry_period, int rtx_retry_timeout, int rtx_delay, int rtx_delay_reorder, int latency, int buffermode, int protocols, int drop_until_key, int net_clock_base_time_wait, int session_id, int is_net_server, int show_progress_bar);

	private native void nativeFinalize();

	private native void nativePlay();

	private native void nativePause();

	private native void nativeSurfaceInit(Object surface);

	private native void nativeSurfaceFinalize();

	private native void nativeStop();

	private static native boolean nativeClassInit();

	private native void nativeSetPosition(int milliseconds);

	private native void nativeRestart(String send_relative_timestamp);

	private static native long nativeGetTime(int mediaPlayerID);

	private long native_custom_data;
	private int position;
	private int duration;
	private int desired_position;
	private boolean is_playing_desired;
	private boolean is_local_media;
	private ProgressBar progressBar;

	protected ProgressDialog progressDialog;

	public void onCreate(Bundle savedInstanceState) {
		activity = this;
		super.onCreate(savedInstanceState);
		if(!running) {
			finish();
			return;
		}
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int defaultLogLevel = 3;
		int media_debug_level = myPrefs.getInt("media_debug_level", defaultLogLevel);

		// If GStreamer cannot start, the error is shown and the activity finishes before any
		// receiver is registered or nativeInit is called.
		try {
			GStreamer.init(this);
		} catch (Exception e) {
			log.error("", e);
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		setContentView(R.layout.player);
		setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Sets control from CAN_CONTROL; onTouchListener and onPostCreate both read it, so this
		// must run first.
		initControl(findViewById(R.id.main_player_layout));

		// Host for the touch link; asyncStartDaemons later starts TouchClient with it when it is
		// not empty.
		ip = getIntent().getExtras().getString("host");

		surfaceView = (SurfaceView) this.findViewById(R.id.surface_video);

		surfaceView.setOnTouchListener(onTouchListener);
		SurfaceHolder sh = surfaceView.getHolder();
		sh.addCallback(this);

		SeekBar sb = (SeekBar) this.findViewById(R.id.seek_bar);
		sb.setOnSeekBarChangeListener(this);

		String launch_command = null;
		getIntent();
		if (getIntent() != null && getIntent().getExtras() != null) {
			launch_command = getIntent().getExtras().getString("launch_command");
		}

		// -1 stays for any extra that is absent and is passed to nativeInit unchanged.
		int protocols = -1;
		int latency = -1;
		int buffermode = -1;
		int drop_until_key = -1;
		int net_clock_base_time_wait = 3;
		long net_clock_base_time = 0;
		session_id = 0;

		int is_net_server = 0;
		int is_local_media_int = 1;
		int show_progress_bar = 0;

		Intent oIntent = getIntent();
		if (oIntent != null && getIntent().getExtras() != null) {
			// Any value but "false", including a missing extra, allows back and touch forwarding.
			String can_back = getIntent().getExtras().getString("CAN_BACK", "true");
			if (can_back.equalsIgnoreCase("false"))
				canBack = false;
			else
				canBack = true;

			if (getIntent().hasExtra("net_clock_host")) {
				net_clock_host = getIntent().getExtras().getString("net_clock_host", "");
			}

			log.debug("net_clock_host :" + net_clock_host);

			if (getIntent().hasExtra("net_clock_port")) {
				net_clock_port = getIntent().getExtras().getInt("net_clock_port", 7000);
			}

			if (getIntent().hasExtra("latency")) {
				latency = getIntent().getExtras().getInt("latency", -1);
			}

			if (getIntent().hasExtra("protocols")) {
				protocols = getIntent().getExtras().getInt("protocols", -1);
			}

			if (getIntent().hasExtra("buffermode")) {
				buffermode = getIntent().getExtras().getInt("buffermode", -1);
			}

			if (getIntent().hasExtra("drop_until_key")) {
				drop_until_key = getIntent().getExtras().getInt("drop_until_key", -1);
			}
		}

		SharedPreferences oSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// This preference hides the loading spinner and sends drop_until_key as 0, overriding the
		// extra.
		if (oSharedPreferences.getBoolean("force_cancel_drop_until_key", false)) {
			progressBar = (ProgressBar) findViewById(R.id.progressBar1);
			progressBar.setVisibility(View.GONE);
			drop_until_key = 0;
		}

		log.debug("launch_command: " + launch_command);
		// Unescapes quotes and strips one outer pair: the extra \"videotestsrc ! autovideosink\"
		// becomes videotestsrc ! autovideosink here, then the sink swap below gives videotestsrc !
		// eglglessink force-aspect-ratio=false.
		launch_command = launch_command.replace("\\\"", "\"");
		if (launch_command.charAt(0) == '\"') {
			launch_command = launch_command.substring(1, launch_command.length() - 1);
		}

		Log.d("Player3", "launch command: " + launch_command);
		launch_command = launch_command.replace("autovideosink", "eglglessink force-aspect-ratio=false");

		if (getIntent() != null && getIntent().getExtras() != null) {
			String sw_decode = getIntent().getExtras().getString("SW_DECODE", "false");
			// Only "true", in any case, selects software decoding; the force_hw_decoder preference
			// below still wins.
			if (sw_decode != null && sw_decode.equalsIgnoreCase("true"))
				useSW = 1;
			else
				useSW = 0;
		}
		if (oSharedPreferences.getBoolean("force_hw_decoder", false)) {
			useSW = 0;
		}
		SharedPreferences myPrefs2 = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// The debug string defaults to *:3, and each retransmission setting defaults to -1 when
		// the preference is unset.
		String debug_str = myPrefs2.getString("player_debug_str", "*:3");
		int rtx_retry_period = myPrefs2.getInt("rtx_retry_period", -1);
		int rtx_retry_timeout = myPrefs2.getInt("rtx_retry_timeout", -1);
		int rtx_delay = myPrefs2.getInt("rtx_delay", -1);
		int rtx_delay_reorder = myPrefs2.getInt("rtx_delay_reorder", -1);

		// Each of these keeps the local default when its extra is absent: wait 3, base time 0,
		// session 0, not a net server, local media, no progress bar.
		net_clock_base_time_wait = getIntent().getExtras().getInt("net_clock_base_time_wait", net_clock_base_time_wait);
		net_clock_base_time = getIntent().getExtras().getLong("net_clock_base_time", 0);
		session_id = getIntent().getExtras().getInt("session_id", 0);
		is_net_server = getIntent().getExtras().getInt("is_net_server", is_net_server);
		is_local_media_int = getIntent().getExtras().getInt("is_local_media_int", is_local_media_int);
		show_progress_bar = getIntent().getExtras().getInt("show_progress_bar", show_progress_bar);

		final boolean disable_progress_bar_is_network_media = oSharedPreferences.getBoolean("force_hide_progress_bar", false);

		// Only local media lets seek bar moves broadcast and seek; see onProgressChanged.
		is_local_media = is_local_media_int == 1 ? true : false;

		// The 64-bit base time crosses to native code as decimal text, e.g. 1500 becomes "1500".
		String net_clock_base_time_str = Long.toString(net_clock_base_time);
		
		try {
			ActivityTools.dumpIntent(getIntent());
		} catch (Exception e) {
			log.error("", e);
		}
		
		log.debug("net_clock_base_time_str " + net_clock_base_time_str + " net_clock_base_time " + net_clock_base_time);
		// The SurfaceHolder callback was added earlier, but the surface callbacks arrive after
		// onCreate returns, so nativeSurfaceInit follows this call.
		nativeInit(launch_command, useSW, media_debug_level, net_clock_host, net_clock_port, net_clock_base_time_str, debug_str, rtx_retry_period, rtx_retry_timeout, rtx_delay, rtx_delay_reorder, latency, buffermode, protocols, drop_until_key, net_clock_base_time_wait, session_id, is_net_server, show_progress_bar);
		ContextTools.registerReceiver(this, player_restart, new IntentFilter("player_restart"));

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		// Takes a full wake lock and starts TouchClient on a daemon thread, so onCreate does not
		// wait on the connection.
		asyncStartDaemons();
		ContextTools.registerReceiver(this, mMessageReceiver, new IntentFilter("usc_stop"));
		// Lets onDestroy unregister mMessageReceiver only when registration got this far.
		mMessageReceiverRegistered = true;
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// The seek bar is hidden unless the intent asked for it and the force_hide_progress_bar
		// preference is off.
		if ((show_progress_bar == 0) || disable_progress_bar_is_network_media) {
			View seekBar = findViewById(R.id.seek_bar);
			seekBar.setVisibility(View.GONE);
		}
		ContextTools.registerReceiver(this, seekReciever, new IntentFilter("player_remote_position"));
	}

	/**
	 * Native teardown runs on a daemon thread and the caller waits at most 3000 ms; the done
	 * message is logged even when the wait times out.
	 */
	public void finalizeGst() {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				nativeFinalize();
				log.debug("nativeFinalize done");
			}
		});
		t.setDaemon(true);
		t.setName("nativeFinalize thread");
		t.start();

		try { 
			t.join(3000); 
			log.debug("nativeFinalize thread done");
		} catch (Exception e) {
			log.debug("nativeFinalize thread join error");
			log.error("", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		log.debug("videoplayer_debug onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		log.debug("videoplayer_debug onPause");
	}

	@Override
	protected void onStart() {
		log.debug("videoplayer_debug onstart");
		super.onStart();
	}

	@Override
	protected void onStop() {
		log.debug("videoplayer_debug onstop");
		super.onStop();
		// Receivers must hold the INTERNET permission to get activity_stoped; after finalizing,
		// the process is killed, so stopping always ends playback and resets static state.
		sendBroadcast(new Intent("activity_stoped"), "android.permission.INTERNET");

		finalizeGst();
		finish();
		Process.killProcess(Process.myPid());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Only mMessageReceiver is guarded by a flag; an unregister error is logged, not
			// thrown.
			if (mMessageReceiverRegistered)
				unregisterReceiver(mMessageReceiver);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private void onGStreamerInitialized() {
		try {
		Log.i("Player", "Gst initialized. Restoring state, playing:" + is_playing_desired);
		// Pausing then playing drives the pipeline into playing state whatever state it reached
		// during setup.
		nativePause();
		nativePlay();
		} catch (Exception e) {
			log.error("", e);
		}
	}

	private void onGStreamerFailed() {
	}

	private void onMediaSizeChanged(int width, int height) {
		Log.i("GStreamer", "Media size changed to " + width + "x" + height);
		// The media size is stored on the surface view and the relayout is run on the UI thread,
		// where view layout must happen.
		final GStreamerSurfaceView gsv = (GStreamerSurfaceView) this.findViewById(R.id.surface_video);
		gsv.media_width = width;
		gsv.media_height = height;
		runOnUiThread(new Runnable() {
			public void run() {
				gsv.requestLayout();
			}
		});
	}

	private long first_reconnect_time = 0;

	@SuppressWarnings("unused")
	private void setMessage(final String message) {
		log.debug("message from native: " + message);

		// restart kills the process after finalizing; EOS broadcasts player_eos with the session
		// id; connection failures are rate-limited below.
		if (message.equalsIgnoreCase("restart")) {
			finalizeGst();
			Process.killProcess(Process.myPid());
		} else if (message.equalsIgnoreCase("EOS")) {
			Intent intent = new Intent("player_eos");
			intent.putExtra("session_id", session_id);
			sendBroadcast(intent, "android.permission.INTERNET");
		} else if (message.equalsIgnoreCase("connection_failed_restarting")) {
			// The first failure opens a window. Failures at 0 s and 10 s send nothing; one at 16 s
			// broadcasts and closes the window. The 60 s check comes first, so a failure 70 s
			// after the window opened closes it silently.
			long now = System.currentTimeMillis();
			if (first_reconnect_time == 0) {
				first_reconnect_time = now;
			}

			long delta = now - first_reconnect_time;

			if (delta > 60000) {
				first_reconnect_time = 0;
				return;
			}

			if (delta > 15000) {
				first_reconnect_time = 0;
				sendBroadcast(new Intent("player_connection_failed_restarting"), "android.permission.INTERNET");
			}
		}
	}

	@SuppressWarnings("unused")
	private void onGstreamerKeyframeReady() {
		// A key frame means the stream recovered, so the reconnect window closes and the spinner
		// is hidden on the UI thread.
		first_reconnect_time = 0;

		final ProgressBar pb = progressBar;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					pb.setVisibility(View.GONE);
				} catch (Exception e) {
					log.error("", e);
				}
			}
		});
		log.debug("key frame ready");
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Every size or format change hands the current Surface to native code again;
		// surfaceDestroyed releases it.
		nativeSurfaceInit(holder.getSurface());
		log.debug("surfaceChanged " + format);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		log.debug("surfaceCreated ");
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		nativeSurfaceFinalize();
		log.debug("surfaceDestroyed ");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public Point getSurfaceSize() {
		return new Point(surfaceView.getWidth(), surfaceView.getHeight());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Seeds the TouchClient size as the touch listener does before writing.
		if (TouchClient.get().width == 0) {
			Point surfaceSize = getSurfaceSize();
			TouchClient.get().width = surfaceSize.x;
			TouchClient.get().height = surfaceSize.y;
		}
		if (item.getItemId() == R.id.menu_home) {
			// Each menu item writes two type-10 messages, the second argument 0 then 1, with the
			// same third value; unmatched items write nothing, and all return true.
			TouchClient.get().write((byte) 10, 0, 3);
			TouchClient.get().write((byte) 10, 1, 3);
		}
		if (item.getItemId() == R.id.menu_history) {
			TouchClient.get().write((byte) 10, 0, 187);
			TouchClient.get().write((byte) 10, 1, 187);
		}
		if (item.getItemId() == R.id.menu_back) {
			TouchClient.get().write((byte) 10, 0, 4);
			TouchClient.get().write((byte) 10, 1, 4);
		}
		if (item.getItemId() == R.id.menu_menu) {
			TouchClient.get().write((byte) 10, 0, 82);
			TouchClient.get().write((byte) 10, 1, 82);
		}
		return true;
	}

	/**
	 * A static pass-through, so other classes can read the native clock for a player id without an
	 * instance.
	 */
	public static long getClockTime(int mediaPlayerID) {
		return nativeGetTime(mediaPlayerID);
	}

	private void setCurrentPosition(final int position, final int duration) {
		try {
			final SeekBar sb = (SeekBar) this.findViewById(R.id.seek_bar);
			log.debug("setCurrentPosition: " + position + " duration: " + duration);

			// While the user presses the bar, updates are skipped so they do not fight the drag,
			// and the stored position and duration keep their old values.
			if (sb.isPressed()) {
				log.debug("sb.isPressed");
				return;
			}

			runOnUiThread(new Runnable() {
				public void run() {
					sb.setMax(duration);
					sb.setProgress(position);
					// A duration of 0 disables the bar, e.g. for a live stream that reports no
					// length.
					sb.setEnabled(duration != 0);
				}
			});
			this.position = position;
			this.duration = duration;
		} catch (Exception e) {
			log.error("", e);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek; progress set by setCurrentPosition returns here at once.
		if (!fromUser)
			return;

		desired_position = progress;
		// For non-local media the drag is only recorded in desired_position; no seek or broadcast
		// happens.
		if (is_local_media) {
			Intent intent = new Intent("player_position");
			intent.putExtra("desired_position", desired_position);
			sendBroadcast(intent, "android.permission.INTERNET");
			nativeSetPosition(desired_position);
		}
	}
}
