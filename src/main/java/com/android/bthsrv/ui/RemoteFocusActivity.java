package com.android.bthsrv.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for screens driven by a TV remote. When a D-pad key arrives and no visible view holds the
 * focus (for example after the focused view was hidden), focus goes to the first visible, enabled
 * and focusable view among getFocusRecoveryCandidates, and the key is consumed.
 */
public abstract class RemoteFocusActivity extends AppCompatActivity {
    static Logger log = LoggerFactory.getLogger(RemoteFocusActivity.class);

    /**
     * View ids tried in order when the focus has to be recovered.
     */
    protected abstract int[] getFocusRecoveryCandidates();

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && isDpadKey(event.getKeyCode())) {
            View focused = getCurrentFocus();
            if ((focused == null || !focused.isShown()) && recoverFocus()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    protected boolean recoverFocus() {
        try {
            for (int id : getFocusRecoveryCandidates()) {
                View v = findViewById(id);
                if (v != null && v.isShown() && v.isEnabled() && v.isFocusable() && v.requestFocus()) {
                    log.debug("focus recovered to {}", getResources().getResourceEntryName(id));
                    return true;
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }

    private static boolean isDpadKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
            default:
                return false;
        }
    }
}
