/*
 * Detects Pico and Daydream headsets by the device model prefix, lists activities that declare the
 * Daydream launcher category, and drives a Pico video player through broadcasts and an activity
 * intent. A single instance, created lazily by get(), holds the shared state. On Pico devices,
 * init registers a receiver that records the player's last reported status. sendPicoPause reads
 * that status so it does not toggle a player that is already paused.
 */
package org.bellalia.common.tools.android.daydream;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ContextTools;
import org.bellalia.common.tools.android.PackageTools;

public class DayDreamHelper {

	static Logger log = LoggerFactory.getLogger(DayDreamHelper.class);
	private Boolean isDayDream;
	/**
	 * Last "status" extra from the player broadcast; it stays null until one arrives.
	 */
	String picoPlayerStatus;
	public void init(Context context) {
		if(isPicoVr(context)) {
			ContextTools.registerReceiver(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent i) {
                    String status = i.getStringExtra("status");
					picoPlayerStatus = status;
					log.debug("status: " + status);
                }
            }, new IntentFilter("com.picovr.wing.player.PLAY_STATUS"), Context.RECEIVER_EXPORTED);
		}
	}

	public static class Holder {
		/**
		 * The JVM creates this instance on the first get() call, because the holder class is
		 * initialized only then.
		 */
		static final DayDreamHelper INSTANCE = new DayDreamHelper();
	}

	private DayDreamHelper() {
		super();
	}

	public static DayDreamHelper get() {
		return Holder.INSTANCE;
	}

	public boolean isPicoVr(Context context) {
		return StringUtils.startsWithIgnoreCase(Build.MODEL, "Pico ");
	}

	public boolean isDayDreamHeadset(Context context) {
		try {
			Boolean isDayDream = this.isDayDream;
			// Computes the model prefix test once and caches it, so a model such as "VR-X" gives
			// true on every later call.
			return isDayDream != null ? isDayDream : (this.isDayDream = StringUtils.startsWithIgnoreCase(Build.MODEL, "VR-"));
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
	}

	public List<ResolveInfo> getDayDreamLaunchApps(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory("com.google.intent.category.DAYDREAM");
		return pm.queryIntentActivities(mainIntent, 0);
	}

	public void sendPicoPause(Context context) {
		// The player only exposes a play/pause toggle, so it is sent only when the recorded status
		// is not "pause" (case ignored). A null status also sends it.
		if(!StringUtils.equalsIgnoreCase(picoPlayerStatus, "pause"))
		doPicoTogglePause(context);
	}

	private void doPicoTogglePause(Context context) {
		Intent intent = new Intent();
		intent.setAction( "com.picovr.wing.player.playorpause");
		// Only receivers holding the INTERNET permission get this broadcast.
		context.sendBroadcast(intent, "android.permission.INTERNET");
	}
	public static void openAndPlayPicoPlayer(String path, Integer playTimeMillis, Boolean playNow, Context context) {
		try {
			// Stops the player first. If that fails, the error is logged and the launch still goes
			// ahead.
			PackageTools.stop(context,"com.picovr.wing.videoplayer");
		}
		catch (Exception e) {
			log.error("", e);
		}
		Intent intent = new Intent();
		intent.setAction("picovr.intent.action.player");

		intent.putExtra("title", path);
		// The time is sent in whole seconds, so 90500 ms becomes 90. A null value throws on
		// unboxing.
		intent.putExtra("playTime", playTimeMillis / 1000);
		intent.putExtra("uri",  Uri.fromFile(new File(path)).toString());
		intent.putExtra("videoType","2");
		// NEW_TASK allows starting from a non-activity context, and CLEAR_TASK drops the player's
		// old task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
