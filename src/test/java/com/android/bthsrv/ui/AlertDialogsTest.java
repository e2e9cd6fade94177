package com.android.bthsrv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.bthsrv.Manager;
import com.android.bthsrv.services.RemoteSettingsCommandHandler;
import com.belrorel.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The kiosk's compliance (778) and app-not-allowed (779) dialogs open in TransparentAlertActivity
 * from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertDialogsTest {

    @Test
    public void complianceAndAppNotAllowedDialogsOpen() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        Application app = RuntimeEnvironment.getApplication();
        // the agent's own screen is in front
        shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent(app.getPackageName(),
                System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

        RemoteSettingsCommandHandler.get().showComplianceDialog(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        assertEquals(app.getString(R.string.failed_to_meet_compliance), title(open(app)));

        RemoteSettingsCommandHandler.get().showAppNotAllowedDialog("Atlas", "com.example.atlas");
        AlertDialog dialog = open(app);
        assertEquals(app.getString(R.string.app_not_allowed_in_kiosk_title), title(dialog));
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Atlas"));
    }

    static AlertDialog open(Application app) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no alert screen started", intent);
        assertNotNull("alert screen not in the manifest", app.getPackageManager().resolveActivity(intent, 0));
        Robolectric.buildActivity(TransparentAlertActivity.class, intent).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
