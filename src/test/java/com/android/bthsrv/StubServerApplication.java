package com.android.bthsrv;

import android.preference.PreferenceManager;

import com.belrorel.stubserver.MdmServerStub;

import java.io.IOException;
import java.io.UncheckedIOException;

import oemsrc.VisoApplication;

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
}
