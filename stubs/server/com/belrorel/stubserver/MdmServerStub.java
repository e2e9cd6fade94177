// Stand-in for the management REST server the device agent talks to (the real server is not part
// of this project). It answers the endpoints the agent calls, records every request it receives and
// hands the device only what a caller queued; the one reply it makes up is the auth token of a
// registration (a random UUID, remembered per device id).
package com.belrorel.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MdmServerStub {
    static final String CLIENT_RESPONSE = "com.belrorel.entities.ClientResponseMetaData";
    static final ObjectMapper mapper = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    /** One received request. path is normalized: no "/rest" prefix, no query, no doubled or trailing "/". */
    public static final class Request {
        public final String method, uri, path, query, body;
        public final Map<String, String> headers; // keys in lower case

        Request(String method, String uri, String path, String query, Map<String, String> headers, String body) {
            this.method = method; this.uri = uri; this.path = path; this.query = query; this.headers = headers; this.body = body;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The decoded "user:password" of a Basic Authorization header (the agent sends "deviceId:authToken"), or null. */
        public String basicAuth() {
            String h = header("Authorization");
            if (h == null || !h.startsWith("Basic ")) return null;
            return new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        }

        public JsonNode json() throws IOException {
            return mapper.readTree(body);
        }

        @Override
        public String toString() {
            return method + " " + uri + " " + headers + (body.isEmpty() ? "" : "\n" + body);
        }
    }

    static final class Reply {
        final String pathPrefix, body;
        final int status;

        Reply(String pathPrefix, int status, String body) {
            this.pathPrefix = pathPrefix; this.status = status; this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Request> requests = new ArrayList<>();
    private final List<Reply> replies = new ArrayList<>();
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<String, Object> registerData = new LinkedHashMap<>();
    private final Map<String, Object> commands = new LinkedHashMap<>();
    private final List<Object> pendingCommands = new ArrayList<>();
    private final List<Object> policies = new ArrayList<>();
    private final List<Object> syncProfiles = new ArrayList<>();
    private final List<Object> syncPendingTasks = new ArrayList<>();
    private Map<String, Object> defPrefs = new LinkedHashMap<>();
    private Map<String, Object> syncPrefs;
    private volatile PrintStream echo;
    private final WebSocketFront ws;

    public MdmServerStub() throws IOException {
        this(0);
    }

    public MdmServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        ws = new WebSocketFront(port, server.getAddress());
    }

    public MdmServerStub start() {
        server.start();
        ws.start();
        return this;
    }

    public void stop() {
        ws.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /** The value for the agent's "server_uri_A" pref, e.g. "http://127.0.0.1:40123/rest/". */
    public String getBaseUri() {
        return "http://127.0.0.1:" + ws.getPort() + "/rest/";
    }

    /** Prints every received request to out (null: stop printing). */
    public void echoTo(PrintStream out) {
        echo = out;
    }

    // ---- what the device gets

    /** One-shot raw reply for the next request whose path starts with pathPrefix, e.g. ("/register1", 200, "lock:1234"). */
    public synchronized void queueReply(String pathPrefix, int status, String body) {
        replies.add(new Reply(pathPrefix, status, body));
    }

    /** Extra data entry (e.g. "accountPrefs" -> map) sent in every registration answer next to the auth token. */
    public synchronized void putRegisterData(String key, Object value) {
        registerData.put(key, value);
    }

    /** The token the server gave deviceId at registration, or null. */
    public synchronized String getToken(String deviceId) {
        return tokens.get(deviceId);
    }

    /** data.def_prefs of GET /device2/getdefprefs/<id>. */
    public synchronized void setDefPrefs(Map<String, Object> prefs) {
        defPrefs = new LinkedHashMap<>(prefs);
    }

    /** A command (Command entity or its JSON-shaped map) under its id: listed once by getdevicecommands, fetchable by getcommandbyid4/<id>. */
    public synchronized void queueCommand(String commandId, Object command) {
        commands.put(commandId, command);
        pendingCommands.add(command);
    }

    /** A PolicyMetaData (entity or map) listed by every GET /device2/policies/getpolicies1/<id>. */
    public synchronized void addPolicy(Object policyMetaData) {
        policies.add(policyMetaData);
    }

    public synchronized void clearPolicies() {
        policies.clear();
    }

    /** Prefs for syncResponse.props.prefs of the next sync2 answer. */
    public synchronized void queueSyncPrefs(Map<String, Object> prefs) {
        syncPrefs = new LinkedHashMap<>(prefs);
    }

    /** A Profile (entity or map) for syncResponse.toAddProfiles of the next sync2 answer. */
    public synchronized void queueSyncProfile(Object profile) {
        syncProfiles.add(profile);
    }

    /** A SyncPendingTask (entity or map) for syncResponse.pendingTasks of the next sync2 answer. */
    public synchronized void queueSyncPendingTask(Object task) {
        syncPendingTasks.add(task);
    }

    /** The WebSocket side: the device's channel and signaling sockets. */
    public WebSocketFront ws() {
        return ws;
    }

    /**
     * A browser opens a remote-view session for the device: the server tells the device by push on its
     * RabbitMQ queue (WSDevicePayloadBrowserConnect with this server's WebSocket host), as it does
     * for every push. Returns the push sent.
     */
    public String startRemoteViewSession(String pushHost, String deviceId, String browserSessionID) throws Exception {
        String push = mapper.createObjectNode().put("@class", "com.belrorel.entities.ws.WSDevicePayloadBrowserConnect")
                .put("browserWSID", browserSessionID).put("wsHostAddress", "ws://127.0.0.1:" + ws.getPort()).toString();
        push(pushHost, deviceId, push);
        return push;
    }

    /** Publishes a push message to the device's queue on the RabbitMQ broker at pushHost (guest account). */
    public void push(String pushHost, String deviceId, String message) throws Exception {
        com.rabbitmq.client.ConnectionFactory factory = new com.rabbitmq.client.ConnectionFactory();
        factory.setHost(pushHost);
        factory.setUsername("guest");
        factory.setPassword("guest");
        try (com.rabbitmq.client.Connection connection = factory.newConnection()) {
            com.rabbitmq.client.Channel channel = connection.createChannel();
            channel.queueDeclare(deviceId, true, false, false, null);
            channel.basicPublish("", deviceId, null, message.getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- what the device sent

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** Requests with this method (null: any) whose normalized path starts with pathPrefix. */
    public synchronized List<Request> requests(String method, String pathPrefix) {
        List<Request> res = new ArrayList<>();
        for (Request r : requests)
            if ((method == null || method.equalsIgnoreCase(r.method)) && r.path.startsWith(pathPrefix))
                res.add(r);
        return res;
    }

    /** The first matching request, waiting up to timeoutMs for it; null if none came. */
    public synchronized Request await(String method, String pathPrefix, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (;;) {
            List<Request> found = requests(method, pathPrefix);
            if (!found.isEmpty()) return found.get(0);
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    // ---- serving

    private void handle(HttpExchange ex) throws IOException {
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/");
            if (path.startsWith("/rest/") || path.equals("/rest")) path = path.substring(5);
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), String.join(",", v)));
            Request req = new Request(ex.getRequestMethod(), ex.getRequestURI().toString(), path, ex.getRequestURI().getRawQuery(), headers, body);
            Reply reply;
            synchronized (this) {
                requests.add(req);
                notifyAll();
                reply = answer(req);
            }
            PrintStream out = echo;
            if (out != null) out.println(req + "\n  -> " + reply.status + " " + reply.body);
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            if (reply.body.startsWith("{") || reply.body.startsWith("[")) ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Reply answer(Request r) throws IOException {
        for (Iterator<Reply> it = replies.iterator(); it.hasNext(); ) {
            Reply q = it.next();
            if (r.path.startsWith(q.pathPrefix)) {
                it.remove();
                return q;
            }
        }
        String p = r.path;
        boolean get = r.method.equals("GET"), post = r.method.equals("POST");
        if (post && p.equals("/register1")) {
            JsonNode id = r.json().get("hardwareId");
            String token = tokens.computeIfAbsent(id == null ? "" : id.asText(), k -> UUID.randomUUID().toString());
            ObjectNode data = mapper.createObjectNode().put("authToken", token);
            registerData.forEach((k, v) -> data.set(k, dataValue(v)));
            return ok(response(data));
        }
        if (get && p.startsWith("/device2/getdefprefs/"))
            return ok(response(mapper.createObjectNode().set("def_prefs", typed(defPrefs, "java.util.HashMap"))));
        if (get && p.startsWith("/device/command/getdevicecommands/")) {
            ObjectNode list = mapper.createObjectNode();
            list.set("commands", mapper.valueToTree(pendingCommands));
            pendingCommands.clear();
            return ok(list);
        }
        if (get && p.startsWith("/device2/command/getcommandbyid4/")) {
            Object c = commands.get(p.substring("/device2/command/getcommandbyid4/".length()));
            return c == null ? new Reply("", 404, "") : ok(response(mapper.createObjectNode().set("command", typed(c, "com.belrorel.entities.commands.Command"))));
        }
        if (get && p.startsWith("/device2/policies/getpolicies1/"))
            return ok(mapper.createObjectNode().set("policyMetaDatas", mapper.valueToTree(policies)));
        if (post && p.equals("/device2/sync2")) {
            Map<String, Object> sync = new LinkedHashMap<>();
            if (syncPrefs != null) sync.put("props", Map.of("prefs", syncPrefs));
            sync.put("toAddProfiles", new ArrayList<>(syncProfiles));
            sync.put("pendingTasks", new ArrayList<>(syncPendingTasks));
            syncPrefs = null;
            syncProfiles.clear();
            syncPendingTasks.clear();
            return ok(response(mapper.createObjectNode().set("syncResponse", typed(sync, "com.belrorel.entities.profiles.SyncResponse"))));
        }
        if (post && (p.equals("/device2/updateloc") || p.equals("/result") || p.startsWith("/device2/updatedata/")
                || p.startsWith("/device2/command/updatedevicecommandstatus/")))
            return new Reply("", 200, "");
        if (post && p.equals("/device/webrtc/nextrtcisconnected")) {
            boolean connected = ws.isRoomConnected(r.json().path("teacherconversationid").asText());
            return ok(mapper.createObjectNode().set("data", mapper.createObjectNode().put("connected", connected)));
        }
        if (post && p.equals("/device/webrtc/nextrtcalreadyconnected"))
            return new Reply("", 200, "");
        return new Reply("", 404, "");
    }

    private static Reply ok(JsonNode json) throws IOException {
        return new Reply("", 200, mapper.writeValueAsString(json));
    }

    /** A SUCCESS ResponseMetaData; the agent reads data values by their "@class" as ClientResponseMetaData does. */
    private static ObjectNode response(ObjectNode data) {
        ObjectNode res = mapper.createObjectNode().put("@class", CLIENT_RESPONSE).put("result", "SUCCESS");
        res.set("data", data);
        return res;
    }

    private static ObjectNode typed(Object value, String javaClass) {
        ObjectNode n = mapper.createObjectNode().put("@class", javaClass);
        n.setAll((ObjectNode) mapper.valueToTree(value));
        return n;
    }

    private static JsonNode dataValue(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) return mapper.valueToTree(v);
        if (v instanceof Map) return typed(v, "java.util.HashMap");
        if (v instanceof Collection) {
            ArrayNode a = mapper.createArrayNode().add("java.util.ArrayList");
            a.add(mapper.valueToTree(v));
            return a;
        }
        return typed(v, v.getClass().getName());
    }

    /** Manual run: starts the server (optional arg: port), prints its base URI and then every request. */
    public static void main(String[] args) throws Exception {
        MdmServerStub stub = new MdmServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        stub.echoTo(System.out);
        stub.start();
        System.out.println(stub.getBaseUri());
        Thread.currentThread().join();
    }
}
