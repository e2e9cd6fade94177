/*
 * Mirrors the default display into a virtual display backed by an ImageReader, then turns each
 * frame into ARGB_8888 bitmap bytes for the delegate on a background thread. start() enables the
 * orientation listener, builds the reader and display, and launches captureLoop, which paces
 * itself by the frame rate. stop() clears _isCapturing, waits until the loop sets _isStopped, and
 * then releases the display and reader. Orientation callbacks go through setRotation, which swaps
 * in a reader sized to the rotated display, so that callback and the capture thread share
 * _imageReader.
 */
package fm.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/** Captures the mobile screen through the Android MediaProjection APIs. */
public class NativeMediaProjectionSource {

    private final MediaProjection _projection;
    private final NativeMediaProjectionSourceEvent _delegate;
    private final Context _context;
    private final Display _defaultDisplay;
    private VirtualDisplay _display;
    private ImageReader _imageReader;
    /**
     * -1 means no rotation recorded yet; setRotation treats it as a first call and only stores the
     * value without rebuilding the reader.
     */
    private int _lastRotation = -1;
    private final double _frameRate;
    private volatile boolean _isCapturing =
            false; // Use volatile to prevent to reordering of reads and writes.
    /**
     * Starts true so that stop() before any start() returns without waiting; start() clears it,
     * and only the exit of captureLoop sets it again.
     */
    private volatile boolean _isStopped = true;

    private final OrientationEventListener _orientationEventListener;

