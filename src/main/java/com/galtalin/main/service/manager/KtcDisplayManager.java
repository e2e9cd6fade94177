/*
 * Wraps the display part of the remote service under KTC_SERVICE in a lazily created singleton.
 * getInstance looks up the binder, takes the display interface and attaches
 * iKtcDisplayChangeLisrener while it builds the instance. The brightness and backlight methods
 * then forward single calls, print any RemoteException and return 0 or false in place of a result.
 * Callbacks added by registerChangeListener sit in a list guarded by its own monitor, and each
 * event from the service is delivered to a copy of that list taken by snapshotCallbacks.
 */
package com.galtalin.main.service.manager;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.galtalin.main.service.IKtcDisplay;
import com.galtalin.main.service.IKtcDisplayChangeLisrener;
import com.galtalin.main.service.IKtcService;
import com.galtalin.main.service.callbacks.KtcDisplayChangeCallback;

import java.util.ArrayList;

public final class KtcDisplayManager {
    private final static String TAG = "KtcDisplayManager";

    /**
     * Set in getInstance by bindKtcSettingsService; every instance method calls through it.
     */
    private static IKtcDisplay mKtcSettingService;
    private Handler mHandler;

    private final static int BACKLIGHT_AUTO_CLOSE = 0;
    private final static int BACKLIGHT_AUTO_OPEN = 1;
    public static String KTC_SERVICE = "ktc_service";

    /**
     * volatile makes the double-checked locking in getInstance publish the instance only after the
     * binding is visible.
     */
    private static volatile KtcDisplayManager ktcDisplayManager;

    /**
     * Guarded by its own monitor; nothing removes entries and duplicates are kept, so a callback
     * added twice gets each event twice.
     */
    private static ArrayList<KtcDisplayChangeCallback> ktcDisplayChangeCallbackArrayList = new ArrayList<KtcDisplayChangeCallback>();

    private KtcDisplayManager() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static KtcDisplayManager getInstance() {
        if (ktcDisplayManager == null) {
            synchronized (KtcDisplayManager.class) {
                // Checked again under the class lock so concurrent first callers bind and register
                // only once.
                if (ktcDisplayManager == null) {
                    bindKtcSettingsService();
                    try {
                        // The remote listener is attached only here, when the instance is built;
                        // on RemoteException the instance is still created and this class does not
                        // retry.
                        mKtcSettingService.registerChangeListener(iKtcDisplayChangeLisrener);
                    } catch (RemoteException e) {
                        Log.e(TAG, "RemoteException ");
                        e.printStackTrace();
                    }
                    // Assigned after binding, so threads on the fast path see mKtcSettingService
                    // already set.
                    ktcDisplayManager = new KtcDisplayManager();
                }
            }
        }
        return ktcDisplayManager;
    }

    private static void bindKtcSettingsService() {
        // The binder is looked up by name; getInstance calls this once.
        IBinder service = ServiceManager.getService(KTC_SERVICE);

        try {
            // If getKtcDisplay throws, the field keeps its old value, which is null on the first
            // call.
            mKtcSettingService = IKtcService.Stub.asInterface(service).getKtcDisplay();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * This function is to set brightness
     */
    public void setBrightness(int value) {
        try {
            mKtcSettingService.setBrightness(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setBacklightValues(int value) {
        try {
            mKtcSettingService.setBacklightValues(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getBacklightValues() {
        Log.e(TAG, "getBacklightValues");
        try {
            return mKtcSettingService.getBacklightValues();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failure result, indistinguishable from a real backlight value of 0.
        return 0;
    }

    /**
     * 开始自动背光的调节
     */
    public void startAutoBacklightHandler() {
        Log.e(TAG, "startAutoBacklightHandler");
        try {
            mKtcSettingService.startAutoBacklightHandler();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    /**
     * 停止自动背光的调节
     */
    public void stopAutoBacklightHandler() {
        Log.e(TAG, "stopAutoBacklightHandler");
        try {
            mKtcSettingService.stopAutoBacklightHandler();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setAutoBacklightEnable(boolean enable,  boolean isToast) {
        Log.e(TAG, "setAutoBacklightEnable");
        try {
            mKtcSettingService.setAutoBacklightEnable(enable, isToast);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean getAutoBacklightEnable() {
        Log.e(TAG, "getAutoBacklightEnable");
        try {
            return mKtcSettingService.getAutoBacklightEnable();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A failed call reads the same as auto backlight being off.
        return false;
    }

    public void registerChangeListener(KtcDisplayChangeCallback mKtcDisplayChangeCallback) {
        // Null is ignored; nothing stops the same callback being added again.
        if (null != mKtcDisplayChangeCallback) {
            Log.e(TAG, "registerChangeListener");
            // Same monitor as snapshotCallbacks, so an add never lands in the middle of a copy.
            synchronized (ktcDisplayChangeCallbackArrayList) {
                ktcDisplayChangeCallbackArrayList.add(mKtcDisplayChangeCallback);
            }
        }
    }

    public void unRegisterChangeListener() {
        try {
            // Detaches the remote listener only; the local list is kept, and getInstance attaches
            // the listener only when it builds the instance.
            mKtcSettingService.unRegisterChangeListener(iKtcDisplayChangeLisrener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static ArrayList<KtcDisplayChangeCallback> snapshotCallbacks() {
        synchronized (ktcDisplayChangeCallbackArrayList) {
            // Copied under the lock so callbacks then run without it; a callback added during
            // delivery first sees the next event.
            return new ArrayList<KtcDisplayChangeCallback>(ktcDisplayChangeCallbackArrayList);
        }
    }

    static IKtcDisplayChangeLisrener iKtcDisplayChangeLisrener = new IKtcDisplayChangeLisrener.Stub() {
        @Override
        public void autoLightState(boolean enable) throws RemoteException {
            // Runs on the binder thread that delivers the event; the lock is held only for the
            // copy.
            ArrayList<KtcDisplayChangeCallback> callbacks = snapshotCallbacks();
            for (int i = 0; i < callbacks.size(); i++) {
                if (null != callbacks.get(i)) {
                    callbacks.get(i).autoLightState(enable);
                } else {
                    Log.e(TAG, "ktcDisplayChangeCallbackArrayList is null : " + i);
                }
            }
            // Logged after every callback has returned.
            Log.e(TAG, "enable : " + enable);
        }

        @Override
        public void lightValue(int value) throws RemoteException {
            // Same snapshot-then-call pattern as autoLightState.
            ArrayList<KtcDisplayChangeCallback> callbacks = snapshotCallbacks();
            for (int i = 0; i < callbacks.size(); i++) {
                if (null != callbacks.get(i)) {
                    callbacks.get(i).lightValue(value);
                } else {
                    Log.e(TAG, "ktcDisplayChangeCallbackArrayList is null : " + i);
                }
            }
            // Logged after every callback has returned.
            Log.e(TAG, "value : "+ value );
        }
    };
}
