package com.android.bthsrv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belrorel.stubserver.MdmServerStub;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bellalia.common.tools.android.ProcessTools;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The core of the running agent: the push answer to a registration, waiting for readiness and
 * the daily tick's temp cleanup.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {
    MdmServerStub server;
    Manager manager;

    @Before
    public void setUp() throws Exception {
        server = StubServerApplication.server;
        manager = Manager.get();
        StubServerApplication.awaitFirstPendingTasksPass();
        manager.configManagerCommon.putBoolean("show_wizard", false); // enrolled: data collection consented
    }

    @Test
    public void pushAnswerToRegistrationLeavesItDoneAndSyncs() throws Exception {
        server.clearRequests();
        server.queueReply("/register1", 200, "push:dosync2");

        RestClient.get().register();

        assertFalse(manager.configManagerCommon.getBoolean("registration_pending", true));
        assertNotNull("the pushed sync did not run", server.await("POST", "/device2/sync2", 20000));
    }

    @Test
    public void everyEarlyWaiterRunsOnceTheAgentIsReady() throws Exception {
        manager.readyResetEvent.reset();
        CountDownLatch ran = new CountDownLatch(2);
        manager.initAndDoWhenReady(RuntimeEnvironment.getApplication(), ran::countDown);
        manager.initAndDoWhenReady(RuntimeEnvironment.getApplication(), ran::countDown);
        Thread.sleep(200);

        manager.readyResetEvent.set();

        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void dailyTickDeletesOldTempFiles() throws Exception {
        File tmp = new File(ProcessTools.getTempFolder(manager.appContext));
        tmp.mkdirs();
        File old = new File(tmp, "old.tmp");
        File fresh = new File(tmp, "fresh.tmp");
        assertTrue(old.createNewFile() && fresh.createNewFile());
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L));

        manager.onFullSyncTick.notifyObservers();

        assertFalse(old.exists());
        assertTrue(fresh.exists());
    }
}
