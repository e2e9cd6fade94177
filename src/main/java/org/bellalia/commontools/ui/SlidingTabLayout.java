/*
 * Builds a horizontally scrolling row of text tabs from a ViewPager's adapter and draws a bar
 * under the current tab. setViewPager clears the strip, registers a page-change listener on the
 * pager and fills the strip with one tab per page. While the pager scrolls, the listener passes
 * the page index and fraction to the inner TabStrip, which redraws the bar between two tabs. The
 * same listener scrolls the row so the tab stays near the left edge. onPageSelected moves the
 * selected state between tab views, and a colorizer, when set, picks the bar colour for each
 * position.
 */
package org.bellalia.commontools.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs over a ViewPager, one per page titled with the adapter's page title, with an
 * indicator under the current tab that follows the pager while it scrolls. Clicking a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip tabStrip;
    private ViewPager viewPager;
    private boolean distributeEvenly;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Fill-viewport stretches the strip to the scroll view's width, so evenly distributed tabs
        // fill the row when they would be narrower.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        tabStrip.colorizer = tabColorizer;
        tabStrip.invalidate();
    }

    /**
     * The pager must already have its adapter, because populateTabStrip reads it without a check.
     * distributeEvenly only affects tabs built here, so set it first.
     */
    public void setViewPager(ViewPager viewPager) {
        tabStrip.removeAllViews();
        this.viewPager = viewPager;
        if (viewPager == null)
            return;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Tabs are built once from the adapter's count, so a page index with no tab is
                // ignored.
                if (position >= tabStrip.getChildCount())
                    return;
                tabStrip.onViewPagerPageChanged(position, positionOffset);
                View tab = tabStrip.getChildAt(position);
                // The scroll follows the drag. With positionOffset 0.5 and a tab 200 px wide, the
                // row scrolls 100 px past that tab's left edge.
                scrollToTab(position, (int) (positionOffset * tab.getWidth()));
            }

            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < tabStrip.getChildCount(); i++)
                    tabStrip.getChildAt(i).setSelected(i == position);
            }
        });
        populateTabStrip();
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        int padding = dp(16);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, dp(12), padding, dp(12));
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            tab.setBackgroundResource(outValue.resourceId);
            // A width of 0 with weight 1 gives every tab an equal share of the strip's width.
            if (distributeEvenly)
                tab.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            tab.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tab);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Brings the current tab into view when the layout is attached, because no scroll event
        // has arrived yet.
        if (viewPager != null)
            scrollToTab(viewPager.getCurrentItem(), 0);
    }

    /** Keeps the selected tab (plus the scroll offset within it) a little in from the left edge. */
    private void scrollToTab(int index, int offset) {
        if (index < 0 || index >= tabStrip.getChildCount())
            return;
        int x = tabStrip.getChildAt(index).getLeft() + offset;
        // Only the first tab at rest sits flush left. Any other position keeps a 24 dp margin. At
        // density 2, a tab at left 300 with no offset scrolls to 300 - 48 = 252.
        if (index > 0 || offset > 0)
            x -= dp(24);
        scrollTo(x, 0);
    }

    private int dp(int value) {
        // The cast truncates: 16 dp at density 1.5 gives 24 px, and 3 dp at 1.33 gives 3 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private static class TabStrip extends LinearLayout {
        private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
        private final Paint paint = new Paint();
        private final int thickness;
        TabColorizer colorizer;
        private int selectedPosition;
        private float selectionOffset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default, so without this the indicator would never be
            // painted.
            setWillNotDraw(false);
            thickness = (int) (3 * getResources().getDisplayMetrics().density);
        }

        /**
         * Stores the state that onDraw reads. invalidate schedules the redraw on each scroll step.
         */
        void onViewPagerPageChanged(int position, float positionOffset) {
            selectedPosition = position;
            selectionOffset = positionOffset;
            invalidate();
        }

        private int indicatorColor(int position) {
            return colorizer != null ? colorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Skips drawing before the tabs exist, or when the pager reports a page past the last
            // tab.
            if (getChildCount() == 0 || selectedPosition >= getChildCount())
                return;
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = indicatorColor(selectedPosition);
            // Blending only happens while moving toward a following tab. On the last tab the bar
            // stays on it.
            if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Linear interpolation between the two tabs. With offset 0.25, current left 0 and
                // next left 200, the bar's left edge is 50.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
                // The colour moves toward the next tab's colour by the same fraction as the bar's
                // position.
                color = ColorUtils.blendARGB(color, indicatorColor(selectedPosition + 1), selectionOffset);
            }
            paint.setColor(color);
            // The bar covers the bottom thickness pixels of the strip, about 3 dp.
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
