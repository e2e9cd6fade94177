/*
 * Opens an Android camera through the camera2 API, feeds its frames to a preview texture and a YUV
 * image reader, and hands each frame to a delegate as packed planar Y, U and V bytes. start()
 * takes the camera id and target size from the delegate, computes the buffer orientation, starts a
 * handler thread and opens the device. The device callback stores the device and registers this
 * object with the preview. startCaptureSession(), once called, builds a session that targets both
 * surfaces with one repeating request. Frames arrive on the handler thread in raiseFrame, which
 * drops frames that come faster than the target rate, repacks the planes and raises the buffer.
 * stop() clears isCapturing, waits briefly for a frame in flight, then releases the session,
 * reader, device, surface and thread; the volatile flags isCapturing and isRaising are the state
 * shared between the frame thread and the caller of stop().
 */
package fm.media;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The public methods run on the caller's thread, while raiseFrame and the device and session
 * callbacks run on the looper of backgroundCameraHandler.
 */
public class NativeCamera2Source {

    /**
     * Receives every log message, frame buffer and session hook, and supplies the target size,
     * frame rate, camera id and the destination buffers for frames.
     */
    private final NativeCamera2SourceEvent delegate;
    private final CameraManager cameraManager;

    /**
     * Supplies the Context, and the view whose transform, rotation and attached source this class
     * updates.
     */
    private final NativeCameraPreview preview;

    private final Display defaultDisplay;
    /**
     * Fires on every sensor orientation change, but setRotation does work only when the display
     * rotation itself differs from lastRotation; start() enables it and stop() disables it.
     */
    private final OrientationEventListener orientationEventListener;
    /**
     * Alias for this, used inside anonymous callbacks where this would refer to the callback
     * object.
     */
    private final NativeCamera2Source me = this;

    /**
     * Holds the last Surface.ROTATION_* value seen by setRotation; -1 matches none of them, so the
     * next call always recomputes.
     */
    private int lastRotation = -1;

    /**
     * Becomes true just before openCamera and false at the start of stop(); it is volatile because
     * raiseFrame and onOpened read it on the camera thread.
     */
    private volatile boolean isCapturing = false;

    /**
     * Stays true while raiseFrame copies and raises one frame; images that arrive meanwhile are
     * acquired and closed unprocessed, and stop() polls this flag to wait for the frame.
     */
    private volatile boolean isRaising = false;

    /**
     * Set for the duration of stop(), so a nested or overlapping call clears isCapturing and then
     * returns early.
     */
    private boolean isStopping = false;

    /**
     * Holds the elapsedRealtime in milliseconds of the last frame that passed the rate check. It
     * is 0 until then, and because elapsedRealtime counts from boot, the first frame passes.
     */
    private long lastTimestamp = 0;
    /**
     * Target milliseconds between raised frames, 1000 divided by the target frame rate; 30 fps
     * gives 33.3 ms.
     */
    private float desiredFrameDuration = 0;
    public float getDesiredFrameDuration() {
        return desiredFrameDuration;
    }

    /**
     * startCaptureSession needs this to be non-null before it creates a session, and stop() clears
     * it.
     */
    private SurfaceTexture previewTexture;
    public void setPreviewTexture(SurfaceTexture previewTexture) {
        this.previewTexture = previewTexture;
    }

    /**
     * Scratch copies of the whole U and V plane buffers, used only when a chroma pixel stride is
     * not 1; they are reallocated only when the plane size changes, and stop() drops them.
     */
    private byte[] uSourceBufferData;
    private byte[] vSourceBufferData;

    /**
     * Receives YUV_420_888 frames at selectedSize, with raiseFrame as its listener.
     */
    private ImageReader videoBufferImageReader = null;
    /**
     * Assigned in onConfigured and closed in stopCamera.
     */
    private CameraCaptureSession cameraCaptureSession = null;
    /**
     * Wraps previewTexture; each startCaptureSession releases and replaces it, and stopCamera
     * releases it.
     */
    private Surface previewSurface = null;

    /**
     * Its looper runs the device callbacks, the session callbacks and raiseFrame. It is created in
     * start() and ended by stopBackgroundThread, or by onOpened when capture has already stopped.
     */
    private HandlerThread backgroundCameraThread;
    private Handler backgroundCameraHandler;

