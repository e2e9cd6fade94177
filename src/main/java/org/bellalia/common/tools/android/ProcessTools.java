package org.bellalia.common.tools.android;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.UserManager;

import com.bellalia.scmanager.SCManagerClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs shell commands (plain, through su, or through the SCManager system service) and keeps the
 * privilege modes found by init: system (SCManager present), Knox, vendor SDK, device owner, root.
 */
public class ProcessTools {
    static Logger log = LoggerFactory.getLogger(ProcessTools.class);

    public static boolean system;
    public static boolean knox;
    public static boolean vendorsdk;
    public static boolean deviceOwner;
    public static boolean deviceOwnerSecondary;
    // root: commands can run with root rights, through su or through SCManager.
    public static boolean root;
    // suRoot: an su binary is present.
    public static boolean suRoot;
    public static int currentUserID;

    private static Context appContext;
    private static BroadcastReceiver ownerChangedReceiver;

    private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/vendor/bin/su"};

    /**
     * The modes are checked in the order system, Knox, vendor SDK; device owner is the mode only
     * when none of those is present.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        currentUserID = getCurrentUserHandleID();
        system = SCManagerClient.get().isSystemAvailable(appContext);
        // Samsung devices expose the Knox policy service "enterprise_policy".
        knox = !system && StringUtils.equalsIgnoreCase(Build.MANUFACTURER, "samsung")
                && appContext.getSystemService("enterprise_policy") != null;
        // The vendor display SDK is reached through its "opensdk" system service.
        vendorsdk = !system && !knox && isServiceRegistered("opensdk");
        deviceOwner = !system && !knox && !vendorsdk && isDeviceOwner();
        if (ownerChangedReceiver == null) {
            // The host reports a device owner set (or cleared) after the start, e.g. by dpm set-device-owner.
            ownerChangedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    deviceOwner = !system && !knox && !vendorsdk && isDeviceOwner();
                    log.debug("device owner changed: " + getDeviceAccessType());
                }
            };
            ContextTools.registerReceiver(appContext, ownerChangedReceiver, new IntentFilter(DevicePolicyManager.ACTION_DEVICE_OWNER_CHANGED));
        }
        suRoot = false;
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                suRoot = true;
        }
        root = system || suRoot;
        log.debug("init: " + getDeviceAccessType() + " user " + currentUserID);
    }

    private static boolean isServiceRegistered(String name) {
        try {
            Class<?> serviceManager = Class.forName("android.os.ServiceManager");
            return serviceManager.getMethod("getService", String.class).invoke(null, name) != null;
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    public static boolean isDeviceOwner() {
        DevicePolicyManager dpm = (DevicePolicyManager) appContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isDeviceOwnerApp(appContext.getPackageName());
    }

    public static void setDeviceOwnerSecondary(Context context) {
        deviceOwnerSecondary = true;
        log.debug("device owner rights available to " + context.getPackageName());
    }

    public static String getDeviceAccessType() {
        ArrayList<String> types = new ArrayList<>();
        if (system)
            types.add("system");
        if (knox)
            types.add("knox");
        if (vendorsdk)
            types.add("vendorsdk");
        if (deviceOwner || deviceOwnerSecondary)
            types.add("device owner");
        if (suRoot)
            types.add("root");
        return types.isEmpty() ? "none" : StringUtils.join(types, ",");
    }

    // ---- users ----

    // An app uid is userId * 100000 + appId (UserHandle.PER_USER_RANGE).
    public static int getCurrentUserHandleID() {
        return android.os.Process.myUid() / 100000;
    }

    public static int getMyUserSerial(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return (int) userManager.getSerialNumberForUser(android.os.Process.myUserHandle());
    }

    // ---- running commands ----

    private static ProcessOutput exec(String[] cmd, String[] envp) throws IOException, InterruptedException {
        return getOutput(Runtime.getRuntime().exec(cmd, envp));
    }

    /** Waits for the process to end and returns what it wrote. */
    public static ProcessOutput getOutput(final Process process) throws IOException, InterruptedException {
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errThread = new Thread(() -> {
            try {
                IOUtils.copy(process.getErrorStream(), err);
            } catch (IOException e) {
                log.error("", e);
            }
        });
        errThread.start();
        String out = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        errThread.join();
        process.waitFor();
        return new ProcessOutput(out, err.toString("UTF-8"));
    }

    private static int execSync(String[] cmd, String[] envp, String tag) throws IOException, InterruptedException {
        Process process = Runtime.getRuntime().exec(cmd, envp);
        new StreamGobbler("debug", process.getInputStream(), tag).start();
        new StreamGobbler("error", process.getErrorStream(), tag).start();
        return process.waitFor();
    }

    public static ProcessOutput runUsingSh(String cmd) throws IOException, InterruptedException {
        return exec(new String[]{"sh", "-c", cmd}, null);
    }

    public static ProcessOutput runNoRootGetOutput(String[] cmd) throws IOException, InterruptedException {
        return exec(cmd, null);
    }

    public static ProcessOutput runAsRootGetOutput(String cmd) throws IOException, InterruptedException {
        return getOutput(startAsRoot(cmd));
    }

    /** Starts cmd in a shell, through su when present. */
    public static Process startAsRoot(String cmd) throws IOException {
        return Runtime.getRuntime().exec(new String[]{suRoot ? "su" : "sh", "-c", cmd});
    }

    public static int runNoRootsync(String cmd, String tag) throws IOException, InterruptedException {
        return execSync(new String[]{"sh", "-c", cmd}, null, tag);
    }

