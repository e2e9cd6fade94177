package org.bellalia.commontools.ui.wizard.model;

/**
 * One line of a wizard summary: a title and the value shown for it, the key of the page it comes
 * from, and a weight for ordering.
 */
public class ReviewItem {
    private final String mTitle;
    private final String mDisplayValue;
    private final String mPageKey;
    private final int mWeight;

    public ReviewItem(String title, String displayValue, String pageKey, int weight) {
        mTitle = title;
        mDisplayValue = displayValue;
        mPageKey = pageKey;
        mWeight = weight;
    }
}
