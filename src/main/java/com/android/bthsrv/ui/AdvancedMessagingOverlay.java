package com.android.bthsrv.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.Manager;
import com.android.bthsrv.services.AdvancedMessageStatusTracker;
import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.lib.R;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import oemsrc.OEMManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ImageTools;
import org.bellalia.common.tools.android.NetworkTools;

/**
 * Full Screen Message shown as a {@link WindowManager} overlay window instead of a launched
 * Activity.
 *
 * <p>Threading: every {@link WindowManager#addView}/{@code removeView} and every touch of a view
 * property is marshalled onto the main looper. Publish failures are contained here and reported
 * as {@code false}, so the caller can fall back to the Activity.</p>
 */
public class AdvancedMessagingOverlay {

    static Logger log = LoggerFactory.getLogger(AdvancedMessagingOverlay.class);

    /**
     * Single instance whose view and item state are touched only on the main thread.
     */
    private static final AdvancedMessagingOverlay INSTANCE = new AdvancedMessagingOverlay();

    public static AdvancedMessagingOverlay get() {
        return INSTANCE;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Non-null only while attached. Touched exclusively on the main thread. */
    private volatile View overlayView;

    private TextView textViewBodyText;
    private ImageView imageViewBackground;
    private MediaPlayer mp;
    private boolean isLoop;

    /** Identity of the item currently on screen. Async loads compare against this so a slow
     * image/audio fetch can never land on the next message's view. Touched on the main thread. */
    private AdvancedMessagingItem currentItem;

    /**
     * Caller's message-status key awaiting a confirmed UI presentation, or {@code null}.
     */
    private String pendingStatusKey;

    /**
     * Set once the message image has been applied to the view. While it has not been and an
     * image was requested, {@code pendingStatusKey} is not confirmed as shown even if the window
     * already has focus. No-image messages have nothing to load and start ready.
     * Main-thread only.
     */
    private boolean contentReady;

    /**
     * One-shot draw listener that defers the {@code shown()} confirmation to the next draw.
     * Held so it can be removed if the window goes away first. Main-thread only.
     */
    private ViewTreeObserver.OnDrawListener shownDrawListener;

    /** Counts consecutive removal failures. Main-thread only. */
    private int removalRetries;

    /** Delay before re-attempting removal of an overlay that failed to detach. */
    static final long REMOVAL_RETRY_MS = 2000;

    /**
     * Shared by the message timeout and the removal retry; both simply call dismiss.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            log.debug("VDEV-14608: message timeout reached, dismissing overlay");
            dismiss();
        }
    };

    private AdvancedMessagingOverlay() {
    }

    /**
     * The user-granted "draw over other apps" permission. Never throws; without the permission
     * it returns false and the caller uses the Activity.
     *
     * @param context any context; the application context is sufficient.
     * @return true when an overlay may be added now.
     */
    public static boolean canShowOverlay(Context context) {
        try {
            // Settings.canDrawOverlays exists from API 23 on. The broad catch turns a missing
            // method or any other error into the Activity path.
            if (!Settings.canDrawOverlays(context)) {
                log.debug("VDEV-14608: canDrawOverlays=false, message stays on the Activity path");
                return false;
            }
            return true;
        } catch (Throwable t) {
            log.error("VDEV-14608: canDrawOverlays check failed, falling back to Activity", t);
            return false;
        }
    }

    /** @return true while a message overlay window is attached. */
    public boolean isShowing() {
        // Reads the volatile handle, so it may be called from any thread.
        return overlayView != null;
    }

    /**
     * Shows (or updates) the full-screen message overlay. Safe to call from any thread.
     *
     * @return true when the overlay was shown; false when it could not be published and the
     *         caller must use the Activity.
     */
    public boolean show(final AdvancedMessagingItem advancedMessagingItem) {
        return show(advancedMessagingItem, null);
    }

    /**
     * Overload that carries the caller's message-status key so the overlay path confirms
     * {@code shown} once the item is presented on screen and {@code failed} when its content
     * cannot be shown. {@code statusKey == null} means no status confirmation.
     */
    public boolean show(final AdvancedMessagingItem advancedMessagingItem, final String statusKey) {
        try {
            // An array holder, because the anonymous task can only write through an effectively
            // final local. If the wait times out, false reaches the caller.
            final boolean[] ok = new boolean[] { false };
            runOnMainSync(new CancellableMainTask() {
                @Override
                public void run(Cancellation cancellation) {
                    ok[0] = showOnMainThread(advancedMessagingItem, cancellation, statusKey);
                }
            });
            return ok[0];
        } catch (Throwable t) {
            log.error("VDEV-14608: failed to show message overlay", t);
            return false;
        }
    }

    boolean showOnMainThread(AdvancedMessagingItem advancedMessagingItem, Cancellation cancellation) {
        return showOnMainThread(advancedMessagingItem, cancellation, null);
    }

    /**
     * Confirms the pending status key once the overlay window is the current, focused window
     * with its content ready. The confirmation is deferred to the next draw through a one-shot
     * {@link ViewTreeObserver.OnDrawListener}, which removes itself on a later loop pass.
     */
    private void reportOverlayShown(final View view) {
        // Returning while a listener is already armed keeps one confirmation in flight. That
        // listener reads pendingStatusKey when it fires, so it also covers a key set by a later
        // update.
        if (pendingStatusKey == null || !contentReady || view == null
                || view != overlayView || !view.hasWindowFocus()
                || shownDrawListener != null) {
            return;
        }
        final ViewTreeObserver observer = view.getViewTreeObserver();
        // Adding a listener to a dead observer throws, so arming is skipped here. A later focus
        // gain or image arrival calls this method again.
        if (!observer.isAlive()) {
            return;
        }
        final ViewTreeObserver.OnDrawListener drawListener = new ViewTreeObserver.OnDrawListener() {
            @Override
            public void onDraw() {
                final ViewTreeObserver.OnDrawListener self = this;
                // ViewTreeObserver does not allow a draw listener to remove itself inside its own
                // onDraw, so the removal is posted to a later loop pass. Until then the listener
                // may fire again; the identity check below ignores those calls.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            view.getViewTreeObserver().removeOnDrawListener(self);
                        } catch (Throwable ignored) {
                        }
                    }
                });
                // A listener that was cleared or superseded does nothing, so only the most
                // recently armed one can confirm.
                if (shownDrawListener != this) {
                    return;
                }
                shownDrawListener = null;
                String key = pendingStatusKey;
                // State may have changed since the listener was armed, so every condition is
                // checked again at draw time. The key read here is the one pending now, not the
                // one pending when the listener was armed.
                if (key != null && contentReady && view == overlayView && view.hasWindowFocus()) {
                    pendingStatusKey = null;
                    AdvancedMessageStatusTracker.get().shown(key, "overlay");
                }
            }
        };
        shownDrawListener = drawListener;
        observer.addOnDrawListener(drawListener);
        // Forces a draw so the listener fires even when nothing else would redraw the window.
        view.invalidate();
    }

    /**
     * Drops the reference to a previous show's draw listener and, when the window it was bound
     * to is given, detaches it from that window. Main-thread only.
     */
    private void clearShownDrawListener(View boundTo) {
        ViewTreeObserver.OnDrawListener stale = shownDrawListener;
        shownDrawListener = null;
        if (stale == null || boundTo == null) {
            return;
        }
        try {
            ViewTreeObserver observer = boundTo.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnDrawListener(stale);
            }
        } catch (Throwable ignored) {
            log.debug("VDEV-15904: could not remove the stale draw listener", ignored);
        }
    }

    /**
     * Reports the pending status key as failed, if there is one. Main-thread only.
     */
    private void reportOverlayContentFailed(String reason) {
        String key = pendingStatusKey;
        if (key == null) {
            return;
        }
        pendingStatusKey = null;
        AdvancedMessageStatusTracker.get().failed(key, reason);
    }

    private static boolean hasImage(AdvancedMessagingItem item) {
        // True only when the item, its image and a non-empty URL are all present.
        return item != null && item.getImage() != null
                && StringUtils.isNotEmpty(item.getImage().getUrl());
    }

    boolean showOnMainThread(AdvancedMessagingItem advancedMessagingItem, Cancellation cancellation, String statusKey) {
        final Context appContext = Manager.get().appContext;
        try {
            // A caller that already fell back to the Activity must not cause a late window.
            if (cancellation.isCancelled()) {
                log.warn("VDEV-14608: show cancelled before it ran; the caller has fallen back to the Activity");
                return false;
            }

            final WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) {
                log.error("VDEV-14608: no WindowManager, falling back to Activity");
                return false;
            }

            if (overlayView == null) {
                // Give the fresh window the theme's opaque windowBackground so nothing behind it
                // shows through, even before an image is applied.
                final LayoutInflater inflater = LayoutInflater.from(themedContext(appContext));
                final View newOverlayView = inflater.inflate(R.layout.activity_advanced_messaging, null);
                newOverlayView.setBackground(defaultBackground(appContext));
                // Only the reference is dropped, because the window that listener was bound to is
                // gone. Left set, it would make the armed-listener guard in reportOverlayShown
                // block confirmation for the new window.
                clearShownDrawListener(null);
                // overlayView is assigned only after addView returns. If addView throws, the catch
                // below finds no handle and removeViewQuietly reports that nothing is attached.
                windowManager.addView(newOverlayView, buildLayoutParams());
                overlayView = newOverlayView;
                textViewBodyText = (TextView) newOverlayView.findViewById(R.id.textViewBodyText);
                imageViewBackground = (ImageView) newOverlayView.findViewById(R.id.imageViewMessageBackground);
                installDismissKeyListener(newOverlayView);
                // Confirm `shown` only once the new window has gained focus.
                newOverlayView.getViewTreeObserver().addOnWindowFocusChangeListener(
                        new ViewTreeObserver.OnWindowFocusChangeListener() {
                            @Override
                            public void onWindowFocusChanged(boolean hasFocus) {
                                // Ignore a late event from a window that has already been replaced.
                                if (hasFocus && overlayView == newOverlayView) {
                                    reportOverlayShown(newOverlayView);
                                }
                            }
                        });
                // A new window starts its removal-failure count from zero.
                removalRetries = 0;
                // If the caller gave up while addView ran, undo the window just created.
                if (cancellation.isCancelled()) {
                    log.warn("VDEV-14608: show cancelled during addView; removing the window just added");
                    if (!removeViewQuietly()) {
                        // Keep the handle; a later dismiss retries the removal.
                        log.error("VDEV-14608: could not remove the cancelled overlay; handle retained for a later dismiss");
                    }
                    return false;
                }
                log.info("VDEV-14608: message overlay added, windowType={}",
                        AdvancedMessagingDisplayPolicy.overlayWindowType(Build.VERSION.SDK_INT));
            } else {
                // Already showing an overlay: update in place.
                mainHandler.removeCallbacks(timeoutRunnable);
                // The previous item's sound stops at once. Its display effects are not reverted
                // here; only dismiss reverts them.
                stopSound();
                // Hide the previous message's image before the new asset is decoded.
                clearMessageImage();
                log.debug("VDEV-14608: updating message already shown as overlay");
            }

            this.currentItem = advancedMessagingItem;
            // Hold the caller's status until the message is actually presented.
            this.pendingStatusKey = statusKey;
            render(advancedMessagingItem);
            // On the update path the window is already focused, so confirmation can be armed now.
            reportOverlayShown(overlayView);
            return true;
        } catch (Throwable t) {
            // Dropped without a failed report, since the caller's fallback takes over the message.
            pendingStatusKey = null;
            log.error("VDEV-14608: could not add message overlay, falling back to Activity", t);
            // A partially-added window must not be left behind; the caller now shows the Activity.
            try { removeViewQuietly(); } catch (Throwable ignored) {}
            return false;
        }
    }

    /** A context carrying the full-screen message theme, or the plain context if it cannot be
     * applied. */
    private static Context themedContext(Context base) {
        try {
            // Any error here falls back to the plain context, which inflates the layout without
            // the theme.
            return new ContextThemeWrapper(base, com.bellalia.commons.tools.R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        } catch (Throwable t) {
            log.error("VDEV-14608: could not resolve the message theme, using the plain context", t);
            return base;
        }
    }

    /**
     * The theme's {@code windowBackground}, resolved from the full-screen message theme.
     * Never null: if resolution fails, an opaque white drawable is used instead.
     */
    private static Drawable defaultBackground(Context context) {
        try {
            TypedArray windowBackground = themedContext(context)
                    .obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
            Drawable drawable;
            try {
                drawable = windowBackground.getDrawable(0);
            } finally {
                // Recycling in finally returns the TypedArray even when getDrawable throws.
                windowBackground.recycle();
            }
            if (drawable != null) {
                return drawable;
            }
        } catch (Throwable t) {
            log.error("VDEV-14608: could not resolve windowBackground", t);
        }
        // White is used when the theme gives no windowBackground or resolution throws.
        return new ColorDrawable(Color.WHITE);
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        int type = AdvancedMessagingDisplayPolicy.overlayWindowType(Build.VERSION.SDK_INT);
        // No FLAG_NOT_FOCUSABLE is set, so the window can take key focus. Both the key listener
        // and the focus-based shown confirmation rely on that.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Full screen in both dimensions. RGBA_8888 permits translucency, so opacity comes from
        // the background set on the view.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                flags,
                PixelFormat.RGBA_8888);
        params.gravity = Gravity.TOP | Gravity.START;
        return params;
    }

    /**
     * Makes the overlay view focusable, gives it focus and dismisses the overlay when BACK or
     * ESCAPE is released.
     */
    private void installDismissKeyListener(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key release acts: BACK or ESCAPE on ACTION_UP is consumed, while every
                // ACTION_DOWN returns false.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return false;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                    log.debug("VDEV-14608: message overlay dismissed by key {}", keyCode);
                    dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    private void render(final AdvancedMessagingItem advancedMessagingItem) {
        // Arm the message timeout (given in seconds).
        if (advancedMessagingItem.getWithTimeout() != null
                && advancedMessagingItem.getWithTimeout() && advancedMessagingItem.getTimeOut() > 0) {
            // Converts seconds to milliseconds: a timeOut of 30 dismisses after 30000 ms. The
            // Boolean is null-checked first so unboxing cannot throw.
            mainHandler.postDelayed(timeoutRunnable, advancedMessagingItem.getTimeOut() * 1000);
        }

        // Per-message display effects; reverted in dismiss().
        MessageDisplayEffects.get().apply(Manager.get().appContext, advancedMessagingItem, this);

        // A message without an image has nothing to load, so it is ready at once. One with an
        // image stays not-ready until the image has been applied; a failed load reports failed()
        // instead of shown.
        final boolean isWithImage = hasImage(advancedMessagingItem);
        // A null image or an empty URL counts as no image, which makes the item ready at once.
        this.contentReady = !isWithImage;

        // Text: never let a bad string crash delivery.
        try {
            textViewBodyText.setText(advancedMessagingItem.getBodyText());
        } catch (Exception e) {
            log.error("VDEV-14608: failed to set message body text", e);
        }
        try {
            if (StringUtils.isNotEmpty(advancedMessagingItem.getTextColor())) {
                textViewBodyText.setTextColor(Color.parseColor(advancedMessagingItem.getTextColor()));
            }
        } catch (Exception e) {
            log.error("VDEV-14608: bad textColor '{}'", advancedMessagingItem.getTextColor(), e);
        }

        // Image and audio are fetched off the main thread, one after the other on a single
        // thread: the image first, then the audio, which runs even if the image failed.
        try {
            // A null audioLoop counts as false rather than throwing on unboxing.
            isLoop = advancedMessagingItem.getAudioLoop() != null && advancedMessagingItem.getAudioLoop();
            // One plain thread is started per render. An older item's thread keeps running after
            // an update, and the currentItem checks on the main thread drop its results.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setBackground(advancedMessagingItem);
                    } catch (Throwable t) {
                        log.error("VDEV-14608: failed to load/apply the message background image", t);
                        // Report the failure on the main thread, only for the item still shown.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Identity match, so an image failure of a replaced or dismissed
                                // item reports nothing.
                                if (currentItem == advancedMessagingItem) {
                                    reportOverlayContentFailed("Image could not be loaded: "
                                            + advancedMessagingItem.getImage().getUrl() + " (" + String.valueOf(t) + ")");
                                }
                            }
                        });
                    }
                    try {
                        startSound(advancedMessagingItem);
                    } catch (Exception e) {
                        log.error("VDEV-14608: failed to load/start the message audio", e);
                    }
                }
            }).start();
        } catch (Exception e) {
            log.error("VDEV-14608: failed to start the message asset loader thread", e);
        }
    }

    /**
     * Hides the overlay, cancels the timeout and stops audio. No-op when not showing.
     * Safe to call from any thread.
     */
    public void dismiss() {
        // Reads the volatile handle on the calling thread, so a dismiss with nothing showing never
        // blocks on the main thread.
        if (overlayView == null) {
            return;
        }
        runOnMainSync(new CancellableMainTask() {
            @Override
            public void run(Cancellation cancellation) {
                // Checked again on the main thread, since another dismiss may have removed the
                // window after the check above.
                if (overlayView == null) {
                    return;
                }
                // Hidden before any confirmed presentation: drop the pending status with no event.
                pendingStatusKey = null;
                clearShownDrawListener(overlayView);
                mainHandler.removeCallbacks(timeoutRunnable);
                stopSound();
                // On failure, currentItem, the display effects and the OEM hook are left as they
                // are, and the next attempt repeats the whole dismiss.
                if (!removeViewQuietly()) {
                    // The window is still attached: keep the handle and the item state and retry.
                    scheduleRemovalRetry();
                    return;
                }
                removalRetries = 0;
                currentItem = null;
                // Revert the per-message display effects now that the window is gone.
                try {
                    MessageDisplayEffects.get().restore(Manager.get().appContext, AdvancedMessagingOverlay.this);
                } catch (Exception e) {
                    log.error("VDEV-14608: failed to restore volume/active-source after the message", e);
                }
                try {
                    OEMManager.get().onAdvancedMsgActivityStop(Manager.get().appContext);
                } catch (Exception e) {
                    log.error("VDEV-14608: OEM onAdvancedMsgActivityStop hook failed", e);
                }
                log.debug("VDEV-14608: message overlay dismissed");
            }
        });
    }

    /**
     * Schedules another dismiss attempt for a window that did not come down, reusing the
     * timeout runnable as the trigger. Main-thread.
     */
    private void scheduleRemovalRetry() {
        if (shouldReportRemovalFailure()) {
            log.error("VDEV-14608: could not remove the overlay window (attempt {}); retrying in {}ms",
                (removalRetries + 1), REMOVAL_RETRY_MS);
        }
        removalRetries++;
        // Removing first keeps at most one pending trigger, so a message timeout and a retry never
        // both queue a dismiss. While removal keeps failing, a retry runs every 2000 ms.
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, REMOVAL_RETRY_MS);
    }

    /**
     * True for the first removal failure and for every 30th attempt after it, so repeated
     * failures are reported at error level without flooding the log.
     */
    boolean shouldReportRemovalFailure() {
        int attempt = removalRetries + 1;
        // Attempts 1, 30, 60 and so on report at error level. For example, with removalRetries at
        // 29 the attempt is 30 and is reported.
        return attempt == 1 || (attempt % 30) == 0;
    }

    /**
     * The single guarded detach. A failure is logged rather than thrown, and {@code overlayView}
     * is dropped only once the window is detached or was never attached, so a later dismiss can
     * retry a failed detach.
     *
     * <p>{@link IllegalArgumentException} from removing a window that is already gone is not a
     * failure.</p>
     *
     * <p>Main-thread only.</p>
     *
     * @return true when no window remains attached (removed, or there never was one).
     */
    private boolean removeViewQuietly() {
        final View viewToRemove = overlayView;
        if (viewToRemove == null) {
            textViewBodyText = null;
            return true;
        }
        try {
            WindowManager windowManager = (WindowManager) Manager.get().appContext
                    .getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(viewToRemove);
            }
        } catch (IllegalArgumentException gone) {
            // The view is not attached, so the window is already gone.
            log.warn("VDEV-14608: overlay window was already detached, treating as removed: {}", String.valueOf(gone));
        } catch (Throwable t) {
            if (shouldReportRemovalFailure()) {
                log.error("VDEV-14608: failed to remove the message overlay window (attempt {}); keeping the handle for a retry",
                        removalRetries + 1, t);
            } else {
                log.debug("VDEV-14608: overlay removal still failing (attempt {}): {}",
                        removalRetries + 1, String.valueOf(t));
            }
            return false;
        }
        // Reached only when removeView returned or the view was already detached. Any other
        // failure has returned above, keeping the handle for the retry.
        overlayView = null;
        textViewBodyText = null;
        return true;
    }

    /** Stops and releases the current audio player, if any. */
    private void stopSound() {
        try {
            if (mp != null) {
                try {
                    mp.stop();
                } finally {
                    mp.release();
                }
            }
        } catch (Exception e) {
            log.error("VDEV-14608: failed to stop/release the message audio player", e);
        } finally {
            mp = null;
        }
    }

    /**
     * Downloads (if needed) and starts the message audio. The blocking fetch+prepare run here
     * (off the main thread); the MediaPlayer is only started on the main thread, and only if the
     * same item is still current.
     */
    private void startSound(final AdvancedMessagingItem advancedMessagingItem) throws IOException {
        if (advancedMessagingItem.getAudio() == null
                || StringUtils.isEmpty(advancedMessagingItem.getAudio().getUrl())) {
            return;
        }
        File audiofile = getOrDownloadFile(advancedMessagingItem.getAudio().getUrl());
        final MediaPlayer player = new MediaPlayer();
        try {
            // All blocking work (source + prepare) happens here, off the UI thread.
            player.setDataSource(audiofile.getCanonicalPath());
            player.prepare();
        } catch (Exception e) {
            log.error("VDEV-14608: failed to prepare the message audio player", e);
            try { player.release(); } catch (Exception ignored) { }
            // The player is released here because it never reaches mp, where stopSound would
            // release it.
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Identity comparison: while the asset was fetched and prepared, a newer show may
                // have replaced currentItem or dismiss may have set it to null.
                if (currentItem != advancedMessagingItem) {
                    // This message was already replaced while we decoded; don't start its sound.
                    log.debug("VDEV-14608: audio arrived for a message that is no longer shown, discarding");
                    try { player.release(); } catch (Exception ignored) { }
                    return;
                }
                // Stops whatever player mp holds before this one takes its place, so at most one
                // player is held.
                stopSound(); // stop any previous message's sound (after the new asset is ready)
                try {
                    // isLoop was set by the render of the current item, and only the current
                    // item's audio gets past the check above.
                    player.setLooping(isLoop);
                    mp = player;
                    player.start();
                } catch (Exception e) {
                    log.error("VDEV-14608: failed to start the prepared message audio player", e);
                    stopSound();
                }
            }
        });
    }

    /**
     * Applies the message image. Runs off the main thread for the fetch and bitmap decode, and
     * marshals only the view mutation onto the main thread (guarded against a superseding item).
     */
    private void setBackground(final AdvancedMessagingItem advancedMessagingItem) throws IOException {
        if (advancedMessagingItem.getImage() == null
                || StringUtils.isEmpty(advancedMessagingItem.getImage().getUrl())) {
            return;
        }
        File imageFile = getOrDownloadFile(advancedMessagingItem.getImage().getUrl());
        // Scaled decode to the display size; a full decode is the fallback.
        final Context appContext = Manager.get().appContext;
        final DisplayMetrics displayMetrics = appContext.getResources().getDisplayMetrics();
        Drawable bitmapDrawable;
        try {
            bitmapDrawable = ImageTools.createDrawableImageFromPath(appContext.getResources(),
                    imageFile.getCanonicalPath(), displayMetrics.widthPixels,
                    displayMetrics.heightPixels);
        } catch (Exception e) {
            log.error("VDEV-14608: scaled decode of the message background failed, falling back to a full decode", e);
            // BitmapDrawable.createFromPath returns null when the file cannot be decoded. The main
            // thread then reports that null as a failed item.
            bitmapDrawable = BitmapDrawable.createFromPath(imageFile.getCanonicalPath());
        }

        final Drawable decodedDrawable = bitmapDrawable;
        // The fit is resolved here, off the main thread, and captured together with the drawable.
        final MessageImageFit.Fit fit = MessageImageFit.fitFor(advancedMessagingItem.getStretchImage());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only apply the image to the item that is still showing.
                if (currentItem != advancedMessagingItem) {
                    return;
                }
                if (decodedDrawable == null) {
                    // Nothing to show: the window keeps its opaque backdrop and the item is
                    // reported as failed rather than shown.
                    reportOverlayContentFailed("Image could not be decoded: " + advancedMessagingItem.getImage().getUrl());
                    return;
                }
                if (!setMessageImage(decodedDrawable, fit)) {
                    reportOverlayContentFailed("Image could not be applied to the screen: "
                            + advancedMessagingItem.getImage().getUrl());
                    return;
                }
                // The image is on screen; only now may the item be confirmed as shown.
                contentReady = true;
                reportOverlayShown(overlayView);
            }
        });
    }

    /**
     * Puts the decoded image on the background ImageView, choosing the scale type from the fit.
     *
     * @param drawable decoded image, or {@code null} when the asset was missing/undecodable.
     * @param fit      how the image is scaled; {@code COVER} crops, anything else fits inside.
     * @return {@code true} only when the image was applied. A missing view, a null drawable or a
     *         failed set return {@code false}.
     */
    private boolean setMessageImage(Drawable drawable, MessageImageFit.Fit fit) {
        try {
            if (overlayView == null || imageViewBackground == null) {
                return false;
            }
            if (drawable == null) {
                // Leave the opaque window background visible instead of a stale image.
                log.warn("VDEV-14608: null message image (asset missing or undecodable); leaving the opaque backdrop rather than a see-through window");
                clearMessageImage();
                return false;
            }
            imageViewBackground.setScaleType(fit == MessageImageFit.Fit.COVER
                    ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
            imageViewBackground.setImageDrawable(drawable);
            log.info("VDEV-15288: message image applied with fit={}", fit);
            return true;
        } catch (Exception e) {
            log.error("VDEV-14608: error setting the message image", e);
            return false;
        }
    }

    /**
     * Clears the image from the message window.
     */
    private void clearMessageImage() {
        try {
            if (imageViewBackground != null) {
                imageViewBackground.setImageDrawable(null);
            }
        } catch (Exception e) {
            log.error("VDEV-14608: error clearing the message image", e);
        }
    }

    /** Reuses the cached asset if present under the app cache dir, otherwise downloads it
     * (blocking; off main thread). */
    private File getOrDownloadFile(String fileUrl) throws IOException {
        // Assets are cached by the URL's last path segment only, so two URLs ending in the same
        // name share one cached file.
        String fname = Uri.parse(fileUrl).getLastPathSegment();
        String cacheDir = Manager.get().appContext.getCacheDir().getCanonicalPath();
        String tmpfile = cacheDir + "/" + fname;
        tmpfile = FilenameUtils.normalize(tmpfile);
        // FilenameUtils.normalize returns null when ".." climbs above the root. The canonical-path
        // prefix check rejects any name that escapes the cache dir, such as a last segment of
        // "../x". Appending the separator also rejects a path equal to the cache dir itself.
        if (tmpfile == null
                || !new File(tmpfile).getCanonicalPath().startsWith(cacheDir + File.separator)) {
            throw new IOException("Asset file name resolves outside the cache dir: " + fileUrl);
        }
        File file = new File(tmpfile);
        // An existing 0-byte file would otherwise count as cached and never be downloaded again.
        if (file.exists() && file.length() == 0L) {
            // An empty cached asset is unusable; discard it and download it again.
            log.warn("VDEV-14608: discarding a 0-byte cached asset and re-downloading: {}", tmpfile);
            if (!file.delete()) {
                log.error("VDEV-14608: could not delete the 0-byte cached asset: {}", tmpfile);
            }
        }
        if (!file.exists()) {
            tmpfile = FilenameUtils.normalize(file.getCanonicalPath());
            // A failed download is only logged. The returned file may then be absent, and the
            // failure surfaces when the caller reads it.
            if (!NetworkTools.get().DownloadFile(Manager.get().appContext, fileUrl, tmpfile)) {
                log.error("VDEV-14608: asset download reported failure: {}", fileUrl);
            }
        }
        return file;
    }

    /** Overlay feature flag, on by default; false selects the Activity path. Read from
     * {@link ConfigManager}. */
    public static boolean isOverlayPrefEnabled() {
        try {
            // Defaults to true, including when the config cannot be read.
            return ConfigManager.get().getBoolean("adv_msg_use_overlay", true);
        } catch (Throwable t) {
            log.error("VDEV-14608: failed reading adv_msg_use_overlay", t);
            return true;
        }
    }

    /** Lets a main-thread task see whether its caller has stopped waiting for it. */
    interface Cancellation {
        boolean isCancelled();
    }

    interface CancellableMainTask {
        void run(Cancellation cancellation);
    }

    /** Used when the task runs directly on the main thread and can never be cancelled. */
    private static final Cancellation NOT_CANCELLED = new Cancellation() {
        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    /** Longest time a caller waits for a task posted to the main thread. */
    private static final long MAIN_THREAD_WAIT_MS = 10000;

    /**
     * Runs {@code task} on the main thread and waits for it to finish. Runs it directly when
     * already on the main thread. The wait is bounded; on timeout or interruption the task is
     * cancelled, so a late run does nothing.
     */
    private void runOnMainSync(CancellableMainTask task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Running inline avoids posting to the very looper the caller is blocking, which would
            // otherwise wait out the full timeout.
            task.run(NOT_CANCELLED);
            return;
        }
        // The waiter holds lock from the post until it waits, and the task sets done only inside
        // the same lock. Its notifyAll therefore cannot fire before the waiter is waiting and be
        // missed.
        final Object lock = new Object();
        final boolean[] done = new boolean[] { false };
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final Cancellation cancellation = new Cancellation() {
            @Override
            public boolean isCancelled() {
                return cancelled.get();
            }
        };
        final Runnable posted = new Runnable() {
            @Override
            public void run() {
                try {
                    if (cancelled.get()) {
                        // The waiter has already given up; do not act on its behalf.
                        log.warn("VDEV-14608: dropping a main-thread task the caller stopped waiting for");
                        return;
                    }
                    task.run(cancellation);
                } catch (Throwable t) {
                    log.error("VDEV-14608: message overlay main-thread task failed", t);
                } finally {
                    synchronized (lock) {
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }
        };
        synchronized (lock) {
            mainHandler.post(posted);
            long deadline = System.currentTimeMillis() + MAIN_THREAD_WAIT_MS;
            // The loop runs on done, and the remaining time is recomputed against a fixed
            // deadline. This absorbs spurious and early wakeups, so a caller never waits more than
            // MAIN_THREAD_WAIT_MS (10000 ms) in total.
            while (!done[0]) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    // The caller takes its fallback, so the task must not also act.
                    cancelled.set(true);
                    mainHandler.removeCallbacks(posted);
                    log.error("VDEV-14608: timed out waiting for the main thread, cancelled the pending overlay task");
                    return;
                }
                try {
                    lock.wait(remaining);
                } catch (InterruptedException interrupted) {
                    cancelled.set(true);
                    mainHandler.removeCallbacks(posted);
                    // Restores the interrupt status for the caller after giving up the wait.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

}
