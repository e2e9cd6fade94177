/*
 * Owns one AWS IoT MQTT connection over WebSockets, built with the CRT client, and turns each
 * message it receives into a UTF-8 string handed to CommonPushHandler on the manager's executor.
 * Callers call buildClient() first, then connect(), then subscribeDefaultTopics() or
 * subscribeTopic(); building again first tears down the previous client through safeDisconnect().
 * The event-loop group, resolver and bootstrap are created once and reused across rebuilds, while
 * the mqtt field is replaced on each build. The connection callbacks, connect() and
 * safeDisconnect() share the connected flag and the uptime and downtime timestamps. A disconnect
 * that times out is remembered, and remainingReapWindowMs() turns it into a wait.
 */
package com.android.bthsrv.iot;

import android.os.Build;

import com.android.bthsrv.Manager;
import com.android.bthsrv.network.CommonPushHandler;
import com.belrorel.agent.commons.ManagerBase;

import java.util.concurrent.ConcurrentHashMap;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.crt.CRT;
import software.amazon.awssdk.crt.auth.credentials.X509CredentialsProvider;
import software.amazon.awssdk.crt.io.ClientBootstrap;
import software.amazon.awssdk.crt.io.EventLoopGroup;
import software.amazon.awssdk.crt.io.HostResolver;
import software.amazon.awssdk.crt.mqtt.MqttClientConnection;
import software.amazon.awssdk.crt.mqtt.MqttClientConnectionEvents;
import software.amazon.awssdk.crt.mqtt.MqttMessage;
import software.amazon.awssdk.crt.mqtt.QualityOfService;
import software.amazon.awssdk.iot.AwsIotMqttConnectionBuilder;

public class IotSessionManager {
    private static final Logger log = LoggerFactory.getLogger(IotSessionManager.class);

    private final ManagerBase managerBase;
    private final IotAuthManager auth;

    /**
     * Set true by connect() and onConnectionResumed, set false by onConnectionInterrupted and
     * safeDisconnect; volatile because CRT callback threads and caller threads both write it.
     */
    private volatile boolean connected = false;

    // uptime threshold for "healthy" (≥30s)
    private static final long STABLE_UPTIME_THRESHOLD_MS = 30_000L;

    /**
     * An uptime under 5s adds to the short-connect streak, one of 30s or more resets it, and one
     * in between leaves it unchanged.
     */
    private static final long SHORT_UPTIME_THRESHOLD_MS = 5_000L;

    /**
     * A value of 0 means the event has not happened yet; the callbacks then report the uptime or
     * downtime as -1.
     */
    private volatile long connectedSinceMs = 0L;
    private volatile long disconnectedSinceMs = 0L;
    /**
     * Stays 0 until a disconnect in safeDisconnect() times out; a nonzero value opens the reap
     * window.
     */
    private volatile long lastDisconnectTimeoutMs = 0L;
    /**
     * Read only for the log lines in the connection callbacks.
     */
    private volatile int consecutiveShortConnects = 0;

    /**
     * Created lazily by ensureBootstrap() and kept for the life of this object; mqtt alone is
     * replaced on each build.
     */
    private ClientBootstrap bootstrap;
    private HostResolver resolver;
    private EventLoopGroup evg;
    private MqttClientConnection mqtt;

    /**
     * Concurrent set, so unsubscribeAll() can iterate it while subscribeTopic() adds to it from
     * another thread.
     */
    private final Set<String> subscribedTopics =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    public IotSessionManager(ManagerBase managerBase, IotAuthManager auth) {
        this.managerBase = managerBase;
        this.auth = auth;
    }

    /**
     * Needs both the flag and a built client, and safeDisconnect() clears both together.
     */
    public boolean isConnected() {
        return connected && mqtt != null;
    }

