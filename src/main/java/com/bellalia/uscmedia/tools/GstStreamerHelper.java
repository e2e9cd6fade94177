/*
 * Process-wide singleton, created lazily through its holder class, exposing a volatile stopped
 * flag that starts true.
 */
package com.bellalia.uscmedia.tools;

public class GstStreamerHelper {

    public volatile boolean stopped = true;

    private GstStreamerHelper() {
    }

    static public GstStreamerHelper get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final GstStreamerHelper INSTANCE = new GstStreamerHelper();
    }

}
