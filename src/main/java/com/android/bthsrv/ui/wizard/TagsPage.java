/*
 * Wizard page for device tags. Its fragment edits a string array stored under "tags" in the page
 * data, the review screen shows that array comma-joined, and saving writes it as a string set
 * through ConfigManager.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.belrorel.lib.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.ReviewItem;

public class TagsPage extends Page {

    private Context context;
    public final static String TAGS_DATA_KEY = "tags";

    public TagsPage(final ModelCallbacks callbacks, final String title, final Context context) {
        super(callbacks, title);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.tags);
    }

    @Override
    public Fragment createFragment() {
        return TagsFragment.create(getKey());
    }

    @Override
    public void getReviewItems(final ArrayList<ReviewItem> dest) {
        // With no tags stored, StringUtils.join returns null, so the review item carries null
        // text.
        final String[] tags = mData.getStringArray(TAGS_DATA_KEY);
        final String tagsString = StringUtils.join(tags, ", ");
        dest.add(new ReviewItem(getTitle(), tagsString, getKey(), -1));
    }

    @Override
    public void saveToPreference() {
        super.saveToPreference();
        final String[] tagsArray = mData.getStringArray(TAGS_DATA_KEY);
        Set<String> tagsSet;
        // No tags becomes an empty set, so saving always overwrites earlier tags; duplicates
        // collapse, so ["a","b","a"] saves {"a","b"}.
        if (tagsArray == null) {
            tagsSet = new HashSet<>();
        } else {
            tagsSet = new HashSet<String>(Arrays.asList(tagsArray));
        }
        ConfigManager.get().putStringSet(Manager.get().appContext, "tags", tagsSet);
    }

    /**
     * Always complete, so this page never blocks moving forward.
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

}
