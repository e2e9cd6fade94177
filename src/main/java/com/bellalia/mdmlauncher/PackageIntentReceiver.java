package com.bellalia.mdmlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Package added/removed/replaced events: a new install is checked against the kiosk policy, then
 * the installed app list and the launcher icons are refreshed.
 */
public class PackageIntentReceiver extends BroadcastReceiver {
    static Logger log = LoggerFactory.getLogger(PackageIntentReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            final String action = intent.getAction();
            final String packageName = intent.getData() != null ? intent.getData().getSchemeSpecificPart() : null;
            // An update sends REMOVED and ADDED with EXTRA_REPLACING set, then REPLACED.
            final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            log.debug("package event " + action + " " + packageName + " replacing=" + replacing);
            new Thread(() -> {
                try {
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action))
                        LauncherManager.get().onNewPackageInstalled(context, packageName, replacing);
                    LauncherManager.get().onContentChanged(context);
                    LauncherManager.get().onLauncherIconsChanged.notifyObservers();
                } catch (Exception e) {
                    log.error("", e);
                }
            }, "package event").start();
        } catch (Exception e) {
            log.error("", e);
        }
    }
}
