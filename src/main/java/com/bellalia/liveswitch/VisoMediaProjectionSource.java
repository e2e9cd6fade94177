/*
 * Mirrors the default display into a virtual display backed by an ImageReader, converts each
 * captured image into a BGRA video frame and raises it. doStart and doStop run on a dispatched
 * thread and return promises. Start sizes the output as the display size times scale, creates the
 * reader and the virtual display, and then launches captureLoop on its own thread. captureLoop and
 * setRotation share the reader under _readerLock. The _isCapturing and _isStopped flags let doStop
 * wait until the loop has exited before releasing the reader and display. While no new image
 * arrives, the loop can resend the last buffer as a forced keyframe.
 */
package com.bellalia.liveswitch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.bellalia.scmanager.SCManagerClient;
import com.bellalia.uscmedia.UscMediaProjectionManager;

import fm.liveswitch.Future;
import fm.liveswitch.IAction0;
import fm.liveswitch.IAction1;
import fm.liveswitch.Log;
import fm.liveswitch.ManagedThread;
import fm.liveswitch.MathAssistant;
import fm.liveswitch.Promise;
import fm.liveswitch.ScreenConfig;
import fm.liveswitch.ScreenSourceBase;
import fm.liveswitch.Size;
import fm.liveswitch.VideoBuffer;
import fm.liveswitch.VideoFormat;
import fm.liveswitch.VideoFrame;
import fm.liveswitch.android.ImageUtility;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ScreenTools;

public class VisoMediaProjectionSource extends ScreenSourceBase {

    static Logger log = LoggerFactory.getLogger(VisoMediaProjectionSource.class);

    /**
     * A value of -1 means no baseline has been recorded yet: the next setRotation call only
     * records the rotation and returns false.
     */
    private int _lastRotation = -1;
    private MediaProjection _projection;
    private Context _context;
    private VirtualDisplay _display;
    private Display _defaultDisplay;
    private ImageReader _imageReader;
    /**
     * Holds the scaled capture size computed by calcSize, which is also used when the reader and
     * virtual display are built.
     */
    int width;
    int height;
    /**
     * doStop clears _isCapturing to end the loop, and the loop sets _isStopped as it exits.
     * Because _isStopped starts true, a doStop before any start does not wait.
     */
    private volatile boolean _isCapturing = false;
    private volatile boolean _isStopped = true;
    /**
     * Keeps setRotation from closing or replacing the reader while captureLoop is acquiring and
     * converting an image.
     */
    private final Object _readerLock = new Object();

    /**
     * lastTimeSent is the wall-clock time in milliseconds of the last raised frame. lastBuffer is
     * a clone of that frame's buffer, kept for resending.
     */
    private long lastTimeSent = 0;
    private VideoBuffer lastBuffer;
    private boolean doLoopFrames = true;

    private OrientationEventListener _orientationEventListener;
    private final double scale;
    private ScreenShareLocalMedia screenShareLocalMedia;

    public static final String PREF_CAPTURE_REAL_SIZE = "remote_capture_real_size";

    public VisoMediaProjectionSource(MediaProjection projection, Context context, double framerate, double scale, ScreenShareLocalMedia screenShareLocalMedia, boolean doLoopFrames) {
        // The capture region starts at zero size; the real size is set in doStart through
        // setTargetSize.
        super(VideoFormat.getBgra(), new ScreenConfig(0, 0, 0, 0, framerate));
        _projection = projection;
        _context = context;
        _defaultDisplay = ((WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The listener fires on every sensor orientation change. setRotation filters these down to
        // actual changes of the display rotation. The listener is enabled in doStart and disabled
        // in doStop.
        _orientationEventListener = new OrientationEventListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int it) {
                setRotation(_defaultDisplay);
            }
        };
        this.scale = scale;
        this.screenShareLocalMedia = screenShareLocalMedia;
        this.doLoopFrames = doLoopFrames;

        // Computing the size here means width and height are known before doStart builds the
        // reader.
        calcSize();
    }

