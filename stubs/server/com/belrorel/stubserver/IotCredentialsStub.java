// Stand-in for the AWS IoT credentials provider endpoint (a cloud host): the agent's X.509 credentials
// call, GET /role-aliases/<alias>/credentials over TLS with the device certificate, header
// x-amzn-iot-thingname. A caller gives it the TLS context (its server key and the CA that signs device
// certificates; a device without such a certificate gets no TLS session). It hands out fresh random
// temporary keys valid for an hour, and records the thing names that asked.
package com.belrorel.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public class IotCredentialsStub {
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> thingNames = new ArrayList<>();

    /** port: the AWS CRT client always calls 443. tls: server key + trust of the device CA. */
    public IotCredentialsStub(int port, SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = tls.getDefaultSSLParameters();
                ssl.setNeedClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        server.setExecutor(executor);
        server.createContext("/role-aliases/", this::handle);
    }

    public IotCredentialsStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<String> thingNames() {
        return new ArrayList<>(thingNames);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String thing = ex.getRequestHeaders().getFirst("x-amzn-iot-thingname");
            boolean ok = ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().endsWith("/credentials") && thing != null;
            byte[] body = new byte[0];
            if (ok) {
                synchronized (this) {
                    thingNames.add(thing);
                }
                String key = UUID.randomUUID().toString().replace("-", "");
                body = ("{\"credentials\":{\"accessKeyId\":\"ASIA" + key.substring(0, 16).toUpperCase()
                        + "\",\"secretAccessKey\":\"" + UUID.randomUUID() + "\",\"sessionToken\":\"" + UUID.randomUUID()
                        + "\",\"expiration\":\"" + Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS) + "\"}}")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json");
            }
            ex.sendResponseHeaders(ok ? 200 : 400, body.length == 0 ? -1 : body.length);
            if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        } finally {
            ex.close();
        }
    }
}
