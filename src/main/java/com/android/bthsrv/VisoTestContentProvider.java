/*
 * Exposes device-management test actions to shell or root callers through ContentProvider.call and
 * returns each outcome as a Bundle of string values. call parses the JSON argument string and
 * handles the mode switch itself; for every other method it runs validateTestStartConditions and
 * then handleTest, which picks a handler by name, and the handler fills a shared result map.
 * Validation needs test mode stored in the default shared preferences, waits for the Manager
 * singleton to initialize and grants runtime permissions through SCManagerClient. Success is
 * cached in instance flags so later calls skip that work. The query, insert, update, delete and
 * getType overrides do nothing, so call is the only entry point with behavior.
 */
package com.android.bthsrv;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.usage.StorageStats;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.bthsrv.atv.ATVManager;
import com.android.bthsrv.utils.ExceptionHandler;
import com.android.bthsrv.ws.DeviceInfoExtractorBase;
import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;
import com.belrorel.agent.commons.commands.CommandAndDeviceCommandId;
import com.belrorel.agent.commons.ws.ICollector;
import com.belrorel.entities.commands.Command;
import com.belrorel.entities.commands.CommandLock;
import com.belrorel.entities.commands.CommandRestartDevice;
import com.belrorel.entities.commands.CommandStopPackage;
import com.belrorel.entities.commands.WipeCommand;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import oemsrc.OEMManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.common.tools.android.JsonTools;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PackageInstaller;
import org.bellalia.common.tools.android.PackageTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.ResetEvent;
import org.bellalia.common.tools.android.UserInfo;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

