package com.bellalia.mdmlauncher;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device admin receiver of the local kiosk (kiosk type TYPE_LOCAL), also used for Knox and
 * vendor SDK activation.
 */
public class KioskDeviceAdmin extends DeviceAdminReceiver {
    static Logger log = LoggerFactory.getLogger(KioskDeviceAdmin.class);

    @Override
    public void onEnabled(Context context, Intent intent) {
        log.debug("kiosk device admin enabled");
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        log.debug("kiosk device admin disabled");
    }
}
