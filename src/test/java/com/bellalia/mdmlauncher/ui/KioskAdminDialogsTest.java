package com.bellalia.mdmlauncher.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.R;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.stubserver.MdmServerStub;

import java.util.Arrays;

import org.bellalia.common.tools.android.PasswordDialog3;
import org.bellalia.commontools.ui.WifiSelectorActivity;
import org.bellalia.commontools.ui.bt.BluetoothSelectorActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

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
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Notes");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notes, launcher);
        Policy policy = new Policy();
        policy.setPolicyId("lobby-kiosk");
        policy.setPolicyName("Lobby");
        policy.getAppWhiteList().setBlockingType("BLOCK_TYPE_WHITE");
        policy.getAppWhiteList().setAppList(Arrays.asList("com.android.vending", "com.example.notes"));
        policy.getPolicySubCatagoryWeb().setBlockingType("BLOCK_TYPE_WHITE");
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
        shadowOf(home).clearNextStartedActivities();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // a phone-size screen: the apps and bookmarks grids share its height
    public void fiveTapsOnTheAppsGridOpenTheSettingsDialogFromTheManifest() {
        RecyclerView apps = home.findViewById(R.id.gridViewApps);
        assertTrue("the app tile is cut off", apps.getChildAt(0).getBottom() <= apps.getHeight());
        int[] at = new int[2];
        apps.getLocationInWindow(at);
        for (int i = 0; i < 5; i++) { // on the grid itself, below its tile (a tap on a tile is the tile's)
            long now = SystemClock.uptimeMillis();
            home.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                    at[0] + apps.getWidth() / 2f, at[1] + apps.getHeight() - 1, 0));
        }
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(KioskGeneralButtonsDialog.class.getName(), opened.getComponent().getClassName());
        assertNotNull("not in the manifest", home.getPackageManager().resolveActivity(opened, 0));
    }

    @Test
    public void settingsDialogButtonsOpenTheirScreensAndTheAdminPasswordStopsTheKiosk() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(home).edit().putBoolean("show_apps_manager", true).commit();
        KioskGeneralButtonsDialog settings = Robolectric.buildActivity(KioskGeneralButtonsDialog.class).setup().get();
        open(settings, R.id.buttonAppsManager, AppsManagerActivity.class);
        open(settings, R.id.buttonWifiSelector, WifiSelectorActivity.class);
        open(settings, R.id.buttonBTSelector, BluetoothSelectorActivity.class);

        PasswordDialog3.setNewPwd("2468", true, home);
        enterAdminPassword(settings, "1357");
        assertTrue("a wrong password closes the dialog", settings.isFinishing());
        assertNull("a wrong password opened the admin dialog", shadowOf(settings).getNextStartedActivity());

        settings = Robolectric.buildActivity(KioskGeneralButtonsDialog.class).setup().get();
        enterAdminPassword(settings, "2468");
        Intent admin = shadowOf(settings).getNextStartedActivity();
        assertEquals(KioskMainButtonsDialog.class.getName(), admin.getComponent().getClassName());
        assertNotNull(settings.getPackageManager().resolveActivity(admin, 0));

        LauncherManager.get().startKiosk();
        assertTrue(LauncherManager.get().isKioskActive());
        KioskMainButtonsDialog main = Robolectric.buildActivity(KioskMainButtonsDialog.class, admin).setup().get();
        main.findViewById(R.id.buttonStopKiosk).performClick();
        AlertDialog stopDialog = ShadowAlertDialog.getLatestAlertDialog();
        if (stopDialog != null && stopDialog.isShowing())
            stopDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 100 && LauncherManager.get().isKioskActive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse("the kiosk still runs", LauncherManager.get().isKioskActive());
    }

    private static void open(KioskGeneralButtonsDialog settings, int buttonId, Class<?> screen) {
        settings.findViewById(buttonId).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertNotNull("not in the manifest: " + screen, settings.getPackageManager().resolveActivity(intent, 0));
        Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void enterAdminPassword(KioskGeneralButtonsDialog settings, String password) {
        settings.findViewById(R.id.buttonAdminSetting).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
