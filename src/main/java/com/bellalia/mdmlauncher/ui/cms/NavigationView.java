/*
 * Shows a horizontal bar of three image buttons (back, home, forward) inflated from a layout and
 * passes each click to a single optional listener. Hosts call showNavigationTemporarily to make
 * the bar visible and start a five-second timer on the main thread that sets it GONE. stop or
 * close cancels that timer and sets a flag the timer checks before hiding. Appearance is adjusted
 * afterwards through icon scaling, button background color and button visibility. Position is set
 * by writing gravity and margins into the view's FrameLayout layout parameters.
 */
package com.bellalia.mdmlauncher.ui.cms;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.material.imageview.ShapeableImageView;
import com.bellalia.mdmlauncher.R;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NavigationView extends LinearLayout {
    static Logger log = LoggerFactory.getLogger(NavigationView.class);
    
    /**
     * Factors applied to each decoded icon's pixel width and height. For example, a 48x48 bitmap
     * becomes 72x72 at large, 60x60 at medium and 36x36 at small.
     */
    private static final float LARGE_SCALE = 1.5f;
    private static final float MEDIUM_SCALE = 1.25f;
    private static final float SMALL_SCALE = 0.75f;

    /**
     * Holds one listener at a time: a later setOnNavigationListener call replaces it, and null
     * makes all three buttons do nothing.
     */
    private NavigationListener navigationListener;

    public interface NavigationListener {
        void onBackClicked();
        void onHomeClicked();
        void onForwardClicked();
    }
    private ShapeableImageView back, homePage, forward;

    /**
     * Starts true and is cleared only by showNavigationTemporarily; hideRunnable checks it when it
     * runs and hides the bar only while it is false.
     */
    private boolean stopHide = true;
    /**
     * Bound to the main looper, so the delayed hide runs on the UI thread, where setVisibility has
     * to be called.
     */
    private final Handler hideHandler = new Handler(Looper.getMainLooper());
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (!stopHide) {
                    setVisibility(GONE);
                    log.debug("Hiding navigation view after 5 seconds");
                }
                else {
                    log.debug("ignore hiding navigation view as stopHide is true");
                }
            }
            catch (Exception e) {
                log.error("Error hiding parent view", e);
            }
        }
    };

    public NavigationView(Context context) {
        super(context);
        init(context);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public NavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Removes any pending hide and sets the flag. The bar keeps whatever visibility it has now;
     * this does not hide it.
     */
    public void stop() {
        try {
            stopHide = true;
            hideHandler.removeCallbacks(hideRunnable);
            log.debug("Stopping navigation view");
        }
        catch (Exception e) {
            log.error("Error stopping navigation view", e);
        }
    }

    /**
     * Only stops the timer; the view is neither hidden nor removed from its parent.
     */
    public void close() {
        stop();
        log.debug("Closing navigation view");
    }

    public void setOnNavigationListener(NavigationListener listener) {
        this.navigationListener = listener;
    }

    /**
     * Removing the pending runnable before posting restarts the countdown. Repeated calls keep the
     * bar up until 5000 ms after the last call instead of queuing several hides.
     */
    public void showNavigationTemporarily() {
        try {
            stopHide = false;
            setVisibility(VISIBLE);
            hideHandler.removeCallbacks(hideRunnable);
            hideHandler.postDelayed(hideRunnable, 5000);
            log.debug("Showing navigation view temporarily");
        }
        catch (Exception e) {
            log.error("Error showing parent view temporarily", e);
        }
    }

    private void init(Context context) {
        try {
            setOrientation(HORIZONTAL);
            // With attachToRoot true, the inflated children are added to this LinearLayout and the
            // returned root is this view, so the lookups below search its children.
            View rootView = LayoutInflater.from(context).inflate(R.layout.navigation_view, this, true);
            back = rootView.findViewById(R.id.back);
            // Each click handler reads the listener field at click time, so a listener set after
            // construction still receives clicks.
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigationListener != null)
                        navigationListener.onBackClicked();
                }
            });
            homePage = rootView.findViewById(R.id.home_page);
            homePage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigationListener != null)
                        navigationListener.onHomeClicked();
                }
            });
            forward = rootView.findViewById(R.id.forward);
            forward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigationListener != null)
                        navigationListener.onForwardClicked();
                }
            });
        }
        catch (Exception e) {
            log.error("Error initializing navigation view", e);
        }
    }

    /**
     * Each branch decodes the three icons from resources again before scaling, so repeated calls
     * do not compound the scaling. A null or empty size, or any value other than small, medium or
     * large (case-insensitive), changes nothing.
     */
    public void scaleButtonsBySize(String size) {
        if (StringUtils.isEmpty(size))
            return;
        try {
            log.debug("Scaling navigation bar by size: "+size);
            if (StringUtils.equalsIgnoreCase(size, "small")) {
                back.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_back_nav), SMALL_SCALE));
                homePage.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home_nav), SMALL_SCALE));
                forward.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_forward_nav), SMALL_SCALE));
            }
            else if (StringUtils.equalsIgnoreCase(size, "medium")) {
                back.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_back_nav), MEDIUM_SCALE));
                homePage.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home_nav), MEDIUM_SCALE));
                forward.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_forward_nav), MEDIUM_SCALE));
            }
            else if (StringUtils.equalsIgnoreCase(size, "large")) {
                back.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_back_nav), LARGE_SCALE));
                homePage.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.home_nav), LARGE_SCALE));
                forward.setImageBitmap(scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.arrow_forward_nav), LARGE_SCALE));
            }
        }
        catch (Exception e) {
            log.error("Error scaling navigation buttons", e);
        }
    }

    public void setButtonsBackgroundColor(int color) {
        try {
            back.setBackgroundColor(color);
            homePage.setBackgroundColor(color);
            forward.setBackgroundColor(color);
        }
        catch (Exception e) {
            log.error("Error setting background color", e);
        }
    }

    /**
     * Margins are passed in the order top, bottom, left, right, in pixels. For example, TopRight
     * gives gravity END|TOP, top margin 15, bottom 0, left 0 and right 25. Center positions use
     * only the vertical margin.
     */
    public void setNavigationBarPos(NavigationBarPosition pos) {
        if (pos == null)
            return;
        log.debug("Setting navigation bar position: "+pos);
        if (pos == NavigationBarPosition.TopLeft)
            setNavigationPos(Gravity.START | Gravity.TOP, 15, 0, 25, 0);
        else if (pos == NavigationBarPosition.TopRight)
            setNavigationPos(Gravity.END | Gravity.TOP, 15, 0, 0, 25);
        else if (pos == NavigationBarPosition.TopCenter)
            setNavigationPos(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 15, 0, 0, 0);
        else if (pos == NavigationBarPosition.BottomLeft)
            setNavigationPos(Gravity.START | Gravity.BOTTOM, 0, 15, 25, 0);
        else if (pos == NavigationBarPosition.BottomRight)
            setNavigationPos(Gravity.END | Gravity.BOTTOM, 0, 15, 0, 25);
        else if (pos == NavigationBarPosition.BottomCenter)
            setNavigationPos(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 15, 0, 0);
    }

    public enum NavigationBarPosition {
        BottomLeft, BottomRight, BottomCenter, TopLeft, TopRight, TopCenter,
    }

    /**
     * A null list shows all three buttons. A non-null list shows only the exact names it contains,
     * so an empty list hides all three and "Back" in another case does not match.
     */
    public void setVisibilityButtons(List<String> showButtons) {
        try {
            boolean showBack = true;
            boolean showHome = true;
            boolean showForward = true;
            if (showButtons != null) {
                showBack = showButtons.contains("back");
                showHome = showButtons.contains("home");
                showForward = showButtons.contains("forward");
            }

            back.setVisibility(showBack ? VISIBLE : GONE);
            homePage.setVisibility(showHome ? VISIBLE : GONE);
            forward.setVisibility(showForward ? VISIBLE : GONE);
        }
        catch (Exception e) {
            log.error("Error setting button visibility", e);
        }
    }

    /**
     * Returns null for a null bitmap or a non-positive factor. The int cast truncates, so 50 px at
     * 1.25 gives 62 px; filtering is enabled for smoother scaling.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, float scaleFactor) {
        if (bitmap == null || scaleFactor <= 0)
            return null;
        int width = (int) (bitmap.getWidth() * scaleFactor);
        int height = (int) (bitmap.getHeight() * scaleFactor);
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Takes its arguments as gravity, top, bottom, left, right. The cast expects
     * FrameLayout.LayoutParams; any other params type, or none, throws, which is caught and
     * logged, and the position stays unchanged.
     */
    private void setNavigationPos(int gravity, int top, int bottom, int left, int right) {
        try {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.gravity = gravity;
            params.topMargin = top;
            params.leftMargin = left;
            params.rightMargin = right;
            params.bottomMargin = bottom;
            // Setting the params again requests a new layout, so the changed gravity and margins
            // take effect.
            setLayoutParams(params);
        }
        catch (Exception e) {
            log.error("Error setting navigation position", e);
        }
    }

}
