/*
 * Keeps MCU data callback registrations per client key against the remote mcu_data_service and can
 * replay them. registerCallBack looks the service up again on each call, wraps the SDK callback in
 * a Stub that forwards every onGetMcuData, and records a Session holding copies of the arrays.
 * reConnect walks the recorded sessions and registers each one again through the same path.
 */
package com.renvivex.sdk.mcu;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SDKMcuDataManager {
    private static SDKMcuDataManager sInstance;
    private IMcuDataService mMcuDataService;

    /**
     * 客户端标识，防止重复注册
     */
    private Map<String, Session> mClient = new HashMap<>();

    public static SDKMcuDataManager getInstance() {
        if (null == sInstance) {
            sInstance = new SDKMcuDataManager();
        }
        return sInstance;
    }

    private SDKMcuDataManager() {
    }

    /**
     * 注册指定的数据和回调
     * @param clientPkg    客户端唯一标识
     * @param type         数据主类型
     * @param function     功能码
     * @param callback     数据回调
     * @return 是否注册成功
     */
    public boolean registerCallBack(String clientPkg, int[] type, byte[] function, final ISDKMcuDataCallback callback) {
        // type 和 function 长度必须一致
        if (type == null || function == null || type.length != function.length) {
            throw new IllegalArgumentException("require type.length == main.length");
        }
        // A repeated key first drops the old remote registration; if init then fails, the old
        // Session stays in mClient and reConnect will retry it.
        if (mClient.containsKey(clientPkg)) {
            unRegisterRemote(clientPkg);
        }
        if (!init()) {
            return false;
        }
        try {
            // The Stub only forwards each delivery to the caller's callback, so the caller's
            // callback runs on whatever thread the binder delivers on.
            mMcuDataService.registerCallBack(clientPkg, type, function, new IMcuDataCallback.Stub() {
                @Override
                public void onGetMcuData(int device, byte dataType, byte function, byte[] dataContent) throws RemoteException {
                    callback.onGetMcuData(device, dataType, function, dataContent);
                }
            });
            // Recorded only after the remote call succeeds; the arrays are copied so later changes
            // by the caller do not alter what reConnect replays.
            mClient.put(clientPkg, new Session(clientPkg, Arrays.copyOf(type, type.length), Arrays.copyOf(function, function.length), callback));
            return true;
        } catch (RemoteException e) {
            Log.e("SDKMcuDataManager", "", e);
        }

        return false;
    }

    /**
     * 解除注册数据回调
     * @param clientPkg     客户端唯一标识
     */
    public void unRegisterCallBack(String clientPkg) {
        // Uses the last service found by init and does nothing remotely if none was ever found.
        // mClient drops the Session either way.
        mClient.remove(clientPkg);
        unRegisterRemote(clientPkg);
    }

    private void unRegisterRemote(String clientPkg) {
        IMcuDataService mcuDataService = mMcuDataService;
        if (mcuDataService != null) {
            try {
                mcuDataService.unRegisterCallBack(clientPkg);
            } catch (RemoteException e) {
                Log.e("SDKMcuDataManager", "", e);
            }
        }
    }

    /**
     * 重试监听
     */
    public void reConnect() {
        // registerCallBack puts the same key back, which replaces a value without structurally
        // changing the HashMap, so the loop keeps iterating.
        for (String key :
                mClient.keySet()) {
            Session session = mClient.get(key);
            registerCallBack(key, session.type, session.main, session.mSDKMcuDataCallback);
        }
    }

    private boolean init() {
        // When the lookup returns null the earlier proxy is kept, so init still reports success if
        // any service was found before.
        IBinder binder = ServiceManager.getService("mcu_data_service");
        if (null != binder) {
            mMcuDataService = IMcuDataService.Stub.asInterface(binder);
        }
        return mMcuDataService != null;
    }

    /**
     * Replay data for one client; main holds the function codes matching type by index.
     */
    private static class Session {
        private String key;
        private int[] type;
        private byte[] main;
        private ISDKMcuDataCallback mSDKMcuDataCallback;

        Session(String key, int[] type, byte[] main, ISDKMcuDataCallback callback) {
            this.key = key;
            this.type = type;
            this.main = main;
            mSDKMcuDataCallback = callback;
        }
    }
}
