package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.belrorel.stubserver.MdmServerStub;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.bellalia.common.tools.android.NetworkTools;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a registration hands on: the device's tags through later syncs; and the device id that
 * prefer_mac_as_id asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    MdmServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
    }

    @Test
    public void deviceKeepsItsRegisteredTagsAfterSync2() throws Exception {
        assertNotNull(server.await("POST", "/device2/sync2", 20000)); // the start's own sync
        Set<String> tags = new HashSet<>(Arrays.asList("lab", "floor2"));
        ConfigManager.get().putStringSet(Manager.get().appContext, "tags", tags);
        ConfigManager.get().putBoolean("show_wizard", false); // as the enrollment screens set before registering
        RestClient.get().register(false, true);
        assertEquals(tags, new HashSet<>(server.getTags(ConfigManager.get().getID())));

        server.clearRequests();
        long lastSync = ConfigManager.get().getLong("last_sync2", 0);
        Manager.get().onGCMMessage("dosync2");
        assertNotNull(server.await("POST", "/device2/sync2", 20000));
        for (int i = 0; i < 200 && ConfigManager.get().getLong("last_sync2", 0) == lastSync; i++)
            Thread.sleep(50);
        Thread.sleep(200);
        assertEquals(tags, ConfigManager.get().getStringSet(Manager.get().appContext, "tags", new HashSet<>()));
    }

    @Test
    public void unregisteredErrorReplyToRegisterIsNotRegisteredAgainFromInside() throws Exception {
        assertNotNull(server.await("POST", "/device2/sync2", 20000)); // the start's own sync
        ConfigManager.get().putBoolean("show_wizard", false);
        int registrations = server.requests("POST", "/register1").size();
        server.queueReply("/register1", 500, "unregistered");
        RestClient.get().register(false, true);
        assertEquals(registrations + 1, server.requests("POST", "/register1").size());
    }

    @Test
    public void preferMacAsIdMakesTheMacTheNewId() throws Exception {
        Context context = Manager.get().appContext;
        String mac = NetworkTools.get().tryGetMac(context);
        ConfigManager.get().putBoolean("prefer_mac_as_id", true);
        ConfigManager.get().clearId();
        String id = ConfigManager.get().getID();
        if (mac != null)
            assertEquals(mac.replace(":", "").toUpperCase(), id);
        else
            assertTrue(id.length() > 0);
    }
}
