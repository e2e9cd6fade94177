package com.android.bthsrv.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.android.bthsrv.StubServerApplication;
import com.belrorel.lib.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A signed-in student joins a class by its password through the management server, and takes part
 * in its socket.io room (npm's socket.io, stubs/server/rooms, started here with node on a free port).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StudentStartTest.StudentApplication.class)
public class ClassRoomTest {
    static StudentActivity2 activity;
    static Process rooms;
    static String roomsUrl;

    @Before
    public void setUp() throws Exception {
        if (activity != null)
            return;
        activity = StudentStartTest.openAndSignIn();
        startRooms("0");
        StubServerApplication.server.addClass("c1", "pw1", "Math", "Mr Teacher", "teacher@school.test");
        StubServerApplication.server.openRoom("c1", "r1", roomsUrl);
    }

    @AfterClass
    public static void tearDown() {
        if (rooms != null)
            rooms.destroy();
    }

    static void startRooms(String port) throws Exception {
        rooms = new ProcessBuilder("node", "stubs/server/rooms/index.js", port).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(rooms.getInputStream())).readLine();
        assertTrue("room server: " + line, line != null && line.startsWith("listening "));
        roomsUrl = "http://127.0.0.1:" + line.substring("listening ".length());
    }

    /** The window's page accepts the invite with the class id and password (as the web page does). */
    static void acceptInvite(String classid, String password) throws Exception {
        StudentManager.get().studentView.postMessage("{\"command\":\"accept_invite\",\"classid\":\"" + classid
                + "\",\"password\":\"" + password + "\",\"studentApprovals\":{}}");
    }

    static void awaitConnected() throws InterruptedException {
        for (int i = 0; i < 150 && !(StudentManager.get().currentMainRoom != null && StudentManager.get().currentMainRoom.connected); i++)
            Thread.sleep(100);
        assertEquals("Connected", SessionManager.get().getStateMessage().status);
    }

    /** A teacher's socket in room r1. */
    static Socket teacher(BlockingQueue<Object> broadcasts) throws Exception {
        IO.Options options = new IO.Options();
        options.path = "/sio/rooms";
        options.forceNew = true;
        options.transports = new String[] {"websocket"};
        Socket socket = IO.socket(roomsUrl, options);
        socket.on("onBroadcastMessage", args -> broadcasts.add(args[0]));
        socket.connect();
        BlockingQueue<Object> joined = new ArrayBlockingQueue<>(1);
        socket.emit("joinroom", new JSONObject("{\"roomid\":\"r1\",\"userData\":{\"clientID\":\"r1/teacher\",\"type\":\"teacher\"}}"), (Ack) args -> joined.add(args[0]));
        assertTrue(joined.poll(10, TimeUnit.SECONDS) != null);
        return socket;
    }

    static List<String> peers(Socket teacher) throws Exception {
        BlockingQueue<Object> res = new ArrayBlockingQueue<>(1);
        teacher.emit("getPeers", new JSONObject("{\"roomid\":\"r1\"}"), (Ack) args -> res.add(args[0]));
        JSONArray array = (JSONArray) res.poll(10, TimeUnit.SECONDS);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(array.getString(i));
        return list;
    }

    @Test
    public void joinsByPasswordAndRejoinsAfterRoomServerRestart() throws Exception {
        acceptInvite("c1", "wrong");
        assertEquals("Wrong password", SessionManager.get().getStateMessage().status);

        acceptInvite("c1", "pw1");
        awaitConnected();
        String me = "r1/" + StudentManager.get().deviceID;
        Socket teacher = teacher(new ArrayBlockingQueue<>(10));
        assertTrue(peers(teacher).contains(me));
        teacher.close();

        String port = roomsUrl.substring(roomsUrl.lastIndexOf(':') + 1);
        rooms.destroy();
        rooms.waitFor();
        Thread.sleep(1000);
        startRooms(port);
        awaitConnected();
        teacher = teacher(new ArrayBlockingQueue<>(10));
        for (int i = 0; i < 100 && !peers(teacher).contains(me); i++)
            Thread.sleep(100);
        assertTrue("the student did not rejoin the room", peers(teacher).contains(me));
        teacher.close();
    }

    @Test
    public void anUnknownClassIdDoesNotLeaveTheWindowConnecting() throws Exception {
        acceptInvite("no-such-class", "pw1");
        String status = SessionManager.get().getStateMessage().status;
        assertTrue("status stayed " + status, !"Connecting".equals(status));
    }

    static String join() throws Exception {
        if (StudentManager.get().currentMainRoom == null || !StudentManager.get().currentMainRoom.connected)
            acceptInvite("c1", "pw1");
        awaitConnected();
        return "r1/" + StudentManager.get().deviceID;
    }

    /** Runs the main looper's tasks one by one until the window was sent a message containing text. */
    static boolean windowGot(String text) throws InterruptedException {
        WebView webView = StudentManager.get().studentView.webView;
        for (int i = 0; i < 200; i++) {
            while (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                if (String.valueOf(shadowOf(webView).getLastLoadedUrl()).contains(text))
                    return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    static void sendTo(Socket teacher, String to, String msg) throws Exception {
        teacher.emit("sendTo", new JSONObject().put("to", to).put("content", new JSONObject().put("from", "r1/teacher").put("msg", new JSONObject(msg))));
    }

    @Test
    public void broadcastReachesTheWindowAndARaisedHandReachesTheRoom() throws Exception {
        join();
        BlockingQueue<Object> broadcasts = new ArrayBlockingQueue<>(10);
        Socket teacher = teacher(broadcasts);
        teacher.emit("sendToAll", new JSONObject("{\"room\":\"r1\",\"content\":{\"from\":\"r1/teacher\",\"msg\":{\"command\":\"note\",\"text\":\"page 12\"}}}"));
        assertTrue("the window did not get the broadcast", windowGot("page 12"));

        activity.findViewById(R.id.handRaise).performClick();
        JSONObject hand = (JSONObject) broadcasts.poll(20, TimeUnit.SECONDS);
        JSONObject msg = new JSONObject(hand.getString("msg"));
        assertEquals("raiseHand", msg.getString("command"));
        assertTrue(msg.getBoolean("handState"));
        teacher.close();
    }

    @Test
    public void teacherSilencesReleasesAndChats() throws Exception {
        String me = join();
        BlockingQueue<Object> broadcasts = new ArrayBlockingQueue<>(10);
        Socket teacher = teacher(broadcasts);
        sendTo(teacher, me, "{\"@class\":\"com.android.bthsrv.student.CommandSilence\",\"silenceNow\":true,\"silenceText\":\"Eyes up\"}");
        for (int i = 0; i < 100 && SilenceManager.silenceView.getParent() == null; i++)
            Thread.sleep(100);
        assertTrue("not silenced", SilenceManager.get().isSilent && SilenceManager.silenceView.getParent() != null);
        assertEquals("Eyes up", SilenceManager.silenceText);

        sendTo(teacher, me, "{\"@class\":\"com.android.bthsrv.student.CommandSilence\",\"silenceNow\":false}");
        for (int i = 0; i < 100 && SilenceManager.silenceView.getParent() != null; i++)
            Thread.sleep(100);
        assertTrue("not released", !SilenceManager.get().isSilent && SilenceManager.silenceView.getParent() == null);

        sendTo(teacher, me, "{\"@class\":\"com.android.bthsrv.student.CommandChat\",\"message\":\"well done\"}");
        for (int i = 0; i < 100 && ChatManager.get().getHistory().isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("r1/teacher: well done", ChatManager.get().getHistory().get(0).message);

        ChatManager.get().sendToTeacher("thank you");
        JSONObject answer = (JSONObject) broadcasts.poll(20, TimeUnit.SECONDS);
        assertNotNull("the student's chat message did not reach the room", answer);
        assertEquals("thank you", new JSONObject(answer.getString("msg")).getString("message"));
        teacher.close();
    }

    @Test
    public void aChatMessageOffTheUiThreadReachesTheShownListOnlyOnTheUiThread() throws Exception {
        int before = ChatManager.get().getHistory().size();
        CommandChat chat = new CommandChat();
        chat.message = "hi";
        Thread socketThread = new Thread(() -> ChatManager.get().handleMessageArrived(chat, "r1/teacher"));
        socketThread.start();
        socketThread.join();
        assertEquals(before, ChatManager.get().getHistory().size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r1/teacher: hi", ChatManager.get().getHistory().get(before).message);
    }

    @Test
    public void aPickedDriveFileIsSharedWithTheTeacher() throws Exception {
        join();
        StudentStartTest.StudentApplication.google.addFile("f1");
        StudentManager.get().studentView.postMessage("{\"command\":\"onFilePicked\",\"dataToServer\":{\"fileID\":\"f1\"}}");
        assertEquals("teacher@school.test", StudentStartTest.StudentApplication.google.permissions("f1").get(0).get("emailAddress"));
    }
}
