package com.android.bthsrv.services;

import android.os.Build;

import com.android.bthsrv.ConfigManager;
import com.android.bthsrv.iot.IotClientController;
import com.android.bthsrv.iot.IotTools;
import com.belrorel.entities.commands.CommandCollectFiles;
import com.belrorel.entities.monitor.MonitorConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.NetworkTools;

/**
 * Uploads a collected file to S3.
 *
 * <p>Tries, in order, a PUT signed on the device with the IoT role credentials, the command's presigned
 * PUT URL and finally a PUT URL presigned by the server (the {@link SystemInfoManager} getPresignedUrl path).
 */
public class DeviceFileUploader {

    private static final Logger log = LoggerFactory.getLogger(DeviceFileUploader.class);

    /**
     * One shared client for every upload. The 10-minute write timeout leaves room for large files,
     * and the 2-minute read timeout covers waiting for the response after the body is sent.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .retryOnConnectionFailure(true)
            .build();

    /** transport reported in the upload status properties. */
    static final String TRANSPORT_IOT = "iot";
    static final String TRANSPORT_URL_PUT = "urlPut";
    static final String TRANSPORT_PRESIGN = "presign";

    public static final class Target {
        /** bucket of the upload. Null when unknown. */
        public final String bucket;
        public final String key;

        Target(String bucket, String key) { this.bucket = bucket; this.key = key; }

        /**
         * Example: "a/b/c/d.zip" gives "a/b". A key with a single slash, such as "c/d.zip", gives
         * "", and so does a key whose second-to-last slash is at index 0.
         */
        public String dir() {
            // the key without its last two segments
            int slash = key.lastIndexOf('/');
            int prev = slash > 0 ? key.lastIndexOf('/', slash - 1) : -1;
            return prev > 0 ? key.substring(0, prev) : "";
        }

        public String fileName() {
            // A key without a slash is returned whole.
            return key.substring(key.lastIndexOf('/') + 1);
        }
    }

    public static final class UploadResult {
        public final String bucket;
        /** device-layout key, or null when only the legacy layout was used. */
        public final String key;
        public final String purpose;
        /** the command's download URL; the status note when {@link #key} is null. */
        public final String legacyDownloadUrl;
        public final String transport;

        UploadResult(String bucket, String key, String purpose, String legacyDownloadUrl, String transport) {
            this.bucket = bucket;
            this.key = key;
            this.purpose = purpose;
            this.legacyDownloadUrl = legacyDownloadUrl;
            this.transport = transport;
        }

        public boolean isDeviceUploadLayout() {
            return key != null;
        }

        /** upload status properties; empty for the legacy layout. */
        public HashMap<String, String> toStatusProperties() {
            HashMap<String, String> p = new HashMap<>();
            if (isDeviceUploadLayout()) {
                p.put("uploadBucket", bucket);
                p.put("uploadKey", key);
                p.put("uploadPurpose", purpose);
                p.put("uploadTransport", transport);
            }
            return p;
        }

        public String toStatusNote() {
            if (isDeviceUploadLayout()) {
                return "Uploaded " + purpose + ": " + key;
            }
            return legacyDownloadUrl;
        }
    }

    /**
     * Bugreports and log files keep their own (sanitized) name; any other file gets a random UUID prefix.
     */
    static String uploadFileName(CommandCollectFiles cmd, File file) {
        // Bugreports and log files keep a stable name. Every other file gets a UUID prefix, so two
        // files with the same name never share a key.
        String name = file.getName();
        if (cmd.isCollectBugreport() || cmd.isCollectLogFile()) {
            return sanitize(name);
        }
        return UUID.randomUUID().toString() + "-" + sanitize(name);
    }

    static String sanitize(String name) {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_'. For example, "my
        // log(1).txt" becomes "my_log_1_.txt". A null or empty name becomes "file".
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return s.isEmpty() ? "file" : s;
    }

