/*
 * Singleton fallback for looking up binder services by name, used only on API 26 with the selinux
 * boot property set to enforce, for non-system apps targeting 26 or higher. init binds each
 * component in the static table, and the shared connection stores each delivered binder under its
 * service name. getService prefers those stored binders and otherwise asks the platform
 * ServiceManager. Failed binds and disconnects retry after three seconds on the common main
 * handler.
 */
package com.renvivex.sdk.internal.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Map;

public class ServiceManagerCompat {

    /**
     * Maps each service name to the component that exports it. getServiceName reverses this
     * lookup, so each component should appear only once.
     */
    private static final Map<String, ComponentName> SERVICE_NAME_TO_COMPONENT_NAME = new ConcurrentHashMap<>();
    static {
        SERVICE_NAME_TO_COMPONENT_NAME.put("opensdk", new ComponentName("com.renvivex.mcuservice", "com.renvivex.sdk.service.SDKService"));
    }
    /**
     * Concurrent because connection callbacks write it while getService reads it, possibly from
     * other threads.
     */
    private Map<String, IBinder> mBinderMap = new ConcurrentHashMap<>();

    private boolean isSupport;
    private ServiceManagerCompat.ServiceConnection mConnection = new ServiceManagerCompat.ServiceConnection();
    private Context mContext;


    private ServiceManagerCompat() {}

    public static ServiceManagerCompat i() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static final ServiceManagerCompat INSTANCE = new ServiceManagerCompat();
    }

    public void init(Context context) {
        isSupport = isUseServiceManagerCompat(context);
        // When unsupported, the method returns before storing the context, so bindService must
        // never run in this state.
        if (!isSupport) {
            return;
        }
        Log.i("ServiceManagerCompat", "Use ServiceManagerCompat");

        mContext = context;
        for (ComponentName name : SERVICE_NAME_TO_COMPONENT_NAME.values()) {
            bindService(name);
        }
    }

    public boolean isUseCompat() {
        return isSupport;
    }

    public IBinder getService(String name) {
        IBinder binder = mBinderMap.get(name);
        // Before "opensdk" connects, or after it disconnects, this returns the platform lookup
        // result instead, which may be null.
        return binder != null ? binder : ServiceManager.getService(name);
    }

    private static boolean isUseServiceManagerCompat(Context mContext) {
        // All four conditions must hold. For example, API 26 with enforce and a non-system app
        // still returns false when targetSdkVersion is 25.
        return Build.VERSION.SDK_INT == 26
                && "enforce".equals(SystemProperties.get("ro.boot.selinux"))
                && !CommonUtils.isSystemApplication(mContext, mContext.getPackageName())
                && mContext.getApplicationInfo().targetSdkVersion >= 26;
    }

    private void bindService(ComponentName name) {
        Intent intent = new Intent();
        intent.setComponent(name);
        boolean isSuccess = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!isSuccess) {
            Log.e("ServiceManagerCompat", "bindService failed, component name: " + name);
            bindServiceDelay(name);
        }
    }


    private void bindServiceDelay(final ComponentName name) {
        CommonHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bindService(name);
            }
        }, 3000);
    }

    private static String getServiceName(ComponentName name) {
        // Reverse lookup over the small table. It returns null for components not listed there,
        // and the callbacks ignore those components.
        if (SERVICE_NAME_TO_COMPONENT_NAME.containsValue(name)) {
            for (Map.Entry<String, ComponentName> entry : SERVICE_NAME_TO_COMPONENT_NAME.entrySet()) {
                if (name.equals(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }
        return null;
    }

    private class ServiceConnection implements android.content.ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            String serviceName = getServiceName(name);
            if (serviceName != null) {
                // Overwrites any older binder stored for the same name.
                mBinderMap.put(serviceName, service);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            String serviceName = getServiceName(name);
            if (serviceName != null) {
                // After removal, getService uses the platform lookup until the scheduled rebind
                // reconnects.
                mBinderMap.remove(serviceName);
                bindServiceDelay(name);
            }
        }
    }
}
