/*
 * Builds AppBasicData entries from the PackageManager, either one per launcher activity or one per
 * installed package. getInstalledApps picks the source, create fills each entry and marks system
 * packages and the current home app, and toBase64 turns the icon into the iconHash string. init
 * must be called first, since every query goes through the stored context. An app that fails to
 * load is logged and left out, so the list can be shorter than the number of packages.
 */
package com.bellalia.mdmlauncher.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.oem.OEMHelper;

/**
 * Lists the apps installed on this device as AppBasicData (label, package, launch class, icon as
 * Base64 PNG in iconHash).
 */
public class LocalInstalledAppsProvider {
	static Logger log = LoggerFactory.getLogger(LocalInstalledAppsProvider.class);

	private Context context;

	public void init(Context context) {
		this.context = context;
	}

	/** One entry for each launcher activity (leanback launcher activities on TV). */
	public ArrayList<AppBasicData> getInstalledApps() {
		return getInstalledApps(false, false);
	}

	/**
	 * allApps lists every installed package, with or without a launcher activity. limitToPlayApps
	 * keeps only the packages installed by the Play Store.
	 */
	public ArrayList<AppBasicData> getInstalledApps(boolean allApps, boolean limitToPlayApps) {
		ArrayList<AppBasicData> apps = new ArrayList<>();
		PackageManager pm = context.getPackageManager();
		// This is resolved once per call so that each entry can be compared against it. It is null
		// when nothing answers the home intent, and then no package is marked as the home
		// launcher.
		String homePackage = getHomePackage(pm);
		if (allApps) {
			// Packages without any activity are listed too, and their launch class stays null.
			for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
				try {
					if (limitToPlayApps && !isFromPlayStore(pm, ai.packageName))
						continue;
					apps.add(create(ai, null, ai.loadLabel(pm).toString(), ai.loadIcon(pm), homePackage));
				} catch (Exception e) {
					log.error("", e);
				}
			}
			return apps;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(OEMHelper.get().isATV(context) ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		// A package with two launcher activities yields two entries with the same package name and
		// different launch classes.
		for (ResolveInfo info : infos) {
			try {
				ApplicationInfo ai = info.activityInfo.applicationInfo;
				if (limitToPlayApps && !isFromPlayStore(pm, ai.packageName))
					continue;
				apps.add(create(ai, info.activityInfo.name, info.loadLabel(pm).toString(), info.loadIcon(pm), homePackage));
			} catch (Exception e) {
				log.error("", e);
			}
		}
		return apps;
	}

	private AppBasicData create(ApplicationInfo ai, String launchClassName, String label, Drawable icon, String homePackage) {
		AppBasicData app = new AppBasicData();
		app.setAppName(label);
		app.setPackageName(ai.packageName);
		// The short name is the full package name here, so a policy list entry matches through
		// either getter.
		app.setShortPackageName(ai.packageName);
		app.setLaunchClassName(launchClassName);
		app.setEnabled(ai.enabled);
		app.setSystemOrHomeLauncher((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || StringUtils.equals(ai.packageName, homePackage));
		app.setIconBitmap(icon);
		app.setIconHash(toBase64(app.getIconBitmap()));
		return app;
	}

	private String getHomePackage(PackageManager pm) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return info != null && info.activityInfo != null ? info.activityInfo.packageName : null;
	}

	private boolean isFromPlayStore(PackageManager pm, String packageName) {
		// A package with no recorded installer, or with any other installer, does not count as a
		// Play Store app.
		return StringUtils.equals(pm.getInstallerPackageName(packageName), "com.android.vending");
	}

	private String toBase64(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality of 100 has no effect. Base64.DEFAULT wraps the output
		// with line breaks, so compare iconHash only with strings encoded the same way. A null
		// bitmap throws here, and the calling loop then drops that app.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
	}
}
