package com.android.bthsrv.iot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.android.bthsrv.Manager;

import okhttp3.Headers;
import okhttp3.HttpUrl;

import okio.ByteString;

import software.amazon.awssdk.crt.auth.credentials.X509CredentialsProvider;
import software.amazon.awssdk.crt.auth.signing.AwsSigner;
import software.amazon.awssdk.crt.auth.signing.AwsSigningConfig;
import software.amazon.awssdk.crt.auth.signing.AwsSigningResult;
import software.amazon.awssdk.crt.http.HttpHeader;
import software.amazon.awssdk.crt.http.HttpRequest;

/**
 * Utility for signing S3 SigV4 requests using AWS CRT (no AWS SDK dependency).
 * Returns the URL and signed headers for a PUT, or a presigned URL for GET.
 */
public final class IotTools {
    /**
     * Static helpers only; no instances.
     */
    private IotTools() {}

    /**
     * Build a signed PUT to S3 with SigV4 (CRT) and return OkHttp parts.
     *
     * @param provider         AWS X509 credentials provider (same you use for MQTT)
     * @param region           e.g. "us-east-1"
     * @param bucket           bucket name
     * @param keyPrefix        key prefix; the file name is appended to it
     * @param toUpload         local file to upload
     * @param addContentMd5    true to add Content-MD5 (optional)
     */
    public static SignedPut signS3Put(
            X509CredentialsProvider provider,
            String region,
            String bucket,
            String keyPrefix,
            File toUpload,
            boolean addContentMd5
    ) throws Exception {
        // Example: prefix "logs" or "logs/" with file a.txt both give key "logs/a.txt".
        String objectKey = keyPrefix.endsWith("/") ? keyPrefix + toUpload.getName()
                : keyPrefix + "/" + toUpload.getName();
        return signS3PutKey(provider, region, bucket, objectKey, toUpload, addContentMd5);
    }

    /**
     * Same as #signS3Put, but you pass the final key (no implicit filename append).
     */
    public static SignedPut signS3PutKey(
            X509CredentialsProvider provider,
            String region,
            String bucket,
            String objectKey,
            File toUpload,
            boolean addContentMd5
    ) throws Exception {
        // The key is taken as already percent-encoded and split on '/'. Callers must encode
        // reserved characters themselves.
        final HttpUrl url = s3Url(bucket, region, objectKey);
        final String host = hostHeader(url);

        // Base headers we must include when signing
        List<HttpHeader> base = new ArrayList<>();
        // Host must be among the signed headers and match the URL host exactly, or S3 rejects the
        // signature.
        base.add(new HttpHeader("Host", host));
        String md5 = null;
        if (addContentMd5) {
            // Reads the whole file once here. The upload reads it again, so the file must not
            // change in between.
            md5 = base64Md5(toUpload);
            base.add(new HttpHeader("Content-MD5", md5));
        }

        // Build CRT HttpRequest to sign
        HttpRequest crtReq = new HttpRequest("PUT", url.encodedPath(), base.toArray(new HttpHeader[0]), null);

        // Config: S3 + streaming payload + headers-based auth
        try (AwsSigningConfig cfg = new AwsSigningConfig()) {
            cfg.setSignatureType(AwsSigningConfig.AwsSignatureType.HTTP_REQUEST_VIA_HEADERS);
            cfg.setRegion(region);
            cfg.setService("s3");
            cfg.setCredentialsProvider(provider);
            // IMPORTANT for streaming uploads to S3: unsigned payload
            cfg.setSignedBodyHeader(AwsSigningConfig.AwsSignedBodyHeaderType.X_AMZ_CONTENT_SHA256);
            // Sends x-amz-content-sha256: UNSIGNED-PAYLOAD, so the file need not be streamed
            // through the signer.
            cfg.setSignedBodyValue("UNSIGNED-PAYLOAD");
            cfg.setUseDoubleUriEncode(true);
            cfg.setShouldNormalizeUriPath(true);
            // The signature is dated by the device clock, so large clock skew makes S3 reject it.
            cfg.setTime(System.currentTimeMillis());

            // Signing is bounded at 10s. A TimeoutException propagates to the caller.
            AwsSigningResult res = AwsSigner.sign(crtReq, cfg).get(10, TimeUnit.SECONDS);

            // Copy the signed headers
            Headers.Builder hb = new Headers.Builder();
            // These include the signer's date, content-hash and Authorization headers alongside
            // Host and Content-MD5.
            for (HttpHeader h : res.getSignedRequest().getHeadersAsArray()) {
                hb.add(h.getName(), h.getValue());
            }
            // Ensure MD5 (if requested) is present
            if (md5 != null) hb.set("Content-MD5", md5);

            // set() above leaves exactly one Content-MD5 value.
            return new SignedPut(url, hb.build());
        }
    }

