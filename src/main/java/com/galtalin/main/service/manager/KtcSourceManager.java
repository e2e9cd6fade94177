package com.galtalin.main.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.galtalin.main.service.IKtcService;
import com.galtalin.main.service.IKtcSource;
import com.galtalin.main.service.IKtcSourceChangeListener;
import com.galtalin.main.service.callbacks.KtcSourceChangeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide facade over the source interface of the "ktc_service" system service. Each remote
 * call catches RemoteException, prints it and returns a default: null for strings, 0 for ints,
 * false for booleans, and nothing for setters.
 */
public class KtcSourceManager {

	private static volatile KtcSourceManager mKtcSourceManager = null;
	private static IKtcSource mKtcSourceService = null;
	private static boolean mListenerRegistered;
	/**
	 * This is public and not final, so its value at the first getInstance call decides the lookup.
	 * It is a separate field from KtcSettingsManager.KTC_SERVICE, and changing one does not change
	 * the other.
	 */
	public static String KTC_SERVICE = "ktc_service";

	/**
	 * Named boot source values. BOOT_SOURCE_LAST is 0, which is also what getBootSource returns
	 * when the call fails.
	 */
	public static final int BOOT_SOURCE_LAST = 0;
	public static final int BOOT_SOURCE_VGA = 1;
	public static final int BOOT_SOURCE_ATV = 2;
	public static final int BOOT_SOURCE_AV = 3;
	public static final int BOOT_SOURCE_YPBPR = 4;
	public static final int BOOT_SOURCE_OPS = 5;
	public static final int BOOT_SOURCE_HDMI = 6;
	public static final int BOOT_SOURCE_HDMI1 = 7;
	public static final int BOOT_SOURCE_HDMI2 = 8;
	public static final int BOOT_SOURCE_HDMI3 = 9;
	public static final int BOOT_SOURCE_HDMI4 = 10;
	public static final int BOOT_SOURCE_DTV = 11;
	public static final int BOOT_SOURCE_DP = 12;
	public static final int BOOT_SOURCE_ANDROID = 13;
	public static final int BOOT_SOURCE_USB = 14;

	private static List<KtcSourceChangeCallback> sourceChangeCallbackList = new CopyOnWriteArrayList<KtcSourceChangeCallback>();

	private KtcSourceManager() {
	}

