/*
 * Keeps the device's WebRTC room clients in a map keyed by room ID and decides which room is
 * joined. Push messages beginning "webrtc:" arrive through the observer that init registers. They
 * are parsed from JSON and run on the manager's executor as WebRtcMsgRunnable, which joins, queues
 * or leaves a room. A normal join closes every stored client first, while a pending join runs
 * alongside the active room and is promoted once that room is disconnected. Subclasses supply
 * client creation, room persistence and messaging to the web side, and init must run before
 * messages arrive because most paths use managerBase.
 */
package com.belrorel.agent.commons.webrtc;

import com.neovisionaries.ws.client.WebSocketException;
import com.belrorel.agent.commons.ManagerBase;
import com.belrorel.agent.commons.RestClientBase;
import com.belrorel.agent.commons.tools.JsonTools;
import com.belrorel.agent.commons.tools.SecurityTools;

import java.util.concurrent.ConcurrentHashMap;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class WebRTCManagerBase {
    public RestClientBase restClientBase;
    public ManagerBase managerBase;

    static Logger log = LoggerFactory.getLogger(WebRTCManagerBase.class);

    /**
     * Set by setLoggedUserInfo when a broadcast carries logged-user info; loggedUserInfoVer rises
     * by one per update.
     */
    public HashMap loggedUserInfo;
    public int loggedUserInfoVer = 0;
    /**
     * Returned as-is to the web side in reply to a getTeacherDetails command; nothing in this
     * class assigns it.
     */
    public Map teacherInfo;
    /**
     * The single room waiting for another room to close. A newer pending join overwrites it, and a
     * plain "join" command clears it.
     */
    private WebRTCClientBase pendingRoom;

    private Observer onGCMMessageObservable = new Observer() {
        public void update(Observable o, Object arg) {
            try {
                String message = (String) arg;
                // replace removes every "webrtc:" occurrence, not only the prefix, before parsing.
                if(message.startsWith("webrtc:")){
                    String json = StringUtils.replace(message, "webrtc:", "");
                    Map map = JsonTools.get().StrToObj(json, Map.class);

                    // Handling is handed to the executor so joins do not run on the notifying
                    // thread; malformed JSON is logged and dropped.
                    managerBase.threadExecutor.execute(new WebRtcMsgRunnable(map));
                }
            } catch (Exception e) {
                log.error("",e);
            }
        }
    };

    /**
     * A normal join closes entries but does not remove them, so the map can hold stopped clients;
     * only disconnectFromRoom removes entries.
     */
    public ConcurrentHashMap<String, WebRTCClientBase> connectionRooms = new ConcurrentHashMap<String, WebRTCClientBase>();

    /**
     * Returns a new client for roomID; _joinRoom drops it without storing it if it comes back
     * already stopped.
     */
    public abstract WebRTCClientBase createWebRTCClient(String roomID, IWebRTCView context) throws InterruptedException;

    /**
     * Returns false for an unknown room ID, otherwise the stored client's own connection answer.
     */
    public boolean isConnectedToRoom(String roomID){
        if(connectionRooms.containsKey(roomID) == false){
            return false;
        }

        WebRTCClientBase currentRoom = connectionRooms.get(roomID);

        return currentRoom.isConnected();
    }

    /**
     * Rejoins as a normal join with no URL and no view, so every other stored client is closed and
     * the room is persisted with an empty URL; failures are only logged.
     */
    public synchronized void attemptReconnect(String connectionRoomID){
        try{
            joinRoom(connectionRoomID, "", null, false, "");
        } catch (Exception e){
            log.error("",e);
        }
    }

    public abstract WebRTCSignalingClientBase createWebRTCSignalingClient(WebRTCClientBase c, String currentUserID, String url);

    public abstract String getCurrentPersistentRoom();
    /**
     * persistRoom is called on every normal join, and removePersistentRoom on every disconnect.
     */
    protected abstract void persistRoom(String roomID, String url);
    protected abstract void removePersistentRoom(String roomID);

    public boolean checkIfStillConnectedByRoom(String roomID, String url){
        try{
            String newUrl = managerBase.configManagerCommon.getWsBase(url);
            newUrl = StringUtils.replaceOnce(newUrl, "ws", "http");

            url = newUrl + "/rest/device/webrtc/nextrtcisconnected";

            HashMap jsonObject = new HashMap();
            jsonObject.put("deviceID", managerBase.configManagerCommon.getID());
            jsonObject.put("teacherconversationid", roomID);
            String jsonStr = JsonTools.get().ObjToString(jsonObject);

            RestClientBase restClient = managerBase.getRestClientBase();

            String response = restClient.SendStringToServer(jsonStr, url);

            response = SecurityTools.sanitizeJSON(response);

            HashMap resTransferObject = JsonTools.get().StrToObj(response, HashMap.class);
            HashMap data = (HashMap)resTransferObject.get("data");
            boolean connected = (boolean) data.get("connected");

            return connected;
        } catch (Exception e){
            log.error("",e);
        }

        return false;
    }

    /**
     * Tells the server this device is already connected elsewhere for roomID; the response is
     * ignored and errors are only logged.
     */
    public void handleSendAlreadyConnectedToOtherByRoom(String roomID, String url){
        try {
            String newUrl = managerBase.configManagerCommon.getWsBase(url);
            // Here every "ws" in the base is replaced, not only the first.
            newUrl = StringUtils.replace(newUrl, "ws", "http");

            url = newUrl + "/rest/device/webrtc/nextrtcalreadyconnected";

            HashMap jsonObject = new HashMap();
            jsonObject.put("deviceID", managerBase.configManagerCommon.getID());
            jsonObject.put("teacherconversationid", roomID);
            String jsonStr = JsonTools.get().ObjToString(jsonObject);

            RestClientBase restClient = managerBase.getRestClientBase();
            restClient.SendStringToServer(jsonStr, url);

        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * True only when a current room exists, is not stopped and has its isConnected flag set; each
     * failing check is logged at debug level.
     */
    private boolean isCurrentRoomActive(){
        WebRTCClientBase currentRoom = getCurrentRoom();
        if(currentRoom == null){
            log.debug("currentRoom is null");
            return false;
        }
        log.debug("currentRoom is " + currentRoom.roomID);

        if(currentRoom.stopped){
            log.debug("currentRoom is stopped");
            return false;
        }

        if(currentRoom.isConnected == false){
            log.debug("!!!!!currentRoom is not connected!!!! - check this");
            return false;
        }

        log.debug("currentRoom is active");
        return true;
    }

    /**
     * Returns the first client found that is neither stopped nor pending, skipping entries with an
     * empty room ID. ConcurrentHashMap has no defined iteration order, so when several qualify,
     * which one is returned is not fixed; null means none qualifies.
     */
    public WebRTCClientBase getCurrentRoom(){
        for(Map.Entry<String, WebRTCClientBase> m: connectionRooms.entrySet()){
            try{
                WebRTCClientBase chatManager = m.getValue();
                if(chatManager==null){
                    log.error("###WEBRTC###:  null entry");
                    continue;
                }

                if(StringUtils.isEmpty(chatManager.roomID)){
                    log.error("###WEBRTC###:  null roomID");
                    continue;
                }

                log.debug("###WEBRTC### getCurrentRoom: " + chatManager.roomID + " stopped: " + chatManager.stopped + " pending: " + chatManager.pending);
                if (chatManager != null && !chatManager.stopped && !chatManager.pending) {
                    log.debug("found current room: " + chatManager.roomID);
                    return(chatManager);
                }
            } catch (Exception e){
                log.error("",e);
            }
        }

        return null;
    }

    /**
     * Stores the collaborators and subscribes to push messages; with a null managerBase no
     * messages are received.
     */
    public void init(ManagerBase managerBase, RestClientBase restClientBase){
        this.managerBase = managerBase;
        this.restClientBase = restClientBase;
        if(managerBase != null){
            managerBase.onGCMMessageObservable.addObserver(onGCMMessageObservable);
        }
    }

    /**
     * persistRoom runs here and again inside the normal join, so the room is stored twice with the
     * same URL.
     */
    public void persistAndJoinRoom(String roomID, String url) throws IOException, WebSocketException{
        persistRoom(roomID, url);
        joinRoom(roomID, url, null, false, "");
    }

    /**
     * Handles one parsed push message on an executor thread, reading the keys command_type, url,
     * room_id and force.
     */
    public class WebRtcMsgRunnable implements Runnable {
        Map messageMap;

        public WebRtcMsgRunnable(Map messageMap){
            this.messageMap = messageMap;
        }

        @Override
        public void run() {
            try {
                String command_type = (String) messageMap.get("command_type");
                // Remote-room requests go only to the handleJoinRemoteRoom hook.
                if(StringUtils.equalsIgnoreCase(command_type, "join_remote_room")){
                    handleJoinRemoteRoom(messageMap);
                    return;
                }

                String url = (String) messageMap.get("url");
                String room_id = (String) messageMap.get("room_id");
                String force = (String) messageMap.get("force");
                // Only the string "true", in any case, forces the join; a missing value means not
                // forced.
                boolean forceBool = StringUtils.equalsIgnoreCase(force, "true");

                try {
                    log.debug("###WEBRTC### starting connect process: url: " + url + ", command_type: " + command_type +" , room_id: " + room_id+ " , force: " + force);

                    WebRTCClientBase foundCurrentRoom = getCurrentRoom();

                    // When another room is active, the new room either waits as pending or
                    // displaces it; this is decided before command_type is checked for "join" or
                    // "leave".
                    if (isCurrentRoomActive()) {
                        log.debug("###WEBRTC### foundCurrentRoom is active: " + foundCurrentRoom.roomID);

                        boolean newIsTeacher = StringUtils.endsWith(room_id, "GEO_USER_VISO_TEACHER");

                        // Current "x_GEO_USER_VISO_TEACHER" with new "y" is not forced; current
                        // "x" with new "y_GEO_USER_VISO_TEACHER" is forced, so a teacher room
                        // always displaces a non-teacher one.
                        if(StringUtils.endsWith(foundCurrentRoom.roomID, "GEO_USER_VISO_TEACHER") == false && newIsTeacher){
                            log.debug("###WEBRTC### forcing join because new type is teacher and current is not: " + foundCurrentRoom.roomID);
                            forceBool = true;
                        }

                        if (!forceBool) {
                            log.debug("###WEBRTC### putting new room in pending mode . old:" + foundCurrentRoom.roomID + " new: " + room_id);
                            // The active room ID is stored on the pending client so
                            // disconnectFromRoom can join it once that room leaves; the command is
                            // not processed further.
                            joinRoom(room_id, url, null, true, foundCurrentRoom.roomID);
                            return;
                        } else {
                            log.debug("###WEBRTC### forcing join old: " + foundCurrentRoom.roomID + " new : " + room_id);

                            // The old room is notified first, then the join below closes it along
                            // with every other client.
                            foundCurrentRoom.sendConnectedToOtherTeacher();
                        }
                    } else{
                        String roomName = "NONE";
                        if(foundCurrentRoom != null){
                            roomName = foundCurrentRoom.roomID;
                        }
                        log.debug("###WEBRTC### foundCurrentRoom is NOT!! active: " + roomName);
                    }
                } catch (Exception e){
                    // Errors during this check are logged, and the dispatch below still runs.
                    log.error("",e);
                }

                if (command_type.equalsIgnoreCase("join")) {
                    log.debug("###WEBRTC### persistAndJoinRoom: " + room_id);
                    // A direct join cancels any queued pending room.
                    pendingRoom = null;
                    persistAndJoinRoom(room_id, url);
                } else if (command_type.equalsIgnoreCase("leave")) {
                    // Passing null means only the stored client for room_id is closed.
                    disconnectFromRoom(room_id, null);
                }
            } catch (Exception e) {
                log.error("",e);
            }
        }
    }

    /**
     * An empty hook that subclasses override to handle "join_remote_room" commands.
     */
    public void handleJoinRemoteRoom(Map map){
    }

    /**
     * Reorders the arguments into the synchronized _joinRoom, so joins from messages, reconnects
     * and promotions run one at a time.
     */
    public void joinRoom(String roomID, String url, IWebRTCView context, Boolean pending, String currentOtherActiveRoom){
        log.debug("###WEBRTC### joinRoom: " + roomID + " pending: " + pending + " currentOtherActiveRoom: " + currentOtherActiveRoom);
        _joinRoom(roomID, pending, currentOtherActiveRoom ,context,url);
    }
    
    /**
     * A pending join replaces only an existing client with the same ID, leaving the others running
     * and the room unpersisted. A normal join closes every stored client and persists the room.
     * Errors are logged, never thrown.
     */
    private synchronized void _joinRoom(String roomID, Boolean pending, String currentOtherActiveRoom ,IWebRTCView context, String url){
        try {
            if(pending){
                WebRTCClientBase foundRoom = connectionRooms.get(roomID);
                if (foundRoom != null) {
                    try {
                        foundRoom.close(true);
                    } catch (Exception e) {
                        log.error("",e);
                    }
                }
            } else {
                for (Map.Entry<String, WebRTCClientBase> m : connectionRooms.entrySet()) {
                    try {
                        WebRTCClientBase chatManager = m.getValue();
                        if(chatManager != null){
                            chatManager.close(true);
                        }
                    } catch (Exception e){
                        log.error("",e);
                    }
                }

                persistRoom(roomID, url);
            }

            WebRTCClientBase client = createWebRTCClient(roomID, context);
            // Returning here leaves nothing stored for roomID; in a normal join the other clients
            // are already closed by this point.
            if(client.stopped){
                log.debug("roomID: " + roomID + " stopped, will not join");
                return;
            }
            // The caller's URL is saved before the rewrite below, so a promoted pending room can
            // be rejoined with it.
            client.requestUrl = url;
            client.currentOtherActiveRoom = currentOtherActiveRoom;
            // put replaces any earlier client stored under the same ID.
            connectionRooms.put(roomID, client);

            url = managerBase.configManagerCommon.getWsBase(url);
            // The signaling endpoint is the socket base plus "/device/signaling".
            url += "/device/signaling";

            log.debug("joining room: " + roomID);
            client.join(roomID, url, pending);


            if (pending) {
                // Set only when join returns without an exception.
                pendingRoom = client;
            }
        } catch (Exception e) {
            log.error("",e);
        }
    }

    /**
     * Removes the persisted room, closes both the passed client and the stored one for roomID, and
     * drops the map entry. If the pending room was waiting on roomID (compared ignoring case), it
     * is joined now as a normal join. That join closes every stored client, including the pending
     * client itself, and creates a fresh one.
     */
    public void disconnectFromRoom(String roomID, WebRTCClientBase currentRoom){
        log.debug("###WEBRTC### disconnectingFromRoom: " + roomID);

        removePersistentRoom(roomID);

        if(currentRoom != null){
            try {
                currentRoom.close(true);
            } catch (Exception e){
                log.error("",e);
            }
        }

        WebRTCClientBase foundRoom = connectionRooms.get(roomID);
        if(foundRoom != null){
            try {
                foundRoom.close(true);
            } catch (Exception e){
                log.error("",e);
            }
            connectionRooms.remove(roomID);
        }

        if(pendingRoom != null && StringUtils.equalsIgnoreCase(pendingRoom.currentOtherActiveRoom,roomID)){
            log.debug("###WEBRTC### will now connect the pending room:  " + pendingRoom.roomID);

            try {
                persistAndJoinRoom(pendingRoom.roomID, pendingRoom.requestUrl);
            } catch (Exception e) {
                log.error("",e);
            }

            // Cleared even when the promoted join failed.
            pendingRoom = null;
        }
    }

    /**
     * Serializes with the shared JsonTools mapper and sends the resulting JSON string.
     */
    public void sendObjToRoom(String roomID, Object obj) throws Exception {
        String json = JsonTools.get().ObjToString(obj);

        sendMessageToRoom(roomID, json);
    }

    /**
     * Throws when no client is stored for roomID; a stored but closed client is still used.
     */
    public void sendMessageToRoom(String roomID, Object message) throws Exception {
        WebRTCClientBase foundRoom = connectionRooms.get(roomID);
        if(foundRoom == null) {
            log.error("room " + roomID + " doesnt exist");
            throw new Exception("room " + roomID + " doesnt exist");
        }

        foundRoom.sendMessageToRoom(message);
    }

    /**
     * Broadcasts unless preSendMessageToAllRooms consumed the message. Rooms whose ID starts with
     * "video" are skipped, and a failure in one room is logged so the rest still receive the
     * message.
     */
    public void sendMessageToAllRooms(String message) throws Exception {
        boolean consumedMessage = preSendMessageToAllRooms(message);

        if (!consumedMessage) {
            for (Map.Entry<String, WebRTCClientBase> m : connectionRooms.entrySet()) {
                try {
                    if (m.getKey().startsWith("video")) {
                        continue;
                    }

                    sendMessageToRoom(m.getKey(), message);
                } catch (Exception e) {
                    log.error("",e);
                }
            }
        }
    }

    // Handles special messages before they go to all rooms; returns whether the message was consumed
    private boolean preSendMessageToAllRooms(String message) throws Exception {
        // The message must be a JSON object; a parse failure propagates to sendMessageToAllRooms,
        // and nothing is broadcast.
        boolean ret = false;


        HashMap map = JsonTools.get().StrToObj(message, HashMap.class);

        if (map.containsKey("@class")) {
            String type = (String) map.get("@class");
            if (StringUtils.equalsIgnoreCase(type, "loggeduserinfo")) {
                // Logged-user info is recorded but not consumed, so it still goes to the rooms.
                setLoggedUserInfo(map);
            }
        } else if(map.containsKey("command")){
            String command = (String) map.get("command");
            if (StringUtils.equalsIgnoreCase(command, "getTeacherDetails")) {
                String callWithResponseID = (String) map.get("callWithResponseID");

                HashMap responseMap = new HashMap();
                responseMap.put("callWithResponseID", callWithResponseID);
                responseMap.put("teacher_info", teacherInfo);

                String str = JsonTools.get().ObjToString(responseMap);
                // The request's callWithResponseID is echoed with teacherInfo, which may be null,
                // as a non-async web message, and the broadcast is skipped.
                sendMessageToWeb(str, false, null);
                ret = true;
            }
        }

        return ret;
    }

    public void setLoggedUserInfo(HashMap map){
        // Stores the caller's map itself, not a copy.
        this.loggedUserInfo = map;

        if(loggedUserInfoVer < 2147483637){ // keep the version counter below the int limit
            loggedUserInfoVer += 1;
        }
    }

    /**
     * Subclass delivery to the web side; this class calls it with async false and no message map.
     */
    protected abstract void sendMessageToWeb(String message, Boolean async, Map messageMap) throws Exception;

    /**
     * Debug-logs each stored room's ID with its stopped and pending flags; entries with an empty
     * ID are logged as errors.
     */
    public void printRooms(){
        try {
            for(Map.Entry<String, WebRTCClientBase> m: connectionRooms.entrySet()){
                try{
                    WebRTCClientBase chatManager = m.getValue();
                    if(chatManager==null){
                        log.error("###WEBRTC### printRooms:  null entry");
                        continue;
                    }

                    if(StringUtils.isEmpty(chatManager.roomID)){
                        log.error("###WEBRTC### printRooms:  null roomID");
                        continue;
                    }

                    log.debug("###WEBRTC### printRooms: " + chatManager.roomID + " stopped: " + chatManager.stopped + " pending: " + chatManager.pending);
                } catch (Exception e){
                    log.error("",e);
                }
            }
        } catch (Exception e){
            log.error("",e);
        }
    }
}
