package com.android.bthsrv.student;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import com.android.bthsrv.gapi.GApiManager;
import com.google.api.services.oauth2.model.Userinfo;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

/**
 * Owns the student window (StudentView, full screen in StudentActivity2 or floating over other
 * apps) and the class room the student is in; messages for the window go through here.
 */
public class StudentManager {
    static Logger log = LoggerFactory.getLogger(StudentManager.class);

    public Context context;
    public StudentView studentView;
    public volatile ClassRoom currentMainRoom;
    public volatile String deviceID;
    public volatile Userinfo identity;
    public PowerManager.WakeLock wakeLock;
    // messages for the window that wait until its page has loaded
    public List<HashMap<String, Object>> pendingCommands = new ArrayList<>();
    private boolean initDone = false;

    private StudentManager() {
    }

    public static StudentManager get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final StudentManager INSTANCE = new StudentManager();
    }

    public void initOnce(StudentActivity2 activity) {
        if (initDone) return;
        initDone = true;
        context = activity.getApplicationContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "student:class");
        wakeLock.setReferenceCounted(false);
        if (studentView == null)
            studentView = new StudentView(context);
        SilenceManager.Init(context);
        SessionManager.get().init();
        // once signed in, the window loads the student page
        GApiManager.personReady.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                identity = GApiManager.personME;
                studentView.startMainUrlLoading();
            }
        });
        GApiManager.getPersonAsync();
    }

    public static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public void sendMessageIfWindowOpenSync(Object msg) {
        if (studentView == null || studentView.windowState == StudentView.WindowState.HIDDEN)
            return;
        sendToWindow(msg);
    }

    public void startAppAndSendMessageSync(HashMap msg) {
        if (studentView.windowState != StudentView.WindowState.NOT_FLOATING)
            maximizeStudent(context);
        sendToWindow(msg);
    }

    private void sendToWindow(Object msg) {
        try {
            studentView.sendMessageToWeb(JsonTools.get().ObjToString(msg));
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void viewFinishedLoading() {
        SessionManager.get()._sendStateToWindow();
        for (HashMap<String, Object> cmd : pendingCommands)
            sendToWindow(cmd);
        pendingCommands.clear();
    }

    public void maximizeStudent(Context c) {
        Intent i = new Intent(c, StudentActivity2.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        c.startActivity(i);
    }

    /**
     * Shows the view as a small draggable window over other apps; without the overlay permission
     * it is hidden.
     */
    public void minimizeStudent(StudentActivity2 activity) {
        if (!Settings.canDrawOverlays(context)) {
            studentView.setWindowState(StudentView.WindowState.HIDDEN);
            return;
        }
        int size = studentView.getFloatSmallWidth();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        studentView.showControls(true);
        studentView.setWebViewContainerRadius(size / 8);
        WindowManager wm = (WindowManager) studentView.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.addView(studentView, params);
        studentView.setWindowState(StudentView.WindowState.FLOATING);
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("command", "studentActivityMinimized");
        sendMessageIfWindowOpenSync(msg);
    }

    public void hideFloatingStudent(Context c, StudentView.WindowState newState) {
        if (studentView.windowState == StudentView.WindowState.FLOATING) {
            try {
                ((WindowManager) studentView.getContext().getSystemService(Context.WINDOW_SERVICE)).removeViewImmediate(studentView);
            } catch (Exception e) {
                log.error("", e);
            }
        }
        studentView.setWindowState(newState);
    }

    public void connectToAdhocClass(HashMap messageMap) throws Exception {
        SessionManager.get().connectToClassID((String) messageMap.get("classid"), null, (HashMap) messageMap.get("classConnectMoreData"));
    }

    /**
     * Joins the class room, leaving the current one, unless it is the same room and force is off.
     */
    public synchronized void connectToRoom(RoomData roomData) {
        if (currentMainRoom != null && !currentMainRoom.stopped) {
            if (!roomData.force && StringUtils.equals(currentMainRoom.roomData.room_id, roomData.room_id)) {
                log.debug("already in room " + roomData.room_id);
                return;
            }
            currentMainRoom.stop();
        }
        SessionManager.get().clearPendingState();
        currentMainRoom = new ClassRoom(roomData);
        currentMainRoom.start();
        SessionManager.get().sendStateToWindow();
    }

    public synchronized void disconnectFromRoom(boolean clearPendingData) {
        if (currentMainRoom != null)
            currentMainRoom.stop();
        SessionManager.get().disconnectFromRoom(clearPendingData);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                studentView.clearHandRaised();
            }
        });
        SessionManager.get().sendStateToWindow();
    }

    public void onWrongPwd() {
        currentMainRoom.status = "Wrong password";
        currentMainRoom.stop();
        SessionManager.get().sendStateToWindow();
    }

    public void sendToTeacher(HashMap messageMap) throws Exception {
        if (currentMainRoom == null || currentMainRoom.stopped) {
            log.warn("not in a class room, not sending " + messageMap.get("command"));
            return;
        }
        currentMainRoom.sendToTeacher(messageMap);
    }

    /**
     * The socket.io connection to one class room. Room messages go to the window.
     */
    public static class ClassRoom {
        public RoomData roomData;
        public volatile boolean connected = false;
        public volatile boolean stopped = false;
        public volatile boolean inReconnectAttempts = false;
        public volatile String status;
        SocketIOAdapter adapter;

        ClassRoom(RoomData roomData) {
            this.roomData = roomData;
        }

        void start() {
            String myDeviceID = StudentManager.get().deviceID;
            adapter = new SocketIOAdapter(roomData.room_id + "/" + myDeviceID, roomData, "student", myDeviceID);
            adapter.onJoined = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    log.debug("joined room " + roomData.room_id);
                    setConnected(true);
                }
            };
            adapter.onReconnecting = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    inReconnectAttempts = true;
                    setConnected(false);
                }
            };
            adapter.onReconnectSuccess = adapter.onJoined;
            adapter.onDisconnectByServer = new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    stop();
                    SessionManager.get()._sendStateToWindow();
                }
            };
            adapter.onPrivateMessage = onRoomMessage;
            adapter.onMessage = onRoomMessage;
            try {
                adapter.start();
            } catch (Exception e) {
                log.error("", e);
            }
        }

        private void setConnected(boolean isConnected) {
            connected = isConnected;
            if (isConnected)
                inReconnectAttempts = false;
            SessionManager.get()._sendStateToWindow();
        }

        Emitter.Listener onRoomMessage = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    Object msg = ((JSONObject) args[0]).get("msg");
                    HashMap msgMap = JsonTools.get().StrToObj(msg.toString(), HashMap.class);
                    // teacher commands (by their "@class") go to their handlers, the rest to the window
                    String from = ((JSONObject) args[0]).optString("from");
                    if (CommandSilence.class.getName().equals(msgMap.get("@class"))) {
                        CommandSilence command = JsonTools.get().convertToObj(msgMap, CommandSilence.class);
                        command.postJsonDeserialize();
                        SilenceManager.get().handleCommandSilence(command, from);
                    } else if (CommandChat.class.getName().equals(msgMap.get("@class"))) {
                        CommandChat command = JsonTools.get().convertToObj(msgMap, CommandChat.class);
                        command.postJsonDeserialize();
                        ChatManager.get().handleMessageArrived(command, from);
                    } else
                        StudentManager.get().sendMessageIfWindowOpenSync(msgMap);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        };

        void stop() {
            stopped = true;
            connected = false;
            if (adapter != null) {
                adapter.setStopped();
                adapter.close();
            }
        }

        void sendToTeacher(HashMap messageMap) throws Exception {
            adapter.sendToAll(JsonTools.get().ObjToString(messageMap));
        }

        /**
         * Sent through the room in the window's format for server data (toServer, dataToServer).
         */
        public void sendToBackSrv(HashMap data) throws Exception {
            HashMap messageMap = new HashMap();
            messageMap.put("toServer", true);
            messageMap.put("dataToServer", data);
            sendToTeacher(messageMap);
        }
    }
}
