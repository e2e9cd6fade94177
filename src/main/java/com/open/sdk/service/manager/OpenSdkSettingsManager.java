/*
 * Wraps the settings interface obtained from the system service named by OPEN_SDK_SERVICE behind a
 * lazily created singleton. getInstance looks up the binder through ServiceManager, asks it for
 * the settings object, and stores that object in a static volatile field shared by every instance
 * method. Each public method forwards one call and prints, rather than rethrows, a
 * RemoteException.
 */
package com.open.sdk.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.open.sdk.service.IOpenSdkService;
import com.open.sdk.service.IOpenSdkSettings;

/**
 * 设置相关的操作
 * */

public class OpenSdkSettingsManager {

    /**
     * Filled from getOpenSdkSettings by getInstance, which tries again while it is still null.
     * All methods below call through it.
     */
    private static volatile IOpenSdkSettings mOpenSdkSettingsService = null;
    /**
     * Read only while binding, so changing it after a successful bind has no effect.
     */
    public static String OPEN_SDK_SERVICE = "customOpenSdk";
    private static volatile OpenSdkSettingsManager mOpenSdkSettingsManager;

    private OpenSdkSettingsManager() {

    }

    public static OpenSdkSettingsManager getInstance() {
        // The unlocked check lets callers skip the lock once both fields are set. Inside the lock
        // each field is checked again, so racing threads bind and construct only once.
        if (mOpenSdkSettingsManager == null || mOpenSdkSettingsService == null) {
            synchronized (OpenSdkSettingsManager.class) {
                if (mOpenSdkSettingsService == null) {
                    bindOpenSdkSourceService();
                }
                if (mOpenSdkSettingsManager == null) {
                    mOpenSdkSettingsManager = new OpenSdkSettingsManager();
                }
            }
        }
        return mOpenSdkSettingsManager;
    }

    private static void bindOpenSdkSourceService() {
        IBinder binder = ServiceManager.getService(OPEN_SDK_SERVICE);
        try {
            mOpenSdkSettingsService = IOpenSdkService.Stub.asInterface(binder).getOpenSdkSettings();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 屏锁
     */
    public void setScreenLock(boolean enable){
        try {
            mOpenSdkSettingsService.setScreenLock(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 恢复出厂设置
     */
    public void setFactoryReset(boolean enable) {
        try {
            // The flag is passed through unchanged; the service decides what it does.
            mOpenSdkSettingsService.setFactoryReset(enable);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关机
     */
    public void shutDown() {
        try {
            mOpenSdkSettingsService.shutDown();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }



    
}
