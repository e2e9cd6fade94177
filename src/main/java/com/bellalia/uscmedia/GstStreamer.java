package com.bellalia.uscmedia;

import android.content.Context;

import com.bellalia.uscmedia.tools.GstStreamerHelper;

import java.text.MessageFormat;

import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ScreenShotTools;
import org.freedesktop.gstreamer.GStreamer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media-projection streamer: GStreamer runs the given pipeline over the projected screen, or,
 * on Knox 10, the native streamer binary captures the screen itself.
 */
public class GstStreamer {
    static Logger log = LoggerFactory.getLogger(GstStreamer.class);

    private String pipeline;
    private float scale;
    private int maxFrames;
    private boolean verbose;
    private Process nativeStreamer;

    public static GstStreamer get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final GstStreamer INSTANCE = new GstStreamer();
    }

    public void init(Context context, String pipeline, float scale, int maxFrames, boolean verbose) throws Exception {
        GStreamer.init(context);
        this.pipeline = pipeline;
        this.scale = scale;
        this.maxFrames = maxFrames;
        this.verbose = verbose;
        GstStreamerHelper.get().stopped = false;
    }

    public void startKnoxNativeStreamer(Context context) throws Exception {
        String command = ScreenShotTools.streamerFullPath + MessageFormat.format(" --pipeline ''{0}''", pipeline)
                + " --maxfps " + maxFrames + " --scale " + scale + (verbose ? " --verbose" : "");
        nativeStreamer = ProcessTools.runAsync(new String[]{"/system/bin/sh", "-c", command}, "", "", "", null);
    }

    public void close() {
        try {
            if (nativeStreamer != null)
                nativeStreamer.destroy();
        } catch (Exception e) {
            log.error("", e);
        }
        nativeStreamer = null;
        GstStreamerHelper.get().stopped = true;
    }
}
