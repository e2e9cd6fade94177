/*
 * Keeps a static reference to the live screen so updateStage and dismiss can reach it from other
 * threads; updateStage returning false tells the caller to launch a new one. Texts come through a
 * Context that may be reconfigured to a stored locale. The heartbeat runs only between onResume
 * and onPause, so its timestamp stops advancing whenever the screen is not in front. The buttons
 * only ask SirenGeofenceManager; the screen closes through finish.
 */
package com.android.bthsrv.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.belrorel.lib.R;

import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen Wi-Fi geofence alarm shown by SirenGeofenceManager. It shows the alert title and the
 * body of the current stage (from the siren_geofence_alert_* prefs, else the built-in texts in the
 * siren_geofence_alert_locale language), a PIN field and a dismiss button when those dismiss modes
 * are on, and beats a heartbeat every second while in front so the manager can relaunch it. Back is
 * ignored.
 */
public class WifiGeofenceAlertActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(WifiGeofenceAlertActivity.class);

    private static volatile WifiGeofenceAlertActivity current;
    /**
     * elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes.
     */
    private static volatile long lastHeartbeatElapsed;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            lastHeartbeatElapsed = SystemClock.elapsedRealtime();
            // Reposts itself on the main looper, beating once per second until removed.
            handler.postDelayed(this, 1000);
        }
    };

    private TextView bodyView;
    private Context texts;

    /**
     * False when no alert screen is up; the caller then launches one.
     */
    public static boolean updateStage(int stage) {
        // Read once into a local so a concurrent onDestroy clearing the field cannot slip in
        // between the check and the use.
        final WifiGeofenceAlertActivity activity = current;
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // Posted because showStage touches views; true is returned before the body text actually
        // changes.
        activity.runOnUiThread(() -> activity.showStage(stage));
        return true;
    }

    public static void dismiss() {
        WifiGeofenceAlertActivity activity = current;
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * elapsedRealtime of the last heartbeat, 0 if none yet.
     */
    public static long getLastHeartbeatElapsed() {
        return lastHeartbeatElapsed;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        // Lets the alarm appear over the lock screen, wake the display and keep it on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        texts = this;
        // A tag such as de makes texts resolve German resources; an empty value keeps the device
        // locale. Only texts uses it; the views are built on this.
        String locale = sp.getString(SirenGeofenceManager.PREF_ALERT_LOCALE, "");
        if (StringUtils.isNotEmpty(locale)) {
            Configuration configuration = new Configuration(getResources().getConfiguration());
            configuration.setLocale(Locale.forLanguageTag(locale));
            texts = createConfigurationContext(configuration);
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(48, 48, 48, 48);
        layout.setBackgroundColor(0xFFB71C1C);

        TextView titleView = new TextView(this);
        titleView.setText(pref(sp, SirenGeofenceManager.PREF_ALERT_TITLE, R.string.siren_alert_title));
        titleView.setTextSize(32);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setGravity(Gravity.CENTER);
        layout.addView(titleView);

        bodyView = new TextView(this);
        bodyView.setTextSize(22);
        bodyView.setTextColor(0xFFFFFFFF);
        bodyView.setGravity(Gravity.CENTER);
        layout.addView(bodyView);

        // Read once at creation, so later mode changes do not add or remove buttons on this
        // instance.
        Set<String> modes = SirenGeofenceManager.get().getEffectiveDismissModes();
        if (modes.contains(SirenGeofenceManager.DISMISS_PIN)) {
            final EditText pinView = new EditText(this);
            pinView.setHint(texts.getString(R.string.siren_alert_pin_hint));
            pinView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            layout.addView(pinView);
            Button pinButton = new Button(this);
            pinButton.setText(texts.getString(R.string.siren_alert_unlock));
            pinButton.setOnClickListener(v -> {
                // A wrong PIN clears the field and shows a toast; a correct one leaves closing the
                // screen to the manager.
                if (!SirenGeofenceManager.get().requestPinDismiss(pinView.getText().toString())) {
                    pinView.setText("");
                    Toast.makeText(this, texts.getString(R.string.siren_alert_wrong_pin), Toast.LENGTH_SHORT).show();
                }
            });
            layout.addView(pinButton);
        }
        if (modes.contains(SirenGeofenceManager.DISMISS_MANUAL)) {
            Button dismissButton = new Button(this);
            dismissButton.setText(texts.getString(R.string.siren_alert_dismiss));
            dismissButton.setOnClickListener(v -> SirenGeofenceManager.get().requestManualDismiss());
            layout.addView(dismissButton);
        }
        setContentView(layout);
        // A missing stage extra means stage 1.
        showStage(getIntent().getIntExtra("stage", 1));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showStage(intent.getIntExtra("stage", 1));
    }

    private void showStage(int stage) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Any stage of 2 or more shows the stage-2 body; 1, 0 or negative shows stage 1.
        if (stage >= 2) {
            bodyView.setText(pref(sp, SirenGeofenceManager.PREF_ALERT_BODY_STAGE2, R.string.siren_alert_body_stage2));
        } else {
            bodyView.setText(pref(sp, SirenGeofenceManager.PREF_ALERT_BODY_STAGE1, R.string.siren_alert_body_stage1));
        }
    }

    private String pref(SharedPreferences sp, String key, int defRes) {
        String value = sp.getString(key, "");
        // An empty stored value counts as unset and falls back to the built-in text in the texts
        // locale.
        return StringUtils.isNotEmpty(value) ? value : texts.getString(defRes);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
        // Removing first keeps repeated onResume calls from starting a second loop; run beats
        // immediately and then schedules itself.
        handler.removeCallbacks(heartbeat);
        heartbeat.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping the beats lets the heartbeat age while the alert is not in front.
        handler.removeCallbacks(heartbeat);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(heartbeat);
        // Cleared only if still this instance, since a newer screen may already have replaced it.
        if (current == this) {
            current = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Not calling super keeps Back from finishing the screen.
        log.debug("siren-geofence: back ignored on alert screen");
    }
}
