package com.android.bthsrv.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.profiles.ProfilesManager;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.entities.commands.Trigger;
import com.belrorel.entities.commands.TriggerGeo;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Geo-triggered commands: entering the fence runs the command, leaving it with a stop action does
 * not run it again; a sync2 answer's tags, profile removals and trigger diff drive their jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersSyncTest {
    MdmServerStub server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        app = (Application) Manager.get().appContext; // the agent's context, kept from the first start
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @Test
    public void geoExitWithStopActionDoesNotRunTheCommandAgain() throws Exception {
        locateAt(32.0, 34.8);
        pushGeoCommand("geo1");
        for (int i = 0; i < 400 && !"inside".equals(ConfigManager.get().getString("geo_zone", "")); i++)
            Thread.sleep(50);
        assertEquals("entering the fence did not run the command", "inside", ConfigManager.get().getString("geo_zone", ""));
        ConfigManager.get().putString("geo_zone", "");

        locateAt(32.5, 34.8);
        GeoFencingManager.get().gpsTrackerTick(app);

        assertEquals("EXITED", CommonTriggerManager.get().getTriggerMetaDataByID("geo1").triggerMoreData1);
        assertEquals("", ConfigManager.get().getString("geo_zone", ""));
    }

    @Test
    public void sync2TagsRemovalsAndTriggerDiffDriveTheirJobs() throws Exception {
        locateAt(10.0, 10.0);
        pushGeoCommand("geo2");
        for (int i = 0; i < 400 && !CommonTriggerManager.get().isTriggerDataExistById("geo2"); i++)
            Thread.sleep(50);
        server.queueSyncProfile(Map.of("id", "p1", "version", 1));
        sync();
        waitFor(() -> ProfilesManager.get().getCurrentProfiles().stream().anyMatch(p -> "p1".equals(p.getId())));

        server.queueSyncField("tags", List.of("lab", "floor2"));
        server.queueSyncField("toRemoveProfiles", List.of(Map.of("id", "p1", "version", 1)));
        server.queueSyncField("triggersSync", Map.of("toStop", List.of("geo2")));
        sync();

        waitFor(() -> "COMMAND_STATE_STOPPED".equals(CommonTriggerManager.get().getTriggerMetaDataByID("geo2").getTriggerState()));
        assertTrue(ConfigManager.get().getStringSet("tags", null).contains("floor2"));
        assertFalse(ProfilesManager.get().getCurrentProfiles().stream().anyMatch(p -> "p1".equals(p.getId())));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    void sync() throws Exception {
        server.clearRequests();
        Manager.get().onGCMMessage("dosync2");
        assertNotNull(server.await("POST", "/device2/sync2", 20000));
    }

    void pushGeoCommand(String id) {
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("geo_zone", "inside");
        sendPref.setPrefsMap(prefs);
        Command command = new Command(sendPref);
        command.setId(id);
        command.setState("COMMAND_STATE_ACTIVE");
        Trigger trigger = new Trigger();
        trigger.setTriggerData(new TriggerGeo("ACTION_START", "ACTION_STOP", 32.0, 34.8, 500));
        command.setTrigger(trigger);
        server.queueCommand(id, command);
        Manager.get().onGCMMessage("command:{\"commandid\":\"" + id + "\",\"devicecommandid\":\"" + id + "\"}");
    }

    void locateAt(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
