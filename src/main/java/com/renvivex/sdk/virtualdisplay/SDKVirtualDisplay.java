/*
 * Takes a screenshot through a remote virtual-display service. The service is looked up by name
 * and wrapped as an interface. An ImageReader sized to the default display's real size supplies
 * the surface that the virtual display renders into. screenShot fixes the call order: create the
 * reader, create the display with the SDK token, capture a frame, retry while the sampled pixels
 * look transparent or pure black, then close the reader and release the display. One eagerly
 * created instance serves all callers and holds no state.
 */
package com.renvivex.sdk.virtualdisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.Image;
import android.media.ImageReader;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.renvivex.sdk.OpenSDK;
import com.renvivex.sdk.internal.utils.SDKServiceManager;

import java.nio.ByteBuffer;

public class SDKVirtualDisplay {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static SDKVirtualDisplay sInstance = new SDKVirtualDisplay();

    private SDKVirtualDisplay() {

    }

    public static SDKVirtualDisplay getInstance() {
        return sInstance;
    }

    public String createVirtualDisplay(Surface surface, int width, int height) {
        IVirtualDisplayService virtualDisplayService = getVirtualDisplayService();
        if (virtualDisplayService == null) {
            return null;
        }

        try {
            // The SDK token is passed with each request; a remote failure is logged and the method
            // returns null.
            return virtualDisplayService.createVirtualDisplay(OpenSDK.getInstance().getToken(),surface, width, height);
        } catch (RemoteException e) {
            Log.e("SDKVirtualDisplay", "createVirtualDisplay failed", e);
        }
        return null;
    }

    /**
     * If the service cannot be found, this does nothing; a remote failure is only logged.
     */
    public void releaseVirtualDisplay(String displayToken) {
        IVirtualDisplayService virtualDisplayService = getVirtualDisplayService();
        if (virtualDisplayService == null) {
            return;
        }

        try {
            virtualDisplayService.releaseVirtualDisplay(displayToken);
        } catch (RemoteException e) {
            Log.e("SDKVirtualDisplay", "createVirtualDisplay failed", e);
        }
    }


    private IVirtualDisplayService getVirtualDisplayService() {
        // A null binder makes both public service calls return null or do nothing instead of
        // throwing.
        IBinder binder = SDKServiceManager.i().getService("virtual_display");
        if (binder != null) {
            return IVirtualDisplayService.Stub.asInterface(binder);
        }
        return null;
    }


    /**
     * Samples every tenth pixel, going down each sampled column before moving right, and the first
     * decisive pixel wins. For example, if (0,0) is fully transparent (value 0), this returns
     * false even when later pixels are colored. A black (0,0) followed by a red (0,10) returns
     * true. It returns false only when every sampled pixel is opaque black.
     */
    private boolean checkBitmap(Bitmap bitmap) {
        for (int x = 0; x < bitmap.getWidth(); x += 10) {
            for (int y = 0; y < bitmap.getHeight(); y += 10) {
                int pixel = bitmap.getPixel(x, y);
                if (pixel == 0) {
                    Log.d("SDKVirtualDisplay", "checkBitmap failed, bitmap is Translucent");
                    return false;
                } else if (pixel != Color.BLACK) {
                    return true;
                }
            }
        }
        Log.d("SDKVirtualDisplay", "checkBitmap failed, bitmap is total black");
        return false;
    }


    public Bitmap screenShot(Context context) {
        ImageReader imageReader = createImageReader(context);
        if (imageReader == null) {
            return null;
        }
        // A null token reaches releaseVirtualDisplay unchanged.
        String displayToken = createVirtualDisplay(imageReader.getSurface(), imageReader.getWidth(), imageReader.getHeight());
        Bitmap bitmap = captureImage(imageReader);
        int count = 0;
        //截图透明或纯黑时多截几次
        while (bitmap != null && !checkBitmap(bitmap) && count < 3) {
            // There are at most three retries, so four captures in all. Each capture waits at
            // least 250 ms, and a null capture ends the loop.
            bitmap = captureImage(imageReader);
            count++;
            Log.d("SDKVirtualDisplay", "try read bitmap " + count);
        }
        imageReader.close();
        releaseVirtualDisplay(displayToken);
        return bitmap;
    }

    private ImageReader createImageReader(Context context) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        // RGBA_8888 stores 4 bytes per pixel in the same byte order that an ARGB_8888 bitmap reads
        // in copyPixelsFromBuffer. A buffer of two images lets acquireLatestImage discard older
        // frames.
        return ImageReader.newInstance(point.x, point.y, PixelFormat.RGBA_8888, 2);
    }

    private Bitmap captureImage(ImageReader imageReader) {
        Bitmap bitmap;
        Image image = null;
        int count = 0;
        // A sleep comes before each poll, so giving up after ten tries takes about 2.5 seconds. An
        // interrupt restores the flag and stops polling early.
        while (image == null && count < 10) {
            count++;
            try {
                Thread.sleep(250);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            image = imageReader.acquireLatestImage();
        }
        if (image == null) {
            return null;
        }
        try {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Rows may be padded past the visible width. Example: width 1080, pixelStride 4,
            // rowStride 4352 gives padding 32 bytes. That is 8 extra pixels, so the buffer is read
            // into a 1088-wide bitmap and then cropped to the display width.
            int rowPadding = rowStride - pixelStride * imageReader.getWidth();

            bitmap = Bitmap.createBitmap(imageReader.getWidth() + rowPadding / pixelStride, imageReader.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            return Bitmap.createBitmap(bitmap, 0, 0, imageReader.getWidth(), imageReader.getHeight());
        } catch (Exception e) {
            Log.d("SDKVirtualDisplay", "captureImage error", e);
            return null;
        } finally {
            // Closing the image on every path returns its buffer to the reader so later acquires
            // can succeed.
            image.close();
        }
    }
}
