// Stand-in for the Samsung Knox SDK (knoxsdk, not served to this build). No Knox is present:
// the navigation bar, status bar and task manager flags set are kept.
package com.samsung.android.knox.kiosk;

import android.content.Context;

public class KioskMode {
    private static final KioskMode INSTANCE = new KioskMode();

    private boolean navigationBarHidden;
    private boolean statusBarHidden;
    private boolean taskManagerAllowed = true;

    public static KioskMode getInstance(Context context) {
        return INSTANCE;
    }

    public boolean hideNavigationBar(boolean hide) {
        navigationBarHidden = hide;
        return true;
    }

    public boolean hideStatusBar(boolean hide) {
        statusBarHidden = hide;
        return true;
    }

    public boolean allowTaskManager(boolean allow) {
        taskManagerAllowed = allow;
        return true;
    }
}
