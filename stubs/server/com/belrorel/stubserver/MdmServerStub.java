// Stand-in for the management REST server the device agent talks to (the real server is not part
// of this project). It answers the endpoints the agent calls, records every request it receives and
// hands the device only what a caller queued; the one reply it makes up is the auth token of a
// registration (a random UUID, remembered per device id).
// It also stands in for the CMS web server that a kiosk policy's URL names: GET /cms/<file> answers
// the files of the test resources' cms folder.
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
        public final byte[] bytes;
        public final Map<String, String> headers; // keys in lower case

        Request(String method, String uri, String path, String query, Map<String, String> headers, byte[] bytes) {
            this.method = method; this.uri = uri; this.path = path; this.query = query; this.headers = headers; this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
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
    private Map<String, Object> firmwareOta;
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private volatile PrintStream echo;
    private final Map<String, Map<String, Object>> classes = new LinkedHashMap<>();
    private final Map<String, String> classStudentIds = new LinkedHashMap<>();
    private final Map<String, Object> syncFields = new LinkedHashMap<>();
    private Object syncMonitorConfig;
    private String presignBase;
    private final Map<String, Object> scmanagerCerts = new LinkedHashMap<>();
    private final Map<String, List<String>> deviceTags = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> passcodes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> enrollStatuses = new LinkedHashMap<>();
    private final Map<String, String> sessionTokens = new LinkedHashMap<>();
    private final List<String> pendingPushes = new ArrayList<>();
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

    /** A command (Command entity or its JSON-shaped map) under its id: listed once by getdevicecommands (unless fetched by id first, as after a push), fetchable by getcommandbyid4/<id>. */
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

    /** A class that students join by its id and password (POST /sl/connecttoclass); its room is closed until openRoom. */
    public synchronized void addClass(String classid, String password, String name, String teacherName, String teacherEmail) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("password", password);
        c.put("name", name);
        c.put("teacherInfo", Map.of("fullname", teacherName, "email", teacherEmail));
        classes.put(classid, c);
    }

    /** The teacher opens the class's room: roomID on the socket.io room server at url. */
    public synchronized void openRoom(String classid, String roomID, String url) {
        classes.get(classid).put("room", Map.of("roomID", roomID, "url", url));
    }

    /** Any field of the next sync2 answer's syncResponse (e.g. "tags", "toRemoveProfiles", "triggersSync", "monitorConfig"). */
    public synchronized void queueSyncField(String field, Object value) {
        syncFields.put(field, value);
    }
    /** A MonitorConfig (entity) for syncResponse.monitorConfig of the next sync2 answer, with its hashCode in props.monitorConfigHashCode. */
    public synchronized void queueSyncMonitorConfig(Object monitorConfig) {
        syncMonitorConfig = monitorConfig;
    }

    /** Where device2/getpresignedfiles points the device's uploads: base + "/" + dir + "/" + file name (e.g. an AwsStub bucket URL); unset: the stand-in's own /upload. */
    public synchronized void setPresignBase(String base) {
        presignBase = base;
    }
    /** The firmware OTA item (keys "version", "url", "md5") that getfwota and checkOTAUpdates offer; null: none. */
    public synchronized void setFirmwareOta(Map<String, Object> item) {
        firmwareOta = item == null ? null : new LinkedHashMap<>(item);
    }
    /** The companion lookup (POST /webtools/api/getscmanager with a platform certificate modulus) answers certData for this modulus. */
    public synchronized void putSCManagerCert(String certModulus, Map<String, Object> certData) {
        scmanagerCerts.put(certModulus, certData);
    }

    /** data of the next POST /sl/device/passcode/generate/<deviceId>: the QR passcode and its lifetime. */
    public synchronized void queuePasscode(String deviceId, String code, long expiresInSeconds) {
        passcodes.put(deviceId, Map.of("code", code, "expiresInSeconds", expiresInSeconds));
    }

    /** data of the next GET /sl/device/getenrollstatus/<deviceId>, e.g. {status: qrEnrollPending, accountName: acme}; none queued: qrEnrollNotFound. */
    public synchronized void queueEnrollStatus(String deviceId, Map<String, Object> status) {
        enrollStatuses.put(deviceId, new LinkedHashMap<>(status));
    }

    /** The session token GET /device2/tokens/gettoken/<deviceId> answers until DELETE /device2/tokens/removetoken/<deviceId>. */
    public synchronized void putSessionToken(String deviceId, String token) {
        sessionTokens.put(deviceId, token);
    }

    public synchronized String getSessionToken(String deviceId) {
        return sessionTokens.get(deviceId);
    }

    /** A push message for data.pendingPush of the next GET /device2/getpendingpush. */
    public synchronized void queuePendingPush(String message) {
        pendingPushes.add(message);
    }

    /** The tags the server keeps for a device (set at registration, sent in every sync2 answer). */
    public synchronized List<String> getTags(String deviceId) {
        return deviceTags.get(deviceId);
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

    /** The bytes PUT to the upload URLs that getpresignedfiles handed out, by "dir/fileName". */
    public synchronized Map<String, byte[]> uploads() {
        return new LinkedHashMap<>(uploads);
    }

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
            byte[] body = ex.getRequestBody().readAllBytes();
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
            else if (path.endsWith(".html")) ex.getResponseHeaders().set("Content-Type", "text/html");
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
            List<String> tags = new ArrayList<>();
            for (JsonNode tag : r.json().path("tags"))
                tags.add(tag.path("name").asText());
            deviceTags.put(id == null ? "" : id.asText(), tags);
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
            pendingCommands.remove(c); // fetched after its push: not listed again
            return c == null ? new Reply("", 404, "") : ok(response(mapper.createObjectNode().set("command", typed(c, "com.belrorel.entities.commands.Command"))));
        }
        if (get && p.startsWith("/device2/policies/getpolicies1/"))
            return ok(mapper.createObjectNode().set("policyMetaDatas", mapper.valueToTree(policies)));
        if (post && p.equals("/device2/sync2")) {
            Map<String, Object> sync = new LinkedHashMap<>();
            Map<String, Object> props = new LinkedHashMap<>();
            if (syncPrefs != null) props.put("prefs", syncPrefs);
            if (syncMonitorConfig != null) {
                props.put("monitorConfigHashCode", syncMonitorConfig.hashCode());
                sync.put("monitorConfig", syncMonitorConfig);
            }
            if (!props.isEmpty()) sync.put("props", props);
            syncMonitorConfig = null;
            sync.put("tags", deviceTags.get(deviceId(r)));
            sync.put("toAddProfiles", new ArrayList<>(syncProfiles));
            sync.put("pendingTasks", new ArrayList<>(syncPendingTasks));
            sync.putAll(syncFields);
            syncFields.clear();
            syncPrefs = null;
            syncProfiles.clear();
            syncPendingTasks.clear();
            return ok(response(mapper.createObjectNode().set("syncResponse", typed(sync, "com.belrorel.entities.profiles.SyncResponse"))));
        }
        if (post && (p.equals("/device2/updateloc") || p.equals("/result") || p.startsWith("/device2/updatedata/")
                || p.startsWith("/device2/command/updatedevicecommandstatus/")))
            return new Reply("", 200, "");
        if (post && p.equals("/sl/connecttoclass")) {
            JsonNode join = r.json();
            Map<String, Object> c = classes.get(join.path("classid").asText());
            if (c == null) return new Reply("", 404, "");
            if (!c.get("password").equals(join.path("classConnectMoreData").path("i").asText())) return new Reply("", 401, "");
            Map<String, Object> details = new LinkedHashMap<>();
            details.put("name", c.get("name"));
            details.put("deviceID", classStudentIds.computeIfAbsent(join.path("classid").asText() + "/" + join.path("email").asText(), k -> UUID.randomUUID().toString()));
            if (c.containsKey("room")) {
                Map<String, Object> room = new LinkedHashMap<>((Map<String, Object>) c.get("room"));
                room.put("teacherInfo", c.get("teacherInfo"));
                details.put("currentRoom", room);
            }
            return ok(mapper.createObjectNode().set("data", mapper.createObjectNode().set("classroomDetails", mapper.valueToTree(details))));
        }
        if (get && p.startsWith("/cms/")) {
            // the CMS web server the kiosk policy's URL names: files of the test resources' cms folder
            java.io.InputStream in = MdmServerStub.class.getResourceAsStream(p);
            if (in != null) try (in) { return new Reply("", 200, new String(in.readAllBytes(), StandardCharsets.UTF_8)); }
        }
        if (get && p.equals("/sl/device/getfwota"))
            return ok(mapper.valueToTree(Map.of("data", firmwareOta == null ? Map.of() : Map.of("firmwareOTA", firmwareOta))));
        if (get && p.startsWith("/sl/device/checkOTAUpdates/")) {
            Map<String, Object> data = new LinkedHashMap<>();
            String current = queryParam(r.query, "currentver");
            data.put("versionCompare", firmwareOta == null ? 0 : compareVersions(current, String.valueOf(firmwareOta.get("version"))));
            data.put("fwUpdateData", firmwareOta);
            return ok(mapper.valueToTree(Map.of("data", data)));
        }
        if (post && p.equals("/device2/getpresignedfiles")) {
            String dir = queryParam(r.query, "dir");
            Map<String, String> urls = new LinkedHashMap<>();
            for (JsonNode name : r.json())
                urls.put(name.asText(), presignBase != null ? presignBase + "/" + dir + "/" + name.asText()
                        : getBaseUri() + "upload/" + java.net.URLEncoder.encode(dir + "/" + name.asText(), StandardCharsets.UTF_8));
            return ok(mapper.valueToTree(Map.of("data", urls)));
        }
        if (r.method.equals("PUT") && p.startsWith("/upload/")) {
            uploads.put(java.net.URLDecoder.decode(p.substring("/upload/".length()), StandardCharsets.UTF_8), r.bytes);
            return new Reply("", 200, "");
        }
        if (post && p.startsWith("/sl/device/passcode/generate/")) {
            Map<String, Object> passcode = passcodes.remove(p.substring("/sl/device/passcode/generate/".length()));
            return passcode == null ? new Reply("", 404, "") : ok(response(mapper.valueToTree(passcode)));
        }
        if (get && p.startsWith("/sl/device/getenrollstatus/")) {
            Map<String, Object> status = enrollStatuses.remove(p.substring("/sl/device/getenrollstatus/".length()));
            return ok(response(status == null ? mapper.createObjectNode().put("status", "qrEnrollNotFound") : mapper.valueToTree(status)));
        }
        if (get && p.startsWith("/device2/tokens/gettoken/")) {
            String token = sessionTokens.get(p.substring("/device2/tokens/gettoken/".length()));
            return token == null ? new Reply("", 404, "") : ok(response(mapper.createObjectNode().put("token", token)));
        }
        if (r.method.equals("DELETE") && p.startsWith("/device2/tokens/removetoken/"))
            return sessionTokens.remove(p.substring("/device2/tokens/removetoken/".length())) == null ? new Reply("", 404, "") : ok(response(mapper.createObjectNode()));
        if (get && p.equals("/device2/getpendingpush")) {
            ObjectNode data = mapper.createObjectNode();
            if (!pendingPushes.isEmpty()) data.set("pendingPush", dataValue(new ArrayList<>(pendingPushes)));
            pendingPushes.clear();
            return ok(response(data));
        }
        if (post && p.equals("/webtools/api/getscmanager")) {
            Object certData = scmanagerCerts.get(r.body.trim());
            return certData == null ? new Reply("", 200, "") : ok(mapper.createObjectNode().set("com.radix.CertData", mapper.valueToTree(certData)));
        }
        if (post && p.equals("/device/webrtc/nextrtcisconnected")) {
            boolean connected = ws.isRoomConnected(r.json().path("teacherconversationid").asText());
            return ok(mapper.createObjectNode().set("data", mapper.createObjectNode().put("connected", connected)));
        }
        if (post && p.equals("/device/webrtc/nextrtcalreadyconnected"))
            return new Reply("", 200, "");
        return new Reply("", 404, "");
    }

    private static String queryParam(String query, String name) {
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "="))
                    return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    /** As the agent reads it: 2 when the offered version is newer than the current one, 1 when older, 0 when equal. */
    private static int compareVersions(String current, String offered) {
        String[] a = current.replaceAll("[^0-9.]", "").split("\\."), b = offered.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0, y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x < y ? 2 : 1;
        }
        return 0;
    }
    /** The device id of the Basic Authorization "deviceId:authToken" the agent sends, or null. */
    private static String deviceId(Request r) {
        String auth = r.basicAuth();
        return auth == null ? null : auth.substring(0, auth.indexOf(':'));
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
