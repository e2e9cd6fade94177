package org.bellalia.common.tools.android;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public class SystemTools {

    /**
     * The device counts as inactive while its screen is off or the lock screen is showing.
     */
    public static boolean checkIsInactive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !powerManager.isInteractive() || keyguardManager.isKeyguardLocked();
    }
}
