/*
 * A grid layout manager that sets its column count by dividing a fraction of the screen width by
 * the wanted column width. The width is computed once in the constructor. The span count is
 * recomputed at the next layout pass after the column width changes.
 */
package com.bellalia.mdmlauncher.ui;

import android.content.Context;
import android.graphics.Insets;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int columnWidth;
    private boolean columnWidthChanged = true;

    private int layoutWidth;


    public AutoFitGridLayoutManager(Context context, int columnWidth, int n, int m) {
        super(context, 1);


        // The integer division runs before the multiplication. For example, 1080 / 3 * 2 = 720.
        layoutWidth = getScreenWidth(context) / n * m;

        setColumnWidth(columnWidth);
    }


    private void setColumnWidth(int newColumnWidth) {
        // Ignores zero, negative and unchanged widths, so the span count is recomputed only for a
        // real change.
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            columnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (columnWidthChanged && columnWidth > 0) {

            int totalSpace = layoutWidth;
            // For example, 720 / 200 gives 3 columns. The minimum is 1 when the column is wider
            // than the space.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);

            columnWidthChanged = false;
        }
        super.onLayoutChildren(recycler, state);
    }

    private int getScreenWidth(Context context) {
        // On API 30 and up, uses the current window width minus the system bar insets on the left
        // and right. Older releases use the default display's pixel width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics metrics = context.getSystemService(WindowManager.class).getCurrentWindowMetrics();
            Insets insets = metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
            return metrics.getBounds().width() - insets.left - insets.right;
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }
}
