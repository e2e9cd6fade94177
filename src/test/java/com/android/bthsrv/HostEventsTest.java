package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.belrorel.stubserver.MdmServerStub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * What the started agent registers with the host reaches it: the pending-tasks alarm (a pass after
 * registration registers no second time), connectivity changes and the user switch.
 */
@RunWith(RobolectricTestRunner.class)
public class HostEventsTest {

    @Test
    public void alarmNetworkAndUserSwitchReachTheAgent() throws Exception {
        MdmServerStub server = StubServerApplication.server;
        Manager manager = Manager.get();
        StubServerApplication.awaitFirstPendingTasksPass();
        manager.configManagerCommon.putBoolean("show_wizard", false); // enrolled: data collection consented
        RestClient.get().register(false, true);
        assertNotNull(server.await("POST", "/register1", 1000));
        server.clearRequests();
        CountDownLatch tick = new CountDownLatch(1);
        manager.onCheckPendingTasksEvent.addObserver((o, arg) -> tick.countDown());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Manager.TASKS_ALARM_ACTION)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue("the alarm ran no pass", tick.await(20, TimeUnit.SECONDS));
        assertEquals(0, server.requests("POST", "/register1").size());

        // the host reports the network lost, then back
        List<Object> seen = new CopyOnWriteArrayList<>();
        manager.onNetworkAvailableChange.addObserver((o, arg) -> seen.add(arg));
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(7));
            callback.onAvailable(ShadowNetwork.newInstance(7));
        }
        assertEquals(List.of(false, true), seen);

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isSuspended);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isSuspended);
    }
}
