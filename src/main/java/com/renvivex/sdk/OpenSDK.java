/*
 * Keeps one process-wide connection to a remote Binder service and sends typed command objects to
 * it as JSON requests. Connecting looks the service up by name, links a death recipient, gets a
 * token for this package and posts ACTION_CONNECTED. For a non-system user the package name
 * carries the user id as a suffix. On failure or remote death, a main-thread handler retries every
 * second and asks for the remote service to be started. Once connected, queued OnSdkConnected
 * callbacks run, and after a death every remembered event callback is registered again. When the
 * service package is absent, commands answer with empty or not-connected results instead of
 * binding.
 */
package com.renvivex.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.obvenia.sdk.udi.opensdk.SdkEnvironment;
import com.renvivex.hiddenapi.UserHandleInsider;
import com.renvivex.sdk.interfaces.OnSdkConnected;
import com.renvivex.sdk.internal.model.ISDKService;
import com.renvivex.sdk.internal.model.IWatchDogService;
import com.renvivex.sdk.internal.model.LibMcuCallback;
import com.renvivex.sdk.internal.model.ResponseCallback;
import com.renvivex.sdk.internal.model.SDKEventType;
import com.renvivex.sdk.internal.model.SDKParsable;
import com.renvivex.sdk.internal.model.SDKRequest;
import com.renvivex.sdk.internal.model.SDKResponse;
import com.renvivex.sdk.internal.response.common.RespVoidResult;
import com.renvivex.sdk.internal.utils.SDKServiceManager;
import com.renvivex.sdk.mcu.SDKMcuDataManager;
import com.renvivex.sdk.pcremotesp20.SDKPCRemoteSp20Command;
import com.renvivex.sdk.sensor.SDKSensorManager;
import com.renvivex.sdk.touch.SDKTouch;
import com.renvivex.sdk.util.ParseUtil;
import com.renvivex.sdk.util.RLog;
import com.renvivex.sdk.util.pool.SDKPoolObject;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide client for the service in the "com.renvivex.mcuservice" package. It binds to that
 * service, retries once a second until bound, and re-registers event callbacks after the remote
 * process dies.
 */
public class OpenSDK {
    private static final String TAG = "OpenSDK";
    private static final String SDK_SERVICE_PACKAGE_NAME = "com.renvivex.mcuservice";
    private ISDKService mSDKService;
    private String mToken;
    private Context mContext;
    /**
     * Recycled request envelopes, reached only through the synchronized popRequest and
     * pushRequest.
     */
    private LinkedList<SDKRequest> mRequestPool = new LinkedList<>();
    /**
     * Holds the last callback registered for each event class, which registerCallbacksAgain
     * replays. A second registration for the same class replaces the first.
     */
    private Map<Class<?>,LibMcuCallback> mEventCallbackMaps = new HashMap<>();
    /**
     * Callbacks waiting for the next ACTION_CONNECTED, which drains them on the main thread.
     */
    private ConcurrentLinkedQueue<OnSdkConnected> mOnSdkConnected = new ConcurrentLinkedQueue<>();
    private IWatchDogService mWatchDogService;
    private static final int ACTION_RECONNECT = 1001;
    private static final int ACTION_CONNECTED = 1002;
    /**
     * Set when the remote dies or when a registration finds no bound service, so the next
     * ACTION_CONNECTED replays mEventCallbackMaps.
     */
    private boolean mIsRegisterAgainNecessary = false;
    /**
     * Decides the package name sent to getToken in bindSDK.
     */
    private int mUserId;

    /**
     * Copy-on-write, so registers can be added or removed while registerCallback or
     * unregisterCallback iterates over them.
     */
    private List<IExtendCallbackRegister> mExpandCallbackRegisters = new CopyOnWriteArrayList<>();

    public void addExpandCallbackRegister(IExtendCallbackRegister register){
        mExpandCallbackRegisters.add(register);
    }
    public void removeExpandCallbackRegister(IExtendCallbackRegister register){
        mExpandCallbackRegisters.remove(register);
    }