    /**
     * Checks the arguments and the CAMERA permission before storing anything, so a failed check
     * throws RuntimeException and no object results; the orientation listener is created here but
     * only enabled by start().
     */
    public NativeCamera2Source(NativeCameraPreview preview, NativeCamera2SourceEvent eventHandler) {

        if (preview == null)
            throw new RuntimeException("Preview cannot be null.");

        if (eventHandler == null)
            throw new RuntimeException("CaptureEvent cannot be null.");

        this.delegate = eventHandler;

        Context context = preview.getContext();

        if (context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            throw new RuntimeException("Video capture permission has not been granted. Please add android.permission.CAMERA to your application manifest.");

        this.preview = preview;

        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

        // transformImage and setRotation both read the rotation of this default display.
        WindowManager windowManager = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.defaultDisplay = windowManager.getDefaultDisplay();

        // setRotation reads the display rotation rather than the sensor angle, so only a change of
        // the display's quarter-turn step has any effect.
        orientationEventListener = new OrientationEventListener(context.getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                setRotation(defaultDisplay);
            }
        };
    }

    /**
     * Rotation in degrees, 0 to 359, computed by setRotation from the sensor and display rotation
     * and stamped onto each raised buffer.
     */
    private int bufferOrientation = 0;

    /**
     * Image buffer listener that raises frames of data as they come.
     *
     */
    ImageReader.OnImageAvailableListener raiseFrame = new ImageReader.OnImageAvailableListener() {
        // Runs on the thread of backgroundCameraHandler. The acquired image is closed when the try
        // block exits, whether the frame is raised, skipped or fails.
        @Override
        public void onImageAvailable(ImageReader reader) {

            // When not capturing, returns without acquiring anything, so the image stays queued in
            // the reader.
            if (!isCapturing)
                return;

            // Use try-with-resources to ensure the acquired image is closed
            try (Image image = reader.acquireLatestImage()) {
                // acquireLatestImage drops older queued images and returns null when none is
                // ready; while another frame is still being raised, the newest image is acquired
                // and closed unused.
                if (image == null || isRaising)
                    return;

                // Set before the second isCapturing check, so stop() either sees isRaising and
                // waits, or this check sees isCapturing false and bails out.
                isRaising = true;

                // Check capture state again inside the case
                if (!isCapturing) {
                    isRaising = false;
                    return;
                }

                // Frames that come sooner than 90% of desiredFrameDuration are dropped, which
                // tolerates jitter. At 30 fps (33.3 ms, threshold 30 ms), a frame 31 ms after the
                // last is kept and one 29 ms after is dropped.
                long timeInMillis = SystemClock.elapsedRealtime();
                // skip this frame if it's too soon
                if (lastTimestamp != -1 && (timeInMillis - lastTimestamp) < desiredFrameDuration * .9) {
                    isRaising = false;
                    return;
                }

                // Recorded before the copy, so spacing is measured from the last frame that passed
                // this check even if raising it fails.
                lastTimestamp = timeInMillis;

                int bufferHeight = image.getHeight();
                int bufferWidth = image.getWidth();

                // YUV_420_888 gives three planes in Y, U, V order with a Y pixel stride of 1; only
                // the chroma planes may be interleaved with a larger pixel stride.
                Image.Plane[] planes = image.getPlanes();

                Image.Plane yPlane = planes[0];
                Image.Plane uPlane = planes[1];
                Image.Plane vPlane = planes[2];

                // Prepare your ByteBuffers
                ByteBuffer yBuffer = yPlane.getBuffer();
                ByteBuffer uBuffer = uPlane.getBuffer();
                ByteBuffer vBuffer = vPlane.getBuffer();

                // Calculate buffer sizes
                int ySize = bufferWidth * bufferHeight;
                int uvSize = ySize / 4; // Each U and V plane is half the height and width of Y

                // Obtain a buffer sized for the planar data
                NativeImageBuffer imageBuffer = delegate.getBuffer(ySize, uvSize, uvSize);

                try {
                    // Get row strides and pixel strides
                    int ySrcRowStride = yPlane.getRowStride();
                    int uSrcRowStride = uPlane.getRowStride();
                    int vSrcRowStride = vPlane.getRowStride();

                    int uPixelStride = uPlane.getPixelStride();
                    int vPixelStride = vPlane.getPixelStride();

                    // Store the pixel data to the buffer for use
                    byte[] planarData = imageBuffer.getYuvBufferPlanar();

                    // Copy y values row by row
                    for (int row = 0; row < bufferHeight; ++row) {
                        // Starting each row at row times rowStride skips any padding at row ends,
                        // and only bufferWidth bytes are copied per row.
                        yBuffer.position(row * ySrcRowStride);
                        // Copy a single row of Y data
                        yBuffer.get(planarData, row * bufferWidth, bufferWidth);
                    }

                    // Copy U
                    int uLen = bufferHeight / 2;
                    // A pixel stride of 1 means the samples are contiguous within a row, so rows
                    // copy directly, as for Y.
                    if (uPixelStride == 1) {
                        for (int row = 0; row < uLen; ++row) {
                            uBuffer.position(row * uSrcRowStride);
                            // The destination starts at ySize, so U rows follow the Y block back
                            // to back.
                            uBuffer.get(planarData, ySize + row * bufferWidth / 2, bufferWidth / 2);
                        }
                    } else {
                        // if pixelStride == 2, one byte of real data with one byte padding between bytes
                        // reuse buffer if possible
                        if (uSourceBufferData == null || uSourceBufferData.length != uBuffer.remaining()) {
                            uSourceBufferData = new byte[uBuffer.remaining()];
                        }
                        // Copies the whole remaining plane into an array, so the stride walk below
                        // can index it directly instead of repositioning the buffer for each
                        // sample.
                        uBuffer.get(uSourceBufferData);

                        // Takes every uPixelStride-th byte and restarts each row at row times
                        // rowStride. With pixel stride 2 and row stride 640, row 1 reads bytes
                        // 640, 642, 644 and so on.
                        int readOffset = 0;
                        int writeOffset = ySize;
                        for (int row = 0; row < uLen; row++) {
                            for (int x = 0; x < bufferWidth / 2; x++) {
                                planarData[writeOffset++] = uSourceBufferData[readOffset];
                                readOffset += uPixelStride;
                            }
                            // Restarting from the row start discards whatever padding follows the
                            // last sample of a row.
                            readOffset = (row + 1) * uSrcRowStride;
                        }
                    }

                    // Copy V
                    int vLen = bufferHeight / 2;
                    if (vPixelStride == 1) {
                        for (int row = 0; row < vLen; ++row) {
                            vBuffer.position(row * vSrcRowStride);
                            vBuffer.get(planarData, ySize + uvSize + row * bufferWidth / 2, bufferWidth / 2);
                        }
                    } else {
                        // if pixelStride == 2, one byte of real data with one byte padding between bytes
                        // reuse buffer if possible
                        if (vSourceBufferData == null || vSourceBufferData.length != vBuffer.remaining()) {
                            vSourceBufferData = new byte[vBuffer.remaining()];
                        }

                        vBuffer.get(vSourceBufferData);

                        int readOffset = 0;
                        // The V block begins right after the Y and U blocks.
                        int writeOffset = ySize + uvSize;
                        for (int row = 0; row < vLen; row++) {
                            for (int x = 0; x < bufferWidth / 2; x++) {
                                planarData[writeOffset++] = vSourceBufferData[readOffset];
                                readOffset += vPixelStride;
                            }
                            readOffset = (row + 1) * vSrcRowStride;
                        }
                    }

                    // The row strides reported are those of the packed output rather than the
                    // source planes, since the copy above removed the padding.
                    imageBuffer.setImageWidth(image.getWidth());
                    imageBuffer.setImageHeight(image.getHeight());
                    imageBuffer.setYRowStride(bufferWidth);
                    imageBuffer.setURowStride(bufferWidth / 2);
                    imageBuffer.setVRowStride(bufferWidth / 2);

                    // Uses the orientation current at copy time, so a rotation change takes effect
                    // from the next frame.
                    imageBuffer.setBufferOrientation(bufferOrientation);

                    // Process the frame with the imageBuffer
                    delegate.raiseImageBuffer(imageBuffer);

                } catch (Exception ex) {
                    // A failure here logs and drops only this frame; the finally still frees the
                    // buffer and clears isRaising, so later frames proceed.
                    delegate.onErrorMessageLogged("Could not raise camera image.", ex);
                } finally {
                    imageBuffer.free();
                    isRaising = false;
                }
            } catch (IllegalStateException ex) {
                // this can occur when the BufferQueue is abandoned, which happens when the app is shutting down. It's not an issue.
                delegate.onDebugMessageLogged("BufferQueue abandoned, likely during app state change. Not an issue.", ex);
            } catch (Exception ex) {
                // Any other failure, including one from getBuffer, is logged as an error.
                delegate.onErrorMessageLogged("Error creating video frame.", ex);
            }
        }
    };

