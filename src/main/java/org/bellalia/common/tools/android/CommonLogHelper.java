/*
 * Packages recent logcat output into an encrypted file, along with a device report and a dump of
 * preferences, and then returns it as text, uploads it, or attaches it to an email chooser.
 * generateLogFiles does the shared work. It fills a LogFilesMetaData holder with the output path,
 * a timestamp, the device report and the temp directory, and the three public entry points read
 * their inputs from that holder. Which logcat capture runs depends on the ProcessTools root, knox,
 * vendorsdk and system flags. encrypt and decrypt are inverse pipelines: joined text, then Base64,
 * then EncryptTools. getLogStr and uploadLogStr delete the temp directory in a finally block,
 * while _sendLogs leaves the files for the attachment it passes by path.
 */
package org.bellalia.common.tools.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.bellalia.commons.tools.R;
import com.bellalia.scmanager.SCManagerClient;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import radix.android.tools.UITools;

public class CommonLogHelper {
    /**
     * One logger shared by the singleton and the anonymous AsyncTask in sendLogs.
     */
    static Logger log = LoggerFactory.getLogger(CommonLogHelper.class);
    /**
     * Initialization-on-demand holder: INSTANCE is built the first time get() touches Holder, and
     * JVM class loading makes that creation happen once even across threads.
     */
    public static class Holder {
        static final CommonLogHelper INSTANCE = new CommonLogHelper();
    }
    public static CommonLogHelper get() {
        return Holder.INSTANCE;
    }
    /**
     * Private, so the instance in Holder is the only one.
     */
    private CommonLogHelper() {
    }

    /**
     * Builds one text blob from the input files and writes it encrypted to outFile. For each
     * non-empty path it appends the path, a blank line and the file's content, with no separator
     * between entries. For example, {"/t/a", ""} where a holds "x" yields "/t/a\n\nx". A file that
     * cannot be read is logged and skipped, so the output is still written from the remaining
     * files. Empty entries are skipped silently, which generateLogFiles relies on.
     */
    public static void encrypt(String[] inFiles, String outFile, String inKey) throws Exception {
        String content = "";
        for (String file : inFiles) {
            try {
                if (!file.isEmpty())
                    content += file + "\n\n" + FileUtils.readFileToString(new File(file));
            } catch (Exception e) {
                log.error("", e);
            }
        }
        // Bytes use the platform default charset; Base64.DEFAULT also inserts line breaks, and
        // decrypt undoes both steps in reverse order.
        byte[] base64 = Base64.encode(content.getBytes(), Base64.DEFAULT);
        byte[] enc = EncryptTools.encodeFile(EncryptTools.generateKey(inKey), base64);
        File file = new File(outFile);
        // FileOutputStream truncates any existing file at outFile.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        bos.write(enc);
        bos.flush();
        bos.close();
    }

    /**
     * Returns the encrypted file's bytes read as a default-charset string. tempDirFile is still
     * null only if generateLogFiles failed before assigning it, so the finally block deletes the
     * directory whenever it was created, even when reading fails.
     */
    public String getLogStr(Context context, String filesDir, String prodName) throws Exception {
        LogFilesMetaData logFilesMetaData = new LogFilesMetaData();
        try {
            generateLogFiles(context, filesDir, prodName, logFilesMetaData);
            return FileUtils.readFileToString(new File(logFilesMetaData.encFile));
        } finally {
            // clean the files
            if (logFilesMetaData.tempDirFile != null)
                ProcessTools.forceDelete(logFilesMetaData.tempDirFile);
        }
    }

    /**
     * Same generate-then-clean pattern as getLogStr, but the encrypted file goes to NetworkTools
     * for upload, and the temp directory is deleted afterwards whether or not the upload
     * succeeded.
     */
    public void uploadLogStr(Context context, String filesDir, String prodName, String url) throws Exception {
        LogFilesMetaData logFilesMetaData = new LogFilesMetaData();
        try {
            generateLogFiles(context, filesDir, prodName, logFilesMetaData);
            NetworkTools.get().uploadFile(logFilesMetaData.encFile, url);
        } finally {
            // clean the files
            if (logFilesMetaData.tempDirFile != null)
                ProcessTools.forceDelete(logFilesMetaData.tempDirFile);
        }
    }

