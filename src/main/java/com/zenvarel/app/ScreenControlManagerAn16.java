/*
 * Wraps a vendor screen-control HAL service reached over Binder, for still captures,
 * transport-stream and AVC screen recording, and display rotation. The constructor looks up the
 * service once by reflection on ServiceManager. Each public call then takes mLock, fills a
 * CaptureInfoParcel and calls the proxy. A capture comes back as a file descriptor of RGBA pixels,
 * which is read into a byte array by memory mapping or, failing that, by a plain read; it can also
 * be saved as a JPEG or PNG file. Recording subscribes a callback that receives encoded frames,
 * and the cookie it returns is kept in mCookie for stopRecord, so only one recording is tracked at
 * a time.
 */
package com.zenvarel.app;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import vendor.amlogic.hardware.screencontrol.CaptureInfoParcel;
import vendor.amlogic.hardware.screencontrol.CaptureResultParcel;
import vendor.amlogic.hardware.screencontrol.IScreenControlCallback;
import vendor.amlogic.hardware.screencontrol.IScreenControlService;

public class ScreenControlManagerAn16 {
    private static final String TAG = "ScreenControlManager";

    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static ScreenControlManagerAn16 mInstance;
    /**
     * Set only by the constructor's lookup, so a failed lookup is never retried; each service call
     * checks for null and reports failure instead of calling through.
     */
    private IScreenControlService mProxy = null;
    /**
     * Receives AVC frames for startAvcScreenRecord, which returns -1 if this has not been set
     * first.
     */
    private ScreenControlManager.AvcCallbackListener mAvcCbl = null;
    /**
     * Subscription cookie from the service, or -1 when none is held; each recording start
     * overwrites it and stopRecord sends it back.
     */
    private int mCookie = -1;
    /**
     * Serializes all service calls; because Java monitors are reentrant, startScreenCap and
     * startScreenCapBuffer can call startScreenCapBuffer1 while already holding it.
     */
    private final Object mLock = new Object();

    /**
     * Feature bit flags passed to subscribe: 0x1 selects TS recording and 0x2 selects AVC
     * recording.
     */
    public static final int SCREENCONTROL_CLIENT_FEATURE_TS_RECORD           = 0x1;
    public static final int SCREENCONTROL_CLIENT_FEATURE_AVC_RECORD          = 0x1 << 1;
    /**
     * Returned by the recording starts when a call throws, so callers can tell it apart from the
     * -1 used when the service is missing.
     */
    public static final int REMOTE_EXCEPTION = -0xFFFF;

    private static final int SCREEN_CONTROL_DEATH_COOKIE = 1001;

    public void setAvcCallbackListener(ScreenControlManager.AvcCallbackListener cbl) {
        mAvcCbl = cbl;
    }

    public static ScreenControlManagerAn16 getInstance() {
        if (mInstance == null) {
            mInstance = new ScreenControlManagerAn16();
        }
        return mInstance;
    }

    public ScreenControlManagerAn16(){
        connectToProxy();
    }

