/*
 * Sends routed monitor rows to SQS from one daemon scheduler thread. apply stores the route and
 * schedules runPass with a fixed delay of the route's batch interval. Each pass, under passLock,
 * opens IoT credentials once and, for each routed type, finds the handler, reads up to 500 unsent
 * rows from the last 28 days and skips ids already handed to S3. It packs the rest into
 * size-bounded batches and sends each as a SigV4-signed SendMessage. The s3Only map is shared with
 * the S3 report through s3OnlyRowIds, and consecutiveFailures drives isS3FallbackActive; sendNow
 * and health expose the same pass and counters to callers.
 */
package com.android.bthsrv.monitor.sqs;

import com.android.bthsrv.iot.IotClientController;
import com.android.bthsrv.monitor.MonitorEventHandler;
import com.android.bthsrv.services.MonitorManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.crt.auth.signing.AwsSigner;
import software.amazon.awssdk.crt.auth.signing.AwsSigningConfig;
import software.amazon.awssdk.crt.auth.signing.AwsSigningResult;
import software.amazon.awssdk.crt.http.HttpHeader;
import software.amazon.awssdk.crt.http.HttpRequest;

/**
 * Sends the unsent rows of the routed event types to the route's SQS queue every batch interval:
 * SendMessage over HTTPS, SigV4-signed (CRT) with the device's IoT credentials. A message body has
 * the shape of the S3 report, {@code {"<eventType>": [rows...]}}, packed up to maxMessageBytes.
 * Sent rows are marked sent; rows the queue cannot take (too large, or refused with HTTP 400) are
 * handed back to the S3 report. After repeated failed passes the whole route falls back to S3
 * until a pass succeeds again.
 */
public class SqsRouteRuntime {
    static Logger log = LoggerFactory.getLogger(SqsRouteRuntime.class);

    /**
     * 28 days in milliseconds (2,419,200,000), the lower bound of each read.
     */
    private static final long WINDOW_MS = 28L * 24 * 60 * 60 * 1000;
    /**
     * Per type and pass; a read that returns exactly this many rows may have left unsent rows
     * unseen, which the pruning in pass depends on.
     */
    private static final int MAX_ROWS_PER_TYPE = 500;
    /**
     * apply resets the count, so a route change also ends the fallback.
     */
    private static final int FALLBACK_AFTER_FAILURES = 5;
    /**
     * Estimated bytes of the JSON wrapper; added to the type name length it is the starting size
     * of every batch.
     */
    private static final int ENVELOPE_BYTES = 16;
    private static final String FORM = "application/x-www-form-urlencoded; charset=utf-8";

