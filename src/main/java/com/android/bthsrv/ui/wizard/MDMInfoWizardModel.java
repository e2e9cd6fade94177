/*
 * Builds the ordered page list for the setup wizard. The connection info, tags and password pages
 * come first and are always included. A device-admin consent page follows only when the
 * application reports isPlayApp. The app-usage consent page comes last unless the
 * "show_consent_form_in_wizard" setting is false. Every page is marked required and tagged with
 * its class's simple name, which becomes the key its fragment later uses to look it up.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;

import java.util.ArrayList;
import java.util.List;

import oemsrc.VisoApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.wizard.model.AbstractWizardModel;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.PageList;

public class MDMInfoWizardModel extends AbstractWizardModel {
    static Logger log = LoggerFactory.getLogger(MDMInfoWizardModel.class);

    public MDMInfoWizardModel(Context context) {
        super(context);
    }

    @Override
    protected PageList onNewRootPageList() {
        ConfigManager.get().getBoolean("show_wizard", true);
        // This setting defaults to true, so the consent page is included when the setting was
        // never stored.
        final boolean showConsent = ConfigManager.get().getBoolean("show_consent_form_in_wizard", true);
        ConfigManager.get().getBoolean("show_landing_page", false);
        ConfigManager.get().getBoolean("afwSynchronousAuthLaunch", false);

        List<Page> list = new ArrayList<>();
        list.add(new DomainInfoPage(this, DomainInfoPage.class.getSimpleName(), mContext).setRequired(true));
        list.add(new TagsPage(this, TagsPage.class.getSimpleName(), mContext).setRequired(true));
        list.add(new PasswordInfoPage(this, PasswordInfoPage.class.getSimpleName(), mContext).setRequired(true));


        // Casts the application context to VisoApplication, so the running Application must be of
        // that type or this throws ClassCastException.
        if (((VisoApplication) Manager.get().appContext.getApplicationContext()).isPlayApp()) {
            list.add(new DeviceAdminConsentPage(this, DeviceAdminConsentPage.class.getSimpleName(), mContext).setRequired(true));
        }

        if (showConsent) {
            list.add(new AppUsageConsentPage(this, AppUsageConsentPage.class.getSimpleName(), mContext).setRequired(true));
        }

        // List order is the order in which the pages appear in the wizard.
        return new PageList(list.toArray(new Page[0]));
    }
}
