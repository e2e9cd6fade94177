/*
 * Maps event classes to server URLs and keeps one EventHandler per URL, so classes with the same
 * URL share one server subscription and its callbacks. Both entry points are synchronized, which
 * also guards the two plain HashMaps.
 */
package com.obvenia.sdk.udi.opensdk;

import android.util.Log;

import com.renvivex.sdk.OpenSDK;
import com.renvivex.sdk.internal.model.LibMcuCallback;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class UdiEventAdaptor implements OpenSDK.IExtendCallbackRegister {

    private static final String TAG = "EventAdaptor";
    private HashMap<String, EventHandler> mHandlers = new HashMap<>();
    private HashMap<Class<?>, String> mUrlMap = new HashMap<>();

    @Override
    public synchronized void registerCallback(Class<?> cls, LibMcuCallback callback) {
        String url = getUrlFromEventClass(cls);
        if (url == null) {
            return;
        }

        EventHandler handler = mHandlers.get(url);
        if (handler == null) {
            // The handler takes its event class name from the first class registered for the URL,
            // and its constructor sends the subscribe request at once.
            handler = new EventHandler(cls.getName(), url);
            mHandlers.put(url, handler);
            Log.d(TAG, "add handler for " + url + ", event class " + cls);
        }
        handler.addCallback(callback);
    }

    @Override
    public synchronized void unregisterCallback(Class<?> cls, LibMcuCallback callback) {
        String url = getUrlFromEventClass(cls);
        if (url == null) {
            return;
        }

        EventHandler handler = mHandlers.get(url);
        if (handler != null) {
            handler.removeCallback(callback);
        }
    }

    /**
     * Only interfaces the class implements directly are checked. The URL comes from a no-argument
     * instance, so SystemOtaCheck yields v1/system/ota/check. Matches are cached, and non-event
     * classes are cached as null. A failed instantiation is not cached, so it is tried again on
     * the next call.
     */
    private String getUrlFromEventClass(Class<?> cls) {
        if (mUrlMap.containsKey(cls)) {
            return mUrlMap.get(cls);
        }
        Class<?>[] interfaces = cls.getInterfaces();
        for (Class<?> i : interfaces) {
            if (i == IUdiEvent.class) {
                try {
                    Constructor<?> constructor = cls.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    IUdiEvent event = (IUdiEvent) constructor.newInstance();
                    String url = event.getUrl();
                    mUrlMap.put(cls, url);
                    return url;
                } catch (Throwable e) {
                    Log.d(TAG, "newInstance for event failed, class : " + cls, e);
                    return null;
                }
            }
        }
        mUrlMap.put(cls, null);
        return null;
    }
}
