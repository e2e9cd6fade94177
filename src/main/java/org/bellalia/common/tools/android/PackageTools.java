/*
 * Package-management helpers for an app that may run as root, as a system app, as device owner,
 * through KnoxManager or through a vendor SDK; static flags in ProcessTools choose which backend
 * each operation uses. The mutating operations (kill, uninstall, enable/disable) share one
 * pattern: strip any "/class" suffix from the package name, refuse to act on the caller's own
 * package, then try backends in a fixed priority order. The read-only helpers query
 * PackageManager, StorageStatsManager or UsageStatsManager and return plain lists, maps, strings
 * or flags. The last two methods decide whether a service should start in the foreground, from OEM
 * settings and shared preferences.
 */
package org.bellalia.common.tools.android;

import android.Manifest;
import android.app.PendingIntent;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.bellalia.samsung.scmanager.KnoxManager;
import com.bellalia.scmanager.SCManagerClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.oem.OEMHelper;
import org.bellalia.common.tools.android.vendorsdk.VendorSdkManager;

public class PackageTools {
    static Logger log = LoggerFactory.getLogger(PackageTools.class);

    /**
     * Returns one map per installed application, keyed "p" (package name), "s" (app bytes), "ds"
     * (data bytes) and "cs" (cache bytes), for the user in ProcessTools.currentUserID. A package
     * whose stats query throws is left out after a debug log, so the list can be shorter than the
     * installed set.
     */
    public static ArrayList<HashMap> getPackagesStats(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        int userId = ProcessTools.currentUserID;

        StorageStatsManager storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        ArrayList<HashMap> packagesSizes = new ArrayList<>();
        for(ApplicationInfo packageInfo:packages)
        {
            try {
                // The storage UUID from ApplicationInfo selects the volume the package lives on,
                // so apps moved to adoptable storage are measured where they are.
                StorageStats storageStats = storageStatsManager.queryStatsForPackage(packageInfo.storageUuid,packageInfo.packageName, UserHandle.of(userId));
                String packageName = packageInfo.packageName;
                Long codeSize = storageStats.getAppBytes();
                Long dataSize = storageStats.getDataBytes();
                Long cacheSize = storageStats.getCacheBytes();
                HashMap<String, Object> packageSizes = new HashMap<>();
                packageSizes.put("p", packageName);
                packageSizes.put("s", codeSize);
                packageSizes.put("ds", dataSize);
                packageSizes.put("cs", cacheSize);
                packagesSizes.add(packageSizes);
            }catch (Exception e)
            {
                log.debug(e.getMessage());
            }
        }
        return packagesSizes;
    }

