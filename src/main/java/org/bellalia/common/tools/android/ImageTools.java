package org.bellalia.common.tools.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Turns drawables into bitmaps and decodes images from files or URLs at reduced size. Decoding
 * takes two passes: the first reads only the bounds, calculateInSampleSize picks a power-of-two
 * sample size from them, and the second decodes the pixels.
 */
public class ImageTools {
    static Logger log = LoggerFactory.getLogger(ImageTools.class);

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap, not a copy.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // A drawable with no intrinsic size reports -1, for example a ColorDrawable; such a
        // drawable gets a 1x1 bitmap, because createBitmap rejects sizes below 1.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The drawable is scaled to fill the whole canvas before it is drawn.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** Decodes the image file subsampled to about reqWidth x reqHeight. */
    public static Drawable createDrawableImageFromPath(Resources res, String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return new BitmapDrawable(res, BitmapFactory.decodeFile(path, options));
    }

    /** Downloads the image and decodes it subsampled to about reqWidth x reqHeight. */
    public static Bitmap loadBitmapFromUrl(Context context, String url, int reqWidth, int reqHeight) throws IOException {
        byte[] data;
        try (InputStream in = new URL(url).openStream()) {
            // The whole response is read into memory because the data is decoded twice, and a
            // network stream can be read only once.
            data = IOUtils.toByteArray(in);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // When the bounds pass could not read the image, outWidth is -1, the loop never runs, and
        // the result stays 1.
        int inSampleSize = 1;
        // Doubles while another halving would still leave both sides at least the requested size.
        // For example, 4000x3000 with a request of 1000x1000: 2000 and 1500 both pass, so the size
        // becomes 2; next, 1000 passes but 750 fails, so the result is 2.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }
}
