package com.bellalia.mdmlauncher;

import android.content.Context;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.mdmlauncher.model.AppBasicData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filters the installed apps shown by the kiosk by the app rules of the current policy: the white
 * list keeps only listed apps, the black list removes them, anything else keeps all. List entries
 * are packages or "package/class".
 */
public class InstalledAppsFilterManager {
    static Logger log = LoggerFactory.getLogger(InstalledAppsFilterManager.class);

    private volatile String blockingType = "BLOCK_TYPE_NONE";
    private volatile List<String> appList = new ArrayList<>();

    public static InstalledAppsFilterManager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final InstalledAppsFilterManager INSTANCE = new InstalledAppsFilterManager();
    }

    public static void setBlockRulesData(Context context, Policy policy) {
        get().blockingType = policy.getAppWhiteList().getBlockingType();
        get().appList = new ArrayList<>(policy.getAppWhiteList().getAppList());
    }

    public void filter(ArrayList<AppBasicData> installedApps) {
        boolean white = "BLOCK_TYPE_WHITE".equalsIgnoreCase(blockingType);
        if (!white && !"BLOCK_TYPE_BLACK".equalsIgnoreCase(blockingType))
            return;
        for (Iterator<AppBasicData> it = installedApps.iterator(); it.hasNext(); ) {
            if (isListed(it.next()) != white)
                it.remove();
        }
    }

    private boolean isListed(AppBasicData app) {
        return appList.contains(app.getPackageName()) || appList.contains(app.getShortPackageName())
                || appList.contains(app.getShortPackageName() + "/" + app.getLaunchClassName());
    }
}
