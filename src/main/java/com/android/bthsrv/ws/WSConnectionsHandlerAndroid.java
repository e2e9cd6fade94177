package com.android.bthsrv.ws;

import android.content.Intent;

import com.android.bthsrv.Manager;
import com.android.bthsrv.services.CommandsManager;
import com.android.bthsrv.ui.ApproveRemoteControlSessionActivity;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.ws.WSConnectionSession;
import com.belrorel.agent.commons.ws.WSTerminalSessionBase;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.ws.WSDeviceCommandData;
import com.belrorel.entities.ws.WSDeviceMonitorCommand;
import com.belrorel.entities.ws.WSDevicePayloadBrowserConnect;
import com.belrorel.entities.ws.WSDevicePayloadIsStartRemoteViewAllowed;
import com.belrorel.entities.ws.WSDevicePayloadStartMonitor;
import com.belrorel.entities.ws.WSDevicePayloadStopMonitor;
import com.belrorel.entities.ws.WSPayload;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The device side of the WebSocket channel: one socket per browser session (opened when the server
 * announces a browser with WSDevicePayloadBrowserConnect), kept in {@link #sessions} by browser
 * session id. Incoming payloads: remote-view consent (ApproveRemoteControlSessionActivity), live
 * monitoring (DeviceInfoExtractorBase data every few seconds) and commands (id "ws").
 */
public class WSConnectionsHandlerAndroid {
    static Logger log = LoggerFactory.getLogger(WSConnectionsHandlerAndroid.class);

    private static final long MONITOR_INTERVAL_MS = 5000;

    public final Map<String, WSConnectionSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, ScheduledFuture<?>> monitors = new ConcurrentHashMap<>();
    private final Map<String, WSTerminalSessionBase> terminals = new ConcurrentHashMap<>();
    private final ScheduledExecutorService monitorExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ws-monitor");
        t.setDaemon(true);
        return t;
    });

    public static WSConnectionsHandlerAndroid get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final WSConnectionsHandlerAndroid INSTANCE = new WSConnectionsHandlerAndroid();
    }

    /**
     * Takes the WebSocket payloads among the pushes (their JSON names a com.belrorel.entities.ws class).
     */
    public void init(ManagerBase managerBase) {
        managerBase.onGCMMessageObservable.addObserver((o, arg) -> {
            String msg = (String) arg;
            if (msg.startsWith("{") && msg.contains("com.belrorel.entities.ws.")) {
                managerBase.threadExecutor.execute(() -> handlePushPayload(msg));
            }
        });
    }

    /**
     * A payload that reached the device by push; a browser connect opens the session socket.
     */
    public void handlePushPayload(String json) {
        try {
            WSPayload payload = JsonTools.get().StrToObj(json, WSPayload.class);
            if (payload instanceof WSDevicePayloadBrowserConnect) {
                WSDevicePayloadBrowserConnect connect = (WSDevicePayloadBrowserConnect) payload;
                openSession(connect.getBrowserWSID(), connect.getWsHostAddress());
            } else {
                log.warn("ws push payload not handled: {}", payload);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Connects to the WebSocket host the browser connected to, as this device and for this
     * browser session.
     */
    public void openSession(String browserSessionID, String wsHostAddress) throws Exception {
        String url = Manager.get().configManagerCommon.getWsBase(wsHostAddress) + "/device/ws?deviceID="
                + Manager.get().configManagerCommon.getID() + "&browserSessionID=" + browserSessionID;
        WebSocket ws = new WebSocketFactory().setConnectionTimeout(15000).createSocket(url);
        WSConnectionSession session = new WSConnectionSession(browserSessionID, ws);
        ws.addListener(new WebSocketAdapter() {
            @Override
            public void onTextMessage(WebSocket websocket, String text) {
                handleMessage(session, text);
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
                log.info("ws session {} disconnected (by server: {})", browserSessionID, closedByServer);
                stopMonitor(browserSessionID);
                closeTerminal(browserSessionID);
                // the session stays in the map: the consent screen may still answer it (send then fails)
            }
        });
        sessions.put(browserSessionID, session);
        ws.connectAsynchronously();
    }

    public void closeSession(String browserSessionID) {
        stopMonitor(browserSessionID);
        WSConnectionSession session = sessions.remove(browserSessionID);
        if (session != null) {
            session.getWs().disconnect();
        }
    }

    private void handleMessage(WSConnectionSession session, String text) {
        try {
            if (!text.contains("\"@class\"")) {
                // the terminal speaks plain maps
                HashMap map = JsonTools.get().StrToObj(text, HashMap.class);
                terminals.computeIfAbsent(session.browserSessionID, k -> new WSTerminalSession(session)).handleTerminalMsg(map);
                return;
            }
            WSPayload payload = JsonTools.get().StrToObj(text, WSPayload.class);
            log.debug("ws session {} received {}", session.browserSessionID, payload);
            if (payload instanceof WSDevicePayloadIsStartRemoteViewAllowed) {
                Intent intent = new Intent(Manager.get().appContext, ApproveRemoteControlSessionActivity.class);
                intent.putExtra("browserSessionID", session.browserSessionID);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Manager.get().appContext.startActivity(intent);
            } else if (payload instanceof WSDevicePayloadStartMonitor || payload instanceof WSDeviceMonitorCommand) {
                startMonitor(session);
            } else if (payload instanceof WSDevicePayloadStopMonitor) {
                stopMonitor(session.browserSessionID);
            } else if (payload instanceof WSDeviceCommandData) {
                Command cmd = new Command();
                cmd.setId("ws");
                cmd.setCommandData(((WSDeviceCommandData) payload).getCommandData());
                CommandsManager.get().notifyDoCommand(new CommandAndDeviceCommandId(cmd, "ws"));
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void startMonitor(WSConnectionSession session) {
        stopMonitor(session.browserSessionID);
        boolean[] first = {true};
        monitors.put(session.browserSessionID, monitorExecutor.scheduleWithFixedDelay(() -> {
            try {
                new DeviceInfoExtractorBase(new HashMap<>()).collectCustomData(session, first[0], first[0]);
                first[0] = false;
            } catch (Exception e) {
                log.error("", e);
            }
        }, 0, MONITOR_INTERVAL_MS, TimeUnit.MILLISECONDS));
    }

    private void closeTerminal(String browserSessionID) {
        WSTerminalSessionBase terminal = terminals.remove(browserSessionID);
        if (terminal != null) {
            terminal.close();
        }
    }

    private void stopMonitor(String browserSessionID) {
        ScheduledFuture<?> monitor = monitors.remove(browserSessionID);
        if (monitor != null) {
            monitor.cancel(false);
        }
    }
}
