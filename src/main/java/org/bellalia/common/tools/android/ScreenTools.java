package org.bellalia.common.tools.android;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenTools {
    static Logger log = LoggerFactory.getLogger(ScreenTools.class);

    public static Point getRealSizeEx(Context context) {
        return com.bellalia.samsung.scmanager.tools.ScreenTools.getRealSizeEx(context);
    }

    /**
     * With useDisplayManager the panel's own mode resolution (natural orientation, not scaled for the UI) is used,
     * swapped when the "screen_broadcast_rotate" preference turns it sideways, as getRealSizeEx(Context) does.
     */
    public static Point getRealSizeEx(Context context, boolean useDisplayManager) {
        if (!useDisplayManager)
            return getRealSizeEx(context);
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        Display.Mode mode = dm.getDisplay(Display.DEFAULT_DISPLAY).getMode();
        String orientation = PreferenceManager.getDefaultSharedPreferences(context).getString("screen_broadcast_rotate", "rotate_0");
        if (orientation.equalsIgnoreCase("rotate_90") || orientation.equalsIgnoreCase("rotate_270"))
            return new Point(mode.getPhysicalHeight(), mode.getPhysicalWidth());
        return new Point(mode.getPhysicalWidth(), mode.getPhysicalHeight());
    }

    /** The full display size (system bars included) in the current orientation. */
    public static Point getCurrentRealSizeEx(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        wm.getDefaultDisplay().getRealSize(realSize);
        return realSize;
    }

    public static int getNaturalOrientation(Context context) {
        return com.bellalia.samsung.scmanager.tools.ScreenTools.getNaturalOrientation(context);
    }
}
