/*
 * Keeps one server subscription for an event URL and fans each incoming event out to the
 * registered callbacks. The constructor sends an add-events request through the binder server,
 * using the token and package from SdkEnvironment. A 503 reply or a RemoteException queues the
 * same request again on the main looper. Each event delivered to the listener is wrapped with the
 * event class name and encoded as JSON once. It is then passed to every callback in the
 * copy-on-write list, which may be changed from any thread.
 */
package com.obvenia.sdk.udi.opensdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.obvenia.sdk.httpd.binder.aidl.IEventListener;
import com.obvenia.sdk.httpd.binder.aidl.IServer;
import com.obvenia.sdk.httpd.binder.aidl.Request;
import com.renvivex.sdk.internal.model.LibMcuCallback;
import com.renvivex.sdk.internal.model.SDKResponse;
import com.renvivex.sdk.util.ParseUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class EventHandler {
    private static final String TAG = "EventHandler";
    /**
     * Milliseconds between attempts; with RETRY_LIMIT at 180 retries, the server is awaited for
     * about three minutes.
     */
    private static final long RETRY_DELAY = 1000;
    private static final int RETRY_LIMIT = 60 * 3;

    private final List<LibMcuCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private final RetryHandler mHandler = new RetryHandler();

    private final String mEventClass;
    private final String mUrl;

    private final IEventListener mListener = new IEventListener.Stub() {

        @Override
        public void onEvent(String url, String data) {
            String response = ParseUtil.encodeJSON(new SDKResponse(mEventClass, data));
            // All callbacks share one JSON string, and a callback that throws is logged while the
            // loop goes on to the rest.
            for (LibMcuCallback callback : mCallbacks) {
                try {
                    callback.onCall(response);
                } catch (Exception e) {
                    Log.e(TAG, "call back " + url + " failed", e);
                    Log.e(TAG, "data :" + data);
                    Log.e(TAG, "response :" + response);
                }
            }
        }
    };

    EventHandler(String eventClass, String url) {
        mEventClass = eventClass;
        mUrl = url;
        registerListener();
    }

    private void registerListener() {
        String uri = "/v1/udi/events/add";
        // The URL is inserted without escaping, so it must not contain quotes or backslashes; for
        // the OTA event the body is {"events":["v1/system/ota/check"]}.
        String data = String.format("{\"events\":[\"%s\"]}", mUrl);

        IServer server = SdkEnvironment.getUdiServer();
        Request request = new Request.Builder()
                .addHeader("token", SdkEnvironment.getToken())
                .addHeader("invoker", SdkEnvironment.getPackageName())
                .post(uri, data)
                .build();
        try {
            // 503: server not ready yet, try again later
            if (server.addEventListener(request, mListener).getCode() == 503) {
                mHandler.retryConnect();
            }
        } catch (RemoteException e) {
            mHandler.retryConnect();
        }
    }

    void addCallback(LibMcuCallback callback) {
        mCallbacks.add(callback);
    }

    void removeCallback(LibMcuCallback callback) {
        mCallbacks.remove(callback);
    }

    private class RetryHandler extends Handler {
        static final int MSG_RETRY_CONNECT = 1;

        private int mConnectRetryTime = 0;

        RetryHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_RETRY_CONNECT) {
                registerListener();
            }
        }

        /**
         * The counter is never reset, so the limit covers the handler's whole lifetime. Removing
         * any pending message first keeps at most one retry queued. Once the limit is reached it
         * returns false and no further attempt is scheduled.
         */
        public boolean retryConnect() {
            if (mConnectRetryTime < RETRY_LIMIT) {
                mConnectRetryTime++;
                removeMessages(MSG_RETRY_CONNECT);
                sendEmptyMessageDelayed(MSG_RETRY_CONNECT, RETRY_DELAY);
                return true;
            }
            return false;
        }
    }
}
