package com.android.bthsrv;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.stubserver.MdmServerStub;

import java.io.IOException;
import java.io.UncheckedIOException;

import oemsrc.VisoApplication;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * The manifest's Application with the management server and push host settings pointed at this
 * machine before the agent starts (robolectric.properties names it), so that no test reaches an
 * address that the code names.
 */
public class StubServerApplication extends VisoApplication {
    /** RabbitMQ on this machine (.ci/run starts it), with its loopback-only guest account. */
    public static final String PUSH_HOST = "127.0.0.1";
    public static MdmServerStub server;

    @Override
    public void onCreate() {
        try {
            if (server == null)
                server = new MdmServerStub().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("server_uri_A", server.getBaseUri())
                .putString("scmanager_check_url", server.getBaseUri().replace("/rest/", "/webtools/api/getscmanager"))
                .putString("push_notification_host", PUSH_HOST)
                .putBoolean("use_ssl_push", false)
                .putString("push_notification_user", "guest")
                .putString("push_notification_pwd", "guest")
                .commit();
        super.onCreate();
    }

    /** Waits for the start's own first pending-tasks pass, so a test's own pass is not dropped behind it. */
    public static void awaitFirstPendingTasksPass() throws InterruptedException {
        for (int i = 0; i < 600 && !Manager.get().pendingTasksWithNetworkDone; i++)
            Thread.sleep(50);
        org.junit.Assert.assertTrue(Manager.get().pendingTasksWithNetworkDone);
    }

    /** Installs the companion app (SCManager) after the start and binds it, as the enrollment screen does. */
    public static void installCompanion(android.content.Context context) {
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.bellalia.scmanager";
        companion.versionCode = 12010110;
        shadowOf(context.getPackageManager()).installPackage(companion);
        ProcessTools.system = true; // what the start reads from the installed companion
        SCManagerClient.get().init(context);
    }
}