    /**
     * Parse a virtual-hosted-style S3 URL ({@code https://{bucket}.s3.{region}.amazonaws.com/{key}})
     * into {bucket -> key}. Returns null for anything it can't confidently parse.
     */
    static Target parseS3Url(String url) {
        if (StringUtils.isBlank(url)) return null;
        HttpUrl u = HttpUrl.parse(url);
        if (u == null) return null;
        String host = u.host();
        String path = u.encodedPath();
        if (path.startsWith("/")) path = path.substring(1);
        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (Exception e) {
            return null;
        }
        // "photos.s3.eu-west-1.amazonaws.com" yields the bucket "photos". The sidx > 0 check
        // rejects a host with an empty bucket part.
        int sidx = host.indexOf(".s3.");
        if (sidx > 0) {
            String bucket = host.substring(0, sidx);
            if (path.isEmpty()) return null;
            return new Target(bucket, path);
        }
        // path-style: s3.{region}.amazonaws.com/{bucket}/{key}
        if (host.startsWith("s3.") || host.startsWith("s3-")) {
            int slash = path.indexOf('/');
            // Both the bucket and the key must be non-empty. "bkt/k" parses, but "bkt/" and "/k"
            // return null.
            if (slash > 0 && slash != path.length() - 1) {
                return new Target(path.substring(0, slash), path.substring(slash + 1));
            }
        }
        return null;
    }

    /**
     * Remember the upload bucket so a later upload can use it when no monitor config is loaded.
     */
    static void rememberBucket(String bucket) {
        // Writes only when the bucket changed, so repeated uploads to the same bucket don't
        // rewrite the preference. A failure here is only logged and never aborts the upload.
        try {
            if (StringUtils.isNotBlank(bucket)
                    && !bucket.trim().equals(ConfigManager.get().getString(PREF_UPLOAD_BUCKET, null))) {
                ConfigManager.get().putString(PREF_UPLOAD_BUCKET, bucket.trim());
            }
        } catch (Exception ex) {
            log.warn("collect upload: could not remember the upload bucket: {}", ex.toString());
        }
    }

    /** preference holding the bucket this device last uploaded to */
    public static final String PREF_UPLOAD_BUCKET = "collect_upload_bucket";

    /**
     * The target of one upload. Unless this is a per-firing upload, a command naming an upload key of this
     * device is kept as-is; otherwise the key is built from the command's retention and purpose and placed
     * in the staging bucket.
     */
    static Target resolveTarget(CommandCollectFiles cmd, String thingName, String stagingBucket, String fileName, boolean perFiring) {
        // A per-firing upload never reuses the command's key, even when the key belongs to this
        // device.
        if (!perFiring && StringUtils.isNotBlank(cmd.getBucket()) && StringUtils.isNotBlank(cmd.getKey())
                && CommandCollectFiles.isUploadKeyOf(cmd.getKey().trim(), thingName)) {
            return new Target(cmd.getBucket().trim(), cmd.getKey().trim());
        }
        int days = CommandCollectFiles.clampRetentionDays(cmd.getRetentionDays());
        String key = CommandCollectFiles.buildUploadKey(days, cmd.uploadPurpose(), thingName, fileName);
        // A blank staging bucket becomes null. A null bucket skips the IoT-signed route in upload.
        return new Target(StringUtils.trimToNull(stagingBucket), key);
    }

    /**
     * Upload {@code file} for the command. Tries the device-signed PUT first, then the command's upload URL,
     * then a server-presigned PUT.
     *
     * @param cmd       the incoming command (its key/urlPut/urlGet are used as the fallback target)
     * @param perFiring true for an event-triggered firing of a saved task; such an upload always gets a
     *                  fresh key instead of the command's one
     */
    public UploadResult upload(File file, CommandCollectFiles cmd, boolean perFiring) throws Exception {
        // Empty files are rejected as well as missing ones, so no route ever PUTs a zero-length
        // body.
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new Exception("nothing to upload: " + (file == null ? "null" : file.getAbsolutePath()));
        }
        String thingName = ConfigManager.get().getID();
        String stagingBucket = null;
        try {
            MonitorConfig mc = MonitorManager.get() != null ? MonitorManager.get().getMonitorConfig() : null;
            stagingBucket = mc != null ? mc.getStagingBucket() : null;
        } catch (Exception ex) {
            log.warn("collect upload: monitorConfig unavailable: {}", ex.toString());
        }
        if (StringUtils.isBlank(stagingBucket)) {
            // no monitorConfig yet: fall back to the bucket this device last uploaded to
            stagingBucket = ConfigManager.get().getString(PREF_UPLOAD_BUCKET, null);
            if (StringUtils.isNotBlank(stagingBucket)) {
                log.debug("collect upload: monitorConfig not loaded, using the remembered bucket {}", stagingBucket);
            }
        }

