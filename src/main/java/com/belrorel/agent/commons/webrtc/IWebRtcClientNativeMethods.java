/*
 * Platform hooks a WebRTC client calls for thumbnails, command execution, muting, shared video,
 * monitor ticks, opening URLs, stopping, data messages and delivery to the web side, with
 * parameters passed as maps.
 */
package com.belrorel.agent.commons.webrtc;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public interface IWebRtcClientNativeMethods {
    String createThumbnailBase64(Integer width, Integer height) throws Exception;

    void handleExec(Map map);

    void handleSilence(boolean silence, Map map) throws Exception;

    void handleSharedVideo(Map map) throws Exception;

    void handleMonitorTick(Map map);

    void openUrl(Map map);

    void handleStop(Map map) throws IOException;

    boolean handleDataMessage(HashMap map) throws Exception;

    void sendToWeb(Map map, Boolean async) throws Exception;
}
