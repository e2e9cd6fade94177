/*
 * Runs dumpsys SurfaceFlinger through sh and scans its text for SurfaceView layers, returning the
 * first with a non-zero buffer width and height as a video resolution. If no such layer is found,
 * or running or parsing the command fails, it falls back to the physical size of the default
 * display's current mode. Each result is tagged video or display.
 */
package com.android.bthsrv.tools;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.android.bthsrv.Manager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ProcessTools;

/**
 * Resolution of the content on screen: the buffer of a playing video surface (SurfaceView layer in
 * dumpsys SurfaceFlinger), else the display's current mode.
 */
public class ContentResolutionMonitor {
    static Logger log = LoggerFactory.getLogger(ContentResolutionMonitor.class);

    // a SurfaceView layer header followed, within its block, by its active buffer size
    private static final Pattern VIDEO_LAYER = Pattern.compile(
            "SurfaceView[^\\n]*\\n(?:[^\\n]*\\n){0,30}?[^\\n]*(?:activeBuffer|buffer)=\\[\\s*(\\d+)\\s*x\\s*(\\d+)");

    public static class ContentResolution {
        public final Integer width;
        public final Integer height;
        public final String source;

        public ContentResolution(Integer width, Integer height, String source) {
            this.width = width;
            this.height = height;
            this.source = source;
        }
    }

    public static ContentResolution getContentResolution() throws Exception {
        try {
            // String.valueOf turns a null stdout into the text "null", which matches nothing and
            // leads to the display fallback.
            Matcher m = VIDEO_LAYER.matcher(String.valueOf(ProcessTools.runUsingSh("dumpsys SurfaceFlinger").getStdout()));
            while (m.find()) {
                int w = Integer.parseInt(m.group(1));
                int h = Integer.parseInt(m.group(2));
                // Layers with a zero dimension are skipped: buffer=[0 x 0] is passed over and the
                // next match is tried, while [1920 x 1080] returns at once.
                if (w > 0 && h > 0) {
                    return new ContentResolution(w, h, "video");
                }
            }
        } catch (Exception e) {
            log.debug("no video layer: {}", e.toString());
        }
        DisplayManager dm = (DisplayManager) Manager.get().appContext.getSystemService(Context.DISPLAY_SERVICE);
        Display.Mode mode = dm.getDisplay(Display.DEFAULT_DISPLAY).getMode();
        return new ContentResolution(mode.getPhysicalWidth(), mode.getPhysicalHeight(), "display");
    }
}
