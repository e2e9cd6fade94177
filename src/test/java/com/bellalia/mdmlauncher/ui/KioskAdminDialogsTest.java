package com.bellalia.mdmlauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.stubserver.MdmServerStub;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A kiosk policy of two allowed apps and two bookmarks comes by command; five taps on the kiosk
 * home screen open the settings dialog, whose buttons open the screens the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskAdminDialogsTest {
    LauncherMainActivity home;

    @Before
    public void kioskPolicyAndHomeScreen() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        MdmServerStub server = StubServerApplication.server;
        Policy policy = new Policy();
        policy.setPolicyId("lobby-kiosk");
        policy.setPolicyName("Lobby");
        policy.getAppWhiteList().setBlockingType("BLOCK_TYPE_WHITE");
        policy.getAppWhiteList().setAppList(Arrays.asList("com.android.vending", "com.example.notes"));
        policy.getPolicySubCatagoryWeb().setUrlList(Arrays.asList("https://a.example/", "https://b.example/"));
        policy.getKioskGeneral().setShowWifiSelector(true);
        policy.getKioskGeneral().setShowBTSelector(true);
        CommandSendPolicy sendPolicy = new CommandSendPolicy();
        sendPolicy.setPolicy(policy);
        Command command = new Command(sendPolicy);
        command.setId("k1");
        server.queueCommand("k1", command);
        Manager.get().onGCMMessage("command:{\"commandid\":\"k1\",\"devicecommandid\":\"dk1\"}");
        assertNotNull(server.await("POST", "/device2/command/updatedevicecommandstatus/dk1", 20000));
        assertEquals("lobby-kiosk", LauncherManager.get().getCurrentPolicyID());

        home = Robolectric.buildActivity(LauncherMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fiveTapsOpenTheSettingsDialogFromTheManifest() {
        for (int i = 0; i < 5; i++) {
            long now = SystemClock.uptimeMillis();
            home.findViewById(R.id.gridViewApps).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(KioskGeneralButtonsDialog.class.getName(), opened.getComponent().getClassName());
        assertNotNull("not in the manifest", home.getPackageManager().resolveActivity(opened, 0));
    }
}