    private final MonitorManager monitorManager;
    private final ObjectMapper mapper;
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sqs-route");
        t.setDaemon(true);
        return t;
    });
    /**
     * Serializes scheduled passes and sendNow so two passes never read and send the same unsent
     * rows.
     */
    private final Object passLock = new Object();
    /**
     * Keyed by the handler's own event-type spelling, not the normalized route type; the values
     * are concurrent sets because other threads read them.
     */
    private final Map<String, Set<String>> s3Only = new ConcurrentHashMap<>();
    /**
     * Only read or written inside the synchronized apply.
     */
    private ScheduledFuture<?> task;
    private volatile SqsRouteConfig route = SqsRouteConfig.NONE;
    private volatile long sentRows = 0;
    private volatile int consecutiveFailures = 0;
    private volatile long lastAttemptAt = 0;
    private volatile long lastSuccessAt = 0;
    private volatile String lastError = null;

    private SqsRouteRuntime(MonitorManager monitorManager, ObjectMapper mapper) {
        this.monitorManager = monitorManager;
        this.mapper = mapper;
    }

    public static SqsRouteRuntime create(MonitorManager monitorManager, ObjectMapper mapper) {
        return new SqsRouteRuntime(monitorManager, mapper);
    }

    /** Switches to the given route: (re)schedules the sender, or stops it for an inactive one. */
    public synchronized void apply(SqsRouteConfig newRoute) {
        // A pass already running keeps the route snapshot it took; cancel(false) lets it finish,
        // and the new schedule's first pass runs one full interval after apply.
        route = newRoute;
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        consecutiveFailures = 0;
        if (newRoute.isActive()) {
            task = scheduler.scheduleWithFixedDelay(this::runPass, newRoute.getBatchIntervalMS(),
                    newRoute.getBatchIntervalMS(), TimeUnit.MILLISECONDS);
        }
    }

    public boolean isS3FallbackActive() {
        return route.isActive() && consecutiveFailures >= FALLBACK_AFTER_FAILURES;
    }

    /** Row ids of the type that SQS could not take and the S3 report must carry. */
    public Set<String> s3OnlyRowIds(String eventType) {
        // Looks up the exact key, so the caller must use the handler's spelling; returns a copy so
        // later passes cannot change the caller's set.
        Set<String> ids = s3Only.get(eventType);
        return ids == null ? Collections.emptySet() : new HashSet<>(ids);
    }

    /** Runs one pass now and returns its counts. */
    public Map<String, Object> sendNow() {
        // Runs on the caller's thread and blocks while a scheduled pass holds passLock.
        return pass();
    }

    public Map<String, Object> health() {
        Map<String, Object> health = new LinkedHashMap<>();
        int handedToS3 = 0;
        for (Set<String> ids : s3Only.values()) handedToS3 += ids.size();
        health.put("active", route.isActive());
        health.put("sentRows", sentRows);
        health.put("consecutiveFailures", consecutiveFailures);
        health.put("s3Fallback", isS3FallbackActive());
        health.put("s3OnlyRows", handedToS3);
        health.put("lastAttemptAt", lastAttemptAt);
        health.put("lastSuccessAt", lastSuccessAt);
        health.put("lastError", lastError);
        return health;
    }

    public String status() {
        return health().toString();
    }

    /**
     * Catches Throwable because an exception escaping a scheduleWithFixedDelay task would cancel
     * all later runs.
     */
    private void runPass() {
        try {
            pass();
        } catch (Throwable t) {
            log.error("sqsRoute: pass failed", t);
        }
    }

    private Map<String, Object> pass() {
        synchronized (passLock) {
            Map<String, Object> result = new LinkedHashMap<>();
            SqsRouteConfig r = route;
            if (!r.isActive()) {
                result.put("skipped", r.getReason());
                return result;
            }
            int sent = 0;
            int handedToS3 = 0;
            lastAttemptAt = System.currentTimeMillis();
            // Opening the credentials is inside the try, so a failure to get them counts as a
            // failed pass; the context is closed after every type is sent.
            try (IotClientController.IotAwsCredentialsContext creds = IotClientController.get().openIotAwsCredentialsContext()) {
                long now = System.currentTimeMillis();
                for (String type : r.getSqsEventTypes()) {
                    MonitorEventHandler handler = handlerFor(type);
                    // A routed type with no handler is skipped without counting as a failure.
                    if (handler == null) continue;
                    Set<String> s3 = s3Only.computeIfAbsent(handler.getEventType(), k -> ConcurrentHashMap.newKeySet());
                    HashMap<String, Object> rows = handler.preReportProcessForSqs(now - WINDOW_MS, now, MAX_ROWS_PER_TYPE);
                    // Fewer than 500 rows means the read saw every unsent row, so a handed-back id
                    // missing from it is no longer unsent and can be dropped; after a full read
                    // the set is kept whole.
                    if (rows.size() < MAX_ROWS_PER_TYPE) {
                        // the read saw every unsent row: forget the ones the S3 report already took
                        s3.retainAll(rows.keySet());
                    }
                    // The excluded rows stay unsent in the database for the S3 report.
                    rows.keySet().removeAll(s3);
                    List<List<String>> batches = new ArrayList<>();
                    List<String> current = new ArrayList<>();
                    int size = ENVELOPE_BYTES + handler.getEventType().length();
                    for (Map.Entry<String, Object> row : rows.entrySet()) {
                        // The +1 accounts for the comma between array elements; the limit is
                        // checked against this JSON size, before URL encoding.
                        int rowBytes = mapper.writeValueAsBytes(row.getValue()).length + 1;
                        // A row that alone exceeds the limit is never sent; e.g. limit 262144,
                        // type app (3 bytes), 16+3+262126 = 262145 > 262144, so it goes to S3.
                        if (ENVELOPE_BYTES + handler.getEventType().length() + rowBytes > r.getMaxMessageBytes()) {
                            s3.add(row.getKey());
                            handedToS3++;
                            continue;
                        }
                        // Greedy packing: with limit 1000 and type app, a batch starts at 19; a
                        // 501-byte row makes it 520, and the next 501-byte row would make 1021, so
                        // a new batch starts.
                        if (size + rowBytes > r.getMaxMessageBytes()) {
                            batches.add(current);
                            current = new ArrayList<>();
                            size = ENVELOPE_BYTES + handler.getEventType().length();
                        }
                        current.add(row.getKey());
                        size += rowBytes;
                    }
                    if (!current.isEmpty()) batches.add(current);
                    for (List<String> batch : batches) {
                        List<Object> events = new ArrayList<>();
                        for (String id : batch) events.add(rows.get(id));
                        int code = sendMessage(creds, r, mapper.writeValueAsString(Collections.singletonMap(handler.getEventType(), events)));
                        if (code == 200) {
                            // Rows are marked sent only after HTTP 200, so a failed send leaves
                            // them to the next pass.
                            monitorManager.getMonitorDb().monitorDao().markAsSent(batch);
                            sent += batch.size();
                            sentRows += batch.size();
                        } else if (code == 400) {
                            // the queue refuses these rows; the S3 report carries them
                            s3.addAll(batch);
                            handedToS3 += batch.size();
                        } else {
                            // Any other code aborts the whole pass: batches already sent stay
                            // marked, and the rest wait for the next pass.
                            throw new IOException("SQS SendMessage HTTP " + code);
                        }
                    }
                }
                // HTTP 400 hand-backs do not count as failures; only an exception resets nothing
                // and increments the count.
                consecutiveFailures = 0;
                lastSuccessAt = System.currentTimeMillis();
            } catch (Exception e) {
                consecutiveFailures++;
                lastError = e.toString();
                log.warn("sqsRoute: pass failed ({} in a row): {}", consecutiveFailures, e.toString());
                // The result still carries the counts reached before the failure.
                result.put("error", lastError);
            }
            result.put("sent", sent);
            result.put("handedToS3", handedToS3);
            result.put("s3Fallback", isS3FallbackActive());
            return result;
        }
    }

    private MonitorEventHandler handlerFor(String type) {
        // Iterates over a copy of the handler map and matches keys trimmed and case-insensitively,
        // because route types are stored lower-cased.
        for (Map.Entry<String, MonitorEventHandler> entry : new HashMap<>(monitorManager.monitorEventHandlers).entrySet()) {
            if (entry.getKey() != null && entry.getKey().trim().equalsIgnoreCase(type)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** SQS SendMessage (query API, form POST to the queue URL), SigV4-signed for service sqs. */
    private int sendMessage(IotClientController.IotAwsCredentialsContext creds, SqsRouteConfig r, String body) throws Exception {
        // Query-API form body; URLEncoder turns spaces into +, which form decoding reads back as
        // spaces.
        byte[] payload = ("Action=SendMessage&MessageBody=" + URLEncoder.encode(body, "UTF-8") + "&Version=2012-11-05")
                .getBytes(StandardCharsets.UTF_8);
        HttpUrl url = HttpUrl.get(r.getQueueUrl());
        HttpHeader[] headers = {new HttpHeader("Host", url.host()), new HttpHeader("Content-Type", FORM)};
        // Only the path is signed and sent; the parameters travel in the body, whose hash is given
        // to the signer below.
        HttpRequest crtReq = new HttpRequest("POST", url.encodedPath(), headers, null);
        try (AwsSigningConfig cfg = new AwsSigningConfig()) {
            cfg.setSignatureType(AwsSigningConfig.AwsSignatureType.HTTP_REQUEST_VIA_HEADERS);
            cfg.setRegion(r.getRegion());
            cfg.setService("sqs");
            cfg.setCredentialsProvider(creds.provider);
            // NONE keeps the signer from adding an x-amz-content-sha256 header, while the
            // precomputed hash still enters the signature.
            cfg.setSignedBodyHeader(AwsSigningConfig.AwsSignedBodyHeaderType.NONE);
            cfg.setSignedBodyValue(sha256Hex(payload));
            cfg.setTime(System.currentTimeMillis());
            // Waits at most 10 seconds for the signature; a timeout throws and fails the pass.
            AwsSigningResult signed = AwsSigner.sign(crtReq, cfg).get(10, TimeUnit.SECONDS);
            Headers.Builder hb = new Headers.Builder();
            // Copies every signed header, including the Authorization and X-Amz-Date headers the
            // signer adds, onto the OkHttp request.
            for (HttpHeader h : signed.getSignedRequest().getHeadersAsArray()) {
                hb.add(h.getName(), h.getValue());
            }
            Request request = new Request.Builder().url(url).headers(hb.build())
                    .post(RequestBody.create(payload, MediaType.parse(FORM))).build();
            try (Response response = http.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // Set for 400 as well, so health shows the refusal even though the pass goes
                    // on.
                    lastError = "HTTP " + response.code() + " " + (response.body() != null ? response.body().string() : "");
                    log.warn("sqsRoute: SendMessage failed: {}", lastError);
                }
                return response.code();
            }
        }
    }

    private static String sha256Hex(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 characters in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
