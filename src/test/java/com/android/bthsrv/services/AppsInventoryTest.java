/*
 * Runs one full-sync check by hand on a device marked as enrolled and expects the installed-apps
 * report posted to the server to mention a known package name.
 */
package com.android.bthsrv.services;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.MdmServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On an enrolled device the full-sync tick reports the installed apps to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppsInventoryTest {

    @Test
    public void fullSyncTickReportsInstalledApps() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        ConfigManager.get().putBoolean("show_wizard", false); // enrolled: data collection consented

        // Called directly, so the test does not wait for a timer tick.
        Manager.get().handleLastUpdateDataSyncEventCheck(true);

        MdmServerStub.Request apps = StubServerApplication.server.await("POST", "/device2/updatedata/updateinstalledappsdata", 30000);
        assertNotNull("no installed-apps report", apps);
        // The check is a substring match on the raw body, so it passes wherever the package name
        // appears in it.
        assertTrue(apps.body.contains("com.belrorel.mdm"));
    }
}