    /**
     * Bound to the main looper, so retries, re-registration and connected callbacks all run one at
     * a time on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case ACTION_RECONNECT:
                    RLog.w(TAG,"SDKService reconnecting...");
                    boolean isConnected = innerConnect();
                    if(!isConnected){
                        RLog.e(TAG,"SDKService connecting fail!");
                        // Each failed attempt asks for the remote service to be started and
                        // reschedules itself 1000 ms later. This repeats until innerConnect
                        // succeeds or disconnect clears the queue.
                        startSDKService();
                        mHandler.sendEmptyMessageDelayed(ACTION_RECONNECT,1000);
                    }
                    break;
                case ACTION_CONNECTED:
                    // Cancels a retry that may still be queued when a direct connect call bound
                    // the service first.
                    mHandler.removeMessages(ACTION_RECONNECT);
                    RLog.i(TAG,"SDKService connected!");
                    // Re-registration runs before the connected callbacks, so event callbacks are
                    // wired by the time those callbacks run.
                    if(mIsRegisterAgainNecessary){
                        registerCallbacksAgain();
                        mIsRegisterAgainNecessary = false;
                    }
                    OnSdkConnected onSdkConnected=null;
                    // poll empties the queue, so each callback fires once per connection and is
                    // then forgotten.
                    while ((onSdkConnected=mOnSdkConnected.poll())!=null){
                        onSdkConnected.onSdkConnected();
                    }
                    break;
            }
        }
    };

    /**
     * Runs when the remote process dies. It drops the dead binder, marks callbacks for replay and
     * hands reconnection to the main-thread handler.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            RLog.e(TAG,"SDKService connection interrupt!");
            processWhenDisconnected();
            mIsRegisterAgainNecessary = true;
            mHandler.sendEmptyMessage(ACTION_RECONNECT);
        }
    };

    private OpenSDK() {
        // Default identity. Only connectAsUser changes it, and disconnect resets it.
        mUserId = UserHandleInsider.USER_SYSTEM;
    }

    public static OpenSDK getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The JVM initialises Holder once, on the first getInstance call, so every caller gets the
     * same instance.
     */
    private static class Holder {
        private static final OpenSDK INSTANCE = new OpenSDK();
    }

    public void connect(Context context) {
        connect(context, null);
    }

    public void connect( Context context, OnSdkConnected onSdkConnected) {
        SdkEnvironment.init(context, "xZLhdS_MqTTnZZ4jwtDqfQEf6TeO864yqm4Z5Ddq206mBW7_eyVHTwqhrw==");
        mContext = context.getApplicationContext();
        // Without the service package the callback runs at once and nothing else is set up, so
        // mSDKService stays null.
        if(isSDKServiceNotExist()) {
            if (onSdkConnected != null) {
                onSdkConnected.onSdkConnected();
            }
            return;
        }
        SDKServiceManager.i().init(mContext);
        // Queued before innerConnect, so the ACTION_CONNECTED that bindSDK posts will find it.
        addSDKConnectedCallback(onSdkConnected);
        // A failed first attempt starts the one-second retry loop. On success, ACTION_CONNECTED
        // has already been posted.
        if (!innerConnect()) {
            mHandler.sendEmptyMessage(ACTION_RECONNECT);
        }
    }

    public void connectAsUser(Context context, UserHandle user) {
        connectAsUser(context, null, user);
    }

    public void connectAsUser(Context context, OnSdkConnected onSdkConnected, UserHandle user) {
        SdkEnvironment.init(context, "xZLhdS_MqTTnZZ4jwtDqfQEf6TeO864yqm4Z5Ddq206mBW7_eyVHTwqhrw==");
        mContext = context.getApplicationContext();
        // Set before binding because bindSDK builds the token's package name from mUserId. A null
        // user resolves to this process's own user.
        mUserId = getUserId(user);
        if(isSDKServiceNotExist()) {
            if (onSdkConnected != null) {
                onSdkConnected.onSdkConnected();
            }
            return;
        }
        SDKServiceManager.i().init(mContext);
        addSDKConnectedCallback(onSdkConnected);

        if (!innerConnect()) {
            mHandler.sendEmptyMessage(ACTION_RECONNECT);
        }
    }

    /**
     * Parcels the handle and reads back the first int it wrote as the user id. The parcel is
     * recycled even if reading throws.
     */
    private static int getUserId(UserHandle user) {
        if (user == null) {
            return UserHandleInsider.myUserId();
        }
        Parcel parcel = Parcel.obtain();
        try {
            user.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return parcel.readInt();
        } finally {
            parcel.recycle();
        }
    }

