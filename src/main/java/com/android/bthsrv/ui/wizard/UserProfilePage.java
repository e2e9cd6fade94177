/*
 * Wizard page for connection info: it supplies its fragment and localized title, adds nothing to
 * the review list, always reports completion and saves only what the base Page saves.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.belrorel.lib.R;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.ReviewItem;

public class UserProfilePage extends Page {
    static Logger log = LoggerFactory.getLogger(UserProfilePage.class);

    private Context context;

    public UserProfilePage(final ModelCallbacks callbacks, final String title, final Context context) {
        super(callbacks, title);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.connection_info);
    }

    @Override
    public Fragment createFragment() {
        return UserProfileFragment.create(getKey());
    }

    /**
     * Adds no review items, so the review screen lists nothing for this page.
     */
    @Override
    public void getReviewItems(final ArrayList<ReviewItem> dest) {
    }

    /**
     * Always true, so the wizard can move past this page without any input.
     */
    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public void saveToPreference() {
        super.saveToPreference();
    }


}
