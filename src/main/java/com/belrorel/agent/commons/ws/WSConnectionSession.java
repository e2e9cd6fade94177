package com.belrorel.agent.commons.ws;

import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.entities.ws.WSPayload;
import com.neovisionaries.ws.client.WebSocket;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device's WebSocket connection for one browser session; payloads are sent as JSON text.
 */
public class WSConnectionSession implements IWSContainer {
    static Logger log = LoggerFactory.getLogger(WSConnectionSession.class);
    public String browserSessionID;
    private WebSocket ws;

    public WSConnectionSession(String browserSessionID, WebSocket ws) {
        this.browserSessionID = browserSessionID;
        this.ws = ws;
    }

    @Override
    public WebSocket getWs() {
        return ws;
    }

    public void send(WSPayload payload) throws IOException {
        String json = JsonTools.get().ObjToString(payload);
        log.debug("ws session " + browserSessionID + " sending: " + json);
        if (!ws.isOpen()) {
            throw new IOException("ws session " + browserSessionID + " is closed");
        }
        ws.sendText(json);
    }
}
