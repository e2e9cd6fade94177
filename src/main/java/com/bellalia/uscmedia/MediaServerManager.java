/*
 * Installs and runs the native screen and video streamer. init extracts the streamer, plugin and
 * touch-handler binaries from raw resources into the app data directory (and, on system builds
 * below API 24, into /data/system), sets up libradix_streamer.so symlinks, then stops any running
 * streamer. Start and startVideoStreamer read SharedPreferences on background threads and fill
 * placeholder tokens in a GStreamer pipeline template. executeServerCommandLine then launches the
 * streamer through /system/bin/sh with LD_LIBRARY_PATH and GST_DEBUG exported; in media projection
 * mode screen streams go to GstStreamer instead. The path fields that init sets are read by every
 * later call, so init must run first on the shared instance.
 */
package com.bellalia.uscmedia;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;

import com.bellalia.remotetouch.TouchServer;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.uscmedia.tools.GstStreamerHelper;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.LongScreenReader;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ScreenShotTools;
import org.bellalia.common.tools.android.ScreenTools;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

/**
 * singleton class for managing the media server: screen streamer, video
 * streamer and touch server
 */

public class MediaServerManager {

    /**
     * Current touch server; stratTouchServer replaces it, and the stop methods set it to null
     * after stopping it.
     */
    public TouchServer touchServer;
    /**
     * Absolute path of the streamer executable. It starts under the data dir, and
     * deploySystemStreamer and the native StartServer rewrite it to /data/system on system builds.
     */
    public String streamerFullPath;
    /**
     * Both plugin fields are assigned only when init runs with an empty streamer name; while the
     * name is empty, plugin deployment is skipped.
     */
    private String streamerpluginsFullPath;
    private String streamerpluginsName;
    /**
     * Working directory and library path root for the launch command: the data dir, or
     * /data/system once deploySystemStreamer has run.
     */
    public String streamerbasepath;
    private String streamerName;
    /**
     * ABI-specific obj/local directory that holds the libradix_streamer.so symlink; it comes first
     * in LD_LIBRARY_PATH.
     */
    private String streamerLibSymLinkDir;
    private String streamerLibSymLink;
    public String touchHandlerPath;
    public String touchHandlerName;
    private Context context;
    static Logger log = LoggerFactory.getLogger(MediaServerManager.class);
    /**
     * When true, deploySystemStreamer copies the system library again until the
     * is_libradix_streamer_done preference has been written.
     */
    public static boolean isUSC = false;
    /**
     * Orientation and size recorded by the native StartServer for the screen stream it last
     * launched.
     */
    public int captureOrientation;
    public int selectedHeight;
    public int selectedWidth;

    /**
     * Directory that holds the bundled libradix_streamer.so, as chosen by
     * initlibradixStreamersystemBaseDir.
     */
    String libradixStreamersystemBaseDir;

    /**
     * Returns the single shared instance from Holder; init must be called on it before any deploy,
     * start or stop method, because those read the context and paths that init sets.
     */
    public static MediaServerManager get() {
        return Holder.INSTANCE;
    }

    /* -------------------------------------ctor */

    private MediaServerManager() {

    }

    /**
     * Empty names make the other overload fall back to the default streamer, plugins and touch
     * handler binaries.
     */
    public synchronized void init(Context appContext) throws Exception {
        init(appContext, "", "");

    }