    /** Initiate the source from an existing MediaProjection. */
    public NativeMediaProjectionSource(
            MediaProjection projection,
            Context context,
            double frameRate,
            NativeMediaProjectionSourceEvent delegate) {
        _delegate = delegate;
        _projection = projection;
        _context = context;
        _frameRate = frameRate;
        _defaultDisplay = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        _orientationEventListener = new OrientationEventListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // Fires for small sensor angle changes too; setRotation does nothing beyond
                // reading the rotation unless the display's rotation value actually changed.
                setRotation(_defaultDisplay);
            }
        };
    }

    /**
     * Reports the current display size to the delegate, replaces any reader with one of that size,
     * then either points the existing virtual display at the new surface or creates a mirroring
     * display with the screen density.
     */
    private void setVirtualDisplay() {
        // Get initial height and width and create ImageReader.
        DisplayMetrics metricsWithVirtualKeys = new DisplayMetrics();
        Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metricsWithVirtualKeys);
        Point size = new Point();
        display.getSize(size);
        _delegate.onTargetSizeAvailable(size.x, size.y);

        if (_imageReader != null) {
            _imageReader.close();
            _imageReader = null;
        }

        // Two buffers let one frame be held while the next arrives; acquireLatestImage drops older
        // ones.
        _imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);

        if (_display != null) {
            _display.setSurface(_imageReader.getSurface());
        } else {
            // Create display.
            _display = _projection.createVirtualDisplay("screencapture",
                    size.x, size.y, metricsWithVirtualKeys.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    _imageReader.getSurface(),
                    null, null);
        }
    }

    /**
     * Lazily builds the display; when _display is null, setVirtualDisplay closes whatever reader
     * exists and creates its own.
     */
    public VirtualDisplay getVirtualDisplay() {
        if (_display == null) {
            setVirtualDisplay();
        }

        return _display;

    }

    /**
     * Get text label for the {@link NativeMediaProjectionSource}.
     */
    public String getLabel() {
        return "Native Android MediaProjection Source";
    }

    /**
     * Start the {@link #NativeMediaProjectionSource}.
     */
    public boolean start() {
        try {
            if (_orientationEventListener.canDetectOrientation()) {
                _orientationEventListener.enable();
            } else {
                _delegate.onErrorMessageLogged("Orientation event listener cannot detect orientation changes.");
            }
            // Get initial height and width and create ImageReader.
            DisplayMetrics metricsWithVirtualKeys = new DisplayMetrics();
            Display display = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metricsWithVirtualKeys);
            Point size = new Point();
            display.getSize(size);
            _delegate.onTargetSizeAvailable(size.x, size.y);
            // After stop() _display is null, so the next line's getVirtualDisplay closes this
            // reader and builds a replacement of the same size.
            _imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);
            _display = getVirtualDisplay();

            // Start capture loop.
            _isCapturing = true;
            _isStopped = false;
            // Reset so the following setRotation only records the current rotation instead of
            // rebuilding the reader just created.
            _lastRotation = -1;
            this.setRotation(_defaultDisplay);
            // start() returns true once the thread is launched; failures inside the loop reach the
            // delegate, not the caller.
            new Thread(this::captureLoop).start();

            return true;
        } catch (Exception e) {
            _delegate.onErrorMessageLogged("Could not start NativeAndroidMediaProjectionSource.", e);
            return false;
        }
    }

    /**
     * Stop the {@link #NativeMediaProjectionSource}.
     */
    public boolean stop() {
        try {
            _isCapturing = false;
            while (!_isStopped) Thread.sleep(10);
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

            return true;
        } catch (Exception e) {
            _delegate.onErrorMessageLogged("Could not stop NativeAndroid Media Projection Source.", e);
            return false;
        }
    }

    private void captureLoop() {
        // Output size comes from the delegate on each pass, not from the reader, so it can change
        // between frames.
        while (_isCapturing) {
            int w = _delegate.getWidth();
            int h = _delegate.getHeight();
            long startTime = System.nanoTime();
            // A zero or negative size skips the frame but still sleeps for the frame period.
            if (w > 0 && h > 0) {
                while (w % 2 != 0) w--; // Width should be multiples of 2.
                while (h % 2 != 0) h--; // Height should be multiples of 2.

                try {
                    Image image = _imageReader.acquireLatestImage();
                    if (image != null) {
                        try {
                            // Only single-plane images are handled.
                            Image.Plane[] planes = image.getPlanes();
                            if (planes != null && planes.length == 1) {
                                // Get the plane for this screen.
                                Image.Plane currentPlane = planes[0];
                                ByteBuffer buffer = currentPlane.getBuffer();
                                int stride = currentPlane.getRowStride();
                                int pixelStride = currentPlane.getPixelStride();

                                // Create Bitmap from image bytes.
                                int strideInPixels = stride / pixelStride;
                                // Sized by row stride so row padding is included; for example a
                                // 4352-byte stride with 4-byte pixels gives 1088 ints per row,
                                // times h rows.
                                int[] pixelArray = new int[strideInPixels * h];
                                IntBuffer intBuffer = buffer.asIntBuffer();
                                // Reads from the start of the plane; if it holds fewer ints than
                                // requested, get throws and the catch below logs the frame error.
                                intBuffer.get(pixelArray);
                                // Each int reads as RGBA; rotate to the ARGB order the bitmap expects.
                                for (int i = 0; i < pixelArray.length; i++) {
                                    // The default big-endian view reads bytes R,G,B,A as
                                    // 0xRRGGBBAA; for example 0x11223344 becomes 0x44112233,
                                    // putting alpha in the top byte.
                                    pixelArray[i] = Integer.rotateRight(pixelArray[i], 8);
                                }
                                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                // Passing strideInPixels as the stride skips padding: with stride
                                // 1088 and w 1080, the last 8 ints of each row are ignored.
                                bitmap.setPixels(pixelArray, 0, strideInPixels, 0, 0, w, h);

                                // Copy the bitmap pixels and rewind the buffer.
                                ByteBuffer bitmapBuffer = ByteBuffer.allocate(bitmap.getRowBytes() * h);
                                // The buffer holds rowBytes times h bytes, enough for the whole
                                // bitmap in its own pixel layout.
                                bitmap.copyPixelsToBuffer(bitmapBuffer);
                                bitmapBuffer.rewind();

                                // Send the bytes to callback.
                                byte[] imageBytes = new byte[bitmapBuffer.remaining()];
                                bitmapBuffer.get(imageBytes);
                                // The bytes are in ARGB_8888 bitmap memory order, w by h, after
                                // odd sizes were rounded down to even.
                                _delegate.onBytesAvailable(imageBytes, w, h);
                            }
                        } finally {
                            // Closing returns the buffer to the reader; with only two buffers,
                            // unreleased images would leave acquireLatestImage nothing to hand
                            // out.
                            image.close();
                        }
                    }
                } catch (Exception e) {
                    _delegate.onErrorMessageLogged("Could not raise screen image.", e);
                }
            }

            // Sleep for the rest of the frame duration.
            long endTime = System.nanoTime();
            // At 30 fps the period is about 33.3 ms; if a frame took 12 ms the loop sleeps 21 ms,
            // and work longer than the period gives a sleep of 0.
            long deltaTimeMs = (endTime - startTime) / 1000000;
            try {
                double frameDuration = 1000.0 / _frameRate;
                Thread.sleep(Math.max(0, (int) (frameDuration - deltaTimeMs)));
            } catch (Exception e) {
                _delegate.onErrorMessageLogged("Native Media Projection Source Capture loop exception.", e);
            }
        }

        // Set only after the loop ends, which is what releases the wait in stop().
        _isStopped = true;
    }

    /**
     * Returns true only when the rotation differs from a previously recorded one; it then reports
     * the new size and rebuilds the reader if a virtual display exists, and otherwise just stores
     * the rotation and returns false.
     */
    public boolean setRotation(Display display) {
        int currentRotation = display.getRotation();
        if (currentRotation != _lastRotation && _lastRotation != -1) {
            _lastRotation = currentRotation;
            DisplayMetrics metricsWithVirtualKeys = new DisplayMetrics();
            display.getMetrics(metricsWithVirtualKeys);
            Point size = new Point();
            display.getSize(size);
            _delegate.onTargetSizeAvailable(size.x, size.y);

            if (_display != null) {
                if (_imageReader != null) {
                    _imageReader.close();
                    _imageReader = null;
                }
                // The reader takes the rotated size, so a 1080 by 2340 portrait screen becomes a
                // 2340 by 1080 reader.
                _imageReader = ImageReader.newInstance(size.x, size.y, PixelFormat.RGBA_8888, 2);
                _display.setSurface(_imageReader.getSurface());
            }
            return true;
        } else {
            _lastRotation = currentRotation;
            return false;
        }
    }
}
