/*
 * Puts the device into a teacher-ordered silence and takes it out again. On non-ATV devices,
 * messages to a dedicated looper thread add (what 1) or remove (what 2) two full-screen overlay
 * views. On ATV devices, a loop on the executor checks every 300 ms and relaunches SilenceActivity
 * whenever it is not in front, through a root "am start" or a plain Intent. Silencing on non-ATV
 * devices uses looperThread.mHandler, so Init must have run first. Stopping notifies
 * onSilenceStop, which finishes SilenceActivity.
 */
package com.android.bthsrv.student;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.android.bthsrv.Manager;
import com.android.bthsrv.atv.ATVManager;
import com.belrorel.lib.R;

import java.io.IOException;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.UscCommonObservable;

public class SilenceManager {
    static Logger log = LoggerFactory.getLogger(SilenceManager.class);
    protected static Timer timer;
    public static volatile String silenceText;
    /**
     * Shared by the command handler and silenceLoop; the loop exits when it turns false.
     */
    public volatile boolean isSilent = false;
    private volatile boolean hidesysBar;

    static View silenceView;
    static View silenceView2;

    public static class Holder {
        static final SilenceManager INSTANCE = new SilenceManager();
    }

    public static SilenceManager get() {
        return Holder.INSTANCE;
    }


    private SilenceManager() {
    }

    private static boolean initDone = false;

    /**
     * hidesysBar is taken only from commands that start silence. A second start while already
     * silent is ignored, while a stop always goes through to doSilence.
     */
    public void handleCommandSilence(final CommandSilence cmd, String __currTeacherId) throws IOException {
        currTeacherId = __currTeacherId;
        if (cmd.isSilenceNow()) {
            hidesysBar = cmd.isHidesysBar();
        }
        if (cmd.isSilenceNow()) {
            if (isSilent) {
                log.warn("allready silenced");
                return;
            }

            isSilent = cmd.isSilenceNow();
            doSilence(isSilent, cmd.getSilenceText());
        } else {
            isSilent = cmd.isSilenceNow();
            doSilence(isSilent, cmd.getSilenceText());
        }
    }


    private static String currTeacherId;

