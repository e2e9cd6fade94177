package com.android.bthsrv.atv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.android.bthsrv.student.SilenceManager;
import com.belrorel.entities.commands.CommandLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Android TV specifics. A TV is a device in television UI mode or one with the leanback feature.
 */
public class ATVManager {
    static Logger log = LoggerFactory.getLogger(ATVManager.class);

    private ATVManager() {
    }

    public static ATVManager get() {
        return Holder.INSTANCE;
    }

    public boolean isATV(Context context) {
        try {
            UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
            if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                return true;
            }
            return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Without device-owner or system rights a TV cannot be locked by the device policy, so the lock
     * is the full-screen silence screen kept in front with the lock message; unlock removes it.
     */
    public void handleLockCommand(CommandLock lock) throws Exception {
        log.debug("ATV lock: {}", lock.isLock());
        SilenceManager.get().doSilence(lock.isLock(), lock.getLock_message());
    }

    public static class Holder {
        static final ATVManager INSTANCE = new ATVManager();
    }
}
