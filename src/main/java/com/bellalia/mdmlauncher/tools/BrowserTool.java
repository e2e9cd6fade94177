package com.bellalia.mdmlauncher.tools;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.DeviceAdminTools;
import org.bellalia.common.tools.android.ProcessTools;

public class BrowserTool {
    static Logger log = LoggerFactory.getLogger(BrowserTool.class);

    /**
     * The activity that opens http links by default, or null when there is none or the user has
     * not chosen one (the resolver then answers with the "android" chooser).
     */
    public static ComponentName getDefaultBrowser(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
            ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName))
                return null;
            return new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    public static boolean isGoogleChromeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.chrome", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Makes the activity the persistent handler of http/https links. Only a device owner can do
     * this; otherwise false is returned.
     */
    public static boolean setDefaultBrowser(ComponentName componentName) {
        try {
            if (ProcessTools.deviceOwner || ProcessTools.deviceOwnerSecondary) {
                DeviceAdminTools.addPersistentPreferredActivity(componentName);
                return true;
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return false;
    }
}