    public void init(Context appContext, String streamer, String touchHandler)
            throws Exception {
        this.context = appContext;
        this.streamerName = streamer;
        this.touchHandlerName = touchHandler;

        // Initial base; the system deploy step may replace it with /data/system.
        streamerbasepath = appContext.getApplicationInfo().dataDir;
        // Resolved before any deploy step, because both symlink methods point into this directory.
        initlibradixStreamersystemBaseDir(appContext);

        // On Knox, each revocation notice rewrites the streamer binary; errors are logged, so the
        // notifier never receives an exception.
        if (ProcessTools.knox) {
            KnoxManager.get().knoxRevokedObservable.addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    try {
                        deployStreamer();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
        }

        // Defaults apply only when no streamer name is given; a custom name leaves
        // streamerpluginsName unassigned on this call.
        if (StringUtils.isEmpty(streamer)) {
            streamerpluginsName = "streamerplugins";
            streamer = "streamer";
            this.streamerName = streamer;
        }

        if (StringUtils.isEmpty(touchHandler)) {
            touchHandler = "touchhandler";
        }

        streamerFullPath = appContext.getApplicationInfo().dataDir + "/"
                + streamer;
        streamerpluginsFullPath = appContext.getApplicationInfo().dataDir + "/"
                + streamerpluginsName;

        // Shares the streamer path and name through ScreenShotTools' static fields.
        ScreenShotTools.streamerFullPath = streamerFullPath;
        ScreenShotTools.streamerName = streamer;

        touchHandlerPath = appContext.getApplicationInfo().dataDir + "/"
                + touchHandler;

        // isUpdating stores the new version as a side effect, so it is read once here and reused
        // for every deploy step; a second call would return false.
        boolean isUpdating = isUpdating(appContext);
        String abi = ProcessTools.getABI(context);
        // Any ABI other than x86 uses the armeabi-v7a directory; for example arm64-v8a gives
        // dataDir/obj/local/armeabi-v7a.
        String abidir = abi.equalsIgnoreCase("x86") ? "/obj/local/x86"
                : "/obj/local/armeabi-v7a";
        streamerLibSymLinkDir = appContext.getApplicationInfo().dataDir
                + abidir;

        streamerLibSymLink = streamerLibSymLinkDir + "/libradix_streamer.so";

        // After an app upgrade a binary is rewritten even if present; otherwise it is written only
        // when missing.
        if (isUpdating || !ProcessTools.exists(streamerFullPath))
            deployStreamer();

        if (StringUtils.isNotEmpty(streamerpluginsName)) {
            if (isUpdating || !ProcessTools.exists(streamerpluginsFullPath))
                deployStreamerplugins();
            // Runs on every init that has plugins; the method does nothing when the link already
            // exists.
            deployRootStreamerLibSymLink();

        }

        if (isUpdating || !ProcessTools.exists(touchHandlerPath))
            deployTouchHandler();

        // The directory must exist before deployStreamerLibSymLink creates the link inside it; obj
        // is made 777 recursively so the streamer process can reach it.
        if (!ProcessTools.exists(streamerLibSymLinkDir)) {
            ProcessTools.createDir(context, streamerLibSymLinkDir);
            // chmod 777 on obj
            ProcessTools.chmod(context,
                    appContext.getApplicationInfo().dataDir + "/obj", "777",
                    true);

        }

        if (!ProcessTools.exists(streamerLibSymLink))
            deployStreamerLibSymLink();

        // System builds at API 24 or above always use media projection (see isUseMediaProjection),
        // so the /data/system copy is only made below 24.
        if (ProcessTools.system && android.os.Build.VERSION.SDK_INT < 24)
            deploySystemStreamer(isUpdating, appContext);

        // Stops any streamer left from an earlier run; failures are logged and do not fail init.
        try {
            stopServer();
        } catch (Exception e) {
            log.error("", e);

        }

    }

    /**
     * Finds the directory holding the bundled library. For an APK under /system/app (matched in
     * any case) it checks lib/arm, then lib/x86 beside the APK, then falls back to /system/lib;
     * any other install uses dataDir/lib. Example: /system/app/Foo/Foo.apk with lib/arm present
     * gives /system/app/Foo/lib/arm.
     */
    private void initlibradixStreamersystemBaseDir(Context appContext)
            throws IOException, InterruptedException {
        String srcDir = appContext.getPackageResourcePath();
        if (srcDir.toLowerCase().startsWith("/system/app")) {
            String my_folder = FilenameUtils.getFullPathNoEndSeparator(srcDir);
            boolean fileExists = ProcessTools.exists(my_folder
                    + "/lib/arm/libradix_streamer.so");
            if (fileExists) {
                this.libradixStreamersystemBaseDir = my_folder + "/lib/arm";
            } else {
                fileExists = ProcessTools.exists(my_folder
                        + "/lib/x86/libradix_streamer.so");
                if (fileExists) {
                    this.libradixStreamersystemBaseDir = my_folder + "/lib/x86";
                } else {
                    this.libradixStreamersystemBaseDir = "/system/lib";
                }
            }

        } else {
            this.libradixStreamersystemBaseDir = appContext
                    .getApplicationInfo().dataDir + "/lib";
        }

        log.debug("streamer lib base: " + this.libradixStreamersystemBaseDir);
    }

    /**
     * Mirrors the data-dir layout under /data/system using root copies and chmods, then points the
     * path fields at the copies so later launches use them. Each file is copied on upgrade or when
     * missing; otherwise only its mode is restored, and only if exec permission is gone.
     */
    private void deploySystemStreamer(boolean mIsUpdating, Context appContext)
            throws Exception {

        // Set first, because the replacements below map the dataDir prefix onto this base.
        streamerbasepath = "/data/system";

        // Example: dataDir/streamer becomes /data/system/streamer, and dataDir/obj/local/x86
        // becomes /data/system/obj/local/x86.
        String streamerPath = StringUtils.replace(streamerFullPath,
                appContext.getApplicationInfo().dataDir, streamerbasepath);
        String streamerLibDir = StringUtils.replace(streamerLibSymLinkDir,
                appContext.getApplicationInfo().dataDir, streamerbasepath);
        String streamerLibPath = StringUtils.replace(streamerLibSymLink,
                appContext.getApplicationInfo().dataDir, streamerbasepath);

        if (mIsUpdating || !ProcessTools.exists(streamerPath)) {
            ProcessTools.copyFromAppDataToSystemData(appContext,
                    streamerFullPath, streamerPath);
            ProcessTools.chmodasRoot(appContext, streamerPath, "755", false);
        } else {
            if (!ProcessTools.hasExecPermissions(streamerPath))
                ProcessTools.chmodasRoot(appContext, streamerPath, "755", false);
        }
        // A newly created library directory gets obj chmodded 777 recursively, as does an existing
        // directory that lacks exec permission.
        if (!ProcessTools.exists(streamerLibDir)) {
            ProcessTools.createDirSystem(context, streamerLibDir);
            ProcessTools.chmodasRoot(context, streamerbasepath + "/obj", "777",
                    true);
        } else if (!ProcessTools.hasExecPermissions(streamerLibDir))
            ProcessTools.chmodasRoot(appContext, streamerbasepath + "/obj",
                    "777", true);
        boolean usc_done = false;

        // For USC the library is recopied until the flag has been stored once; other builds count
        // as done and copy only when the file is missing.
        if (isUSC) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(appContext);
            usc_done = pref.getBoolean("is_libradix_streamer_done", false);
            if (!usc_done) {
                log.debug("usc not done, replacing lib");
            }

        } else {
            usc_done = true;
        }

        // there's no need to redeploy the lib if not needed
        if (!ProcessTools.exists(streamerLibPath) || (!usc_done)) {
            log.debug("deploying system lib symlink to :" + streamerLibPath);
            ProcessTools.copyFromAppDataToSystemData(appContext,
                    this.libradixStreamersystemBaseDir
                            + "/libradix_streamer.so", streamerLibPath);

            ProcessTools.chmodasRoot(appContext, streamerLibPath, "777", false);
        } else {
            if (!ProcessTools.hasExecPermissions(streamerLibPath))
                ProcessTools.chmodasRoot(appContext, streamerLibPath, "777",
                        false);
        }

        // Reached only if every copy above returned normally, so a throwing copy leaves the flag
        // unset and the next run copies again.
        if (isUSC) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(appContext);

            pref.edit().putBoolean("is_libradix_streamer_done", true).commit();
        }

        // Stays empty when no plugins are configured, and that empty string is then stored in
        // streamerpluginsFullPath.
        String streamerPluginsPath = "";
        if (StringUtils.isNotEmpty(streamerpluginsName)) {
            // The plugins file is placed inside the system library directory, not next to the
            // streamer binary.
            streamerPluginsPath = streamerLibDir + "/" + streamerpluginsName;

            if (mIsUpdating || !ProcessTools.exists(streamerPluginsPath)) {
                ProcessTools.copyFromAppDataToSystemData(appContext,
                        streamerpluginsFullPath, streamerPluginsPath);
                ProcessTools.chmodasRoot(appContext, streamerPluginsPath,
                        "777", false);
            } else {
                if (!ProcessTools.hasExecPermissions(streamerPluginsPath))
                    ProcessTools.chmodasRoot(appContext, streamerPluginsPath,
                            "777", false);

            }

        }

