/*
 * Holds a lazily created singleton that, on first creation, looks up the binder registered under
 * OPEN_SDK_SERVICE and asks IOpenSdkService for its source object, keeping it in a static field.
 * Only getInstance is public, so the stored object is obtained but not yet called from this class.
 */
package com.open.sdk.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.open.sdk.service.IOpenSdkService;
import com.open.sdk.service.IOpenSdkSource;

/**
 * 信号源相关的操作
 * */

public class OpenSdkSourceManager {

    private static IOpenSdkSource mOpenSdkSourceService = null;
    public static String OPEN_SDK_SERVICE = "customOpenSdk";
    private static OpenSdkSourceManager mOpenSdkSourceManager;

    private OpenSdkSourceManager() {

    }


    public static OpenSdkSourceManager getInstance() {
        if (mOpenSdkSourceManager == null) {
            synchronized (OpenSdkSourceManager.class) {
                if (mOpenSdkSourceManager == null) {
                    mOpenSdkSourceManager = new OpenSdkSourceManager();
                    bindOpenSdkSourceService();
                }
            }
        }
        return mOpenSdkSourceManager;
    }

    private static void bindOpenSdkSourceService() {
        IBinder binder = ServiceManager.getService(OPEN_SDK_SERVICE);
        try {
            // On a RemoteException the field stays null and no later call retries the lookup.
            mOpenSdkSourceService = IOpenSdkService.Stub.asInterface(binder).getOpenSdkSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
