package com.bellalia.remotetouch;

import android.content.Context;
import android.util.DisplayMetrics;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.bellalia.common.tools.android.ProcessTools;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the touches and keys a viewer sends while the screen is streamed, and plays them on this
 * screen with the shell's input command. A record is a type byte and two floats: 1 down, 2 move,
 * 3 up, with x and y as fractions of the viewer's surface; 10 a key, with 0 down or 1 up and the
 * key code.
 */
public class TouchServer {
    static Logger log = LoggerFactory.getLogger(TouchServer.class);
    public static final int PORT = 5053;

    private Context context;
    private ServerSocket serverSocket;
    private int screenWidth, screenHeight;
    private int downX, downY;

    public void init(Context context, boolean force_hw_encoder) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    public void startServer() throws IOException {
        serverSocket = new ServerSocket(PORT);
        Thread thread = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try (Socket socket = serverSocket.accept();
                     DataInputStream in = new DataInputStream(socket.getInputStream())) {
                    for (;;)
                        handle(in.readByte(), in.readFloat(), in.readFloat());
                } catch (EOFException e) {
                    log.debug("touch client left");
                } catch (Exception e) {
                    if (!serverSocket.isClosed())
                        log.error("", e);
                }
            }
        }, "TouchServer");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopServer(Context context) throws IOException {
        if (serverSocket != null)
            serverSocket.close();
    }

    void handle(byte type, float x, float y) throws IOException, InterruptedException {
        int px = (int) (x * screenWidth), py = (int) (y * screenHeight);
        if (type == 1) {
            downX = px;
            downY = py;
        } else if (type == 3) {
            if (Math.abs(px - downX) < 10 && Math.abs(py - downY) < 10)
                ProcessTools.runAsRootSync("input tap " + px + " " + py, "touch");
            else
                ProcessTools.runAsRootSync("input swipe " + downX + " " + downY + " " + px + " " + py, "touch");
        } else if (type == 10 && x == 1) {
            ProcessTools.runAsRootSync("input keyevent " + (int) y, "touch");
        }
    }
}
