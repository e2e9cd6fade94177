/*
 * Hides or restores the system bar through root shell commands, with the work serialised on one
 * background looper thread. Init must run first, because it creates the LooperThread whose handler
 * HideSystemBar posts message codes to. That handler calls _HideSystemBar, which runs the root
 * commands and keeps the current wallpaper when hiding.
 */
package org.bellalia.common.tools.android;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminTools {

	static Logger log = LoggerFactory.getLogger(AdminTools.class);
	static LooperThread looperThread;


	public static void Init(final Context context) {

		looperThread = new LooperThread(context);
		looperThread.setDaemon(true);
		looperThread.setName("locker looper");
		looperThread.start();

	}

	public static void HideSystemBar(final Context context, boolean hidesystembar) {
		if(hidesystembar){
			// mHandler is assigned inside the thread's run, so it can still be null right after
			// Init returns; handler() waits until it is set. Message 1 hides the bar and 2 shows it,
			// and the work runs on the looper thread.
			handler().sendEmptyMessage(1);
		}else{
			handler().sendEmptyMessage(2);
		}

	}

	private static Handler handler() {
		// Spins with yield instead of blocking. The mHandler field is volatile, so the loop sees
		// the assignment made on the looper thread. looperThread is null until Init has run.
		while (looperThread.mHandler == null) {
			Thread.yield();
		}
		return looperThread.mHandler;
	}

	static void  _HideSystemBar(final Context context, boolean hidesystembar) throws RemoteException, IOException, InterruptedException, TimeoutException {
			new Build.VERSION_CODES();
			new Build.VERSION();
			if (hidesystembar) {
				WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
				// The wallpaper drawable is captured before the root command runs, so the same
				// bitmap can be set again afterwards. If the drawable is not a BitmapDrawable, the
				// cast fails inside the thread and the error is only logged.
				final Drawable drawable = wallpaperManager.getDrawable();

				String cmd = "service call activity " + "42" + " s16 com.android.systemui";
				ProcessTools.runAsRootSync(cmd, "");

				if(drawable != null){
					// restore the wallpaper in the background
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
								wallpaperManager.setBitmap(((BitmapDrawable)drawable).getBitmap());
							} catch (Exception e) {
								log.error("", e);
							}

						}
					});
					thread.setDaemon(true);
					thread.start();
				}
			} else {
				// Showing the bar starts SystemUIService again through "am startservice".
				ProcessTools.runAsRootSync("am startservice -n com.android.systemui/.SystemUIService", "");

			}
	}

	public static class LooperThread extends Thread {
		private final Context context;
		public volatile Handler mHandler;

		public LooperThread(Context context) {
			this.context = context;
		}

		public void run() {
			// Looper.prepare must come before the Handler is created, because new Handler() binds
			// to the looper of the current thread. loop() then blocks and handles messages one at
			// a time. Message codes other than 1 and 2 are ignored.
			Looper.prepare();

			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						try {
							_HideSystemBar(context, true);
						} catch (Exception e) {
							log.error("", e);
						}
					}
					if (msg.what == 2) {
						try {
							_HideSystemBar(context, false);
						} catch (Exception e) {
							log.error("", e);
						}
					}
				}
			};

			Looper.loop();
		}
	}

}
