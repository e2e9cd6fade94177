/*
 * Wraps the picture part of the remote service under KTC_SERVICE in a lazily created singleton.
 * getInstance looks up the binder, takes the picture interface and attaches
 * iKtcPictureChangeListener while it builds the instance. Each setter and getter forwards a single
 * call, prints any RemoteException and returns 0 or null in place of a result. Callbacks added by
 * registerChangeListener sit in a list guarded by its own monitor, and iKtcPictureChangeListener
 * calls them while holding that monitor, so registration and delivery never run at the same time
 * on different threads.
 */
package com.galtalin.main.service.manager;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.galtalin.main.service.IKtcPicture;
import com.galtalin.main.service.IKtcPictureChangeListener;
import com.galtalin.main.service.IKtcService;
import com.galtalin.main.service.callbacks.KtcPictureChangeCallback;

import java.util.ArrayList;

public final class KtcPictureManager {
	private final static String TAG = "KtcPictureManager";
	
	/**
	 * Set in getInstance by bindKtcSettingsService; every instance method calls through it.
	 */
	private static IKtcPicture mKtcSettingService;
	private Handler mHandler;
	
	private final static int BACKLIGHT_AUTO_CLOSE = 0;
	private final static int BACKLIGHT_AUTO_OPEN = 1;
	public static String KTC_SERVICE = "ktc_service"; //$NON-NLS-1$
	
	/**
	 * volatile makes the double-checked locking in getInstance publish the instance only after the
	 * binding is visible.
	 */
	private static volatile KtcPictureManager ktcPictureManager;
	
	/**
	 * Guarded by its own monitor; nothing removes entries and duplicates are kept, so a callback
	 * added twice gets each event twice.
	 */
	private static ArrayList<KtcPictureChangeCallback> ktcPictureChangeCallbackArrayList = new ArrayList<KtcPictureChangeCallback>();

