/*
 * Connects this device to a room on a Socket.IO server and relays room traffic between peers.
 * start() must run before any send or query, because it creates the socket, joins the room under
 * this client's ID and type, and registers the server-event listeners. onJoined and
 * onPrivateMessage are read when start() runs, so callers must assign them before calling it. The
 * other public callbacks are read only when their event arrives. Outgoing messages go either to
 * one peer, addressed as room ID plus device ID, or to the whole room, and each is wrapped with
 * this device's ID as the sender.
 */
package com.android.bthsrv.student;

import com.android.bthsrv.ConfigManager;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

public class SocketIOAdapter {
    static Logger log = LoggerFactory.getLogger(SocketIOAdapter.class);
    private RoomData roomData;
    private String myDeviceID;
    private String myRoomAndclientID;
    private String type;
    Socket socket;

    private boolean stopped;

    public SocketIOAdapter(String myRoomAndclientID, RoomData roomData, String type ,String myDeviceID) {
        this.myRoomAndclientID = myRoomAndclientID;
        this.roomData = roomData;
        this.type = type;
        this.myDeviceID = myDeviceID;
    }

    void setStopped() {
        stopped = true;
    }

    void close() {
        if(socket != null)
            socket.close();
    }

    /**
     * Serializes the map to JSON text and parses it back into a JSONObject, so it nests as an
     * object in the payload. The target is "<room_id>/<deviceID>": room "r1" and device "d7" give
     * "r1/d7". The acknowledgement callback is empty, so the method returns without waiting for
     * delivery.
     */
    void sendTo(String deviceID, HashMap<String,Object> message, Boolean noWait) throws Exception {
        String to = roomData.room_id + "/" + deviceID;
        String msgStr = JsonTools.get().ObjToString(message);
        JSONObject msgJson = new JSONObject(msgStr);
        JSONObject content = new JSONObject();
        content.put("from", myDeviceID);
        content.put("msg", msgJson);

        JSONObject data = new JSONObject();
        data.put("to", to);
        data.put("content", content);
        socket.emit("sendTo", data, new Ack() {
            @Override
            public void call(Object... args) {

            }
        });
    }

    /**
     * Reads a public field named readyState from the socket by reflection. A socket not yet
     * created gives false, and so does any failure, including a missing field or a non-Boolean
     * value.
     */
    boolean isConnected() {
        if(socket == null)
            return false;

        try {
            Field field = socket.getClass().getField("readyState");
            field.setAccessible(true);
            boolean connected = (Boolean) field.get(socket);
            return connected;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The server's acknowledgement arguments are passed unchanged to callback.
     */
    void doJoinRoom(Emitter.Listener callback) throws JSONException {
        JSONObject udata = new JSONObject();
        udata.put("clientID", myRoomAndclientID);
        udata.put("type", type);

        JSONObject data = new JSONObject();
        data.put("roomid", roomData.room_id);
        data.put("userData", udata);
        socket.emit("joinroom", data, new Ack() {
            @Override
            public void call(Object... args) {
                callback.call(args);
            }
        });
    }


    public void start() throws URISyntaxException, JSONException {
        String url = roomData.url;
        // Uses roomData.url when it is non-empty and falls back to the configured base URI root
        // otherwise. The connection uses WebSocket only, on the /sio/rooms path.
        if(StringUtils.isNotEmpty(roomData.url)) {
            url = roomData.url;
        } else {
            url = ConfigManager.get().getBaseUriRoot();
        }
        IO.Options options = new IO.Options();
        options.path = "/sio/rooms";
        options.transports = new String[] { "websocket" };
        socket = IO.socket(url, options);

        socket.connect();
        doJoinRoom(onJoined);
        socket.on("onPrivateMessage", onPrivateMessage);
        socket.on("peer_disconnected", _onPeerDisconnected);
        socket.on("onBroadcastMessage", onBroadcastMessage);
        // Two listeners are registered for reconnect, and both run. This one joins the room again,
        // so the server sees this client after a dropped connection. The later one notifies
        // onReconnectSuccess.
        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    doJoinRoom(new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            log.debug("rejoin: " + args[0]);
                        }
                    });
                } catch (JSONException e) {
                    log.error("", e);
                }
            }
        });

        socket.on("disconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // Only the reason given when the server itself closes the connection triggers
                // onDisconnectByServer. Any other disconnect reason is ignored here.
                if("io server disconnect".equals(args[0])) {
                    log.debug("server disconnected us...");
                    if(onDisconnectByServer != null) {
                        onDisconnectByServer.call();
                    }
                }
            }
        });
        socket.on("reconnecting", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                log.debug("reconnecting ...");
                if(onReconnecting != null)
                    onReconnecting.call();
            }
        });

        socket.on("reconnect", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                log.debug("reconnect success ...");
                if(onReconnectSuccess != null) {
                    onReconnectSuccess.call();
                }
            }
        });
    }

    /**
     * Unlike sendTo, msg stays a plain string inside content, and no acknowledgement is requested.
     */
    public void sendToAll(String msg) throws JSONException {
        JSONObject content = new JSONObject();
        content.put("from", myDeviceID);
        content.put("msg", msg);

        JSONObject sdata = new JSONObject();
        sdata.put("room", roomData.room_id);
        sdata.put("content", content);
        socket.emit("sendToAll", sdata);

    }

    public void getPeers(Ack ack) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("roomid", roomData.room_id);
        socket.emit("getPeers", data, ack);
    }

    /******************/
    /*** LISTENERS ***/
    /******************/

    public Emitter.Listener onJoined;
    public Emitter.Listener onReconnecting;
    public Emitter.Listener onReconnectSuccess;
    public Emitter.Listener onDisconnectByServer;

    /**
     * Peer IDs arrive as "<room>/<device>", the same shape sendTo builds, and only the part after
     * the slash is passed on, so "r1/d7" gives "d7". If clientID is missing or has no slash, the
     * split or the index throws. The outer catch then logs it without notifying.
     */
    Emitter.Listener _onPeerDisconnected =  new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject data = (JSONObject) args[0];
                if (onPeerDisconnected != null) {
                    String peerID = null;
                    try {
                        peerID = (String) data.get("clientID");
                    } catch (JSONException e) {
                        log.error("", e);
                    }
                    peerID = StringUtils.split(peerID, "/")[1];
                    onPeerDisconnected.call(peerID);
                }
            } catch (Exception e) {
                log.error("", e);
            }
        }
    };

    public Emitter.Listener onPeerDisconnected;


    public Emitter.Listener onMessage;

    /**
     * Passes only the first event argument to onMessage and does nothing when no handler is set.
     */
    Emitter.Listener onBroadcastMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (onMessage != null) {
                onMessage.call(args[0]);
            }
        }
    };

    public Emitter.Listener onPrivateMessage;
}
