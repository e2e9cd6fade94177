/*
 * Plays a stream's playlist one item at a time inside a frame layout, showing each item as video
 * through ExoPlayer, as a page in a CMS web view, or as a bitmap in an image view. playNextMedia
 * picks the item at currentMediaIndex and dispatches on its type. Each display path ends by
 * calling advanceAndDoNext, which bumps the index and re-enters playNextMedia, so playback is a
 * self-continuing chain. The chain is driven by player events, delayed main-thread runnables, or a
 * background image thread. A generation counter lets image threads drop out once a newer item has
 * started, checkState acts as an outside watchdog for items that overrun, and close stops the
 * chain and releases the player and the static video cache.
 */
package com.bellalia.mdmlauncher.ui.cms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.ui.PlayerView;

import com.bellalia.kiosk.commons.entities.policies.NavigationData;
import com.bellalia.kiosk.commons.entities.policies.PlaylistItem;
import com.bellalia.kiosk.commons.entities.policies.Stream;
import com.bellalia.kiosk.commons.entities.policies.StreamContentItem;
import com.bellalia.mdmlauncher.R;
import com.bellalia.mdmlauncher.tools.NavigationTools;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ImageTools;
import org.bellalia.common.tools.android.oem.OEMHelper;

/**
 * All three content views live in the inflated layout at once, and each display method hides them
 * all before showing only the one it needs. The optional navigation bar is shown only for web
 * items; video and image items hide its container.
 */
public class StreamView extends FrameLayout {

    static Logger log = LoggerFactory.getLogger(StreamView.class);

    Activity activity;
    ExoPlayer exoPlayer;

    private ImageView imageView;
    private PlayerView videoView;
    private CMSWebView webView;
    private final Stream stream;
    private List<PlaylistItem> playlistItems;
    private Handler handler;

    private FrameLayout navigationContainer;
    private NavigationData navigationData;
    private NavigationView navigationView;
    /**
     * On ACTION_DOWN this asks the navigation view to show itself temporarily. It returns false so
     * the touch is not consumed and still reaches the container. It is attached only in the
     * "showWhenTouch" navigation state.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (navigationView != null) {
                    navigationView.showNavigationTemporarily();
                }
            }
            return false;
        }
    };
    /**
     * Maps the navigation bar's back, home and forward buttons onto the web view. Each callback
     * checks for null, so a button press does nothing if the web view is missing.
     */
    private NavigationView.NavigationListener navigationListener = new NavigationView.NavigationListener() {

        @Override
        public void onBackClicked() {
            if (webView != null) {
                webView.goBack();
            }
        }

        @Override
        public void onHomeClicked() {
            if (webView != null) {
                webView.loadTrustedUrl(true);
            }
        }

        @Override
        public void onForwardClicked() {
            if (webView != null) {
                webView.goForward();
            }
        }
    };

    /**
     * Built together with the player on the first video and reused as the data source for every
     * later video's media source. It stays null until a video item has played.
     */
    private DataSource.Factory cacheDataSourceFactory;
    /**
     * Index into playlistItems. After the last item it can equal the list size; playNextMedia then
     * wraps it or stops, and checkState treats it as out of bounds.
     */
    private int currentMediaIndex = 0;
    /**
     * Wall-clock milliseconds at which the current item started, set in playNextMedia and compared
     * against the item's duration in checkState.
     */
    Long currentMediaStartTime = 0L;
    /**
     * Base delay in milliseconds for image retry backoff. It keeps 5000 unless init reads a
     * parseable "image_base_delay" value.
     */
    private int imageBaseDelay = 5000;
    /**
     * Counts consecutive failed loads of a single-image playlist. It is reset to 0 whenever an
     * image item goes on to advance.
     */
    private int countAttempt = 0;
    private final int maxRetries = 1000;
    /**
     * Set only by close. playNextMedia, the web timer and the image thread all check it so that
     * nothing new is scheduled after closing.
     */
    public boolean stopped;
    /**
     * Incremented each time playNextMedia starts an item. Image threads capture its value and stop
     * once it changes; it is volatile because those threads read it off the main thread.
     */
    private volatile int mediaGeneration = 0;

    /**
     * With no navigation data, no navigation bar is built and navigationContainer stays null,
     * which the display methods check for.
     */
    public StreamView(Context context, Activity activity, Stream stream) {
        super(context);
        this.activity = activity;
        this.stream = stream;
        init(context);
    }

