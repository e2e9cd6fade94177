/*
 * Gets screen capture consent and keeps the granted MediaProjection. requestMediaProjection
 * notifies pre-request observers, marks the dialog open and starts RequestActivity, which shows
 * the system capture intent and hands its result to onResult. A granted result is stored and a
 * projection made; a refusal notifies the denied observers; post-request observers hear both.
 * createNewMediaProjection can later make another projection from the stored result, so it needs a
 * granted result first.
 */
package com.bellalia.uscmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.belrorel.agent.commons.tools.UscObservable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the user for screen capture consent (through RequestActivity's activity result) and keeps the
 * granted MediaProjection; the consent result is kept so that a new projection can be made later.
 */
public class UscMediaProjectionManager {
    static Logger log = LoggerFactory.getLogger(UscMediaProjectionManager.class);
    /**
     * Matched in onActivityResult to pick out the capture consent result.
     */
    static final int REQUEST_MEDIA_PROJECTION = 1;

    /**
     * Volatile because it is set on the result path and read from other threads.
     */
    public volatile MediaProjection mediaProjection;
    public volatile boolean isMediaProjectionDialogOpen = false;
    public UscObservable onMediaProjectionPreRequest = new UscObservable();
    public UscObservable onMediaProjectionPostRequest = new UscObservable();
    public UscObservable onMediaProjectionDenied = new UscObservable();
    /**
     * Result code and intent of the last granted consent, reused by createNewMediaProjection.
     */
    private int resultCode;
    private Intent resultData;

    private UscMediaProjectionManager() {
    }

    public static UscMediaProjectionManager get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final UscMediaProjectionManager INSTANCE = new UscMediaProjectionManager();
    }

    public void requestMediaProjection(Context context, String type) {
        log.debug("requestMediaProjection: " + type);
        onMediaProjectionPreRequest.notifyObservers(type);
        // Cleared again in onResult, whatever the answer.
        isMediaProjectionDialogOpen = true;
        Intent i = new Intent(context, RequestActivity.class);
        // Needed since the caller's context may not be an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public MediaProjection createNewMediaProjection(Context context) {
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Passes a clone, so the stored intent itself is never handed to the system.
        mediaProjection = mpm.getMediaProjection(resultCode, (Intent) resultData.clone());
        return mediaProjection;
    }

    void onResult(Context context, int resultCode, Intent data) {
        isMediaProjectionDialogOpen = false;
        if (resultCode == Activity.RESULT_OK && data != null) {
            this.resultCode = resultCode;
            this.resultData = data;
            try {
                // A failure here is logged and leaves mediaProjection as it was; post-request
                // observers still fire.
                createNewMediaProjection(context);
            } catch (Exception e) {
                log.error("", e);
            }
        } else {
            log.debug("media projection denied");
            onMediaProjectionDenied.notifyObservers();
        }
        onMediaProjectionPostRequest.notifyObservers();
    }

    /**
     * Shows the system consent dialog and hands its result to the manager.
     */
    public static class RequestActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            MediaProjectionManager mpm = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(mpm.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == REQUEST_MEDIA_PROJECTION) {
                UscMediaProjectionManager.get().onResult(getApplicationContext(), resultCode, data);
            }
            // Finishes for any request code, so this invisible step never stays on screen.
            finish();
        }
    }
}