    /**
     * Exact, case-sensitive match against installed applications; uninstallPackage calls this
     * after the root shell path and while polling in the device-owner path.
     */
    public static boolean isPackageExists(Context context, String app) {
        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(app))
                return true;
        }
        return false;
    }

    /**
     * Unlike the single-name overload, this one matches the name ignoring case and also requires
     * versionCode to be at least version_code. For example, installed version 12 passes for 10 or
     * 12 but fails for 13.
     */
    public static boolean isPackageExists(Context context, String app, int version_code) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> piList = pm.getInstalledPackages(0);
        PackageInfo pi;
        for (int i = 0; i < piList.size(); i++) {
            pi = piList.get(i);
            if (pi.packageName.equalsIgnoreCase(app) && pi.versionCode >= version_code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the version through the SCManagerClient service instead of the local PackageManager; a
     * null answer becomes NameNotFoundException, so callers get the same exception as from
     * getPackageVersion.
     */
    public static int getLibPackageVersion(String app) throws PackageManager.NameNotFoundException, RemoteException {
        SCManagerClient scMan = SCManagerClient.get();
        PackageInfo pi = scMan.getPackageVersionInfoPriv2(app);
        if (pi == null) {
            throw new PackageManager.NameNotFoundException("Package not found: " + app);
        }
        return pi.versionCode;
    }

    /**
     * GET_UNINSTALLED_PACKAGES lets this also find packages that are uninstalled but still have
     * data kept, instead of throwing for them.
     */
    public static int getPackageVersion(Context context, String app) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(app, PackageManager.GET_UNINSTALLED_PACKAGES);
        return pi.versionCode;
    }

    public static PackageInfo getPackageVersionInfo(Context context, String app) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        return pm.getPackageInfo(app, PackageManager.GET_UNINSTALLED_PACKAGES);
    }

    /**
     * Stops a package using the first backend whose flag is set: KnoxManager, then device owner,
     * then root force-stop. If none of these flags is set, it returns without doing anything and
     * without error.
     */
    public static void kill(Context context, String app) throws Exception {
        try {
            // Accepts component strings such as "com.example/.Main" (the form
            // getDefaultLauncherCompName returns) and keeps only "com.example".
            int index = app.indexOf("/");
            if (index != -1)
                app = app.substring(0, index);
        } catch (Exception e) {
            log.error("", e);
        }

        // Must come after the suffix is stripped, otherwise "own.pkg/x" would slip past this
        // check.
        if (StringUtils.equalsIgnoreCase(context.getPackageName(), app)) {
            throw new Exception("Cannot stop own package");
        }
        if (ProcessTools.knox) {
            KnoxManager.get().killPackage(app);
        } else if (ProcessTools.deviceOwner || ProcessTools.deviceOwnerSecondary) {
            // A device owner has no direct force-stop here, so the app is disabled and at once
            // re-enabled. Hidden apps are skipped so this cycle does not change their state.
            if (!DeviceAdminTools.isApplicationHidden(app)) {
                DeviceAdminTools.enableApp(app, false);
                DeviceAdminTools.enableApp(app, true);
            }
        } else if (ProcessTools.root) {
            SCManagerClient.get().amForceStop(app);
        }
    }

    public static void uninstallPackage(Context context, String app) throws Exception {
        uninstallPackage(context, app, null);
    }
    /**
     * A failed UserManager lookup is logged and counts as "no restriction", so uninstallPackage
     * then goes on to try the uninstall.
     */
    public static boolean userHasUninstallRestriction(Context ctx) {
        try {
            UserManager um = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
            return um.hasUserRestriction(UserManager.DISALLOW_UNINSTALL_APPS);
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }
    /**
     * Order of checks: user restriction, own package, OEM hook, then backend by mode. A true
     * result from OEMHelper ends the call. The root branch picks vendor SDK, then KnoxManager,
     * then system service, then a shell command. The non-root, non-device-owner fallback only
     * opens the system uninstall screen.
     */
    public static void uninstallPackage(Context context, String app, Intent intent) throws Exception {
        try {
            int index = app.indexOf("/");
            if (index != -1)
                app = app.substring(0, index);
        } catch (Exception e) {
            log.error("", e);
        }

        if (userHasUninstallRestriction(context)) {
            throw new Exception("Uninstall apps is disallowed");
        }
        if (StringUtils.equalsIgnoreCase(context.getPackageName(), app)) {
            throw new Exception("Cannot uninstall own package");
        }
        // OEMHelper gets the first chance at every uninstall, including in root and device-owner
        // modes; false means it did not handle the package.
        if (OEMHelper.get().uninstallPackage(context, app, intent)) {
            return;
        }

        if (ProcessTools.root) {
            if (ProcessTools.vendorsdk) {
                VendorSdkManager.get().vendorSdk.uninstallPackage(app);
            } else if (ProcessTools.knox) {
                if (!KnoxManager.get().uninstallPackage(app))
                    throw new Exception("Uninstall " + app + " failed");
            } else {
                log.debug("uninstalling: " + app);
                if (ProcessTools.system) {
                    SCManagerClient.get().uninstallPackage(context, app);
                } else {
                    // The name is joined into a root shell command line, so only names made of
                    // letters, digits, '_' and '.' may reach it.
                    if (!isValidPackageName(app)) {
                        throw new Exception("Invalid package name: " + app);
                    }
                    ProcessTools.runAsRootSync("pm uninstall " + MultiUsersManager.multiUserCommandLine() + " " + app, "uninstalling " + app);
                    // The shell command's result is not inspected; whether the package is still
                    // listed afterwards is what decides success.
                    if (isPackageExists(context, app)) {
                        throw new Exception("Uninstall Failed");
                    }
                }
            }
        } else if (ProcessTools.deviceOwner) {
            // A default broadcast intent is supplied because PackageInstaller.uninstall needs an
            // IntentSender for its status callback.
            if (intent == null)
                intent = new Intent("uninstallAppIntent");

            PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            PackageInstaller pigi = context.getPackageManager().getPackageInstaller();
            pigi.uninstall(app, pi.getIntentSender());

            // poll until the package is gone
            boolean still_there = true;
            // Waits at most 30 checks with 6000 ms sleeps between them, about 3 minutes in total;
            // the loop exits as soon as the package is gone.
            for (int i = 0; i < 30; i++) {
                still_there = isPackageExists(context, app);
                if (!still_there) {
                    break;
                }
                Thread.sleep(6000L);
            }

            if (still_there)
                throw new Exception("Uninstall Failed");
        } else {
            // Only starts the confirmation screen and returns at once; the user may still cancel,
            // and no failure is reported in that case.
            Intent intent1 = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", app, null));
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent1);
        }
    }

    /**
     * Rejects null or empty names, and any name with a character other than ASCII letters, digits,
     * '_' and '.'. For example "com.a_b.c2" passes, while "com.a b" fails at the space and
     * "com.a;x" fails at ';'.
     */
    private static boolean isValidPackageName(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '.';
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * Unlike enable, this neither strips a "/class" suffix nor protects the caller's own package.
     * Its last fallback is the per-user call on SCManagerClient, not the plain package call.
     */
    public static void disablePackageUser(String app) throws Exception {
        try {
            if (ProcessTools.knox) {
                KnoxManager.get().enablePackage(app, false);
            } else if (ProcessTools.vendorsdk) {
                VendorSdkManager.get().vendorSdk.disableApp(app, false);
            } else if (ProcessTools.deviceOwner) {
                DeviceAdminTools.enableApp(app, false);
            } else {
                SCManagerClient.get().pmEnableDisableUserPkg(app, false);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Toggles a single component rather than a whole package; only KnoxManager and SCManagerClient
     * are tried, with no device-owner or vendor SDK path.
     */
    public static void enableComp(ComponentName componentName, Boolean enable) throws Exception {
        if (ProcessTools.knox) {
            KnoxManager.get().getmEDM().getApplicationPolicy().setApplicationComponentState(componentName, enable);
        } else {
            SCManagerClient.get().pmEnableDisableComp(
                    componentName.getPackageName(),
                    componentName.getClassName(),
                    enable
            );
        }
    }

    /**
     * The own-package guard only blocks disabling, so enabling the caller's package is allowed.
     * Backend priority is KnoxManager, vendor SDK, device owner, then SCManagerClient.
     */
    public static void enable(Context context, String app, Boolean enable) throws Exception {
        try {
            int index = app.indexOf("/");
            if (index != -1)
                app = app.substring(0, index);
        } catch (Exception e) {
            log.error("", e);
        }

        if (!enable && StringUtils.equalsIgnoreCase(context.getPackageName(), app)) {
            throw new Exception("Cannot disable own package");
        }
        if (ProcessTools.knox) {
            KnoxManager.get().enablePackage(app, enable);
        } else if (ProcessTools.vendorsdk) {
            VendorSdkManager.get().vendorSdk.disableApp(app, enable);
        } else if (ProcessTools.deviceOwner) {
            DeviceAdminTools.enableApp(app, enable);
        } else {
            SCManagerClient.get().pmEnableDisablePkg(app, enable);
        }
    }

    /**
     * Same behaviour as kill, under a second name.
     */
    public static void stop(Context context, String app) throws Exception {
        kill(context, app);
    }

    /**
     * Only root mode is supported; other modes throw. When OEMHelper allows permission grants,
     * PACKAGE_USAGE_STATS is granted first, unless the OEM skip list names it, because the query
     * below returns nothing useful without it.
     */
    public static List<UsageStats> getUsageStats(Context context) throws Exception {
        if (ProcessTools.root) {
            if (OEMHelper.get().doGrantPermits(context)) {
                if (OEMHelper.get().isSkipPermission(Manifest.permission.PACKAGE_USAGE_STATS)) {
                    log.debug(Manifest.permission.PACKAGE_USAGE_STATS + ", on the skip_permissions list; not granting!");
                } else {
                    SCManagerClient.get().checkOrGrant(context, Manifest.permission.PACKAGE_USAGE_STATS);
                }
            }
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            long ts = System.currentTimeMillis();
            // A start of 0 asks for daily buckets from the epoch up to now, so the system returns
            // whatever daily history it still keeps.
            return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, ts);
        }
        throw new Exception("No permission");
    }

    /**
     * Returns the label resolved with resources forced to Locale.US, so the result does not depend
     * on the device language. If the label resource cannot be resolved this way, it falls back to
     * PackageManager's label. An unknown package gives "".
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            // Retrieving the application info
            ai = pm.getApplicationInfo(packageName, 128);

            Locale locale = Locale.US;
            Configuration conf = new Configuration();

            conf.locale = locale;
            Resources res = pm.getResourcesForApplication(packageName);
            // Changes the configuration of this Resources object, which getResourcesForApplication
            // returned for the other package, not the caller's own resources.
            res.updateConfiguration(conf, context.getResources().getDisplayMetrics());

            String label = "";
            try {
                label = res.getString(ai.labelRes);
                pm.getApplicationLabel(ai).toString();
            } catch (Resources.NotFoundException e) {
                label = pm.getApplicationLabel(ai).toString();
            }

            return label;

        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Returns the icon as a 32x32 PNG encoded in Base64, or null when the package is unknown, the
     * icon cannot become a bitmap, or any step throws.
     */
    public static String getPkgIcon(Context context, String pkg) {
        PackageManager pm = context.getPackageManager();
        Drawable pkgIcon = null;

        String sEcodedImage = null;
        try {
            try {
                pkgIcon = pm.getApplicationIcon(pkg);
            } catch (PackageManager.NameNotFoundException e) {
            }

            if (pkgIcon != null) {
                Bitmap bitmap = BitmapTools.applicationIconToBitmap(pkgIcon);
                if (bitmap == null) {
                    log.debug("bitmap is null for " + pkg);
                    return null;
                }
                // Filtering is off, so scaling uses nearest-neighbour sampling; the output is
                // always exactly 32x32, whatever the source size or aspect ratio.
                Bitmap resized = Bitmap.createScaledBitmap(bitmap, 32, 32, false);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                resized.compress(Bitmap.CompressFormat.PNG, 100, baos);

                byte[] b = baos.toByteArray();
                // Base64.DEFAULT inserts line breaks into longer output, so receivers must accept
                // wrapped Base64.
                byte[] encodedImage = Base64.encode(b, Base64.DEFAULT);
                sEcodedImage = new String(encodedImage);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return sEcodedImage;
    }

    /**
     * Lists the names of every package PackageManager returns with GET_UNINSTALLED_PACKAGES; no
     * filter is applied to the list.
     */
    public static ArrayList<String> getHiddenApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);

        ArrayList<String> hiddenPackages = new ArrayList<>();

        for (PackageInfo pi : packages) {
            hiddenPackages.add(pi.packageName);
        }
        return hiddenPackages;
    }

    /**
     * Collects packages with a launcher activity, and on leanback devices also those with a
     * leanback launcher activity. The HashSet removes packages found by both queries, so the
     * returned order is not defined.
     */
    public static ArrayList<String> getPackagesWithLauncherIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        Set<String> pkgAppsList = new HashSet<>();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        log.debug("getPackagesWithLauncherIcon flags: " + (PackageManager.MATCH_ALL | PackageManager.GET_UNINSTALLED_PACKAGES));
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> mApps = pm.queryIntentActivities(i, PackageManager.MATCH_ALL | PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ResolveInfo resolveInfo : mApps) {
            pkgAppsList.add(resolveInfo.activityInfo.packageName);
        }

        // A failure in the leanback query is only logged; the launcher results gathered so far are
        // still returned.
        try {
            if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
                Intent li = new Intent(Intent.ACTION_MAIN, null);
                li.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);

                final List<ResolveInfo> lApps = pm.queryIntentActivities(li, PackageManager.MATCH_ALL | PackageManager.GET_UNINSTALLED_PACKAGES);
                for (ResolveInfo resolveInfo : lApps) {
                    pkgAppsList.add(resolveInfo.activityInfo.packageName);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }

        return new ArrayList<>(pkgAppsList);
    }

    /**
     * Returns the resolved home activity as "package/class", the form that kill, uninstallPackage
     * and enable cut back to a package name.
     */
    public static String getDefaultLauncherCompName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.activityInfo.packageName + "/" + resolveInfo.activityInfo.name;
    }

    /**
     * An instance method, unlike the rest of the class. It compares only the first signing
     * certificate of the package with that of the "android" package; an unknown package name gives
     * false.
     */
    public boolean isSignedBySystem(PackageManager packageManager, String packageName) {
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            PackageInfo sys = packageManager.getPackageInfo("android",
                    PackageManager.GET_SIGNATURES);
            return (packageInfo != null && packageInfo.signatures != null
                    && sys.signatures[0].equals(packageInfo.signatures[0]));
        } catch (PackageManager.NameNotFoundException e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Calls ApplicationInfo's hidden isPrivilegedApp method by reflection. The privateFlags field
     * is read only for logging, and failing to read it does not stop the check. Any reflection
     * failure gives false.
     */
    public static boolean isPrivilegedApp(ApplicationInfo appInfo) {
        try {
            try {
                Object flags = ApplicationInfo.class.getField("privateFlags").get (appInfo);
                log.debug("privateFlags: " + flags);
            } catch (Exception e) {
                log.error("", e);
            }

            return (Boolean) ApplicationInfo.class.getDeclaredMethod("isPrivilegedApp").invoke(appInfo);
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * True for apps shipped on the system image, including ones since updated by the user
     * (FLAG_UPDATED_SYSTEM_APP); unknown packages give false.
     */
    public static boolean isAppInSystemPartition(PackageManager packageManager, String packageName) {
        try {
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            log.debug("ai.flags: " + info.flags);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                    (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Reads the "is_in_priv_app" preference set elsewhere; it defaults to false and is not checked
     * against the install location.
     */
    public static boolean isPrivApp(Context context) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_in_priv_app", false);
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Wraps _isStartForegroundService so that an unexpected exception gives true, which means a
     * foreground start.
     */
    public static boolean isStartForegroundService(Context context) {
        try {
            boolean ret = _isStartForegroundService(context);
            try {
                log.debug("isStartForegroundService: " + ret);
            } catch (Exception e) {
                log.error("", e);
            }
            return ret;
        } catch (Exception e) {
            log.error("", e);
            return true;
        }
    }

    /**
     * The first matching rule decides: OEM start_service false → false; forced or stored
     * foreground preference → true; KnoxManager → true; privileged app → false. While OEM
     * registration is pending (do_oem_registration with the wizard still shown), the answer is
     * true only for three listed OEM names. Otherwise the answer is true on Android 8.0 (API 26)
     * or later.
     */
    public static boolean _isStartForegroundService(Context context) {
        try {
            if (!OEMHelper.get().getBool("start_service", true)) {
                log.debug("oem start_service: false");
                return false;
            }
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_start_fg_service", false)) {
                return true;
            }

            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("service_is_foreground", false)) {
                return true;
            }

            if (ProcessTools.knox) {
                log.info("knox detected; force foreground service!");
                return true;
            }

            if (isPrivApp(context))
                return false;

            boolean showWizard = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_wizard", true);
            boolean isOEM = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("do_oem_registration", false);
            // show_wizard defaults to true, so a device with do_oem_registration set and no stored
            // wizard state counts as OEM-active.
            boolean isOEMActive = isOEM && showWizard;

            if (isOEMActive) {
                String oemName = PreferenceManager.getDefaultSharedPreferences(context).getString("oem_name", "");

                boolean isOEM2StartImmediately = StringUtils.equalsIgnoreCase(oemName, "clevertouch")
                        || StringUtils.equalsIgnoreCase(oemName, "boxlight")
                        || StringUtils.equalsIgnoreCase(oemName, "promethean");
                return isOEM2StartImmediately;
            }

            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        } catch (Exception e) {
            log.error("", e);
        }
        // Reached only after an exception, and gives the same API-level answer as the normal last
        // step.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

}