public class VisoTestContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.belrorel.test.contentprovider";
    private static final String RESULT_KEY = "result";
    private static final String EXCEPTION_KEY = "exception";
    private static final String NEED_PENDING_KEY = "needPending";
    private static final String MORE_DATA_KEY = "moreData";
    static Logger log = LoggerFactory.getLogger(VisoTestContentProvider.class);
    /**
     * Maximum wait, in milliseconds, for the Manager readiness callback in
     * validateTestStartConditions. It is static and not final, so every instance shares it.
     */
    private static long TIMEOUT = 25000;
    /**
     * Set by the Manager readiness callback, possibly on another thread, and cleared when test
     * mode is switched off. It is a plain boolean, unlike the atomic initTestValidationDone.
     */
    private boolean initManagerDone = false;
    /**
     * Once true, handleTestPermissions returns at once. Nothing in this class resets it, so
     * switching test mode off and on again does not repeat the grants.
     */
    private boolean permissionGranted = false;
    /**
     * True after one full validation pass; later calls then only re-check the caller uid. Turning
     * test mode off clears it, so the next call repeats the preference, manager and permission
     * checks.
     */
    private AtomicBoolean initTestValidationDone = new AtomicBoolean(false);


    public VisoTestContentProvider() {
    }

    @Override
    public boolean onCreate() {
        log.debug("create viso test content provider");

        // Returns true without initializing anything; manager startup waits until the first
        // validated call.
        return true;
    }

    @Override
    public Bundle call(@NonNull String method, @Nullable String args, @Nullable Bundle extras) {
        log.debug("call method = " + method + " args " + args);
        final Bundle results = new Bundle();

        try {

            // A null or empty args string becomes an empty JSON object, so handlers see missing
            // keys rather than a parse error. Any other text that is not JSON throws and is
            // reported through the catch below.
            if (StringUtils.isEmpty(args))
                args = "{}";
            JSONObject arguments = new JSONObject(args);
            // The mode switch is matched ignoring case and runs before
            // validateTestStartConditions, because validation refuses to run until test_mode is
            // true. Only the caller uid is checked on this path.
            if (StringUtils.equalsIgnoreCase(method, "ChangeModeTest")) {
                checkCaller();
                handleChangeModeTest(getContext(), arguments);
                results.putString(RESULT_KEY, "success");
                return results;
            }

            // Every other method goes through the caller, test-mode, manager and permission
            // checks. A failure there throws and skips handleTest entirely.
            validateTestStartConditions();

            // handleTest never throws, because handler errors come back as result failed with an
            // exception text. exception and moreData are set to an empty string when missing or
            // empty. result and needPending are copied as found, so a key the handler did not set
            // arrives as null.
            final Map res = handleTest(method, arguments);
            final String result = (String) res.get(RESULT_KEY);
            final String needPending = (String) res.get(NEED_PENDING_KEY);
            final String exception = res.containsKey(EXCEPTION_KEY) && StringUtils.isNotEmpty((String) res.get(EXCEPTION_KEY)) ? (String) res.get(EXCEPTION_KEY) : "";
            final String moreData = res.containsKey(MORE_DATA_KEY) && StringUtils.isNotEmpty((String) res.get(MORE_DATA_KEY)) ? (String) res.get(MORE_DATA_KEY) : "";
            results.putString(RESULT_KEY, result);
            results.putString(EXCEPTION_KEY, exception);
            results.putString(NEED_PENDING_KEY, needPending);
            results.putString(MORE_DATA_KEY, moreData);

            return results;
        } catch (Exception e) {
            // Only exceptions raised outside handleTest land here, such as invalid JSON, a
            // rejected caller or a failed validation, and the bundle then holds just the exception
            // key. For a ChangeModeTest from another uid it reads error, caller not authenticated.
            results.putString(EXCEPTION_KEY, String.format("error, %s", e.getMessage()));
            return results;
        }

    }

    /**
     * Requires a modeTest key. Its value is read as a string and passed to Boolean.parseBoolean,
     * so only true in any letter case enables test mode; anything else, such as yes or 1, disables
     * it. The flag is stored before prepareConfiguration runs, so it stays set even if that step
     * fails.
     */
    private void handleChangeModeTest(Context ctx, JSONObject arguments) throws Exception {
        boolean mode;
        if (arguments == null || !arguments.has("modeTest")) {
            throw new Exception("change mode failed, reason: test mode value not exist");
        }
        try {
            mode = (Boolean.parseBoolean(arguments.getString("modeTest")));
            log.debug("handleChangeModeTest, mode = " + mode);
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            sp.putBoolean("test_mode", mode).apply();
            // Turning the mode off clears the manager and validation flags and returns before
            // prepareConfiguration, so the next test call repeats the full validation.
            // permissionGranted is left unchanged.
            if (!mode) {
                initManagerDone = false;
                initTestValidationDone.set(false);
                return;
            }

            prepareConfiguration();
        } catch (Exception e) {
            // Any failure is logged and rethrown with the change mode failed prefix, and call
            // reports it in the exception key.
            log.error("error handleChangeModeTest, reason: " + e);
            throw new Exception(String.format("change mode failed, reason: %s", e));
        }
    }

    /**
     * Runs on every call except the mode switch. The caller uid is checked each time, before the
     * cached flag, so a provider that has already validated still rejects other callers. The
     * remaining steps run only until one full pass succeeds.
     */
    private void validateTestStartConditions() throws Exception {

        try {
            checkCaller();
        } catch (Exception e) {
            final String msg = String.format("error validation test %s", e.getMessage());
            throw new Exception(msg);
        }

        if (initTestValidationDone.get()) {
            return;
        }

        // test_mode is written only by handleChangeModeTest, and defaults to false. Until it is
        // true, every other method fails here.
        final boolean testMode = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("test_mode", false);
        log.debug("test mode = " + testMode);
        if (!testMode) {
            throw new Exception("error validation test must be on test mode");
        }


        if (!initManagerDone) {
            try {
                // The ResetEvent starts unset. The readiness callback sets initManagerDone and
                // signals it, while waitOne blocks this binder thread for at most TIMEOUT
                // milliseconds.
                ResetEvent event = new ResetEvent(false);
                Manager.get().initAndDoWhenReady(getContext().getApplicationContext(), () -> {
                    log.debug("manager is ready");
                    ProcessTools.init(getContext().getApplicationContext());
                    initManagerDone = true;
                    event.set();
                });

                event.waitOne(TIMEOUT);

            } catch (Exception e) {
                // A thrown exception is only logged and the flag check below decides the outcome.
                // Either an exception or a callback that does not arrive within 25 seconds ends in
                // the manager failed to initialize error.
                log.error("init manager is failed");
            }

            if (!initManagerDone) {
                throw new Exception("error validation test reason: " + "manager failed to initialize");
            }

        }

        try {
            // Runs only once the manager is ready. The cause is logged, while the caller sees the
            // fixed failed grant permissions message.
            handleTestPermissions(getContext());
        } catch (Exception e) {
            log.error("", e);
            throw new Exception("error validation test reason: " + "failed grant permissions");
        }

        // Set last, so a pass that fails at any step is retried in full on the next call.
        initTestValidationDone.set(true);
    }

    /**
     * Sets the three wizard and registration preferences to false through one editor and sets OEM
     * properties for test runs. useAMPM is put into the OEM properties only on API 33 (TIRAMISU)
     * and above.
     */
    private void prepareConfiguration() {

        SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        sp.putBoolean("show_wizard", false).apply();
        sp.putBoolean("is_skip_permission_grant_until_first_register", false).apply();
        sp.putBoolean("do_oem_registration", false).apply();
        OEMManager.get().props.put("is_dont_force_deviceadmin", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OEMManager.get().props.put("useAMPM", false);
        }

    }

    /**
     * Binder.getCallingUid gives the uid of the process making this IPC call. The
     * SecurityException for a rejected uid is caught and rethrown as a plain Exception with the
     * same message, so callers see one exception type.
     */
    private void checkCaller() throws Exception {
        try {
            int callerUid = Binder.getCallingUid();
            // only the shell (2000) and root (0) users may call
            if (callerUid != 2000 && callerUid != 0) {
                throw new SecurityException("caller not authenticated");
            }

        } catch (Exception e) {
            log.error(String.format("error check caller %s", e));
            throw new Exception("caller not authenticated");
        }
    }

    /**
     * Compares the method name, ignoring case, against a fixed list and runs the first matching
     * handler, which writes result, needPending and sometimes moreData into res. Any exception,
     * including test not supported for an unknown name, becomes result failed, an exception text
     * prefixed not pass reason and needPending false, so this method always returns a map.
     */
    private HashMap handleTest(String method, JSONObject arguments) {
        HashMap res = new HashMap();
        // These literals are the same strings as the class constants that call reads back.
        final String result_key = "result";
        final String exception_key = "exception";
        final String needPending_key = "needPending";
        log.debug(String.format("start %s test", method));

        try {

            if (StringUtils.equalsIgnoreCase("clearPackageCache", method)) {
                handleClearPackageCache(res, arguments);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("clearUserData", method)) {
                handleClearUserData(res, arguments);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("collectLogFile", method)) {
                handleCollectLogFile(res, arguments);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("disablePackageUser", method)) {
                handleDisableOrEnablePackageUser(res, arguments, false);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("enablePackageUser", method)) {
                handleDisableOrEnablePackageUser(res, arguments, true);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("hideApp", method)) {
                handleShowOrHideApp(res, arguments, false);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("showApp", method)) {
                handleShowOrHideApp(res, arguments, true);
                return res;
            }


            if (StringUtils.equalsIgnoreCase("removeUser", method)) {
                handleCreateOrRemoveUser(res, arguments, false);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("createUser", method)) {
                handleCreateOrRemoveUser(res, arguments, true);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("startPackage", method)) {
                handleStartOrStopPackage(res, arguments, true);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("stopPackage", method)) {
                handleStartOrStopPackage(res, arguments, false);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("setPassword", method)) {
                handleSetPassword(res, arguments);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("uninstallPackage", method)) {
                handleUninstallPackage(res, arguments);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("installPackage", method)) {
                handleInstallPackage(res, arguments);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("lockDevice", method)) {
                handleLockOrUnlockDevice(res, arguments, true);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("unlockDevice", method)) {
                handleLockOrUnlockDevice(res, arguments, false);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("restartDevice", method)) {
                handleRestartDevice(res, arguments);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("shutDownDevice", method)) {
                handleShutDownDevice(res, arguments);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("removeAccount", method)) {
                handleRemoveAccount(res, arguments);
                return res;
            }

            if (StringUtils.equalsIgnoreCase("createInfoDevice", method)) {
                handleCreateInfoDevice(res);
                return res;
            }
            if (StringUtils.equalsIgnoreCase("wipeDevice", method)) {
                handleWipeDevice(res);
                return res;
            }
            throw new Exception("test not supported");
        } catch (Exception e) {
            log.error("error test = " + e);
            res.put(result_key, "failed");
            res.put(exception_key, String.format("not pass reason: %s", e.getMessage()));
            res.put(needPending_key, Boolean.toString(false));
            return res;
        }
    }


    /**
     * Proceeds only when the OEM layer reports its own wipe, the app is a device admin, or the
     * process runs as system on Android 8.0 (O) or later. Otherwise it fails before building any
     * command.
     */
    private void handleWipeDevice(HashMap res) throws Exception {

        if (!OEMManager.get().isOEMWipe() && !DeviceAdminManager.get().isAdmin(Manager.get().appContext) && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ProcessTools.system)) {
            throw new Exception("Not device admin");
        }


        // Wraps a WipeCommand in the command envelope that the OEM handler accepts.
        CommandAndDeviceCommandId command2 = new CommandAndDeviceCommandId();
        WipeCommand wipe = new WipeCommand();
        Command command = new Command(wipe);
        command2.setCommand(command);

        try {

            // The OEM handler gets the first chance, and a true return ends the test with success.
            if (OEMManager.get().handleWipe(command2)) {
                res.put("result", "success");
                res.put("needPending", Boolean.toString(false));
                return;
            }
            // Without admin rights the system-process path broadcasts FACTORY_RESET to the android
            // package. It uses an am shell command when useAMPM and useAMWipe both read true,
            // which is their default when unset, and otherwise sends an Intent through
            // SCManagerClient.
            if (!DeviceAdminManager.get().isAdmin(Manager.get().appContext, true)) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !ProcessTools.system) {
                    throw new Exception("Not device admin");
                }
                if (OEMHelper.get().getBool("useAMPM", true) && OEMHelper.get().getBool("useAMWipe", true)) {
                    // runProcessASync starts the command without waiting, so success here means
                    // the broadcast was launched, not that the wipe happened.
                    SCManagerClient.get().runProcessASync(
                            new String[]{"am", "broadcast", "-p", "android", "--receiver-foreground", "-a", "android.intent.action.FACTORY_RESET"});
                    res.put("result", "success");
                    res.put("needPending", Boolean.toString(false));
                    return;
                }
                Intent intent = new Intent("android.intent.action.FACTORY_RESET");
                intent.setPackage("android");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                SCManagerClient.get().sendBroadcast(intent);
                res.put("result", "success");
                res.put("needPending", Boolean.toString(false));
                return;
            }

            // On the admin path, DeviceAdminManager performs the wipe.
            DeviceAdminManager.get().doWipe();

        } catch (Exception e) {
            // Errors from any branch, including the inner not device admin check, are rethrown
            // with an error prefix.
            throw new Exception("error " + e.getMessage());
        }
        return;
    }

    /**
     * Runs each collector on one ICollector backed by the data map, then writes the map as JSON to
     * a temp file and returns its path in moreData.
     */
    private void handleCreateInfoDevice(HashMap res) throws Exception {

        final HashMap<String, Object> data = new HashMap<>();
        ICollector in = new DeviceInfoExtractorBase(data);
        in.collectBluetoothDevices();
        in.collectCpuTemp();
        in.collectCpuUsage();
        in.collectHdmiData();
        in.collectMemUsage();
        in.collectBattery();
        in.collectAudioSettings();
        in.collectAvailExtStorage();
        in.collectAvailInternalStorage();
        in.collectConnectivityType();
        in.collectDevicePowerState();
        in.collectDeviceSystemInfo(Manager.get(), true, "");
        in.collectLocale();
        in.collectChargerStatus();
        // Location is the only collector routed through ExceptionHandler.handle; an exception from
        // any other collector propagates and fails the test.
        ExceptionHandler.handle(ICollector::collectLocation, in);
        in.collectNTP();
        in.collectRemoteBattery();
        in.collectTracroute();
        in.collectUsers();
        in.collectWifiData();
        in.collectWifiStatus();

        try {
            final String path = saveInfoDeviceOnStorage(data);
            res.put("result", "success");
            res.put("moreData", path);
            res.put("needPending", Boolean.toString(false));
            return;

        } catch (Exception e) {
            throw new Exception("error create device info: " + e.getMessage());
        }

    }

    /**
     * Grants, through SCManagerClient, the permissions the test handlers use. It requires a system
     * process with an active SCManagerClient, and after one success it returns at once for the
     * rest of this instance's life.
     */
    private void handleTestPermissions(Context ctx) throws Exception {

        if (permissionGranted) return;
        try {

            if (!ProcessTools.system || !SCManagerClient.get().active) {
                throw new Exception("System level permission is required");
            }


            // MANAGE_EXTERNAL_STORAGE is an app op that exists from Android 11 (R), so the appops
            // shell command sets it only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SCManagerClient.get().runProcessAndGetOutput(new String[]{"appops", "set", "--uid", ctx.getPackageName(),
                        "MANAGE_EXTERNAL_STORAGE", "allow"}, null);
            }
            SCManagerClient.get().appOpsSetModeALlowMediaProjection(ctx);
            SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
            SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.READ_PHONE_STATE);
            SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
            SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.ACCESS_FINE_LOCATION);

            // Background location exists from Android 10 (Q) and BLUETOOTH_CONNECT from Android 12
            // (S), so each is requested only on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.BLUETOOTH_CONNECT);
            }

            SCManagerClient.get().checkOrGrant(ctx, Manifest.permission.GET_ACCOUNTS);

            permissionGranted = true;

        } catch (Exception e) {
            // Any failed grant stops the rest and leaves permissionGranted false, so the whole
            // list is tried again next time.
            throw new Exception("error handle permissions reason: " + e.getMessage());
        }
    }

    /**
     * Serializes data to JSON and writes it to a fresh temp file from getTempPath. FileWriter
     * opened without append truncates, so the file holds exactly this JSON. createNewFile runs
     * only when the file is not writable, which includes when it does not exist yet.
     */
    private String saveInfoDeviceOnStorage(HashMap data) throws Exception {


        try {
            final String pathFile = getTempPath();
            log.debug("path = " + pathFile);
            if (StringUtils.isEmpty(pathFile)) {
                throw new Exception("failed to create temp path");
            }
            final String json = JsonTools.get().ObjToString(data);

            // An empty JSON string counts as a failure and is not written as an empty file.
            if (StringUtils.isEmpty(json)) {
                throw new Exception("failed to convert object to string reason: " + "empty data");
            }
            final File file = new File(pathFile);
            if (!file.canWrite()) {
                file.createNewFile();
            }
            try (FileWriter fileWriter = new FileWriter(file)) {
                fileWriter.append(json);
                fileWriter.flush();
            }

            return pathFile;
        } catch (Exception e) {
            throw new Exception("failed to save " + e);
        }


    }

    /**
     * Removes the first account whose name matches accountName, ignoring case, and needs a system
     * process. When AccountManager returns an empty list, the lookup falls back to
     * SCManagerClient.getAccounts.
     */
    private void handleRemoveAccount(HashMap res, JSONObject arguments) throws Exception {

        String name;
        Account accountToRemove = null;
        boolean exist = false;
        if (arguments != null && arguments.has("accountName")) {
            name = (arguments.getString("accountName"));

        } else {
            name = null;
        }

        if (StringUtils.isEmpty(name)) {
            throw new Exception("account name is required");
        }

        if (!ProcessTools.system) {
            throw new Exception("System level permission is required");
        }
        Account[] accountList = AccountManager.get(Manager.get().appContext).getAccounts();
        if (accountList.length == 0) {
            if (ProcessTools.system) {
                accountList = SCManagerClient.get().getAccounts();
            }
        }
        for (Account account : accountList) {
            if (StringUtils.equalsIgnoreCase(name, account.name)) {
                exist = true;
                accountToRemove = account;
                break;
            }
        }

        if (!exist) {
            throw new Exception("error remove, account not found");
        }

        // Removal goes through SCManagerClient whichever list found the account.
        SCManagerClient.get().removeGoogleAccount(accountToRemove);
        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Requires pathInstallPackage and a properties object that is not empty. The properties become
     * a HashMap stored as a Serializable under properties in the Bundle given to PackageInstaller,
     * and success is reported once InstallPackageWithResult returns without throwing.
     */
    private void handleInstallPackage(HashMap res, JSONObject arguments) throws Exception {
        String pathInstall = "";
        HashMap<String, Object> props = new HashMap<>();
        if (arguments != null && arguments.has("pathInstallPackage")) {
            pathInstall = (arguments.getString("pathInstallPackage"));

        } else {
            pathInstall = null;
        }

        if (StringUtils.isEmpty(pathInstall)) {
            throw new Exception("path of install package is required");
        }

        if (arguments != null && arguments.has("properties")) {
            // Example: properties {"a":1,"b":null} becomes {a=1}. JSON nulls are dropped, so
            // properties that are all null fail the check below.
            props = convertToMap(arguments.getJSONObject("properties"));
        }
        if (props.isEmpty()) {
            throw new Exception("props of install package is required");
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("properties", props);
        PackageInstaller.InstallPackageWithResult(Manager.get().appContext, pathInstall, false, bundle, "");
        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Copies a JSON object into a HashMap. Array values become lists, converted recursively, and
     * keys whose value is JSON null are skipped.
     */
    private HashMap<String, Object> convertToMap(JSONObject jsonObject) throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONArray) {
                value = convertToList((JSONArray) value);
            }
            if (value != JSONObject.NULL) {
                map.put(key, value);
            }
        }
        return map;
    }

    /**
     * Converts an array one element at a time, recursing into nested arrays and objects. Unlike
     * convertToMap it keeps JSON null entries, so [1,null,[2]] becomes a three-element list whose
     * middle entry is still JSONObject.NULL.
     */
    private List<Object> convertToList(JSONArray jsonArray) throws Exception {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONArray) {
                value = convertToList((JSONArray) value);
            } else if (value instanceof JSONObject) {
                value = convertToMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Requires packageName. Uninstallation is left to PackageTools, and any exception it throws
     * fails the test.
     */
    private void handleUninstallPackage(HashMap res, JSONObject arguments) throws Exception {

        String packageName;
        if (arguments != null && arguments.has("packageName")) {
            packageName = (arguments.getString("packageName"));
        } else {
            packageName = null;
        }

        if (StringUtils.isEmpty(packageName)) {
            throw new Exception("package name is required");
        }

        PackageTools.uninstallPackage(Manager.get().appContext, packageName);
        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Requires a non-empty password, then passes it to DeviceAdminManager.deviceResetPassword
     * together with the application context.
     */
    private void handleSetPassword(HashMap res, JSONObject arguments) throws Exception {


        String password = null;
        if (arguments != null && arguments.has("password")) {
            password = (arguments.getString("password"));
        } else {
            password = null;
        }
        if (StringUtils.isEmpty(password)) {
            throw new Exception("A password is required");
        }
        DeviceAdminManager.get().deviceResetPassword(password, Manager.get().appContext);
        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));
    }

    /**
     * Dumps the current log buffer to a new temp file and returns its path in moreData. logcat -d
     * prints what is buffered and exits instead of streaming, and -f names the output file.
     */
    private void handleCollectLogFile(HashMap res, JSONObject arguments) throws Exception {
        try {
            final String pathFile = getTempPath();
            log.debug("path = " + pathFile);
            if (StringUtils.isEmpty(pathFile)) {
                throw new Exception("failed to create temp path");
            }

            // The returned map is read only for a non-empty error entry, and that entry becomes
            // the failure message.
            final Map ret = SCManagerClient.get().runProcessAndGetOutput(new String[]{"logcat", "-d", "-f", pathFile}, null);

            if (ret == null) {
                throw new Exception("collect log file return without result");
            }
            if (ret.containsKey("error") && StringUtils.isNotEmpty((String) ret.get("error"))) {
                throw new Exception((String) ret.get("error"));
            }
            res.put("result", "success");
            res.put("needPending", Boolean.toString(false));
            res.put("moreData", pathFile);
            return;
        } catch (Exception e) {
            throw new Exception("error collect log file " + e);
        }

    }

    /**
     * Clears all data of packageName through SCManagerClient.pmClear. It requires packageName and
     * a system process.
     */
    private void handleClearUserData(HashMap res, JSONObject arguments) throws Exception {

        String packageName;
        if (arguments != null && arguments.has("packageName")) {
            packageName = (arguments.getString("packageName"));
        } else {
            packageName = null;
        }
        if (StringUtils.isEmpty(packageName)) {
            throw new Exception("package name is required");
        }

        if (!ProcessTools.system) {
            throw new Exception("system privileges is required");
        }

        SCManagerClient.get().pmClear(packageName);
        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Clears the package cache, then uses verifyCacheBytes to confirm the cache size is exactly
     * zero. A size above zero after clearing fails the test.
     */
    private void handleClearPackageCache(HashMap res, JSONObject arguments) throws Exception {

        String packageName;
        if (arguments != null && arguments.has("packageName")) {
            packageName = (arguments.getString("packageName"));
        } else {
            packageName = null;
        }
        if (StringUtils.isEmpty(packageName)) {
            throw new Exception("package name is required");
        }

        if (!ProcessTools.system) {
            throw new Exception("system privileges is required");
        }

        SCManagerClient.get().clearAppCache(Manager.get().appContext, packageName);
        verifyCacheBytes(packageName);
        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }


    /**
     * Accepts exactly three strings, the SSID, password and security protocol, and each must be
     * non-empty. Only WPA, matched ignoring case, is accepted; any other protocol throws with its
     * name in the message.
     */
    private void handleAddWifi(HashMap res, String[] args) throws Exception {


        if (args == null || args.length != 3) {
            throw new Exception("invalid arguments");
        }
        final String networkSSID = args[0];
        final String networkPass = args[1];
        final String securityProtocol = args[2];

        if (StringUtils.isEmpty(networkSSID)) {
            throw new Exception("ssid must not be empty");
        }
        if (StringUtils.isEmpty(networkPass)) {
            throw new Exception("password must not be empty");
        }
        if (StringUtils.isEmpty(securityProtocol)) {
            throw new Exception("security protocol must not be empty");
        }

        if (StringUtils.equalsIgnoreCase("WPA", securityProtocol)) {
            log.debug(String.format("ssid = %s", networkSSID));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                oldAddWifiApi(res, networkSSID, networkPass);
            } else {
                oldAddWifiApi(res, networkSSID, networkPass);
            }

        } else {
            throw new Exception(String.format("%s not supported", securityProtocol));
        }

    }

    private void handleShutDownDevice(HashMap res, JSONObject arguments) throws Exception {
        try {
            // The OEM layer is tried first, and when it reports a shutdown the method returns at
            // once.
            if (OEMManager.get().shutdown()) {
                return;
            }
        } catch (Exception e) {
            throw new Exception("failed shutdown, " + e.getMessage());
        }

        // Other paths run on a background thread, so res is filled and returned before the device
        // powers off. The first available privilege wins, in the order ProcessTools.system, knox,
        // vendorsdk, and failures inside the thread are only logged.
        new Thread("shutdown test") {
            @Override
            public void run() {
                try {
                    if (ProcessTools.system) {
                        SCManagerClient.get().shutdown();
                    } else if (ProcessTools.knox) {
                        KnoxManager.get().shutdown();
                    } else if (ProcessTools.vendorsdk) {
                        VendorSdkManager.get().vendorSdk.shutdown();
                    } else {
                        log.warn("system privileges is required");
                    }
                } catch (Exception e) {
                    String strerror = "failed shutdown, reason:  " + e;
                    log.error(strerror);

                }
            }
        }.start();
        // needPending is true because the shutdown happens after this method returns. Success
        // means only that the thread was started.
        res.put("result", "success");
        res.put("needPending", Boolean.toString(true));
    }

    private void handleRestartDevice(HashMap res, JSONObject arguments) throws Exception {

        boolean byOem = false;
        try {
            CommandAndDeviceCommandId command2 = new CommandAndDeviceCommandId();
            CommandRestartDevice restart = new CommandRestartDevice();
            Command command = new Command(restart);
            command2.setCommand(command);

            // The OEM handler gets the reboot command first, and a true return ends the method at
            // once.
            byOem = OEMManager.get().handleReboot(command2);
        } catch (Exception e) {
            throw new Exception("failed reboot, " + e.getMessage());
        }
        if (byOem) {
            return;

        }
        new Thread("reboot test") {
            @Override
            public void run() {
                try {
                    // The 3000 ms pause runs on the thread after res has been filled and call has
                    // returned, before the reboot request is made.
                    Thread.sleep(3000);

                    if (ProcessTools.system) {
                        SCManagerClient.get().reboot();
                    } else if (ProcessTools.knox) {
                        KnoxManager.get().reboot("MDM command");
                    } else if (ProcessTools.vendorsdk) {
                        VendorSdkManager.get().vendorSdk.reboot();

                    } else {
                        log.warn("system privileges is required");
                    }
                } catch (Exception e) {
                    String strerror = "failed reboot, reason:  " + e;
                    log.error(strerror);

                }
            }
        }.start();
        // As with shutdown, success means only that the reboot thread started, so needPending is
        // true.
        res.put("result", "success");
        res.put("needPending", Boolean.toString(true));
    }

    /**
     * The lock message defaults to empty and is used only when locking. On an Android TV device
     * where the process is neither system nor device owner, ATVManager handles the whole command.
     * Otherwise locking uses DeviceAdminManager.lockScreen, and unlocking tries the OEM handler
     * first and falls back to doResetPassword when it returns false.
     */
    private void handleLockOrUnlockDevice(HashMap res, JSONObject arguments, boolean isLock) throws Exception {

        String lockMessage = "";
        if (arguments != null && arguments.has("lockMessage")) {
            lockMessage = (arguments.getString("lockMessage"));
        }

        CommandLock lock = new CommandLock();
        lock.setLock(isLock);
        lock.setLock_message(lockMessage);

        if (ATVManager.get().isATV(Manager.get().appContext) && !ProcessTools.system && !ProcessTools.deviceOwner) {
            try {
                ATVManager.get().handleLockCommand(lock);
                res.put("result", "success");
                res.put("needPending", Boolean.toString(false));
                return;
            } catch (Exception e) {
                throw new Exception("lock by ATV (not system and not device owner) failed " + e);
            }

        } else {
            if (lock.isLock()) {
                DeviceAdminManager.get().lockScreen(Manager.get().appContext, lock.getLock_message());
            } else {
                if (!OEMManager.get().handleLock(false)) {
                    DeviceAdminManager.get().doResetPassword(Manager.get().appContext);
                }
            }
        }

        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Adds the network through NetworkTools with autoJoin true, and any failure is wrapped with
     * the failed add wifi prefix.
     */
    private void oldAddWifiApi(HashMap res, String networkSSID, String networkPass) throws Exception {
        HashMap args = new HashMap();
        args.put("autoJoin", true);
        try {
            NetworkTools.addWifi(Manager.get().appContext, networkSSID, networkPass, args);

        } catch (Exception e) {
            throw new Exception(String.format("failed add wifi: %s", e));
        }


        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Builds a single WPA2 network suggestion and registers it with WifiManager. Any status other
     * than STATUS_NETWORK_SUGGESTIONS_SUCCESS, such as a rejected or duplicate suggestion, throws
     * with the numeric status.
     */
    private void newAddWifiApi(HashMap res, String networkSSID, String networkPass, String securityProtocol) throws Exception {
        List<WifiNetworkSuggestion> list = new ArrayList<>();

        WifiNetworkSuggestion proposal = new WifiNetworkSuggestion.Builder()
                .setSsid(networkSSID)
                .setWpa2Passphrase(networkPass)
                .build();
        list.add(proposal);
        WifiManager wifiManager = (WifiManager) Manager.get().getAppContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            throw new Exception("wifi service not exist");
        }
        final int status = wifiManager.addNetworkSuggestions(list);
        log.debug("status = " + status);
        if (status != WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
            throw new Exception("failed to connected with status " + status);
        }


        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));


    }


    /**
     * Both directions require packageName to name a package that PackageTools reports as existing.
     */
    private void handleStartOrStopPackage(HashMap res, JSONObject arguments, boolean isStart) throws Exception {


        String packageName;
        if (arguments != null && arguments.has("packageName")) {
            packageName = (arguments.getString("packageName"));
            log.debug("package name = " + packageName);
        } else {
            packageName = null;
        }
        if (StringUtils.isEmpty(packageName)) {
            throw new Exception("package name is required");
        }
        if (!PackageTools.isPackageExists(Manager.get().getAppContext(), packageName)) {
            throw new Exception(String.format("package %s does not exist", packageName));
        }
        // Stopping builds a CommandStopPackage command with id 1 and lets the OEM layer handle it.
        // PackageTools.stop is used only when that returns false.
        if (!isStart) {
            CommandStopPackage data = new CommandStopPackage();
            data.setPackageID(packageName);
            Command command1 = new Command();
            command1.setCommandData(data);
            command1.setId("1");
            if (OEMManager.get().handleCommandStopPackage(command1, data)) {
                res.put("result", "success");
                res.put("needPending", Boolean.toString(false));
                return;
            }
            PackageTools.stop(Manager.get().appContext, data.getPackageName());

        }
        else {
            // Starting resolves the launch intent, passing whether the device is Android TV. It
            // needs FLAG_ACTIVITY_NEW_TASK because it starts from the application context, not an
            // activity, and setFlags replaces any flags the intent already had.
            Intent intent = ActivityTools.getLaunchIntentForPackage(Manager.get().appContext, packageName, OEMManager.get().isATV(Manager.get().appContext));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Manager.get().appContext.startActivity(intent);
        }

        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }


    /**
     * userName is required for both create and remove, while userID is read only for removal. The
     * name is matched against existing users ignoring case: creation fails if a match exists, and
     * removal fails if none does.
     */
    private void handleCreateOrRemoveUser(HashMap res, JSONObject arguments, boolean isCreate) throws Exception {


        String userName;
        String userId;
        if (arguments != null) {
            if (arguments.has("userName")) {
                userName = (arguments.getString("userName"));
            } else {
                userName = null;
            }
            if (!isCreate) {
                if (arguments.has("userID")) {
                    userId = (arguments.getString("userID"));
                } else {
                    userId = null;
                }
            } else {
                userId = null;
            }


        } else {
            userName = null;
            userId = null;
        }
        if (StringUtils.isEmpty(userName)) {
            throw new Exception("user is required");
        }

        UserInfo userInfo = null;
        for (UserInfo user : MultiUsersManager.getUserList()) {
            if (StringUtils.equalsIgnoreCase(user.getName(), userName)) {
                userInfo = user;
                break;
            }
        }
        if (isCreate) {
            if (userInfo != null) {
                throw new Exception(String.format("User %s already exists", userName));
            }
            SCManagerClient.get().pmCreateUser(userName);

        } else {
            if (!StringUtils.isNotEmpty(userId)) {
                throw new Exception("userId is required");
            }
            if (userInfo == null) {
                throw new Exception(String.format("User %s does not exist", userName));
            }
            // The user removed is the one with the given userID; the name lookup only checks
            // existence. A userID that is not a number throws NumberFormatException, which
            // handleTest reports as failed.
            SCManagerClient.get().pmRemoveUser(Integer.parseInt(userId));
        }

        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Calls Manager.show or Manager.hide and does not read arguments.
     */
    private void handleShowOrHideApp(HashMap res, JSONObject arguments, boolean isShow) throws Exception {
        if (isShow) {
            Manager.get().show();
        } else {
            Manager.get().hide();
        }


        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Requires packageName. Enabling calls PackageTools.enable with true, and disabling goes
     * through PackageTools.disablePackageUser.
     */
    private void handleDisableOrEnablePackageUser(HashMap res, JSONObject arguments, boolean isEnable) throws Exception {


        String packageName;
        if (arguments != null && arguments.has("packageName")) {
            packageName = (arguments.getString("packageName"));
            log.debug("package name = " + packageName);
        } else {
            packageName = null;
        }
        if (StringUtils.isEmpty(packageName)) {
            throw new Exception("package name required");
        }

        if (isEnable) {
            PackageTools.enable(Manager.get().appContext, packageName, true);
        } else {
            PackageTools.disablePackageUser(packageName);
        }

        res.put("result", "success");
        res.put("needPending", Boolean.toString(false));

    }

    /**
     * Builds a unique file path in the ProcessTools temp folder and creates the folder first. The
     * return value of mkdirs, false when the folder already exists, is ignored. The result is the
     * folder, a slash, a random UUID and .txt; the file itself is not created here.
     */
    private String getTempPath() throws Exception {
        try {
            final String dir = ProcessTools.getTempFolder(Manager.get().appContext);
            File file = new File(dir);
            file.mkdirs();
            return dir + "/" + UUID.randomUUID().toString() + ".txt";
        } catch (Exception e) {
            throw new Exception("error create temp path");
        }

    }

    /**
     * Reads the package's storage stats through SCManagerClient.callService, naming storagestats
     * and queryStatsForPackage with the default storage volume and the user handle of the
     * package's uid. It passes only when stats are returned and cache bytes are exactly 0.
     */
    private void verifyCacheBytes(String packageName) throws Exception {

        try {
            final ApplicationInfo ai = Manager.get().appContext.getPackageManager().getApplicationInfo(packageName, 0);
            StorageStats stats = ((StorageStats) SCManagerClient.get().callService("storagestats", "queryStatsForPackage",
                    new Class[]{UUID.class, String.class, UserHandle.class},
                    StorageManager.UUID_DEFAULT, packageName, UserHandle.getUserHandleForUid(ai.uid)));

            if (stats != null && stats.getCacheBytes() == 0) {
                return;
            }
            // The generic catch below catches this, so the caller sees java.lang.Exception: clear
            // failed, which is the String.format of the exception.
            throw new Exception("clear failed");
        } catch (PackageManager.NameNotFoundException ex) {
            // A package that this app's PackageManager does not know is reported as package not
            // found.
            throw new Exception("package not found");
        } catch (Exception e) {
            throw new Exception(String.format("%s", e));
        }
    }

    /**
     * The data-access overrides return null or 0, so this provider does its work only through
     * call.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
