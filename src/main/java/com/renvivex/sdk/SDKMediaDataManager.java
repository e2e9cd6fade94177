/*
 * Reassembles screen data frames that a remote media data service pushes to registered clients,
 * and keeps those clients so they can be registered again. A singleton holds the registrations and
 * the frame buffers. registerCallback wraps each client callback in a binder stub. The stub passes
 * plain byte arrays straight through. It collects arrays marked at both ends with the segment
 * marker per key. When an array carries the final marker, it strips the markers from the collected
 * pieces, joins them and delivers one frame. reConnect must follow a fresh service connection: it
 * refetches the service, then replays every stored registration.
 */
package com.renvivex.sdk;

import android.os.RemoteException;

import com.renvivex.sdk.interfaces.ISDKMediaDataCallback;
import com.renvivex.sdk.internal.utils.SDKServiceManager;
import com.renvivex.sdk.media.IMediaDataCallback;
import com.renvivex.sdk.media.IMediaDataService;
import com.renvivex.sdk.util.RLog;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户获取屏幕数据
 * */
public class SDKMediaDataManager {
    private final static String TAG = "SDKMediaDataManager";
    // 初始标识：内部用的，不需要对外使用。
    private final static byte[] SEGMENTED_DATA_WRAP = new byte[]{(byte) 0xFF, (byte) 0xFF};

    // 结束标识：内部用的，不需要对外使用。
    private final static byte[] SEGMENTED_LAST_DATA_WRAP = new byte[]{(byte) 0xFF, (byte) 0xFE};

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private volatile static SDKMediaDataManager mInstance;

    /**
     * Holds only keys whose remote registration succeeded; reConnect replays each of them.
     */
    private ConcurrentHashMap<String, ISDKMediaDataCallback> mClientList = new ConcurrentHashMap<>();

    /**
     * Staging list for the segments of the frame being joined; it is also the lock object guarding
     * mKeyCaches.
     */
    private final List<byte[]> mSegmentedDataCache = new ArrayList<>();

    // Segments per registration key, guarded by mSegmentedDataCache.
    private final Map<String, List<byte[]>> mKeyCaches = new HashMap<>();

    private IMediaDataService mMediaDataService;

    private SDKMediaDataManager() {
    }

    public static SDKMediaDataManager getInstance() {
        if (mInstance == null) {
            synchronized (SDKMediaDataManager.class) {
                if (mInstance == null) {
                    mInstance = new SDKMediaDataManager();
                }
            }
        }
        return mInstance;
    }

    public void reConnect() {
        RLog.i(TAG, "reConnect: ");
        // The service must be refetched before the loop, so the replayed registrations go to the
        // new binder rather than the stale one.
        init();
        if (mClientList != null && !mClientList.isEmpty()) {
            for (Map.Entry<String, ISDKMediaDataCallback> kvEntry : mClientList.entrySet()) {
                String clientKey = kvEntry.getKey();
                registerCallback(clientKey, mClientList.get(clientKey));
            }
        }
    }

    private void init() {
        mMediaDataService = IMediaDataService.Stub.asInterface(SDKServiceManager.i().getService("opensdk_media_data"));
    }

    public void registerCallback(String key, final ISDKMediaDataCallback callback) {
        RLog.d(TAG, "registerCallback: " + key);
        // The error is reported to the caller, but execution continues, so registration still
        // proceeds whenever a service reference exists.
        if (!OpenSDK.getInstance().isConnected() || mMediaDataService == null) {
            callback.onError(0, key + "OpenSDKService unable connection to get data.");
        }
        if (!SDKMediaHelper.I.obtainingScreenData()) {
            // Partly collected segments for every key are discarded here, not just those for this
            // key.
            synchronized (mSegmentedDataCache) {
                mSegmentedDataCache.clear();
                mKeyCaches.clear();
            }
        }
        if (mMediaDataService != null) {
            try {
                mMediaDataService.registerCallback(key, new IMediaDataCallback.Stub() {
                    @Override
                    public void onGetScreenData(byte[] data) throws RemoteException {
                        // The segment marker is tested first, so an array with the segment marker
                        // at both ends is never treated as plain data.
                        if (isSegmentedData(data)) {
                            synchronized (mSegmentedDataCache) {
                                keyCache(key).add(data);
                            }
                        } else if (isLastSegmentedData(data)) {
                            // Final piece: this key's pieces move into the shared list and are
                            // joined while the lock is still held, so pieces from other keys
                            // cannot mix into the frame.
                            byte[] frame;
                            synchronized (mSegmentedDataCache) {
                                List<byte[]> cache = keyCache(key);
                                cache.add(data);
                                mSegmentedDataCache.addAll(cache);
                                cache.clear();
                                frame = getAndClearCache();
                            }
                            // The callback runs outside the lock, so a slow client does not block
                            // other keys' incoming segments.
                            callback.onGetScreenData(frame);
                        } else {
                            callback.onGetScreenData(data);
                        }
                    }

                    @Override
                    public void onError(int i, String s) throws RemoteException {
                        callback.onError(i, s);
                    }
                });
                // Stored only after the remote call returns without a RemoteException.
                mClientList.put(key, callback);
            } catch (RemoteException e) {
                RLog.e(TAG, "registerCallback: ", e);
            }
        }
    }

    /**
     * Strips two marker bytes from each end of every staged piece. For example, pieces of 10 and 6
     * bytes give payloads of 6 and 2, joined in arrival order into an 8-byte frame. The caller
     * must hold the mSegmentedDataCache lock.
     */
    private byte[] getAndClearCache() {
        int totalLength = 0;
        for (byte[] data : mSegmentedDataCache) {
            totalLength += (data.length - 2 * SEGMENTED_DATA_WRAP.length);
        }
        byte[] target = new byte[totalLength];
        int copyLength = 0;
        for (byte[] data : mSegmentedDataCache) {
            System.arraycopy(data, SEGMENTED_DATA_WRAP.length, target, copyLength, data.length - 2 * SEGMENTED_DATA_WRAP.length);
            copyLength += (data.length - 2 * SEGMENTED_DATA_WRAP.length);
        }
        mSegmentedDataCache.clear();
        return target;
    }

    /**
     * Creates the key's list on first use; the caller must hold the mSegmentedDataCache lock.
     */
    private List<byte[]> keyCache(String key) {
        List<byte[]> cache = mKeyCaches.get(key);
        if (cache == null) {
            cache = new ArrayList<>();
            mKeyCaches.put(key, cache);
        }
        return cache;
    }

    private static boolean isSegmentedData(byte[] data) {
        return isWrapWith(data, SEGMENTED_DATA_WRAP);
    }

    private static boolean isLastSegmentedData(byte[] data) {
        return isWrapWith(data, SEGMENTED_LAST_DATA_WRAP);
    }

    private static boolean isWrapWith(byte[] data, byte[] wrapData) {
        // Null arrays and arrays shorter than both markers together, fewer than 4 bytes, never
        // match. A 4-byte match yields an empty payload.
        if (data == null || data.length < 2 * wrapData.length) {
            return false;
        }
        for (int i = 0; i < wrapData.length; i++) {
            byte srcHead = data[i];
            byte srcWrap = wrapData[i];
            byte srcTail = data[data.length - wrapData.length + i];
            // Head and tail must both equal the marker, so an array starting FF FF and ending FF
            // FE matches neither marker and is delivered unchanged.
            if (srcHead != srcWrap || srcTail != srcWrap) {
                return false;
            }
        }
        return true;
    }
}
