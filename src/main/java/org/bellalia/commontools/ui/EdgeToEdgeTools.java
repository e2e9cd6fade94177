package org.bellalia.commontools.ui;

import android.app.Activity;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * From Android 15 on, apps targeting API 35 are drawn edge-to-edge: the system bars lie over the window.
 * These helpers give the affected views room for the bars; where edge-to-edge is not enforced they do nothing.
 */
public class EdgeToEdgeTools {

    public static boolean isEdgeToEdgeEnforced(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                || activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.VANILLA_ICE_CREAM)
            return false;
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowOptOutEdgeToEdgeEnforcement});
        boolean optOut = a.getBoolean(0, false);
        a.recycle();
        return !optOut;
    }

    /** Pads the activity content by the system bar (and cutout) insets on every side. */
    public static void applySystemBarPadding(Activity activity) {
        if (!isEdgeToEdgeEnforced(activity))
            return;
        applyInsetsPadding(activity.findViewById(android.R.id.content), true);
    }

    /** For a list below the action bar: the action bar takes the top, the list is padded at the sides and bottom. */
    public static void applyActionBarListInsets(Activity activity, View list) {
        if (!isEdgeToEdgeEnforced(activity))
            return;
        if (list instanceof ViewGroup)
            ((ViewGroup) list).setClipToPadding(false);
        applyInsetsPadding(list, false);
    }

    /** Paints the status bar area with the theme's colorPrimaryDark, as the status bar itself is transparent. */
    public static void applyStatusBarScrim(Activity activity) {
        if (!isEdgeToEdgeEnforced(activity))
            return;
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
        View scrim = new View(activity);
        scrim.setBackgroundColor(typedValue.data);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(scrim,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, Gravity.TOP));
        ViewCompat.setOnApplyWindowInsetsListener(scrim, (v, insets) -> {
            v.getLayoutParams().height = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.requestLayout();
            return insets;
        });
    }

    private static void applyInsetsPadding(View view, boolean top) {
        final int left = view.getPaddingLeft(), right = view.getPaddingRight();
        final int paddingTop = view.getPaddingTop(), bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            v.setPadding(left + bars.left, paddingTop + (top ? bars.top : 0), right + bars.right, bottom + bars.bottom);
            return insets;
        });
        ViewCompat.requestApplyInsets(view);
    }
}
