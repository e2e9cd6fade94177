package com.android.bthsrv;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.belrorel.agent.commons.ConfigManagerCommon;
import com.belrorel.entities.ClientResponseMetaData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The agent's device admin receiver. It keeps the server reply of a synchronous Android for Work
 * registration, and locks the screen when the admin is about to be removed and
 * "lock_when_device_admin_removed" is set.
 */
public class UscDeviceAdminBase extends DeviceAdminReceiver {
    static Logger log = LoggerFactory.getLogger(UscDeviceAdminBase.class);

    /**
     * Server metadata of the last registration made with afwSynchronousAuthLaunch.
     */
    public static ClientResponseMetaData clientResponseMetaDataFromRegister;

    @Override
    public void onEnabled(Context context, Intent intent) {
        log.debug("device admin enabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        log.debug("device admin disable requested");
        try {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ConfigManagerCommon.LOCK_WHEN_DEVICE_ADMIN_REMOVED, false)) {
                ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).lockNow();
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        log.debug("device admin disabled");
    }
}
