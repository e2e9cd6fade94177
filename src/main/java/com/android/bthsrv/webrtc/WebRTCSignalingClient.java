package com.android.bthsrv.webrtc;

import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.webrtc.WebRTCClientBase;
import com.belrorel.agent.commons.webrtc.WebRTCSignalingClientBase;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The room's signaling socket (url = wsBase + "/device/signaling"): messages are maps of
 * signal, content and from (the device id).
 */
public class WebRTCSignalingClient extends WebRTCSignalingClientBase {
    static Logger log = LoggerFactory.getLogger(WebRTCSignalingClient.class);

    private WebSocket ws;

    public WebRTCSignalingClient(WebRTCClientBase client, String currentUserID, String url) {
        super(client, currentUserID, url);
    }

    public void connect() throws Exception {
        ws = new WebSocketFactory().setConnectionTimeout(15000).createSocket(url);
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                try {
                    HashMap map = JsonTools.get().StrToObj(text, HashMap.class);
                    if ("joined".equals(map.get("signal"))) {
                        ((WebRTCClient) client).onJoined();
                    }
                } catch (Exception e) {
                    log.error("", e);
                }
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                ((WebRTCClient) client).onSignalingClosed();
            }
        });
        ws.connect();
    }

    public void send(String signal, String content) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("signal", signal);
        map.put("content", content);
        map.put("from", currentUserID);
        ws.sendText(JsonTools.get().ObjToString(map));
    }

    public void disconnect() {
        ws.disconnect();
    }
}
