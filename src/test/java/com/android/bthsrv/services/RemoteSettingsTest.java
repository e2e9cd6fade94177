package com.android.bthsrv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.UscDeviceAdminReceiver;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandRemoteSettings;
import com.belrorel.entities.remotesettings.RemoteSettingsBundle;
import com.belrorel.entities.remotesettings.RemoteSettingsItemMisc;
import com.belrorel.entities.remotesettings.RemoteSettingsItemUserManager;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A remote-settings command that needs device owner (user restrictions, time zone, global proxy) runs once the
 * agent became owner after its start and the host reported the change.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {

    @Test
    public void userRestrictionAppliesAfterTheAgentBecameDeviceOwner() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(UscDeviceAdminReceiver.getComponentName(app));
        // the host reports the change as it does after dpm set-device-owner
        app.sendBroadcast(new Intent(DevicePolicyManager.ACTION_DEVICE_OWNER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        MdmServerStub server = StubServerApplication.server;
        RemoteSettingsItemUserManager item = new RemoteSettingsItemUserManager();
        HashMap<String, Object> restrictions = new HashMap<>();
        restrictions.put(UserManager.DISALLOW_SMS, true);
        item.setRestrictionsMap(restrictions);
        RemoteSettingsBundle bundle = new RemoteSettingsBundle();
        RemoteSettingsItemMisc misc = new RemoteSettingsItemMisc();
        misc.getSettingsMap().put("set_time_zone", "Asia/Tokyo");
        misc.getSettingsMap().put("device_owner_settings", new HashMap<>(Map.of("setGlobalProxy", Map.of("host", "proxy.school.test", "port", 3128))));
        bundle.setRemoteSettingsItems(List.of(item, misc));
        CommandRemoteSettings settings = new CommandRemoteSettings();
        settings.setRemoteSettingsBundles(List.of(bundle));
        Command command = new Command(settings);
        command.setId("rs1");
        server.queueCommand("rs1", command);

        Manager.get().onGCMMessage("command:{\"commandid\":\"rs1\",\"devicecommandid\":\"rs1\"}");

        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/rs1", 20000);
        assertNotNull("no status came back", status);
        assertEquals(status.body, "EXECUTED", status.json().get("status").asText());
        assertTrue(app.getSystemService(UserManager.class).hasUserRestriction(UserManager.DISALLOW_SMS));
        assertEquals("Asia/Tokyo", shadowOf(app.getSystemService(DevicePolicyManager.class)).getTimeZone());
    }
}
