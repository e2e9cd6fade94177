/*
 * Wizard page model for the connection step. It holds the domain, host and optional user name that
 * its fragment collects, decides whether they are usable, lists them for review, and on save turns
 * them into server URI, group and profile name settings in ConfigManager. The user name takes part
 * in review and save only when OEMManager reports that the name is set in the wizard. The static
 * testHost is the host check that isCompleted relies on.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.android.bthsrv.ConfigManager;
import com.belrorel.lib.R;

import java.net.URI;
import java.util.ArrayList;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.wizard.model.ModelCallbacks;
import org.bellalia.commontools.ui.wizard.model.Page;
import org.bellalia.commontools.ui.wizard.model.ReviewItem;

public class DomainInfoPage extends Page {
    public static final String DOMAIN_DATA_KEY = "domain";
    public static final String HOST_DATA_KEY = "host";
    public static final String USERNAME_DATA_KEY = "username";

    static Logger log = LoggerFactory.getLogger(DomainInfoPage.class);

    private Context context;
    private DomainInfoFragment domainInfoFragment;

    public DomainInfoPage(ModelCallbacks callbacks, String tag, Context context) {
        super(callbacks, tag);
        this.context = context;
    }

    @Override
    public String getTitle() {
        return context.getString(R.string.connection_info);
    }

    @Override
    public Fragment createFragment() {
        // Keeps the most recently created fragment in a field as well as returning it.
        return domainInfoFragment = DomainInfoFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        // The device ID comes from ConfigManager rather than from page data, so the user sees it
        // but does not enter it here.
        dest.add(new ReviewItem(context.getString(R.string.device_id), ConfigManager.get().getID(), getKey(), -1));
        dest.add(new ReviewItem(context.getString(R.string.selected_domain), mData.getString(DOMAIN_DATA_KEY), getKey(), -1));
        dest.add(new ReviewItem(context.getString(R.string.selected_host), mData.getString(HOST_DATA_KEY), getKey(), -1));
        if (OEMManager.get().isSetNameInWizard(context)) {
            dest.add(new ReviewItem(context.getString(R.string.selected_name), mData.getString(USERNAME_DATA_KEY), getKey(), -1));
        }
    }

    @Override
    public boolean onNextClicked() {
        return true;
    }

    @Override
    public boolean isCompleted() {
        String host = mData.getString(HOST_DATA_KEY);
        String domain = mData.getString(DOMAIN_DATA_KEY);
        String userName = mData.getString(USERNAME_DATA_KEY);

        // Bundle.getBoolean returns false when the flag was never stored, so only an explicit true
        // blocks completion.
        Boolean div_id_ready = mData.getBoolean("domain_not_ready");
        if (div_id_ready) {
            return false;
        }

        if (!testHost(host)) {
            return false;
        }

        if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(host)) {
            return false;
        }

        return true;
    }

    @Override
    public void saveToPreference() {
        super.saveToPreference();
        String host = mData.getString(HOST_DATA_KEY);
        String domain = mData.getString(DOMAIN_DATA_KEY);
        String userName = mData.getString(USERNAME_DATA_KEY);
        String uri = host + "/rest/";

        // The group is the domain trimmed and lower-cased, with null becoming empty; for example,
        // "  Sales " becomes "sales".
        String group = StringUtils.lowerCase(StringUtils.trimToEmpty(domain));

        // Both server URI slots receive the same value.
        ConfigManager.get().putString("server_uri_A", uri);
        ConfigManager.get().putString("server_uri_B", uri);
        ConfigManager.get().putString("group", group);
        if (OEMManager.get().isSetNameInWizard(context)) {
            ConfigManager.get().putString("profile_name", userName);
        }
    }

    public static boolean testHost(String host) {
        // Any exception, including the NullPointerException that new URI throws for a null host,
        // ends in false instead of propagating.
        try {
            URI serverUri = null;
            try {
                serverUri = new URI(host);
            } catch (Exception e2) {
                // ignore
            }

            if (serverUri == null) {
                return false;
            }

            String mqttHost = serverUri.getHost();

            return mqttHost != null;
        } catch (Exception e) {
            return false;
        }
    }
}
