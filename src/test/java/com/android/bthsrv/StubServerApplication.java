package com.android.bthsrv;

import android.preference.PreferenceManager;

import com.belrorel.stubserver.MdmServerStub;

import java.io.IOException;
import java.io.UncheckedIOException;

import oemsrc.VisoApplication;

/**
 * The manifest's Application with the management server setting pointed at the stand-in server
 * on this machine before the agent starts (robolectric.properties names it), so that no test
 * reaches the server address that the code names.
 */
public class StubServerApplication extends VisoApplication {
    public static MdmServerStub server;

    @Override
    public void onCreate() {
        try {
            if (server == null)
                server = new MdmServerStub().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("server_uri_A", server.getBaseUri()).commit();
        super.onCreate();
    }
}