    public void disconnect() {
        // Does nothing before connect or when the package is absent. Otherwise it drops pending
        // retries and ACTION_CONNECTED messages, unlinks the binder and unbinds the watchdog.
        // Queued OnSdkConnected callbacks and remembered event callbacks are kept.
        if (mContext == null || isSDKServiceNotExist()) {
            return;
        }
        mHandler.removeCallbacksAndMessages(null);
        processWhenDisconnected();
        // After this reset, a later connect uses the system user's package name.
        mUserId = UserHandleInsider.USER_SYSTEM;
    }

    public boolean isConnected(){
        return mSDKService != null;
    }

    public void addSDKConnectedCallback(OnSdkConnected onSdkConnected) {
        if(onSdkConnected == null){
            return;
        }
        // Runs the callback synchronously on the caller's thread when there is nothing to wait
        // for. Before connect it is queued.
        if(mContext != null && isSDKServiceNotExist()){
            onSdkConnected.onSdkConnected();
            return;
        }
        // Adding the same object twice does not queue it twice.
        if(!mOnSdkConnected.contains(onSdkConnected)){
            mOnSdkConnected.add(onSdkConnected);
        }
        // When already connected, the callback is run here only if remove succeeds. That way
        // either this path or the handler's poll runs it, not both.
        if(isConnected() && mOnSdkConnected.remove(onSdkConnected)){
            onSdkConnected.onSdkConnected();
        }
    }

    private void startSDKService() {
        // SDKServiceManager decides whether starting the remote service is allowed.
        if (!SDKServiceManager.i().isAllowStartSDKService()) {
            return;
        }
        Intent intent = new Intent();
        // The component is the service package plus ".McuService".
        intent.setComponent(new ComponentName(SDK_SERVICE_PACKAGE_NAME,SDK_SERVICE_PACKAGE_NAME + ".McuService"));
        mContext.startService(intent);
    }

