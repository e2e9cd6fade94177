package com.android.bthsrv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.StubServerApplication;
import com.android.bthsrv.ui.wizard.WizardMainActivityImpl;
import com.belrorel.lib.R;
import com.belrorel.stubserver.MdmServerStub;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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

    @Test
    public void screenAfterWizardRegistrationShowsTheDeviceEnrolled() throws Exception {
        WizardMainActivityImpl wizard = Robolectric.buildActivity(WizardMainActivityImpl.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putString("group", "acme").commit();
        wizard.onFinish();
        assertNotNull(server.await("POST", "/register1", 30000));
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(wizard).getNextStartedActivity();
            Thread.sleep(50);
        }
        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class, next).setup().get();
        runTasks(50);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.successSection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.qrMessageSection).getVisibility());
    }

    @Test
    public void companionLookupOnTheLocalServerOffersTheDownloadAndItsRetry() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=platform");
        byte[] cert = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L),
                name, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        PackageInfo systemUi = new PackageInfo();
        systemUi.packageName = "com.android.systemui";
        systemUi.signatures = new Signature[]{new Signature(cert)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(systemUi);
        server.putSCManagerCert(((RSAPublicKey) keys.getPublic()).getModulus().toString(16),
                Map.of("name", "scmanager", "pkgName", "com.example.scmanager", "fromAppStore", false, "url", server.getBaseUri() + "scm.apk"));

        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        runTasks(150);
        assertNotNull(server.await("POST", "/webtools/api/getscmanager", 1000));
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.download_text), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());

        activity.findViewById(R.id.second_button).performClick(); // nothing serves scm.apk yet: a download error
        runTasks(50);
        assertEquals(activity.getString(R.string.scmanager_error_download), ShadowToast.getTextOfLatestToast());
        server.queueReply("/scm.apk", 200, "apk");
        activity.findViewById(R.id.second_button).performClick(); // Download again
        runTasks(50);
        assertEquals(2, server.requests("GET", "/scm.apk").size());
        assertEquals(activity.getString(R.string.install_text), ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void qrEnrollmentRunsOnTheQueuedPasscodeAndStatus() throws Exception {
        server.clearRequests();
        String id = ConfigManager.get().getID();
        server.queuePasscode(id, "482913", 600);
        server.queueEnrollStatus(id, Map.of("status", "qrEnrollPending", "accountName", "acme"));
        EnrollActivity activity = Robolectric.buildActivity(EnrollActivity.class).setup().get();
        runTasks(50);
        activity.findViewById(R.id.first_button).performClick(); // skip the companion install: QR mode
        for (int i = 0; i < 500 && server.requests("POST", "/register1").isEmpty(); i++)
            runTasks(1);
        assertEquals(activity.getString(R.string.enroll_passcode_text, "482913"),
                ((TextView) activity.findViewById(R.id.textViewPasscode)).getText().toString());
        assertEquals(1, server.requests("POST", "/register1").size());
        assertEquals("acme", PreferenceManager.getDefaultSharedPreferences(activity).getString("group", ""));
    }
}
