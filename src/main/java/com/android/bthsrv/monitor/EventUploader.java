/*
 * Uploads every non-empty file in a monitoring folder under a per-day, per-device key prefix, and
 * can delete each file once its PUT succeeds. It first tries PUTs signed on the device with
 * IoT-derived credentials. Files that fail there, or all files if the IoT step throws, go through
 * a second path that fetches server-presigned URLs in batches and PUTs them concurrently. Both
 * paths run each file in a fixed thread pool, send it through putWithRetries on one shared OkHttp
 * client, and collect failures via gatherResultsAndShutdown into a file-to-error map.
 */
package com.android.bthsrv.monitor;

import android.os.Build;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.RestClient;
import com.android.bthsrv.iot.IotClientController;
import com.android.bthsrv.iot.IotTools;
import com.belrorel.agent.commons.tools.SecurityTools;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.JsonTools;

public class EventUploader {
    private static final Logger log = LoggerFactory.getLogger(EventUploader.class);

    // ---- Tunables ----
    private static final int PARALLELISM = 6;          // bounded concurrency
    /**
     * putWithRetries stops once its attempt counter reaches this, so 3 means one first try plus at
     * most two retries.
     */
    private static final int MAX_RETRIES = 3;          // total attempts per file
    /**
     * Each getPreSignedUrls call carries at most this many names, so 65 files give batches of 30,
     * 30 and 5.
     */
    private static final int PRESIGN_BATCH_SIZE = 30;  // file names per presign request
    /**
     * Slept after every presign batch, including a batch whose presign failed and the last batch.
     */
    private static final long PRESIGN_THROTTLE_MS = 200L; // pause between presign batches

    private static final boolean ADD_CONTENT_MD5 = true;

    // Global HTTP stack: shared connection pool + per-host/max concurrency caps
    private static final Dispatcher DISPATCHER = new Dispatcher();

    static {
        DISPATCHER.setMaxRequests(8);                 // global cap
        // The per-host cap works out to max(2, 6) = 6, the same as the upload thread-pool size.
        DISPATCHER.setMaxRequestsPerHost(Math.max(2, PARALLELISM));

    }