    /**
     * One callback instance is passed to every client that buildClient() creates, so all of them
     * update the same fields.
     */
    private final MqttClientConnectionEvents callbacks = new MqttClientConnectionEvents() {
        @Override
        public void onConnectionInterrupted(int errorCode) {
         /* never let CRT see an exception here */
            try {
                long now = System.currentTimeMillis();
                long uptimeMs = connectedSinceMs > 0 ? (now - connectedSinceMs) : -1L;
                String cat = classifyMqttError(errorCode);
                disconnectedSinceMs = now;
                connected = false;

                // update short-connect streak
                if (uptimeMs >= 0 && uptimeMs < SHORT_UPTIME_THRESHOLD_MS) {
                    // Example: connected at 1000ms and interrupted at 4000ms gives an uptime of
                    // 3000ms, which is under 5000ms, so the streak grows by one.
                    consecutiveShortConnects++;
                } else if (uptimeMs >= STABLE_UPTIME_THRESHOLD_MS) {
                    consecutiveShortConnects = 0;
                }

                // An error code of 0 marks a clean interruption, which classifyMqttError reports
                // as "OK".
                if (errorCode != 0) {
                    log.error("Connection interrupted: code={} name={} category={} msg={} uptimeMs={} shortStreak={}",
                            errorCode, CRT.awsErrorName(errorCode), cat, CRT.awsErrorString(errorCode),
                            uptimeMs, consecutiveShortConnects);
                } else {
                    log.info("Connection interrupted (clean): uptimeMs={} shortStreak={}", uptimeMs, consecutiveShortConnects);
                }
            } catch (Throwable t) {
                // absolutely no throwing from listener callbacks into CRT
                log.error("onConnectionInterrupted handler failed", t);
            }
        }

        @Override
        public void onConnectionResumed(boolean sessionPresent) {
            try {
                long now = System.currentTimeMillis();
                // The downtime is -1 when no interruption has been recorded since this object was
                // created.
                long downTime = disconnectedSinceMs > 0 ? (now - disconnectedSinceMs) : -1L;
                connectedSinceMs = now;
                connected = true;
                log.info("Connection resumed: {} downMs={} shortStreak={}",
                        sessionPresent ? "existing session" : "clean session", downTime, consecutiveShortConnects);

                // Tell IotClientController to reconcile on the Manager's executor, if available
                final boolean finalSessionPresent = sessionPresent;

                // Manager.get() can return null, and then no reconcile is dispatched; otherwise
                // the reconcile runs on the executor and not on the callback thread.
                final Manager m = Manager.get();
                if (m != null) {
                    m.threadExecutor.execute(() -> {
                        try {
                            IotClientController.get().reconcileAfterReconnect(finalSessionPresent);
                        } catch (Exception e) {
                            log.error("reconcileAfterReconnect dispatch failed", e);
                        }
                    });
                }
            } catch (Throwable t) {
                log.error("onConnectionResumed handler failed", t);
            }
        }
    };

    /**
     * The order of steps matters: the resolver needs the event-loop group, and the bootstrap needs
     * both.
     */
    private void ensureBootstrap() {
        if (evg == null) {
            evg = new EventLoopGroup(auth.getNumThreads());
        }
        if (resolver == null) {
            resolver = new HostResolver(evg);
        }
        if (bootstrap == null) {
            bootstrap = new ClientBootstrap(evg, resolver);
        }
    }

    /**
     * Gate for the IoT reconnect floor, read from the pref/property
     * {@code use_iot_reconnect_floor}. Default true; a failure to read the
     * pref also yields true.
     */
    static boolean isReconnectFloorEnabled() {
        // The read is wrapped in a supplier so that a failure from Manager.get(), OEMManager.get()
        // or the pref lookup is caught by readPrefBoolSafely and yields true.
        return readPrefBoolSafely(
                () -> OEMManager.get().getPrefOrPropBool(
                        Manager.get().appContext,
                        "use_iot_reconnect_floor",
                        true),
                "use_iot_reconnect_floor", true);
    }

    /** Reads a pref boolean with fallback on any read failure (NPE, etc.). */
    static boolean readPrefBoolSafely(BooleanSupplier reader,
                                      String prefKey, boolean defaultOnFailure) {
        try {
            // Catches Throwable, so Errors as well as exceptions fall back to the default.
            return reader.getAsBoolean();
        } catch (Throwable t) {
            log.warn("Failed to read pref {}; defaulting to {}", prefKey, defaultOnFailure, t);
            return defaultOnFailure;
        }
    }

