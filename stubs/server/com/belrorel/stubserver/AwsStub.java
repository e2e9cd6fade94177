// Stand-in for the Amazon S3 and Amazon SQS hosts the agent sends its monitor reports and uploads to
// (cloud services; PyPI's moto is not reachable here). Path-style S3: PUT /<bucket>/<key> stores the
// body, GET returns it. SQS query API: a form POST with Action=SendMessage to a queue's URL path
// appends MessageBody to that queue. Callers read what was stored; nothing else is answered.
package com.belrorel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AwsStub {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final Map<String, List<String>> queues = new LinkedHashMap<>();

    public AwsStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public AwsStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** e.g. "http://127.0.0.1:40123"; S3 object URLs are base + "/<bucket>/<key>", a queue URL is base + "/<account>/<queue>". */
    public String getBaseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stored objects by "<bucket>/<key>". */
    public synchronized Map<String, byte[]> objects() {
        return new LinkedHashMap<>(objects);
    }

    /** Message bodies sent to the queue with this URL path (e.g. "/000000000000/monitor"). */
    public synchronized List<String> messages(String queuePath) {
        return new ArrayList<>(queues.getOrDefault(queuePath, List.of()));
    }

    /** Waits up to timeoutMs until at least count objects are stored (or messages queued when queuePath is set). */
    public synchronized boolean await(String queuePath, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while ((queuePath == null ? objects.size() : messages(queuePath).size()) < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return false;
            wait(left);
        }
        return true;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            int status = 404;
            byte[] reply = new byte[0];
            synchronized (this) {
                if (method.equals("PUT") && path.indexOf('/', 1) > 0) {
                    objects.put(path.substring(1), body);
                    ex.getResponseHeaders().set("ETag", "\"" + hex("MD5", body) + "\"");
                    status = 200;
                } else if (method.equals("GET") && objects.containsKey(path.substring(1))) {
                    reply = objects.get(path.substring(1));
                    status = 200;
                } else if (method.equals("POST")) {
                    Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
                    if ("SendMessage".equals(form.get("Action")) && form.get("MessageBody") != null) {
                        String message = form.get("MessageBody");
                        queues.computeIfAbsent(path, k -> new ArrayList<>()).add(message);
                        reply = ("<SendMessageResponse><SendMessageResult><MD5OfMessageBody>"
                                + hex("MD5", message.getBytes(StandardCharsets.UTF_8)) + "</MD5OfMessageBody><MessageId>"
                                + UUID.randomUUID() + "</MessageId></SendMessageResult></SendMessageResponse>").getBytes(StandardCharsets.UTF_8);
                        status = 200;
                    } else {
                        status = 400;
                    }
                }
                notifyAll();
            }
            ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(reply); }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }
}