    public StreamView(Context context, Activity activity, Stream stream, NavigationData navigationData) {
        super(context);
        // Must be assigned before init runs, because init decides from it whether to build the
        // navigation bar.
        this.navigationData = navigationData;
        this.activity = activity;
        this.stream = stream;
        init(context);
    }

    /**
     * The views have to be looked up and the handler created before initPlayList. That call clears
     * the handler's queue and starts playing the first item right away.
     */
    private void init(Context context) {
        // inflate layout
        LayoutInflater.from(context).inflate(R.layout.stream_view, this, true);

        // init navigation
        if (navigationData != null) {
            initNavigationBar(navigationData);
        }

        videoView = findViewById(R.id.video_view);
        webView = findViewById(R.id.web_view);
        imageView = findViewById(R.id.image_view);

        webView.prepareCmsWebView();
        webView.setWorkOfflineMode(true);
        handler = new Handler(Looper.getMainLooper());

        videoView.setControllerAutoShow(false);
        videoView.setUseController(false);
        initPlayList();

        // Falls back to "5000" when no value is found; if the value cannot be parsed, the field
        // keeps its default of 5000.
        String imageBaseDelayStr = OEMHelper.get().getPrefOrPropString(
                context, "image_base_delay", "5000");

        try {
            imageBaseDelay = Integer.parseInt(imageBaseDelayStr);
        } catch (NumberFormatException e) {
            log.error("Invalid backoff time");
        }
    }

    /**
     * Adds a new navigation view to the layout's container and applies position, button size,
     * visible buttons and button colour from the navigation data.
     */
    private void initNavigationBar(NavigationData navigationData) {

        navigationContainer = findViewById(R.id.navigationContainer);
        navigationView = new NavigationView(getContext());
        navigationView.setOnNavigationListener(navigationListener);

        navigationContainer.addView(navigationView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        if (navigationData != null) {
            navigationView.setNavigationBarPos(NavigationTools.getNavigatePositionFromStringLocation(navigationData.getLocation()));
            navigationView.scaleButtonsBySize(navigationData.getSize());
            navigationView.setVisibilityButtons(navigationData.getVisibleButtons());
            setButtonsBackgroundColor(navigationData.getButtonBackgroundColor());
        }
    }

    /**
     * A null or empty colour string gives black. A string that Color.parseColor rejects is logged
     * and also leaves black, so the buttons always receive some colour.
     */
    private void setButtonsBackgroundColor(String buttonBackgroundColor) {
        if (navigationView == null) {
            log.warn("navigationView is not initialized");
            return;
        }
        int color = Color.BLACK;
        try {
            if (StringUtils.isNotEmpty(buttonBackgroundColor)) {
                color = Color.parseColor(buttonBackgroundColor);
            }
        } catch (IllegalArgumentException e) {
            log.error("", e);
        }

        navigationView.setButtonsBackgroundColor(color);
    }

    /**
     * Called for each web item after displayWebContent has hidden the container. It first removes
     * any earlier touch listener and stops the navigation view, so the old state's behaviour does
     * not carry over. State names are compared ignoring case.
     */
    private void checkNavigationState(String state) {
        if (navigationContainer == null) {
            return;
        }
        if (navigationView == null) {
            return;
        }

        // reset
        navigationContainer.setOnTouchListener(null);
        navigationView.stop();

        // default
        navigationView.setVisibility(View.VISIBLE);

        if (StringUtils.equalsIgnoreCase(state, "hide")) {
            this.navigationContainer.setVisibility(GONE);
            return;
        }
        if (StringUtils.equalsIgnoreCase(state, "showAlways")) {
            this.navigationContainer.setVisibility(VISIBLE);
            return;
        }
        if (StringUtils.equalsIgnoreCase(state, "showWhenTouch")) {
            this.navigationContainer.setVisibility(VISIBLE);
            // In "showWhenTouch" the container stays visible and catches touches, while the bar
            // itself is hidden until touchListener reveals it.
            navigationView.setVisibility(GONE);
            this.navigationContainer.setOnTouchListener(touchListener);
            return;
        }
        // For an unknown state the container keeps the GONE visibility that displayWebContent gave
        // it, so no bar is shown.
        log.error("Unknown navigation state: " + state);

    }

    /**
     * Restarts playback from the first item. It drops any pending web timers or posted image
     * advances and releases the current player before calling playNextMedia.
     */
    private void initPlayList() {
        playlistItems = stream.getPlaylistItems();
        currentMediaIndex = 0;
        handler.removeCallbacksAndMessages(null);
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            exoPlayer = null;
        }
        playNextMedia();
    }

