/*
 * Describes a request to collect files, logs or a bugreport, and defines how upload object keys
 * are laid out: uploads/r{days}/{purpose}/{deviceSN}/{fileName}. Static helpers build keys from a
 * retention window and a purpose, fitting the window onto the allowed list. Other helpers read
 * retention back from a key or check that a key or directory fits the layout, so building and
 * checking depend on the same prefix and segment order. Instance flags choose the purpose and file
 * extension, and the bugreport flag outranks the log-file flag for purpose and description.
 */
package com.belrorel.entities.commands;

import viso.security.ACLConsts.PermissionsAC1;

@SuppressWarnings("serial")
public class CommandCollectFiles extends CommandData {

    /**
     * Every key and directory built or accepted here starts with this prefix, trailing slash
     * included.
     */
    public static final String UPLOADS_PREFIX = "uploads/";
    public static final String PURPOSE_FILES = "files";
    public static final String PURPOSE_LOGS = "logs";
    public static final String PURPOSE_BUGREPORTS = "bugreports";

    /**
     * Keys may only use these retention windows. They must stay in ascending order, because
     * clampRetentionDays keeps the last value that is not above the request and falls back to the
     * first entry.
     */
    public static final int[] RETENTION_DAYS_ALLOWED = new int[] { 7, 30, 90, 180, 365};
    public static final int RETENTION_DAYS_DEFAULT = 90;

    /**
     * Reads the retention from the second segment, which must be 'r' followed by an allowed
     * number. For example, uploads/r30/logs/SN/a.zip gives 30, while r31, rx or a missing segment
     * give null.
     */
    public static Integer retentionDaysOfKey(String key) {
        if (key ==  null) return null;
        if (!key.startsWith(UPLOADS_PREFIX)) return null;
        String[] sp = key.split("/");
        if (sp.length >= 2 && sp[1].length() >= 2) {
            if (sp[1].charAt(0) == 'r') {
                // A suffix that is not a number ends in null instead of an exception.
                try {
                    int day = Integer.parseInt(sp[1].substring(1));
                    for (int i : RETENTION_DAYS_ALLOWED) {
                        if (i == day) return day;
                    }
                } catch (NumberFormatException e) {
                }
            }
        }
        return null;
    }

    /**
     * Accepts only a three-segment directory such as uploads/r90/logs, with or without one
     * trailing slash, whose retention is allowed and whose purpose is files, logs or bugreports.
     */
    public static boolean isUploadDir(String key) {
        if (key == null) return false;
        if (key.endsWith("/")) key = key.substring(0, key.length() - 1);
        if (!key.startsWith(UPLOADS_PREFIX)) return false;
        String[] sp = key.split("/");
        if (sp.length != 3) return false;
        // Two filler segments are appended so the directory can go through the key parser, which
        // only looks at the second segment.
        if (retentionDaysOfKey(key + "/x/y") == null) return false;
        return PURPOSE_LOGS.equals(sp[2]) || PURPOSE_BUGREPORTS.equals(sp[2]) || PURPOSE_FILES.equals(sp[2]);
    }

    public static final String TRANSPORT_URL_PUT = "urlPut";

    public static final String PROP_UPLOAD_KEY = "uploadKey";
    public static final String PROP_UPLOAD_BUCKET = "uploadBucket";
    public static final String PROP_UPLOAD_TRANSPORT = "uploadTransport";
    public static final String PROP_UPLOAD_PURPOSE = "uploadPurpose";
    public static final String PROP_UPLOAD_EXPIRES_AT = "uploadExpiresAt";

    /**
     * Maximum key length; isUploadKeyOf checks it before splitting the key.
     */
    public static final int MAX_KEY_LENGTH = 1024;

    String path;
    String bucket;
    String key;
    /**
     * Nullable, and stored exactly as set; it is not clamped onto the allowed list here.
     */
    Integer retentionDays;

    /**
     * These flags are read by uploadPurpose, uploadExtension and createDesc. If both are set,
     * bugreport wins for purpose and description, but the extension still follows the log flag and
     * becomes log.
     */
    boolean collectBugreport;
    String bugreportType;
    boolean collectLogFile;

    String urlPut;
    String urlGet;

    public boolean isCollectBugreport() {
        return collectBugreport;
    }

    public void setCollectBugreport(boolean collectBugreport) {
        this.collectBugreport = collectBugreport;
    }

