/*
 * Takes screenshots and records the screen as H.264 (AVC) through static entry points. Each call
 * picks one of two backends: below SDK 36 it uses the JNI library, reached through a lazily
 * created singleton whose constructor connects to the native side; otherwise it uses
 * ScreenControlManagerAn16. OSD-only screenshots use SurfaceControl APIs chosen by SDK level,
 * while other modes take a raw RGBA buffer, wrap it in a bitmap and rotate it when the panel is
 * configured as reversed. On the native backend, setAvcCallbackListener must be called before
 * startAvcScreenRecord, and encoded frames reach that listener through native_proc. Start, stop
 * and parameter calls are serialized on mLock.
 */
package com.zenvarel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceControl;
import android.view.WindowManager;

import com.renvivex.sdk.internal.model.SDKParsable;
import com.renvivex.sdk.model.SDKShotType;
import com.renvivex.sdk.util.RLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class ScreenControlManager implements SDKParsable {
    private static final String TAG = "ScreenControlManager";
    /**
     * Message type codes that native_proc switches on; only AVC data is passed on to the listener,
     * and YUV messages are dropped.
     */
    static final int MSG_DATA_TYPE_YUV = 0;
    static final int MSG_DATA_TYPE_AVC = 1;

    /**
     * Capture mode codes handed to the capture backends; captureAmlogic writes the same literals
     * 0, 2 and 1.
     */
    public static final int AMLOGIC_CAPTURE_VIDEO_ONLY = 0;
    public static final int AMLOGIC_CAPTURE_VIDEO_AND_OSD = 1;
    public static final int AMLOGIC_CAPTURE_OSD_ONLY = 2;
    /**
     * Returned by startAvcScreenRecord when no listener is set on the native path or when any
     * Throwable is caught.
     */
    public static final int REMOTE_EXCEPTION = -65535;
    private static final int SDK_VERSION_ANDROID_11 = 30;
    private static final int SDK_VERSION_ANDROID_13 = 33;
    private static final int SDK_VERSION_ANDROID_14 = 34;

    static {
        // The library is loaded at class initialization only on the native path, so the native
        // methods can be called only when that check is true.
        if (AmlUtils.isCaptureSoLibraryEffective()) {
            System.loadLibrary("screencontrol_jni");
        }
    }


    /**
     * Private, and created only through the INSTANCE holder, so the native connection happens
     * once, on first use of INSTANCE.I.
     */
    private ScreenControlManager(){
        if (AmlUtils.isCaptureSoLibraryEffective()) {
            native_ConnectScreenControl();
        }
    }

    /**
     * Maps an SDKShotType ordinal to a mode code. For example, the OSD_ONLY ordinal gives 2, and
     * any value that matches neither VIDEO_ONLY nor OSD_ONLY, including out-of-range ones, gives 1
     * (video and OSD).
     */
    public static Bitmap captureAmlogic(Context context, int w, int h, int type) {
        int typeInt;
        if (type == SDKShotType.VIDEO_ONLY.ordinal()) {
            typeInt = 0;
        } else if (type == SDKShotType.OSD_ONLY.ordinal()) {
            typeInt = 2;
        } else {
            typeInt = 1;
        }
        // OSD-only capture depends on the SDK level: 34 and up uses the buffer path, 33 uses
        // reflective captureDisplay, 30 to 32 use reflective screenshot(Rect, int, int, int), and
        // anything lower uses the public screenshot(w, h).
        if (typeInt == 2) {
            if (Build.VERSION.SDK_INT >= SDK_VERSION_ANDROID_14) {
                return invokeScreenshotByNative(w, h, typeInt);
            } else if (Build.VERSION.SDK_INT >= SDK_VERSION_ANDROID_13) {
                return invokeScreenshotSDK33(context, w, h);
            } else if (Build.VERSION.SDK_INT >= SDK_VERSION_ANDROID_11) {
                return invokeScreenshotSDK28(w, h);
            } else {
                return SurfaceControl.screenshot(w, h);
            }
        } else {
            Log.i(TAG, "captureAmlogic:type "+ typeInt);
            return invokeScreenshotByNative(w, h, typeInt);
        }
    }

    /**
     * The buffer must hold at least w*h*4 bytes in ARGB_8888 layout, or copyPixelsFromBuffer
     * throws. For 1920x1080 that is 8,294,400 bytes.
     */
    private  static Bitmap invokeScreenshotByNative(int w, int h, int typeInt) {
        Log.i(TAG, "native_ScreenCapBuffer " + w + "," + h + " type = " + typeInt);
        byte[] buf;
        if (AmlUtils.isCaptureSoLibraryEffective()) {
            // Touching INSTANCE.I for the first time builds the singleton and connects. The source
            // rect 0,0,w,h has the same size as the output, so the frame is not scaled.
            buf = INSTANCE.I.native_ScreenCapBuffer(0, 0, w, h, w, h, typeInt);
        } else {
            buf = ScreenControlManagerAn16.getInstance().startScreenCapBuffer(0, 0, w, h, w, h, typeInt);
        }
        // A null buffer means the capture failed, and the caller gets null rather than an empty
        // bitmap.
        if (buf == null) {
            Log.i(TAG, "invokeScreenshotByNative buffer is null");
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buf));
        // The panel config file is read again on every capture.
        if (isReverseScreen()) {
            Bitmap reverseBitmap = adjustRotation(bitmap, 180);
            // The unrotated source is recycled once the rotated copy is drawn, so only the copy is
            // returned.
            bitmap.recycle();
            return reverseBitmap;
        }
        return bitmap;

    }

    /**
     * Finds the display token from the physical address of display id 0. Any failure in the
     * reflective chain is logged and gives null.
     */
    private static Bitmap invokeScreenshotSDK33(Context context, int width, int height) {
        try {
            // reflective form of SurfaceControl.captureDisplay(DisplayCaptureArgs).asBitmap()
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(0);
            Method getAddressMethod = display.getClass().getMethod("getAddress");
            Object deviceAddress = getAddressMethod.invoke(display);

            Class<?> displayClass = Class.forName("android.view.DisplayAddress$Physical");
            Method getDisplayIdMethod = displayClass.getMethod("getPhysicalDisplayId");
            Object physicalDisplayId = getDisplayIdMethod.invoke(deviceAddress);

            Method getTokenMethod = SurfaceControl.class.getMethod("getPhysicalDisplayToken", long.class);
            IBinder token = (IBinder) getTokenMethod.invoke(null, physicalDisplayId);

            Class<?> builderClass = Class.forName("android.view.SurfaceControl$DisplayCaptureArgs$Builder");
            Constructor<?> builderCtor = builderClass.getConstructor(IBinder.class);
            Object captureArgsBuilder = builderCtor.newInstance(new Object[]{token});

            // Crop and output size are both width by height, so no scaling happens.
            Rect sourceCrop = new Rect(0,0, width, height);
            Method setSourceCrop = builderClass.getMethod("setSourceCrop", Rect.class);
            setSourceCrop.invoke(captureArgsBuilder, sourceCrop);

            Method setSize = builderClass.getMethod("setSize", int.class, int.class);
            setSize.invoke(captureArgsBuilder, width, height);

            Method buildMethod = builderClass.getMethod("build");
            Object captureArgs = buildMethod.invoke(captureArgsBuilder);

            // captureDisplay is looked up by the runtime class of the built args object.
            Method captureDisplay = android.view.SurfaceControl.class.getMethod("captureDisplay",captureArgs.getClass());
            Object screenShotBuffer = captureDisplay.invoke(null,captureArgs);

            Method asBitmapMethod = screenShotBuffer.getClass().getMethod("asBitmap");
            Bitmap bitmap = (Bitmap) asBitmapMethod.invoke(screenShotBuffer);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "captureScreen failed", e);
        }

        return null;
    }

    private static Bitmap invokeScreenshotSDK28(int width, int height){
        Log.i(TAG, "invokeScreenshotSDK28: ");
        // An all-zero crop rect is passed as is, with a trailing int of 0.
        Rect sourceCrop = new Rect(0, 0, 0, 0);
        try {
            Class<?> c = Class.forName("android.view.SurfaceControl");
            Method method = c.getDeclaredMethod("screenshot", Rect.class, int.class, int.class, int.class);
            Bitmap bitmap = (Bitmap)method.invoke((Object)null, sourceCrop, width, height, 0);
            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "screenshot error!", e);
            return null;
        }
    }

    /**
     * Rotates around the bitmap's centre into a new bitmap of the same size. For 1920x1080 the
     * pivot is (960, 540), and at 180 degrees the image fills the same bounds exactly.
     */
    private static Bitmap adjustRotation(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotationImg = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotationImg);
        canvas.drawBitmap(bitmap, matrix, null);
        return rotationImg;
    }

    /**
     * Returns true only if some line, trimmed and compared without case, equals panel_reverse=1. A
     * missing file or an IOException gives false.
     */
    private static boolean isReverseScreen() {
        final String filename = "/factorydata/tvconfig/panel/vbyone_1region.ini";
        File file = new File(filename);
        if(file.exists()){
            FileInputStream fileInputStream = null;
            BufferedReader bufferedReader = null;
            try {
                fileInputStream = new FileInputStream(file);
                bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    if (line.trim().equalsIgnoreCase("panel_reverse=1")) {
                        return true;
                    }
                }
            } catch (IOException e) {
                RLog.e(TAG, e);
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    RLog.e(TAG, e);
                }
                try {
                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                } catch (IOException e) {
                    RLog.e(TAG, e);
                }
            }
        }
        return false;
    }

    /**
     * Writes the width into index 0 and the height into index 1, so the array needs a length of at
     * least 2.
     */
    public static void getScreenInfo(Context context, int[] screenInfoArray) {
        Point point = new Point();
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getSize(point);
        screenInfoArray[0] = point.x;
        screenInfoArray[1] = point.y;
    }

    /**
     * Holder idiom: the JVM initializes this class on first access, so the singleton is created
     * lazily and once only.
     */
    private static class INSTANCE {
        private static final ScreenControlManager I = new ScreenControlManager();
    }

    /**
     * On the An16 backend the call is passed through without checking for a listener. On the
     * native backend a missing listener returns REMOTE_EXCEPTION before any native call is made,
     * and otherwise the native result is returned.
     */
    public static int startAvcScreenRecord(int left, int top, int right, int bottom, int width, int height, int frameRate, int bitRate, int sourceType) {
        RLog.d(TAG, "startAvcScreenRecord left:" + left + ",top:" + top + ",right:" + right + ",bottom:" + bottom + ",width:" + width + ",height:" + height + ",frameRate:" + frameRate + ",bitRate:" + bitRate + ",sourceType:" + sourceType);
        synchronized (mLock) {
            try {
                if (!AmlUtils.isCaptureSoLibraryEffective()) {
                    return ScreenControlManagerAn16.getInstance().startAvcScreenRecord(left, top, right, bottom, width, height, frameRate, bitRate, sourceType);
                }
                if (mAvcCallbackListener == null) {
                    return REMOTE_EXCEPTION;
                }
                // The receiver is registered before encoding starts.
                INSTANCE.I.native_StartReceiver(new WeakReference<>(INSTANCE.I));
                return INSTANCE.I.native_startAvcRecord(left, top, right, bottom, width, height, frameRate, bitRate, sourceType);
            } catch (Throwable e) {
                RLog.e(TAG, "startAvcScreenRecord: " + e);
                return REMOTE_EXCEPTION;
            }
        }
    }

    /**
     * Returns 0 when the backend stop returns normally and -1 if it throws.
     */
    public static int stopScreenRecord() {
        synchronized (mLock) {
            try {
                if (AmlUtils.isCaptureSoLibraryEffective()) {
                    INSTANCE.I.native_ForceStop();
                }else {
                    ScreenControlManagerAn16.getInstance().stopRecord();
                }
                return 0;
            } catch (Throwable e) {
                RLog.e(TAG, "stopScreenRecord error!:" + e);
                return -1;
            }
        }
    }

    /**
     * Parameters reach only the native backend. On the An16 backend they are ignored and 0 is
     * still returned.
     */
    public static int setRecordParameter(String[] argsKey, Object[] argsValue) {
        synchronized (mLock) {
            try {
                if (AmlUtils.isCaptureSoLibraryEffective()) {
                    INSTANCE.I.native_SetRecordParameter(argsKey, argsValue);
                }
                return 0;
            } catch (Throwable e) {
                RLog.e(TAG, "setRecordParameter error!:" + e);
                return -1;
            }
        }
    }

    /**
     * The listener is stored for both backends whichever one is active, and this is not done under
     * mLock. Passing null makes later native starts fail with REMOTE_EXCEPTION.
     */
    public static void setAvcCallbackListener(AvcCallbackListener listener) {
        ScreenControlManagerAn16.getInstance().setAvcCallbackListener(listener);
        mAvcCallbackListener = listener;
    }

    /**
     * Read without the lock in native_proc and in startAvcScreenRecord's check.
     */
    private static AvcCallbackListener mAvcCallbackListener = null;

    /**
     * Serializes start, stop and parameter changes across threads.
     */
    private static final Object mLock = new Object();


    public interface AvcCallbackListener {
        void onAvcAvailable(byte[] buffer, int isKeyFrame, long pts);
    }

    //Native method

    private native void native_ConnectScreenControl();
    private native void native_SetRecordParameter(String[] argsKey, Object[] argsValue);
    private native void native_StartReceiver(WeakReference<ScreenControlManager> weakReference);

    private native int native_ScreenRecord(int left, int top, int right, int bottom, int width, int height, String fileName);
    private native int native_startYuvRecord(int left, int top, int right, int bottom, int width, int height, int frameRate, int bitRate);
    private native int native_startAvcRecord(int left, int top, int right, int bottom, int width, int height, int frameRate, int bitRate, int sourceType);
    private native void native_ForceStop();

    private native int native_ScreenCap(int left, int top, int right, int bottom, int width, int height, int frameRate, String output);
    private native byte[] native_ScreenCapBuffer(int left, int top, int right, int bottom, int width, int height, int outputType);

    /**
     * Dispatches a frame by message type; obj_avc is not used. Every Throwable, including a bad
     * cast of data to byte[] or a listener exception, is caught and logged, and 0 is returned in
     * every case.
     */
    static int native_proc(Object obj_avc, int msgDataType, int isKeyFrame, long pts, Object data) {
        RLog.d(TAG, "native_proc type:" +  msgDataType + " frameType:" + isKeyFrame + " pts:" + pts);
        try {
            switch (msgDataType) {
                case MSG_DATA_TYPE_YUV:
                    break;
                case MSG_DATA_TYPE_AVC:
                    // Copied to a local so that a concurrent setAvcCallbackListener(null) between
                    // the null check and the call cannot cause a NullPointerException.
                    AvcCallbackListener listener = mAvcCallbackListener;
                    if (listener != null) {
                        listener.onAvcAvailable((byte[]) data, isKeyFrame, pts);
                    }
                    break;
            }
        } catch (Throwable e) {
            RLog.e(TAG, "native_proc error!:" + e);
        }
        return 0;
    }
}