    /** Backwards-compat overload — defaults to false on failure. */
    @Deprecated
    static boolean readPrefBoolSafely(BooleanSupplier reader, String prefKey) {
        return readPrefBoolSafely(reader, prefKey, /*defaultOnFailure=*/false);
    }

    private static String classifyMqttError(int errorCode) {
        // The error name is looked up only for nonzero codes; code 0 short-circuits to "OK".
        String name = errorCode == 0 ? null : CRT.awsErrorName(errorCode);
        return classifyMqttErrorName(errorCode, name);
    }

    // Pure-function classification keyed off the AWS error name string.
    //
    // Ping/keepalive timeout gets its own "KEEPALIVE" category.
    static String classifyMqttErrorName(int errorCode, String name) {
        if (errorCode == 0) return "OK";
        // Example: code 42 with no name classifies as "UNKNOWN_42".
        if (name == null) return "UNKNOWN_" + errorCode;
        if (name.contains("UNEXPECTED_HANGUP")) return "BROKER_HANGUP";
        // Order matters: KEEP_ALIVE_TIMEOUT contains "TIMEOUT" so handle it
        // before the generic TIMEOUT branch.
        if (name.contains("KEEP_ALIVE") || name.contains("PING")) return "KEEPALIVE";
        // The first matching branch wins, so a name containing both "TLS" and "TIMEOUT" classifies
        // as TIMEOUT, not TLS.
        if (name.contains("TIMEOUT")) return "TIMEOUT";
        if (name.contains("CONNECTION_RESET") || name.contains("CONNECTION_CLOSED")
                || name.contains("EOF") || name.contains("CLOSED_REMOTELY")) {
            return "NETWORK_RESET";
        }
        if (name.contains("DNS")) return "DNS";
        if (name.contains("TLS") || name.contains("SSL") || name.contains("CERT")) return "TLS";
        if (name.contains("CONNECTION_FAILED") || name.contains("CONNECT_FAILED")) return "CONNECT_FAILED";
        return "OTHER";
    }

    /**
     * Only builds the client and does not connect; connect() must follow. It throws if the
     * configured ID is null.
     */
    public void buildClient() throws Exception {
        ensureBootstrap();

        String clientId = managerBase.configManagerCommon.getID();
        if (clientId == null) throw new Exception("ClientId is null");

        // Closes and clears any previous client before a new one is built; a disconnect that times
        // out here also opens the reap window.
        safeDisconnect();

        X509CredentialsProvider provider = auth.buildX509Provider(clientId, bootstrap);
        // The builder gets no certificate or key paths; authentication comes from the WebSocket
        // credentials provider set below.
        AwsIotMqttConnectionBuilder builder = AwsIotMqttConnectionBuilder.newMtlsBuilderFromPath(null, null);

        final int keepAliveSec = auth.getKeepAliveSecs();
        // Example: a keepAlive of 60s gives 30000ms, while a keepAlive of 8s gives 4000ms, which
        // is raised to the 5000ms minimum.
        final int pingTimeoutMs = Math.max(5_000, keepAliveSec * 500); // ~0.5 * keepAlive
        builder.withWebsocketSigningRegion(auth.getRegion())
                .withWebsockets(true)
                .withClientId(clientId)
                .withEndpoint(auth.getClientEndpoint())
                .withKeepAliveSecs(keepAliveSec)
                .withPingTimeoutMs(pingTimeoutMs)
                .withPort(auth.getPort())
                .withCleanSession(false)
                .withProtocolOperationTimeoutMs(auth.getOpTimeoutMs())
                .withConnectionEventCallbacks(callbacks)
                .withWebsocketCredentialsProvider(provider)
                .withCertificateAuthority(auth.getRootCa());

        // Raise the reconnect floor to max(45s, 1.5×keepAlive + 15s); the
        // maximum backoff is 4× that floor, capped at 10 minutes but never
        // below the floor.
        if (isReconnectFloorEnabled()) {
            // Example: a keepAlive of 60s gives min=max(45,105)=105s and max=min(600,420)=420s; a
            // keepAlive of 20s gives min=45s and max=180s.
            long minSecs = Math.max(45L, (long) (keepAliveSec * 1.5) + 15L);
            final long MAX_FLOOR_SECS = 600L;     // hard cap: 10 minutes
            // SDK requires max >= min; max = 4× min for headroom on chronic outages
            long maxSecs = Math.min(MAX_FLOOR_SECS, minSecs * 4L);
            // Example: a keepAlive of 400s gives min=615s and 4×min=2460s, which the cap cuts to
            // 600s, below min, so max becomes 615s.
            if (maxSecs < minSecs) maxSecs = minSecs;
            builder.withReconnectTimeoutSecs(minSecs, maxSecs);
            log.debug("MQTT reconnect floor: min={}s max={}s (keepAlive={}s)", minSecs, maxSecs, keepAliveSec);
        }

        // Replaces the field that safeDisconnect() cleared; the connection is not yet open.
        this.mqtt = builder.build();

        log.debug("MQTT client built for endpoint {}:{} clientId={} cleanSession=false keepAlive={}s pingTimeout={}ms",
                auth.getClientEndpoint(), auth.getPort(), clientId, keepAliveSec, pingTimeoutMs);
    }