    @Override
    public String getLabel() {
        return "Android MediaProjection Source";
    }

    /**
     * Casting truncates: 1080x2400 at 0.5 gives 540x1200, and a width of 1081 gives 540.
     */
    private void calcSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        _defaultDisplay.getMetrics(displayMetrics);

        Point sizeP1 = realDisplaySize();
        width = (int) (sizeP1.x * scale);
        height = (int) (sizeP1.y * scale);
    }

    private Point realDisplaySize() {
        // The full display size is opt-in (remote_capture_real_size); otherwise the app-area size is used.
        boolean useRealSize = false;
        try {
            useRealSize = PreferenceManager.getDefaultSharedPreferences(_context).getBoolean(PREF_CAPTURE_REAL_SIZE, false);
        } catch (Throwable ex) {
            log.error("VDEV-15835: could not read " + PREF_CAPTURE_REAL_SIZE + ", staying on the app-area size", ex);
        }
        if (!useRealSize) {
            Point point = new Point();
            _defaultDisplay.getSize(point);
            return point;
        }

        // Any size with a non-positive dimension is rejected. The fallback order is therefore
        // ScreenTools, then Display.getRealSize, then getSize. If reading the preference throws,
        // the app-area size is used.
        try {
            Point realSize = ScreenTools.getCurrentRealSizeEx(_context);
            if (realSize != null && realSize.x > 0 && realSize.y > 0) {
                return realSize;
            }
            log.warn("VDEV-15835: getCurrentRealSizeEx returned {}, falling back", realSize);
        } catch (Throwable ex) {
            log.error("VDEV-15835: getCurrentRealSizeEx failed, falling back", ex);
        }

        // Display.getRealSize is the full display size including status/nav bars.
        Point point = new Point();
        try {
            _defaultDisplay.getRealSize(point);
            if (point.x > 0 && point.y > 0) {
                return point;
            }
        } catch (Throwable ex) {
            log.error("VDEV-15835: Display.getRealSize failed, falling back to getSize", ex);
        }
        // This last resort is also reached when getRealSize returns a zero dimension without
        // throwing.
        _defaultDisplay.getSize(point);
        return point;
    }

    @Override
    protected Future<Object> doStart() {
        final Promise<Object> promise = new Promise<Object>();
        fm.liveswitch.ManagedThread.dispatch(new IAction0() {
            public void invoke() {
                try {
                    if (_orientationEventListener.canDetectOrientation()) {
                        _orientationEventListener.enable();
                    } else {
                        Log.error("Orientation event listener cannot detect orientation changes.");
                    }

                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
                    Display defaultDisplay = wm.getDefaultDisplay();
                    defaultDisplay.getMetrics(displayMetrics);

                    Point size = new Point();
                    defaultDisplay.getSize(size);

                    // The target size is set before the config is derived from it. captureLoop
                    // later reads the frame size back through getSize().
                    setTargetSize(new Size(width, height));
                    setConfig(getTargetConfig());

                    // The reader holds at most two images. acquireLatestImage in the loop drops
                    // older queued images.
                    _imageReader = ImageReader.newInstance(width, height, 1, 2);
                    // The mirror flag makes the virtual display show the default display's
                    // contents, sized at the scaled width and height with the real density.
                    _display = _projection.createVirtualDisplay("screencapture",
                            width, height, displayMetrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            _imageReader.getSurface(), null, null);

                    // The flags are set before the loop thread starts, so the loop's first check
                    // sees capturing as true. Resetting _lastRotation makes the setRotation call
                    // below only record a baseline instead of rebuilding the display.
                    _isCapturing = true;
                    _isStopped = false;
                    _lastRotation = -1;
                    setRotation(_defaultDisplay);
                    new ManagedThread(new IAction1<ManagedThread>() {
                        @Override
                        public void invoke(ManagedThread managedThread) {
                            captureLoop(managedThread);
                        }
                    }).start();
                    promise.resolve(null);
                } catch (Exception ex) {
                    log.error("", ex);
                    promise.reject(ex);
                }
            }
        });
        return promise;
    }

    @Override
    protected Future<Object> doStop() {
        final Promise<Object> promise = new Promise<Object>();
        fm.liveswitch.ManagedThread.dispatch(new IAction0() {
            public void invoke() {
                try {
                    _isCapturing = false;

                    // This polls every 10 ms until the loop sets _isStopped. Only then are the
                    // display and reader released, so the loop never reads from a closed reader.
                    while (!_isStopped) {
                        ManagedThread.sleep(10);
                    }

                    if (_display != null) {
                        _display.release();
                        _display = null;
                    }

                    if (_imageReader != null) {
                        _imageReader.close();
                        _imageReader = null;
                    }

                    if (_orientationEventListener != null) {
                        _orientationEventListener.disable();
                    }

                    // Cleared so that a later start does not resend a frame from this session.
                    lastBuffer = null;

                    promise.resolve(null);
                } catch (Exception ex) {
                    promise.reject(ex);
                }
            }
        });
        return promise;
    }

    /**
     * Forces the next encoded frame to be a keyframe, then raises a clone of the last buffer so
     * the stored copy stays intact. The field is read once into a local, so a concurrent clear in
     * doStop cannot null it between the check and the clone. This is called from the loop and can
     * also be called from outside.
     */
    public void sendFrame() {
        screenShareLocalMedia.getVp8Encoder().setForceKeyFrame(true);
        VideoBuffer lastBuffer = this.lastBuffer;
        if (lastBuffer != null) {
            try {
                VideoBuffer videoBuffer2 = lastBuffer.clone();
                VideoFrame frame2 = new VideoFrame(videoBuffer2);
                raiseFrame(frame2);
            } catch(Exception ex) {
                log.error("", ex);
            }
        }
    }

    private long lastWakeAttempt = 0L;
    /**
     * Runs on each empty poll. While the screen is non-interactive, it sends the wakeup key event
     * at most once per 2000 ms, and only when ProcessTools.system is true. lastWakeAttempt is
     * updated even when the command is skipped, so the throttle still applies.
     */
    private void wakeScreenIfStalled() {
        try {
            if (_context == null) return;
            PowerManager pm = (PowerManager) _context.getSystemService(Context.POWER_SERVICE);
            if (pm != null && !pm.isInteractive()) {
                long now = System.currentTimeMillis();
                if (now - lastWakeAttempt < 2000) return;
                lastWakeAttempt = now;
                if (ProcessTools.system) {
                    SCManagerClient.get().runProcessAndGetOutput(new String[] { "input", "keyevent", Integer.toString(KeyEvent.KEYCODE_WAKEUP) }, null);
                }
            }
        } catch (Exception ex) {
            log.error("wakeScreenIfStalled", ex);
        }
    }

    private void captureLoop(ManagedThread managedThread) {
        while (_isCapturing) {
            int width = this.getSize().getWidth();
            int height = this.getSize().getHeight();

            long preFrameTime = System.nanoTime();
            if (width > 0 && height > 0) {
                // Odd dimensions are trimmed to even: 541x1201 becomes 540x1200. The bitmap is
                // then cropped to that even size.
                if (width % 2 != 0) {
                    width--;
                }
                if (height % 2 != 0) {
                    height--;
                }
                // The lock is held across acquiring, converting and closing the image, so
                // setRotation cannot swap the reader out mid-read.
                synchronized (_readerLock) {
                try {
                    Image image = _imageReader.acquireLatestImage();
                    if (image != null) {
                        try {
                            final Image.Plane[] planes = image.getPlanes();
                            if (planes != null && planes.length == 1) {
                                final Image.Plane plane = planes[0];
                                final ByteBuffer buffer = plane.getBuffer();
                                // The row stride is converted from bytes to pixels: 2176 bytes
                                // divided by a pixel stride of 4 gives 544 pixels for a 540-wide
                                // image. setPixels uses this stride to skip the padding at the end
                                // of each row.
                                final int rowStride = plane.getRowStride() / plane.getPixelStride();
                                final int[] pixels = new int[rowStride * height];
                                buffer.asIntBuffer().get(pixels);
                                final Bitmap.Config config = Bitmap.Config.ARGB_8888;
                                final Bitmap bitmap = Bitmap.createBitmap(width, height, config);
                                bitmap.setPixels(pixels, 0, rowStride, 0, 0, width, height);
                                VideoBuffer videoBuffer = ImageUtility.bitmapToBuffer(bitmap);
                                videoBuffer.setFormat(VideoFormat.getBgra());

                                try {
                                    VideoFrame frame = new VideoFrame(videoBuffer);
                                    raiseFrame(frame);
                                } catch (Exception ex) {
                                    Log.error("Could not raise frame.", ex);
                                }

                                // The clone and timestamp are stored after raising the frame, and
                                // the repeat logic in the else branch uses them.
                                lastBuffer = videoBuffer.clone();
                                lastTimeSent = System.currentTimeMillis();
                            }
                        } finally {
                            image.close();
                        }
                    } else {
                        wakeScreenIfStalled();
                        // Example: with a static screen at 10 fps, polls come about every 100 ms.
                        // After roughly 1.5 s of empty polls, the last frame is resent once, and
                        // again every 1.5 s after that.
                        if (doLoopFrames && lastBuffer != null && System.currentTimeMillis() - lastTimeSent > 1500) {
                            try {
                                sendFrame();
                                lastTimeSent = System.currentTimeMillis();
                            } catch (Exception ex) {
                                Log.error("Could not raise frame.", ex);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.error("Could not raise screen image.", ex);
                }
                }
            }
            long postFrameTime = System.nanoTime();
            // The sleep is one frame interval minus the elapsed milliseconds, floored at 0. At 10
            // fps with 30 ms of work, the loop sleeps 70 ms.
            final int sleepTime = MathAssistant.max(0, (int) (1000.0 / getFrameRate() - (postFrameTime - preFrameTime) / 1000000));
            ManagedThread.sleep(sleepTime);
        }
        // Setting this releases the wait in doStop.
        _isStopped = true;
    }

    /**
     * Returns true only when the display rotation differs from the recorded one. On a change, it
     * recomputes the scaled size and config, then under the lock releases the display and rebuilds
     * the reader and virtual display at the new size. It is called from the orientation listener's
     * thread and from doStart.
     */
    public boolean setRotation(Display display) {
        int newRotation = display.getRotation();
        if (_lastRotation == -1) {
            _lastRotation = newRotation;
            return false;
        }
        if (newRotation == _lastRotation) {
            return false;
        }

        _lastRotation = newRotation;

        if (Build.VERSION.SDK_INT >= 34 && ProcessTools.knox) {
            // On Knox with Android 14+, only report the rotation change; the virtual display is kept.
            return true;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        display.getSize(new Point());
        calcSize();

        setTargetSize(new Size(width, height));
        setConfig(getTargetConfig());

        synchronized (_readerLock) {
        if (_display != null) {
            _display.release();
            if (_imageReader != null) {
                _imageReader.close();
                _imageReader = null;
            }

            if (Build.VERSION.SDK_INT >= 34) {
                // Android 14+ needs a fresh projection for the new virtual display.
                try {
                    // If creating a projection throws, the previous _projection is kept and used
                    // below.
                    _projection = UscMediaProjectionManager.get().createNewMediaProjection(_context);
                } catch (Exception ex) {
                    log.error("", ex);
                }
            }

            // The reader is recreated at the new width and height, and the virtual display that
            // follows renders into its surface.
            _imageReader = ImageReader.newInstance(width, height, 1, 2);

            _display = _projection.createVirtualDisplay("screencapture",
                    width, height, displayMetrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    _imageReader.getSurface(), null, null);
        }
        }

        return true;
    }
}
