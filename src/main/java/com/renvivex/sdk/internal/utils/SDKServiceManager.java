/*
 * Resolves system service binders for the SDK by one of three routes chosen in init: a bound
 * remote service-manager interface, a compat lookup through ServiceManagerCompat, or the platform
 * ServiceManager. init must run first: it stores the context, decides whether the SDK service may
 * be started and whether lookups go through the bound interface, and if so starts binding, while
 * reconnect can switch that route on later. The binding keeps itself alive by rebinding on the
 * main looper three seconds after a failed bind or a disconnect, and after a successful bind it
 * tries to pick up an already running binder at once through the activity manager's peekService.
 */
package com.renvivex.sdk.internal.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.renvivex.hiddenapi.utils.Insider;
import com.renvivex.sdk.internal.model.ISDKServiceManager;
import com.renvivex.sdk.util.BoardTypeUtils;
import com.renvivex.sdk.util.PlatformUtils;

public class SDKServiceManager {

    private boolean mIsAllowStartSDKService;
    private boolean mIsUseSDKServiceManager;
    /**
     * Filled by onServiceConnected or by peekService, cleared on disconnect; getService copies it
     * to a local so a clear between the null check and the call cannot strike.
     */
    private ISDKServiceManager mSDKServiceManager;
    private ServiceConnection mConnection;
    /**
     * Bound to the main looper, so every delayed rebind runs on the main thread whichever thread
     * scheduled it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private Context mContext;

    private SDKServiceManager() {}

    private static class InstanceHolder {
        private static final SDKServiceManager INSTANCE = new SDKServiceManager();
    }

    /**
     * The holder class is loaded on the first call, so the instance is created lazily and only
     * once.
     */
    public static SDKServiceManager i() {
        return InstanceHolder.INSTANCE;
    }

    public void init(Context context) {
        mContext = context;
        // mContext is set first because both checks read the package name through it.
        mIsAllowStartSDKService = isAllowStartSDKServiceInner();
        mIsUseSDKServiceManager = isUseSDKServiceManagerInner();
        if (mIsUseSDKServiceManager) {
            initServiceConnect();
        }
        ServiceManagerCompat.i().init(context);
    }

    private void initServiceConnect() {
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mSDKServiceManager = ISDKServiceManager.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mSDKServiceManager = null;
                // Rebinding after the delay lets getService recover once the remote side comes
                // back; until then it returns null.
                bindServiceManagerDelay();
            }
        };
        bindServiceManager();
    }

    public void reconnect() {
        // Returns early when the bound route is already on or the opensdk system service is
        // directly available; otherwise it turns the route on and binds.
        if (mIsUseSDKServiceManager || PlatformUtils.isOpenSdkSystemService()) {
            return;
        }
        Log.d("SDKServiceManager", "reconnect to bind opensdk service");
        mIsUseSDKServiceManager = true;
        initServiceConnect();
    }

    public IBinder getService(String name) {
        // While the bound route is on, a lookup before the connection exists returns null rather
        // than falling back to the other routes.
        if (mIsUseSDKServiceManager) {
            try {
                ISDKServiceManager serviceManager = mSDKServiceManager;
                return serviceManager != null ? serviceManager.getService(name) : null;
            } catch (RemoteException e) {
                Log.e("SDKServiceManager", "REMOTE_EXCEPTION", e);
                return null;
            }
        } else if (ServiceManagerCompat.i().isUseCompat()) {
            return ServiceManagerCompat.i().getService(name);
        }
        return ServiceManager.getService(name);
    }

    public boolean isAllowStartSDKService() {
        return mIsAllowStartSDKService;
    }

    private boolean isAllowStartSDKServiceInner() {
        // From API 28 only a system application may start the SDK service; below that it is always
        // allowed.
        if (Build.VERSION.SDK_INT >= 28) {
            return CommonUtils.isSystemApplication(mContext, mContext.getPackageName());
        }
        return true;
    }

    private boolean isUseSDKServiceManagerInner() {
        // On a board where is9950Machine holds, the bound route is forced for a non-system app
        // below or above API 30, and on API 30 when isOpenSdkSystemService(false) fails.
        if (BoardTypeUtils.is9950Machine() && !isAndroid11() && !CommonUtils.isSystemApplication(mContext, mContext.getPackageName())) {
            return true;
        } else if (BoardTypeUtils.is9950Machine() && isAndroid11() && !PlatformUtils.isOpenSdkSystemService(false)) {
            return true;
        }
        // 非系统应用，一定需要通过 SDKServiceManager 注册 opensdk
        // 系统应用，判断是否可以直接获取 opensdk，不行，则通过 SDKServiceManager 注册 opensdk
        return !PlatformUtils.isOpenSdkSystemService();
    }

    private boolean isAndroid11() {
        // Exactly API level 30, so levels 29 and 31 both count as not Android 11.
        return Build.VERSION.SDK_INT == 30;
    }

    private void bindServiceManager() {
        Intent intent = new Intent("com.obvenia.opensdk.SERVICE_MANAGER").setPackage("com.renvivex.mcuservice");
        boolean isSuccess = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Each failed bind schedules another attempt three seconds later, so retries repeat until
        // bindService returns true.
        if (!isSuccess) {
            Log.e("SDKServiceManager", "SDKServiceManager connecting fail!");
            bindServiceManagerDelay();
        } else {
            tryPeekServiceManager(intent);
        }
    }

    private void bindServiceManagerDelay() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindServiceManager();
            }
        }, 3000);
    }

    private void tryPeekServiceManager(Intent intent) {
        // Done by reflection on the activity manager; any exception is logged and ignored, leaving
        // the interface to be set by onServiceConnected.
        try {
            String resolvedType = intent.resolveTypeIfNeeded(mContext.getContentResolver());
            String opPackageName = (String) Insider.callMethod(mContext, "getOpPackageName");
            Object activityManager = Insider.callStaticMethod(ActivityManager.class, "getService");
            IBinder service = (IBinder) Insider.callMethod(activityManager, "peekService", intent, resolvedType, opPackageName);
            if (service != null) {
                Log.i("SDKServiceManager", "peekService: " + service);
                mSDKServiceManager = ISDKServiceManager.Stub.asInterface(service);
            }
        } catch (Exception e) {
            Log.e("SDKServiceManager", String.valueOf(e.getMessage()), e);
        }
    }
}
