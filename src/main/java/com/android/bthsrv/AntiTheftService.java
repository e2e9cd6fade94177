/*
 * Keeps the agent process and its Manager running as a started Android service. onCreate
 * initialises the Manager, creates a main-looper Handler and publishes the instance through a
 * static field and Manager.antiTheftService; onDestroy clears both references. onStartCommand
 * returns START_STICKY once the show_wizard preference is false (it defaults to true) or
 * forceAllowServiceToStart is set; otherwise it stops at once with START_NOT_STICKY.
 */
package com.android.bthsrv;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's long-running service: keeps the process, and with it the Manager, alive. Before
 * enrollment it stops itself unless a registration forced it to start.
 */
public class AntiTheftService extends Service {
    static Logger log = LoggerFactory.getLogger(AntiTheftService.class);
    public static AntiTheftService InstanceOfAntiTheftService;
    public static boolean forceAllowServiceToStart = false;
    public Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        InstanceOfAntiTheftService = this;
        handler = new Handler(Looper.getMainLooper());
        // Manager.init returns straight away after its first call, so a service created again
        // later does not set the Manager up twice.
        Manager.get().init(this);
        Manager.get().antiTheftService = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start command, so a start that arrives after enrollment clears show_wizard
        // stays sticky without further changes here.
        if (!forceAllowServiceToStart && ConfigManager.get().getBoolean("show_wizard", true)) {
            log.debug("not enrolled yet, stopping");
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        InstanceOfAntiTheftService = null;
        Manager.get().antiTheftService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
