/*
 * Starts LauncherMainActivity through its full Robolectric lifecycle and expects the fragment in
 * main_fragment_container to be a KioskLauncherFragment.
 */
package com.bellalia.mdmlauncher;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.bthsrv.Manager;
import com.bellalia.mdmlauncher.ui.KioskLauncherFragment;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The kiosk home screen comes up with the launcher fragment of the current policy.
 */
@RunWith(RobolectricTestRunner.class)
public class KioskHomeTest {

    @Test
    public void homeScreenShowsTheKioskLauncher() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        LauncherMainActivity activity = Robolectric.buildActivity(LauncherMainActivity.class).setup().get();
        // Fragment transactions committed during setup are posted to the main looper and run only
        // when it is idled here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_container) instanceof KioskLauncherFragment);
    }
}
