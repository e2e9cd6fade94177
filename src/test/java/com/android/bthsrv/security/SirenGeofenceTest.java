package com.android.bthsrv.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.bthsrv.Manager;
import com.android.bthsrv.StubServerApplication;
import com.belrorel.stubserver.MdmServerStub;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The Wi-Fi geofence siren configured by siren_geofence_* prefs from sync2: it arms on an allowed
 * AP, raises its stages out of range with its alert screen from the manifest, and only the right
 * PIN dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class SirenGeofenceTest {

    @Test
    public void sync2PrefsArmTheSirenAndTheRightPinDismissesItsAlert() throws Exception {
        assertTrue(Manager.get().managersReadyEvent.waitOne(30000L));
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        scan(wifi, "HomeNet");
        MdmServerStub server = StubServerApplication.server;
        HashMap<String, Object> prefs = new HashMap<>();
        prefs.put("siren_geofence_enabled", true);
        prefs.put("siren_geofence_allowed_ssids", List.of("HomeNet"));
        prefs.put("siren_geofence_stage1_duration_ms", 10000);
        prefs.put("siren_geofence_stage1_to_stage2_duration_ms", 10000);
        prefs.put("siren_geofence_dismiss_mode", "pin");
        prefs.put("siren_geofence_dismiss_pin", "4321");
        server.queueSyncPrefs(prefs);

        Manager.get().onGCMMessage("dosync2");
        SirenGeofenceManager siren = SirenGeofenceManager.get();
        waitFor(() -> siren.getState() == SirenGeofenceManager.State.ARMED);

        scan(wifi, "Elsewhere");
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 11000);
        siren.runCheckNow();
        waitFor(() -> siren.getState() == SirenGeofenceManager.State.STAGE1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent alert = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiGeofenceAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertNotNull("alert screen not in the manifest", app.getPackageManager().resolveActivity(alert, 0));
        WifiGeofenceAlertActivity activity = Robolectric.buildActivity(WifiGeofenceAlertActivity.class, alert).setup().get();
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 11000);
        siren.runCheckNow();
        waitFor(() -> siren.getState() == SirenGeofenceManager.State.STAGE2);

        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        EditText pin = (EditText) layout.getChildAt(2);
        Button unlock = (Button) layout.getChildAt(3);
        pin.setText("1111");
        unlock.performClick();
        assertEquals(SirenGeofenceManager.State.STAGE2, siren.getState());
        pin.setText("4321");
        unlock.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SirenGeofenceManager.State.IDLE, siren.getState());
        assertTrue(activity.isFinishing());
    }

    static void scan(WifiManager wifi, String ssid) {
        ScanResult result = ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -50, 2412);
        shadowOf(wifi).setScanResults(Collections.singletonList(result));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