    /**
     * Everything runs inside one try block, so a failure partway through is logged and any later
     * release steps are skipped.
     */
    public void close() {
        try {
            stopped = true;
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
            // cache is static, so releasing and nulling it here applies to every instance; the
            // next video in any instance creates a new one.
            if (cache != null) {
                cache.release();
                cache = null;
            }
            webView.stopLoading();
            handler.removeCallbacksAndMessages(null);
            if (navigationView != null) {
                navigationView.setOnNavigationListener(null);
                navigationView.close();
            }
        } catch (Exception e) {
            log.error("Error closing stream view", e);
        }
    }

    private void playNextMedia() {
        if (stopped) {
            return;
        }
        // An empty playlist schedules nothing, so the chain ends here.
        if (playlistItems.isEmpty()) {
            log.debug("No items to play");
            return;
        }

        // Example: with three items and looping on, advancing past the third item gives index 3,
        // which is reset to 0 here and plays the first item again. With looping off, playback
        // simply stops.
        if (currentMediaIndex >= playlistItems.size()) {
            log.debug("last item played");
            if (stream.isLoop()) {
                log.debug("looping");
                currentMediaIndex = 0;
            } else {
                log.debug("not looping");
                return;
            }
        }
        PlaylistItem currentItem = playlistItems.get(currentMediaIndex);
        StreamContentItem streamContentItem = currentItem.getStreamContentItem();
        String type = streamContentItem.getType();
        String url = streamContentItem.getUrl();

        // Bumped before dispatch so that an image thread from the previous item sees a mismatch
        // and does not advance a second time.
        mediaGeneration++;
        currentMediaStartTime = System.currentTimeMillis();

        if ("video".equals(type)) {
            displayVideo(url, currentItem);
        } else if ("web".equals(type)) {
            displayWebContent(url, currentItem);
        } else if ("image".equals(type)) {
            displayImage(url, currentItem);
        } else {
            log.error("Unknown media type: " + type);
            // Unknown types are skipped at once by recursing into the next item.
            advanceAndDoNext();
        }
    }