    public String getBugreportType() {
        return bugreportType;
    }

    public void setBugreportType(String bugreportType) {
        this.bugreportType = bugreportType;
    }

    public boolean isCollectLogFile() {
        return collectLogFile;
    }

    public void setCollectLogFile(boolean collectLogFile) {
        this.collectLogFile = collectLogFile;
    }

    public String getUrlPut() {
        return urlPut;
    }

    public void setUrlPut(String urlPut) {
        this.urlPut = urlPut;
    }

    public String getUrlGet() {
        return urlGet;
    }

    public void setUrlGet(String urlGet) {
        this.urlGet = urlGet;
    }


    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Integer getRetentionDays() {
        return retentionDays;
    }

    public void setRetentionDays(Integer retentionDays) {
        this.retentionDays = retentionDays;
    }

    /** The purpose (logs / bugreports / files) under which uploads from this command are grouped. */
    public String uploadPurpose() {
        if (collectBugreport) return PURPOSE_BUGREPORTS;
        if (collectLogFile) return PURPOSE_LOGS;
        return PURPOSE_FILES;
    }

    /** File extension for the uploaded object. */
    public String uploadExtension() {
        // The value has no leading dot, so callers add the separator themselves.
        return collectLogFile ? "log" : "zip";
    }

    /**
     * Clamps a requested retention window to the largest allowed value at or below it, or the smallest allowed
     * value if none is; the default if unset or not positive.
     */
    public static int clampRetentionDays(Integer requested) {
        // For example, 45 gives 30; 3 gives 7 because no allowed value is at or below it; 1000
        // gives 365; null or 0 gives 90.
        if (requested == null || requested <= 0) return RETENTION_DAYS_DEFAULT;
        int best = RETENTION_DAYS_ALLOWED[0];
        for (int d : RETENTION_DAYS_ALLOWED) {
            if (d <= requested) best = d;
        }
        return best;
    }

    /** Builds {@code uploads/r{days}/{purpose}} for the given retention window. */
    public static String buildUploadDir(int retentionDays, String purpose) {
        // Clamps the window again, so buildUploadDir(45, "logs") yields uploads/r30/logs, and any
        // int with one of the three purposes gives a directory that isUploadDir accepts.
        return UPLOADS_PREFIX + "r" + clampRetentionDays(retentionDays) + "/" + purpose;
    }

    /**
     * Builds the object key {@code uploads/r{retentionDays}/{purpose}/{deviceSN}/{fileName}}.
     */
    public static String buildUploadKey(int retentionDays, String purpose, String deviceSN, String fileName) {
        // Segments are joined without escaping, so a deviceSN or fileName that contains a slash
        // changes the segment count, and the key then fails isUploadKeyOf.
        return buildUploadDir(retentionDays, purpose) + "/" + deviceSN + "/" + fileName;
    }

    /**
     * Checks that an object key starts with the uploads prefix, has exactly five non-empty segments,
     * contains no {@code ..} and names the given device in its fourth segment.
     */
    public static boolean isUploadKeyOf(String key, String deviceSN) {
        if (key == null || deviceSN == null || deviceSN.isEmpty()) return false;
        if (key.length() > MAX_KEY_LENGTH) return false;
        if (!key.startsWith(UPLOADS_PREFIX)) return false;
        // Rejects any double dot anywhere in the key, including inside a file name such as a..b.
        if (key.contains("..")) return false;
        // String.split drops trailing empty strings, so uploads/r30/logs/SN/ yields four segments
        // and fails the count below.
        String[] sp = key.split("/");
        // uploads, r{d}, purpose, deviceSN, file
        if (sp.length != 5) return false;
        // Empty interior segments from doubled slashes survive the split and are rejected here;
        // beyond being non-empty, the retention and purpose segments are not checked.
        for (String s : sp) {
            if (s.isEmpty()) return false;
        }
        // The device match is exact and case-sensitive.
        return sp[3].equals(deviceSN);
    }

    @Override
    public String createDesc() {
        // A null bugreportType or path is printed as the text null.
        if (collectBugreport)
            return "Collect bugreport (" + bugreportType + ")";
        else if (collectLogFile)
            return "Collect log file";
        else
            return "Collect files " + path;
    }

    @Override
    public CommandData genMockData() {
        // No mock is offered for this command.
        return null;
    }

    @Override
    public PermissionsAC1 getPermission() {
        return PermissionsAC1.FILES;
    }
}
