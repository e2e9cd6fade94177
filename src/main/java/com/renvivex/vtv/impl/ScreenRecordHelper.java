/*
 * Wraps a native screen-capture library behind one shared instance. startRecord picks a capture
 * size and starts native recording, callers then pull frames with getRecordData, and stopRecord
 * ends the session. A volatile flag makes a second startRecord without an intervening stopRecord
 * throw.
 */
package com.renvivex.vtv.impl;

import android.os.SystemProperties;

import com.renvivex.sdk.util.BoardTypeUtils;

public class ScreenRecordHelper {
    private volatile boolean mIsRecording;

    public static final ScreenRecordHelper INSTANCE = new ScreenRecordHelper();

    static {
        if (BoardTypeUtils.isHISIMachine()) {
            System.loadLibrary("screen_record");
        }
    }

    public static native boolean startRecordScreen(int width, int height, boolean vertical);

    public static native boolean startRecordScreen(int width, int height);

    public static native int getRecordScreenData(byte[] data);

    public static native boolean finishRecordScreen();

    public void startRecord() {
        if (mIsRecording) {
            throw new RuntimeException("You have started record, must call finishRecord first.");
        }
        // The flag is set before the native start and is not cleared when the native call returns
        // false, so stopRecord is still needed before another startRecord.
        mIsRecording = true;
        if (isScreenVertical()) {
            recordVertical();
        } else {
            startRecordScreen(720, 1280, true);
        }
    }

    /**
     * 读取系统属性 persist.sys.screenorientation, 不是 portrait / upsideDown 时返回 true
     */
    private boolean isScreenVertical() {
        String screenOrientation = SystemProperties.get("persist.sys.screenorientation", "");
        // An empty or unset property gives true here, since only the exact strings "portrait" and
        // "upsideDown" give false.
        return !(screenOrientation.equals("portrait") || screenOrientation.equals("upsideDown"));
    }

    /**
     * 按板卡型号选择录制分辨率
     */
    private void recordVertical() {
        if (BoardTypeUtils.is510Machine() || BoardTypeUtils.is551Machine()) {
            startRecordScreen(1280, 720);
        } else {
            startRecordScreen(1920, 1080);
        }
    }

    public int getRecordData(byte[] data) {
        // Passes the caller's buffer straight to the native reader and returns its int result
        // unchanged.
        return getRecordScreenData(data);
    }

    public void stopRecord() {
        // The flag is cleared first, so startRecord is allowed again whatever finishRecordScreen
        // returns.
        mIsRecording = false;
        finishRecordScreen();
    }
}
