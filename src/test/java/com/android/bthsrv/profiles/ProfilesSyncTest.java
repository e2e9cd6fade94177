package com.android.bthsrv.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.MdmServerStub;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The "dosync2" push makes the agent post its sync2 state and apply what the answer carries.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilesSyncTest {
    MdmServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
    }

    @Test
    public void syncPushPostsStateAndAppliesThePrefsItGets() throws Exception {
        // the start's own full sync goes first
        assertNotNull(server.await("POST", "/device2/sync2", 20000));
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("kiosk_title", "Atrium");
        server.queueSyncPrefs(prefs);
        server.clearRequests();

        Manager.get().onGCMMessage("dosync2");

        MdmServerStub.Request sync = server.await("POST", "/device2/sync2", 20000);
        assertNotNull("no sync2 post", sync);
        assertEquals(ConfigManager.get().getVersionInt(), sync.json().get("agentVersion").asInt());
        for (int i = 0; i < 200 && !"Atrium".equals(ConfigManager.get().getString("kiosk_title", "")); i++)
            Thread.sleep(50);
        assertEquals("Atrium", ConfigManager.get().getString("kiosk_title", ""));
    }

    @Test
    public void syncedProfileWithoutConditionRunsItsItemAndBecomesActive() throws Exception {
        assertNotNull(server.await("POST", "/device2/sync2", 20000));
        File ran = File.createTempFile("profile", ".ran");
        assertTrue(ran.delete());
        // no profileCondition: the entity drops null fields
        server.queueSyncProfile(Map.of("id", "np1", "version", 1, "profileSubItems", List.of(Map.of("id", "s1",
                "repoItem", Map.of("@class", "com.belrorel.entities.RemoteExecItem", "repositoryItemId", "r1",
                        "command", "touch", "args", List.of(ran.getPath()))))));

        Manager.get().onGCMMessage("dosync2");

        for (int i = 0; i < 400 && !ran.exists(); i++)
            Thread.sleep(50);
        assertTrue("the profile's item did not run", ran.exists());
        ran.delete();
        assertEquals("np1_1", PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext)
                .getString("current_profile_version_and_id", ""));
    }
}
