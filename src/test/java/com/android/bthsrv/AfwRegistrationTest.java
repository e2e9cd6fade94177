package com.android.bthsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.bthsrv.ui.wizard.WizardMainActivityImpl;
import com.belrorel.stubserver.MdmServerStub;

import oemsrc.VisoApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A wizard registration with afwSynchronousAuthLaunch provisions AFW and its work-profile token
 * step gets the token the server handed out.
 */
@RunWith(RobolectricTestRunner.class)
public class AfwRegistrationTest {
    MdmServerStub server = StubServerApplication.server;

    @Test
    public void afwRegistrationHandsTheServersTokenToTheWorkProfileStep() throws Exception {
        server.putRegisterData("afwToken", "afw-7");
        WizardMainActivityImpl wizard = Robolectric.buildActivity(WizardMainActivityImpl.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(wizard).edit().putString("group", "acme").putBoolean("afwSynchronousAuthLaunch", true).commit();
        wizard.onFinish();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(wizard).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull("the wizard did not finish its registration", next);
        assertTrue(server.requests("POST", "/register1").stream().anyMatch(r -> String.valueOf(r.query).contains("afwprovision=true")));
        assertEquals("afw-7", ((VisoApplication) wizard.getApplication()).getAfwHelper().initAndGetToken(wizard, UscDeviceAdminReceiver.getComponentName(wizard)));
    }
}
