/*
 * Keeps the device password in line with the compliance subcategory of the active policy, and
 * polls on the main thread until that is met. handleComplianceChange pushes the quality and
 * minimum length to the device admin, then starts checkRunnable, which reschedules itself every
 * CHECK_INTERVAL_MS. Each check stores its result in the "compliance_lockdown" flag of
 * ConfigManager, the state shared between runs. init must run before any other call, since it
 * supplies the context and the handler.
 */
package com.bellalia.mdmlauncher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryCompliance;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;

/**
 * Enforces the password rules of the policy's compliance subcategory ("passwordQuality", a
 * DevicePolicyManager PASSWORD_QUALITY value, and "passwordMinimumLength"). While the device
 * password is not sufficient, "compliance_lockdown" is set (apps are not re-enabled) and the
 * compliance dialog is shown once; the check repeats every minute.
 */
public class PolicyComplianceHandler {
    static Logger log = LoggerFactory.getLogger(PolicyComplianceHandler.class);

    private static final long CHECK_INTERVAL_MS = 60000L;

    private Context appContext;
    private Handler handler;
    private int requiredQuality;

    public static PolicyComplianceHandler get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final PolicyComplianceHandler INSTANCE = new PolicyComplianceHandler();
    }

    public void init(Context context) {
        appContext = context;
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Stopping first means a new policy never leaves a second loop running. It also clears the
     * lockdown flag, so a device that still falls short sees the dialog again on the first check.
     * A missing subcategory, details map or quality key leaves checking off, and a value that is
     * not an integer throws NumberFormatException to the caller.
     */
    public void handleComplianceChange(Policy policy) {
        stopComplianceCheck();
        PolicySubCatagoryCompliance compliance = (PolicySubCatagoryCompliance) policy.getSubCatagory("PolicySubCatagoryCompliance");
        if (compliance == null || compliance.getComplianceDetails() == null)
            return;
        Map details = compliance.getComplianceDetails();
        if (details.get("passwordQuality") == null)
            return;
        requiredQuality = Integer.parseInt(details.get("passwordQuality").toString());
        DeviceAdminTools.setPasswordQuality(appContext, requiredQuality);
        if (details.get("passwordMinimumLength") != null)
            DeviceAdminTools.setPasswordMinimumLength(appContext, Integer.parseInt(details.get("passwordMinimumLength").toString()));
        handler.post(checkRunnable);
    }

    public void stopComplianceCheck() {
        handler.removeCallbacks(checkRunnable);
        ConfigManager.get().putBoolean(appContext, "compliance_lockdown", false);
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean compliant = DeviceAdminTools.isActivePasswordSufficient(appContext);
                boolean wasLocked = ConfigManager.get().getBoolean(appContext, "compliance_lockdown", false);
                // wasLocked holds the previous run's result, so the two together describe a
                // transition. False to true shows the dialog, true to false refreshes the
                // packages, and no change does nothing.
                ConfigManager.get().putBoolean(appContext, "compliance_lockdown", !compliant);
                if (!compliant && !wasLocked && LauncherManager.get().policyRemoteSettingsBundleAdapter != null) {
                    LauncherManager.get().policyRemoteSettingsBundleAdapter.showComplianceDialog(requiredQuality);
                } else if (compliant && wasLocked) {
                    // Back in compliance: the packages allowed by the policy are enabled again.
                    LauncherManager.get().refreshPackagesSerachCollection("compliance restored");
                }
            } catch (Exception e) {
                log.error("", e);
            }
            // The reschedule sits outside the try, so an exception in one check does not end the
            // loop; only removeCallbacks in stopComplianceCheck stops it.
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };
}
