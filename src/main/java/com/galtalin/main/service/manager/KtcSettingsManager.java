/*
 * KtcSettingsManager is a lazily created singleton that looks up the "ktc_service" binder through
 * ServiceManager, takes the settings interface from it, and forwards most getters and setters to
 * that remote object. A RemoteException is printed, and getters then return null, false or -1.
 * Change events reach one static binder stub, which getInstance registers at creation; the stub
 * fans them out to a copy-on-write list of local callbacks. registerChangeListener and
 * unRegisterChangeListener attach and detach that stub under the class lock and track it with a
 * shared flag. Several date, time, wake-on-LAN and auto-power methods never reach the service and
 * return fixed values.
 */
package com.galtalin.main.service.manager;

import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.galtalin.main.service.IKtcService;
import com.galtalin.main.service.IKtcSettings;
import com.galtalin.main.service.IKtcSettingsChangeListener;
import com.galtalin.main.service.callbacks.KtcSettingChangeCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KtcSettingsManager {

	/**
	 * Volatile, so the unlocked null check in getInstance sees an instance only after the locked
	 * block has finished binding and registration.
	 */
	private static volatile KtcSettingsManager mKtcSettingManager = null;
	/**
	 * Shared by every forwarding method. It stays at its previous value, null on first use, when
	 * getKtcSettings throws. Binding runs only when the singleton is first created, so it is not
	 * retried.
	 */
	private static IKtcSettings mKtcSettingService = null;

	/**
	 * True while settingsChangeListener is attached to the service; read and written only while
	 * holding the KtcSettingsManager.class lock.
	 */
	private static boolean mListenerRegistered;
	/**
	 * Public and not final, so a different name set before the first getInstance changes which
	 * binder bindKtcSettingsService looks up.
	 */
	public static String KTC_SERVICE = "ktc_service";

	/**
	 * Unit strings for the RAM and ROM queries; this class passes them through without checking
	 * them.
	 */
	public static final String MEMORY_B = "B";
	public static final String MEMORY_KB = "KB";
	public static final String MEMORY_MB = "MB";
	public static final String MEMORY_GB = "GB";

	/**
	 * Copy-on-write, so a dispatch loop walks a snapshot while other threads add or clear
	 * callbacks without a lock.
	 */
	private static List<KtcSettingChangeCallback> settingsChangeCallbackList = new CopyOnWriteArrayList<KtcSettingChangeCallback>();

	private KtcSettingsManager() {
	}

	public static KtcSettingsManager getInstance() {
		if (mKtcSettingManager == null) {
			synchronized (KtcSettingsManager.class) {
				if (mKtcSettingManager == null) {
					// Created first but published only at the end of the block, after binding and
					// the registration attempt.
					KtcSettingsManager instance = new KtcSettingsManager();
					bindKtcSettingsService();
					try {
						// The single remote listener fans events out to
						// settingsChangeCallbackList. registerChangeListener attaches it again after
						// unRegisterChangeListener.
						if (mKtcSettingService != null) {
							mKtcSettingService.registChangeListener(settingsChangeListener);
							mListenerRegistered = true;
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// The instance is cached even when binding failed, so later calls return it
					// without contacting the service again.
					mKtcSettingManager = instance;
				}
			}
		}
		return mKtcSettingManager;
	}

	private static void bindKtcSettingsService() {
		// A RemoteException from getKtcSettings is printed and leaves mKtcSettingService
		// unchanged.
		IBinder iBinder = ServiceManager.getService(KTC_SERVICE);
		try {
			mKtcSettingService = IKtcService.Stub.asInterface(iBinder).getKtcSettings();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like the other forwarders, a RemoteException is printed and a fallback returned, here null,
	 * so a caller cannot tell a failure from a null reply.
	 */
	public String getSuperPassword() {
		try {
			return mKtcSettingService.getSuperPassword();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The int is forwarded unchanged; no range is checked here.
	 */
	public void setEventInfo(int burntimed) {
		try {
			mKtcSettingService.setEventInfo(burntimed);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has no body and calls no service; is24Hours returns false whatever was passed here.
	 */
	public void set24Hours(boolean status) {
	}

	public boolean is24Hours() {
		return false;
	}

	public boolean isPctouchEnable() {
		try {
			return mKtcSettingService.isPctouchEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setPctouchEnable(boolean enable) {
		try {
			mKtcSettingService.setPctouchEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void touchShutdown() {
		try {
			mKtcSettingService.touchShutdown();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getPassword() {
		try {
			return mKtcSettingService.getPassword();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false both when the service rejects the password and when the remote call throws.
	 */
	public boolean setPassword(String password) {
		try {
			return mKtcSettingService.setPassword(password);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * A remote failure yields false, the same answer as a password that is not empty.
	 */
	public boolean isPasswordEmpty() {
		try {
			return mKtcSettingService.isPasswordEmpty();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setPasswordEmpty() {
		try {
			mKtcSettingService.setPasswordEmpty();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isBootlockEnable() {
		try {
			return mKtcSettingService.isBootlockEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setBootlockEnable(boolean enable) {
		try {
			mKtcSettingService.setBootlockEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isSideGestureEnable() {
		try {
			return mKtcSettingService.isSideGestureEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setSideGestureEnable(boolean enable) {
		try {
			mKtcSettingService.setSideGestureEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isFloatmenuEnable() {
		try {
			return mKtcSettingService.isFloatmenuEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setFloatmenuEnable(boolean enable) {
		try {
			mKtcSettingService.setFloatmenuEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isBottomBarEnable() {
		try {
			return mKtcSettingService.isBottomBarEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setBottomBarEnable(boolean enable) {
		try {
			mKtcSettingService.setBottomBarEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isBurnlockEnable() {
		try {
			return mKtcSettingService.isBurnlockEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setBurnlockEnable(boolean enable) {
		try {
			mKtcSettingService.setBurnlockEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isRemotelockEnable() {
		try {
			return mKtcSettingService.isRemotelockEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setRemotelockEnable(boolean enable) {
		try {
			mKtcSettingService.setRemotelockEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isKeypadlockEnable() {
		try {
			return mKtcSettingService.isKeypadlockEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setKeypadlockEnable(boolean enable) {
		try {
			mKtcSettingService.setKeypadlockEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isTouchlockEnable() {
		try {
			return mKtcSettingService.isTouchlockEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setTouchlockEnable(boolean enable) {
		try {
			mKtcSettingService.setTouchlockEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public String getDeviceName() {
		try {
			return mKtcSettingService.getDeviceName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getDeviceType() {
		try {
			return mKtcSettingService.getDeviceType();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSerialNumber() {
		try {
			return mKtcSettingService.getSerialNumber();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Expects one of the MEMORY_ unit constants; the string is sent as given and the service
	 * decides the format of the reply.
	 */
	public String getRamMemory(String unit) {
		try {
			return mKtcSettingService.getRamMemory(unit);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getRamFreememory(String unit) {
		try {
			return mKtcSettingService.getRamFreememory(unit);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getRomMemory(String unit) {
		try {
			return mKtcSettingService.getRomMemory(unit);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getRomFreememory(String unit) {
		try {
			return mKtcSettingService.getRomFreememory(unit);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getResolution() {
		try {
			return mKtcSettingService.getResolution();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * -1 marks a failed remote call.
	 */
	public int getTemperature() {
		try {
			return mKtcSettingService.getTemperature();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return -1;
	}

	public String getAndroidVersion() {
		try {
			return mKtcSettingService.getAndroidVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getSystemVersion() {
		try {
			return mKtcSettingService.getSystemVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getTouchBoxFirmwareVersion() {
		try {
			return mKtcSettingService.getTouchBoxFirmwareVersion();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both ints are forwarded as given.
	 */
	public boolean isUsbContain(int sid, int devnum) {
		try {
			return mKtcSettingService.isUsbContain(sid, devnum);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setApkInstallEnable(boolean enable) {
		try {
			mKtcSettingService.setApkInstallEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isApkInstallEnable() {
		try {
			return mKtcSettingService.isApkInstallEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * From here to isAutoSetTime the methods never call the service: getters return null or false,
	 * and setters ignore their argument.
	 */
	public String getDate() {
		return null;
	}

	public String getTime() {
		return null;
	}

	public void setDate(String date) {
	}

	public void setTime(String time) {
	}

	public boolean isWakeOnLanOpen() {
		return false;
	}

	public void setWakeOnLan(boolean status) {
	}

	public void setBootImm() {
	}

	public void setShutDownImm() {
	}

	public void setAutoPower(boolean status) {
	}

	public boolean isAutoPower() {
		return false;
	}

	public String getAutoPowerOnTime() {
		return null;
	}

	public void setAutoPowerOnTime(String time) {
	}

	public String getAutoPowerOffTime() {
		return null;
	}

	public void setAutoPowerOffTime(String time) {
	}

	public void setAutoSetTime(boolean status) {
	}

	public boolean isAutoSetTime() {
		return false;
	}

	public boolean isGestureEnable() {
		try {
			// The service is queried twice, once for the log and once for the result, so the two
			// answers can differ; if the first call throws, the second is skipped and false is
			// returned.
			Log.e("manager isGestureOpen", "" + mKtcSettingService.isGestureEnable());
			return mKtcSettingService.isGestureEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setGestureEnable(boolean enable) {
		try {
			mKtcSettingService.setGestureEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null callback is ignored. The same callback can be added more than once, and it then
	 * receives each event once per entry. The remote listener is attached again if
	 * unRegisterChangeListener detached it.
	 */
	public void registerChangeListener(KtcSettingChangeCallback callback) {
		if (callback != null) {
			synchronized (KtcSettingsManager.class) {
				// Checking the flag under the lock lets concurrent callers attach the remote
				// listener only once. If the attach throws, the flag stays false and the next call
				// tries again.
				if (!mListenerRegistered && mKtcSettingService != null) {
					try {
						mKtcSettingService.registChangeListener(settingsChangeListener);
						mListenerRegistered = true;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}
			// Added outside the lock; the copy-on-write list handles concurrent adds.
			settingsChangeCallbackList.add(callback);
		}
	}

	/**
	 * Removes every local callback, not a single one, and detaches the remote listener until the
	 * next registerChangeListener.
	 */
	public void unRegisterChangeListener() {
		synchronized (KtcSettingsManager.class) {
			try {
				// Called whether or not the listener is attached.
				mKtcSettingService.unRegistChangeListener(settingsChangeListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			// Reset even when the unregister call threw, so the next registerChangeListener tries
			// to attach again.
			mListenerRegistered = false;
		}
		// Events that arrive before this clear still reach the old callbacks.
		settingsChangeCallbackList.clear();
	}

	/**
	 * One static stub is passed to both the register and the unregister calls, so the same binder
	 * object is used each time.
	 */
	private static IKtcSettingsChangeListener settingsChangeListener = new IKtcSettingsChangeListener.Stub() {

		@Override
		public void onWallPaperChange() throws RemoteException {
			// Runs on the thread that delivers the binder call. Callbacks run in list order, and a
			// callback added twice is called twice.
			for (KtcSettingChangeCallback callback : settingsChangeCallbackList) {
				if (callback != null) {
					callback.onWallPaperChange();
				}
			}
		}

		@Override
		public void onScreenSaverChange() throws RemoteException {
			for (KtcSettingChangeCallback callback : settingsChangeCallbackList) {
				if (callback != null) {
					callback.onScreenSaverChange();
				}
			}
		}

		@Override
		public void onNoSignalBackgroundChange() throws RemoteException {
			for (KtcSettingChangeCallback callback : settingsChangeCallbackList) {
				if (callback != null) {
					callback.onNoSignalBackgroundChange();
				}
			}
		}
	};

	/**
	 * Forwarded without a local check; a remote failure is only printed.
	 */
	public void setEnergyEnable(boolean enable) {
		try {
			mKtcSettingService.setEnergyEnable(enable);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean isEnergyEnable() {
		try {
			return mKtcSettingService.isEnergyEnable();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

}