    /**
     * Set from the delegate in start(); setPreviewSize and setRotation query characteristics for
     * this id, so it must be set before they run.
     */
    private String cameraId = "";
    public CameraDevice getCamera() { return cameraDevice; }
    private CameraDevice cameraDevice;

    /**
     * Output sizes for SurfaceTexture and YUV_420_888, filled by setPreviewSize; start() picks
     * selectedSize only from imageSizes.
     */
    private Size[] videoSizes = null;
    private Size[] imageSizes = null;

    public String getCameraId() { return cameraId; }
    public Size[] getVideoSizes() { return videoSizes; }
    public Size[] getImageSizes() { return imageSizes; }
    public String getLabel() { return "Native Android Camera2 Source"; }

    /**
     * A non-null placeholder until start() picks a size; transformImage, getMaxImages and
     * startCaptureSession all read it.
     */
    private Size selectedSize = new Size(0,0);
    public Size getSelectedSize() { return selectedSize; }

    /**
     * When this is false, transformImage adds a horizontal flip to the preview transform.
     */
    private boolean mirrorPreview = true;
    public boolean getMirrorPreview() { return mirrorPreview; }
    public void setMirrorPreview(boolean mirrorPreview){
        this.mirrorPreview = mirrorPreview;
    }



    /**
     * Returns an empty array when there is no manager or the id list cannot be read; the exception
     * is logged without its details.
     */
    public String[] getCameraIds() {
        String[] cameraIds = new String[]{};
        if (this.cameraManager != null) {
            try {
                cameraIds = cameraManager.getCameraIdList();
            } catch (CameraAccessException ex) {
                this.delegate.onErrorMessageLogged("Error getting camera access in getInputs().");
            }
        }
        return cameraIds;
    }

