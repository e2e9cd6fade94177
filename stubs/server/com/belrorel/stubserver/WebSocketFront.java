// Stand-in for the management server's WebSocket endpoints: the device channel (/device/ws, one
// socket per browser session) and the WebRTC signaling (/device/signaling, rooms). It listens on the
// management-server stand-in's public port, as the real server serves REST and WebSocket on one host:
// a request asking for a WebSocket upgrade is served here (RFC 6455 text frames), every other request
// is relayed byte for byte to the stand-in's HTTP server. A caller plays the browser through the
// device's Peer (send, await what the device sent, close).
package com.belrorel.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebSocketFront {
    static final ObjectMapper mapper = new ObjectMapper();

    /** One device socket. */
    public static final class Peer {
        public final String path, query;
        private final Socket socket;
        private final OutputStream out;
        private final List<String> received = new ArrayList<>();
        private volatile boolean open = true;

        Peer(String path, String query, Socket socket) throws IOException {
            this.path = path; this.query = query == null ? "" : query; this.socket = socket; this.out = socket.getOutputStream();
        }

        public synchronized void send(String text) throws IOException {
            writeFrame(0x1, text.getBytes(StandardCharsets.UTF_8));
        }

        private synchronized void writeFrame(int opcode, byte[] data) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | opcode);
            if (data.length < 126) f.write(data.length);
            else if (data.length < 65536) { f.write(126); f.write(data.length >> 8); f.write(data.length & 0xff); }
            else { f.write(127); for (int i = 7; i >= 0; i--) f.write(i > 3 ? 0 : (data.length >>> (8 * i)) & 0xff); }
            f.write(data);
            out.write(f.toByteArray());
            out.flush();
        }

        /** Closes the socket as the server would when the browser session ends. */
        public void close() {
            try { writeFrame(0x8, new byte[0]); } catch (IOException ignored) { }
            try { socket.close(); } catch (IOException ignored) { }
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public synchronized List<String> received() {
            return new ArrayList<>(received);
        }

        /** The first message the device sent that contains part, waiting up to timeoutMs; null if none came. */
        public synchronized String await(String part, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            for (;;) {
                for (String m : received) if (m.contains(part)) return m;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                wait(left);
            }
        }

        synchronized void add(String text) {
            received.add(text);
            notifyAll();
        }
    }

    private final ServerSocket serverSocket;
    private final InetSocketAddress http;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ws-front");
        t.setDaemon(true);
        return t;
    });
    private final List<Peer> peers = new ArrayList<>();
    private final Map<String, Set<Peer>> rooms = new LinkedHashMap<>();

    public WebSocketFront(int port, InetSocketAddress http) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.http = http;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void start() {
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    executor.execute(() -> serve(s));
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) e.printStackTrace();
                }
            }
        });
    }

    public void stop() {
        try { serverSocket.close(); } catch (IOException ignored) { }
        for (Peer p : peers()) p.close();
        executor.shutdownNow();
    }

    public synchronized List<Peer> peers() {
        return new ArrayList<>(peers);
    }

    /** The first device socket on path whose query contains queryPart, waiting up to timeoutMs; null if none came. */
    public synchronized Peer awaitPeer(String path, String queryPart, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (;;) {
            for (Peer p : peers) if (p.path.equals(path) && p.query.contains(queryPart)) return p;
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    /** Whether a signaling socket is in the room (the server's answer to "is this conversation still connected"). */
    public synchronized boolean isRoomConnected(String roomID) {
        Set<Peer> members = rooms.get(roomID);
        return members != null && members.stream().anyMatch(Peer::isOpen);
    }

    private void serve(Socket s) {
        try {
            BufferedInputStream in = new BufferedInputStream(s.getInputStream());
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            Map<String, String> headers = new LinkedHashMap<>();
            String requestLine = null;
            for (String line; !(line = readLine(in, head)).isEmpty(); ) {
                if (requestLine == null) requestLine = line;
                else if (line.indexOf(':') > 0)
                    headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(), line.substring(line.indexOf(':') + 1).trim());
            }
            if (requestLine == null) { s.close(); return; }
            if (!"websocket".equalsIgnoreCase(headers.get("upgrade"))) {
                relay(s, in, head.toByteArray());
                return;
            }
            String target = requestLine.split(" ")[1];
            int q = target.indexOf('?');
            String path = (q < 0 ? target : target.substring(0, q)).replaceAll("/+", "/");
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            Peer peer = new Peer(path, q < 0 ? "" : target.substring(q + 1), s);
            synchronized (this) {
                peers.add(peer);
                notifyAll();
            }
            readFrames(peer, new DataInputStream(in));
        } catch (Exception e) {
            try { s.close(); } catch (IOException ignored) { }
        }
    }

    private void readFrames(Peer peer, DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        try {
            for (;;) {
                int b0 = in.readUnsignedByte(), b1 = in.readUnsignedByte();
                int opcode = b0 & 0x0f;
                long len = b1 & 0x7f;
                if (len == 126) len = in.readUnsignedShort();
                else if (len == 127) len = in.readLong();
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) in.readFully(mask);
                byte[] data = new byte[(int) len];
                in.readFully(data);
                for (int i = 0; i < data.length; i++) data[i] ^= mask[i % 4];
                if (opcode == 0x8) break;
                if (opcode == 0x9) { peer.writeFrame(0xA, data); continue; }
                if (opcode != 0x1 && opcode != 0x0) continue;
                message.write(data);
                if ((b0 & 0x80) != 0) {
                    String text = message.toString("UTF-8");
                    message.reset();
                    peer.add(text);
                    if (peer.path.equals("/device/signaling")) signal(peer, text);
                }
            }
        } finally {
            peer.close();
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /** Signaling: {"signal":"join","content":room} puts the socket in the room and answers "joined"; "left" takes it out. */
    private void signal(Peer peer, String text) throws IOException {
        JsonNode msg = mapper.readTree(text);
        String signal = msg.path("signal").asText(), room = msg.path("content").asText();
        synchronized (this) {
            if (signal.equals("join")) rooms.computeIfAbsent(room, k -> new LinkedHashSet<>()).add(peer);
            else if (signal.equals("left") && rooms.containsKey(room)) rooms.get(room).remove(peer);
            else return;
        }
        if (signal.equals("join"))
            peer.send(mapper.createObjectNode().put("signal", "joined").put("content", room).toString());
    }

    private void relay(Socket client, InputStream in, byte[] head) throws IOException {
        Socket upstream = new Socket(http.getAddress(), http.getPort());
        upstream.getOutputStream().write(head);
        executor.execute(() -> pipe(in, upstream, client));
        pipe(upstream.getInputStream(), client, upstream);
    }

    private static void pipe(InputStream from, Socket to, Socket other) {
        try {
            from.transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            try { to.close(); } catch (IOException ignored) { }
            try { other.close(); } catch (IOException ignored) { }
        }
    }

    private static String readLine(InputStream in, ByteArrayOutputStream head) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) >= 0; ) {
            head.write(c);
            if (c == '\n') break;
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }
}
