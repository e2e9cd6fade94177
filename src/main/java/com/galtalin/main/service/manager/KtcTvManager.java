/*
 * Provides one shared, process-wide handle for TV controls: HDMI output switch and mute, input
 * source and source type, no-signal shutdown timing, and starting a root activity. The first
 * getInstance call looks the named system service up through ServiceManager, takes its IKtcTv
 * sub-interface, and keeps it in a static field. Every method forwards to that field. On
 * RemoteException the stack trace is printed, and getters then return 0. Callers must go through
 * getInstance first, because only that path sets the field.
 */
package com.galtalin.main.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.galtalin.main.service.IKtcService;
import com.galtalin.main.service.IKtcTv;

public final class KtcTvManager {
    public static final int HDMI_OUT_2K = 2;
    public static final int HDMI_OUT_4K = 4;
    /**
     * Not final, so assigning it before the first getInstance changes the service name looked up.
     * Later changes have no effect, since the lookup runs once.
     */
    public static String KTC_SERVICE = "ktc_service";

    /**
     * Mode codes run 0 to 3, and -1 is kept apart as a failure marker.
     */
    public static final int SHUTDOWN_MODE_NULL = 0;
    public static final int SHUTDOWN_MODE_5_MINS = 1;
    public static final int SHUTDOWN_MODE_15_MINS = 2;
    public static final int SHUTDOWN_MODE_30_MINS = 3;
    public static final int SHUTDOWN_MODE_FAIL = -1;
    /**
     * Millisecond durations: 5 * 60 * 1000 = 300000, 15 minutes = 900000 and 30 minutes = 1800000.
     * TIME_NULL (-1) cannot clash with any of them.
     */
    public static final long TIME_NULL = -1;
    public static final long TIME_5_MINS = 5 * 60 * 1000;
    public static final long TIME_15_MINS = 15 * 60 * 1000;
    public static final long TIME_30_MINS = 30 * 60 * 1000;

    /**
     * Codes 100 to 113 are contiguous. HDMIOUT_MUTE and HDMIOUT_SWITCH reuse 100 and 101, so a
     * value's meaning depends on the call it is passed to.
     */
    public static final int KTC_INPUT_SOURCE_VGA = 100;
    public static final int KTC_INPUT_SOURCE_ATV = 101;
    public static final int KTC_INPUT_SOURCE_AV  = 102;
    public static final int KTC_INPUT_SOURCE_YPBPR = 103;
    public static final int KTC_INPUT_SOURCE_OPS = 104;
    public static final int KTC_INPUT_SOURCE_HDMI = 105;
    public static final int KTC_INPUT_SOURCE_HDMI1 = 106;
    public static final int KTC_INPUT_SOURCE_HDMI2 = 107;
    public static final int KTC_INPUT_SOURCE_HDMI3 = 108;
    public static final int KTC_INPUT_SOURCE_HDMI4 = 109;
    public static final int KTC_INPUT_SOURCE_DTV = 110;
    public static final int KTC_INPUT_SOURCE_DP = 111;
    public static final int KTC_INPUT_SOURCE_ANDROID = 112;
    public static final int KTC_INPUT_SOURCE_USB = 113;

    public static final int HDMIOUT_MUTE = 100;
    public static final int HDMIOUT_SWITCH = 101;

    private static final String AUTO_NOSIGNAL_SHUTDOWN = "u32NosigShutDownTime";
    private static final String NOSIGNAL_SHUTDOWN = "persist.ktc.shutdowntime";

    /**
     * Volatile is required for the double-checked locking in getInstance, so no thread can see a
     * partly built instance.
     */
    private static volatile KtcTvManager mKtcTvManager;
    /**
     * Not volatile, but it is written before the volatile write of mKtcTvManager. Any thread that
     * reads a non-null instance therefore also sees this field.
     */
    private static IKtcTv mKtcTvService;

    private KtcTvManager() {
    }

    /**
     * The outer check skips locking once the instance exists, and the inner check stops two racing
     * threads from both binding. The service is bound before the instance is published.
     */
    public static KtcTvManager getInstance() {
        if (mKtcTvManager == null){
            synchronized (KtcTvManager.class){
                if (mKtcTvManager == null){
                    bindKtcTvService();
                    mKtcTvManager = new KtcTvManager();
                }
            }
        }
        return mKtcTvManager;
    }

    /**
     * If getKtcTv throws, the exception is only printed and the field keeps its previous value.
     */
    private static void bindKtcTvService() {
        final IBinder b = ServiceManager.getService(KTC_SERVICE);
        try {
            mKtcTvService = IKtcService.Stub.asInterface(b).getKtcTv();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setHdmioutSwitch(int value) {
        try {
            mKtcTvService.setHdmioutSwitch(value);
        } catch (RemoteException e) {
            e.printStackTrace();
           }
    }

    /**
     * A result of 0 may be a real value or a failed remote call, and callers cannot tell which.
     */
    public int getHdmioutSwitch() {
        try {
            return  mKtcTvService.getHdmioutSwitch();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setHdmioutMute(boolean value){
        try {
            mKtcTvService.setHdmioutMute(value);
        } catch (RemoteException e) {
            e.printStackTrace();
           }
    }

    /**
     * The mute state comes back as an int, although setHdmioutMute takes a boolean.
     */
    public int getHdmioutMute(){
        try {
            return mKtcTvService.getHdmioutMute();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setInputSource(int inputSource) {
        try {
            mKtcTvService.setInputSource(inputSource);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentInputSource() {
        try {
            return mKtcTvService.getCurrentInputSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Both arguments are passed to the service unchanged, with no range checks here.
     */
    public void startRootActivity(int roomTemp, int delayTime) {
        try {
            mKtcTvService.startRootActivity(roomTemp, delayTime);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
    public int getCurrentTvInputSource() {
        try {
            return mKtcTvService.getCurrentTvInputSource();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getSourceType(){
        try {
            return mKtcTvService.getSourceType();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setSourceType(int type){
        try {
            mKtcTvService.setSourceType(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setNoSignalShutdownTime(int value){
        try {
            mKtcTvService.setNoSignalShutdownTime(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure this returns 0, which equals SHUTDOWN_MODE_NULL, not SHUTDOWN_MODE_FAIL.
     */
    public int getNoSignalShutdownTimeByMode(){
        try {
            return mKtcTvService.getNoSignalShutdownTimeByMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * On failure this returns 0, not TIME_NULL (-1).
     */
    public long getNoSignalShutdownTimeByMilliseconds(){
        try {
            return mKtcTvService.getNoSignalShutdownTimeByMilliseconds();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getNoSignalShutdownTime() {
        try {
            return mKtcTvService.getNoSignalShutdownTime();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Delegates to the service, which sends the no-signal change broadcast. Nothing is built or
     * sent locally.
     */
    public void sendNosignalChangeBroadcast(){
        try {
            mKtcTvService.sendNosignalChangeBroadcast();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

}
