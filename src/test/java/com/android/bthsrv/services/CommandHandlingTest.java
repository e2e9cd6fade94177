package com.android.bthsrv.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.bthsrv.profiles.ProfilesManager;
import com.android.bthsrv.security.SirenGeofenceManager;
import com.android.bthsrv.security.WifiGeofenceAlertActivity;
import com.android.bthsrv.ui.AdvancedMessagingActivity;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.entities.commands.CommandAdvancedMessaging;
import com.belrorel.entities.commands.CommandBroadcast;
import com.belrorel.entities.commands.CommandCloseAllApps;
import com.belrorel.entities.commands.CommandGetAppUsageAtDateRange;
import com.belrorel.entities.commands.CommandRemoveAccount;
import com.belrorel.entities.commands.CommandResyncAppUsage;
import com.belrorel.entities.commands.CommandSiren;
import com.belrorel.entities.commands.CommandWOL;
import com.belrorel.entities.commands.ScheduleProfileCommandData;
import com.belrorel.entities.profiles.Profile;
import com.belrorel.entities.profiles.ProfileMetaData;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandData;
import com.belrorel.entities.commands.CommandSendPref;
import com.belrorel.entities.commands.ToastCommand;
import com.belrorel.stubserver.MdmServerStub;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

/**
 * Commands reach their handlers by the pending tick and by push, and each reports a status.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandHandlingTest {
    MdmServerStub server;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        StubServerApplication.awaitFirstPendingTasksPass();
    }

    static Command command(String id, CommandData data) {
        Command command = new Command(data);
        command.setId(id);
        return command;
    }

    MdmServerStub.Request status(String deviceCommandId) throws Exception {
        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/" + deviceCommandId, 20000);
        assertNotNull("no status for " + deviceCommandId, status);
        return status;
    }

    /** One test per class: the agent's managers are process-wide singletons bound to the first Application. */
    @Test
    public void commandsRunByTickAndPushAndReportTheirStatuses() throws Exception {
        commandQueuedAfterTheFirstTickIsFetchedByALaterTickAndRunsOnce();
        pushedToastShowsAndReportsExecuted();
        wakeOnLanSendsItsMagicPacketAndRoutedTypesReportAStatus();
        broadcastCarriesItsExtrasAndCloseAllAppsRunsWithoutTheCompanion();
        scheduleProfileCommandReportsAStatus();
        advancedMessageOpensItsScreen();
    }

    void fullSyncTick() throws Exception {
        server.clearRequests();
        Manager.get().handleLastUpdateDataSyncEventCheck(true);
        Manager.get().checkPendingTasks();
        assertNotNull(server.await("GET", "/device/command/getdevicecommands/", 20000));
    }

    void commandQueuedAfterTheFirstTickIsFetchedByALaterTickAndRunsOnce() throws Exception {
        Manager.get().checkPendingTasks();
        assertNotNull(server.await("GET", "/device/command/getdevicecommands/", 20000));
        for (int i = 0; i < 200 && ConfigManager.get().getBoolean("is_command_refresh_pending", true); i++)
            Thread.sleep(50); // that first refresh is done
        CommandSendPref sendPref = new CommandSendPref();
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("kiosk_title", "Hall");
        sendPref.setPrefsMap(prefs);
        server.queueCommand("t1", command("t1", sendPref));

        fullSyncTick();
        assertEquals("EXECUTED", status("t1").json().get("status").asText());
        assertEquals("Hall", ConfigManager.get().getString("kiosk_title", ""));
        fullSyncTick();
        Thread.sleep(1000);
        assertTrue("ran again", server.requests("POST", "/device2/command/updatedevicecommandstatus/t1").isEmpty());
    }

    void pushedToastShowsAndReportsExecuted() throws Exception {
        server.queueCommand("c1", command("c1", new ToastCommand("Hello", ToastCommand.Duration.LONG)));
        Manager.get().onGCMMessage("command:{\"commandid\":\"c1\",\"devicecommandid\":\"d1\"}");

        MdmServerStub.Request status = status("d1");
        assertEquals("EXECUTED", status.json().get("status").asText());
        assertTrue(status.uri.contains("commandtype=ToastCommand"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
        fullSyncTick(); // a pushed command is not listed again
        Thread.sleep(1000);
        assertTrue("ran again", server.requests("POST", "/device2/command/updatedevicecommandstatus/c1").isEmpty());
    }

    /** Pushes a queued command the way the push receiver hands it on: off the main thread. */
    MdmServerStub.Request push(String id, CommandData data) throws Exception {
        server.queueCommand(id, command(id, data));
        new Thread(() -> Manager.get().onGCMMessage("command:{\"commandid\":\"" + id + "\",\"devicecommandid\":\"d" + id + "\"}")).start();
        return status("d" + id);
    }

    void wakeOnLanSendsItsMagicPacketAndRoutedTypesReportAStatus() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(20000);
            CommandWOL wol = new CommandWOL();
            wol.setMac("01:23:45:67:89:ab");
            wol.setBroadcast("127.0.0.1");
            wol.setPort(socket.getLocalPort());
            assertEquals("EXECUTED", push("w1", wol).json().get("status").asText());
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);
            assertEquals(102, packet.getLength());
            assertEquals((byte) 0xff, packet.getData()[5]);
            assertEquals((byte) 0xab, packet.getData()[101]);
        }
        AccountManager accounts = AccountManager.get(Manager.get().appContext);
        shadowOf(accounts).addAccount(new Account("pupil@example.com", "com.google"));
        CommandRemoveAccount remove = new CommandRemoveAccount();
        remove.setAccountName("pupil@example.com");
        remove.setAccountType("com.google");
        ConfigManager.get().putBoolean("show_wizard", false); // enrolled: app usage collection consented
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) Manager.get().appContext.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.reader").setFirstTimeStamp(now - 60000)
                        .setLastTimeStamp(now).setLastTimeUsed(now).setTotalTimeInForeground(30000).build());
        // the range upload sends what is unsent and marks it sent; the resync sends all again
        CommandData[] routed = {remove, new CommandSiren(), new CommandGetAppUsageAtDateRange(), new CommandResyncAppUsage()};
        for (int i = 0; i < routed.length; i++) {
            server.clearRequests();
            assertEquals(routed[i].getClass().getSimpleName(), "EXECUTED", push("r" + i, routed[i]).json().get("status").asText());
            if (i >= 2)
                assertNotNull(routed[i].getClass().getSimpleName(), server.await("POST", "/device2/updatedata/deviceappusage/", 20000));
        }
        assertEquals(0, accounts.getAccounts().length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SirenGeofenceManager.State.STAGE1, SirenGeofenceManager.get().getState());
        Intent alert = shadowOf((android.app.Application) Manager.get().appContext).getNextStartedActivity();
        assertEquals(WifiGeofenceAlertActivity.class.getName(), alert.getComponent().getClassName());
    }

    void broadcastCarriesItsExtrasAndCloseAllAppsRunsWithoutTheCompanion() throws Exception {
        CommandBroadcast broadcast = new CommandBroadcast();
        broadcast.setIntentAction("com.example.PING");
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("room", "12");
        extras.put("count", 3);
        broadcast.setIntentExtras(extras);
        assertEquals("EXECUTED", push("b1", broadcast).json().get("status").asText());
        Intent sent = null;
        for (Intent intent : shadowOf((android.app.Application) Manager.get().appContext).getBroadcastIntents())
            if ("com.example.PING".equals(intent.getAction()))
                sent = intent;
        assertEquals("12", sent.getStringExtra("room"));
        assertEquals(3, sent.getIntExtra("count", 0));

        assertEquals("EXECUTED", push("a1", new CommandCloseAllApps()).json().get("status").asText());
    }

    void scheduleProfileCommandReportsAStatus() throws Exception {
        Profile profile = new Profile();
        profile.setId("p1");
        profile.setVersion(1);
        ProfilesManager.get().currentProfiles.add(new ProfileMetaData(profile, new HashMap<>()));
        ScheduleProfileCommandData schedule = new ScheduleProfileCommandData();
        schedule.setProfileIDAndVersion("p1_1");
        assertEquals("EXECUTED", push("s1", schedule).json().get("status").asText());
    }

    void advancedMessageOpensItsScreen() throws Exception {
        AdvancedMessagingItem item = new AdvancedMessagingItem();
        item.setRepositoryItemName("Notice");
        item.setBodyText("Fire drill at noon");
        CommandAdvancedMessaging message = new CommandAdvancedMessaging();
        message.setAdvancedMessagingItem(item);
        UsageStatsManager usage = (UsageStatsManager) Manager.get().appContext.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent("com.example.home", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND); // an app in front
        assertEquals("EXECUTED", push("m1", message).json().get("status").asText());
        Intent started = shadowOf((android.app.Application) Manager.get().appContext).getNextStartedActivity();
        assertEquals(AdvancedMessagingActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(AdvancedMessagingActivity.class, started).setup().get());
    }
}
