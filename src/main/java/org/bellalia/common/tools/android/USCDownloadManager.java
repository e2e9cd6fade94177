package org.bellalia.common.tools.android;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads through the platform DownloadManager and remembers, per download id, the destination
 * and the caller's metadata object (in the "usc_downloads" prefs, as class name + JSON), so a
 * download finished while the app was not running can still be handled.
 * A destination ending in ".download" is renamed without that suffix once the download succeeds.
 * onDownloadComplete gets a HashMap {id: Long, status: Integer (DownloadManager.STATUS_*),
 * reason: Integer (HTTP status or DownloadManager.ERROR_*, 0 on success), data: metadata, path};
 * onDownloadUpdate gets {id: Long, total: Long (bytes so far), progress: Double (percent)} about
 * once a second per running download. Both are notified on a background thread.
 */
public class USCDownloadManager {
    static Logger log = LoggerFactory.getLogger(USCDownloadManager.class);

    private static final String PREFS_NAME = "usc_downloads";
    private static final String DOWNLOAD_SUFFIX = ".download";

    public UscCommonObservable onDownloadComplete = new UscCommonObservable();
    public UscCommonObservable onDownloadUpdate = new UscCommonObservable();

    private Context context;
    private DownloadManager downloadManager;
    private SharedPreferences prefs;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    private USCDownloadManager() {
    }

    public static USCDownloadManager get() {
        return Holder.INSTANCE;
    }

    public static class Holder {
        static final USCDownloadManager INSTANCE = new USCDownloadManager();
    }

    /**
     * Several managers share this one; only the first call registers the receiver and the
     * progress poll.
     */
    public synchronized void init(Context context) {
        if (this.context != null)
            return;
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The broadcast comes from the downloads provider, another app, so the receiver is exported.
        ContextTools.registerReceiver(this.context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (!prefs.contains(String.valueOf(id)))
                    return;
                executor.execute(() -> {
                    try {
                        onDownloadComplete.notifyObservers(getResult(id));
                    } catch (Exception e) {
                        log.error("", e);
                    }
                });
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextTools.RECEIVER_EXPORTED);
        executor.scheduleWithFixedDelay(this::reportProgress, 1, 1, TimeUnit.SECONDS);
    }

    public long enqueueDownload(String url, String title, String destinationPath, Object data, boolean deleteExisting) throws IOException {
        return enqueueDownload(url, title, destinationPath, data, deleteExisting,
                DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
    }

    /**
     * deleteExisting removes a file already at destinationPath first. allowedNetworkTypes takes
     * DownloadManager.Request.NETWORK_* flags.
     */
    public long enqueueDownload(String url, String title, String destinationPath, Object data, boolean deleteExisting,
                                int allowedNetworkTypes) throws IOException {
        File destination = new File(destinationPath);
        if (deleteExisting && destination.exists())
            destination.delete();
        destination.getParentFile().mkdirs();
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDestinationUri(Uri.fromFile(destination));
        request.setAllowedNetworkTypes(allowedNetworkTypes);
        long id = downloadManager.enqueue(request);

        HashMap<String, String> entry = new HashMap<>();
        entry.put("path", destinationPath);
        entry.put("class", data.getClass().getName());
        entry.put("data", JsonTools.get().ObjToString(data));
        prefs.edit().putString(String.valueOf(id), JsonTools.get().ObjToString(entry)).commit();
        log.debug("enqueued download " + id + ": " + url + " -> " + destinationPath);
        return id;
    }

    private HashMap getEntry(long id) throws IOException {
        String json = prefs.getString(String.valueOf(id), null);
        return json == null ? null : JsonTools.get().StrToObj(json, HashMap.class);
    }

    /**
     * The metadata object given to enqueueDownload, or null for an unknown id.
     */
    public Object getDownloadFRomPref(Long id) throws Exception {
        HashMap entry = getEntry(id);
        if (entry == null)
            return null;
        return JsonTools.get().StrToObj((String) entry.get("data"), Class.forName((String) entry.get("class")));
    }

    /**
     * The completion map of a download. A download the DownloadManager no longer knows counts
     * as failed with ERROR_UNKNOWN.
     */
    private HashMap<String, Object> getResult(long id) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        int status = DownloadManager.STATUS_FAILED;
        int reason = DownloadManager.ERROR_UNKNOWN;
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor.moveToFirst()) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            reason = status == DownloadManager.STATUS_SUCCESSFUL ? 0 : cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
        }
        cursor.close();
        String path = (String) getEntry(id).get("path");
        if (status == DownloadManager.STATUS_SUCCESSFUL && StringUtils.endsWith(path, DOWNLOAD_SUFFIX)) {
            File finalFile = new File(StringUtils.removeEnd(path, DOWNLOAD_SUFFIX));
            File downloaded = new File(path);
            if (downloaded.exists()) {
                finalFile.delete();
                if (!downloaded.renameTo(finalFile))
                    log.error("failed to rename " + path + " to " + finalFile);
            }
            path = finalFile.getAbsolutePath();
        }
        result.put("id", id);
        result.put("status", status);
        result.put("reason", reason);
        result.put("data", getDownloadFRomPref(id));
        result.put("path", path);
        return result;
    }

    private ArrayList<Long> getIdsWithStatus(int statusFlags) {
        ArrayList<Long> ids = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            long id = Long.parseLong(key);
            Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
            // A download missing from the DownloadManager counts as finished (failed).
            int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : DownloadManager.STATUS_FAILED;
            cursor.close();
            if ((status & statusFlags) != 0)
                ids.add(id);
        }
        return ids;
    }

    /**
     * Completion maps of every remembered download that has finished, successfully or not.
     */
    public ArrayList<HashMap> getFinishedDownloadsObjs() {
        ArrayList<HashMap> list = new ArrayList<>();
        for (long id : getIdsWithStatus(DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) {
            try {
                list.add(getResult(id));
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return list;
    }

    /**
     * {id: Long} of every remembered download still pending, running or paused.
     */
    public ArrayList<HashMap> getActiveDownloads() {
        ArrayList<HashMap> list = new ArrayList<>();
        for (long id : getIdsWithStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED)) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("id", id);
            list.add(map);
        }
        return list;
    }

    /**
     * Forgets the download and removes it from the DownloadManager, which also deletes a file
     * still at its original destination.
     */
    public void removeDownload(long id) {
        prefs.edit().remove(String.valueOf(id)).commit();
        downloadManager.remove(id);
    }

    private void reportProgress() {
        try {
            for (long id : getIdsWithStatus(DownloadManager.STATUS_RUNNING)) {
                Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
                if (cursor.moveToFirst()) {
                    long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("id", id);
                    map.put("total", soFar);
                    map.put("progress", total > 0 ? soFar * 100.0 / total : 0.0);
                    onDownloadUpdate.notifyObservers(map);
                }
                cursor.close();
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public String getErrorString(int reason) {
        switch (reason) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                return "download cannot be resumed";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                return "no external storage found";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                return "destination file already exists";
            case DownloadManager.ERROR_FILE_ERROR:
                return "storage error";
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                return "HTTP data error";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                return "insufficient storage space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                return "too many redirects";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                return "unhandled HTTP code";
            case DownloadManager.ERROR_UNKNOWN:
                return "unknown error";
            default:
                return "HTTP error " + reason;
        }
    }
}
