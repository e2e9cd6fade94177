/*
 * Holds a lazily created singleton that, on first creation, looks up the binder registered under
 * OPEN_SDK_SERVICE through ServiceManager and asks IOpenSdkService for its picture object, storing
 * it in a static field. Apart from getInstance the class has no public methods, so nothing here
 * calls the stored object yet.
 */
package com.open.sdk.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.open.sdk.service.IOpenSdkPicture;
import com.open.sdk.service.IOpenSdkService;

/**
 * 图像相关的操作
 * */

public class OpenSdkPictureManager {

    private static IOpenSdkPicture mOpenSdkPictureService = null;
    private static OpenSdkPictureManager mOpenSdkPictureManager = null;
    public static String OPEN_SDK_SERVICE = "customOpenSdk";
    
    private OpenSdkPictureManager() { }

    public static OpenSdkPictureManager getInstance() {
        if (mOpenSdkPictureManager == null) {
            synchronized (OpenSdkPictureManager.class) {
                if (mOpenSdkPictureManager == null) {
                    mOpenSdkPictureManager = new OpenSdkPictureManager();
                    bindOpenSdkPictureService();
                }
            }
        }
        return mOpenSdkPictureManager;
    }

    private static void bindOpenSdkPictureService() {
        IBinder binder = ServiceManager.getService(OPEN_SDK_SERVICE);
        try {
            // A RemoteException here leaves the field null, and the lookup is not attempted again.
            mOpenSdkPictureService = IOpenSdkService.Stub.asInterface(binder).getOpenSdkPicture();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    
}
