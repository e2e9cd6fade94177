package org.bellalia.common.tools.android;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapTools {
    static Logger log = LoggerFactory.getLogger(BitmapTools.class);

    /** The icon as a bitmap, or null when it cannot be drawn. */
    public static Bitmap applicationIconToBitmap(Drawable icon) {
        try {
            return ImageTools.drawableToBitmap(icon);
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }
}