    /**
     * A single client serves both upload paths and all worker threads, so they share its
     * connection pool; retryOnConnectionFailure adds OkHttp's connection-level retries beneath
     * putWithRetries.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .dispatcher(DISPATCHER)
            .connectTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(60, java.util.concurrent.TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();

    // ---- Public API ----
    public void uploadAndDeleteAllFiles(File monitorDataDir, String bucketName) {
        // The folder segment of the key is today's date as yyyy-MM-dd, taken in the device's
        // default time zone.
        Date today = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String dirName = format.format(today);
        // On API levels below 26 the method returns without uploading or deleting anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            upload(monitorDataDir, dirName, bucketName, true);
        }
    }

    /**
     * dirName becomes a key segment chosen by the caller, and delete decides whether a file is
     * removed after a successful PUT; failed files are never deleted here.
     */
    public void upload(File monitorDataDir, String dirName, String bucketName, boolean delete) {
        // safeList turns a null, missing or non-directory folder, or a failed listing, into an
        // empty array, so this returns early instead of throwing.
        File[] allFiles = safeList(monitorDataDir);
        if (allFiles.length == 0) {
            log.info("No files to upload in {}", monitorDataDir.getAbsolutePath());
            return;
        }

        // For a device ID of X the prefix is device-monitor-data/staging/<dirName>/X; the presign
        // path drops the final X segment to get its directory.
        final String baseKey = "device-monitor-data/staging/" + dirName + "/" + ConfigManager.get().getID();

        // Filter out directories and zero-length files
        List<File> files = new ArrayList<>(allFiles.length);
        for (File f : allFiles) {
            if (f == null || !f.isFile()) continue;
            // Zero-length files are neither uploaded nor deleted, so they stay in the folder.
            if (f.length() <= 0) continue; // skip empty files
            files.add(f);
        }
        if (files.isEmpty()) {
            log.info("No non-empty files to upload in {}", monitorDataDir.getAbsolutePath());
            return;
        }

        // 1) Try IoT client-signed uploads first
        List<File> remaining = new ArrayList<>(files);
        IotClientController iot = IotClientController.get();
        // IoT signing needs both a controller instance and the IoT-auth switch; otherwise every
        // file goes straight to the server-signed path.
        if (iot != null && IotClientController.shouldUseIotAuth()) {
            // try-with-resources closes the credentials context whether the batch returns or
            // throws.
            try (IotClientController.IotAwsCredentialsContext creds = iot.openIotAwsCredentialsContext()) {
                Map<File, Throwable> iotFailures =
                        uploadIotSignedBatch(creds, remaining, bucketName, baseKey, delete);
                remaining.clear();
                // The keys of the IoT failure map become the list handed to the server-signed
                // step.
                remaining.addAll(iotFailures.keySet());
                if (!remaining.isEmpty()) {
                    // files.size() - remaining.size() is the success count, so 10 files with 3
                    // failures logs 7 uploaded and 3 failed.
                    log.warn("IoT uploaded {}, {} failed — falling back to server-signed",
                            files.size() - remaining.size(), remaining.size());
                } else {
                    log.info("IoT upload complete ({} files)", files.size());
                    return;
                }
            } catch (Throwable t) {
                log.warn("IoT unavailable or failed early, falling back. Cause: {}", String.valueOf(t));
                // After an early throw the outcome of each IoT upload is unknown, so the full
                // original list goes to the server-signed path.
                remaining = new ArrayList<>(files);
            }
        } else {
            log.debug("use_iot=false or IoT controller unavailable; using server-signed path.");
        }

        // 2) Server-signed (batched, concurrent)
        if (!remaining.isEmpty()) {
            try {
                Map<File, Throwable> s3Failed = uploadServerSignedBatched(remaining, bucketName, baseKey, delete);
                if (!s3Failed.isEmpty()) {
                    log.error("Server-signed fallback completed with {} failures", s3Failed.size());
                } else {
                    log.info("Server-signed fallback succeeded for {} files", remaining.size());
                }
            } catch (Exception e) {
                // Failures are only logged, so files that were not uploaded remain on disk for a
                // later call.
                log.error("Server-signed fallback failed", e);
            }
        }
    }

    // ---- IoT signed path ----
    private Map<File, Throwable> uploadIotSignedBatch(IotClientController.IotAwsCredentialsContext creds,
                                                      List<File> files, String bucketName, String baseKey, boolean delete) {
        // A new pool of 6 threads per call bounds concurrent IoT PUTs; gatherResultsAndShutdown
        // shuts it down.
        ExecutorService pool = Executors.newFixedThreadPool(PARALLELISM);
        List<Future<Result>> futures = new ArrayList<>(files.size());

        for (File file : files) {
            futures.add(pool.submit(() -> {
                try {
                    // IoT path: client-signed PUT
                    IotTools.SignedPut signed = IotTools.signS3Put(creds.provider, creds.region, bucketName, baseKey, file, true);
                    RequestBody body = RequestBody.create(file, MediaType.parse("application/octet-stream"));
                    Request req = new Request.Builder()
                            .url(signed.url)
                            .headers(signed.headers)
                            .put(body)
                            .build();
                    return putWithRetries(req, file, MAX_RETRIES, delete);
                } catch (Throwable t) {
                    return Result.err(file, t);
                }
            }));
        }
        // Blocks on the futures in submission order until each one has finished.
        return gatherResultsAndShutdown(pool, futures);
    }