    /**
     * Runs _sendLogs off the UI thread behind a progress dialog. AsyncTask requires execute to be
     * called from the UI thread, where onPreExecute and onPostExecute also run.
     */
    public void sendLogs(final Context context, final String filesDir, final String prodName) throws Exception {
        new AsyncTask<String, Integer, Object>() {
            ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(context, "", context.getText(R.string.sending_logs_));
            }

            @Override
            protected Object doInBackground(String... strings) {
                try {
                    // strings[0] is filesDir and strings[1] is prodName, in the order passed to
                    // execute below; an exception is returned as the result rather than thrown so
                    // the UI thread can report it.
                    _sendLogs(context, strings[0], strings[1]);
                    return true;
                } catch (Exception e) {
                    log.error("", e);
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                // The dialog is dismissed on both outcomes; only an Exception result shows an
                // error toast.
                progressDialog.dismiss();
                if (o instanceof Exception) {
                    Exception ee = (Exception) o;
                    UITools.AlertToastError(context, ee);
                }
            }
        }.execute(filesDir, prodName);
    }
    /**
     * Synchronous version used by sendLogs. Unlike the other entry points it deletes nothing,
     * because the chooser intent refers to the encrypted file by path.
     */
    public void _sendLogs(Context context, String filesDir, String prodName) throws Exception {
        LogFilesMetaData logFilesMetaData = new LogFilesMetaData();
        generateLogFiles(context, filesDir, prodName, logFilesMetaData);
        sendFile(context, logFilesMetaData.encFile, logFilesMetaData.currTimeMS, logFilesMetaData.DebugInformation);
    }


    /**
     * Fills logFilesMetaData and writes its encFile. With tempDirStr "/d/t" and currTimeMS
     * "12345", the output is "/d/t/logs/USCLOG_12345.dat", and the raw captures are named
     * "user_12345" or "a12345" in "/d/t". One timestamp serves every name, so the names from a
     * single call always match.
     */
    private void generateLogFiles(Context context, String tempDirStr, String prodName, LogFilesMetaData logFilesMetaData) throws IOException, InterruptedException, RemoteException, TimeoutException, Exception {
        String logFile;
        logFilesMetaData.DebugInformation = getDevicInfo(context, prodName, false);
        log.debug(logFilesMetaData.DebugInformation);
        try {
            // A failure dumping preferences is only logged and does not stop log collection.
            log.debug(getPrefs(context));
        } catch (Exception e) {
            log.error("", e);
        }
        logFilesMetaData.currTimeMS = Long.toString(System.currentTimeMillis());
        // tempDirFile is set before any capture so the callers' finally cleanup can remove the
        // directory even if a later step throws.
        logFilesMetaData.tempDirFile = new File(tempDirStr);
        logFilesMetaData.tempDirFile.mkdirs();
        
        String logDirStr = tempDirStr + "/logs";
        
        File logDir = new File(logDirStr);
        logDir.mkdirs();
         
		logFilesMetaData.encFile = logDir + "/" + "USCLOG_" + logFilesMetaData.currTimeMS+".dat";
        // Mode 711 lets other users traverse the directory but not list it.
        ProcessTools.chmod(context, tempDirStr, "711");
        // Without root, or under the knox or vendorsdk flags, logcat runs as the app user. Root
        // without the system flag runs logcat as root and then makes the file 644 so the app can
        // read it. With the system flag, an SCManagerClient capture and an app-user capture are
        // both encrypted together.
        if (!ProcessTools.root || ProcessTools.knox || ProcessTools.vendorsdk) {
            String outFile = String.format(Locale.US, "%s/user_%s", tempDirStr, logFilesMetaData.currTimeMS);
            // logcat -d dumps and exits, -t 4000 keeps the last 4000 lines, and -f writes to the
            // file.
            String cmdStr = String.format(Locale.US, "logcat -t 4000 -f %s -d", outFile);
            ProcessTools.runNoRootsync(cmdStr, "logcat");
            encrypt(new String[]{outFile}, logFilesMetaData.encFile, "CHANGEME");
        } else {
            if (!ProcessTools.system) {
                logFile = String.format(Locale.US, "%s/a%s", tempDirStr, logFilesMetaData.currTimeMS);
                ProcessTools.runAsRootSync(String.format(Locale.US, "logcat -t 4000 -f %s -d", logFile), "logcat");
                ProcessTools.chmodasRoot(context, logFile, "644", false);
                encrypt(new String[]{logFile}, logFilesMetaData.encFile, "CHANGEME");
            } else {
                // Left as "" when the path cannot be built, so encrypt skips it. If the path is
                // set but the capture failed, the read error is only logged inside encrypt.
                String slogFile = "";
                try {
                    slogFile = ProcessTools.getTempFolder(context) + "/slog.tmp";
                    String cmdStr = String.format(Locale.US, "logcat -t 4000 -f %s -d", slogFile);
                    SCManagerClient.get().runProcessSync(StringUtils.split(cmdStr)) ;
                    ProcessTools.chmodasRoot(context, slogFile, "644", false);
                } catch (Exception e) {
                    log.error("", e);
                }
                String outFile = String.format(Locale.US, "%s/user_%s", tempDirStr, logFilesMetaData.currTimeMS);
                ProcessTools.runNoRootsync(String.format(Locale.US, "logcat -t 4000 -f %s -d", outFile), "logcat");

                
                ProcessTools.chmod(context, tempDirStr, "711", true);
                // The trailing "" entry is skipped by encrypt's empty-path check.
                encrypt(new String[]{outFile, slogFile, ""}, logFilesMetaData.encFile, "CHANGEME");
                try {
                    // A failed cleanup of the temporary system capture is only logged.
                    ProcessTools.deleteFileNoRoot(context, slogFile);
                } catch (Exception e) {
                    log.error("", e);
                }
            }
        }
        ProcessTools.chmod(context, logFilesMetaData.encFile, "644");
    }