        // Reassigned only after all copies succeed; StartServer and _stopServer then use these
        // /data/system paths.
        streamerFullPath = streamerPath;
        streamerpluginsFullPath = streamerPluginsPath;
        this.streamerLibSymLinkDir = streamerLibDir;
        this.streamerLibSymLink = streamerLibPath;
    }

    /**
     * Returns true on first run (no stored version) or when the installed versionCode is higher
     * than the stored one, and saves the new code in that case. Example: stored 41 and installed
     * 42 gives true and stores 42; a downgrade to 40 gives false and keeps 41.
     */
    private boolean isUpdating(Context appContext)
            throws PackageManager.NameNotFoundException {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        int old_version = pref.getInt("version", 0);
        int new_version = appContext.getPackageManager().getPackageInfo(
                appContext.getPackageName(), 0).versionCode;
        if (old_version == 0 || new_version > old_version) {
            pref.edit().putInt("version", new_version).commit();
            return true;
        }
        return false;
    }

    /**
     * Stops only the touch server and leaves the streamer running; errors are logged, and the
     * field is cleared only when stopServer returns normally.
     */
    public void stopTouchServer() {
        try {
            if (touchServer != null) {
                touchServer.stopServer(context);
                touchServer = null;
            }
        } catch (Exception e) {
            log.error("", e);
        }

    }

    /**
     * Uses the same mode test as the start paths, so the stop matches the kind of streamer that
     * was started.
     */
    public void stopServer() {
        if (isUseMediaProjection(context))
            GstStreamer.get().close();
        else
            _stopServer();
    }

    /**
     * Stops the native streamer. On Knox it first stops the bitmap reader and waits for it. It
     * then sends signal 1 to the streamer by path, polls by process name, and kills the process if
     * it is still alive. The touch server is stopped last in its own try, so a streamer failure
     * does not leave it running.
     */
    public void _stopServer() {
        try {

            if (ProcessTools.knox) {
                try {
                    try {
                        LongScreenReader.get().doStop(context);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                    Intent filterIntent = new Intent("stop_bitmap_reader");
                    // The second argument is a receiver permission: only receivers that hold
                    // INTERNET get this broadcast.
                    context.sendBroadcast(filterIntent,
                            Manifest.permission.INTERNET);
                    // Polls at most three times, 100 ms apart (about 300 ms), then carries on
                    // whether or not the reader has exited.
                    int timeout = 0;
                    boolean isRunning = false;
                    do {
                        isRunning = ProcessTools.isRunning(context,
                                LongScreenReader.get().streamer_bmp_name);
                        if (isRunning) {
                            Thread.sleep(100);
                            timeout++;
                        } else {
                            break;
                        }

                    } while (timeout < 3);

                } catch (IOException e) {
                    log.error("", e);
                }
            }

            // Sent once with each value of the boolean flag, so both signalProcess variants are
            // tried.
            ProcessTools.signalProcess(streamerFullPath, 1, true, context);
            ProcessTools.signalProcess(streamerFullPath, 1, false, context);

            // lets try to stop the streamer
            int timeout = 0;
            boolean isRunning = false;
            // Same 300 ms grace period as above, this time checking the streamer by its short
            // name.
            do {
                isRunning = ProcessTools.isRunning(context, streamerName);
                if (isRunning) {
                    Thread.sleep(100);
                    timeout++;
                } else {
                    break;
                }

            } while (timeout < 3);

            // Last resort after the grace period: kills the process with both flag values,
            // matching the signal step.
            if (ProcessTools.isRunning(context, streamerName)) {
                ProcessTools.killProcess(streamerName, true, context);
                ProcessTools.killProcess(streamerName, false, context);
            }
        } catch (Exception e) {
            log.error("", e);

        }
        // stop the touch as well
        try {
            if (touchServer != null) {
                touchServer.stopServer(context);
                touchServer = null;
            }
        } catch (Exception e) {
            log.error("", e);

        }

    }

    /**
     * Reads two 32-bit little-endian integers, width then height, into ret[0] and ret[1].
     * readFully blocks until all four bytes of each arrive. Both slots are written only after both
     * reads succeed, so on end of stream or an error ret keeps its old values. Example: bytes 38
     * 04 00 00 give 1080.
     */
    class SizeReader extends Thread {
        private final InputStream inputStream;
        private final int[] ret;

        public SizeReader(InputStream inputStream, int[] ret) {
            this.inputStream = inputStream;
            this.ret = ret;
        }

        @Override
        public void run() {
            super.run();
            DataInputStream in = new DataInputStream(inputStream);
            byte[] buffer = new byte[4];
            try {
                in.readFully(buffer);
                int w = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
                in.readFully(buffer);
                int h = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                        .getInt();
                ret[0] = w;
                ret[1] = h;

            } catch (Exception e) {
                log.error("", e);

            }
        }

    }

    /**
     * Links the obj symlink to libradix_streamer.so. It prefers dataDir/lib and switches to the
     * base-dir copy only when the first is missing and the second exists; if neither exists, the
     * link still targets dataDir/lib.
     */
    private void deployStreamerLibSymLink() throws IOException,
            InterruptedException {

        log.debug("deploying lib symlink to :" + streamerLibSymLink);
        // find the lib streamer
        String libSymLinkTarget = context.getApplicationInfo().dataDir
                + "/lib/libradix_streamer.so";
        // fall back to the base dir lib when the app lib is missing, then
        // create a symlink so libradix streamer will be found
        boolean isRadixStreamerExists = ProcessTools.exists(libSymLinkTarget);
        if (!isRadixStreamerExists
                && ProcessTools.exists(this.libradixStreamersystemBaseDir
                        + "/libradix_streamer.so"))
            libSymLinkTarget = this.libradixStreamersystemBaseDir
                    + "/libradix_streamer.so";
        ProcessTools.createSymLink(context, streamerLibSymLink, libSymLinkTarget);
        ProcessTools.chmod(context, streamerLibSymLink, "777");

    }

    /**
     * Picks the raw resource by ABI and API level and writes it to streamerpluginsFullPath. For
     * example, ARM at API 24 or above uses streamerplugins_arm_24, and x86 below 24 uses
     * streamerplugins_x86. A missing name makes getIdentifier return 0, and deployRsource then
     * logs the failure instead of throwing.
     */
    public void deployStreamerplugins() throws Exception {

        String abi = ProcessTools.getABI(context);
        if (abi.equalsIgnoreCase("x86")) {
            String streamer_name = "streamerplugins_x86";
            if (android.os.Build.VERSION.SDK_INT >= 24)
                streamer_name = streamer_name + "_24";
            int id = context.getResources().getIdentifier(streamer_name, "raw",
                    context.getPackageName());
            deployRsource(streamerpluginsFullPath, id);

        } else {
            String streamer_name = "streamerplugins_arm";
            if (android.os.Build.VERSION.SDK_INT >= 24)
                streamer_name = streamer_name + "_24";
            int id = context.getResources().getIdentifier(streamer_name, "raw",
                    context.getPackageName());
            deployRsource(streamerpluginsFullPath, id);
        }

    }

    /**
     * Creates dataDir/libradix_streamer.so pointing at the base-dir library, but only when that
     * name does not exist yet; an existing file or link is left as it is.
     */
    private void deployRootStreamerLibSymLink() throws IOException,
            InterruptedException {
        // try to deploy . if already there, do nothing

        String symlink = context.getApplicationInfo().dataDir
                + "/libradix_streamer.so";
        boolean exists = ProcessTools.exists(symlink);

        if (!exists) {
            String realtarget = this.libradixStreamersystemBaseDir
                    + "/libradix_streamer.so";
            ProcessTools.createSymLink(context, symlink, realtarget);
            ProcessTools.chmod(context, symlink, "777");

        }

    }

    /**
     * Copies raw resource id to targetfilePath and sets mode 777. Every failure is caught and
     * logged, so callers never see an exception, and the target may be left partial or absent.
     */
    public void deployRsource(String targetfilePath, int id) throws Exception {

        try {
            InputStream screenInputStream = context.getResources()
                    .openRawResource(id);

            FileOutputStream fOutputStream = new FileOutputStream(targetfilePath);
            IOUtils.copy(screenInputStream, fOutputStream);
            fOutputStream.close();
            screenInputStream.close();

            // deployed. now lets chmod when can create steamer
            ProcessTools.chmod(context, targetfilePath, "777");

        } catch (Exception e) {
            log.error("", e);

        }

    }

    /**
     * Selects the screencapture resource by ABI and the Knox flag, copies it over streamerFullPath
     * and sets mode 755. Unlike deployRsource, errors propagate to the caller.
     */
    public void deployStreamer() throws Exception {
        log.debug("deploying streamer to :" + streamerFullPath);
        int id = 0;
        String abi = ProcessTools.getABI(context);
        if (abi.equalsIgnoreCase("x86")) {
            if (ProcessTools.knox)
                id = context.getResources().getIdentifier("screencapture_knox_x86",
                        "raw", context.getPackageName());
            else {
                id = context.getResources().getIdentifier("screencapture_x86_21",
                        "raw", context.getPackageName());
            }
        } else {
            if (ProcessTools.knox)
                id = context.getResources().getIdentifier("screencapture_knox_arm",
                        "raw", context.getPackageName());
            else
                id = context.getResources().getIdentifier("screencapture_21",
                        "raw", context.getPackageName());
        }

        InputStream screenInputStream = context.getResources().openRawResource(
                id);

        FileOutputStream fOutputStream = null;
        try {
            // The finally block closes both streams even when opening or copying fails; after the
            // explicit close, closeQuietly has no further effect.
            fOutputStream = new FileOutputStream(streamerFullPath);
            IOUtils.copy(screenInputStream, fOutputStream);
            fOutputStream.close();
        } finally {
            IOUtils.closeQuietly(fOutputStream);
            screenInputStream.close();
        }
        // deployed. now lets chmod when can create steamer
        ProcessTools.chmod(context, streamerFullPath, "755");

    }

    /**
     * Copies touchhandler, or touchhandler_x86 on x86, from raw resources to touchHandlerPath and
     * sets mode 755; exceptions propagate to the caller.
     */
    public void deployTouchHandler() throws Exception {
        log.debug("deploying streamer to :" + streamerFullPath);

        InputStream screenInputStream = null;
        int id = 0;
        String abi = ProcessTools.getABI(context);
        if (abi.equalsIgnoreCase("x86")) {
            id = context.getResources().getIdentifier("touchhandler_x86", "raw",
                    context.getPackageName());
            screenInputStream = context.getResources().openRawResource(id);
        } else {
            id = context.getResources().getIdentifier("touchhandler", "raw",
                    context.getPackageName());
            screenInputStream = context.getResources().openRawResource(id);
        }

        FileOutputStream fOutputStream = new FileOutputStream(
                touchHandlerPath);
        IOUtils.copy(screenInputStream, fOutputStream);
        fOutputStream.close();
        screenInputStream.close();

        // deployed. now lets chmod when can create steamer
        ProcessTools.chmod(context, touchHandlerPath, "755");

    }

    /**
     * @return x for width y for hieght
     */

    public Point getRealSize() throws Exception {

        // The OEM flag selects how ScreenTools measures the display; it defaults to false.
        boolean use_DisplayManager_resolution = OEMHelper.get().getBool("use_DisplayManager_resolution", false);

        return ScreenTools.getRealSizeEx(context, use_DisplayManager_resolution);

    }

    /**
     * Builds the screen pipeline from preferences on a daemon thread and then calls StartServer,
     * so this method returns before anything starts; any failure is only logged. total_clients
     * splits the bitrate among viewers.
     */
    public void Start(final Context appContext, int total_clients)
            throws Exception {
        // get prefrences
        // create the command line

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(appContext);
                    pref.getString("screen_broadcast_quality", "QUALITY_MEDIUM");
                    String screen_broadcast_scale = pref.getString(
                            "screen_broadcast_scale", "SCALE_75");
                    // An unrecognised value keeps 50, even though the preference itself defaults
                    // to SCALE_75.
                    float scale = 50.0F;
                    if (screen_broadcast_scale.equalsIgnoreCase("SCALE_25")) {
                        scale = 25.0F;
                    } else if (screen_broadcast_scale
                            .equalsIgnoreCase("SCALE_50")) {
                        scale = 50.0F;
                    } else if (screen_broadcast_scale
                            .equalsIgnoreCase("SCALE_75")) {
                        scale = 75.0F;
                    } else if (screen_broadcast_scale
                            .equalsIgnoreCase("SCALE_100")) {
                        scale = 100.0F;
                    }

                    int encodingspeed = pref.getInt(
                            "preference_rtp_encoding_speed", 1);
                    // getSpeed maps 0 to None and 1 to 9 to x264 presets; the default 1 gives
                    // speed-preset=ultrafast.
                    String encoding_speed = getSpeed(encodingspeed);
                    String speed = "speed-preset=" + encoding_speed;

                    // set tune preset
                    int encodingtune = pref.getInt(
                            "preference_rtp_encoding_tune", 3);

                    // Tune 0, or an unknown value, yields an empty string, so no tune= option is
                    // written; the default 3 gives tune=zerolatency.
                    String encoding_tune = getTune(encodingtune);
                    if (!encoding_tune.isEmpty())
                        encoding_tune = "tune=" + encoding_tune;

                    int app_src_max_bytes = pref.getInt("app_src_max_bytes",
                            200000);

                    // set bitrate
                    int bitrate = pref.getInt("preference_screen_bitrate", 2000);
                    // The preference is in units of 1024, so the default 2000 becomes 2048000.
                    bitrate = bitrate * 1024;

                    // set max framerate
                    int max_framerate = pref.getInt(
                            "preference_emerald_maxframerate", 15);
                    int syncrate = pref.getInt("sync_rate", 100);
                    int frame_queue_rate = pref.getInt("frame_queue_rate", 1);

                    String screenbroadcastencoding = pref.getString(
                            "screenbroadcastencoding", "sw");
                    boolean verbose = pref.getBoolean("streamer_verbose", false);
                    int gst_debug_level = pref.getInt("media_debug_level", 3);

                    // Example: 2048000 with 2 clients gives 1024000; with 0 clients the division
                    // is skipped.
                    if (total_clients > 0) {
                        bitrate = bitrate / total_clients;
                    }

                    int client_max_bitrate = pref.getInt("max_single_client",
                            1572864);
                    boolean limitbitrate = pref.getBoolean("limit_bitrate",
                            true);

                    // With limit_bitrate on, a stream is capped at max_single_client (default
                    // 1572864); for example, a single client at 2048000 drops to 1572864.
                    if (bitrate >= client_max_bitrate) {
                        if (limitbitrate)
                            bitrate = client_max_bitrate;
                    }

                    // Frame rates of 20 or more are clamped by bitrate: 1048576 or more allows 20,
                    // and anything less gives 15. Example: 25 fps at 1024000 becomes 15; rates
                    // below 20 are kept as they are.
                    if (max_framerate >= 20) {
                        if (bitrate >= 1024 * 1024)// 1MB
                            max_framerate = 20;
                        else
                            max_framerate = 15;
                    }

                    ArrayList<String> additional_args = new ArrayList<String>();
                    // (TUNE), (SPEED), (KEYINTMAX) and (BITRATE) are filled in later, in this
                    // method or in StartServer.
                    String encoder_str = "x264enc (TUNE) (SPEED)  qp-max=51 (KEYINTMAX)  bitrate=(BITRATE) ! video/x-h264,profile=baseline";
                    if (pref.getBoolean("usc_encoder_proxy", false)) {
                        encoder_str = "proxyh264enc bitrate=(BITRATE) proxy="
                                + streamerpluginsFullPath;
                    }

                    // A non-empty encoder preference replaces both the x264 string and the proxy
                    // encoder string.
                    String encoder = pref.getString("encoder", "");

                    if (StringUtils.isNotEmpty(encoder)) {
                        encoder_str = encoder;
                    }
                    String pipeline = "";
                    // order for both good quality + low cpu usage:
                    // 1. sw
                    // 2. hw with < 0.5mb
                    // 3. hw with > 0.5 high bitrate for stable performance
                    boolean forcehw = false;
                    boolean max_bitrate = false;

                    if (screenbroadcastencoding.equalsIgnoreCase("sw")) {
                        forcehw = false;

                        String rtp_pay = pref.getString("rtp_pay", "");

                        // Tokens here are (APP_SRC_MAX_BYTES), (WIDTH), (HEIGHT), (VIDEOFLIP_STR),
                        // (MANUAL_SCALE), (ENCODER) and (RTP_PAY); appsrc receives raw RGBA frames
                        // with no fixed framerate.
                        String default_pipeline = "appsrc block=true max-bytes=(APP_SRC_MAX_BYTES) name=theappsrc do-timestamp=TRUE  format=TIME  is-live=TRUE  caps=video/x-raw,format=RGBA,width=(WIDTH),height=(HEIGHT),framerate=0/1   (VIDEOFLIP_STR) ! videoconvert ! videoscale ! (MANUAL_SCALE) queue"
                                + "   !  (ENCODER)  ! (RTP_PAY) name=pay0 pt=96";
                        if (StringUtils.isNotEmpty(rtp_pay))
                            default_pipeline = StringUtils.replace(
                                    default_pipeline, "(RTP_PAY)", rtp_pay);
                        else
                            default_pipeline = StringUtils.replace(
                                    default_pipeline, "(RTP_PAY)",
                                    "rtph264pay");

                        // In media projection mode the flip element is always inserted with the
                        // literal {FLIP_METHOD} token, which this class never replaces.
                        if (MediaServerManager
                                .isUseMediaProjection(MediaServerManager.this.context)) {
                            default_pipeline = StringUtils
                                    .replace(
                                            default_pipeline,
                                            "(VIDEOFLIP_STR)",
                                            "! videoflip name=thevideoflip method={FLIP_METHOD} ");
                        } else {

                            // Otherwise the flip follows the preference; an unrecognised value
                            // leaves (VIDEOFLIP_STR) in the string.
                            String rotate_str = pref
                                    .getString("force_screen_broadcast_rotation",
                                            "rotate_0");

                            if (rotate_str.equalsIgnoreCase("rotate_0")) {
                                default_pipeline = StringUtils.replace(
                                        default_pipeline, "(VIDEOFLIP_STR)", "");
                            } else if (rotate_str.equalsIgnoreCase("rotate_90")) {
                                default_pipeline = StringUtils
                                        .replace(
                                                default_pipeline,
                                                "(VIDEOFLIP_STR)",
                                                "! videoflip name=thevideoflip method=clockwise ");

                            } else if (rotate_str
                                    .equalsIgnoreCase("rotate_180")) {
                                default_pipeline = StringUtils
                                        .replace(
                                                default_pipeline,
                                                "(VIDEOFLIP_STR)",
                                                "! videoflip name=thevideoflip method=rotate-180 ");

                            } else if (rotate_str
                                    .equalsIgnoreCase("rotate_270")) {
                                default_pipeline = StringUtils
                                        .replace(
                                                default_pipeline,
                                                "(VIDEOFLIP_STR)",
                                                "! videoflip name=thevideoflip method=counterclockwise ");

                            }

                        }
                        String pipelineStr = pref.getString(
                                "screen_broadcast_pipeline",
                                "appsrc block=true max-bytes=(APP_SRC_MAX_BYTES) name=theappsrc do-timestamp=TRUE  format=TIME  is-live=TRUE  caps=video/x-raw,format=RGBA,width=(WIDTH),height=(HEIGHT),framerate=0/1   ! videoflip name=thevideoflip method={FLIP_METHOD}   ! videoconvert ! videoscale method=lanczos ! (MANUAL_SCALE) queue   !  vp8enc target-bitrate=(BITRATE)  ! rtpgstpay name=pay0 pt=96");
                        // The stored pipeline is used only when the key exists and is non-empty;
                        // otherwise default_pipeline is used.
                        if (!pref.contains("screen_broadcast_pipeline")
                                || !StringUtils.isNotEmpty(pipelineStr)) {
                            pipelineStr = default_pipeline;

                        }
                        // (ENCODER) is replaced only in this branch; the hardware pipelines below
                        // have their encoder written inline.
                        pipelineStr = pipelineStr
                                .replace("(ENCODER)", encoder_str);

                        pipeline = pipelineStr;
                        // add software encoder
                        additional_args.add("--use-sw-encoder true");
                        additional_args.add("--use-hw-encoder false");

                    } else {
                        // 524288 is half of 1048576. At or below it, hardware H.264 output is
                        // decoded and re-encoded with x264 at the target bitrate, and max_bitrate
                        // makes StartServer later replace the bitrate passed to the streamer.
                        if (bitrate <= 524288) {
                            forcehw = true;
                            max_bitrate = true;
                            pipeline = "appsrc caps='video/x-h264,format=byte-stream' block=true  name=theappsrc ! h264parse ! avdec_h264 ! x264enc (TUNE) (SPEED)  qp-max=51 bitrate=(BITRATE)  ! video/x-h264,profile=baseline "
                                    + "  ! rtph264pay name=pay0 pt=96 ";
                            additional_args.add("--use-sw-encoder true");
                            additional_args.add("--use-hw-encoder true");

                        } else {
                            forcehw = true;
                            max_bitrate = false;

                            // Above 524288 the hardware stream is only parsed and payloaded, and
                            // bitrate becomes a per-frame figure: 1024000 at 15 fps gives 68266,
                            // and on the grouper device that is multiplied by 30 to 2047980.
                            int new_max = bitrate / max_framerate;
                            if (Build.DEVICE.equalsIgnoreCase("grouper"))
                                new_max = new_max * 30;

                            bitrate = new_max;
                            pipeline = "appsrc block=true max-bytes=100000 caps=video/x-h264,format=byte-stream name=theappsrc ! h264parse ! "
                                    + "rtph264pay name=pay0 pt=96";
                            additional_args.add("--use-sw-encoder false");
                            additional_args.add("--use-hw-encoder true");

                        }
                    }
                    // Only a positive value adds key-int-max; 0 removes the (KEYINTMAX) token.
                    int keyintmax = pref.getInt(
                            "preference_screen_keyintmax", 0);
                    String keyintmaxstr = "";
                    if (keyintmax > 0)

                        keyintmaxstr = " key-int-max=" + keyintmax + " ";

                    // These replacements run after a pipeline has been chosen, so tokens missing
                    // from that pipeline are simply ignored.
                    pipeline = pipeline.replace("(KEYINTMAX)", keyintmaxstr);

                    pipeline = pipeline.replace("(TUNE)", encoding_tune);
                    pipeline = pipeline.replace("(SPEED)", speed);
                    pipeline = pipeline.replace("(APP_SRC_MAX_BYTES)",
                            Integer.toString(app_src_max_bytes));
                    // scale / 100 turns the percentage into a factor, for example 75 into 0.75,
                    // which StartServer receives as quality.
                    StartServer(pipeline, syncrate, bitrate, frame_queue_rate,
                            max_framerate, scale / 100, verbose, forcehw,
                            total_clients, gst_debug_level, additional_args,
                            max_bitrate, appContext);

                } catch (Exception e) {
                    log.error("", e);

                }
            }
        });
        // A daemon thread, so it does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Works out the output size from the display size and the scale, fills the size and bitrate
     * tokens, then starts either the media projection streamer or the native one. When
     * islimitBitrate is set, the bitrate given to the native streamer becomes 2000000 /
     * max_frames.
     */
    public void StartServer(String pipeline, int syncrate, int bitrate,
            int max_buffers, int max_frames, float quality, boolean verbose,
            boolean force_hw_encoder, int total_clients,
            int gst_debug_level, ArrayList<String> additional_args,
            boolean islimitBitrate, Context appContext) throws Exception {
        int width = 0;
        int height = 0;
        Point realSize;
        // Media projection uses the current size and other modes use the real size; both come from
        // ScreenTools.
        if (MediaServerManager.isUseMediaProjection(context))
            realSize = ScreenTools.getCurrentRealSizeEx(context);
        else
            realSize = ScreenTools.getRealSizeEx(context);
        // Example: 1080x1920 at 0.75 gives 810x1440; the int casts truncate fractions.
        width = (int) (realSize.x * quality);
        height = (int) (realSize.y * quality);

        // fixed size for 1200px wide screens at half scale
        if (quality == 0.5 && realSize.x == 1200) {
            // A 1200 px wide display at half scale gets a fixed 720x1280 instead of 600 by half
            // its height.
            width = 720;
            height = 1280;

        }

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        String manual_scale_str = "";

        boolean manual_scale = true;

        manual_scale = pref.getBoolean("screen_broadcast_manual_scale", false);

        // With manual scale, the scaled size goes into a caps filter after videoscale while appsrc
        // is told the full display size; for example, caps of 810x1440 and an appsrc of 1080x1920.
        if (manual_scale) {
            String manual_scale_str_template = "video/x-raw,width=(W),height=(H) !";
            manual_scale_str = manual_scale_str_template.replace("(W)",
                    Integer.toString(width)).replace("(H)",
                    Integer.toString(height));
            width = realSize.x;
            height = realSize.y;

        }

        // An empty (MANUAL_SCALE) makes videoscale link straight to queue.
        pipeline = pipeline.replace("(MANUAL_SCALE)", manual_scale_str);
        pipeline = pipeline.replace("(WIDTH)", Integer.toString(width));
        pipeline = pipeline.replace("(HEIGHT)", Integer.toString(height));

        // The pipeline's own (BITRATE) uses the bitrate as passed in; only the streamer's
        // --bit-rate option uses the limited value.
        pipeline = pipeline.replace("(BITRATE)", Integer.toString(bitrate));
        int final_bitrate_to_target = bitrate;
        if (islimitBitrate) {
            // Example: 15 fps gives 133333, and on grouper multiplying by 30 gives 3999990.
            final_bitrate_to_target = 2000000 / max_frames;
            if (Build.DEVICE.equalsIgnoreCase("grouper"))
                final_bitrate_to_target = final_bitrate_to_target * 30;
        }

        // A negative or missing value adds nothing; a value of 2 becomes --retransmissiontime
        // 2000000.
        int head = pref.getInt("retransmissiontime", -1);
        if (head >= 0) {
            additional_args.add("--retransmissiontime " + head * 1000000);

        }
        // In media projection mode syncrate, max_buffers and the extra arguments are not passed
        // on, and verbose is always true.
        if (MediaServerManager.isUseMediaProjection(appContext))
            StartServerMediaProjection(appContext, pipeline, quality,
                    max_frames, true);
        else
            StartServer(pipeline, syncrate, final_bitrate_to_target, max_buffers,
                    max_frames, width, height, verbose, force_hw_encoder,
                    total_clients, gst_debug_level, additional_args,
                    islimitBitrate);

    }

    /**
     * Assembles the native streamer command line, records the chosen size and orientation,
     * launches the streamer and then starts the touch server.
     */
    public void StartServer(String appsrc_str, int syncrate, int bitrate,
            int max_buffers, int max_frames, int width, int height,
            boolean verbose, boolean force_hw_encoder, int total_clients,
            int gst_debug_level, ArrayList<String> additional_args,
            boolean limit_bit_rate) throws Exception {

        ArrayList<String> programCall = new ArrayList<String>();

        // System builds run the /data/system copy; the replace has no effect once the path already
        // points there.
        if (ProcessTools.system)
            streamerFullPath = StringUtils.replace(streamerFullPath, context
                    .getApplicationInfo().dataDir, streamerbasepath);

        programCall.add(streamerFullPath);
        // MessageFormat turns two single quotes into one, so the pipeline is wrapped in single
        // quotes for the shell, as in --pipeline 'appsrc ...'.
        programCall.add(MessageFormat
                .format("--pipeline ''{0}''", appsrc_str));
        programCall.add("--iframe " + syncrate);
        programCall.add("--bit-rate " + bitrate);
        // max_buffers carries frame_queue_rate, and max_frames carries the clamped frame rate.
        programCall.add("--frame-rate " + max_buffers);
        programCall.add("--maxfps " + max_frames);
        programCall.add("--overlay ");
        programCall.add("--client-wait-timeout 3000");
        programCall
                .add("--total-clients " + total_clients);
        // Locale.US keeps the digits ASCII, giving for example --size 810x1440.
        programCall.add(String.format(Locale.US, "--size %dx%d", width, height));
        if (verbose) {
            programCall.add("--verbose");
        }
        programCall.addAll(additional_args);

        // Stored before the launch, so they describe the stream that is being started.
        this.selectedHeight = height;
        this.selectedWidth = width;
        this.captureOrientation = context.getResources().getConfiguration().orientation;
        // execute the command line
        executeServerCommandLine(false, gst_debug_level, programCall);
        // start the touch server
        stratTouchServer(force_hw_encoder);

    }

    /**
     * Stops any current touch server, then creates, initialises and starts a new one, logging the
     * errors of each step; if init or startServer throws, touchServer still refers to the new
     * object. With the vendor SDK, its touch handler is initialised afterwards in every case.
     */
    public void stratTouchServer(boolean force_hw_encoder) {
        // stop the touch as well
        try {
            if (touchServer != null)
                touchServer.stopServer(context);
        } catch (Exception e) {
            log.error("", e);
        }
        try {

            touchServer = new TouchServer();
            touchServer.init(context, force_hw_encoder);
            touchServer.startServer();

        } catch (Exception e) {
            log.error("", e);

        }
        if (ProcessTools.vendorsdk)
        {
            VendorSdkManager.get().vendorSdk.initTouchHandler();
        }
    }

    /**
     * Runs _startVideoStreamer on a named daemon thread and returns at once; errors are only
     * logged.
     */
    public void startVideoStreamer(final Context context,
            final String videopath, final int total_clients) throws Exception {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    _startVideoStreamer(context, videopath, total_clients);
                } catch (Exception e) {
                    log.error("", e);

                }
            }
        });

        thread.setName("video streamer");
        thread.setDaemon(true);
        thread.start();

    }

    /**
     * Builds a file-playback pipeline from preferences and launches the streamer in video mode.
     */
    public void _startVideoStreamer(Context appContext, String videopath,
            int total_clients) throws Exception {
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(appContext);
        boolean verbose = pref.getBoolean("streamer_verbose", false);
        int gst_debug_level = pref.getInt("media_debug_level", 3);
        int bitrate = pref.getInt("prefrence_video_bitrate", 2000);
        int framerate = pref.getInt("prefrence_video_framerate", 10);
        boolean iswithsound = pref.getBoolean("prefrence_video_iswithsound",
                false);

        int encodingspeed = pref.getInt(
                "preference_video_rtp_encoding_speed", 1);
        String encoding_speed = getSpeed(encodingspeed);
        String speed = "speed-preset=" + encoding_speed;

        int encodingtune = pref.getInt("preference_video_rtp_encoding_tune", 3);
        String encoding_tune = getTune(encodingtune);
        if (!encoding_tune.isEmpty())
            encoding_tune = "tune=" + encoding_tune;

        // A path ending in uscv.mkv, in any case, is treated as H.264 in Matroska and payloaded
        // without re-encoding.
        boolean ismuxerstream = videopath.toLowerCase().endsWith("uscv.mkv");

        String video_server_pipeline = pref.getString("video_server_pipeline",
                "");

        // Decoded video is scaled to at most 430x240 before encoding.
        String pipeline = "filesrc location=\"(FILEPATH)\" ! decodebin name=dbin ! queue ! videorate max-rate=(FRAMERATE) !  videoconvert ! videoscale "
                + "!  video/x-raw,width=[1,430],height=[1,240]  ! queue ! "
                + "(ENCODER)  ! rtph264pay  name=pay0 pt=96 (AUDIOPIPELINE) ";

        String default_pipeline_mkv = "filesrc location=\"(FILEPATH)\" ! matroskademux name=demux ! queue ! h264parse  ! rtph264pay name=pay0 pt=96 (AUDIOPIPELINE) ";

        if (ismuxerstream)
            pipeline = default_pipeline_mkv;

        String encoder_str = "x264enc byte-stream=true (TUNE) (SPEED) bitrate=(BITRATE) ! video/x-h264,profile=baseline";

        if (pref.getBoolean("usc_encoder_proxy", false))
            encoder_str = "proxyh264enc bitrate=(BITRATE) proxy="
                    + streamerpluginsFullPath;

        pipeline = StringUtils.replace(pipeline, "(ENCODER)", encoder_str);

        // A custom pipeline replaces the template after (ENCODER) has been filled, so in a custom
        // pipeline only the later tokens are substituted.
        if (StringUtils.isNotEmpty(video_server_pipeline))
            pipeline = video_server_pipeline;

        String audiopipeline = "";
        // The audio branch links to the demuxer or to decodebin by element name, so the audio text
        // has to match the video pipeline chosen above.
        if (iswithsound) {
            if (ismuxerstream)
                audiopipeline = "demux. ! opusparse ! rtpopuspay  name=pay1 pt=97";
            else
                audiopipeline = "dbin. ! audioconvert ! audioresample ! capsfilter "
                        + "caps=\"audio/x-raw,channels=1\" !   opusenc bitrate=20000 ! rtpopuspay  name=pay1 pt=97";

        }
        bitrate = bitrate / total_clients;
        // A custom audio pipeline is used even when sound is turned off.
        String custom_audio_pipeline = pref.getString("audio_pipeline", "");
        if (StringUtils.isNotEmpty(custom_audio_pipeline))
            audiopipeline = custom_audio_pipeline;

        pipeline = StringUtils.replace(pipeline, "(AUDIOPIPELINE)",
                audiopipeline);
        pipeline = StringUtils.replace(pipeline, "(FRAMERATE)",
                Integer.toString(framerate));
        // the pipeline ends up in a single-quoted shell argument, so quotes
        // in the path must be escaped for the shell
        pipeline = StringUtils.replace(pipeline, "(FILEPATH)",
                StringUtils.replace(videopath, "'", "'\\''"));
        pipeline = StringUtils.replace(pipeline, "(BITRATE)",
                Integer.toString(bitrate));

        pipeline = pipeline.replace("(TUNE)", encoding_tune);
        pipeline = pipeline.replace("(SPEED)", speed);

        ArrayList<String> programCall = new ArrayList<String>();

        programCall.add(streamerFullPath);
        programCall.add(MessageFormat
                .format("--pipeline ''{0}''", pipeline));
        // No size or --bit-rate options are passed in video mode; the bitrate exists only inside
        // the pipeline.
        programCall.add("--video ");
        programCall.add("--client-wait-timeout 5");
        programCall
                .add("--total-clients " + Integer.toString(total_clients));
        if (verbose) {
            programCall.add("--verbose");
        }

        // execute the command line
        executeServerCommandLine(true, gst_debug_level, programCall);

    }

    /**
     * Builds a shell command that exports LD_LIBRARY_PATH and GST_DEBUG and runs the joined
     * command line, stops any running streamer, then launches the new one. Video and Knox runs go
     * through runNoRootsync on a new thread; all other runs go through runAsync.
     */
    private void executeServerCommandLine(boolean isvideo,
            int gst_debug_level, ArrayList<String> programCall)
            throws Exception {
        // merge all string into one liner
        String prog = StringUtils.join(programCall, " ");
        String command;

        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        // A non-empty custom debug string replaces the numeric level; otherwise the default gives
        // GST_DEBUG=3.
        String debug_str = pref.getString("gst_streamer_debug_str", "");
        String exportdebug = "";
        if (StringUtils.isEmpty(debug_str)) {
            exportdebug = "export GST_DEBUG=" + gst_debug_level;
        } else {
            exportdebug = "export GST_DEBUG=" + debug_str;

        }

        // Video, system and Knox runs put streamerLibSymLinkDir and then streamerbasepath on the
        // library path; Knox also changes into the base directory first, while SELinux runs do
        // not.
        if (isvideo || ProcessTools.system || ProcessTools.knox) {
            if (ProcessTools.knox)
                command = String
                        .format(Locale.US,
                                "cd %s;export LD_LIBRARY_PATH=%s:%s:/vendor/lib:/system/lib;%s;%s ",

                                streamerbasepath, streamerLibSymLinkDir,
                                streamerbasepath, exportdebug, prog);

            else if (ProcessTools.isSELinux())

                command = String
                        .format(Locale.US,
                                " export LD_LIBRARY_PATH=%s:%s:/vendor/lib:/system/lib;%s;%s ",
                                streamerLibSymLinkDir,
                                streamerbasepath, exportdebug, prog);

            else
                command = String.format(
                        Locale.US,
                        "cd %s; export LD_LIBRARY_PATH=%s:/vendor/lib:/system/lib;%s;%s ",
                        streamerbasepath, streamerLibSymLinkDir,
                        exportdebug, prog);

        } else {

            // Other screen runs: with su root the command changes into the base dir first;
            // otherwise the whole command is wrapped in double quotes and only streamerbasepath
            // goes before the system library directories.
            if (ProcessTools.suRoot)
                command = String
                        .format(Locale.US,
                                "cd %s; export LD_LIBRARY_PATH=%s:/vendor/lib:/system/lib;%s;%s ",
                                streamerbasepath, streamerLibSymLinkDir,
                                exportdebug, prog);
            else
                command = String
                        .format(Locale.US,
                                "\" export LD_LIBRARY_PATH=%s:/vendor/lib:/system/lib;%s;%s \"",
                                streamerbasepath, exportdebug, prog);
        }

        // Any streamer still running is stopped before the new one starts; in media projection
        // mode this closes GstStreamer instead.
        stopServer();

        if (ProcessTools.knox)
            LongScreenReader.get().stopForCapture();

        // Logged only when the text contains verbose, which the --verbose flag adds.
        if (command.contains("verbose"))
            log.debug("commnad: " + command);

        // Video and Knox launches block in runNoRootsync, so they get their own thread.
        if (isvideo || ProcessTools.knox) {

            final String mCommand = command;
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        ProcessTools.runNoRootsync(new String[] { "/system/bin/sh", "-c", mCommand }, "video", null);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });

            thread.setName("video thread");
            thread.start();

        } else {

            ProcessTools.runAsync(new String[] { "/system/bin/sh", "-c", command }, "", "", "", null);
        }
    }

    /**
     * Builds the player-side video string: the video_player_pipeline preference, or else a playbin
     * for rtsp port 8554 path /m, with (SERVERIP) set to the local address returned by
     * NetworkTools.
     */
    public static String createVidePipeline(Context context) {
        String pipeline;
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String player_host = pref.getString("host_address_prefrences", "");
        String serverip = NetworkTools.get().getLocalIpAddress(context,
                player_host);
        String tempipeline = pref.getString("video_player_pipeline", "");

        String video_player_pipeline_template = "\"playbin uri=rtsp://(SERVERIP):8554/m name=theplaybin\"";
        if (StringUtils.isNotEmpty(tempipeline))
            video_player_pipeline_template = tempipeline;

        pipeline = StringUtils.replace(video_player_pipeline_template,
                "(SERVERIP)", serverip);
        return pipeline;
    }

    /**
     * Builds the player-side screen pipeline: rtspsrc with protocol, latency and server address
     * filled in, plus a videoflip that combines the player rotation preference with the device's
     * natural orientation.
     */
    public static String createPipeline(Context context) {
        String pipeline;
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(context);
        String networkProtocol = pref.getString(
                "screenbroadcastnetworkprotocol", "tcp");
        // Stays tcp unless the preference is udp_unicast (giving udp) or udp_multicast (giving
        // udp-mcast).
        String protocol = "tcp";
        int latency = pref.getInt("preference_screen_stream_latency", 200);
        String rotateStr = "";
        String player_host = pref.getString("host_address_prefrences", "");

        String serverip = NetworkTools.get().getLocalIpAddress(context,
                player_host);
        String tempipeline = pref.getString("player_pipeline", "");

        String player_pipeline_template = "\"rtspsrc buffer-mode=1 name=rtspname protocols=(PROTOCOL) latency=(LATENCY)  location=rtsp://(SERVERIP):8554/m  ! queue ! decodebin name=dbin (ROTATE_STR) ! videoconvert "
                + "! videoscale ! glimagesink  force-aspect-ratio=false \"";
        if (StringUtils.isNotEmpty(tempipeline))
            player_pipeline_template = tempipeline;

        // set protocol
        if (networkProtocol.equalsIgnoreCase("udp_unicast"))
            protocol = "udp";
        if (networkProtocol.equalsIgnoreCase("udp_multicast"))
            protocol = "udp-mcast";

        // asd counts clockwise quarter turns from 0 to 3; an unknown rotation value stays at 0.
        int asd = 0;
        int screenrotation = ScreenTools.getNaturalOrientation(context);
        // rotate_str
        String rotate_str = pref.getString("screen_player_rotate", "rotate_0");
        if (rotate_str.equalsIgnoreCase("rotate_0")) {
            asd = 0;
        } else if (rotate_str.equalsIgnoreCase("rotate_90")) {
            asd = 1;
        } else if (rotate_str.equalsIgnoreCase("rotate_180")) {
            asd = 2;
        } else if (rotate_str.equalsIgnoreCase("rotate_270")) {
            asd = 3;
        }
        // A natural orientation of 1 removes one turn, wrapping below zero: rotate_0 gives -1 and
        // then 3 (counterclockwise), while rotate_90 gives 0 (no flip).
        if (screenrotation == 1)
            asd = asd - 1;

        if (asd < 0)
            asd = 4 + asd;

        if (asd > 0) {
            rotateStr = "! videoflip method=";
            if (asd == 1)
                rotateStr = rotateStr + "clockwise";
            else if (asd == 2)
                rotateStr = rotateStr + "rotate-180";
            else if (asd == 3)
                rotateStr = rotateStr + "counterclockwise";
        }

        // force_video_flip overrides the computed method, and media projection then clears any
        // flip.
        String force_video_flip = pref.getString("force_video_flip", "");
        if (StringUtils.isNotEmpty(force_video_flip))
            rotateStr = "! videoflip method=" + force_video_flip;

        if (MediaServerManager.isUseMediaProjection(context))
            rotateStr = "";
        pipeline = StringUtils.replace(player_pipeline_template,
                "(ROTATE_STR)", rotateStr);
        pipeline = StringUtils.replace(pipeline, "(PROTOCOL)", protocol);
        pipeline = StringUtils.replace(pipeline, "(SERVERIP)", serverip);
        pipeline = StringUtils.replace(pipeline, "(LATENCY)",
                Integer.toString(latency));

        return pipeline;
    }

    /**
     * Maps 1 to 3 to x264 tune names; 0 and any other value give an empty string.
     */
    private String getTune(int timage) {
        String etuneimage = "";
        switch (timage) {
            case 0: {
                etuneimage = "";
                break;
            }
            case 1: {
                etuneimage = "stillimage";
                break;
            }

            case 2: {
                etuneimage = "fastdecode";
                break;
            }
            case 3: {
                etuneimage = "zerolatency";
                break;
            }

        }

        return etuneimage;
    }

    /**
     * Maps 1 to 9 to x264 speed presets from ultrafast to veryslow; 0 and any unknown value give
     * None.
     */
    private String getSpeed(int timage) {
        String reply = "None";
        switch (timage) {
            case 0: {
                reply = "None";
                break;
            }

            case 1: {
                reply = "ultrafast";
                break;
            }

            case 2: {
                reply = "superfast";
                break;
            }

            case 3: {
                reply = "veryfast";
                break;
            }

            case 4: {
                reply = "faster";
                break;
            }

            case 5: {
                reply = "fast";
                break;
            }

            case 6: {
                reply = "medium";
                break;
            }

            case 7: {
                reply = "slow";
                break;
            }
            case 8: {
                reply = "slower";
                break;
            }
            case 9: {
                reply = "veryslow";
                break;
            }

        }

        return reply;
    }

    /* ---------------------------Holder */
    /**
     * Holder is loaded on the first access to Holder.INSTANCE, not before.
     */
    public static class Holder {
        /**
         * Created during Holder's class initialisation, which the JVM runs once even when several
         * threads call get at the same time.
         */
        static final MediaServerManager INSTANCE = new MediaServerManager();
    }

    /**
     * True if a process named streamer or usctvstreamer is running, or if GstStreamerHelper is not
     * stopped; the checks stop at the first match.
     */
    public static boolean isStreaming(Context appContext) throws IOException,
            InterruptedException {

        boolean streaming = false;

        if (ProcessTools.isRunning(appContext, "streamer"))
            streaming = true;
        else if (ProcessTools.isRunning(appContext, "usctvstreamer"))
            streaming = true;
        else if (!GstStreamerHelper.get().stopped)
            streaming = true;

        return streaming;

    }

    /**
     * Hands the pipeline to GstStreamer, then either starts the Knox native streamer (errors
     * logged) or requests media projection from UscMediaProjectionManager with the STREAM tag. The
     * touch server is started without forced hardware encoding in both cases.
     */
    public void StartServerMediaProjection(Context appContext, String pipeline,
            float scale, int max_frames, boolean verbose) throws Exception {

        GstStreamer.get().init(appContext, pipeline, scale, max_frames,
                verbose);

        // request the media projection, or start the native streamer on knox 10
        if (KnoxManager.get().isKnox10(appContext)) {
            try {
                GstStreamer.get().startKnoxNativeStreamer(appContext);} catch (Exception e) {
                log.error("", e);

            }
        } else
            UscMediaProjectionManager.get().requestMediaProjection(appContext,
                "STREAM");

        // start the touch as well
        stratTouchServer(false);
    }

    public static boolean isUseMediaProjection(Context appContext) {
        boolean usemediaprojection = false;
        SharedPreferences pref = PreferenceManager
                .getDefaultSharedPreferences(appContext);

        // The preference defaults to true, and is forced to true without root and on system builds
        // at API 24 or above; so the result is false only with root, the preference off, and not a
        // system build at 24 or above.
        usemediaprojection = pref.getBoolean("use_mediaprojection", true);
        if (!ProcessTools.root)
            usemediaprojection = true;

        if (ProcessTools.system && android.os.Build.VERSION.SDK_INT >= 24)
            usemediaprojection = true;

        return usemediaprojection;

    }

    public static boolean isScreenBroadcastAvailable() {
        // isUseMediaProjectionPossible returns true, so this method returns true in every case.
        return ProcessTools.root || isUseMediaProjectionPossible();
    }

    public static boolean isUseMediaProjectionPossible() {
        return true;
    }

}
