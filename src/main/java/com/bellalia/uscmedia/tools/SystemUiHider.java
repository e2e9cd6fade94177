package com.bellalia.uscmedia.tools;

import android.app.Activity;
import android.view.View;

/**
 * Hides and shows the system bars over a full-screen view. The flags are the view's system UI
 * flags to set while hidden (e.g. 6: hide navigation and go full screen).
 */
public class SystemUiHider {
    private final View anchorView;
    private final int flags;
    private boolean visible = true;
    private OnVisibilityChangeListener listener;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private SystemUiHider(View anchorView, int flags) {
        this.anchorView = anchorView;
        this.flags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    public void setup() {
        anchorView.setOnSystemUiVisibilityChangeListener(vis -> {
            boolean nowVisible = (vis & flags) == 0;
            if (nowVisible != visible) {
                visible = nowVisible;
                if (listener != null)
                    listener.onVisibilityChange(visible);
            }
        });
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.listener = listener;
    }

    public void hide() {
        anchorView.setSystemUiVisibility(flags);
    }

    public void show() {
        anchorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    public void toggle() {
        if (visible)
            hide();
        else
            show();
    }
}
