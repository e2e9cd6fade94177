/*
 * Holds a lazily created singleton that, on first creation, looks up the binder registered under
 * OPEN_SDK_SERVICE and asks IOpenSdkService for its voice object, keeping it in a static field.
 * Only getInstance is public, so the stored object is obtained but not yet called from this class.
 */
package com.open.sdk.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.open.sdk.service.IOpenSdkService;
import com.open.sdk.service.IOpenSdkVoice;

/**
 * 声音相关的操作
 * */

public class OpenSdkVoiceManager {

    private static IOpenSdkVoice mOpenSdkVoiceService = null;
    private static OpenSdkVoiceManager mOpenSdkVoiceManager = null;
    public static String OPEN_SDK_SERVICE = "customOpenSdk";

    private OpenSdkVoiceManager() {

    }

    public static OpenSdkVoiceManager getInstance() {
        if (mOpenSdkVoiceManager == null) {
            synchronized (OpenSdkVoiceManager.class) {
                if (mOpenSdkVoiceManager == null) {
                    mOpenSdkVoiceManager = new OpenSdkVoiceManager();
                    bindOpenSdkVoiceService();
                }
            }
        }
        return mOpenSdkVoiceManager;
    }

    private static void bindOpenSdkVoiceService() {
        IBinder binder = ServiceManager.getService(OPEN_SDK_SERVICE);
        try {
            // On a RemoteException the field stays null, and getInstance never binds again.
            mOpenSdkVoiceService = IOpenSdkService.Stub.asInterface(binder).getOpenSdkVoice();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
