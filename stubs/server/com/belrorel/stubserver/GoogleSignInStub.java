// Stand-in for the Google sign-in service and the Google APIs the student agent calls (OAuth 2.0
// authorization and token endpoints, the oauth2 v2 userinfo, Drive v3 permissions). It signs in
// the one test user a caller gives it, issues real codes and tokens and checks them on every call;
// Drive files exist only when a caller added them.
package com.belrorel.stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public class GoogleSignInStub {
    static final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final Map<String, Object> user = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>(), accessTokens = new HashMap<>(), refreshTokens = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> permissions = new LinkedHashMap<>();

    /** The test user (id, email, name) that the authorization page signs in. */
    public GoogleSignInStub(String id, String email, String name) throws IOException {
        user.put("id", id);
        user.put("email", email);
        user.put("verified_email", true);
        user.put("name", name);
        user.put("picture", "");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public GoogleSignInStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The value for the agent's "google_api_root_url" pref. */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A Drive file of the test user, which the user can then share. */
    public synchronized void addFile(String fileId) {
        permissions.put(fileId, new ArrayList<>());
    }

    /** The permissions the user granted on a file (role, type, emailAddress). */
    public synchronized List<Map<String, Object>> permissions(String fileId) {
        return new ArrayList<>(permissions.get(fileId));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), method = ex.getRequestMethod();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            InputStream in = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (method.equals("GET") && path.equals("/o/oauth2/auth")) {
                if (!"code".equals(q.get("response_type")) || q.get("redirect_uri") == null || q.get("client_id") == null) {
                    reply(ex, 400, "{\"error\":\"invalid_request\"}");
                    return;
                }
                String code = UUID.randomUUID().toString();
                codes.put(code, q.get("redirect_uri"));
                ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?code=" + URLEncoder.encode(code, "UTF-8"));
                reply(ex, 302, "");
            } else if (method.equals("POST") && path.equals("/token")) {
                Map<String, String> f = form(body);
                String refresh = f.get("refresh_token");
                boolean granted = "authorization_code".equals(f.get("grant_type")) ? f.get("redirect_uri") != null && f.get("redirect_uri").equals(codes.remove(f.get("code")))
                        : "refresh_token".equals(f.get("grant_type")) && refreshTokens.containsKey(refresh);
                if (!granted) {
                    reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                    return;
                }
                String access = UUID.randomUUID().toString();
                if (refresh == null) refreshTokens.put(refresh = UUID.randomUUID().toString(), access);
                accessTokens.put(access, refresh);
                Map<String, Object> t = new LinkedHashMap<>();
                t.put("access_token", access);
                t.put("token_type", "Bearer");
                t.put("expires_in", 3600);
                t.put("refresh_token", refresh);
                reply(ex, 200, mapper.writeValueAsString(t));
            } else if (!accessTokens.containsKey(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                reply(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            } else if (method.equals("GET") && path.equals("/oauth2/v2/userinfo")) {
                reply(ex, 200, mapper.writeValueAsString(user));
            } else if (method.equals("POST") && path.matches("/drive/v3/files/[^/]+/permissions")) {
                List<Map<String, Object>> list = permissions.get(path.split("/")[4]);
                if (list == null) {
                    reply(ex, 404, "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                    return;
                }
                Map<String, Object> p = mapper.readValue(body, Map.class);
                p.put("id", UUID.randomUUID().toString());
                list.add(p);
                reply(ex, 200, mapper.writeValueAsString(p));
            } else {
                reply(ex, 404, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "");
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s != null)
            for (String kv : s.split("&"))
                if (!kv.isEmpty())
                    m.put(URLDecoder.decode(kv.split("=", 2)[0], StandardCharsets.UTF_8), kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], StandardCharsets.UTF_8) : "");
        return m;
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!body.isEmpty()) ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }
}
