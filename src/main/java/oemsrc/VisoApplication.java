package oemsrc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.android.bthsrv.AntiTheftService;
import com.android.bthsrv.Manager;
import com.android.bthsrv.ui.EnrollActivity;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.IPolicyApp;
import com.belrorel.mdm.BuildConfig;

import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.IAFWHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Application: starts the Manager and the long-running AntiTheftService, names the screen
 * that follows registration, and keeps the policy the kiosk launcher applies.
 */
public class VisoApplication extends Application implements IPolicyApp {
    static Logger log = LoggerFactory.getLogger(VisoApplication.class);
    public Policy currentPolicy;
    private final AFWHelper afwHelper = new AFWHelper();

    @Override
    public void onCreate() {
        super.onCreate();
        DeviceAdminTools.iafwHelper = afwHelper;
        Manager.get().init(this);
        try {
            startService(new Intent(this, AntiTheftService.class));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public Class<? extends Activity> getMainActivityClass() {
        return EnrollActivity.class;
    }

    public IAFWHelper getAfwHelper() {
        return afwHelper;
    }

    public boolean isPlayApp() {
        return BuildConfig.PlayVersion;
    }

    @Override
    public void onKioskLaunched() {
        log.debug("kiosk launched");
    }

    @Override
    public void updatePolicy(Policy policy) {
        currentPolicy = policy;
    }
}
