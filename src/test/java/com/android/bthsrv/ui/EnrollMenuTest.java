package com.android.bthsrv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.lib.R;
import com.belrorel.stubserver.MdmServerStub;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The enrollment screen's options menu (settings button) and the screens it and the manifest open.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollMenuTest {

    /** One test per class: the agent's managers are process-wide singletons bound to the first Application. */
    @Test
    public void menuAndTheScreensItOpen() throws Exception {
        debugModeFromTheServerShowsSendLogsWhichWritesTheLogFile();
        settingsTokenSessionAndSupportSessionOpenFromTheManifest();
    }

    void debugModeFromTheServerShowsSendLogsWhichWritesTheLogFile() throws Exception {
        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        activity.findViewById(R.id.settingsButton).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.send_logs).isVisible());

        MdmServerStub server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("debug_mode", true);
        sendPref.setPrefsMap(prefs);
        Command command = new Command(sendPref);
        command.setId("d1");
        server.queueCommand("d1", command);
        Manager.get().onGCMMessage("command:{\"commandid\":\"d1\",\"devicecommandid\":\"dd1\"}");
        assertNotNull("the debug_mode pref was not pushed", server.await("POST", "/device2/command/updatedevicecommandstatus/dd1", 20000));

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

    static <T extends android.app.Activity> T open(Intent intent, Class<T> screen) {
        assertNotNull("not in the manifest: " + screen, intent.resolveActivityInfo(RuntimeEnvironment.getApplication().getPackageManager(), 0));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    void settingsTokenSessionAndSupportSessionOpenFromTheManifest() throws Exception {
        MdmServerStub server = StubServerApplication.server;
        String id = ConfigManager.get().getID();
        EnrollActivity enroll = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        enroll.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        PrefsActivity settings = open(shadowOf(enroll).getNextStartedActivity(), PrefsActivity.class);
        PreferenceFragment settingsPrefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ComponentName launcherEntry = new ComponentName(enroll, EnrollActivity.class);
        settingsPrefs.findPreference("hide_app").performClick(settingsPrefs.getPreferenceScreen());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enroll.getPackageManager().getComponentEnabledSetting(launcherEntry));
        settingsPrefs.findPreference("hide_app").performClick(settingsPrefs.getPreferenceScreen());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, enroll.getPackageManager().getComponentEnabledSetting(launcherEntry));

        server.putSessionToken(id, "abcdefghi");
        enroll.onOptionsItemSelected(new RoboMenuItem(R.id.menu_token_session));
        TokenSessionActivity tokens = open(shadowOf(enroll).getNextStartedActivity(), TokenSessionActivity.class);
        EditText token = tokens.findViewById(R.id.editTextSessionToken);
        for (int i = 0; i < 100 && !token.getText().toString().equals("abc def ghi "); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertEquals("abc def ghi ", token.getText().toString());
        tokens.onOptionsItemSelected(new RoboMenuItem(R.id.menu_close));
        for (int i = 0; i < 100 && !tokens.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(tokens.isFinishing());
        assertEquals(null, server.getSessionToken(id));

        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("kiosk_title", "Support");
        sendPref.setPrefsMap(prefs);
        Command command = new Command(sendPref);
        command.setId("s1");
        server.queueCommand("s1", command);
        server.queuePendingPush("command:{\"commandid\":\"s1\",\"devicecommandid\":\"ds1\"}");
        open(new Intent(enroll, StartYesSessionActivity.class), StartYesSessionActivity.class);
        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/ds1", 20000);
        assertNotNull("the pending push was not run", status);
        assertEquals("Support", ConfigManager.get().getString("kiosk_title", ""));
    }
}
