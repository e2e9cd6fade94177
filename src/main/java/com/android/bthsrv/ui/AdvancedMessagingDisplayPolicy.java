package com.android.bthsrv.ui;

import android.os.Build;
import android.view.WindowManager;

/**
 * Which window type the full-screen message overlay uses on a given API level.
 */
public class AdvancedMessagingDisplayPolicy {

    private AdvancedMessagingDisplayPolicy() {
    }

    /**
     * TYPE_APPLICATION_OVERLAY from Android O on; the older phone-level type before it.
     */
    @SuppressWarnings("deprecation")
    public static int overlayWindowType(int sdkInt) {
        return sdkInt >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
    }
}