    /**
     * The cache, data source factory and player are created only on the first video and then
     * reused. Each later call only sets a new media source and prepares it.
     */
    private void displayVideo(String url, PlaylistItem playlistItem) {
        try {
            log.debug("Playing video: " + url);
            videoView.setVisibility(View.GONE);
            webView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);

            if (navigationContainer != null) {
                navigationContainer.setVisibility(View.GONE);
            }

            if (exoPlayer == null) {
                if (cache == null) {
                    File cacheDir = new File(activity.getCacheDir(), "media_cache");
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                    long cacheSize = preferences.getLong("stream_player_cache_size", 314572800L); // 300MB
                    LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(cacheSize);
                    cache = new SimpleCache(cacheDir, evictor);
                }

                DefaultDataSource.Factory upstreamFactory = new DefaultDataSource.Factory(activity);
                // FLAG_IGNORE_CACHE_ON_ERROR makes reads bypass the cache after a cache error, so
                // playback carries on from the network.
                cacheDataSourceFactory = new CacheDataSource.Factory()
                        .setCache(cache)
                        .setUpstreamDataSourceFactory(upstreamFactory)
                        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
                exoPlayer = new ExoPlayer.Builder(activity)
                        .setMediaSourceFactory(new ProgressiveMediaSource.Factory(cacheDataSourceFactory))
                        .build();
                // Add listeners
                exoPlayer.addListener(new Player.Listener() {
                    // When the player is ready, the real video length is stored as the "duration"
                    // property of the current item. calcDuration uses that value for videos whose
                    // playlist duration is 0. Zero and TIME_UNSET lengths are only logged and not
                    // stored.
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        if (state == Player.STATE_READY) {
                            long videoDuration = exoPlayer.getDuration();
                            if (videoDuration == 0) {
                                log.warn("Found video duration is 0");
                            } else if (videoDuration == C.TIME_UNSET) {
                                log.warn("Found video duration is TIME_UNSET");
                            } else {
                                // Looks up the item by the current index when the callback fires,
                                // so the type check guards against the index having moved to a
                                // non-video item.
                                PlaylistItem currentItem = getCurrentItem();
                                if (!StringUtils.equalsIgnoreCase(currentItem.getStreamContentItem().getType(), "video")) {
                                    log.error("Video playback state changed to ready, but current item is not a video");
                                } else {
                                    if (currentItem.getProperties() == null) {
                                        currentItem.setProperties(new HashMap<>());
                                    }
                                    Map<String, Object> properties = currentItem.getProperties();
                                    properties.put("duration", videoDuration);
                                }
                            }
                        }
                        // Advancing on STATE_ENDED is how a video hands off to the next item;
                        // videos use no timer.
                        if (state == Player.STATE_ENDED) {
                            advanceAndDoNext();
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        log.error("Error playing video", error);
                        advanceAndDoNext();
                    }
                });
            }

            // A new progressive media source is built on each call from the shared
            // cacheDataSourceFactory, so repeated URLs can be served from the cache.
            MediaItem mediaItem = MediaItem.fromUri(url);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(cacheDataSourceFactory)
                    .createMediaSource(mediaItem);

            exoPlayer.setMediaSource(mediaSource);
            exoPlayer.prepare();
            // The player is attached to the view before the view is shown and playback starts.
            videoView.setPlayer(exoPlayer);
            videoView.setVisibility(View.VISIBLE);
            exoPlayer.play();
        } catch (Exception e) {
            log.error("Error playing video", e);
            advanceAndDoNext();
        }
    }

    /**
     * Throws IndexOutOfBoundsException when the index has run past the last item.
     */
    private PlaylistItem getCurrentItem() {
        return playlistItems.get(currentMediaIndex);
    }

    /**
     * Loads the URL, shows the web view, applies the navigation state, and then schedules the
     * advance on the main handler after the item's duration in milliseconds.
     */
    private void displayWebContent(String url, PlaylistItem playlistItem) {
        log.debug("Displaying web content: " + url);
        try {
            webView.setVisibility(View.GONE);
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);

            if (navigationContainer != null) {
                navigationContainer.setVisibility(View.GONE);
            }

            webView.setUrlTrusted(url);
            webView.loadTrustedUrl();

            webView.setVisibility(View.VISIBLE);

            if (navigationData != null) {
                checkNavigationState(navigationData.getState());
            }

            // When the timer fires, the page is stopped and replaced by about:blank before
            // advancing, so the old page does not keep running behind the next item. initPlayList
            // and close cancel this timer by clearing the handler.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (stopped) {
                        return;
                    }
                    try {
                        webView.stopLoading();
                        webView.loadUrl("about:blank");
                    } catch (Exception e) {
                        log.error("Error stopping web content", e);
                    }
                    advanceAndDoNext();
                }
            }, playlistItem.getDuration());
        } catch (Exception e) {
            log.error("Error loading web content", e);
            advanceAndDoNext();
        }
    }

    /**
     * Bumps the index and immediately starts whatever item is next. Example: at index 1 it moves
     * to 2 and plays that item, or wraps or stops if 2 is past the end.
     */
    private synchronized void advanceAndDoNext() {
        currentMediaIndex++;
        log.debug("Advancing to next media item: " + currentMediaIndex);
        playNextMedia();
    }

    /**
     * Views are hidden on the calling thread, then a worker thread loads the bitmap, posts it to
     * the image view, and sleeps for the item's duration before advancing.
     */
    private void displayImage(final String imageUrl, final PlaylistItem playlistItem) {
        log.debug("Displaying image: " + imageUrl);
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);

        if (navigationContainer != null) {
            navigationContainer.setVisibility(View.GONE);
        }

        // A one-element array lets the anonymous thread record a failure that the finally block
        // reads.
        final boolean[] error = {false};
        // Captures the generation this thread belongs to; a later item's start changes
        // mediaGeneration and marks this thread as stale.
        final int generation = mediaGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> properties = playlistItem.getProperties();
                    if (properties == null) {
                        playlistItem.setProperties(new HashMap<>());
                        properties = playlistItem.getProperties();
                    }

                    Bitmap bitmap;
                    // A bitmap stored under "bitmap" is reused on later passes, for example when
                    // looping, so only the first showing decodes the URL. The decode is sized to
                    // the screen's pixel width and height.
                    if (properties.containsKey("bitmap")) {
                        bitmap = (Bitmap) properties.get("bitmap");
                    } else {
                        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                        int width = displayMetrics.widthPixels;
                        int height = displayMetrics.heightPixels;

                        bitmap = ImageTools.loadBitmapFromUrl(getContext(), imageUrl, width, height);
                        properties.put("bitmap", bitmap);
                    }

                    // Setting the bitmap and visibility must happen on the main thread, so this is
                    // posted to the handler.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                        }
                    });

                    // Sleeping on the worker keeps the image on screen for the item's duration
                    // without blocking the main thread.
                    Thread.sleep(playlistItem.getDuration());
                } catch (Exception e) {
                    error[0] = true;
                    log.error("Error loading image", e);
                } finally {
                    // A closed view, or an item already replaced, neither retries nor advances, so
                    // returning here ends the chain for this worker thread.
                    if (stopped || generation != mediaGeneration) {
                        return;
                    }
                    // Retries happen only when the single playlist item failed to load; in longer
                    // playlists a failing image is skipped. The backoff grows linearly: with a
                    // 5000 ms base, attempts wait 5000, 10000 and 15000 ms for countAttempt 0, 1
                    // and 2.
                    if (playlistItems != null && playlistItems.size() == 1 && error[0] && countAttempt < maxRetries) {
                        // retry
                        try {
                            Thread.sleep(imageBaseDelay + ((long)countAttempt) * imageBaseDelay);
                            countAttempt++;
                            log.debug("trying again to display image, attempt: {}", countAttempt);
                        } catch (InterruptedException e) {
                            log.error("", e);
                        }
                        // The retry starts a fresh worker through displayImage with the same
                        // generation, because mediaGeneration is not bumped.
                        displayImage(imageUrl, playlistItem);
                        return;
                    }
                    // otherwise reset counter
                    countAttempt = 0;
                    // The advance is posted to the main thread, and the generation is checked
                    // again there because another item may have started between posting and
                    // running.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (generation != mediaGeneration) {
                                return;
                            }
                            advanceAndDoNext();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Public watchdog for an outside caller. It forces an advance when the current item has run
     * more than 3000 ms past its expected end. Example: an item started at 10000 ms with a 5000 ms
     * duration ends at 15000, so it is advanced once the time is past 18000. The new item then
     * resets currentMediaStartTime.
     */
    public void checkState() {
        if (playlistItems == null || playlistItems.isEmpty()) {
            log.debug("No items to play");
            return;
        }
        PlaylistItem currentItem = null;
        try {
            currentItem = playlistItems.get(currentMediaIndex);
        } catch (IndexOutOfBoundsException e) {
            log.error("Error getting current media item " + currentMediaIndex + " out of " + playlistItems.size());
            return;
        }


        // A null duration, such as a video that has not yet reached ready or a non-video item with
        // a duration of 0, means there is no deadline to enforce.
        Long duration = calcDuration(currentItem);
        if (duration == null) {
            log.warn("Duration is not set for media item, skipping");
            return;
        }
        Long endTime = currentMediaStartTime + duration;
        long now = System.currentTimeMillis();
        if (now > endTime + 3000) {
            log.error("Media item took too long to play, advancing to next item");
            // The advance runs on the UI thread, where the other display methods and handler
            // callbacks also run.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    advanceAndDoNext();
                }
            });
        }
    }

    /**
     * A non-zero playlist duration always wins. Otherwise only videos have a fallback, the
     * "duration" property stored by the player listener, and other types return null.
     */
    private Long calcDuration(PlaylistItem playlistItem) {
        Long duration = null;
        if (playlistItem.getDuration() != 0) {
            duration = (long) playlistItem.getDuration();
        } else {
            String type = playlistItem.getStreamContentItem().getType();

            if (StringUtils.equalsIgnoreCase(type, "video")) {
                HashMap<String, Object> properties = playlistItem.getProperties();
                if (properties == null) {
                    return null;
                }
                duration = (Long) properties.get("duration");
            }
        }
        return duration;
    }

    /**
     * Shared by all instances. It is created lazily by the first video in displayVideo and
     * released and nulled in close.
     */
    static Cache cache;

}
