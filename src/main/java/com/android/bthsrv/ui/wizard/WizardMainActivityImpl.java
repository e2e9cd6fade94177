/*
 * Hosts the setup wizard whose pages come from MDMInfoWizardModel. On finish it saves every page
 * to preferences, clears show_wizard and starts registration through RegisterAsyncTask. It adds a
 * tags-override query parameter when the tags page asks for one. Menu handling goes through
 * ActionMenuHelper, and activity results are forwarded to every fragment.
 */
package com.android.bthsrv.ui.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.WindowCompat;
import androidx.fragment.app.Fragment;

import com.android.bthsrv.Manager;
import com.android.bthsrv.ui.ActionMenuHelper;
import com.belrorel.entities.ClientResponseMetaData;
import com.belrorel.lib.R;

import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commontools.ui.EdgeToEdgeTools;
import org.bellalia.commontools.ui.wizard.WizardMainActivityBase;
import org.bellalia.commontools.ui.wizard.model.AbstractWizardModel;
import org.bellalia.commontools.ui.wizard.model.Page;

public class WizardMainActivityImpl extends WizardMainActivityBase {
    static Logger log = LoggerFactory.getLogger(WizardMainActivityImpl.class);
    private ClientResponseMetaData clientResponseMetaDataFromRegister;


    @Override
    public AbstractWizardModel createWizardModel() {
        return new MDMInfoWizardModel(this);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use dark status bar icons when edge-to-edge is enforced
        if (EdgeToEdgeTools.isEdgeToEdgeEnforced(this)) {
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(true);
        }
        EdgeToEdgeTools.applySystemBarPadding(this);
        // Manager is initialised with the application context when the wizard opens, before any
        // registration is started.
        Manager.get().init(getApplicationContext());
        log.debug("onCreate");
    }

    @Override
    public void onFinish() {
        // Pages are saved before registration starts; a failed registration sets show_wizard back
        // to true.
        for (Page page : getmWizardModel().getCurrentPageSequence()) {
            page.saveToPreference();
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("show_wizard", false).commit();
        try {
            registerAsync(WizardMainActivityImpl.this);
        } catch (Exception e) {
            log.error("", e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        log.debug("onCreateOptionsMenu");
        return ActionMenuHelper.get().onCreateOptionsMenu(this, menu, R.menu.wizard_action_bar_menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionMenuHelper.get().onPrepareOptionsMenu(this, menu);
        final MenuItem menuItemSessionTokenFlow = menu.findItem(R.id.menu_token_session);
        if (menuItemSessionTokenFlow != null) {
            // This only ever makes the session-token item visible; when do_oem_registration is
            // false, its visibility is left unchanged.
            boolean do_oem_registration = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("do_oem_registration", false);

            if (do_oem_registration) {
                menuItemSessionTokenFlow.setVisible(true);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return ActionMenuHelper.get().onOptionsItemSelected(this, item);
    }

    public void registerAsync(final Context ctx) {
        TagsPage tagsPage = null;
        // The loop does not break, so when several TagsPage instances exist, the last one in the
        // sequence is used.
        for (Page page : getmWizardModel().getCurrentPageSequence()) {
            if (page instanceof TagsPage) {
                tagsPage = (TagsPage) page;
            }
        }
        boolean tagsOverride;
        HashMap props = null;
        if (tagsPage != null) {
            tagsOverride = tagsPage.getData().getBoolean("tags_override", false);
            // Example: with tags_override true, props becomes {"queryparams": {"tagsoverride":
            // "true"}}. Otherwise props stays null.
            if (tagsOverride) {
                props = new HashMap();
                HashMap queryParams = new HashMap();
                queryParams.put("tagsoverride", String.valueOf(tagsOverride));
                props.put("queryparams", queryParams);
            }
        }
        // No pairing code is passed here; the server flow can later prompt for one through the
        // "Error Pairing" path.
        RegisterAsyncTask.registerAsync(WizardMainActivityImpl.this,null,props);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        // Results are forwarded to each fragment so a page fragment that started an activity
        // receives its result.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
