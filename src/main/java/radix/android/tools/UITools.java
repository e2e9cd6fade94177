/*
 * Shows a message as a toast whose view is a padded TextView with white text on a given background
 * color. Every public helper ends in AlertToast; the error overloads first turn a string resource
 * or an exception into text.
 */
package radix.android.tools;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Colored toasts: red for errors, orange for warnings, blue for information. Call them on the UI
 * thread.
 */
public class UITools {

    /**
     * Padding is in pixels, 32 on the left and right and 20 on the top and bottom, so it does not
     * scale with screen density.
     */
    public static void AlertToast(Context context, String msg, int duration, int color) {
        TextView textView = new TextView(context);
        textView.setText(msg);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(color);
        textView.setPadding(32, 20, 32, 20);
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(textView);
        toast.show();
    }

    public static void AlertToastError(Context context, String msg) {
        AlertToast(context, msg, Toast.LENGTH_LONG, Color.RED);
    }

    public static void AlertToastError(Context context, int resId) {
        AlertToastError(context, context.getString(resId));
    }

    public static void AlertToastError(Context context, Exception e) {
        // An exception without a message falls back to toString, which then gives just its class
        // name, so the toast is never empty for it.
        AlertToastError(context, e.getMessage() != null ? e.getMessage() : e.toString());
    }

    public static void AlertToastWarn(Context context, String msg) {
        AlertToast(context, msg, Toast.LENGTH_LONG, Color.rgb(255, 140, 0));
    }

    /**
     * Info uses LENGTH_SHORT, while error and warning use LENGTH_LONG.
     */
    public static void AlertToastInfo(Context context, String msg) {
        AlertToast(context, msg, Toast.LENGTH_SHORT, Color.rgb(33, 150, 243));
    }
}
