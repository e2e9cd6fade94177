/*
 * Full-screen activity that appears over the lock screen, turns the screen on and keeps it on,
 * consumes Back and Home, and closes itself when SilenceManager's silence-stop observable fires.
 * The observer is registered in onCreate and removed in onDestroy, so the observable does not keep
 * a reference to a destroyed activity.
 */
package com.android.bthsrv.student;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.bthsrv.Manager;
import com.belrorel.lib.R;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.AdminTools;

public class SilenceActivity extends Activity {

    static Logger log = LoggerFactory.getLogger(SilenceActivity.class);

    private Observer silenceStopObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // Defaults to true with no intent or no extras; only a present hidesysbar value other than
        // "true" ignoring case turns hiding off.
        boolean hidesysbar = (getIntent() == null || getIntent().getExtras() == null || getIntent().getExtras().getString(
                "hidesysbar").equalsIgnoreCase("true")) ? true : false;

        silenceStopObserver = new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                finish();
            }
        };
        SilenceManager.get().getOnSilenceStop().addObserver(silenceStopObserver);

        if (hidesysbar) {
            try {
                // A failure to hide the system bar is logged and the layout is still shown.
                AdminTools.HideSystemBar(Manager.get().getAppContext(), true);
            } catch (Exception e) {
                log.error("", e);
            }
        }

        setContentView(R.layout.silence_layout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so Back never closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do nothing
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_HOME) {
            return true; // do nothing
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Null after removal so a repeated onDestroy does not deregister twice.
        if (silenceStopObserver != null) {
            SilenceManager.get().getOnSilenceStop().deleteObserver(silenceStopObserver);
            silenceStopObserver = null;
        }
        super.onDestroy();
    }
}