    // ---- Server-signed path (batched presign + pooled HTTP + timeouts + retries) ----
    private Map<File, Throwable> uploadServerSignedBatched(List<File> files, String bucketName, String baseKey, boolean delete) throws Exception {
        Map<File, Throwable> failed = new LinkedHashMap<>();

        // map name->file + preserve batching
        Map<String, File> nameToFile = new LinkedHashMap<>(files.size());
        // The presign response is keyed by bare file name, and these names index it back to files;
        // a single directory listing gives each file a distinct name.
        for (File f : files) nameToFile.put(f.getName(), f);

        // Presign directory is the key prefix without its last segment
        String directoryName = baseKey.substring(0, baseKey.lastIndexOf('/'));

        // Prepare batches
        List<String> allNames = new ArrayList<>(files.size());
        for (File f : files) allNames.add(f.getName());

        for (int i = 0; i < allNames.size(); i += PRESIGN_BATCH_SIZE) {
            int end = Math.min(allNames.size(), i + PRESIGN_BATCH_SIZE);
            // subList is a view of allNames and is passed directly to the presign request.
            List<String> batch = allNames.subList(i, end);

            // Request presigned PUT URLs for this batch
            HashMap<String, String> presigned;
            try {
                presigned = getPreSignedUrls(directoryName, batch);
                // A reply without a data field gives null; using an empty map here makes every
                // file in the batch fail below as missing its URL.
                if (presigned == null) presigned = new HashMap<>();
            } catch (Throwable t) {
                log.error("Presign request failed for batch {}..{}: {}", i, end, String.valueOf(t));
                // record all in this batch as failed
                for (String name : batch) {
                    File f = nameToFile.get(name);
                    // Failures are recorded per file and the loop continues, so one failed presign
                    // does not stop later batches.
                    failed.put(f, t);
                }
                sleepQuiet(PRESIGN_THROTTLE_MS); // small delay then continue
                continue;
            }

            // Concurrently PUT all files in this batch (bounded)
            ExecutorService pool = Executors.newFixedThreadPool(Math.min(PARALLELISM, batch.size()));
            List<Future<Result>> futures = new ArrayList<>(batch.size());

            for (String name : batch) {
                File f = nameToFile.get(name);
                String url = presigned.get(name);
                if (f == null) {
                    failed.put(new File(name), new IllegalStateException("Missing file for name " + name));
                    continue;
                }
                // Names the server left out of its reply fail without any HTTP attempt.
                if (url == null) {
                    failed.put(f, new IllegalStateException("Missing presigned URL for " + name));
                    continue;
                }
                futures.add(pool.submit(() -> {
                    try {
                        RequestBody body = RequestBody.create(f, MediaType.parse("application/octet-stream"));
                        // No extra headers are set, because the presigned URL carries its own
                        // signature; the IoT path copies its signed headers instead.
                        Request.Builder rb = new Request.Builder().url(url).put(body);


                        Request req = rb.build();
                        return putWithRetries(req, f, MAX_RETRIES, delete);
                    } catch (Throwable t) {
                        return Result.err(f, t);
                    }
                }));
            }

            // collect with shutdown
            Map<File, Throwable> batchFailed = gatherResultsAndShutdown(pool, futures);
            // Batch failures are merged in order into one insertion-ordered map for the whole run.
            failed.putAll(batchFailed);

            // gentle inter-batch spacing
            sleepQuiet(PRESIGN_THROTTLE_MS);
        }

        return failed;
    }

    // ---- Helpers ----
    private Map<File, Throwable> gatherResultsAndShutdown(ExecutorService pool, List<Future<Result>> futures) {
        Map<File, Throwable> failed = new LinkedHashMap<>();
        for (Future<Result> fut : futures) {
            try {
                // Each task catches its own Throwable and returns Result.err, so a failure
                // normally arrives as a Result and not as an ExecutionException.
                Result r = fut.get();
                if (!r.ok) failed.put(r.file, r.error);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                // The failing file is unknown here, so a placeholder File named unknown is used as
                // the key.
                failed.put(new File("unknown"), ie);
            } catch (ExecutionException ee) {
                Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
                failed.put(new File("unknown"), cause);
            }
        }
        // The futures were already awaited above, so the shutdown and the two-minute wait normally
        // return at once; an interrupt during the wait is swallowed.
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {
        }
        return failed;
    }

