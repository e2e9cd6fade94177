/*
 * Wraps the audio part of the remote service registered under KTC_SERVICE behind one process-wide
 * instance. getInstance looks up the binder, takes its audio interface and attaches the shared
 * audioChangeListener. After that, each setter and getter forwards a single call to
 * mKtcAudioService, prints any RemoteException and returns 0 or false in place of a result. Change
 * events from the service reach audioChangeListener, which passes them to every callback in
 * audioChangeCallbackList. mListenerRegistered is guarded by the class lock and records whether
 * the remote side holds the listener, so the register and unregister methods can attach and detach
 * it again.
 */
package com.galtalin.main.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.galtalin.main.service.IKtcAudio;
import com.galtalin.main.service.IKtcAudioChangeListener;
import com.galtalin.main.service.IKtcService;
import com.galtalin.main.service.callbacks.KtcAudioChangeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 该类为音频服务的封装类
 */
public class KtcAudioManager {
    /**
     * Set by bindKtcAudioService inside getInstance and used by every instance method, so
     * getInstance must run before any of them.
     */
    private static IKtcAudio mKtcAudioService;

    /**
     * Copy-on-write, so the binder thread can walk it while other threads add or clear entries
     * without a lock; each add copies the whole array, which suits a list that changes rarely.
     */
    private static List<KtcAudioChangeCallback> audioChangeCallbackList = new CopyOnWriteArrayList<KtcAudioChangeCallback>();

    /**
     * Read and written only under the KtcAudioManager class lock, so a check and its update can't
     * interleave with another thread's register or unregister.
     */
    private static boolean mListenerRegistered;

    /**
     * Name passed to ServiceManager.getService; the lookup happens once, inside getInstance, so
     * changing this field later has no effect on an instance that already exists.
     */
    public static String KTC_SERVICE = "ktc_service"; //$NON-NLS-1$

    /**
     * volatile is needed for the double-checked locking in getInstance: a thread that reads a
     * non-null value also sees the binding done before the write.
     */
    private static volatile KtcAudioManager mKtcAudioManager;

    private KtcAudioManager() {

	}

