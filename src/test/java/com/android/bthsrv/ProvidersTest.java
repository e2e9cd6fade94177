package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import com.android.bthsrv.ui.EnrollActivity;
import com.bellalia.scmanager.SCManagerHelper;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandHide;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;

import org.bellalia.common.tools.android.JsonTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The agent's content providers and the launcher entry: the provider's command call answers the
 * agent's own signature and refuses others; the shell-only test provider answers the shell and,
 * as no app may set the media-projection app-op its permission step needs, refuses its tests on
 * this host; CommandHide hides the launcher entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    MdmServerStub server;
    ShadowPackageManager pm;
    String own;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        own = RuntimeEnvironment.getApplication().getPackageName();
        pm.getInternalMutablePackageInfo(own).signatures = new Signature[]{new Signature("0a0b0c")};
    }

    @Test
    public void commandCallRunsForOwnSignatureAndIsRefusedToOthers() throws Exception {
        PackageInfo foreign = new PackageInfo();
        foreign.packageName = "com.example.other";
        foreign.signatures = new Signature[]{new Signature("0d0e0f")};
        pm.installPackage(foreign);
        Robolectric.setupContentProvider(VisoContentProvider.class, "com.belrorel.contentprovider");
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("kiosk_title", "Foyer");
        sendPref.setPrefsMap(prefs);
        Bundle extras = new Bundle();
        extras.putString("commandData", JsonTools.get().ObjToString(sendPref));
        Uri uri = Uri.parse("content://com.belrorel.contentprovider");

        pm.setPackagesForUid(Binder.getCallingUid(), "com.example.other");
        assertNull(RuntimeEnvironment.getApplication().getContentResolver().call(uri, "command", null, extras));
        assertNotEquals("Foyer", ConfigManager.get().getString("kiosk_title", ""));

        pm.setPackagesForUid(Binder.getCallingUid(), own);
        assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().call(uri, "command", null, extras));
        assertEquals("Foyer", ConfigManager.get().getString("kiosk_title", ""));
    }

    @Test
    public void shellContentCallReachesTheTestProvider() throws Exception {
        for (String name : new String[]{"com.bellalia.scmanager", "com.example.player"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            pm.installPackage(info);
        }
        assertTrue(SCManagerHelper.ensureSCManagerRunningAndBind(RuntimeEnvironment.getApplication(), 1000));
        ShadowBinder.setCallingUid(2000); // adb shell content call
        Uri uri = Uri.parse("content://com.belrorel.test.contentprovider");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        assertEquals("success", resolver.call(uri, "ChangeModeTest", "{\"modeTest\":true}", null).getString("result"));
        Bundle stop = resolver.call(uri, "stopPackage", "{\"packageName\":\"com.example.player\"}", null);

        assertEquals("error, error validation test reason: failed grant permissions", stop.getString("exception"));
        assertNull(shadowOf(Manager.get().appContext.getSystemService(ActivityManager.class)).getBackgroundPackage());

        // a device-owner agent may set its own media-projection app-op, so the test runs
        DevicePolicyManager dpm = Manager.get().appContext.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setDeviceOwner(UscDeviceAdminReceiver.getComponentName(Manager.get().appContext));
        shadowOf(dpm).setActiveAdmin(UscDeviceAdminReceiver.getComponentName(Manager.get().appContext));
        stop = resolver.call(uri, "stopPackage", "{\"packageName\":\"com.example.player\"}", null);

        assertEquals(stop.getString("exception"), "success", stop.getString("result"));
        assertEquals("com.example.player", shadowOf(Manager.get().appContext.getSystemService(ActivityManager.class)).getBackgroundPackage());
    }

    @Test
    public void hideCommandHidesTheLauncherEntry() throws Exception {
        Command command = new Command(new CommandHide(true));
        command.setId("h1");
        server.queueCommand("h1", command);

        Manager.get().onGCMMessage("command:{\"commandid\":\"h1\",\"devicecommandid\":\"dh1\"}");

        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/dh1", 20000);
        assertNotNull("no status came back", status);
        assertEquals("EXECUTED", status.json().get("status").asText());
        ComponentName entry = new ComponentName(Manager.get().appContext, EnrollActivity.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                Manager.get().appContext.getPackageManager().getComponentEnabledSetting(entry));
    }
}