    /**
     * Sends the same Request on each attempt. A success deletes the file when asked, a
     * non-retriable status stops at once, and a retriable status or any exception sleeps and tries
     * again until maxAttempts is reached.
     */
    private Result putWithRetries(Request req, File file, int maxAttempts, boolean delete) {
        int attempt = 0;
        while (true) {
            attempt++;
            // try-with-resources closes every response, including error ones, so its connection
            // goes back to the pool.
            try (Response resp = HTTP.newCall(req).execute()) {
                if (resp.isSuccessful()) {
                    // The result of delete() is not checked, so a file that cannot be removed
                    // still counts as uploaded.
                    if (delete) file.delete();
                    return Result.ok(file);
                }
                int code = resp.code();
                // A 403 on attempt 1 returns at once, while a 503 is retried until attempt 3 and
                // then returned as the final error.
                if (attempt >= maxAttempts || !isRetriable(code)) {
                    return Result.err(file, new RuntimeException("HTTP " + code + ": " + resp.message()));
                }
            } catch (Exception e) {
                // Any exception, such as an I/O error or a timeout, is retried whatever its type
                // until the attempt limit.
                if (attempt >= maxAttempts) {
                    return Result.err(file, e);
                }
            }
            // jittered exponential backoff from 150ms (capped 3s)
            sleepQuiet(jitterBackoff(attempt));
        }
    }

    private static boolean isRetriable(int code) {
        // Covers rate limiting and server or gateway errors; any other 4xx or 5xx status fails on
        // the first response.
        return code == 429 || code == 500 || code == 502 || code == 503 || code == 504;
    }

    private static long jitterBackoff(int attempt) {
        // Attempt 1 gives a 150 ms base and attempt 2 gives 300 ms; adding 25–75% jitter yields
        // 187–262 ms and then 375–525 ms. The 3000 ms cap first always applies at attempt 5, where
        // the base is 2400 and the minimum is 3000.
        long base = (long) (150 * Math.pow(2, attempt - 1));
        long cap  = Math.min(3000L, base + (long) (base * (0.25 + Math.random() * 0.5)));
        return cap;
    }

    private static void sleepQuiet(long ms) {
        // Restores the interrupt flag instead of throwing, so callers carry on and later blocking
        // calls still see the interrupt.
        try { Thread.sleep(ms); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
    }

    private File[] safeList(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) return new File[0];
        File[] files = dir.listFiles();
        return files != null ? files : new File[0];
    }

    // Asks the server for presigned PUT URLs, keyed by file name.
    private HashMap<String, String> getPreSignedUrls(String directoryName, List<String> fileNames) throws Exception {
        // The directory is URL-encoded into the query string, and the file names travel as a JSON
        // array in the request body.
        String func = "device2/getpresignedfiles?dir=" + URLEncoder.encode(directoryName, "UTF-8");
        String url = ConfigManager.get().getBaseUri() + func;
        String rj = JsonTools.get().ObjToString(fileNames);
        String res = SecurityTools.sanitizeJSON(RestClient.get().SendStringToServer(rj, url));

        HashMap<String, Object> response;
        try {
            if (res == null || res.isEmpty()) {
                throw new IllegalStateException("Empty presign response");
            }
            response = (HashMap<String, Object>) JsonTools.get().StrToObj(res, HashMap.class);
            // The URL map is read from the data key; a reply without that key returns null, which
            // the caller treats as an empty map.
            return response.containsKey("data") ? (HashMap<String, String>) response.get("data") : null;
        } catch (Exception ex) {
            // The response carries presigned URLs, so only its size is logged
            log.error("Failed to parse presign response ({} chars)", res == null ? 0 : res.length(), ex);
            // Rethrown so the caller marks every file in the batch as failed.
            throw ex;
        }
    }

    /**
     * Outcome of one file's upload: ok with a null error, or failed with its cause;
     * gatherResultsAndShutdown turns the failed ones into map entries.
     */
    private static final class Result {
        final File file; final boolean ok; final Throwable error;
        private Result(File f, boolean ok, Throwable e){ this.file=f; this.ok=ok; this.error=e; }
        static Result ok(File f){ return new Result(f,true,null); }
        static Result err(File f, Throwable e){ return new Result(f,false,e); }
    }
}