	/**
	 * Creation, binding and listener registration run together inside the class lock. The instance
	 * is cached only once binding succeeds; later calls then return it without contacting the service.
	 */
	public static KtcSourceManager getInstance() {
		if (mKtcSourceManager == null) {
			synchronized (KtcSourceManager.class) {
				if (mKtcSourceManager == null) {
					KtcSourceManager manager = new KtcSourceManager();
					// This must run before registChangeListener, which calls through the field
					// that this method sets.
					bindKtcSourceService();
					if (mKtcSourceService == null) {
						return manager;
					}
					try {
						mKtcSourceService.registChangeListener(sourceChangeListener);
						mListenerRegistered = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mKtcSourceManager = manager;
				}
			}
		}
		return mKtcSourceManager;
	}

	/**
	 * Looks up the binder by KTC_SERVICE and keeps only the source sub-interface. If a
	 * RemoteException is thrown, the field keeps its previous value.
	 */
	private static void bindKtcSourceService() {
		IBinder iBinder = ServiceManager.getService(KTC_SERVICE);
		try {
			mKtcSourceService = IKtcService.Stub.asInterface(iBinder).getKtcSource();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get source custom name
	 * 
	 * @param sourceId  target input id
	 * @return	the input custom name
	 */
	public String getSourceName(int sourceId) {
		try {
			return mKtcSourceService.getSourceName(sourceId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * set source custom name
	 * 
	 * @param sourceId target input id
	 * @param name custom name of the input
	 */
	public void setSourceName(int sourceId, String name) {
		try {
			mKtcSourceService.setSourceName(sourceId, name);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get source default name
	 * 
	 * @param sourceId target input id
	 * @return Default input name
	 */
	public String getDefaultSourceName(int sourceId) {
		try {
			return mKtcSourceService.getDefaultSourceName(sourceId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * reset target Source Name
	 * 
	 * @param sourceId target input id
	 */
	public void resetDefaultSourceName(int sourceId) {
		try {
			mKtcSourceService.resetDefaultSourceName(sourceId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * reset all Source Name
	 */
	public void resetAllDefaultSourceName() {
		try {
			mKtcSourceService.resetAllDefaultSourceName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * lock or unlock the target source
	 * 
	 * @param sourceId	 target input id
	 * @param lock 	lock state
	 */
	public void setSourceLock(int sourceId, int lock) {
		try {
			mKtcSourceService.setSourceLock(sourceId, lock);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * check if the target source is locked
	 * 
	 * @param sourceId	target input id
	 * @return		 the lock state of the target input
	 */
	public int getSourceLock(int sourceId) {
		try {
			return mKtcSourceService.getSourceLock(sourceId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A failed call returns 0.
		return 0;
	}

	/**
	 * set the auto source switch 
	 * 
	 * @param enable	true:enable  false:disable
	 */
	public void setAutoSourceSwitchEnable(boolean enable) {
		try {
			mKtcSourceService.setAutoSourceSwitchEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get whether the auto source switch is enabled
	 * @return	 true:enable  false:disable
	 */
	public boolean getAutoSourceSwitchEnable() {
		try {
			return mKtcSourceService.getAutoSourceSwitchEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * set the target sorce priority
	 * 
	 * @param sourceId	target input id
	 * @param priority	target input priority
	 */
	public void setSourcePriority(int sourceId, int priority) {
		try {
			mKtcSourceService.setSourcePriority(sourceId, priority);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the target sorce priority
	 * 
	 * @param sourceId	target input id
	 * @return	the priority of the target input
	 */
	public int getSourcePriority(int sourceId) {
		try {
			return mKtcSourceService.getSourcePriority(sourceId);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * set the boot source 
	 * 
	 * @param source the input that will be launched when system start up
	 */
	public void setBootSource(int source) {
		try {
			mKtcSourceService.setBootSource(source);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the source launched when the system start up
	 * @return	the boot source
	 */
	public int getBootSource() {
		try {
			return mKtcSourceService.getBootSource();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// A failed call returns 0, which equals BOOT_SOURCE_LAST, so a failure cannot be told
		// apart from that setting.
		return 0;
	}

	/**
	 * set the time will be shut down when has no signal
	 * 
	 * @param time	The time value of shutdown
	 */
	public void setNoSignalShutdown(int time) {
		try {
			mKtcSourceService.setNoSignalShutdown(time);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * get the time will be shut down when has no signal
	 * 
	 * @return	the time value of shutdown
	 */
	public int getNoSignalShutdown() {
		try {
			return mKtcSourceService.getNoSignalShutdown();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * register source change callback
	 * 
	 * @param callback The callback will receive source change event
	 */
	public void registerChangeListener(KtcSourceChangeCallback callback) {
		// A null callback is ignored. Duplicates are kept, and each entry receives every event.
		// The remote listener is attached again if unRegisterChangeListener detached it.
		if (callback != null) {
			synchronized (KtcSourceManager.class) {
				if (!mListenerRegistered && mKtcSourceService != null) {
					try {
						mKtcSourceService.registChangeListener(sourceChangeListener);
						mListenerRegistered = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			sourceChangeCallbackList.add(callback);
		}
	}

	/**
	 * unregister all source change callback
	 */
	public void unRegisterChangeListener() {
		// Clears all callbacks and detaches the remote listener until the next
		// registerChangeListener.
		synchronized (KtcSourceManager.class) {
			try {
				mKtcSourceService.unRegistChangeListener(sourceChangeListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			mListenerRegistered = false;
		}
		sourceChangeCallbackList.clear();
	}

	/**
	 * Incoming calls arrive on a binder thread. Each event is forwarded with its sourceId and
	 * value unchanged to every non-null callback in list order.
	 */
	private static IKtcSourceChangeListener sourceChangeListener = new IKtcSourceChangeListener.Stub() {

		@Override
		public void onLockChange(int sourceId, int lock) throws RemoteException {
			for (KtcSourceChangeCallback callback : sourceChangeCallbackList) {
				if (callback != null) {
					callback.onLockChange(sourceId, lock);
				}
			}
		}

		@Override
		public void onNameChange(int sourceId, String name) throws RemoteException {
			for (KtcSourceChangeCallback callback : sourceChangeCallbackList) {
				if (callback != null) {
					callback.onNameChange(sourceId, name);
				}
			}
		}

		@Override
		public void onPriorityChange(int sourceId, int priority) throws RemoteException {
			for (KtcSourceChangeCallback callback : sourceChangeCallbackList) {
				if (callback != null) {
					callback.onPriorityChange(sourceId, priority);
				}
			}
		}
	};
}
