/*
 * Computes the default display's pixel size and natural orientation, both corrected by a user
 * rotation setting read from the default shared preferences under "screen_broadcast_rotate". Each
 * method reads the display rotation and subtracts 0 to 3 quarter turns according to that setting.
 * It then wraps negative results back into 0..3. Finally it swaps width and height, or flips
 * portrait and landscape, when the adjusted rotation is sideways.
 */
package com.bellalia.samsung.scmanager.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreenTools
{
    static Logger log              = LoggerFactory.getLogger(ScreenTools.class);

        
    /**
     * Returns the real screen size as seen in the adjusted rotation, so x and y are swapped when
     * that rotation is 90 or 270 degrees.
     */
    public static Point getRealSizeEx(Context context)
    {        
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;
  
        try {
            Point realSize = new Point();
            // Calls getRealSize by reflection to get the physical size rather than the app-usable
            // area. If the method is missing or the call fails, the getMetrics values stay in use.
            Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
            widthPixels = realSize.x;
            heightPixels = realSize.y;
        } catch (Exception ignored) {
        }

        int rotation = display.getRotation();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String orientation = pref.getString("screen_broadcast_rotate", "rotate_0");

        // A setting value other than the four known ones leaves the rotation unchanged.
        if ( !orientation.equalsIgnoreCase("rotate_0") )
        {
            if ( orientation.equalsIgnoreCase("rotate_90") )
                rotation = (rotation - 1);
            else if ( orientation.equalsIgnoreCase("rotate_180") )
                rotation = (rotation - 2);
            else if ( orientation.equalsIgnoreCase("rotate_270") )
                rotation = (rotation - 3);
        }

        // Only negatives need wrapping, since the display rotation is 0..3 and at most 3 is
        // subtracted. For example, ROTATION_90 (1) with rotate_180 gives -1, which wraps to 3
        // (ROTATION_270), so the size is swapped.
        if ( rotation<0 )
            rotation = ( 4 + rotation );

        if( (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)  )
        {
            return new Point(heightPixels,widthPixels);
        } 
        else
        {
            return new Point(widthPixels,heightPixels) ;
        } 
    }
 
    /**
     * Derives the orientation the device has when unrotated from the current configuration
     * orientation and the same preference-adjusted rotation used by getRealSizeEx.
     */
    public static int getNaturalOrientation(Context context) 
    {
        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = mWindowManager.getDefaultDisplay().getRotation();
 
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String orientation = pref.getString("screen_broadcast_rotate", "rotate_0");

        if ( !orientation.equalsIgnoreCase("rotate_0") )
        {
            if ( orientation.equalsIgnoreCase("rotate_90") )
                rotation = (rotation - 1);
            else if ( orientation.equalsIgnoreCase("rotate_180") )
                rotation = (rotation - 2);
            else if ( orientation.equalsIgnoreCase("rotate_270") )
                rotation = (rotation - 3);
        }

        if ( rotation<0 )
            rotation = ( 4 + rotation );
        
        Configuration config = context.getResources().getConfiguration();
        int orientation_ = config.orientation;

        // In a sideways rotation the current orientation is the opposite of the natural one
        if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180)
        {
            // Any configuration value other than landscape, including undefined, maps to landscape
            // here.
            if (orientation_ == Configuration.ORIENTATION_LANDSCAPE)
                return Configuration.ORIENTATION_PORTRAIT;
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        return orientation_;
    }
}
