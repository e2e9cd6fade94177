package com.android.bthsrv.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrorel.entities.AdvancedMessagingItem;
import com.belrorel.lib.R;

import java.io.File;
import java.io.IOException;

import oemsrc.OEMManager;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Shows a message with optional text color, timeout, background image and sound.
 * advancedMessagingActivityCurrent points to the instance between onStart and onStop, so updates
 * can be pushed to it.
 */
public class AdvancedMessagingActivity extends AppCompatActivity {
    public static AdvancedMessagingActivity advancedMessagingActivityCurrent = null;
    static Logger log = LoggerFactory.getLogger(AdvancedMessagingActivity.class);

    private TextView textViewBodyText;
    private View advancedMessagingActivityBack;
    private AdvancedMessagingItem advancedMessagingItem;
    private Handler timeoutHandler;
    private Drawable backDrawable;
    private AudioManager mAudioManager;
    private int userVolume;
    private boolean isLoop;
    private MediaPlayer mp;
    /**
     * When the timeout fires, the sound stops and the activity closes.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override

        public void run() {

            // action after delay fires
            try {

                try {
                    if (mp != null) {
                        mp.stop();
                    }
                } catch (IllegalStateException e) {
                    log.error("", e);
                }
                finish();

            } catch (Exception ex) {
                log.error("", ex);
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setContentView(R.layout.activity_advanced_messaging);
        this.advancedMessagingActivityBack = findViewById(R.id.advancedMessagingActivityBack);
        this.textViewBodyText = (TextView) findViewById(R.id.textViewBodyText);
        this.timeoutHandler = new Handler();

        // The extra must hold JSON. If parsing fails, the item stays null and the exception raised
        // in updateAdvMsg is logged.
        String advancedMessagingItemS = this.getIntent().getExtras().getString("advancedMessagingItem");
        log.debug("advancedMessagingItem: " + advancedMessagingItemS);


        try {

            String safeString = ProcessTools.sanitizeJSON(advancedMessagingItemS);
            advancedMessagingItem = JsonTools.get().StrToObj(safeString, AdvancedMessagingItem.class);
        } catch (IOException e) {
            log.error("", e);
        }

        updateAdvMsg();
    }

    private void updateAdvMsg() {

        try {
            this.textViewBodyText.setText(advancedMessagingItem.getBodyText());

            if (StringUtils.isNotEmpty(advancedMessagingItem.getTextColor())) {
                // An invalid color string throws here. The outer catch then skips the timeout,
                // image and sound setup.
                textViewBodyText.setTextColor(Color.parseColor(advancedMessagingItem.getTextColor()));
            }


            boolean timeout = false;

            isLoop = false;

            // A null flag counts as false. The timeout applies only when the flag is true and the
            // value is above zero.
            if (advancedMessagingItem.getWithTimeout() != null) {
                if (advancedMessagingItem.getWithTimeout() && advancedMessagingItem.getTimeOut() > 0) {
                    timeout = true;
                }
            }

            if (advancedMessagingItem.getAudioLoop() != null) {
                if (advancedMessagingItem.getAudioLoop()) {
                    isLoop = true;
                }
            }

            if (timeout) {
                // The timeout is in seconds, so for example 10 becomes 10000 ms.
                timeoutHandler.postDelayed(timeoutRunnable, advancedMessagingItem.getTimeOut() * 1000);
            }


            // background image and sound may need a download, so load them off the UI thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {

                        try {
                            setBackground();
                        } catch (IOException e) {
                            log.error("", e);
                        }

                        try {
                            startSound();
                        } catch (IOException e) {
                            log.error("", e);
                        }


                    } catch (Exception ex) {
                        log.error("", ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
            log.error("", ex);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


        try {
            if (mp != null) {
                mp.stop();
            }
        } catch (IllegalStateException e) {
            log.error("", e);
        }
        if (mp != null) mp.release();
    }

    private void startSound() throws IOException {

        if (advancedMessagingItem.getAudio() != null) {
            if (!StringUtils.isEmpty(advancedMessagingItem.getAudio().getUrl())) {
                File audioFile = getOrDownloadFile(advancedMessagingItem.getAudio().getUrl());

                try {
                    if (mp != null) mp.release();
                    mp = new MediaPlayer();
                    mp.setDataSource(audioFile.getCanonicalPath());
                    mp.prepare();
                    // Looping is set after prepare and before start.
                    mp.setLooping(isLoop);
                    mp.start();
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
    }

    private void setBackground() throws IOException {
        if (advancedMessagingItem.getImage() != null) {
            if (!StringUtils.isEmpty(advancedMessagingItem.getImage().getUrl())) {
                File backFile = getOrDownloadFile(advancedMessagingItem.getImage().getUrl());


                // The image is decoded on this worker thread. Views may only be changed on the UI
                // thread, so the change is posted there.
                backDrawable = BitmapDrawable.createFromPath(backFile.getCanonicalPath());
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        advancedMessagingActivityBack.setBackground(backDrawable);

                    }
                });
            }
        }
    }

    /**
     * Files are cached by the URL's last path segment. A file already in the cache under that name
     * is reused without downloading, even if it came from a different URL.
     */
    private File getOrDownloadFile(String url) throws IOException {
        String fileName = Uri.parse(url).getLastPathSegment();
        String fileNamePath = FilenameUtils.normalize(getCacheDir().getCanonicalPath() + "/" + fileName);

        File file = new File(fileNamePath);
        if (!file.exists()) {
            String realLearningsFile = FilenameUtils.normalize(file.getCanonicalPath());
            NetworkTools.get().DownloadFile(url, realLearningsFile);
        }

        return file;
    }

    @Override
    protected void onStart() {
        super.onStart();
        advancedMessagingActivityCurrent = this;
    }

    @Override
    protected void onStop() {
        super.onStop();

        try {
            if (mp != null) mp.stop();
        } catch (IllegalStateException e) {
            log.error("", e);
        }

        advancedMessagingActivityCurrent = null;
        try {
            OEMManager.get().onAdvancedMsgActivityStop(this);
        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Cancels the pending timeout and stops the current sound before the new message is applied,
     * so the old timer cannot close the new message. Runs on the UI thread.
     */
    public void updateAdvancedMessagingItem(final AdvancedMessagingItem newAdvancedMessagingItem) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                try {
                    try {
                        timeoutHandler.removeCallbacks(timeoutRunnable);
                        if (mp != null) {
                            mp.stop();
                        }
                    } catch (IllegalStateException e) {
                        log.error("", e);
                    }

                    advancedMessagingActivityBack.setBackground(null);
                    advancedMessagingItem = newAdvancedMessagingItem;
                    updateAdvMsg();

                } catch (Exception ex) {
                    log.error("", ex);
                }

            }
        });
    }

}