    /**
     * Refreshes the service manager and each feature manager, then looks up both services. It
     * returns true only when the main service is found and binding does not throw. A missing
     * watchdog binder gives a null interface, and bindWatchDog then skips it.
     */
    private boolean innerConnect() {
        SDKServiceManager.i().reconnect();
        SDKTouch.getInstance().reConnect();
        SDKMediaDataManager.getInstance().reConnect();
        SDKSensorManager.getInstance().reConnect();
        SDKPCRemoteSp20Command.getInstance().reConnect();
        SDKMcuDataManager.getInstance().reConnect();

        IBinder sdkService = SDKServiceManager.i().getService("opensdk");
        IBinder watchDogService = SDKServiceManager.i().getService("opensdk_watchdog");
        if (sdkService != null) {
            try {
                // Example: with mUserId 10, bindSDK asks for a token for "a.b:10", where "a.b" is
                // this app's package; the system user gets plain "a.b".
                bindSDK(sdkService,mUserId);
                bindWatchDog(watchDogService);
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, "REMOTE_EXCEPTION", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Replays the last callback stored for each event class. registerCallback also notifies the
     * extension registers again, and re-putting existing keys leaves the map's size unchanged.
     */
    private void registerCallbacksAgain(){
        for(Class<?> clazz : mEventCallbackMaps.keySet()){
            registerCallback(clazz,mEventCallbackMaps.get(clazz));
        }
    }

    private void bindSDK(IBinder binder,int userId) throws RemoteException {
        // Linking first makes an already-dead binder throw here, which makes innerConnect return
        // false and keeps the retry loop going.
        binder.linkToDeath(mDeathRecipient, 0);
        mSDKService = ISDKService.Stub.asInterface(binder);
        String pkgName = mContext.getPackageName();
        if(userId != UserHandleInsider.USER_SYSTEM){
            pkgName = pkgName +":"+ userId;
        }
        mToken = mSDKService.getToken(pkgName, null);
        Log.i(TAG, "SDK connected. Package name: " + pkgName);
        // Posted rather than handled inline, so connected work runs on the main thread whichever
        // thread called connect.
        mHandler.sendEmptyMessage(ACTION_CONNECTED);
    }

    private void bindWatchDog(IBinder binder) throws RemoteException{
        mWatchDogService = IWatchDogService.Stub.asInterface(binder);
        if(mWatchDogService!=null){
            // The watchdog gets a fresh Binder and the plain package name, without the user
            // suffix.
            mWatchDogService.bindWatchDog(new Binder(), mContext.getPackageName());
        }
    }

    /**
     * Shared by disconnect and binderDied. Unlinking before nulling stops a later death of the old
     * binder from starting a reconnect.
     */
    private void processWhenDisconnected(){
        if(mSDKService!=null){
            mSDKService.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mSDKService = null;
        }
        if(mWatchDogService!=null){
            try{
                mWatchDogService.unbindWatchDog(mContext.getPackageName());
            }catch (RemoteException e){
                RLog.e(TAG,e);
            }
        }
    }

    /**
     * Synchronous round trip: the command's class name and JSON parameters go into a pooled
     * SDKRequest, which is sent with the token, and the reply is decoded. A missing context, an
     * absent package or a RemoteException yields SDK_NOT_CONNECTED; an unbound service yields
     * SERVICE_NOT_FOUND.
     */
    SDKResponse sendCommand(SDKParsable command) {
        SDKResponse response = null;
        if (mContext == null) {
            Log.e(TAG, Log.getStackTraceString(new SDKNotConnectedException()));
        } else if(isSDKServiceNotExist()){
            // no service package installed: answered as SDK_NOT_CONNECTED below
        } else if (mSDKService != null) {
            try {
                SDKRequest request = popRequest();
                request.setRequestName(ParseUtil.getClassName(command));
                request.setParamsJson(ParseUtil.encodeJSON(command));
                String requestJson = ParseUtil.encodeJSON(request);
                // The envelope goes back to the pool as soon as it is serialised, because only
                // requestJson is sent.
                pushRequest(request);
                String responseJson = mSDKService.sendMessage(mToken, requestJson);
                response = ParseUtil.decodeJSON(responseJson, SDKResponse.class);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "SDKService not found! \n[" + mContext.getPackageName() + "]");
            Log.e(TAG, "[sendCommand] " + command.getClass().getSimpleName());
            response = new SDKResponse(SDKResponse.Status.SERVICE_NOT_FOUND);
        }
        // Pooled commands are recycled after encoding on every path, so a caller must not touch
        // the command after sending it.
        if (command instanceof SDKPoolObject) {
            ((SDKPoolObject) command).recycle();
        }
        // Also covers a null decode result, so callers always receive a response object.
        if (response == null) {
            response = new SDKResponse(SDKResponse.Status.SDK_NOT_CONNECTED);
        }
        return response;
    }

    /**
     * Returns false only when connect has not run, the service is unbound or the call throws. A
     * missing package counts as success and answers with an empty result.
     */
    boolean postCommand(SDKParsable command, final ResponseCallback callback) {
        boolean result = true;
        if (mContext == null) {
            Log.e(TAG, Log.getStackTraceString(new SDKNotConnectedException()));
            result = false;
        } else if(isSDKServiceNotExist()){
            if (callback != null) {
                callback.onCall(new SDKResponse(new RespVoidResult()));
            }
        } else if (mSDKService != null) {
            try {
                SDKRequest request = popRequest();
                request.setRequestName(ParseUtil.getClassName(command));
                request.setParamsJson(ParseUtil.encodeJSON(command));
                String json = ParseUtil.encodeJSON(request);
                // A stub is passed even for a null callback. When the remote side calls it, the
                // reply JSON is decoded and handed to the callback, if any.
                mSDKService.postMessage(mToken, json, new LibMcuCallback.Stub() {
                    @Override
                    public void onCall(String s) throws RemoteException {
                        if (callback != null) {
                            SDKResponse response = ParseUtil.decodeJSON(s, SDKResponse.class);
                            callback.onCall(response);
                        }
                    }
                });
                // Returned to the pool only after postMessage succeeds. When postMessage throws,
                // the envelope is dropped and popRequest later creates a new one.
                pushRequest(request);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
                result = false;
            }
        } else {
            Log.e(TAG, "SDKService not found! \n[" + mContext.getPackageName() + "]");
            Log.e(TAG, "[postCommand] " + command.getClass().getSimpleName());
            if (callback != null) {
                callback.onCall(new SDKResponse(SDKResponse.Status.SERVICE_NOT_FOUND));
            }
            result = false;
        }
        if (command instanceof SDKPoolObject) {
            ((SDKPoolObject) command).recycle();
        }
        return result;
    }

    /**
     * Extension registers see every call, even with a null callback, no service package or
     * before connect.
     */
    void registerCallback(Class<?> eventClass, LibMcuCallback callback) {
        for (IExtendCallbackRegister extendRegister : mExpandCallbackRegisters) {
            extendRegister.registerCallback(eventClass, callback);
        }
        // A callback is remembered only after connect, with the package present and a non-null
        // callback.
        if(mContext == null || isSDKServiceNotExist()){
            return;
        }
        if(callback==null){
            return;
        }
        // Stored before the remote call so it can be replayed on a later ACTION_CONNECTED. A
        // RemoteException here does not set the replay flag.
        mEventCallbackMaps.put(eventClass,callback);
        if (mSDKService != null) {
            try {
                SDKEventType type = new SDKEventType();
                String eventName = eventClass.getName();
                // The service identifies the event by the class's fully qualified name, wrapped in
                // SDKEventType JSON.
                type.setEventType(eventName);
                mSDKService.registerCallback(mToken, ParseUtil.encodeJSON(type), callback);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            // With no bound service, the registration is deferred to the next connection instead
            // of being sent.
            mIsRegisterAgainNecessary = true;
            Log.e(TAG, "SDKService not found! \n[" + mContext.getPackageName() + "]");
            Log.e(TAG, "[register] " + eventClass.getSimpleName());
        }
    }

    void unregisterCallback(Class<?> eventClass,LibMcuCallback callback){
        for (IExtendCallbackRegister extendRegister : mExpandCallbackRegisters) {
            extendRegister.unregisterCallback(eventClass, callback);
        }
        if(mContext == null || isSDKServiceNotExist()){
            return;
        }
        if(callback==null){
            return;
        }
        // Forgets the entry for the class whichever callback was stored, so a reconnect no longer
        // replays it. An unbound service only logs here.
        mEventCallbackMaps.remove(eventClass);
        if (mSDKService != null) {
            try {
                SDKEventType type = new SDKEventType();
                String eventName = eventClass.getName();
                type.setEventType(eventName);
                mSDKService.unregisterCallback(mToken, ParseUtil.encodeJSON(type), callback);
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            Log.e(TAG, "SDKService not found! \n[" + mContext.getPackageName() + "]");
            Log.e(TAG, "[unregister] " + eventClass.getSimpleName());
        }
    }

    private boolean isSDKServiceNotExist() {
        try {
            // MATCH_UNINSTALLED_PACKAGES also finds a package uninstalled with its data kept, so
            // such a package counts as present. mContext must already be set.
            mContext.getPackageManager().getApplicationInfo(SDK_SERVICE_PACKAGE_NAME, PackageManager.MATCH_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        return false;
    }

    /**
     * Takes the oldest pooled envelope, or a new one when the pool is empty. The lock keeps
     * concurrent senders from taking the same envelope.
     */
    private synchronized SDKRequest popRequest() {
        SDKRequest request;
        if (!mRequestPool.isEmpty()) {
            request = mRequestPool.removeFirst();
        } else {
            request = new SDKRequest();
        }
        return request;
    }

    private synchronized void pushRequest(SDKRequest request) {
        mRequestPool.addLast(request);
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Token from the latest bind. disconnect does not clear it.
     */
    public String getToken(){
        return mToken;
    }

    /**
     * Notified of every register and unregister call before any connection or null check.
     */
    public interface IExtendCallbackRegister{
        void registerCallback(Class<?> eventClass, LibMcuCallback callback);
        void unregisterCallback(Class<?> eventClass, LibMcuCallback callback);
    }

    /**
     * Created only so its stack trace can be logged when a command arrives before connect. It is
     * never thrown here.
     */
    public class SDKNotConnectedException extends RuntimeException {
        SDKNotConnectedException() {
            super("Make sure OpenSDKService has been connected!!!");
        }
    }
}