        Target target = resolveTarget(cmd, thingName, stagingBucket, uploadFileName(cmd, file), perFiring);
        // A null bucket is ignored by rememberBucket. The server-presign route may later remember
        // a different bucket.
        rememberBucket(target.bucket);
        String purpose = cmd.uploadPurpose();
        // the command's upload URL belongs to the command's key
        boolean keyMatchesServer = !perFiring && target.key.equals(StringUtils.trim(cmd.getKey()));

        if (target.bucket != null) {
            IotClientController iot = IotClientController.get();
            boolean iotAttempted = false;
            if (iot != null) {
                boolean useIotAuth = false;
                try {
                    useIotAuth = IotClientController.shouldUseIotAuth();
                } catch (Exception e) {
                    log.warn("collect upload: IoT auth check failed: {}", e.toString());
                }
                // The IoT-signed route is tried only when IoT auth is enabled and the device runs
                // API 26 (O) or later. Otherwise iotAttempted stays false.
                if (useIotAuth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    iotAttempted = true;
                    try (IotClientController.IotAwsCredentialsContext ctx = iot.openIotAwsCredentialsContext()) {
                        int lastCode = -1;
                        // Up to 3 attempts, waiting 1.5 s and then 3 s between them. A 4xx other
                        // than 429 stops at once. An IOException is retried and records the last
                        // code as -1.
                        for (int attempt = 1; attempt <= 3; attempt++) {
                            // The URL and headers are signed again, and the body is rebuilt, on
                            // every attempt.
                            IotTools.SignedPut sp = IotTools.signS3PutKey(ctx.provider, ctx.region, target.bucket, target.key, file, true);
                            RequestBody body = RequestBody.create(file, MediaType.parse("application/octet-stream"));
                            Request req = new Request.Builder().url(sp.url).headers(sp.headers).put(body).build();
                            try (Response resp = HTTP.newCall(req).execute()) {
                                lastCode = resp.code();
                                if (resp.isSuccessful()) {
                                    log.info("collect upload: IoT-signed PUT ok s3://{}/{} (attempt {})", target.bucket, target.key, attempt);
                                    return new UploadResult(target.bucket, target.key, purpose, null, TRANSPORT_IOT);
                                }
                                // only server errors and throttling are retried
                                if (lastCode < 500 && lastCode != 429) {
                                    break;
                                }
                            } catch (IOException e) {
                                log.warn("collect upload: IoT-signed PUT attempt {} failed: {}", attempt, e.toString());
                                lastCode = -1;
                            }
                            if (attempt < 3) {
                                try {
                                    Thread.sleep(attempt * 1500L);
                                } catch (InterruptedException e) {
                                    // The interrupt flag is restored for the caller, and the
                                    // upload falls through to the command URL or the server
                                    // presign.
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }
                        }
                        // Reached after the last attempt, after a non-retryable code, or after an
                        // interrupt.
                        log.warn("collect upload: IoT-signed PUT failed (last HTTP {}) for s3://{}/{} (IAM grant / bucket region?), falling back", lastCode, target.bucket, target.key);
                    } catch (Exception e) {
                        log.warn("collect upload: IoT-signed PUT unavailable for s3://{}/{}: {}, falling back", target.bucket, target.key, e.toString());
                    }
                }
            }
            if (!iotAttempted) {
                log.debug("collect upload: IoT auth not in use, trying the command URL / a server presign for {}", target.key);
            }
        } else {
            log.debug("collect upload: no monitoring bucket known to this device, trying the command URL / a server presign");
        }

        // the command's own upload URL, when the target is the command's key
        if (keyMatchesServer && StringUtils.isNotEmpty(cmd.getUrlPut())) {
            try {
                int code = NetworkTools.get().uploadUsingPut(file.getAbsolutePath(), cmd.getUrlPut());
                if (code == 200) {
                    log.info("collect upload: command urlPut ok s3://{}/{}", target.bucket, target.key);
                    return new UploadResult(target.bucket, target.key, purpose, cmd.getUrlGet(), TRANSPORT_URL_PUT);
                }
                log.warn("collect upload: command urlPut failed HTTP {} for {} (expired?), falling back", code, target.key);
            } catch (Exception e) {
                log.warn("collect upload: command urlPut failed for {}: {}, falling back", target.key, e.toString());
            }
        }

        // a command URL for another key: its result is final
        if (!keyMatchesServer && StringUtils.isNotEmpty(cmd.getUrlPut())) {
            // A non-200 response throws here, so the server presign is never tried when the
            // command carries a URL for another key. This includes every per-firing upload whose
            // command has a urlPut.
            int code = NetworkTools.get().uploadUsingPut(file.getAbsolutePath(), cmd.getUrlPut());
            if (code != 200) {
                throw new Exception("upload failed: HTTP " + code + " on the command's presigned URL");
            }
            // The command's key is reported only when it is an upload key of this device.
            // Otherwise the result has a null key, which gives empty status properties and the
            // urlGet as the note.
            if (StringUtils.isNotBlank(cmd.getBucket()) && StringUtils.isNotBlank(cmd.getKey()) && CommandCollectFiles.isUploadKeyOf(cmd.getKey().trim(), thingName)) {
                log.info("collect upload: command urlPut ok s3://{}/{} (command key)", cmd.getBucket().trim(), cmd.getKey().trim());
                return new UploadResult(cmd.getBucket().trim(), cmd.getKey().trim(), purpose, null, TRANSPORT_URL_PUT);
            }
            log.info("collect upload: command urlPut ok (legacy layout)");
            return new UploadResult(null, null, purpose, cmd.getUrlGet(), TRANSPORT_URL_PUT);
        }

        // last: a PUT URL presigned by the server for the target key
        try {
            // The target key is split into dir() and fileName(). For "a/b/c/d.zip" that is "a/b"
            // and "d.zip", so the server presigns for that split.
            String signed = SystemInfoManager.get().getPresignedUrl(target.dir(), target.fileName(), "PUT");
            Target signedTarget = parseS3Url(signed);
            int code = NetworkTools.get().uploadUsingPut(file.getAbsolutePath(), signed);
            if (code == 200) {
                // If the signed URL cannot be parsed, the device's own target is reported instead.
                String bucket = signedTarget != null ? signedTarget.bucket : target.bucket;
                String key = signedTarget != null ? signedTarget.key : target.key;
                // Remembering the server's bucket lets later uploads find a bucket when no monitor
                // config has loaded yet.
                rememberBucket(bucket);
                if (signedTarget != null && !signedTarget.key.equals(target.key)) {
                    log.warn("collect upload: server signed key {} while this device expected {}; reporting the signed one", signedTarget.key, target.key);
                }
                log.info("collect upload: server-presigned PUT ok s3://{}/{}", bucket, key);
                return new UploadResult(bucket, key, purpose, null, TRANSPORT_PRESIGN);
            }
            log.warn("collect upload: server-presigned PUT failed HTTP {} for {}", code, target.key);
        } catch (Exception e) {
            log.warn("collect upload: server presign unavailable for {}: {}", target.key, e.toString());
        }

        // name the missing bucket when there is none
        throw new Exception("no upload target: the device-signed upload, the command's upload URL and a server presign all failed or were unavailable"
                + (target.bucket == null ? " (no monitoring bucket configured for this account)" : ""));
    }
}
