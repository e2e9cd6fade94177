package com.zenvarel.app;

import android.os.Build;

public class AmlUtils {

    /**
     * Every capture and record entry point branches on this, so it picks the backend.
     */
    public static boolean isCaptureSoLibraryEffective() {
        // below Android 16 (SDK 36) the native capture library is used
        return (Build.VERSION.SDK_INT < 36) ;
    }
}
