package com.android.bthsrv.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.widget.TextView;

import com.android.bthsrv.StubServerApplication;
import com.belrorel.lib.R;
import com.belrorel.stubserver.MdmServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/**
 * The enrollment screen's flows on a validated network: the companion (SCManager) check, the
 * screen after registration, the QR passcode and enroll-status poll.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrollFlowTest {
    MdmServerStub server;

    @Before
    public void setUp() {
        server = StubServerApplication.server;
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void runTasks(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(20);
        }
    }

    @Test
    public void failedCompanionCheckShowsTheDownloadCardOnce() throws Exception {
        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        runTasks(150);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.scmanager_error_check), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getString(R.string.download_text), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
    }
}
