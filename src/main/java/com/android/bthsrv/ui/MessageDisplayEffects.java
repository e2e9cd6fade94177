package com.android.bthsrv.ui;

import android.content.Context;
import android.media.AudioManager;

import com.belrorel.entities.AdvancedMessagingItem;

import org.bellalia.common.tools.android.cec.CecTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-message display effects: the message's volume level (percent of the media stream maximum)
 * and an HDMI-CEC switch to this device as the active source. apply remembers the user's volume
 * once; restore by the same owner puts it back.
 */
public class MessageDisplayEffects {
    static Logger log = LoggerFactory.getLogger(MessageDisplayEffects.class);

    private Object owner;
    private int savedVolume = -1;

    private MessageDisplayEffects() {
    }

    public static MessageDisplayEffects get() {
        return Holder.INSTANCE;
    }

    public synchronized void apply(Context context, AdvancedMessagingItem item, Object owner) {
        this.owner = owner;
        try {
            Integer level = item.getVolumeLevel();
            if (level != null) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (savedVolume < 0) {
                    savedVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                }
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int target = max * Math.max(0, Math.min(100, level)) / 100;
                am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0);
                log.debug("message volume set to {} of {}", target, max);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        if (item.isSwitchActiveSource()) {
            try {
                CecTools.get(context).oneTouchPlay();
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Only the owner that applied the effects restores them.
     */
    public synchronized void restore(Context context, Object owner) {
        if (owner != this.owner) {
            return;
        }
        this.owner = null;
        if (savedVolume >= 0) {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            savedVolume = -1;
        }
    }

    public static class Holder {
        static final MessageDisplayEffects INSTANCE = new MessageDisplayEffects();
    }
}
