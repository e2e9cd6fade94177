package fm.media;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * Periodically rasterizes a View into an ARGB_8888 bitmap and sends its bytes to the delegate at
 * the delegate's frame rate.
 */
public class NativeViewSource {

    private final NativeViewSourceEvent delegate;
    private Bitmap image;
    private Canvas canvas;
    private volatile boolean isCapturing =
            false; // Use volatile to prevent to reordering of reads and writes.
    private volatile boolean isStopped = true;

    private View _view;

    public NativeViewSource(
            View view,
            NativeViewSourceEvent delegate) {
        _view = view;
        this.delegate = delegate;
    }

    /**
     * Only ARGB_8888, 4 bytes per pixel, is accepted. Row bytes times height also covers any row
     * padding.
     */
    private static byte[] bitmapToBytes(Bitmap bitmap) {
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (!bitmapConfig.equals(Bitmap.Config.ARGB_8888)) {
            // only this format supported for now
            throw new RuntimeException("Bitmap config must be ARGB_8888.");
        }

        int bitmapHeight = bitmap.getHeight();
        ByteBuffer buf = ByteBuffer.allocate(bitmap.getRowBytes() * bitmapHeight);
        bitmap.copyPixelsToBuffer(buf);
        buf.rewind();
        byte[] imageBytes = new byte[buf.remaining()];
        buf.get(imageBytes);

        return imageBytes;
    }

    public View getView() {
        return _view;
    }

    public void setView(View newView) {
        _view = newView;
    }

    /**
     * Get text label for the {@link NativeViewSource}.
     */
    public String getLabel() {
        return "Native Android View Source";
    }

    
    /**
     * isStopped is cleared before the thread starts so that an immediate stop() waits for it.
     */
    public void start() {
        // Start capture loop.
        isCapturing = true;
        isStopped = false;
        new Thread(this::captureLoop).start();
    }

    /**
     * Stop the {@link #NativeViewSource}.
     */
    public void stop() throws Exception {
        // Only waits for the loop to exit; the bitmap and canvas are kept for reuse on restart.
        isCapturing = false;

        while (!isStopped) {
            Thread.sleep(10);
        }
    }

    private void captureLoop() {
        while (isCapturing) {
            View v = _view;   // Local variables are thread safe.
            int w = delegate.getWidth();
            int h = delegate.getHeight();
            long startTime = System.nanoTime();
            if (w > 0 && h > 0) {
                try {
                    // Call setDrawingCacheEnabled() and buildDrawingCache() on the main thread
                    NativeUtility.dispatchToMainThread(() -> {
                        v.setDrawingCacheEnabled(true);
                        v.buildDrawingCache();
                    }, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                while (w % 2 != 0) w--; // Width should be multiples of 2.
                while (h % 2 != 0) h--; // Height should be multiples of 2.

                try {
                    // Create a new bitmap if missing or resized.
                    if (image == null || image.getWidth() != w || image.getHeight() != h) {
                        image = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(image);
                    }

                    // Rasterize the view and send bytes.
                    NativeUtility.dispatchToMainThread(() -> {
                        v.draw(canvas);
                    }, true);
                    delegate.onBytesAvailable(bitmapToBytes(image), image.getWidth(), image.getHeight());

                } catch (Exception e) {
                    delegate.onErrorMessageLogged("Could not raise screen image.", e);
                }
            }

            // Sleep for the rest of the frame duration.
            long endTime = System.nanoTime();
            long deltaTimeMs = (endTime - startTime) / 1000000;
            try {
                // The frame rate is read each loop, so a change applies from the next frame.
                double frameDuration = 1000.0 / delegate.getFrameRate();
                Thread.sleep(Math.max(0, (int) (frameDuration - deltaTimeMs)));
            } catch (Exception e) {
                delegate.onErrorMessageLogged("Native View Source Capture loop exception.", e);
            }

        }

        isStopped = true;
    }

}
