package com.belrorel.agent.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;

import com.android.bthsrv.Manager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.UscDeviceAdminReceiver;
import com.android.bthsrv.services.CommandsManager;
import com.belrorel.agent.commons.services.PendingOpsManagerBase;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandLock;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.MdmServerStub;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules of the agent's bases that the jobs rest on: the network back-off of ManagerBase, the
 * command TTL check of CommandsManagerBase, the replay of lost posts, the default prefs of the
 * pending-tasks tick and the lock answer to a registration, on the running program.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentRulesTest {
    MdmServerStub server;
    Manager manager;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        manager = Manager.get();
        manager.configManagerCommon.putString("server_uri_A", server.getBaseUri());
        manager.configManagerCommon.putInt("min_network_check_interval", 1000);
        manager.configManagerCommon.putInt("max_network_check_interval", 3000);
        // the start runs one pending-tasks pass in the background; wait for it to finish
        StubServerApplication.awaitFirstPendingTasksPass();
    }

    @Test
    public void networkBackoffDoublesUpToItsCapAndResetsOnSuccess() {
        manager.setNetworkIntervalDefaults();
        assertEquals(1000, manager.checkInterval);
        manager.handleNetworkError();
        assertEquals(2000, manager.checkInterval);
        manager.handleNetworkError();
        assertEquals(3000, manager.checkInterval);
        manager.handleNetworkError();
        assertEquals(3000, manager.checkInterval);
        manager.handleNetworkSuccess();
        assertEquals(1000, manager.checkInterval);
    }

    @Test
    public void expiredCommandIsReportedAndNotRun() throws Exception {
        server.queueCommand("late", command("late", System.currentTimeMillis() - 60000L));
        server.queueCommand("timely", command("timely", System.currentTimeMillis() + 600000L));

        assertNull(CommandsManager.get().handleCommandHashMapPreHandleArrivedCommand(push("late")));
        MdmServerStub.Request status = server.await("POST", "/device2/command/updatedevicecommandstatus/late", 10000);
        assertNotNull(status);
        assertTrue(status.body.contains("Command timed out"));

        assertEquals("timely", CommandsManager.get().handleCommandHashMapPreHandleArrivedCommand(push("timely")).command.getId());
    }

    @Test
    public void postLostOnTheNetworkIsKeptAndReplayedOnTheNextTick() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        manager.configManagerCommon.putBoolean("command_status_fast_retry", true);
        manager.configManagerCommon.putString("server_uri_A", "http://127.0.0.1:" + closedPort + "/rest/");
        HashMap<String, Object> data = new HashMap<>();
        data.put("battery", 42);
        RestClient.get().updateData(data, "device2/updatedata/updatedevicedata/kept", new PendingOpsManagerBase.RetryPolicy(0, 2, 1000));

        manager.configManagerCommon.putString("server_uri_A", server.getBaseUri());
        manager.notifyTickObservers(true);
        MdmServerStub.Request replayed = server.await("POST", "/device2/updatedata/updatedevicedata/kept", 10000);
        assertNotNull("the queued post was not replayed", replayed);
        assertTrue(replayed.body.contains("42"));
    }

    @Test
    public void pendingTickAppliesTheServersDefaultPrefs() {
        HashMap<String, Object> defPrefs = new HashMap<>();
        defPrefs.put("kiosk_title", "Hall");
        defPrefs.put("pending_tasks_interval", 300000);
        server.setDefPrefs(defPrefs);
        manager.configManagerCommon.putBoolean("def_prefs_pending", true);

        manager.checkPendingTasks();

        assertEquals("Hall", manager.configManagerCommon.getString("kiosk_title", ""));
        assertEquals(300000, manager.configManagerCommon.getInt("pending_tasks_interval", 0));
        assertFalse(manager.configManagerCommon.getBoolean("def_prefs_pending", true));
    }

    @Test
    public void lockAnswerToRegistrationLocksTheScreen() {
        DevicePolicyManager dpm = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin(UscDeviceAdminReceiver.getComponentName(RuntimeEnvironment.getApplication()));
        manager.configManagerCommon.putBoolean("show_wizard", false);
        server.queueReply("/register1", 200, "lock:1234");

        RestClient.get().register(false, true);

        assertTrue(RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class).isKeyguardLocked());
        assertFalse(manager.configManagerCommon.getBoolean("pending_lock_device", true));
    }

    static Command command(String id, long ttl) {
        Command command = new Command(new CommandLock(true, "lost"));
        command.setId(id);
        HashMap<String, Object> props = new HashMap<>();
        props.put("ttl", ttl);
        command.setProps(props);
        return command;
    }

    static HashMap<String, String> push(String id) {
        HashMap<String, String> push = new HashMap<>();
        push.put("commandid", id);
        push.put("devicecommandid", id);
        return push;
    }
}
