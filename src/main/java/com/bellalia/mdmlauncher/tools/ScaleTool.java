/*
 * Turns a base size into pixels or a text size for the chosen DisplaySize. It multiplies by that
 * size's scale and, in the variants that take one, by a policy factor. Callers map the policy's
 * integer through DisplaySize.fromInt and then call one helper per view.
 */
package com.bellalia.mdmlauncher.tools;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Sizes of the kiosk icons, cells and labels by the policy display size (0 small, 1 medium,
 * 2 large). The Context variants take dp/sp sizes and an optional policy factor; the others take
 * raw pixels.
 */
public class ScaleTool {

    public enum DisplaySize {
        SMALL(1.0f), MEDIUM(1.25f), LARGE(1.5f);

        public final float scale;

        DisplaySize(float scale) {
            this.scale = scale;
        }

        /** Values outside 0..2 count as small. */
        public static DisplaySize fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : SMALL;
        }
    }

    /**
     * For example, 48 dp at density 2.0 is 96 px, and times 1.25 for MEDIUM that gives 120. The
     * int cast drops any fraction.
     */
    public static int getScaleWidthByDisplaySize(Context context, DisplaySize displaySize, int baseSizeDp) {
        return (int) (dpToPx(context, baseSizeDp) * displaySize.scale);
    }

    public static int getScaleWidthByDisplaySize(DisplaySize displaySize, float baseSizePx) {
        return (int) (baseSizePx * displaySize.scale);
    }

    public static void scaleTextViewByDisplaySize(TextView textView, DisplaySize displaySize, float sizeSp, Float factor) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp * displaySize.scale * factorOrOne(factor));
    }

    /**
     * TextView.setTextSize(float) reads its value as sp, so this variant also scales a size in sp.
     */
    public static void scaleTextViewByDisplaySize(TextView textView, DisplaySize displaySize, float size) {
        textView.setTextSize(size * displaySize.scale);
    }

    public static void scaleImageViewByDisplaySize(ImageView imageView, DisplaySize displaySize, float sizeDp, Context context, Float factor) {
        setSize(imageView, (int) (dpToPx(context, sizeDp) * displaySize.scale * factorOrOne(factor)));
    }

    public static void scaleImageViewByDisplaySize(ImageView imageView, DisplaySize displaySize, float sizePx) {
        setSize(imageView, (int) (sizePx * displaySize.scale));
    }

    /**
     * The view must already have layout params, for example from being inflated into a parent, or
     * the null params throw. Setting them again makes the view lay out at the new square size.
     */
    private static void setSize(ImageView imageView, int size) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = size;
        params.height = size;
        imageView.setLayoutParams(params);
    }

    private static float factorOrOne(Float factor) {
        // A null, zero or negative factor counts as 1, so an unset policy factor leaves the size
        // as it would be without one.
        return factor != null && factor > 0 ? factor : 1f;
    }

    private static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