	private KtcPictureManager() {
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	public static KtcPictureManager getInstance() {
		if (null == ktcPictureManager) {
			synchronized (KtcPictureManager.class) {
				// Checked again under the class lock so concurrent first callers bind and register
				// only once.
				if (null == ktcPictureManager) {
					bindKtcSettingsService();
					try {
						// The remote listener is attached only here; on RemoteException the
						// instance is still created and this class does not retry.
						mKtcSettingService.registerChangeListener(iKtcPictureChangeListener);
					} catch (RemoteException e) {
						Log.e(TAG,  "RemoteException ");
						e.printStackTrace();
					}
					// Assigned after binding, so threads on the fast path see mKtcSettingService
					// already set.
					ktcPictureManager = new KtcPictureManager();
				}
			}
		}
		return ktcPictureManager;
	}

	private static void bindKtcSettingsService() {
		IBinder service = ServiceManager.getService(KTC_SERVICE);

		try {
			// If getKtcPicture throws, the field keeps its old value, which is null on the first
			// call.
			mKtcSettingService = IKtcService.Stub.asInterface(service).getKtcPicture();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 图像对比度 int
	 * */
    public void setPictureConstrast(int value) {
		try {
			// Logged inside the try before the call, so it appears even when the remote call
			// fails.
			Log.e(TAG,  "setPictureConstrast");
			mKtcSettingService.setPictureConstrast(value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getPictureConstrast() {
		try {
			return mKtcSettingService.getPictureConstrast();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Failure result, indistinguishable from a real contrast of 0.
		return 0;
	}

	/**
	 * 图像亮度 int
	 * */
	public void setPictureBrightness(int value) {
		try {
			mKtcSettingService.setPictureBrightness(value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getPictureBrightness() {
		try {
			return mKtcSettingService.getPictureBrightness();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Failure result, indistinguishable from a real brightness of 0.
		return 0;
	}

	/**
	 * 图像清晰度 int
	 * */
    public void setPictureSharpness(int value) {
		try {
			mKtcSettingService.setPictureSharpness(value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getPictureSharpness() {
		try {
			return mKtcSettingService.getPictureSharpness();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Failure result, indistinguishable from a real sharpness of 0.
		return 0;
	}
	
	/**
	 * 图像饱和度 int
	 * */
    public void setPictureSaturation(int value) {
		try {
			mKtcSettingService.setPictureSaturation(value);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public int getPictureSaturation() {
		try {
			return mKtcSettingService.getPictureSaturation();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Failure result, indistinguishable from a real saturation of 0.
		return 0;
	}
	
	/**
	 * 图像色温 int
	 * */
    public void setPictureColorTemperature(int value) {
        try {
            // Set as an int but read back as a String by getPictureColorTemperature.
            mKtcSettingService.setPictureColorTemperature(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getPictureColorTemperature() {
        try {
            return mKtcSettingService.getPictureColorTemperature();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A failed call returns null, so callers must check before using the string.
        return null;
    }
	
	/**
	 * 屏幕缩放比例 int
	 * */
    public void setPictureZoom(int value) {
        try {
            // Set as an int but read back as a String by getPictureZoom.
            mKtcSettingService.setPictureZoom(value);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public String getPictureZoom() {
        try {
            return mKtcSettingService.getPictureZoom();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // A failed call returns null, so callers must check before using the string.
        return null;
    }

    public void registerChangeListener(KtcPictureChangeCallback mKtcPictureChangeCallback) {
		// Null is ignored; nothing stops the same callback being added again.
		if (null != mKtcPictureChangeCallback) {
			Log.e(TAG, "registerChangeListener");
			// Same monitor as the delivery loops, so a thread registering during delivery waits
			// until that event has reached every callback.
			synchronized (ktcPictureChangeCallbackArrayList) {
				ktcPictureChangeCallbackArrayList.add(mKtcPictureChangeCallback);
			}
		}
	}
	
	public void unRegisterChangeListener() {
		try {
			// Detaches the remote listener only; the local list is kept, and getInstance attaches
			// the listener only when it builds the instance.
			mKtcSettingService.unRegisterChangeListener(iKtcPictureChangeListener);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	static IKtcPictureChangeListener iKtcPictureChangeListener = new IKtcPictureChangeListener.Stub() {
		@Override
		public void pictureConstrastValue(int value) throws RemoteException {
			// The monitor is held while callbacks run, and size() is read on every pass. A
			// callback that registers another on this same thread re-enters the monitor, so with
			// two callbacks, if the first adds a third, size becomes 3 and the third also gets
			// this event.
			synchronized (ktcPictureChangeCallbackArrayList) {
				for (int i = 0; i < ktcPictureChangeCallbackArrayList.size(); i++) {
					if (null != ktcPictureChangeCallbackArrayList.get(i)) {
						ktcPictureChangeCallbackArrayList.get(i).pictureConstrastValue(value);
					} else {
						Log.e(TAG, "pictureConstrastValue is null : " + i);
					}
				}
			}
		}

		@Override
		public void pictureBrightnessValue(int value) throws RemoteException {
			// While this runs, other threads calling registerChangeListener block on the monitor.
			synchronized (ktcPictureChangeCallbackArrayList) {
				for (int i = 0; i < ktcPictureChangeCallbackArrayList.size(); i++) {
					if (null != ktcPictureChangeCallbackArrayList.get(i)) {
						ktcPictureChangeCallbackArrayList.get(i).pictureBrightnessValue(value);
					} else {
						Log.e(TAG, "pictureBrightnessValue is null : " + i);
					}
				}
			}
		}

		@Override
		public void pictureSharpnessValue(int value) throws RemoteException {
			synchronized (ktcPictureChangeCallbackArrayList) {
				// Same locked loop as pictureConstrastValue; a slow callback delays every callback
				// after it.
				for (int i = 0; i < ktcPictureChangeCallbackArrayList.size(); i++) {
					if (null != ktcPictureChangeCallbackArrayList.get(i)) {
						ktcPictureChangeCallbackArrayList.get(i).pictureSharpnessValue(value);
					} else {
						Log.e(TAG, "pictureSharpnessValue is null : " + i);
					}
				}
			}
		}

		@Override
		public void pictureSaturationValue(int value) throws RemoteException {
			synchronized (ktcPictureChangeCallbackArrayList) {
				for (int i = 0; i < ktcPictureChangeCallbackArrayList.size(); i++) {
					if (null != ktcPictureChangeCallbackArrayList.get(i)) {
						ktcPictureChangeCallbackArrayList.get(i).pictureSaturationValue(value);
					} else {
						Log.e(TAG, "pictureSaturationValue is null : " + i);
					}
				}
			}
		}

		@Override
		public void pictureColorTemperature(String value) throws RemoteException {
			// The string is passed to each callback as received.
			synchronized (ktcPictureChangeCallbackArrayList) {
				for (int i = 0; i < ktcPictureChangeCallbackArrayList.size(); i++) {
					if (null != ktcPictureChangeCallbackArrayList.get(i)) {
						ktcPictureChangeCallbackArrayList.get(i).pictureColorTemperature(value);
					} else {
						Log.e(TAG, "pictureColorTemperature is null : " + i);
					}
				}
			}
		}

		@Override
		public void pictureZoom(String value) throws RemoteException {
			// Same locked loop; the string is passed to each callback as received.
			synchronized (ktcPictureChangeCallbackArrayList) {
				for (int i = 0; i < ktcPictureChangeCallbackArrayList.size(); i++) {
					if (null != ktcPictureChangeCallbackArrayList.get(i)) {
						ktcPictureChangeCallbackArrayList.get(i).pictureZoom(value);
					} else {
						Log.e(TAG, "pictureZoom is null : " + i);
					}
				}
			}
		}
	};
}
