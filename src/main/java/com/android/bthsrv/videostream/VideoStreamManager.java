/*
 * Plays network video streams in overlay windows placed on the screen. Each stream id maps to one
 * Stream holding its ExoPlayer, the SurfaceView it renders to and an optional multicast lock. The
 * public start, stop and move calls all run through runOnMain, which does the window and player
 * work on the main thread and waits for its result. show tears down any stream with the same id
 * before creating a new one, and remove releases the player, the window and the lock.
 */
package com.android.bthsrv.videostream;

import android.content.Context;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.android.bthsrv.Manager;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video streams that the CMS page places on the screen: each stream plays in its own overlay
 * window at the given position and size (or full screen). Multicast streams hold a Wi-Fi
 * multicast lock while they play.
 */
public class VideoStreamManager {
	static Logger log = LoggerFactory.getLogger(VideoStreamManager.class);

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A concurrent map because isStreamActive reads it directly from any thread without going
	 * through runOnMain.
	 */
	private final ConcurrentHashMap<String, Stream> streams = new ConcurrentHashMap<>();

	/**
	 * multicastLock stays null for streams started without multicast.
	 */
	static class Stream {
		ExoPlayer player;
		SurfaceView view;
		WifiManager.MulticastLock multicastLock;
	}

	public static VideoStreamManager get() {
		return Holder.INSTANCE;
	}

	private static class Holder {
		static final VideoStreamManager INSTANCE = new VideoStreamManager();
	}

	private VideoStreamManager() {
	}

	public boolean startStream(String streamId, String streamUrl, int x, int y, int width, int height, boolean multicast) {
		return runOnMain(() -> show(streamId, streamUrl, layout(x, y, width, height), multicast));
	}

	public boolean startFullscreenStream(String streamId, String streamUrl, boolean multicast) {
		return runOnMain(() -> show(streamId, streamUrl,
				layout(0, 0, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT), multicast));
	}

	public boolean stopStream(String streamId) {
		return runOnMain(() -> remove(streamId));
	}

	public void stopAllStreams() {
		runOnMain(() -> {
			// The concurrent map's iterator tolerates remove changing the map during the loop.
			for (String streamId : streams.keySet())
				remove(streamId);
			return true;
		});
	}

	public boolean updateStreamPosition(String streamId, int x, int y, int width, int height) {
		return runOnMain(() -> {
			Stream stream = streams.get(streamId);
			if (stream == null)
				return false;
			windowManager().updateViewLayout(stream.view, layout(x, y, width, height));
			return true;
		});
	}

	public boolean isStreamActive(String streamId) {
		return streams.containsKey(streamId);
	}

	private boolean show(String streamId, String streamUrl, WindowManager.LayoutParams params, boolean multicast) {
		// Replacing an id first tears down the old stream, so one id never owns two windows or
		// players.
		remove(streamId);
		Context context = Manager.get().appContext;
		Stream stream = new Stream();
		if (multicast) {
			stream.multicastLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("stream_" + streamId);
			// The lock is taken before the player prepares, so multicast packets can reach the
			// device when playback starts.
			stream.multicastLock.acquire();
		}
		stream.view = new SurfaceView(context);
		stream.player = new ExoPlayer.Builder(context).build();
		stream.player.setVideoSurfaceView(stream.view);
		stream.player.setMediaItem(MediaItem.fromUri(streamUrl));
		stream.player.setPlayWhenReady(true);
		stream.player.prepare();
		// The map entry is added before the window is attached.
		streams.put(streamId, stream);
		windowManager().addView(stream.view, params);
		return true;
	}

	private boolean remove(String streamId) {
		Stream stream = streams.remove(streamId);
		if (stream == null)
			return false;
		// The player is released before its surface's window is removed.
		stream.player.release();
		// A failed window removal is only logged, so the multicast lock below is still released.
		try {
			windowManager().removeView(stream.view);
		} catch (Exception e) {
			log.error("", e);
		}
		// isHeld guards against releasing a lock that is not held.
		if (stream.multicastLock != null && stream.multicastLock.isHeld())
			stream.multicastLock.release();
		return true;
	}

	private WindowManager windowManager() {
		return (WindowManager) Manager.get().appContext.getSystemService(Context.WINDOW_SERVICE);
	}

	private static WindowManager.LayoutParams layout(int x, int y, int width, int height) {
		// The flags keep the video window from taking key focus or touches, so input still goes to
		// what lies beneath it.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height,
				WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		// Top-start gravity makes x and y offsets from the top-left corner in a left-to-right
		// layout; the full-screen call uses 0, 0 with MATCH_PARENT.
		params.gravity = Gravity.TOP | Gravity.START;
		params.x = x;
		params.y = y;
		return params;
	}

	// Window and player calls belong on the main thread; callers on other threads wait for the result.
	private boolean runOnMain(Callable<Boolean> task) {
		try {
			// On the main thread the task runs directly; posting it and waiting there would block
			// the very looper that has to run it.
			if (Looper.myLooper() == Looper.getMainLooper())
				return task.call();
			FutureTask<Boolean> future = new FutureTask<>(task);
			mainHandler.post(future);
			// After 10 seconds the wait throws and false is returned, though the posted task may
			// still run later.
			return future.get(10, TimeUnit.SECONDS);
		} catch (Exception e) {
			log.error("", e);
			return false;
		}
	}
}
