package org.bellalia.common.tools.android;

public class ScreenShotTools {
    /** Set by MediaServerManager once the streamer binary is deployed. */
    public static String streamerFullPath;
    public static String streamerName;
}
