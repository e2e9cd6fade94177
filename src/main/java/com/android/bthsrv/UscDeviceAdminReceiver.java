package com.android.bthsrv;

import android.content.ComponentName;
import android.content.Context;

/**
 * The device admin component named in the manifest (and by DeviceAdminTools).
 */
public class UscDeviceAdminReceiver extends UscDeviceAdminBase {

    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), UscDeviceAdminReceiver.class);
    }
}