    /**
     * Returns the first id, in getCameraIdList order, whose lens faces front, or an empty string
     * when none does or access fails.
     */
    public String getFrontInputId() {
        try {
            for (String cameraId: cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                    return (cameraId);
                }
            }
        }
        catch (CameraAccessException ex) {
            this.delegate.onErrorMessageLogged( "Error getting camera access in getFrontInput().");
        }
        return ("");
    }

    /**
     * Same scan as getFrontInputId, but matches a lens that faces back.
     */
    public String getBackInputId()  {
        try {
            for (String cameraId: cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                    return (cameraId);
                }
            }
        }
        catch (CameraAccessException ex) {
            this.delegate.onErrorMessageLogged("Error getting camera access in getBackInput().");
        }
        return("");
    }

    /**
     * Same scan as getFrontInputId, but matches an external lens.
     */
    public String getExternalInputId()  {
        try {
            for (String cameraId: cameraManager.getCameraIdList()) {
                CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
                if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                    return (cameraId);
                }
            }
        }
        catch (CameraAccessException ex) {
            this.delegate.onErrorMessageLogged( "Error getting camera access in getExternalInput().");
        }
        return ("");
    }


    /**
     * Builds the preview matrix for a view of width by height and posts it to the view's thread,
     * because callers may run on the camera thread.
     */
    public void transformImage(int width, int height) {
        if (null == preview || null == selectedSize) {
            return;
        }
        int rotation = defaultDisplay.getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        // Width and height are swapped because the buffer arrives in sensor orientation; a
        // selectedSize of 1280x720 gives a 720x1280 rectangle.
        RectF bufferRect = new RectF(0, 0, selectedSize.getHeight(), selectedSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Scales to cover the view by taking the larger ratio. For a 2000x1000 view and a
            // 1280x720 size, max(1000/720, 2000/1280) = max(1.39, 1.5625) = 1.5625.
            float scale = Math.max((float) height / selectedSize.getHeight(), (float) width / selectedSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this rotates by -90 or +90 degrees about
            // the view centre.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            // At 180 only a half turn is needed; at ROTATION_0 the matrix stays the identity,
            // apart from any flip.
            matrix.postRotate(180, centerX, centerY);
        }

        if (!mirrorPreview)
            matrix.postScale(-1, 1, centerX, centerY);

        // since events are raised on another thread, prepare the UI update
        preview.getCameraView().post(() -> {
            preview.getCameraView().setTransform(matrix);
        });
    }

    /**
     * Reads only the supported YUV and SurfaceTexture output sizes for cameraId; on any failure it
     * logs and leaves the previous arrays, which may still be null.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void setPreviewSize() {
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                throw new IllegalStateException("Failed to get configuration map: " + cameraId);
            }

            imageSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
            videoSizes = map.getOutputSizes(SurfaceTexture.class);
        }
        catch (Exception e) {
            this.delegate.onErrorMessageLogged("Error setting up camera2.", e);
        }
    }

    /**
     * Must run before openCamera and startCaptureSession, which post their callbacks to
     * backgroundCameraHandler.
     */
    private void startBackgroundThreads() {
        backgroundCameraThread = new HandlerThread("camera_background_thread");
        backgroundCameraThread.start();
        backgroundCameraHandler = new Handler(backgroundCameraThread.getLooper());
    }

    /**
     * Returns false and does nothing when the display rotation is unchanged since the last call.
     * Otherwise it returns true, even if the characteristics could not be read and
     * bufferOrientation kept its old value.
     */
    public boolean setRotation(Display display) {
        int rotation = display.getRotation();
        if (rotation == lastRotation)
            return false;

        lastRotation = rotation;

        int degrees = 0;
        // Maps Surface.ROTATION_* to degrees; any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A front lens adds the display degrees, while back and external lenses subtract them,
            // keeping the result within 0 to 359. Sensor 270 with display 90 gives (270+90)%360 =
            // 0 for front and (270-90+360)%360 = 180 for back.
            if (cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                bufferOrientation = (sensorOrientation + degrees) % 360;
            }
            else {
                bufferOrientation = (sensorOrientation - degrees + 360) % 360;
            }
            // Sends the same value to the preview, so the view and the raised buffers agree.
            preview.setCameraRotation(bufferOrientation);
        } catch (CameraAccessException ex) {
            this.delegate.onErrorMessageLogged("Camera access exception in Rotation.", ex);
        } catch (IllegalArgumentException ex) {
            this.delegate.onErrorMessageLogged("Illegal argument exception in Rotation.", ex);
        }

        return true;
    }

    /**
     * Closes the session, then the reader, then the device, and then releases the preview surface.
     * The first three are each guarded, so one failing close is logged at debug level without
     * stopping the rest, and each field is nulled after a successful close.
     */
    private void stopCamera() {
        try {
            if (cameraCaptureSession != null) {
                cameraCaptureSession.close();
                cameraCaptureSession = null;
            }
        } catch (Exception ex) {
            this.delegate.onDebugMessageLogged("CameraCaptureSession failed to close gracefully. Not an issue.", ex);
        }

        try {
            if (videoBufferImageReader != null) {
                videoBufferImageReader.close();
                videoBufferImageReader = null;
            }
        } catch (Exception ex) {
            this.delegate.onDebugMessageLogged("Video Image NativeImageBuffer failed to close gracefully. Not an issue.", ex);
        }

        try {
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (Exception ex) {
            this.delegate.onDebugMessageLogged("Camera device failed to close gracefully. Not an issue.", ex);
        }

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    /**
     * Drops pending messages, asks the looper to quit after its current work and waits up to 500
     * ms. The fields are cleared in the finally even on timeout or interruption, so the thread may
     * still be finishing briefly.
     */
    private void stopBackgroundThread() {
        if (backgroundCameraThread != null) {
            try {
                // First remove any pending callbacks
                if (backgroundCameraHandler != null) {
                    backgroundCameraHandler.removeCallbacksAndMessages(null);
                }
                
                backgroundCameraThread.quitSafely();
                
                // Wait for the thread to finish with a timeout
                try {
                    backgroundCameraThread.join(500); // 500ms timeout
                } catch (InterruptedException ex) {
                    this.delegate.onDebugMessageLogged("Interrupted while waiting for background thread to exit", ex);
                }
            } catch (Exception ex) {
                this.delegate.onDebugMessageLogged("Error stopping background thread", ex);
            } finally {
                backgroundCameraThread = null;
                backgroundCameraHandler = null;
            }
        }
    }

    /**
     * Asks DeviceAnalyzer for an ImageReader queue depth suited to selectedSize, forwarding its
     * log messages to the delegate, and falls back to 2 if it throws.
     */
    private int getMaxImages() {

        int maxImages = 2;
        DeviceAnalyzerEvent listener = new DeviceAnalyzerEvent() {
            @Override
            public void onDebugMessageLogged(String message) {
                delegate.onDebugMessageLogged(message, null);
            }

            @Override
            public void onInfoMessageLogged(String message) {
                delegate.onInfoMessageLogged(message);
            }

            @Override
            public void onErrorMessageLogged(String message) {
                delegate.onErrorMessageLogged(message);
            }

            @Override
            public void onErrorMessageLogged(String message, Exception ex) {
                delegate.onErrorMessageLogged(message, ex);
            }
        };

        DeviceAnalyzer analyzer = new DeviceAnalyzer(preview.getContext(), selectedSize, listener);
        try {
            maxImages = analyzer.determineOptimalCameraImageBufferSize();
        } catch (Exception ex) {
            this.delegate.onDebugMessageLogged("Error determining optimal camera buffer size, using default of 2", ex);
        }

        return maxImages;
    }

    /**
     * Rebuilds the reader at selectedSize on every call, so start() must already have chosen a
     * size and created backgroundCameraHandler. A session is created only when the device is open
     * and previewTexture is set; otherwise only the reader is replaced. Failures are logged, not
     * thrown.
     */
    public void startCaptureSession() {
        try {
            // Close any existing ImageReader before creating a new one
            if (videoBufferImageReader != null) {
                // The listener is detached before closing, so no callback reaches the reader being
                // closed.
                videoBufferImageReader.setOnImageAvailableListener(null, null);
                videoBufferImageReader.close();
                videoBufferImageReader = null;
            }
            
            // Force GC before setting up new ImageReader
            System.gc();
            
            // Get appropriate buffer size for this device
            int maxImages = getMaxImages();
            videoBufferImageReader = ImageReader.newInstance(
                selectedSize.getWidth(), 
                selectedSize.getHeight(),
                ImageFormat.YUV_420_888, 
                maxImages);
            
            // raiseFrame will run on the camera thread, not on the caller's.
            videoBufferImageReader.setOnImageAvailableListener(raiseFrame, backgroundCameraHandler);

            if (cameraDevice != null && previewTexture != null) {
                // Sets the texture's buffer to selectedSize, so preview frames have the same size
                // as reader frames.
                previewTexture.setDefaultBufferSize(selectedSize.getWidth(), selectedSize.getHeight());
                // The old surface is released before the texture is wrapped again.
                if (previewSurface != null)
                    previewSurface.release();
                Surface surface = new Surface(previewTexture);
                previewSurface = surface;

                cameraDevice.createCaptureSession(
                    Arrays.asList(
                        surface, 
                        videoBufferImageReader.getSurface()), 
                        new CameraCaptureSession.StateCallback() {
                    
                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        // The device may have been closed by stop() between the request and this
                        // callback; if so, the session is ignored.
                        if (cameraDevice == null)
                            return;

                        // The delegate sees the session before the repeating request starts.
                        NativeCamera2Source.this.delegate.onCameraCaptureSession(session);

                        cameraCaptureSession = session;
                        try {
                            CaptureRequest.Builder captureRequestBuilder =
                                cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

                            // Both surfaces receive every frame of the repeating request, so the
                            // preview and the raised frames come from one stream.
                            captureRequestBuilder.addTarget(videoBufferImageReader.getSurface());
                            captureRequestBuilder.addTarget(surface);

                            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);

                            // The delegate edits the builder last, so its settings override the
                            // auto modes above.
                            delegate.onCameraRequestBuilder(captureRequestBuilder);

                            // No capture callback is passed; frames arrive only through the reader
                            // and the preview surface.
                            session.setRepeatingRequest(captureRequestBuilder.build(), null, backgroundCameraHandler);
                        } catch (CameraAccessException ex) {
                            NativeCamera2Source.this.delegate
                                .onErrorMessageLogged("Error configuring capture session.", ex);
                        }
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        NativeCamera2Source.this.delegate
                            .onErrorMessageLogged("Error configuring the Capture Session.");
                    }
                }, backgroundCameraHandler);
            }
        } catch (CameraAccessException ex) {
            this.delegate.onErrorMessageLogged("Camera Access Exception in Create Capture Session", ex);
        } catch (Exception ex) {
            this.delegate.onErrorMessageLogged("Error creating image reader or capture session", ex);
        }
    }

    /**
     * Runs on backgroundCameraHandler's thread, as passed to openCamera.
     */
    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            // A device that opens after stop() is closed at once, and its thread is ended.
            if (!isCapturing) {
                cameraDevice.close();
                // myLooper is the background thread's looper here, since this callback runs on it.
                Looper.myLooper().quitSafely();
                return;
            }
            NativeCamera2Source.this.cameraDevice = cameraDevice;
            preview.updateSurfaceSize();
            // set this NativeCamera2Source object as the source
            preview.setCamera(me);
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            try {
                // A full stop() resets the flags, the listener and the preview link; the
                // disconnect is logged afterwards whether or not stop() threw.
                me.stop();
            } catch (Exception ex) {
                NativeCamera2Source.this.delegate.onErrorMessageLogged("Error during Camera 2 shutdown:", ex);
            }
            NativeCamera2Source.this.delegate.onErrorMessageLogged("Camera 2 device disconnected.");
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            // The error code is logged in the finally, so it is reported even when stop() fails.
            try {
                me.stop();
            } catch (Exception ex) {
                NativeCamera2Source.this.delegate.onErrorMessageLogged("Error during Camera 2 shutdown:", ex);
            }
            finally {
                NativeCamera2Source.this.delegate.onErrorMessageLogged("Camera 2 device reported error :" + error);
            }
        }
    };

    /**
     * Order matters here. cameraId is needed by setPreviewSize and setRotation, the handler thread
     * by openCamera, which posts to it, and isCapturing must be true before openCamera, or
     * onOpened would close the device at once.
     */
    public void start() throws Exception {
        // A target of 30 gives 33.3 ms; a target of 0 makes this Infinity, so every frame counts
        // as too soon.
        desiredFrameDuration = 1000f / delegate.getTargetFrameRate();
        if (orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        else {
            this.delegate.onErrorMessageLogged("Orientation event listener cannot detect orientation changes!");
        }

        this.cameraId = delegate.getInputDeviceId();

        setPreviewSize();

        // Picks the YUV size nearest the target by the summed absolute width and height
        // difference, with the first size winning ties. For a 1280x720 target, 1280x960 (delta
        // 240) beats 1024x768 (256+48 = 304).
        int minDelta = -1;
        for (Size size : getImageSizes()) {
            int delta = Math.abs(size.getWidth() - delegate.getTargetWidth())
                + Math.abs(size.getHeight() - delegate.getTargetHeight());

            if (minDelta == -1 || delta < minDelta) {
                minDelta = delta;
                selectedSize = size;
            }
        }

        if (selectedSize == null) {
            throw new Exception("No supported preview size.");
        }

        // Reset so setRotation recomputes bufferOrientation for this cameraId even when the
        // display rotation is unchanged since the previous run.
        lastRotation = -1;
        setRotation(defaultDisplay);

        startBackgroundThreads();

        // Set capturing state before opening the camera
        isCapturing = true;

        cameraManager.openCamera(this.cameraId, stateCallback, backgroundCameraHandler);
    }

    /**
     * Returns a label based on lens facing, or an empty string if the characteristics cannot be
     * read.
     */
    public String getCameraName(String inputId) {
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(inputId);
            int cameraFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
            if (cameraFacing == CameraCharacteristics.LENS_FACING_FRONT)
                return "Front-Facing Camera";
            else if (cameraFacing == CameraCharacteristics.LENS_FACING_BACK)
                return "Back-Facing Camera";
            else if (cameraFacing == CameraCharacteristics.LENS_FACING_EXTERNAL)
                return "External Camera";
            else
                return "Camera";
        } catch (CameraAccessException ex) {
            this.delegate.onErrorMessageLogged("Could not access camera", ex);
            return "";
        }
    }

    public void stop() throws Exception {
        // Set state first to prevent new frames from being processed
        isCapturing = false;

        // A call made while another stop is in progress returns here, after isCapturing has
        // already been cleared.
        if (isStopping)
            return;

        isStopping = true;
        
        //if we are in the middle of processing a frame, wait for it to finish
        int maxWaitMs = 1000; // Maximum time to wait in milliseconds
        int waitTime = 0;
        // Polls every 10 ms, for up to about one second, until raiseFrame finishes its current
        // frame.
        while (isRaising && waitTime < maxWaitMs) {
            Thread.sleep(10);
            waitTime += 10;
        }
        
        // Force terminate frame processing if it's taking too long
        if (isRaising) {
            // Set isRaising to false to allow shutdown to proceed
            isRaising = false;
            this.delegate.onDebugMessageLogged("Force-terminating frame processing due to timeout", null);
        }

        // Release byte buffers
        uSourceBufferData = null;
        vSourceBufferData = null;

        // Remove the image listener to prevent more callbacks
        if (videoBufferImageReader != null) {
            videoBufferImageReader.setOnImageAvailableListener(null, null);
        }

        preview.setCamera((NativeCamera2Source) null);

        if (orientationEventListener != null)
            orientationEventListener.disable();

        // Camera objects and the background thread are released here when a device was opened.
        // Otherwise the reader is released here, and a device that opens later is closed in
        // onOpened, which also ends the thread.
        if (cameraDevice != null) {
            stopCamera();

            // Add a delay to ensure camera resources are fully released
            // before cleaning up background thread
            try {
                Thread.sleep(200); // 200ms delay
            } catch (InterruptedException ignored) {
            }

            stopBackgroundThread();
        } else {
            stopCamera();
        }

        // With the texture cleared, the caller must set it again before a later
        // startCaptureSession can build a session.
        setPreviewTexture(null);
        // Reset last, so a later stop() runs in full.
        isStopping = false;
    }

    /**
    Holds planar YUV image data and its layout.
    */
    public static class NativeImageBuffer {
        /**
         * Stored as given, without a copy, so raiseFrame's writes through getYuvBufferPlanar land
         * in the creator's array.
         */
        byte[] yuvBufferPlanar;
        NativeImageBufferEventListener delegate;
        int yuvBufferPlanarIndex;

        public byte[] getYuvBufferPlanar()
        {
            return yuvBufferPlanar;
        }

        public int getYuvBufferPlanarIndex() { return yuvBufferPlanarIndex; }

        /**
         * Plane sizes in bytes, as requested through delegate.getBuffer; raiseFrame asks for
         * width*height, then a quarter of that for each chroma plane.
         */
        int ySize;
        int uSize;
        int vSize;

        int imageWidth;

        public int getImageWidth() { return imageWidth; }
        public void setImageWidth(int width) {
            imageWidth = width;
        }

        int imageHeight;
        public int getImageHeight() { return imageHeight; }
        public void setImageHeight(int height) {
            imageHeight = height;
        }

        /**
         * Row strides of the packed data, set by raiseFrame: the width for Y and half the width
         * for U and V.
         */
        int yRowStride;
        public int getYRowStride() { return yRowStride; }
        public void setYRowStride(int stride) {
            yRowStride = stride;
        }

        int uRowStride;
        public int getURowStride() { return uRowStride; }
        public void setURowStride(int stride) {
            uRowStride = stride;
        }

        int vRowStride;
        public int getVRowStride() { return vRowStride; }
        public void setVRowStride(int stride) {
            vRowStride = stride;
        }

        int bufferOrientation;
        public int getBufferOrientation() { return bufferOrientation; }
        public void setBufferOrientation(int orientation) {
            bufferOrientation = orientation;
        }

        public NativeImageBuffer(
            byte[] yuvBufferPlanar,
            int ySize,
            int uSize,
            int vSize,
            int yuvBufferPlanarIndex,
            NativeImageBufferEventListener delegate) {

            this.ySize = ySize;
            this.uSize = uSize;
            this.vSize = vSize;
            this.yuvBufferPlanarIndex = yuvBufferPlanarIndex;
            this.yuvBufferPlanar = yuvBufferPlanar;
            this.delegate = delegate;
        }

        /**
         * Hands the release to the listener; raiseFrame calls this in its finally for each buffer
         * it obtained, whether the raise succeeded or failed.
         */
        public void free() {
            delegate.freeBuffer();
        }

        /**
         * Returns whatever object the listener exposes for the data.
         */
        public Object getYuvDataBuffer() { return delegate.getYuvDataBuffer(); }

    }

    /**
     * Implemented by the creator of a buffer to release or expose its storage.
     */
    public interface NativeImageBufferEventListener {
        void freeBuffer();
        Object getYuvDataBuffer();
    }
}
