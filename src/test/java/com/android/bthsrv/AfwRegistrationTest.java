package com.android.bthsrv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.android.bthsrv.ui.PrefsActivity;
import com.android.bthsrv.ui.wizard.WizardMainActivityImpl;
import com.belrorel.stubserver.MdmServerStub;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * "Enroll AFW" in Settings runs the work-profile token step, which asks the server for an AFW
 * provisioning registration off the UI thread; a wizard registration with
 * afwSynchronousAuthLaunch provisions AFW.
 */
@RunWith(RobolectricTestRunner.class)
public class AfwRegistrationTest {
    MdmServerStub server = StubServerApplication.server;

    boolean afwRegistered() {
        return server.requests("POST", "/register1").stream().anyMatch(r -> String.valueOf(r.query).contains("afwprovision=true"));
    }

    @Test
    public void enrollAfwRunsTheTokenStepOffTheUiThreadAndTheWizardProvisionsAfw() throws Exception {
        server.putRegisterData("afwToken", "afw-7");
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        ConfigManager.get().putBoolean("show_wizard", false); // enrolled: data collection consented
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Preference enrollAfw = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content)).findPreference("enroll_afw");
        // the server answers nothing while the button is clicked: the click must not wait for it
        CountDownLatch held = new CountDownLatch(1), clicked = new CountDownLatch(1);
        AtomicBoolean clickWaited = new AtomicBoolean();
        Thread holder = new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    clickWaited.set(!clicked.await(10, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        holder.start();
        held.await();
        enrollAfw.getOnPreferenceClickListener().onPreferenceClick(enrollAfw);
        clicked.countDown();
        holder.join();
        assertFalse("Enroll AFW waited for the server on the UI thread", clickWaited.get());
        for (int i = 0; i < 200 && !afwRegistered(); i++)
            Thread.sleep(100);
        assertTrue("Enroll AFW did not run the token step", afwRegistered());

        server.clearRequests();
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
        assertTrue(afwRegistered());
    }
}
