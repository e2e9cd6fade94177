/*
 * Wizard page model for an introductory screen. It supplies a title and a LandingFragment,
 * collects no data and adds nothing to the review list. isCompleted returns true unconditionally,
 * so this page's own check never holds up navigation.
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

public class LandingPage extends Page {
    static Logger log = LoggerFactory.getLogger(LandingPage.class);
    private Context context;

    public LandingPage(ModelCallbacks callbacks, String tag, Context context) {
        super(callbacks, tag);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.landing_page_title);
    }

    @Override
    public Fragment createFragment() {
        return LandingFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }

    @Override
    public boolean isCompleted() {
        return true;
    }

    @Override
    public void saveToPreference() {
        // There is nothing page-specific to persist, so only the base Page save runs.
        super.saveToPreference();
    }
}
