package com.android.bthsrv.policies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandSendPolicy;
import com.belrorel.stubserver.MdmServerStub;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * A kiosk policy sent as a command becomes the launcher's current policy; with the companion
 * installed, sending it again relaunches its boot package.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskPolicyTest {

    @Test
    public void sentPolicyBecomesTheCurrentPolicyAndItsReapplyRelaunchesTheBootPackage() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        Application app = RuntimeEnvironment.getApplication();
        StubServerApplication.installCompanion(app);
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Notes");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent( // the kiosk home is in front
                ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(app.getPackageName())
                        .setClass(LauncherMainActivity.class.getName()).setTimeStamp(System.currentTimeMillis() - 1000)
                        .setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        Policy policy = new Policy();
        policy.setPolicyId("lobby-kiosk");
        policy.setPolicyName("Lobby");
        policy.getAppWhiteList().setBlockingType("BLOCK_TYPE_WHITE");
        policy.getAppWhiteList().setAppList(Arrays.asList("com.example.notes"));
        HashMap<String, Object> meta = new HashMap<>();
        meta.put("boot_package", "com.example.notes");
        policy.getAppWhiteList().setAppListMetaData(meta);

        send("p1", policy);
        assertEquals("lobby-kiosk", LauncherManager.get().getCurrentPolicyID());
        Robolectric.buildActivity(LauncherMainActivity.class).setup(); // the HOME start: it launches the boot package once
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();

        send("p2", policy);
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null && !notes.equals(started.getComponent()))
            ;
        assertNotNull("the re-applied policy did not relaunch its boot package", started);
    }

    private static void send(String id, Policy policy) throws Exception {
        MdmServerStub server = StubServerApplication.server;
        CommandSendPolicy sendPolicy = new CommandSendPolicy();
        sendPolicy.setPolicy(policy);
        Command command = new Command(sendPolicy);
        command.setId(id);
        server.queueCommand(id, command);
        Manager.get().onGCMMessage("command:{\"commandid\":\"" + id + "\",\"devicecommandid\":\"d" + id + "\"}");
        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/d" + id, 20000);
        assertNotNull("no status came back", status);
        assertEquals("EXECUTED", status.json().get("status").asText());
    }
}
