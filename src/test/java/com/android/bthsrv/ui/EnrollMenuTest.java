package com.android.bthsrv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.lib.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The enrollment screen's options menu (settings button) and the screens it and the manifest open.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollMenuTest {

    @Test
    public void menuShowsSendLogsWhichWritesTheLogFile() throws Exception {
        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        activity.findViewById(R.id.settingsButton).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        MenuItem sendLogs = menu.findItem(R.id.send_logs);
        assertTrue(sendLogs.isVisible());
        assertFalse(menu.findItem(R.id.menu_remove_device_owner).isVisible());

        activity.onOptionsItemSelected(sendLogs);
        File dir = new File(activity.getCacheDir(), "tmp/logs/logs");
        for (int i = 0; i < 200 && (dir.list() == null || dir.list().length == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(dir.list()[0].matches("USCLOG_\\d+\\.dat"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }
}
