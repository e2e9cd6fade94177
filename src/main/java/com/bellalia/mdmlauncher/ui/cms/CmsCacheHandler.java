package com.bellalia.mdmlauncher.ui.cms;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.concurrent.ConcurrentHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ResetEvent;

public class CmsCacheHandler {

    static Logger log = LoggerFactory.getLogger(CmsCacheHandler.class);

    private int NUMBER_OF_THREADS = 4;

    private static final String CACHE_FILE_NAME = "cms_offline_cache";
    private static final String TEMP_FILE_SUFFIX = ".part";
    /**
     * Written from WebView threads and pool threads at the same time.
     */
    private final Map<String, Long> lastAccessMemory = new ConcurrentHashMap<>();

    public static final int DEFAULT_MAX_CACHE_SIZE_MB = 100;
    // Disables the count ceiling so the configured space share is the only limit.
    private static final long UNLIMITED_CACHE_SIZE_BYTES = Long.MAX_VALUE;
    // Share of the usable storage the cache may occupy (and is measured against).
    private static final double MAX_FRACTION_OF_AVAILABLE_SPACE = 0.5;
    // Fraction of the cap to reclaim down to once eviction kicks in, so a full
    // cache evicts in batches rather than one file per write.
    private static final double EVICTION_LOW_WATERMARK_RATIO = 0.8;

    private Context context;
    private MimeTypeHelper mimeTypeHelper;
    private CacheMetadataHelper cacheMetadataHelper;
    private ExecutorService executorService;

    /**
     * Volatile because the setter and the pool threads read it concurrently. The default is 100 *
     * 1024 * 1024 = 104,857,600 bytes.
     */
    private volatile long maxCacheSizeBytes = DEFAULT_MAX_CACHE_SIZE_MB * 1024L * 1024L;
    // Cache file to avoid evicting.
    private volatile String pinnedFileName;

    private final Object evictionLock = new Object();
    // Lazily initialized by the first sweep, then maintained incrementally.
    private long knownTotalBytes = -1;

    private static final long TOO_LARGE_RETRY_MS = 24L * 60 * 60 * 1000; // 1 day
    private static final long DEFAULT_TTL_MS = 60L * 60 * 1000; // 1 hour, used only when the response has no explicit freshness
    private static final int FETCH_CONNECT_TIMEOUT_MS = 15000;
    private static final int FETCH_READ_TIMEOUT_MS = 30000;
    private static final long SYNC_WAIT_MS = 1000L;

    // Tracks the URLs that are currently being downloaded, which
    // guarantees at most one live connection per URL at any time and prevents concurrent handleCache() calls for the same URL from duplicating downloads.
    private final Set<String> inFlight = new HashSet<>();

    // Startup timestamp used to recognize orphaned temp files left by a previous run (see deleteOrphanedTempFiles()).
    private final long startedAtMs = System.currentTimeMillis();

    // Minimum interval between persisted last-access writes for a cache file; the in-memory timestamp is updated on every access.
    private static final long LAST_ACCESS_WRITE_INTERVAL_MS = 5L * 60 * 1000; // 5 min

    CmsCacheHandler(Context context) {

        this.context = context;
        this.mimeTypeHelper = new MimeTypeHelper(context);
        this.cacheMetadataHelper = new CacheMetadataHelper(context);
        // The same four threads run downloads, revalidations, the startup sweep and size checks,
        // so slow downloads can delay the other tasks.
        this.executorService = Executors.newFixedThreadPool(NUMBER_OF_THREADS); // Creates a thread pool with fixed number of threads

        // Clean up leftovers from the previous run
        scheduleStartupSweep();
    }

