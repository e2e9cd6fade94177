/*
 * Wizard page model for the data-collection consent step. Its data bundle carries one boolean
 * under "data_collect_consent": the constructor seeds it from ConfigManager,
 * AppUsageConsentFragment updates it, and saveToPreference writes it back to ConfigManager. The
 * page counts as completed only while that boolean is true.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.ConfigManager;
import com.belrorel.lib.R;

import java.util.ArrayList;

import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.ReviewItem;

public class AppUsageConsentPage extends Page {
    public static final String ACCEPT_DATA_KEY = "data_collect_consent";

    private Context context;

    public AppUsageConsentPage(ModelCallbacks callbacks, String tag, Context context) {
        super(callbacks, tag);

        // Reads the same ConfigManager key that saveToPreference writes, so a previously given
        // consent is pre-filled.
        boolean showConsent = ConfigManager.get().getBoolean("data_collect_consent", false);
        getData().putBoolean(AppUsageConsentPage.ACCEPT_DATA_KEY, showConsent);
        this.context=context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.disclaimer_title);
    }

    @Override
    public Fragment createFragment() {
        return AppUsageConsentFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }

    @Override
    public boolean isCompleted() {
        // A missing key reads as false, so the page stays incomplete until the box is ticked.
        return mData.getBoolean(ACCEPT_DATA_KEY, false);
    }

    @Override
    public void saveToPreference() {
        super.saveToPreference();
        // Stores the current value even when it is false, so unticking the box clears a consent
        // saved earlier.
        boolean acceptData = mData.getBoolean(ACCEPT_DATA_KEY, false);
        ConfigManager.get().putBoolean("data_collect_consent", acceptData);
    }


}