    /** Presign an S3 GET (SigV4 query-string) for a given key. */
    public static String presignS3GetUrl(
            X509CredentialsProvider provider,
            String region,
            String bucket,
            String objectKey,
            long expirationSeconds
    ) throws Exception {
        final HttpUrl url = s3Url(bucket, region, objectKey);
        final String host = hostHeader(url);

        List<HttpHeader> base = new ArrayList<>();
        base.add(new HttpHeader("Host", host));
        HttpRequest crtReq = new HttpRequest("GET", url.encodedPath(), base.toArray(new HttpHeader[0]), null);

        try (AwsSigningConfig cfg = new AwsSigningConfig()) {
            // The signature goes into the query string, so the URL alone authorizes the GET.
            cfg.setSignatureType(AwsSigningConfig.AwsSignatureType.HTTP_REQUEST_VIA_QUERY_PARAMS);
            cfg.setRegion(region);
            cfg.setService("s3");
            cfg.setCredentialsProvider(provider);

            // GET usually does not need a payload hash
            cfg.setSignedBodyHeader(AwsSigningConfig.AwsSignedBodyHeaderType.NONE);
            cfg.setSignedBodyValue("UNSIGNED-PAYLOAD");

            cfg.setUseDoubleUriEncode(true);
            cfg.setShouldNormalizeUriPath(true);
            // The URL stops working expirationSeconds after the signing time set below.
            cfg.setExpirationInSeconds(expirationSeconds);
            cfg.setTime(System.currentTimeMillis());

            AwsSigningResult res =
                    AwsSigner.sign(crtReq, cfg).get(10, TimeUnit.SECONDS);

            // For query presign: base URL + encoded path of the returned (signed) request
            return url.scheme() + "://" + host + res.getSignedRequest().getEncodedPath();
        }
    }

    /** Holder for a signed PUT request (URL + final headers). */
    public static final class SignedPut {
        public final HttpUrl url;
        public final Headers headers; // only headers to add (Host + auth + content headers)
        public SignedPut(HttpUrl url, Headers headers) { this.url = url; this.headers = headers; }
    }

    // ---------- helpers ----------

    /**
     * Virtual-hosted style on AWS; path style under the {@code s3_endpoint} setting when it is set
     * (e.g. "http://127.0.0.1:9000"), as the code's other hosts are set.
     */
    private static HttpUrl s3Url(String bucket, String region, String objectKey) {
        String endpoint = Manager.get().getPrefOrPropString("s3_endpoint", null);
        if (endpoint != null && !endpoint.trim().isEmpty()) {
            return HttpUrl.get(endpoint.trim()).newBuilder().addPathSegment(bucket).addEncodedPathSegments(objectKey).build();
        }
        return new HttpUrl.Builder()
                .scheme("https")
                .host(bucket + ".s3." + region + ".amazonaws.com")
                .addEncodedPathSegments(objectKey)
                .build();
    }

    /** The Host header the request carries: the host, with the port when it is not the scheme's default. */
    private static String hostHeader(HttpUrl url) {
        return url.port() == HttpUrl.defaultPort(url.scheme()) ? url.host() : url.host() + ":" + url.port();
    }

    private static String base64Md5(File f) throws Exception {
        // 64 KiB buffer, so large files are hashed without loading them whole.
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[1 << 16];
        try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
            for (int r; (r = in.read(buf)) != -1; ) md.update(buf, 0, r);
        }
        // A 16-byte MD5 digest becomes 24 base64 characters, the form Content-MD5 expects.
        return ByteString.of(md.digest()).base64();
    }
}
