package com.android.bthsrv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageStatsManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

/**
 * The daily full sync of the pending-tasks tick: it runs after its interval when the server's
 * default prefs hold numbers, a sync2 that drops a profile makes the next tick run it, and it
 * uploads the usage of the apps used in the window.
 */
@RunWith(RobolectricTestRunner.class)
public class FullSyncTest {
    MdmServerStub server;
    Manager manager;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        manager = Manager.get();
        StubServerApplication.awaitFirstPendingTasksPass();
        ConfigManager.get().putBoolean("show_wizard", false); // enrolled: data collection consented
    }

    @Test
    public void fullSyncPostsSync2AfterItsIntervalWithNumericDefaultPrefs() throws Exception {
        HashMap<String, Object> defPrefs = new HashMap<>();
        defPrefs.put("full_data_update_sync_interval", 1000); // JSON numbers: they arrive as Integer
        defPrefs.put("full_sync_interval", 86400000);
        server.setDefPrefs(defPrefs);
        manager.configManagerCommon.putBoolean("def_prefs_pending", true);
        manager.configManagerCommon.putString("last_full_sync_tick_time", Long.toString(System.currentTimeMillis() - 2000));
        server.clearRequests();

        manager.checkPendingTasks();

        assertEquals(1000L, manager.configManagerCommon.getLong("full_data_update_sync_interval", 0));
        assertNotNull("no full sync after its interval", server.await("POST", "/device2/sync2", 20000));
    }

    @Test
    public void sync2DroppingAnOldProfileMakesTheNextTickRunTheFullSync() throws Exception {
        manager.configManagerCommon.putString("last_full_sync_tick_time", Long.toString(System.currentTimeMillis()));
        server.queueSyncProfile(Map.of("id", "old1", "version", 1, "remoteExecItemsList", List.of()));
        manager.onGCMMessage("dosync2");
        for (int i = 0; i < 400 && !"0".equals(manager.configManagerCommon.getString("last_full_sync_tick_time", "")); i++)
            Thread.sleep(50);
        server.clearRequests();

        manager.checkPendingTasks();

        assertNotNull("no full sync after the profile was dropped", server.await("POST", "/device2/sync2", 20000));
    }

    @Test
    public void fullSyncUploadsTheUsageOfAppsUsedInTheWindow() throws Exception {
        UsageStatsManager usm = RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class);
        long now = System.currentTimeMillis();
        usage(usm, "com.example.atlas", now - 3600000L);
        usage(usm, "com.example.bolt", now - 7200000L);
        usage(usm, "com.example.old", now - 10 * 86400000L);

        manager.handleLastUpdateDataSyncEventCheck(true);

        MdmServerStub.Request sent = server.await("POST", "/device2/updatedata/deviceappusage/" + ConfigManager.get().getID(), 30000);
        assertNotNull("no app usage upload", sent);
        assertTrue(sent.body.contains("com.example.atlas"));
        assertTrue(sent.body.contains("com.example.bolt"));
        assertFalse(sent.body.contains("com.example.old"));
    }

    static void usage(UsageStatsManager usm, String packageName, long used) {
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(used - 600000L).setLastTimeStamp(used)
                .setLastTimeUsed(used).setTotalTimeInForeground(300000L).build());
    }
}