    /**
     * Never throws: every failure is logged, and the method always ends with mqtt null and
     * connected false. It waits at most 5s for the broker to disconnect.
     */
    public void safeDisconnect() {
        try {
            if (mqtt != null) {
                log.debug("Disconnecting old mqtt client...");
                // Test-only: optional delay before disconnect. 0 in production.
                long delay = disconnectDelayMsForTest;
                if (delay > 0) {
                    log.warn("safeDisconnect: TEST hook — sleeping {}ms before disconnect", delay);
                    try { Thread.sleep(delay); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
                }
                // Test-only: force a thrown RuntimeException in the try so we can
                // verify the close() still runs and clears the field.
                if (failDisconnectForTest) {
                    // The flag is cleared before throwing, so only one call fails.
                    failDisconnectForTest = false;
                    log.warn("safeDisconnect: TEST hook — injecting failure");
                    throw new RuntimeException("test-injected disconnect failure");
                }
                try {
                    // A TimeoutException is handled here; an ExecutionException from the
                    // disconnect future reaches the outer catch and is only logged.
                    mqtt.disconnect().get(5, TimeUnit.SECONDS);
                    log.debug("Disconnected old mqtt client");
                } catch (TimeoutException te) {
                    // remainingReapWindowMs() reads this timestamp to decide how long the next
                    // connect should wait.
                    lastDisconnectTimeoutMs = System.currentTimeMillis();
                    log.warn("safeDisconnect: 5s timeout — broker may still hold the session; "
                            + "gating next connect on reap window");
                }
            }
        } catch (Exception e) {
            log.error("Error while safe Disconnect MQTT", e);
        } finally {
            // Always close and clear the client, even if disconnect failed.
            if (mqtt != null) {
                try {
                    mqtt.close();
                } catch (Throwable t) {
                    log.warn("safeDisconnect: mqtt.close() failed: {}", t.toString());
                }
            }
            mqtt = null;
            connected = false;
        }
    }

    // Milliseconds left until 1.5× keepAlive has passed since the last
    // timed-out disconnect; 0 if there was none or it has already passed.
    public long remainingReapWindowMs() {
        // Uses the current keepAlive from auth, so a changed keepAlive changes the length of a
        // window that is already open.
        return remainingReapWindowMs(lastDisconnectTimeoutMs, System.currentTimeMillis(),
                auth.getKeepAliveSecs());
    }

    // Pure-function helper holding the arithmetic of remainingReapWindowMs().
    static long remainingReapWindowMs(long lastDisconnectTimeoutMs, long nowMs, int keepAliveSecs) {
        // 0 is the marker for no timed-out disconnect, so no wait is needed.
        if (lastDisconnectTimeoutMs == 0L) return 0L;
        // Multiplying as a long keeps large keepAlive values from overflowing an int. Example:
        // keepAlive 60 gives 90000ms; a timeout at t leaves 60000ms at t+30000 and 0 at t+100000.
        long limitMs = (long) keepAliveSecs * 1500L;  // 1.5 * keepAlive * 1000
        long elapsedMs = nowMs - lastDisconnectTimeoutMs;
        long remaining = limitMs - elapsedMs;
        return remaining > 0 ? remaining : 0L;
    }

    /**
     * Requires buildClient() first. It blocks with no timeout until the connect future completes,
     * then returns whether the broker kept a session and starts the uptime clock.
     */
    public boolean connect() throws ExecutionException, InterruptedException {
        if (mqtt == null) throw new IllegalStateException("MQTT not built");
        log.debug("Connecting MQTT...");
        boolean sessionPresent = mqtt.connect().get().booleanValue();
        log.info("Connected to {} session", sessionPresent ? "existing" : "new");
        connected = true;
        connectedSinceMs = System.currentTimeMillis();
        return sessionPresent;
    }

    public void subscribeTopic(String topic) throws ExecutionException, InterruptedException {
        // A local copy, so a concurrent safeDisconnect() that nulls the field cannot make the
        // subscribe call fail with a null pointer.
        MqttClientConnection mqtt = this.mqtt;
        if (mqtt == null) throw new IllegalStateException("MQTT not built");
        // The handler runs for every message on this topic and passes it to handleIotMessage.
        CompletableFuture<Integer> sub = mqtt.subscribe(topic, QualityOfService.AT_LEAST_ONCE, message -> {
            handleIotMessage(message);
        });
        // Only wait for the subscription ack on API 24 and above
        Integer packetId = null;
        // Below API 24 the ack is not awaited and packetId logs as null, but the topic is still
        // recorded as subscribed.
        if (Build.VERSION.SDK_INT>=24) {
            packetId=sub.get();
        }

        log.debug("Subscribed {} to {}", packetId, topic);
        subscribedTopics.add(topic);
    }

    /**
     * Decodes the payload on the calling thread and parses it on the executor; both stages catch
     * their own exceptions, so none reaches the client callback.
     */
    void handleIotMessage(MqttMessage message) {
        try {
            String payload = new String(message.getPayload(), StandardCharsets.UTF_8);
            managerBase.threadExecutor.execute(() -> {
                try {
                    log.debug("iot arrived: {}", payload);
                    // The "iotcore" argument is passed to parseMsg along with the payload.
                    CommonPushHandler.get().parseMsg(payload, Manager.get().appContext, "iotcore");
                } catch (Exception e) {
                    log.error("Error while parse iot msg", e);
                }
            });
        } catch (Exception e) {
            log.error("Error while handle iot msg", e);
        }
    }

    public void unsubscribeAll() {
        // When not connected it returns without clearing the set, so the recorded topics are kept.
        if (!isConnected() || mqtt == null) return;
        for (String t : subscribedTopics) {
            try {
                // Waits for each unsubscribe without a timeout; a failure is logged and the loop
                // goes on, and the set is cleared afterwards either way.
                mqtt.unsubscribe(t).get();
                log.debug("Unsubscribed from {}", t);
            } catch (Exception e) {
                log.warn("Failed to unsubscribe {}: {}", t, e.toString());
            }
        }
        subscribedTopics.clear();
    }

    public void subscribeDefaultTopics() throws Exception {
        String clientId = managerBase.configManagerCommon.getID();
        // Stricter than the null check in buildClient(): an empty or whitespace ID is also
        // rejected.
        if (StringUtils.isBlank(clientId)) {
            throw new Exception("ClientId is blank");
        }
        String prefix = "$aws/things/" + clientId;
        // The "#" wildcard matches every topic level below the jobs prefix.
        String jobs   = prefix + "/jobs/#";
        // Below API 24 no topics are subscribed and the method returns without error.
        if (Build.VERSION.SDK_INT>=24) {
            subscribeTopic(clientId);          // device inbox
            subscribeTopic(jobs); // jobs service
        }
    }

    /**
     * Returns null until buildClient() has run ensureBootstrap() at least once.
     */
    public ClientBootstrap getBootstrapIfAvailable() {
        return bootstrap;
    }

    // Test-only: when non-zero, safeDisconnect() sleeps this many ms before
    // mqtt.disconnect(). Production code paths leave this at 0.
    public static volatile long disconnectDelayMsForTest = 0L;

    // Test-only: when true, the next safeDisconnect() throws inside the try
    // block before mqtt.disconnect() runs; the client is still closed and
    // cleared. Reset to false after consumption.
    public static volatile boolean failDisconnectForTest = false;
}