    /**
     * Lazy singleton. Only the first call binds the service and registers audioChangeListener.
     * Later calls return the same instance. After unRegisterChangeListener, registerChangeListener
     * registers the remote listener again.
     */
    public static KtcAudioManager getInstance(){
        // Fast path without the lock once the instance exists.
        if(mKtcAudioManager == null){
            synchronized (KtcAudioManager.class) {
                // Checked again under the lock: when two threads both saw null, only the first
                // binds and registers, and the second finds the instance already set.
                if(mKtcAudioManager == null){
                    bindKtcAudioService();
                    try {
						// If this throws, mListenerRegistered stays false but the instance is
						// still created, so the first registerChangeListener call tries the remote
						// registration again.
						mKtcAudioService.registChangeListener(audioChangeListener);
						mListenerRegistered = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
                    // Assigned last, so the instance becomes visible only after binding and
                    // registration have been attempted.
                    mKtcAudioManager = new KtcAudioManager();
                }
            }
        }
        return mKtcAudioManager;
    }

    private static void bindKtcAudioService() {
        // Looks the binder up by name on each call; getInstance calls this only once.
        IBinder service = ServiceManager.getService(KTC_SERVICE);

        try {
            // getKtcAudio is itself a remote call; if it throws, mKtcAudioService keeps its
            // previous value, which on the only call from getInstance is null.
            mKtcAudioService = IKtcService.Stub.asInterface(service).getKtcAudio();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于设置系统音量
     *
     * @param volume 音量
     * @param flag
     */
    public void setVolume(int volume, boolean flag) {
        try {
            // Both arguments are passed through unchanged.
            mKtcAudioService.setVolume(volume, flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取当前系统音量；
     *
     * @return 音量
     */
    public int getVolume() {
        try {
            return mKtcAudioService.getVolume();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only when the remote call throws, so to the caller a failed call looks the same
        // as a real volume of 0.
        return 0;
    }

    /**
     * 用于设置音频平衡
     *
     * @param balance 音频平衡
     */
    public void setBalance(int balance) {
        try {
            mKtcAudioService.setBalance(balance);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取当前音频平衡情况
     *
     * @return 音频平衡
     */
    public int getBalance() {
        try {
            return mKtcAudioService.getBalance();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failure result, indistinguishable from a real balance of 0.
        return 0;
    }

    /**
     * 用于设置音频低音配置
     *
     * @param bass 音频低音
     */
    public void setBass(int bass) {
        try {
            mKtcAudioService.setBass(bass);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取当前音频低音配置
     *
     * @return 音频低音
     */
    public int getBass() {
        try {
            return mKtcAudioService.getBass();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failure result, indistinguishable from a real bass of 0.
        return 0;
    }

    /**
     * 用于设置音频高音配置
     *
     * @param treble 音频高音
     */
    public void setTreble(int treble) {
        try {
            mKtcAudioService.setTreble(treble);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取当前音频高音配置
     *
     * @return 音频高音
     */
    public int getTreble() {
        try {
            return mKtcAudioService.getTreble();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failure result, indistinguishable from a real treble of 0.
        return 0;
    }

    /**
     * 用于设置音频输出方式；
     *
     * @param type 输出方式
     */
    public void setOutputMode(int type) {
        try {
            mKtcAudioService.setOutputMode(type);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取音频输出方式
     *
     * @return 输出方式
     */
    public int getOutputMode() {
        try {
            return mKtcAudioService.getOutputMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failure result, indistinguishable from an output mode of 0.
        return 0;
    }

    /**
     * 用于设置系统静音状态；
     *
     * @param muteState 是否静音
     * @param flag
     */
    public void setMuteState(boolean muteState, boolean flag) {
        try {
            // Both arguments are passed through unchanged.
            mKtcAudioService.setMuteState(muteState, flag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取音频静音状态；
     *
     * @return 是否静音
     */
    public boolean getMuteState() {
        try {
            return mKtcAudioService.getMuteState();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A failed call reads as "not muted".
        return false;
    }

    /**
     * 用于设置音频当前的声音模式；
     *
     * @param mode 声音模式
     */
    public void setSoundMode(int mode) {
        try {
            mKtcAudioService.setSoundMode(mode);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用于获取音频当前的声音模式；
     *
     * @return 声音模式
     */
    public int getSoundMode() {
        try {
            return mKtcAudioService.getSoundMode();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Failure result, indistinguishable from sound mode 0.
        return 0;
    }

    /**
     * Null is ignored, and duplicates are not checked. The remote listener is registered again
     * if unRegisterChangeListener detached it.
     */
    public void registerChangeListener(KtcAudioChangeCallback mKtcAudioChangeCallback) {
        if (mKtcAudioChangeCallback != null) {
            // Same class lock as getInstance and unRegisterChangeListener, so testing and setting
            // mListenerRegistered is atomic with respect to them.
            synchronized (KtcAudioManager.class) {
                if (!mListenerRegistered) {
                    try {
                        // On failure the flag stays false, and the callback is still added below
                        // but gets no events until a later call registers the remote listener.
                        mKtcAudioService.registChangeListener(audioChangeListener);
                        mListenerRegistered = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Added after the lock is released, so a clear from a concurrent
            // unRegisterChangeListener can land before or after this add.
            audioChangeCallbackList.add(mKtcAudioChangeCallback);
        }
    }

    /**
     * This detaches the shared remote listener and clears every local callback, not only the
     * caller's. Audio events stop for the whole process until the next registerChangeListener.
     */
    public void unRegisterChangeListener() {
        synchronized (KtcAudioManager.class) {
            try {
                // mListenerRegistered is reset below even when this call throws.
                mKtcAudioService.unRegistChangeListener(audioChangeListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mListenerRegistered = false;
        }
        if(null != audioChangeCallbackList){
            // Done outside the lock; a delivery already walking its snapshot can still hand one
            // last event to callbacks cleared here.
            audioChangeCallbackList.clear();
        }
    }

    /**
     * Runs on a binder thread. Each method walks a snapshot of the list and skips null entries. An
     * exception thrown by a callback ends delivery to the callbacks after it.
     */
    private static IKtcAudioChangeListener audioChangeListener = new IKtcAudioChangeListener.Stub() {

		@Override
		public void onVolumeChange(int volume) throws RemoteException {
			// For-each on a CopyOnWriteArrayList walks the array as it is now, so callbacks added
			// or cleared during this loop don't change who gets this event.
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onVolumeChange(volume);
                }
            }
		}

		@Override
		public void onBalanceChange(int balance) throws RemoteException {
			// Same snapshot walk as onVolumeChange; the value is passed on as received.
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onBalanceChange(balance);
                }
            }
		}

		@Override
		public void onBassChange(int bass) throws RemoteException {
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onBassChange(bass);
                }
            }
		}

		@Override
		public void onTrebleChange(int treble) throws RemoteException {
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onTrebleChange(treble);
                }
            }
		}

		@Override
		public void onOutputModeChange(int type) throws RemoteException {
			// Output mode type is passed on unchanged; no mapping happens here.
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onOutputModeChange(type);
                }
            }
		}

		@Override
		public void onMuteStateChange(boolean flag) throws RemoteException {
			// flag is the new mute state, passed to each callback as received.
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onMuteStateChange(flag);
                }
            }
		}

		@Override
		public void onSoundModeChange(int mode) throws RemoteException {
			// Same snapshot walk; the last of the seven event kinds forwarded from the service.
			for (KtcAudioChangeCallback callback : audioChangeCallbackList) {
                if (callback != null) {
                	callback.onSoundModeChange(mode);
                }
            }
		}
	};
}
