package com.bellalia.uscmedia;

import android.content.Context;

import com.bellalia.remotetouch.TouchServer;

import java.io.DataOutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the viewer's touches and keys to the streaming device's TouchServer: positions go as
 * fractions of the viewer's surface (width, height), so the device scales them to its screen.
 */
public class TouchClient {
    static Logger log = LoggerFactory.getLogger(TouchClient.class);

    public int width;
    public int height;
    private Socket socket;
    private DataOutputStream out;

    public static TouchClient get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final TouchClient INSTANCE = new TouchClient();
    }

    public synchronized void start(Context context, String host) {
        try {
            socket = new Socket(host, TouchServer.PORT);
            out = new DataOutputStream(socket.getOutputStream());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public synchronized void write(byte type, float x, float y) {
        if (out == null)
            return;
        try {
            out.writeByte(type);
            out.writeFloat(type == 10 || width == 0 ? x : x / width);
            out.writeFloat(type == 10 || height == 0 ? y : y / height);
            out.flush();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public synchronized void stop() {
        try {
            if (socket != null)
                socket.close();
        } catch (Exception e) {
            log.error("", e);
        }
        socket = null;
        out = null;
        width = 0;
        height = 0;
    }
}