    /**
     * ServiceManager is a hidden platform class, so getService is reached by reflection; the
     * instance name is the AIDL interface's class name plus "/default", and any exception leaves
     * mProxy null.
     */
    private void connectToProxy() {
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method method = serviceManagerClass.getMethod("getService", new Class[]{String.class});
            IBinder service = (IBinder) method.invoke(null, IScreenControlService.class.getName() + "/default");
            if (service != null) {
                mProxy = IScreenControlService.Stub.asInterface(service);
                Log.d(TAG, "get the screencontrol service");
            } else {
                Log.e(TAG, "IScreenControlService hal is null. has declared?");
            }
        } catch (Exception e) {
            Log.e(TAG, "can't get getService method :" + e.toString());
        }
    }

    /**
     * Pairs the service's status code with the pixel bytes; data is set only when the status is 0,
     * and as a non-static inner class it needs an outer instance.
     */
    public class CaptureResult {
        private int result;
        private byte[] data;

        public CaptureResult() {
        }

        public CaptureResult(int result) {
            this.result = result;
        }

        public void setResult(int result) {
            this.result = result;
        }
        public int getResult() {
            return result;
        }
        public void setData(byte[] data) {
            this.data = data;
        }
        public byte[] getData() {
            return data;
        }
    }


    /**
     * Passes an all-zero rectangle and leaves its meaning to the service.
     */
    public int startScreenCap(int videoWidth, int videoHeight, int maxSize, String filename)
    {
        return startScreenCap(0, 0, 0, 0, videoWidth, videoHeight, maxSize, filename);
    }

    /**
     * Returns the service status (0) only when capture, bitmap fill and file save all succeed;
     * every other outcome, including exceptions, gives -1.
     */
    public int startScreenCap(int left, int top, int right, int bottom,
        int videoWidth, int videoHeight, int maxSize, String filename)
    {
        Log.d(TAG, "startScreenCap left:" + left + ",top:" + top + ",right:" + right
                        + ",bottom:" + bottom
            + ",width:" + videoWidth + ",height:" + videoHeight + ",sourceType:" + maxSize
            + ",filename:" + filename);

        synchronized (mLock) {
            int ret = -1;
            try {
                long startTime = System.nanoTime();
                CaptureResult result = startScreenCapBuffer1(left, top, right, bottom, videoWidth,
                        videoHeight, maxSize);
                if (result != null && result.getResult() == 0 && result.getData() != null) {
                    Log.d(TAG, "get the RGBA buffer" + ",duration1:"
                        + (System.nanoTime() - startTime) / 1000000 + " ms");
                    //convert the byte[] to bmp.
                    Bitmap bmp = Bitmap.createBitmap(videoWidth, videoHeight,
                            Bitmap.Config.ARGB_8888);
                    // The bitmap is videoWidth*videoHeight ARGB_8888 pixels, 4 bytes each,
                    // matching the size read in startScreenCapBuffer1; copyPixelsFromBuffer throws
                    // if the array is shorter, which is caught here and gives -1.
                    byte[] rgba = result.getData();
                    bmp.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));

                    File filePic = new File(filename);
                    // The output format is chosen from the file name's extension by
                    // saveBitmapAsPicture.
                    boolean saved = saveBitmapAsPicture(bmp, filePic);
                    long endTime = System.nanoTime();
                    // Frees the bitmap's native pixel memory as soon as it has been written out.
                    bmp.recycle();
                    Log.d(TAG, "convert jpeg or png file" + ",duration2:"
                        + (endTime - startTime) / 1000000 + " ms");
                    ret = saved ? result.getResult() : -1;
                }
            } catch (Exception e) {
                Log.e(TAG, "startScreenCap: ScreenControlService is dead!:" + e);
            }
            return ret;
        }
    }

    public byte[] startScreenCapBuffer(int videoWidth, int videoHeight, int maxSize)
    {
        return startScreenCapBuffer(0, 0, 0, 0, videoWidth, videoHeight, maxSize);
    }

    /**
     * Returns the raw RGBA bytes, or null for a missing service, a nonzero status, unreadable
     * pixel data or an exception.
     */
    public byte[] startScreenCapBuffer(int left, int top, int right, int bottom,
        int videoWidth, int videoHeight, int maxSize)
    {
        Log.d(TAG, "startScreenCapBuffer left:" + left + ",top:" + top + ",right:" + right
                        + ",bottom:" + bottom
            + ",width:" + videoWidth + ",height:" + videoHeight
            + ",sourceType:" + maxSize);
        synchronized (mLock) {
            try {
                CaptureResult ret = startScreenCapBuffer1(left, top, right, bottom, videoWidth,
                        videoHeight, maxSize);
                if (ret != null && ret.getResult() == 0 && ret.getData() != null) {
                    return ret.getData();
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e(TAG, "startScreenCapBuffer: ScreenControlService is dead!:" + e);
                return null;
            }
        }
    }


    public CaptureResult startScreenCapBuffer1(int videoWidth, int videoHeight, int maxSize)
    {
        return startScreenCapBuffer1(0, 0, 0, 0, videoWidth, videoHeight, maxSize);
    }

    /**
     * Core capture that the other capture methods build on. Returns null when the service is
     * missing, returns null, or throws; otherwise returns a CaptureResult whose data is filled
     * only for status 0.
     */
    public CaptureResult startScreenCapBuffer1(int left, int top, int right, int bottom,
        int videoWidth, int videoHeight, int maxSize)
    {
        Log.d(TAG, "startScreenCapBuffer1 left:" + left + ",top:" + top + ",right:" + right
                            + ",bottom:" + bottom + ",width:" + videoWidth + ",height:"
                            + videoHeight + ",sourceType:" + maxSize);
        synchronized (mLock) {
            CaptureResult ret = null;
            try {
                if (mProxy != null) {
                    CaptureInfoParcel cap = new CaptureInfoParcel();
                    cap.left = left;
                    cap.top = top;
                    cap.right = right;
                    cap.bottom = bottom;
                    cap.width = videoWidth;
                    cap.height = videoHeight;
                    // maxSize is sent as the parcel's sourceType.
                    cap.sourceType = maxSize;

                    CaptureResultParcel result = mProxy.startScreenCapBuffer(cap);
                    boolean isRetNull = false;
                    if (result == null) {
                        isRetNull = true;
                    }
                    Log.d(TAG, "startScreenCapBuffer1: ret = " + result
                        + ", isRetNull = " + isRetNull);
                    if (!isRetNull) {
                        // A nonzero status still yields a CaptureResult, just without data.
                        ret = new CaptureResult(result.result);
                        if (result.result == 0) {
                            // Expected RGBA length, e.g. 1280x720 gives 1280*720*4 = 3,686,400
                            // bytes; int multiplication, so very large sizes would wrap.
                            int size = videoWidth * videoHeight * 4;
                            byte[] buf;
                            Log.d(TAG, "startScreenCapBuffer1: try to get buffer, size: " + size);
                            try {
                                // Memory mapping is tried first; the plain read is the fallback
                                // when the channel reports size 0 or mapping throws.
                                buf = FileDescriptorToByteArray(result.fd, size);
                                if (buf == null) {
                                    Log.d(TAG, "startScreenCapBuffer1: read file data");
                                    buf = FileToByteArray(result.fd, size);
                                }
                            } finally {
                                // The finally block closes the descriptor whether the reads
                                // succeed or throw.
                                result.fd.close();
                            }

                            // buf can still be null when both reads fail, leaving status 0 with no
                            // data, so callers check getData as well as the status.
                            ret.setData(buf);
                        }
                    }
                } else {
                    Log.e(TAG, "can't get the screencontrol service");
                    ret = null;
                }
            } catch (Exception e) {
                Log.e(TAG, "startScreenCapBuffer1: ScreenControlService is dead!:", e);
                ret = null;
            }
            return ret;
        }
    }

    public int startScreenRecord(int videoWidth, int videoHeight, int frameRate, int bitRate,
            int limitTimeSec, int sourceType, String filename) {
        return startScreenRecord(0, 0, 0, 0, videoWidth, videoHeight, frameRate,
                bitRate, limitTimeSec, sourceType, filename);
    }

    /**
     * Starts a TS recording written to filename; the returned value is the service's own status.
     */
    public int startScreenRecord(int left, int top, int right, int bottom,
            int videoWidth, int videoHeight, int frameRate, int bitRate,
            int limitTimeSec, int sourceType, String filename) {
        Log.d(TAG, "startScreenRecord left:" +  left + ",top:" +  top + ",right:" +  right
                        + ",bottom:" +  bottom
            + ",width:" + videoWidth  + ",height:" + videoHeight + ",sourceType:" + sourceType
            + ",frameRate:" + frameRate + ",bitRate:" + bitRate + ",limitTimeSec:" + limitTimeSec
            + ",filename:" + filename);

        synchronized (mLock) {
            try {
                if (mProxy == null) {
                    Log.e(TAG, "can't get the screencontrol service");
                    return -1;
                }

                // The listener opens the output file in its constructor, before the service
                // starts. limitTimeSec goes both to the service and to the listener's own
                // pts-based stop check.
                mCookie = mProxy.subscribe(new ScreenControlEvent(new TSCallbackListener(this,
                    limitTimeSec, filename)), SCREENCONTROL_CLIENT_FEATURE_TS_RECORD);
                CaptureInfoParcel cap = new CaptureInfoParcel();
                cap.left = left;
                cap.top = top;
                cap.right = right;
                cap.bottom = bottom;
                cap.width = videoWidth;
                cap.height = videoHeight;
                cap.sourceType = sourceType;
                return mProxy.startTsScreenRecord(mCookie, cap, frameRate, bitRate, limitTimeSec);
            } catch (Exception e) {
                Log.e(TAG, "startScreenRecord: ScreenControlService is dead!:" + e);
                return REMOTE_EXCEPTION;
            }
        }
    }

    public int startAvcScreenRecord(int videoWidth, int videoHeight, int timeout, int videoBitrate,
            int video_frame_rate) {
        return startAvcScreenRecord(0, 0, 0, 0, videoWidth, videoHeight, timeout,
                videoBitrate, video_frame_rate);
    }

    /**
     * Starts an AVC recording whose frames go to the listener set by setAvcCallbackListener.
     */
    public int startAvcScreenRecord(int left,int top,int right,int bottom,
        int videoWidth,int videoHeight,int timeout,int videoBitrate,int video_frame_rate)
    {
        Log.d(TAG, "startAvcScreenRecord left:" + left + ",top:" + top + ",right:" + right
                        + ",bottom:" + bottom
            + ",width:" + videoWidth + ",height:" + videoHeight + ",frameRate:" + timeout
            + ",bitRate:" + videoBitrate + ",sourceType:" + video_frame_rate);

        synchronized (mLock) {
            try {
                if (mProxy != null) {
                    if (mAvcCbl == null) {
                        Log.e(TAG, "AvcCallbackListener is null");
                        return -1;
                    }

                    // The listener is wrapped in a new Binder callback, and the cookie from this
                    // subscription replaces any earlier one.
                    mCookie = mProxy.subscribe(new ScreenControlEvent(mAvcCbl),
                        SCREENCONTROL_CLIENT_FEATURE_AVC_RECORD);
                    CaptureInfoParcel cap = new CaptureInfoParcel();
                    cap.left = left;
                    cap.top = top;
                    cap.right = right;
                    cap.bottom = bottom;
                    cap.width = videoWidth;
                    cap.height = videoHeight;
                    // video_frame_rate fills sourceType, and timeout is passed as the service's
                    // third argument.
                    cap.sourceType = video_frame_rate;
                    return mProxy.startAvcScreenRecord(mCookie, cap, timeout,
                        videoBitrate);
                } else {
                    Log.e(TAG, "can't get the screencontrol service");
                    return -1;
                }
            } catch (Exception e) {
                Log.e(TAG, "startAvcScreenRecord: ScreenControlService is dead!:" + e);
                return REMOTE_EXCEPTION;
            }
        }
    }

    public void stopRecord(){
        synchronized (mLock) {
            try {
                if (mProxy == null) {
                    Log.e(TAG, "can't get the screencontrol service");
                    return;
                }
                // If this call throws, mCookie keeps its old value because the reset below is
                // skipped.
                mProxy.stopRecord(mCookie);
                mCookie = -1;
            } catch (Exception e) {
                Log.e(TAG, "stopRecord: ScreenControlService is dead!:" + e);
            }
        }
    }

    /**
     * Failures are only logged; the method gives the caller no result.
     */
    public void setDisplayRotationAngle(int angle)
    {
        Log.d(TAG, "setDisplayRotationAngle angle:" + angle);
        synchronized (mLock) {
            try {
                if (mProxy != null) {
                    mProxy.setDisplayRotationAngle(angle);
                } else {
                    Log.e(TAG, "can't get the screencontrol service");
                }
            } catch (Exception e) {
                Log.e(TAG, "startScreenCapBuffer: ScreenControlService is dead!:" + e);
            }
        }
    }

    /**
     * Returns true only when compress succeeds. The extension test uses contains, so "a.jpg.png"
     * is written as JPEG; a name with neither extension writes nothing into a freshly created
     * empty file and returns false.
     */
    private boolean saveBitmapAsPicture(Bitmap bmp, File file) {
        boolean result = false;
        try {
            FileOutputStream fileOutS = new FileOutputStream(file);
            String fileName = file.getName();
            if (fileName.contains(".jpeg") || fileName.contains(".jpg")) {
                result = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutS);
            } else if (fileName.contains(".png")) {
                result = bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutS);

            }

            fileOutS.flush();
            fileOutS.close();
            return result;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the first size bytes of the descriptor read-only; a zero-size channel or an IOException
     * returns null so the caller falls back to FileToByteArray.
     */
    private byte[] FileDescriptorToByteArray(ParcelFileDescriptor parcel,int size) {
        ByteBuffer mapBuf;

        Log.d(TAG, "get the fd:" + parcel.getFd() + ",size:" + size);
        try {
            FileDescriptor fileDescriptor = parcel.getFileDescriptor();

            FileChannel instream;
            FileInputStream fileInput = new FileInputStream(fileDescriptor);
            instream = fileInput.getChannel();
            if (instream.size() == 0) {
                Log.d(TAG, "FileDescriptorToByteArray: filechannel size is 0");
                return null;
            }
            mapBuf = instream.map(FileChannel.MapMode.READ_ONLY, 0, size);
        } catch (IOException e) {
            Log.i(TAG, "FileDescriptorToByteArray map fd error:" + e);
            return null;
        }

        Log.d(TAG, "jdoe 111 test get the buffer len:" + mapBuf.remaining());
        // The bytes are copied out of the mapping into a heap array before returning.
        byte[] dst = new byte[mapBuf.remaining()];
        mapBuf.get(dst);

        return dst;
    }

    /**
     * A single read is issued. Bytes it does not deliver stay zero, and null is returned when
     * opening or reading fails.
     */
    private byte[] FileToByteArray(ParcelFileDescriptor parcel,int size)
    {
        // size comes from the caller as width*height*4, so the array is allocated in full before
        // any read.
        byte[] dst = new byte[size];
        FileInputStream _fis = null;

        try {
            _fis = new FileInputStream(parcel.getFileDescriptor());
            _fis.read(dst);
        } catch (Exception e) {
            Log.i(TAG, "FileToByteArray open fd error:" + e);
            dst = null;
        } finally {
                try {
                        if (_fis != null) {
                                _fis.close();
                        }
                } catch (IOException e) {
                        Log.i(TAG, "FileToByteArray close fd error:" + e);
                }
        }
        return dst;
    }

    /**
     * Binder callback handed to subscribe; each recording start creates a new one around its
     * listener.
     */
    private class ScreenControlEvent extends IScreenControlCallback.Stub {

        private ScreenControlManager.AvcCallbackListener mAvcCb;

        /**
         * With no listener, incoming AVC data is only logged.
         */
        public ScreenControlEvent() {
            mAvcCb = null;
        }

        public ScreenControlEvent(ScreenControlManager.AvcCallbackListener cb) {
            mAvcCb = cb;
        }

        @Override
        public void onAvcDataArouse(ParcelFileDescriptor parcel,int size,int frameType,long pts)
            throws RemoteException {
            Log.i(TAG, "onAvcDataArouse size=" + size + ",frameType=" + frameType
                + ",pts=" + pts);
            if (mAvcCb != null) {
                byte[] dst = new byte[size];
                FileInputStream _fis = null;
                try {
                    _fis = new FileInputStream(parcel.getFileDescriptor());
                    // A single read is used, so bytes it does not deliver stay zero in the array
                    // passed on.
                    _fis.read(dst);
                    } catch (Exception e) {
                    Log.i(TAG, "onAvcDataArouse open fd error:" + e);
                    e.printStackTrace();
                    } finally {
                        // the listener is notified once the stream is closed, even after a read error
                        try {
                                if (_fis != null) {
                                        _fis.close();
                            }
                                // If close throws, this call is skipped and the listener misses
                                // the frame.
                                mAvcCb.onAvcAvailable(dst, frameType, pts);
                        } catch (IOException e) {
                                Log.i(TAG, "onAvcDataArouse close fd error:" + e);
                        }
                    }
            }
        }

        @Override
        public void onYuvDataArouse(ParcelFileDescriptor parcel,int size)
            throws RemoteException {
            Log.i(TAG, "onYuvDataArouse size=" + size);
        }
    }

    /**
     * Appends each encoded payload to a file and stops recording once the frame timestamps span
     * the requested duration.
     */
    public class TSCallbackListener implements ScreenControlManager.AvcCallbackListener {
        /**
         * Stays null when the file cannot be opened; the first delivered frame then stops the
         * recording.
         */
        FileOutputStream         mFos;
        ScreenControlManagerAn16 mScreenControl = null;
        /**
         * Limit in seconds, taken from limitTimeSec.
         */
        long                     mDuration = 0;
        /**
         * -1 until the first accepted frame sets the timestamp origin.
         */
        long                     mFirstPts    = -1;
        /**
         * Cleared by release, after which later frames are ignored.
         */
        boolean                  mStart       = false;

        TSCallbackListener(ScreenControlManagerAn16 screenControl, long duration,
            String filename) {
            Log.d(TAG,"TSCallbackListener");
            mScreenControl = screenControl;
            mDuration = duration;
            mFirstPts = -1;
            try {
                mFos = new FileOutputStream(new File(filename));
            } catch (Exception e) {
                Log.e(TAG,"FileOutputStream exception: " + e);
            }
            mStart = true;
        }

        /**
         * Closes the file and marks the listener finished; stopRecord is called alongside it so
         * the service stops sending.
         */
        void release() {
            Log.d(TAG,"TSCallbackListener release");
            try {
                mFos.close();
            } catch (Exception e) {
                Log.e(TAG,"FileOutputStream exception: " + e);
            }
            mStart = false;
        }

        @Override
        public void onAvcAvailable(byte[] data,int frameType,long pts) {
            if (!mStart) {
                Log.e(TAG,"onAvcAvailable: already finish.");
                return;
            }
            if (mFos == null) {
                Log.e(TAG,"onAvcAvailable: output file not open");
                mScreenControl.stopRecord();
                release();
                return;
            }
            if (data == null) {
                Log.e(TAG,"onAvcAvailable: data is null");
                return;
            }
            int size = data.length;
            Log.d(TAG,"onAvcAvailable size=" + size + ",frameType=" + frameType
                + ",pts=" + pts);

            // Empty frames, negative pts and negative frame types are dropped without being
            // written or counted.
            if (size <= 0 || pts < 0 || frameType < 0) {
                Log.e(TAG,"onAvcAvailable: param error");
                return;
            }
            // The first accepted pts becomes zero for the duration check.
            if (mFirstPts == -1) {
                mFirstPts = pts;
            }
            long diffPts = pts - mFirstPts;

            try {
                // A failed write is logged but recording continues.
                mFos.write(data);
            } catch (IOException ex) {
                Log.e(TAG,"write file error");
            }
            // The limit is scaled by 1,000,000, so pts is treated as microseconds: with
            // limitTimeSec 10, a frame 10,000,000 after the first stops recording after being
            // written. A limit of 0 stops after the first frame, since 0 >= 0.
            if (diffPts >= (mDuration *1000000)) {
                mScreenControl.stopRecord();
                release();
            }
        }
    }
}
