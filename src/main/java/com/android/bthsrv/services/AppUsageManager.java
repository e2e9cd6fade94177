package com.android.bthsrv.services;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.bthsrv.Manager;
import com.belrorel.agent.commons.model.appusage.AppUsageMetaData;
import com.belrorel.agent.commons.services.AppUsageManagerBase;
import com.belrorel.entities.AppUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The app usage that AppUsageManagerBase uploads: one record per app and day from the host's
 * UsageStatsManager (daily buckets of the last WINDOW). The store of what was sent is the
 * "app_usage_sent" prefs: "day|package" to the last-used time sent, so a record goes again only
 * when the app was used since.
 */
public class AppUsageManager extends AppUsageManagerBase {
    static Logger log = LoggerFactory.getLogger(AppUsageManager.class);
    static final long WINDOW = 7L * 24 * 60 * 60 * 1000;

    public static AppUsageManager get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final AppUsageManager INSTANCE = new AppUsageManager();
    }

    private AppUsageManager() {
    }

    private SharedPreferences sent() {
        return Manager.get().appContext.getSharedPreferences("app_usage_sent", Context.MODE_PRIVATE);
    }

    private static String key(AppUsage appUsage) {
        return appUsage.getDate() + "|" + appUsage.getPackageName();
    }

    private List<AppUsageMetaData> query(boolean unsentOnly) {
        List<AppUsageMetaData> res = new ArrayList<>();
        long now = System.currentTimeMillis();
        UsageStatsManager usm = (UsageStatsManager) Manager.get().appContext.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - WINDOW, now);
        if (stats == null)
            return res;
        for (UsageStats s : stats) {
            if (s.getTotalTimeInForeground() <= 0)
                continue;
            AppUsage appUsage = new AppUsage(s.getPackageName(), s.getFirstTimeStamp(), s.getTotalTimeInForeground(), s.getLastTimeUsed());
            if (unsentOnly && sent().getLong(key(appUsage), -1L) >= s.getLastTimeUsed())
                continue;
            res.add(new AppUsageMetaData(appUsage, s.getLastTimeUsed(), s.getTotalTimeInForeground()));
        }
        return res;
    }

    @Override
    protected void clearOldAlreadySentAppUsagesFromDB() {
        SharedPreferences.Editor editor = sent().edit();
        long oldest = System.currentTimeMillis() - WINDOW;
        for (Map.Entry<String, ?> entry : sent().getAll().entrySet()) {
            try {
                if (Long.parseLong(entry.getKey().substring(0, entry.getKey().indexOf('|'))) < oldest)
                    editor.remove(entry.getKey());
            } catch (Exception e) {
                log.error("", e);
            }
        }
        editor.apply();
    }

    @Override
    protected List<AppUsageMetaData> dbDayPackageAppUsageGetUnsyncToServerrAppsUsagesData() {
        return query(true);
    }

    @Override
    protected List<AppUsageMetaData> dbDayPackageAppUsageGetAllAppsUsagesMetaData() {
        return query(false);
    }

    /** Nothing in the agent asks for icons; the records carry none. */
    @Override
    protected String getPackageIcon(String packageName) {
        return null;
    }

    @Override
    protected List<AppUsageMetaData> getAppUsageList() {
        return new ArrayList<>();
    }

    @Override
    protected void dbDayPackageAppUsageUpdateAsSentToServer(List<AppUsageMetaData> packageDataToUpdate) {
        SharedPreferences.Editor editor = sent().edit();
        for (AppUsageMetaData data : packageDataToUpdate)
            editor.putLong(key(data.getAppUsage()), data.getLastRun());
        editor.apply();
    }
}