    public void doSilence(boolean isSilence, String text) throws IOException {
        isSilent = isSilence;
        silenceText = text;
        if (isSilence) {
            if (!ATVManager.get().isATV(Manager.get().appContext)) {
                if (ProcessTools.root && !ProcessTools.knox) {
                    boolean hideBar = hidesysBar;
                }
                // Message 1 makes the looper thread attach both overlay views.
                SilenceManager.looperThread.mHandler.sendEmptyMessage(1);
            } else {
                // On ATV devices the activity-relaunch loop runs on the executor instead;
                // doSilence(false, ...) ends it by clearing isSilent.
                Manager.get().threadExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            silenceLoop(text);
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                });
            }
        } else {
            if (ProcessTools.root && !ProcessTools.knox) {
                boolean hideBar = hidesysBar;
            }
            // The guard lets a stop work even when Init never ran, as when silence was done
            // through silenceLoop.
            if (SilenceManager.looperThread != null && SilenceManager.looperThread.mHandler != null) {
                SilenceManager.looperThread.mHandler.sendEmptyMessage(2);
            }
            onSilenceStop.notifyObservers();
        }
    }

    /**
     * Each 300 ms tick compares the foreground class with SilenceActivity and relaunches it if
     * they differ. An exception in one tick is logged and the loop carries on.
     */
    void silenceLoop(final String text) {
        try {
            while (true) {
                try {
                    if (!isSilent) {
                        log.info("Silence done exiting...");
                        break;
                    }
                    ActivityManager m = (ActivityManager) Manager.get().getAppContext().getSystemService(Context.ACTIVITY_SERVICE);

                    String packName = ActivityTools.getCurrentRunningPackage(Manager.get().getAppContext());
                    String className = ActivityTools.getCurrentRunningClassName(Manager.get().getAppContext());
                    String currentPackage = Manager.get().getAppContext().getPackageName();
                    if (isSilent && !className.equalsIgnoreCase(SilenceActivity.class.getCanonicalName())) {
                        if (ProcessTools.root) {
                            String fullName = currentPackage + "/" + SilenceActivity.class.getCanonicalName();
                            final String s = "am start -a android.intent.action.MAIN (FLAGS) -n " + fullName + " -e hidesysbar "
                                 + hidesysBar;
                            // The flags are added only when another package is in front; if this
                            // app is already in front, the plain start is used.
                            String cmd = StringUtils.replace(s, "(FLAGS)",
                                     packName.equalsIgnoreCase(Manager.get().getAppContext().getPackageName()) ? "" :
                                            //launch with FLAG_ACTIVITY_NEW_TASK , FLAG_ACTIVITY_CLEAR_TASK
                                            "-f 0x10008000"
                            );
                            ProcessTools.runAsRootSync(cmd, "silencer");
                        } else {
                            // Without root, the same rule holds: CLEAR_TASK is added only when
                            // another package is in front, and the bar setting is passed as the
                            // "true"/"false" extra.
                            Intent i = new Intent(Manager.get().getAppContext(), SilenceActivity.class);
                            if (!packName.equalsIgnoreCase(Manager.get().getAppContext().getPackageName())) {
                                i.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                );
                            } else {
                                i.setFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                                );
                            }
                            i.putExtra("hidesysbar", Boolean.toString(hidesysBar));
                            Manager.get().getAppContext().startActivity(i);
                        }
                    }
                } catch (Exception e) {
                    log.error("", e);
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    log.error("", e);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

    }

    static LooperThread looperThread;

    /**
     * Runs once per process, guarded by initDone. It starts the looper thread and inflates the two
     * overlay views from silence_layout.
     */
    public static void Init(Context baseContext) {
        if (initDone) return;
        initDone = true;
        looperThread = new LooperThread(baseContext);
        looperThread.setDaemon(true);
        looperThread.setName("locker looper");
        looperThread.start();

        silenceView = LayoutInflater.from(Manager.get().getAppContext()).inflate(R.layout.silence_layout, null);
        silenceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed by this listener.
                return false;
            }
        });

        silenceView2 = LayoutInflater.from(Manager.get().getAppContext()).inflate(R.layout.silence_layout, null);
        silenceView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * The setters replace the observable itself, so observers added to the old instance, such as
     * SilenceActivity's finish hook, are no longer notified.
     */
    public UscCommonObservable getOnSilenceStop() {
        return onSilenceStop;
    }

    public void setOnSilenceStop(UscCommonObservable onSilenceStop) {
        this.onSilenceStop = onSilenceStop;
    }

    public UscCommonObservable getUnLockRequired() {
        return unLockRequired;
    }

    public void setUnLockRequired(UscCommonObservable unLockRequired) {
        this.unLockRequired = unLockRequired;
    }

    public UscCommonObservable getOnLockRequired() {
        return onLockRequired;
    }

    public void setOnLockRequired(UscCommonObservable onLockRequired) {
        this.onLockRequired = onLockRequired;
    }

    private UscCommonObservable onSilenceStop = new UscCommonObservable();
    private UscCommonObservable onLockRequired = new UscCommonObservable();
    private UscCommonObservable unLockRequired = new UscCommonObservable();

    public static class LooperThread extends Thread {

        public Handler mHandler;
        private final Context c;

        public LooperThread(Context context) {
            c = context;
        }

        public void run() {

            // The Handler below binds to this thread's looper, so overlay add and remove calls run
            // one at a time on this thread.
            Looper.prepare();

            mHandler = new Handler() {
                public void handleMessage(Message msg) {
                    // show the silence overlays
                    if (msg.what == 1) {
                        try {
                            int LAYOUT_FLAG;
                            // From Android O, both overlays must use TYPE_APPLICATION_OVERLAY.
                            // Before O, the first uses TYPE_SYSTEM_ALERT and the second
                            // TYPE_SYSTEM_OVERLAY.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            } else {
                                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
                            }
                            WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    LAYOUT_FLAG,
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                    PixelFormat.OPAQUE);

                            int LAYOUT_FLAG2;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                LAYOUT_FLAG2 = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                            } else {
                                LAYOUT_FLAG2 = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                            }

                            WindowManager.LayoutParams param2 = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    LAYOUT_FLAG2,
                                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                    PixelFormat.OPAQUE);
                            WindowManager wm = (WindowManager) Manager.get().getAppContext().getSystemService(Context.WINDOW_SERVICE);
                            // Adding a view that is already attached throws; that error is caught
                            // and logged, so a repeated message 1 leaves the existing overlays in
                            // place.
                            wm.addView(silenceView, param);
                            wm.addView(silenceView2, param2);

                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                    // remove the silence overlays
                    if (msg.what == 2) {
                        try {
                            WindowManager wm = (WindowManager) Manager.get().getAppContext().getSystemService(Context.WINDOW_SERVICE);
                            // Removing both views undoes message 1.
                            wm.removeView(silenceView);
                            wm.removeView(silenceView2);
                        } catch (IllegalArgumentException e) {
                            //views may not be attached
                        } catch (Exception e) {
                            log.warn("", e);
                        }

                    }
                }
            };
            Looper.loop();
        }
    }
}
