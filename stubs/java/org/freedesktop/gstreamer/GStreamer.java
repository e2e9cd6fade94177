// Stand-in for the GStreamer Android binding (org.freedesktop.gstreamer.GStreamer), a native media
// renderer that is not served. No GStreamer runtime is bundled here, so init fails, and the player
// screen shows the error and closes as it does when GStreamer cannot start.
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    public static void init(Context context) throws Exception {
        throw new Exception("GStreamer is not available on this device");
    }
}