    public static int runNoRootsync(String[] cmd, String tag, String[] envp) throws IOException, InterruptedException {
        return execSync(cmd, envp, tag);
    }

    /**
     * Runs cmd with root rights: through su when present, otherwise through the SCManager
     * service, otherwise as a plain shell command. Returns the exit code.
     */
    public static int runAsRootSync(String cmd, String tag) throws IOException, InterruptedException {
        log.debug("runAsRootSync " + tag + ": " + cmd);
        if (suRoot)
            return execSync(new String[]{"su", "-c", cmd}, null, tag);
        if (system)
            return SCManagerClient.get().runProcessSync(StringUtils.split(cmd));
        return execSync(new String[]{"sh", "-c", cmd}, null, tag);
    }

    public static int runAsRootSync(String[] cmd, String tag) throws IOException, InterruptedException {
        return runAsRootSync(StringUtils.join(cmd, " "), tag);
    }

    /**
     * Starts cmd without waiting. Its output and error streams are drained, logged at outLevel
     * and errLevel under the name tag (an empty level only drains).
     */
    public static Process runAsync(String[] cmd, String tag, String outLevel, String errLevel, String[] envp) throws IOException {
        Process process = Runtime.getRuntime().exec(cmd, envp);
        new StreamGobbler(outLevel, process.getInputStream(), tag).start();
        new StreamGobbler(errLevel, process.getErrorStream(), tag).start();
        return process;
    }

    // ---- processes ----

    public static boolean isRunning(Context context, String processName) throws IOException, InterruptedException {
        String ps = runUsingSh(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "ps -A" : "ps").getStdout();
        for (String line : StringUtils.split(ps, '\n')) {
            if (line.trim().endsWith(processName))
                return true;
        }
        return false;
    }

    public static void killProcess(String processName, boolean asRoot, Context context) throws IOException, InterruptedException {
        signalProcess(processName, 9, asRoot, context);
    }

    public static void signalProcess(String processName, int signal, boolean asRoot, Context context) throws IOException, InterruptedException {
        String cmd = "pkill -" + signal + " -f " + processName;
        if (asRoot)
            runAsRootSync(cmd, "signal");
        else
            runNoRootsync(cmd, "signal");
    }

    // ---- files ----

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static boolean hasExecPermissions(String path) {
        return new File(path).canExecute();
    }

    public static boolean isSELinux() {
        return new File("/sys/fs/selinux/enforce").exists();
    }

    public static void chmod(Context context, String path, String mode) throws IOException, InterruptedException {
        chmod(context, path, mode, false);
    }

    public static void chmod(Context context, String path, String mode, boolean recursive) throws IOException, InterruptedException {
        runNoRootsync(recursive ? new String[]{"chmod", "-R", mode, path} : new String[]{"chmod", mode, path}, "chmod", null);
    }

    public static void chmodasRoot(Context context, String path, String mode, boolean recursive) throws IOException, InterruptedException {
        runAsRootSync("chmod " + (recursive ? "-R " : "") + mode + " " + path, "chmod");
    }

    public static void createDir(Context context, String path) {
        new File(path).mkdirs();
    }

    public static void createDirSystem(Context context, String path) throws IOException, InterruptedException {
        runAsRootSync("mkdir -p " + path, "mkdir");
    }

    public static void createSymLink(Context context, String link, String target) throws IOException, InterruptedException {
        runNoRootsync(new String[]{"ln", "-sf", target, link}, "ln", null);
    }

    public static void copyFromAppDataToSystemData(Context context, String source, String destination) throws IOException, InterruptedException {
        runAsRootSync("cp " + source + " " + destination, "copy");
    }

    public static void copyFile(File source, File destination) throws IOException {
        FileUtils.copyFile(source, destination);
    }

    public static boolean deleteFileNoRoot(Context context, String path) {
        return new File(path).delete();
    }

    public static void forceDelete(File file) throws IOException {
        FileUtils.forceDelete(file);
    }

    public static File normalazie(File file) {
        return new File(FilenameUtils.normalize(file.getAbsolutePath()));
    }

    public static String getSdcardPath(Context context) {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getTempFolder(Context context) {
        return context.getCacheDir().getAbsolutePath() + "/tmp";
    }

    /**
     * The ABI of the native binaries to run: "x86" on any x86 device, otherwise the first
     * supported ABI (e.g. "armeabi-v7a", "arm64-v8a").
     */
    public static String getABI(Context context) {
        String abi = Build.SUPPORTED_ABIS[0];
        return abi.startsWith("x86") ? "x86" : abi;
    }

    // ---- packages ----

    /**
     * name is a package, or a component as "package/class" (only that component changes).
     */
    public static void enablePackage(Context context, String name, boolean enable) throws Exception {
        if (name.contains("/"))
            PackageTools.enableComp(ComponentName.unflattenFromString(name), enable);
        else
            PackageTools.enable(context, name, enable);
    }

    public static void hidePackage(String packageName, boolean hide) {
        SCManagerClient.get().pmHide(packageName, hide);
    }

    // ---- sanitizing input ----

    /**
     * True when the path holds no "..", "." or doubled separators, i.e. it is already normalized.
     */
    public static boolean sanitizeIsValidPath(String path) {
        return StringUtils.equals(FilenameUtils.normalize(path), path);
    }

    /**
     * Parses the text as JSON and writes it out again, so only well-formed JSON passes on.
     */
    public static String sanitizeJSON(String json) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.writeValueAsString(mapper.readTree(json));
    }
}