    // Removes orphaned temp files and enforces the size limit in the background.
    private void scheduleStartupSweep() {
        if (executorService == null) {
            return;
        }
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    deleteOrphanedTempFiles();
                    // The in-memory total starts at -1, so adding 0 forces a full directory sweep
                    // that sets it.
                    enforceSizeLimit(0);
                }
            });
        } catch (Exception ex) {
            log.error(""+ex);
        }
    }

    // A *.part file with an mtime before this app's launch can only belong to a download that never finished (app crashed or was killed mid download).
    private void deleteOrphanedTempFiles() {
        try {
            File[] files = getCacheDir().listFiles();
            if (files == null) {
                return;
            }
            int removed = 0;
            for (File file : files) {
                // Temp files from this run have an mtime at or after startedAtMs, so downloads in
                // progress are not removed.
                if (file.getName().endsWith(TEMP_FILE_SUFFIX) && file.lastModified() < startedAtMs) {
                    if (file.delete()) {
                        removed++;
                    } else {
                        log.warn("Failed to delete orphaned cache temp file: {}", file.getName());
                    }
                }
            }
            if (removed > 0) {
                log.warn("Removed {} orphaned cache temp file(s) left by a previous run", removed);
            }
        } catch (Exception ex) {
            log.error(""+ex);
        }
    }

    public void setMaxCacheSizeBytes(long maxBytes) {
        // Zero or a negative value removes the fixed cap, leaving only the storage share from
        // effectiveCap().
        this.maxCacheSizeBytes = maxBytes <= 0 ? UNLIMITED_CACHE_SIZE_BYTES : maxBytes;
    }

    public void setPinnedUrl(String url) {
        // Pinning is by hashed file name, the same form the eviction loop compares against. An
        // empty URL clears the pin.
        this.pinnedFileName = StringUtils.isEmpty(url) ? null : generateFileName(url);
    }

    public WebResourceResponse loadFromCache(String url) {
        return loadFromCache(getCachedFile(url));
    }

    private WebResourceResponse loadFromCache(File cachedFile) {
        try {
            if (cachedFile != null && cachedFile.exists()) {
                touch(cachedFile.getName(), System.currentTimeMillis(), cachedFile);
                String mimeType = mimeTypeHelper.getMimeType(cachedFile.getName());
                if (StringUtils.isEmpty(mimeType)) {
                    mimeType = "application/octet-stream";
                }
                // Status 200 and the CORS header are always used for a cached body, whatever the
                // original response carried.
                return new WebResourceResponse(mimeType, "UTF-8", 200, "OK", cachedResponseHeaders(), new FileInputStream(cachedFile));
            }
        } catch (IOException ex) {
            log.error(""+ex);
        }
        return null;
    }

    // In-memory LRU touch with a throttled persisted write
    private void touch(String fileName, long now, File file) {
        lastAccessMemory.put(fileName, now);
        // For example, with the last persisted write at 10:00, an access at 10:03 updates memory
        // only, and one at 10:05 writes through.
        if (now - cacheMetadataHelper.getLastAccess(fileName) >= LAST_ACCESS_WRITE_INTERVAL_MS) {
            cacheMetadataHelper.setLastAccess(fileName, now);
            // Fallback mtime, refreshed at this same throttled rate.
            if (file != null) {
                file.setLastModified(now);
            }
        }
    }

    // In-memory first, then the persisted value, then mtime fallback.
    private long lastAccessOf(File file) {
        Long inMemory = lastAccessMemory.get(file.getName());
        if (inMemory != null) {
            return inMemory;
        }
        long persisted = cacheMetadataHelper.getLastAccess(file.getName());
        // A stored value of 0 or less falls back to the file's mtime.
        return persisted > 0 ? persisted : file.lastModified();
    }

    // Only the CORS allow-origin header is sent with a cached body.
    private Map<String, String> cachedResponseHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        return headers;
    }

    // Only a fresh cache hit may be served without revalidation, an expired/unknown-freshness entry falls through to the WebView, and is revalidated on the background handleCache()
    public WebResourceResponse loadFreshFromCache(String url) {
        File cachedFile = getCachedFile(url);
        if (!isFresh(cachedFile)) {
            return null;
        }
        return loadFromCache(cachedFile);
    }

    // Cache miss: fetch from network ourselves and answer with a streamed WebResourceResponse, so the first view is stored while it is shown.
    public WebResourceResponse fetchAndCache(WebResourceRequest request, String userAgent) {
        String url = request.getUrl().toString();
        // A concurrent miss for the same resource serializes on this same claim so exactly one live connection exists per URL at any time.
        // The other callers get null and let the WebView fetch it itself
        if (getCachedFile(url).exists() || isMarkedTooLarge(url) || !claimInFlight(url)) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            // Redirects are handed back to the WebView instead of being followed here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(FETCH_CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(FETCH_READ_TIMEOUT_MS);
            copyRequestHeaders(request, connection, url, userAgent);

            int status = connection.getResponseCode();

            // Always store cookies, also those set by a redirect
            storeResponseCookies(url, connection);

            // Redirects (3xx) and unexpected status codes are left to the WebView.
            if (status >= 200 && status <= 599 && (status < 300 || status >= 400)) {
                InputStream body;
                boolean cacheable = false;
                // Only 200 is stored. Other 2xx codes such as 204 or 206, and 4xx/5xx bodies, are
                // passed through uncached.
                if (status == HttpURLConnection.HTTP_OK) {
                    body = connection.getInputStream();
                    if (isTooLargeToCache(connection)) {
                        log.warn("Resource too large for offline cache, skipping: {}", url);
                        markTooLarge(url);
                    } else {
                        cacheable = true;
                    }
                } else {
                    // Error statuses pass their body through but are never cached.
                    body = connection.getErrorStream();
                    if (body == null) {
                        // An error response without a body still needs a non-null stream for
                        // WebResourceResponse.
                        body = new ByteArrayInputStream(new byte[0]);
                    }
                }

                String rawContentType = connection.getContentType();
                String mimeType = cleanMimeType(rawContentType);
                if (StringUtils.isEmpty(mimeType)) {
                    mimeType = "application/octet-stream";
                }
                String reason = connection.getResponseMessage();
                if (StringUtils.isEmpty(reason)) {
                    reason = "HTTP " + status;
                }

                // The stream owns the connection and the inFlight slot from here, released only when the WebView closes it.
                return new WebResourceResponse(mimeType, charsetOf(rawContentType), status, reason, responseHeaders(connection), new CachingInputStream(url, connection, body, cacheable));
            }
            connection.disconnect();
        } catch (Exception ex) {
            log.error("single fetch failed, leaving it to the WebView: " + ex);
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ex1) {
                    log.error(""+ex1);
                }
            }
        }
        // Every path that does not hand a stream to the WebView reaches this release: the early
        // disconnect, a thrown exception, or a status outside the accepted range. Without it the
        // URL would stay claimed, and every later fetchAndCache() and handleCache() for it would
        // return early.
        releaseInFlight(url);
        return null;
    }

    private void copyRequestHeaders(WebResourceRequest request, HttpURLConnection connection, String url, String userAgent) {
        Map<String, String> headers = request.getRequestHeaders();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (isSkippedRequestHeader(header.getKey())) {
                    continue;
                }
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (!StringUtils.isEmpty(userAgent)) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        String cookie = CookieManager.getInstance().getCookie(url);
        if (!StringUtils.isEmpty(cookie)) {
            connection.setRequestProperty("Cookie", cookie);
        }
    }

    // skipping conditional headers and ones we control (If-None-Match, Range)
    private boolean isSkippedRequestHeader(String name) {
        // Accept-Encoding is left to HttpURLConnection, which asks for gzip and decodes it
        // transparently. The Cookie header is replaced from CookieManager below. Range and the
        // conditional headers are dropped so a full 200 body comes back that can be cached.
        return name == null || "Accept-Encoding".equalsIgnoreCase(name) || "Range".equalsIgnoreCase(name) || "If-None-Match".equalsIgnoreCase(name) ||
                "If-Modified-Since".equalsIgnoreCase(name) || "Cookie".equalsIgnoreCase(name) || "Host".equalsIgnoreCase(name) || "Connection".equalsIgnoreCase(name);
    }

    private void storeResponseCookies(String url, HttpURLConnection connection) {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (!"Set-Cookie".equalsIgnoreCase(entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                for (String cookie : entry.getValue()) {
                    cookieManager.setCookie(url, cookie);
                }
            }
        } catch (Exception ex) {
            log.error(""+ex);
        }
    }

    // collect the response headers
    private Map<String, String> responseHeaders(HttpURLConnection connection) {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
            String name = entry.getKey();
            // Skip headers that no longer match the decoded stream
            if (name == null || entry.getValue() == null) {
                continue;
            }
            // The body handed on is already decoded and re-streamed, so encoding, length and
            // hop-by-hop headers would contradict it. Cookies were already given to CookieManager.
            if ("Content-Encoding".equalsIgnoreCase(name) || "Content-Length".equalsIgnoreCase(name) || "Transfer-Encoding".equalsIgnoreCase(name) ||
                    "Connection".equalsIgnoreCase(name) || "Set-Cookie".equalsIgnoreCase(name) || name.startsWith("X-Android-")) {
                continue;
            }
            // Repeated headers are merged into one value, e.g. two Vary lines become "Accept,
            // Origin".
            headers.put(name, StringUtils.join(entry.getValue(), ", "));
        }
        return headers;
    }

    private String charsetOf(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return null;
        }
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase().startsWith("charset=")) {
                // For example, text/html; charset="UTF-8" gives UTF-8. Returns null when the
                // header has no charset.
                return part.substring("charset=".length()).replace("\"", "").trim();
            }
        }
        return null;
    }

    private boolean claimInFlight(String url) {
        synchronized (inFlight) {
            return inFlight.add(url);
        }
    }

    private void releaseInFlight(String url) {
        synchronized (inFlight) {
            inFlight.remove(url);
            // notifyAll() wakes every thread in awaitInFlight(), since waiters may be watching
            // different URLs.
            inFlight.notifyAll();
        }
    }

    // Block until `url` is no longer being downloaded (or `timeoutMs` elapses).
    private void awaitInFlight(String url, long timeoutMs) {
        // The deadline is fixed once, so spurious or unrelated wakeups from notifyAll() cannot
        // stretch the total wait past timeoutMs.
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (inFlight) {
            while (inFlight.contains(url)) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    log.warn("timed out waiting for in-flight download");
                    return;
                }
                try {
                    inFlight.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    // Refreshes the cached copy of a URL in the background
    public void handleCache(String urlRequest) {
        // Skip if the resource is still usable, or known too large
        if (isFresh(urlRequest) || isMarkedTooLarge(urlRequest)) {
            return;
        }
        // Do not insert into thread pool queue if cache is already being updated for same request
        if (executorService == null || !claimInFlight(urlRequest)) {
            return;
        }
        try {
            RequestRunnable requestRunnable = new RequestRunnable(urlRequest);
            executorService.execute(requestRunnable);
        } catch (Exception ex) {
            // execute() throws once the executor has been shut down by release(). Without this
            // release the URL would stay claimed for good.
            releaseInFlight(urlRequest);
            log.error(""+ex);
        }
    }

    public void handleCacheSync(String urlRequest) {
        // Skip if the resource is still usable, or known too large
        if (isFresh(urlRequest) || isMarkedTooLarge(urlRequest)) {
            return;
        }
        if (executorService == null) {
            return;
        }
        // Another download of this URL is running: wait for it, but only within the timeout
        if (!claimInFlight(urlRequest)) {
            // Returns once the other download ends or the wait runs out, and does not check
            // whether a cached copy now exists.
            awaitInFlight(urlRequest, SYNC_WAIT_MS);
            return;
        }
        ResetEvent resetEvent = new ResetEvent(false);
        try {
            RequestRunnable requestRunnable = new RequestRunnable(urlRequest, resetEvent);
            executorService.execute(requestRunnable);
        } catch (Exception ex) {
            releaseInFlight(urlRequest);
            log.error(""+ex);
            return;
        }
        try {
            // The download keeps running on the pool after a timeout, and it still releases its
            // own claim when done.
            if (!resetEvent.waitOne(SYNC_WAIT_MS)) { // give up waiting after the timeout
                log.warn("handle cache sync timed out waiting for download: {}", urlRequest);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.warn("interrupted while waiting for cache download: {}", urlRequest);
        } catch (Exception ex) {
            log.error(""+ex);
        }
    }

    // Stops the executor; no new downloads are accepted afterwards
    public void release() {
        if (executorService != null) {
            try {
                executorService.shutdown();
            } catch (Exception ex) {
                log.error(""+ex);
            }
        }
    }

    // Fresh = a usable cached entry, otherwise revalidate with a conditional request
    private boolean isFresh(String url) {
        return isFresh(getCachedFile(url));
    }

    private boolean isFresh(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        long expiresAt = cacheMetadataHelper.getExpiresAt(file.getName());
        // Any stored expiry at or before now counts as stale, including 0 from a no-store or
        // no-cache response.
        return System.currentTimeMillis() < expiresAt;
    }

    // Lowercased Cache-Control directives (empty array when the header is absent).
    private String[] cacheControlDirectives(HttpURLConnection connection) {
        String header = connection.getHeaderField("Cache-Control");
        if (StringUtils.isEmpty(header)) {
            return new String[0];
        }
        // Lowercased so the equals and startsWith checks ignore case. A quoted value such as
        // max-age="60" fails to parse and is ignored.
        String[] directives = header.toLowerCase().split(",");
        for (int i = 0; i < directives.length; i++) {
            directives[i] = directives[i].trim();
        }
        return directives;
    }

    // Expiry time from explicit freshness (Cache-Control: max-age / Expires). Without explicit freshness,
    // a response with Last-Modified or a static asset type gets a short default freshness.
    // Returns 0 when the response must not be cached at all.
    private long computeExpiresAt(HttpURLConnection connection) {
        long now = System.currentTimeMillis();

        boolean noStore = false;
        boolean noCache = false; // cached entry must be revalidated each time it is used
        boolean hasMaxAge = false;
        long maxAgeSeconds = 0;
        for (String directive : cacheControlDirectives(connection)) {
            if (directive.equals("no-store")) {
                noStore = true;
            } else if (directive.equals("no-cache")) {
                noCache = true;
            } else if (directive.startsWith("max-age=")) {
                String value = directive.substring("max-age=".length()).trim();
                try {
                    maxAgeSeconds = Long.parseLong(value);
                    hasMaxAge = true;
                } catch (NumberFormatException ex) {
                    log.error(""+ex);
                }
            }
        }
        if (noStore || noCache) {
            // The body is still written to disk by the caller. An expiry of 0 only means isFresh()
            // is never true, so every use goes through revalidation.
            return 0;
        }
        if (!hasMaxAge) {
            // Fallback to Expires when Cache-Control has no max-age
            long expires = connection.getExpiration();
            // HttpURLConnection.getExpiration() returns 0 when the header is missing or cannot be
            // parsed. That is why the raw header is checked next.
            if (expires > 0) {
                return expires;
            }
            // An Expires header that cannot be parsed counts as already expired
            if (!StringUtils.isEmpty(connection.getHeaderField("Expires"))) {
                return now;
            }
            // Default freshness for a response with a validator or a static asset type
            if (hasFreshnessFallback(connection)) {
                return now + DEFAULT_TTL_MS;
            }
            // No explicit or fallback freshness: not cached
            return 0;
        }

        if (maxAgeSeconds <= 0) {
            // Sent but granted zero freshness -> must revalidate
            return now;
        }
        // The multiplication is guarded against overflow. For example, max-age=3600 gives
        // 3,600,000 ms, and a value above Long.MAX_VALUE / 1000 saturates.
        long ttlMs = maxAgeSeconds <= Long.MAX_VALUE / 1000 ? maxAgeSeconds * 1000 : Long.MAX_VALUE;
        // Clamp a far-future max-age to the max instead of overflowing into a past expiry.
        return Long.MAX_VALUE - ttlMs >= now ? now + ttlMs : Long.MAX_VALUE;
    }

    // Whether a response without explicit freshness is eligible for the default TTL, based on Last-Modified or the Content-Type
    private boolean hasFreshnessFallback(HttpURLConnection connection) {
        // A validator allows later conditional revalidation
        if (!StringUtils.isEmpty(connection.getHeaderField("Last-Modified"))) {
            return true;
        }
        return isStaticAssetMimeType(cleanMimeType(connection.getContentType()));
    }

    // Mime types of static assets
    private boolean isStaticAssetMimeType(String contentType) {
        if (StringUtils.isEmpty(contentType)) {
            return false;
        }
        String mime = contentType.toLowerCase();
        if (mime.startsWith("image/") || mime.startsWith("font/") || mime.startsWith("audio/") || mime.startsWith("video/")) {
            return true;
        }
        return mime.equals("text/css") || mime.equals("text/javascript") || mime.equals("application/javascript") ||
                mime.equals("application/x-javascript") || mime.equals("application/font-woff") || mime.equals("application/font-woff2") || mime.equals("application/vnd.ms-fontobject");
    }

    // The cache is not summed at every response just to gate one entry; the cap uses the last known total.
    // Downloads without a Content-Length are still capped while streaming.
    private boolean isTooLargeToCache(HttpURLConnection connection) {
        // A missing length passes this check and is capped while streaming instead.
        long contentLength = connection.getContentLength(); // -1 when unknown
        return contentLength > 0 && contentLength > maxCacheEntryBytes();
    }

    private long maxCacheEntryBytes() {
        long current;
        synchronized (evictionLock) {
            // An unknown total counts as 0, so the cap then rests on usable space alone.
            current = knownTotalBytes >= 0 ? knownTotalBytes : 0;
        }
        return effectiveCap(getCacheDir(), current);
    }

    private boolean isMarkedTooLarge(String url) {
        return System.currentTimeMillis() < cacheMetadataHelper.getTooLargeUntil(generateFileName(url));
    }

    // Remember an over-cap URL so handleCache() does not re download & delete it forever.
    // The mark suppresses handleCache only; loadFreshFromCache still serves any previously cached body.
    private void markTooLarge(String url) {
        // The mark lasts one day from now, after which the URL may be tried again.
        cacheMetadataHelper.setTooLargeUntil(generateFileName(url), System.currentTimeMillis() + TOO_LARGE_RETRY_MS);
    }

    // Streams the body to a temporary file first then it's renamed on success
    private File saveToCacheFile(String urlCache, InputStream inputStream, long maxBytes) {
        File tempFile = null;
        try {
            File cachedFile = getCachedFile(urlCache);
            if (cachedFile == null) {
                return null;
            }
            File cacheDir = cachedFile.getParentFile();
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }

            // The temp name depends only on the URL, and opening it truncates any earlier .part of
            // the same name. The single in-flight claim per URL is what keeps two writers off the
            // same temp file.
            tempFile = new File(cacheDir, cachedFile.getName() + TEMP_FILE_SUFFIX);
            boolean complete = true;
            FileOutputStream output = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[4096];
                int length;
                long written = 0;
                while ((length = inputStream.read(buffer)) != -1) {
                    written += length;
                    // maxBytes of 0 or less means no per-entry limit. The size that overflows is
                    // never written, so the temp file stays within maxBytes.
                    if (maxBytes > 0 && written > maxBytes) {
                        log.warn("Resource exceeds max cache entry size, not caching: {}", urlCache);
                        markTooLarge(urlCache);
                        complete = false;
                        break;
                    }
                    output.write(buffer, 0, length);
                }
                if (complete) {
                    output.flush();
                }
            } finally {
                output.close();
            }
            // After a successful move the temp file no longer exists, so the cleanup below deletes
            // nothing. On an aborted or failed copy it removes the partial file.
            return complete ? moveIntoPlace(tempFile, cachedFile) : null;
        } catch (IOException ex) {
            log.error(""+ex);
            return null;
        } finally {
            // deletes a leftover incomplete temp file
            if (tempFile != null && tempFile.exists()) {
                try {
                    if (!tempFile.delete()) {
                        log.warn("Failed to delete temp cache file: {}", tempFile.getName());
                    }
                } catch (Exception ex) {
                    log.error(""+ex);
                }
            }
        }
    }

    // Get offline cached file (e.g. /data/user/0/com.bellalia.mdmlauncher/files/cms_offline_cache/07aeac9e0e6e46f1a5038866c8188c51)
    private File getCachedFile(String urlCache) {
        String fileName = generateFileName(urlCache);
        File cacheDir = getCacheDir();
        return new File(cacheDir, fileName);
    }

    // Generate MD5 hash file name from url
    private String generateFileName(String urlCache) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // The same URL always maps to the same name. 16 digest bytes give 32 lowercase hex
            // characters.
            byte[] hash = md.digest(urlCache.getBytes());
            StringBuilder fileName = new StringBuilder();
            for (byte b : hash) {
                fileName.append(String.format("%02x", b));
            }
            return fileName.toString();
        } catch (NoSuchAlgorithmException ex) {
            log.error("Failed generateFileName, reason:" + ex.getMessage());
            return String.valueOf(urlCache.hashCode()); // fallback hash for the file name
        }
    }

    // returns the cache dir, e.g. /data/user/0/com.bellalia.mdmlauncher/files/cms_offline_cache
    private File getCacheDir() {
        File cacheDir = new File(context.getFilesDir(), CACHE_FILE_NAME);
        cacheDir.mkdirs();
        return cacheDir;
    }

    // The configured cap, clamped to a share of the usable storage so a low disk cannot be filled by the cache.
    private long effectiveCap(File cacheDir, long approxCurrentBytes) {
        // The cache's own bytes count as space it could give back, so the cap does not shrink as
        // the cache grows. With 40 MB cached and 60 MB usable: (40 + 60) * 0.5 = 50 MB, and
        // min(100 MB, 50 MB) gives a 50 MB cap.
        long rootCap = (long) ((approxCurrentBytes + cacheDir.getUsableSpace()) * MAX_FRACTION_OF_AVAILABLE_SPACE);
        return Math.min(maxCacheSizeBytes, rootCap);
    }

    // Evict least-recently-used files until the cache fits within its cap
    private void enforceSizeLimit(long addedBytes) {
        synchronized (evictionLock) {
            try {
                File cacheDir = getCacheDir();

                // Fast path: track the size in memory and sweep the directory only once the bound is exceeded, so the common case walks nothing.
                if (knownTotalBytes >= 0) {
                    knownTotalBytes += addedBytes;
                    // knownTotalBytes is -1 until the first sweep, and after any failure. In that
                    // state the fast path is bypassed and the directory is walked.
                    if (knownTotalBytes <= effectiveCap(cacheDir, knownTotalBytes)) {
                        return;
                    }
                }

                File[] files = cacheDir.listFiles();
                if (files == null || files.length == 0) {
                    knownTotalBytes = 0;
                    return;
                }

                long total = 0;
                for (File file : files) {
                    total += file.length();
                }
                long cap = effectiveCap(cacheDir, total);
                if (total <= cap) {
                    knownTotalBytes = total;
                    return;
                }

                // Over the cap: reclaim to a low watermark so a full cache evicts in batches rather than one file per otherwise allowed write.
                long target = (long) (cap * EVICTION_LOW_WATERMARK_RATIO);
                // Snapshot each file's last-access once, so the persisted read does not sit inside the sort comparator.
                final Map<String, Long> lastAccess = new HashMap<>();
                for (File file : files) {
                    // lastAccessOf() may read persisted metadata. Reading it once per file keeps
                    // the comparator cheap and gives it values that cannot shift during the sort.
                    lastAccess.put(file.getName(), lastAccessOf(file));
                }
                // Oldest last-access (least recently used) first.
                Arrays.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(lastAccess.get(a.getName()), lastAccess.get(b.getName()));
                    }
                });
                for (File file : files) {
                    // Checked before the skip test, so eviction stops as soon as enough has been
                    // freed, even if the next file is pinned.
                    if (total <= target) {
                        break;
                    }
                    long length = file.length();
                    String name = file.getName();
                    // Pinned and .part files are skipped but still count in total. When they are
                    // large, the loop can end above the target.
                    if (name.equals(pinnedFileName) || name.endsWith(TEMP_FILE_SUFFIX)) {
                        continue;
                    }
                    if (file.delete()) {
                        total -= length;
                        mimeTypeHelper.removeMimeType(name);
                        cacheMetadataHelper.remove(name);
                        lastAccessMemory.remove(name);
                        log.warn("Evicted from offline cache (over {} bytes cap): {}, freed {} bytes", cap, name, length);
                    } else {
                        log.warn("Failed to evict cache file: {}", name);
                    }
                }
                // The sweep result becomes the new known total
                knownTotalBytes = total;
            } catch (Exception ex) {
                // An exception may leave the running total half-updated. -1 makes the next call
                // recount from disk.
                knownTotalBytes = -1; // invalidate; the next write sweeps and recalibrates.
                log.error(""+ex);
            }
        }
    }

    // Strips parameters such as charset from a Content-Type
    private String cleanMimeType(String mimeType) {
        if (StringUtils.isEmpty(mimeType)) {
            return mimeType;
        }
        int semicolonIndex = mimeType.indexOf(';');
        if (semicolonIndex != -1) {
            return mimeType.substring(0, semicolonIndex).trim();
        }
        return mimeType.trim();
    }

    private File moveIntoPlace(File tempFile, File finalFile) {
        // File.renameTo is not guaranteed to replace an existing target on every platform, so the
        // old copy is removed first.
        if (finalFile.exists() && !finalFile.delete()) {
            log.warn("Failed to replace cache file: {}", finalFile.getName());
        }
        if (tempFile.renameTo(finalFile)) {
            return finalFile;
        }
        log.warn("Failed to rename temp cache file: {}", tempFile.getName());
        return null;
    }

    // Persist one completed download into the cache
    private void commitDownload(File cachedFile, HttpURLConnection connection) {
        long now = System.currentTimeMillis();
        // cleans/sanitizes content type
        String mimeType = cleanMimeType(connection.getContentType());
        if (StringUtils.isEmpty(mimeType)) {
            mimeType = "application/octet-stream";
        }
        mimeTypeHelper.saveMimeType(cachedFile.getName(), mimeType);
        cacheMetadataHelper.save(cachedFile.getName(), connection.getHeaderField("ETag"), connection.getHeaderField("Last-Modified"), computeExpiresAt(connection),
                computeFreshnessLifetimeMs(connection, now));
        cacheMetadataHelper.setLastAccess(cachedFile.getName(), now);
        lastAccessMemory.put(cachedFile.getName(), now);
    }

    // Recalibrate the bound off the request path.
    private void scheduleSizeLimit(final long addedBytes) {
        if (executorService == null) {
            return;
        }
        try {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    enforceSizeLimit(addedBytes);
                }
            });
        } catch (Exception ex) {
            log.error(""+ex);
        }
    }

    private long computeFreshnessLifetimeMs(HttpURLConnection connection, long now) {
        long expiresAt = computeExpiresAt(connection);
        if (expiresAt <= now) {
            return 0;
        }
        // Long.MAX_VALUE stays as the "no end" marker instead of being turned into a huge but
        // finite lifetime.
        return expiresAt == Long.MAX_VALUE ? Long.MAX_VALUE : expiresAt - now;
    }

    // Expiry from a stored freshness lifetime; 0 when there is none
    private long expiresAtFromLifetime(long now, long freshnessLifetimeMs) {
        if (freshnessLifetimeMs <= 0) {
            return 0;
        }
        // This is the same clamp as computeExpiresAt(). A zero lifetime yields 0, so the entry
        // stays stale until the next full response.
        return Long.MAX_VALUE - freshnessLifetimeMs >= now ? now + freshnessLifetimeMs : Long.MAX_VALUE;
    }

    // Background download or revalidation of one URL
    private class RequestRunnable implements Runnable {

        private String urlRequest;
        private ResetEvent resetEvent; // signalled when done, for sync requests

        RequestRunnable(String urlRequest) {
            this.urlRequest = urlRequest;
        }

        RequestRunnable(String urlRequest, ResetEvent resetEvent) {
            this.urlRequest = urlRequest;
            this.resetEvent = resetEvent;
        }

        @Override
        public void run() {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            try {
                File cachedFile = getCachedFile(urlRequest);
                boolean cacheExists = cachedFile != null && cachedFile.exists();
                String fileName = cachedFile != null ? cachedFile.getName() : generateFileName(urlRequest);
                connection = (HttpURLConnection) new URL(urlRequest).openConnection();
                connection.setRequestMethod("GET");
                // Send the stored validators for a conditional request
                if (cacheExists) {
                    String etag = cacheMetadataHelper.getEtag(fileName);
                    String lastModified = cacheMetadataHelper.getLastModified(fileName);
                    if (!StringUtils.isEmpty(etag)) {
                        connection.setRequestProperty("If-None-Match", etag);
                    }
                    if (!StringUtils.isEmpty(lastModified)) {
                        connection.setRequestProperty("If-Modified-Since", lastModified);
                    }
                }

                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    long now = System.currentTimeMillis();
                    if (hasExplicitFreshness(connection)) {
                        // Fresh headers without body, freshness computed directly from this 304.
                        cacheMetadataHelper.updateExpiresAt(fileName, computeExpiresAt(connection), computeFreshnessLifetimeMs(connection, now));
                    } else {
                        // A 304 carries no lifetime, but it proves the representation is unchanged, so relative to this time renew the LRU and the lifetime from the stored one
                        long priorLifetime = cacheMetadataHelper.getFreshnessLifetime(fileName);
                        // A stored lifetime of 0 gives an expiry of 0, so such an entry stays
                        // stale after a 304.
                        cacheMetadataHelper.updateExpiresAt(fileName, expiresAtFromLifetime(now, priorLifetime));
                    }
                    cacheMetadataHelper.setLastAccess(fileName, now);
                    lastAccessMemory.put(fileName, now);
                    // Keeps the mtime fallback in step with the renewed access time.
                    if (cachedFile != null) {
                        cachedFile.setLastModified(now);
                    }
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (isTooLargeToCache(connection)) {
                        log.warn("Resource too large for offline cache, skipping: {}", urlRequest);
                        markTooLarge(urlRequest);
                    } else {
                        inputStream = connection.getInputStream();
                        File saved = saveToCacheFile(urlRequest, inputStream, maxCacheEntryBytes());
                        // Persist metadata, MIME type and an LRU stamp right after a completed download
                        if (saved != null && saved.exists()) {
                            commitDownload(saved, connection);
                            // This runs inline on this pool thread, since this runnable is already
                            // off the request path.
                            enforceSizeLimit(saved.length());
                        }
                    }
                }

            } catch (Exception ex) {
                log.error(""+ex);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {
                        log.error(""+ex);
                    }
                }
                if (connection != null) {
                    try {
                        connection.disconnect();
                    } catch (Exception ex) {
                        log.error(""+ex);
                    }
                }
                // The claim is released before the event is signalled, so a handleCacheSync()
                // caller that wakes up already sees the URL as free.
                releaseInFlight(urlRequest);
                try {
                    if (resetEvent != null) {
                        resetEvent.set();
                    }
                } catch (Exception ex) {
                    log.error(""+ex);
                }
            }
        }
    }

    // Passes the body through to the WebView while copying it to a temp file, which is committed to the cache at the end of the body.
    private class CachingInputStream extends FilterInputStream {

        private final String url;
        private final HttpURLConnection connection;
        private final long maxBytes;
        private final AtomicBoolean released = new AtomicBoolean(false);

        private FileOutputStream out;
        private File tempFile;
        private long written;

        CachingInputStream(String url, HttpURLConnection connection, InputStream inputStream, boolean cacheable) {
            super(inputStream);
            this.url = url;
            this.connection = connection;
            // A non-cacheable body gets maxBytes 0 and no temp file. out stays null and copy()
            // does nothing, so the body only passes through.
            this.maxBytes = cacheable ? maxCacheEntryBytes() : 0;
            if (cacheable) {
                openTempFile();
            }
        }

        private void openTempFile() {
            try {
                File cachedFile = getCachedFile(url);
                File cacheDir = cachedFile.getParentFile();
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                tempFile = new File(cacheDir, cachedFile.getName() + TEMP_FILE_SUFFIX);
                out = new FileOutputStream(tempFile);
            } catch (IOException ex) {
                log.error(""+ex);
                // Opening the temp file failed, so the body still streams to the WebView but is
                // not stored.
                stopCaching();
            }
        }

        @Override
        public int read() throws IOException {
            byte[] single = new byte[1];
            int read = read(single, 0, 1);
            // The mask maps a byte of -1 to 255, so it is not taken for the end of stream.
            return read == -1 ? -1 : single[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read;
            try {
                read = super.read(buffer, offset, length);
            } catch (IOException ex) {
                // A broken transfer is not cached. The exception still reaches the WebView
                stopCaching();
                throw ex;
            }
            if (read == -1) {
                onEndOfBody();
                return read;
            }
            if (read > 0) {
                // A read of 0 bytes copies nothing.
                copy(buffer, offset, read);
            }
            return read;
        }

        @Override
        public long skip(long n) throws IOException {
            // A skip leaves a gap in the temp file, stop persisting from here on rather than writing a corrupt body.
            stopCaching();
            // Skipped bytes never pass through read(), so the copy would have a hole.
            return super.skip(n);
        }

        @Override
        public void close() throws IOException {
            try {
                // Releases the temp file and fd together with the connection if the WebView ends before the body, e.g. cancelled, the commit path never runs.
                stopCaching();
                super.close();
            } finally {
                try {
                    connection.disconnect();
                } catch (Exception ex) {
                    log.error(""+ex);
                }
                releaseSlot();
            }
        }

        private void copy(byte[] buffer, int offset, int length) {
            if (out == null) {
                return;
            }
            written += length;
            if (maxBytes > 0 && written > maxBytes) {
                log.warn("Resource exceeds max cache entry size, not caching: {}", url);
                markTooLarge(url);
                stopCaching();
                return;
            }
            try {
                out.write(buffer, offset, length);
            } catch (IOException ex) {
                log.error(""+ex);
                stopCaching();
            }
        }

        private void onEndOfBody() {
            try {
                if (out != null) {
                    FileOutputStream output = out;
                    // The field is cleared before close(), so if closing or committing fails,
                    // stopCaching() does not close the same stream again.
                    out = null;
                    output.close();
                    File saved = moveIntoPlace(tempFile, getCachedFile(url));
                    if (saved != null) {
                        commitDownload(saved, connection);
                        // The size check runs on the pool, not on the WebView's reading thread.
                        scheduleSizeLimit(saved.length());
                    }
                }
            } catch (Exception ex) {
                log.error(""+ex);
            } finally {
                deleteTempFile();
                releaseSlot();
            }
        }

        private void stopCaching() {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    log.error(""+ex);
                }
                out = null;
            }
            deleteTempFile();
        }

        private void deleteTempFile() {
            if (tempFile != null && tempFile.exists() && !tempFile.delete()) {
                log.warn("Failed to delete temp cache file: {}", tempFile.getName());
            }
        }

        private void releaseSlot() {
            // onEndOfBody() and close() both call this, and may repeat, so the in-flight slot is
            // released only once.
            if (released.compareAndSet(false, true)) {
                releaseInFlight(url);
            }
        }
    }

    // Whether the response carries Cache-Control or Expires, meaning it has explicit freshness
    private boolean hasExplicitFreshness(HttpURLConnection connection) {
        // Only presence is checked. A Cache-Control of no-cache also counts, and
        // computeExpiresAt() then gives 0.
        return !StringUtils.isEmpty(connection.getHeaderField("Cache-Control")) || !StringUtils.isEmpty(connection.getHeaderField("Expires"));
    }

}
