/*
 * Wizard page model for the device-admin consent step. It holds one boolean under
 * DEVICE_ADMIN_DATA_KEY, which DeviceAdminConsentFragment sets from its checkbox. The page is
 * completed only while that boolean is true. Saving runs only the base Page behaviour, so this
 * class writes nothing to ConfigManager.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.belrorel.lib.R;

import java.util.ArrayList;

import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.ReviewItem;

public class DeviceAdminConsentPage extends Page {
    public static final String DEVICE_ADMIN_DATA_KEY = "DEVICE_ADMIN_DATA_KEY";

    private Context context;

    public DeviceAdminConsentPage(ModelCallbacks callbacks, String tag, Context context) {
        super(callbacks, tag);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.device_admin_disclaimer_title);
    }

    @Override
    public Fragment createFragment() {
        return DeviceAdminConsentFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
    }

    @Override
    public boolean isCompleted() {
        // A missing key reads as false, so the page stays incomplete until the fragment has stored
        // true.
        return mData.getBoolean(DEVICE_ADMIN_DATA_KEY, false);
    }

    @Override
    public void saveToPreference() {
        super.saveToPreference();
    }


}
