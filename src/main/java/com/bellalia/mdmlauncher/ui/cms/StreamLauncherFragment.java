/*
 * Plays the current policy's stream inside a black full-screen FrameLayout, with a transparent
 * touch layer above it. The view is built in onCreateView from LauncherManager's current policy,
 * torn down in onDestroyView and rebuilt on a policy change. While the fragment is started, a
 * main-thread Handler runs a watchdog that calls StreamView.checkState every five seconds. Back
 * and home presses are ignored here.
 */
package com.bellalia.mdmlauncher.ui.cms;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.ui.BaseLauncherFragment;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Launcher for a stream policy: plays the policy's playlist full screen in a StreamView, with a
 * watchdog that skips items that overrun. Taps still reach the activity for the settings gesture.
 */
public class StreamLauncherFragment extends Fragment implements BaseLauncherFragment {

    static Logger log = LoggerFactory.getLogger(StreamLauncherFragment.class);

    /**
     * Used both as the first delay after onStart and as the repeat period of the watchdog.
     */
    private static final long WATCHDOG_INTERVAL_MS = 5000L;

    private FrameLayout container;
    private StreamView streamView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each check, even when the check throws, so it keeps running until
     * onStop removes it; a null streamView between close and show just skips that check.
     */
    private final Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            try {
                if (streamView != null)
                    streamView.checkState();
            } catch (Exception e) {
                log.error("", e);
            }
            handler.postDelayed(this, WATCHDOG_INTERVAL_MS);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        container = new FrameLayout(requireContext());
        container.setBackgroundColor(Color.BLACK);
        showStream();
        return container;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The first check comes one interval after start, not at once.
        handler.postDelayed(watchdog, WATCHDOG_INTERVAL_MS);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Breaks the self-posting chain; without it the watchdog would go on after the fragment
        // stops.
        handler.removeCallbacks(watchdog);
    }

    @Override
    public void onDestroyView() {
        // Releases the StreamView and empties the container each time the view goes; onCreateView
        // builds a fresh one.
        closeStream();
        super.onDestroyView();
    }

    /**
     * Empty on purpose, so back and home do nothing while a stream plays.
     */
    @Override
    public void handleOnBackPressed() {
    }

    @Override
    public void handleHomeButtonPress(Intent intent) {
    }

    @Override
    public void handleChangePolicy() {
        // Closing first releases the old stream and empties the container before new views are
        // added; showStream then reads the policy again, so the new one is used.
        closeStream();
        showStream();
    }

    private void showStream() {
        try {
            // A null policy or a missing stream section throws here; the catch below leaves just
            // the black container.
            Policy policy = LauncherManager.get().currPolicyData;
            streamView = new StreamView(requireContext(), requireActivity(), policy.getPolicySubCategoryStream().getStream(),
                    policy.getKioskGeneral().getNavigationData());
            container.addView(streamView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // A transparent layer on top passes each touch to the activity and, by returning
            // false, on to the stream below.
            View touchOverlay = new View(requireContext());
            touchOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // getActivity is null once detached, so the touch is then only passed on; the
                    // cast needs the host to be LauncherMainActivity.
                    LauncherMainActivity activity = (LauncherMainActivity) getActivity();
                    if (activity != null)
                        activity.handleTouch(event);
                    return false;
                }
            });
            // Added after the stream view so it lies on top and sees each touch first.
            container.addView(touchOverlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void closeStream() {
        try {
            if (streamView != null)
                streamView.close();
            streamView = null;
            // Removes both the stream view and the touch layer.
            container.removeAllViews();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