    public String getDevicInfo(Context context, String prodName, boolean includePrefs) {
        String retStr = "";
        String appVersionName = "0.0.0.0";
        String pid = "UNKNOWN_PID";
        String ip = "0.0.0.0";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("", e);
        }
        SharedPreferences pidPrefs = context.getSharedPreferences("activePIDPreferencesFile", Context.MODE_PRIVATE);
        pid = pidPrefs.getString("pid", "UNKNOWN_PID");
        try {
            ip = NetworkTools.getExternalIP();
        } catch (Exception e) {
            log.error("", e);
        }
        String privileges = ProcessTools.getDeviceAccessType();
        retStr += "Debug information:";
        retStr += "\nOS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        retStr += "\nOS API Level: " + Build.VERSION.SDK;
        retStr += "\nDevice: " + Build.DEVICE;
        retStr += "\nModel (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        retStr += "\nIP Address: " + ip;
        retStr += "\nVersion Name : " + appVersionName;
        retStr += "\nProduct Activation ID : " + pid;
        retStr += "\nProduct Name: " + prodName;
        retStr += "\nDevice Board: " + Build.BOARD;
        retStr += "\nDevice Manufacturer: " + Build.MANUFACTURER;
        retStr += "\nDevice CPU ABI: " + Build.CPU_ABI;
        retStr += "\nDevice CPU ABI2: " + Build.CPU_ABI2;
        retStr += "\nDevice Detected Abi: " + ProcessTools.getABI(context);
        retStr += "\nDevice TAGS: " + Build.TAGS;
        retStr += "\nDevice Build Type: " + Build.TYPE;
        retStr += "\nDevice Build ID: " + Build.DISPLAY;
        retStr += "\nDevice privliges: " + privileges;

        try {
            // retrieve screen diminsions
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int currentScreenWidth = displayMetrics.widthPixels;
            int currentScreenHeight = displayMetrics.heightPixels;
            retStr += "\nDevice width: " + currentScreenWidth;
            retStr += "\nDevice height: " + currentScreenHeight;
        } catch (Exception e) {
            log.error("", e);
        }
        if (includePrefs) {
            try {
                retStr += getPrefs(context);
            } catch (Exception e) {
                log.error("", e);
            }
        }
        return retStr;
    }

    /**
     * Lists the default preferences and then the "com.google.android.gcm" file, one line per
     * entry. Each key and value is left-justified to 40 columns with "=  " between them. A null
     * default-preference value prints as "null". The local String log shadows the static logger
     * here, and callers wrap this method in try because it can throw.
     */
    public String getPrefs(Context context) {
        String log = "";

        Map<String, ?> allEntries = PreferenceManager.getDefaultSharedPreferences(context).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object values = entry.getValue();
            if (values != null)
                values = values.toString();
            log += String.format(Locale.US, "%1$-40s=  %2$-40s", entry.getKey(), values) + "\n";
        }
        allEntries = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            log += String.format(Locale.US, "%1$-40s=  %2$-40s", entry.getKey(), entry.getValue().toString()) + "\n";
        }
        return log;
    }

    /**
     * Inverse of encrypt: decrypts with the key derived from the same string encrypt is called
     * with, Base64-decodes, and writes the text to the input path with "dec" appended.
     */
    private void decrypt(String file, String tempDir) throws Exception {
        byte[] dec = EncryptTools.decodeFile(EncryptTools.generateKey("CHANGEME"), FileUtils.readFileToByteArray(new File(file)));

        byte[] bytes = Base64.decode(dec, Base64.DEFAULT);

        String fileStr = new String(bytes);
        FileUtils.writeStringToFile(new File(file + "dec"), fileStr);
    }

    private void sendFile(Context context, String encFileName, String currTimeMS, String DebugInformation) {
        Uri uri = Uri.parse("file://" + encFileName);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/png");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        String to[] = {PreferenceManager.getDefaultSharedPreferences(context).getString("support_mail", "support@mail.example")};
        sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Usc Support logs #" + currTimeMS);
        sendIntent.putExtra(Intent.EXTRA_TEXT, DebugInformation + "\n\nPlease write a short explanation of the problem:\n\n\nPlease explain how to reproduce the problem:\n\n\n");
        context.startActivity(Intent.createChooser(sendIntent, context.getString(R.string.send_mail_)));
    }

    /**
     * Returns the current call stack as text by printing a fresh Throwable. The first line is
     * "java.lang.Throwable: ", and the frames start at getTrace itself.
     */
    public String getTrace() {
        StringWriter sw = new StringWriter();
        Throwable error = new Throwable("");
        error.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    /**
     * Mutable holder that generateLogFiles fills and the public entry points read; fields stay
     * null until their step in generateLogFiles runs.
     */
    class LogFilesMetaData {
        String encFile;
        String DebugInformation;
        String currTimeMS;
        File tempDirFile;

    }
}
