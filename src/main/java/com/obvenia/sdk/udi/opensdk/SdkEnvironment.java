/*
 * Holds process-wide SDK state: the token, the caller package, the binder DNS that resolves the
 * UDI host, and a fastjson config that writes byte arrays as number lists. init picks whichever of
 * two server packages is installed and waits for it to become available; if neither exists, it
 * waits on OpenSDK's own connection instead. Connect callbacks added before that moment are queued
 * and run once, and those added afterwards run at once. init must run first, since before it the
 * getters return null and getUdiServer calls into a null DNS.
 */
package com.obvenia.sdk.udi.opensdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializeWriter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.obvenia.sdk.httpd.binder.BinderSocketDns;
import com.obvenia.sdk.httpd.binder.aidl.IServer;
import com.renvivex.sdk.OpenSDK;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkEnvironment {

    public static void init(Context context, String token) {
        init(context, token, null);
    }

    public interface IConnectCallback {
        void onConnect();
    }

    private static final String UDI_SERVER_HOST = "udi.obvenia.com";
    private static final String PACKAGE_UDI_OPENSDK = "com.renvivex.mcuservice";
    private static final String PACKAGE_UDI_NO_OPENSDK = "com.obvenia.udi.server";
    private static String sToken;
    private static String sPackageName;
    /**
     * Set when the first connection is dispatched and never cleared, so callbacks added later run
     * immediately.
     */
    private static boolean sIsOnConnect;
    private static BinderSocketDns sDns;
    private static final List<IConnectCallback> sCallbacks = new CopyOnWriteArrayList<>();

    private static SerializeConfig sSerializeConfig = new SerializeConfig();

    /**
     * Runs under the same lock as addConnectCallback, so a callback cannot slip in between the
     * loop and the clear and be lost. The callbacks run while the lock is held, on the notifying
     * thread.
     */
    private static void dispatchOnConnect() {
        synchronized (sCallbacks) {
            sIsOnConnect = true;
            for (IConnectCallback callback : sCallbacks) {
                if (callback != null) {
                    callback.onConnect();
                }
            }
            sCallbacks.clear();
        }
    }

    public static void addConnectCallback(IConnectCallback connectCallback) {
        if (connectCallback == null) {
            return;
        }
        synchronized (sCallbacks) {
            if (sIsOnConnect) {
                connectCallback.onConnect();
            } else {
                sCallbacks.add(connectCallback);
            }
        }
    }

    public static void init(Context context, String token, IConnectCallback connectCallback) {
        sToken = token;
        sPackageName = context.getPackageName();
        sDns = new BinderSocketDns(context);
        sSerializeConfig.put(byte[].class, new ByteArrayPrimitiveArraySerializer());
        // The connect callback is queued before the server package is looked up, so an
        // availability notice cannot arrive before it is stored.
        addConnectCallback(connectCallback);
        // The first package is preferred when both are installed; either one binds the same host
        // name, and its availability listener triggers dispatchOnConnect.
        if (isAppInstalled(context, PACKAGE_UDI_OPENSDK)) {
            sDns.addHostPackage(UDI_SERVER_HOST, PACKAGE_UDI_OPENSDK, sListener);
        } else if (isAppInstalled(context, PACKAGE_UDI_NO_OPENSDK)) {
            sDns.addHostPackage(UDI_SERVER_HOST, PACKAGE_UDI_NO_OPENSDK, sListener);
        } else {
            OpenSDK.getInstance().addSDKConnectedCallback(SdkEnvironment::dispatchOnConnect);
        }

        // Registering the adaptor routes OpenSDK callback registrations for IUdiEvent classes to
        // EventHandler subscriptions.
        OpenSDK.getInstance().addExpandCallbackRegister(new UdiEventAdaptor());
    }

    private static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo = null;
        try {
            // Flag 0 requests no extra package details; a missing package throws and leaves
            // packageInfo null.
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return packageInfo != null;
    }

    public static String getPackageName() {
        return sPackageName;

    }

    public static String getToken() {
        return sToken;
    }

    public static IServer getUdiServer() {
        return getDns().getServer(UDI_SERVER_HOST);
    }

    public static BinderSocketDns getDns() {
        return sDns;
    }


    public static SerializeConfig getSerializeConfig() {
        return sSerializeConfig;
    }

    private final static BinderSocketDns.IServerAvailableListener sListener = new BinderSocketDns.IServerAvailableListener() {
        @Override
        public void onServerAvailable(String host, String pkg) {
            dispatchOnConnect();
        }
    };

    // Writes byte[] as a JSON array of numbers
    private static class ByteArrayPrimitiveArraySerializer implements ObjectSerializer {

        @Override
        public final void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
            SerializeWriter out = serializer.getWriter();

            // Null goes through writeNull with WriteNullListAsEmpty, which gives [] when that
            // feature is enabled and null otherwise.
            if (object == null) {
                out.writeNull(SerializerFeature.WriteNullListAsEmpty);
                return;
            }

            if (!(object instanceof byte[])) {
                throw new RuntimeException("ByteArrayPrimitiveArraySerializer only support byte[]");
            }

            byte[] array = (byte[]) object;
            out.write('[');

            for (int i = 0; i < array.length; ++i) {
                if (i != 0) {
                    out.write(',');
                }
                // Bytes are written as signed ints, so {1, -1} becomes [1,-1] and 0xFF appears as
                // -1, not 255.
                out.writeInt(array[i]);
            }

            out.write(']');
        }
    }
}
