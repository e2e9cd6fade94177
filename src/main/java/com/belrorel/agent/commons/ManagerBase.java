/*
 * Coordinates an agent's startup and its recurring background work, with the device-specific parts
 * left to subclasses. `_init` records version changes as pending registration flags and links the
 * REST client's success and error events to a network-check backoff. It then hands off to
 * `finishAyncInit`. When `RootinitDoneObservable` fires, `rootInitDone` builds the managers once,
 * publishes readiness, and, unless `isStudent()` is true, starts a daemon thread that runs
 * `pendingTasksLoop`. Each `checkPendingTasks` pass, guarded by a lock, does local lock and unlock
 * work first. Given network, it then does push, registration, preference, counter and full-sync
 * work, and finally a throttled send of results and location. Almost all of this state lives as
 * keys in `configManagerCommon`, and auth tokens are read from sensitive storage.
 */
package com.belrorel.agent.commons;

import com.belrorel.agent.commons.commands.CommandsManagerBase;
import com.belrorel.agent.commons.exceptions.MDMCommandFailedException;
import com.belrorel.agent.commons.services.AppUsageManagerBase;
import com.belrorel.agent.commons.services.CommonTriggerManagerBase;
import com.belrorel.agent.commons.services.LocationHandlerBase;
import com.belrorel.agent.commons.services.PendingOpsManagerBase;
import com.belrorel.agent.commons.services.RemoteViewManager;
import com.belrorel.agent.commons.tools.NamedRunnable;
import com.belrorel.agent.commons.tools.ResetEvent;
import com.belrorel.agent.commons.tools.UscObservable;
import com.belrorel.entities.ResponseMetaData;
import com.belrorel.entities.commands.ToastCommand;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManagerBase {
    static Logger log = LoggerFactory.getLogger(ManagerBase.class);
    public static final int TASKS_ALARM_REQUEST = 62834687;
    protected static final String DEFAULT_A_STATIC_SERVER_URI = "https://static-a.vendor.example/update/server/";
    protected static final String DEFAULT_B_STATIC_SERVER_URI = "https://static-b.vendor.example/update/server/";
    public volatile boolean isSuspended = false;
    public ConfigManagerCommon configManagerCommon;
    public RestClientBase restClientBase;
    /**
     * When true as root init completes, the managers are not built; only `readyResetEvent` is set.
     */
    public boolean wizardInProgress;
    /**
     * Epoch millis of the last throttled network step in `_checkPendingTasks`. Starting at 0 makes
     * the first pass with network always due.
     */
    protected long lastNetworkCheckMillis = 0;
    /**
     * Current backoff delay between throttled network steps. Success resets it to
     * `minCheckInterval`, and each error doubles it up to `maxCheckInterval`.
     */
    protected long checkInterval = 0;
    protected long minCheckInterval = 0;
    protected long maxCheckInterval = 0;
    /**
     * Loaded from the `pending_tasks_interval` key in `setNetworkIntervalDefaults`, defaulting to
     * 600000 ms (10 minutes).
     */
    protected int pending_tasks_interval = 0;
    public ResetEvent managersReadyEvent = new ResetEvent(false);
    /**
     * Taken with `tryLock` so that two pending-task passes never overlap.
     */
    private final ReentrantLock checkPendingTasksLock = new ReentrantLock();
    /**
     * Keeps `onFullSyncTick` observers from being notified by overlapping calls.
     */
    private final ReentrantLock onFullSyncTickLock = new ReentrantLock();
    /**
     * Lets `rootInitDone` do its work only on the first call.
     */
    volatile boolean firstTime = true;
    public UscObservable initDoneObservable = new UscObservable();
    public UscObservable RootinitDoneObservable = new UscObservable();
    public UscObservable onGCMMessageObservable = new UscObservable();
    public UscObservable onFullSyncTick = new UscObservable();
    public UscObservable onCheckPendingTasksTick = new UscObservable();
    public UscObservable onPendingNetworkOpReplayed = new UscObservable();
    public UscObservable onRegisterCompleted = new UscObservable();
    public UscObservable onCheckPendingTasksEvent = new UscObservable();
    public UscObservable onLocalTickEvent = new UscObservable();
    public UscObservable onRemoteSettingsDone = new UscObservable();

    /*
    if this flag is set to true, initialization has been finished, and all the managers are ready to use.
     */
    public volatile boolean initDone = false;

    /*
    sugar for initDone
     */
    public ResetEvent readyResetEvent = new ResetEvent(false);

    /**
     * A cached pool whose threads come from `DaemonThreadFactory`, so idle or running tasks do not
     * keep the JVM alive.
     */
    public ExecutorService threadExecutor = Executors.newCachedThreadPool(new DaemonThreadFactory());

    public UscObservable onNetworkAvailableChange = new UscObservable();
    public UscObservable onNetworkDisconnect = new UscObservable();


    /**
     * Names each thread with a generic label, replaced by the task's own name when the runnable is
     * a `NamedRunnable`.
     */
    class DaemonThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setName("DaemonThreadFactory thread");
            t.setDaemon(true);
            if (r instanceof NamedRunnable)
                t.setName(((NamedRunnable) r).getName());
            return t;
        }
    }

    /**
     * Called exactly once, from the first `rootInitDone`, before `initDone` becomes true.
     */
    protected abstract void initManagers();
    /**
     * Registration is allowed unless a subclass overrides this.
     */
    public boolean isUserAllowToRegister() {
        return true;
    }

    /*
    check if a url is allowed to be accessed
     */
    public abstract boolean checkIsUrlAllowed(String url, String strict);

    public abstract void doLock(String message);

    public abstract void doUnlock() throws MDMCommandFailedException;
    public abstract RemoteViewManager getRemoteViewManager();
    public abstract PendingOpsManagerBase getPendingOpsManager();
    public abstract Boolean getPrefOrPropBool(String key, Boolean defaultValue);
    public abstract boolean getOEMBoolean(String key, boolean defaultValue);
    public abstract String getPrefOrPropString(String key, String defaultValue);
    public abstract String getRegistrationId();
    public abstract boolean networkAvailable();
    public abstract String getV2();
    public abstract String genV2(String id, String key);
    public abstract boolean getAllowedData(String key);
    public abstract boolean getAllowedData(String key, boolean defaultVal);
    public abstract CommandsManagerBase getCommandsManager();

    /**
     * When true, only the daily time-window path of `checkIsItTimeToFullSync` is vetoed; the
     * elapsed-interval path still applies.
     */
    public abstract boolean isSkipInRangeIsItTimeToFullSync();

    /**
     * Any successful request drops the backoff straight back to the minimum interval.
     */
    protected void handleNetworkSuccess() {
        checkInterval = minCheckInterval;
    }

    /**
     * Doubles the delay and caps it. Example with defaults: 1800000 → 3600000 → 7200000 →
     * 14400000, after which it stays at 14400000. If this runs before
     * `setNetworkIntervalDefaults`, `checkInterval` is 0 and stays 0.
     */
    protected void handleNetworkError() {
        try {
            checkInterval *= 2;
            if (checkInterval > maxCheckInterval)
                checkInterval = maxCheckInterval;
            log.debug("handleNetworkError -> checkInterval=" + checkInterval + "; maxCheckInterval=" + maxCheckInterval);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Runs the one-time startup in order: version bookkeeping, preference listeners, REST client
     * setup and event wiring, root-init handling, then the subclass's asynchronous init.
     */
    public void _init() {
        try {
            // A failure reading the version is logged, and the rest of `_init` still runs.
            int version_code = getVersionCode();
            int current_version_from_prefs = configManagerCommon.getInt("current_version", 0);
            log.debug(MessageFormat.format("version from prefs: {0} , current version: {1}",
                                           current_version_from_prefs,
                                           version_code));
            // Also true on first install unless the version code is 0, because the stored default
            // is 0. Either way, registration and push registration are redone on the next pass.
            if (current_version_from_prefs != version_code) {
                log.debug("version has changed...");
                configManagerCommon.putInt("current_version", version_code);
                configManagerCommon.putBoolean("gcm_register_pending", true);
                configManagerCommon.putBoolean("registration_pending", true);
            }
        } catch (Exception e) {
            log.error("", e);
        }

        registerToPrefChanges();
        restClientBase.init(this, configManagerCommon);
        // These two observers drive the backoff in `checkInterval` from the outcome of every REST
        // call.
        restClientBase.onNetworkSuccess.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                handleNetworkSuccess();
            }
        });
        restClientBase.onNetworkError.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                ManagerBase.this.handleNetworkError();
            }
        });
        // Readiness is deferred while the wizard runs: `readyResetEvent` is set, but managers are
        // not built and the pending-task thread is not started.
        RootinitDoneObservable.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (!wizardInProgress)
                    rootInitDone();
                else
                    readyResetEvent.set();
            }
        });
        finishAyncInit();
    }

    /**
     * Completes root initialization once: build managers, mark ready, notify listeners, then start
     * the pending-task thread on its own daemon thread so the caller is not blocked.
     */
    public void rootInitDone() {
        if (!firstTime)
            return;
        firstTime = false;
        initManagers();

        // `initDone` is set before `readyResetEvent` and the observers. Code woken by either
        // therefore already sees the managers as ready.
        if (!initDone) {
            initDone = true; //DO NOT REMOVE THIS
            readyResetEvent.set();
            try {
                // A failing observer is logged so that it cannot stop the pending-task thread from
                // starting.
                initDoneObservable.notifyObservers();
            } catch (Exception e) {
                log.error("", e);
            }
        }
        if (!isStudent()) {
            Thread pendingTasksThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pendingTasksLoop();
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
            pendingTasksThread.setName("pending tasks thread");
            pendingTasksThread.setDaemon(true);
            pendingTasksThread.start();
        }
    }

    private void checkUpdate() {
        try {
            long nowmillis = Calendar.getInstance().getTimeInMillis();
            long last_live_update_check_time = configManagerCommon.getLong("last_live_update_check", 0);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Order matters. The intervals must be loaded before the task loop starts and before the first
     * pass, so the backoff begins at the configured minimum.
     */
    protected void pendingTasksLoop() {
        registerPrefsChangeListener();
        setNetworkIntervalDefaults();
        configManagerCommon.printPrefs(null, false);
        startTasksLoop();
        registerNetworkChangeObserver();
        checkPendingTasks();
    }

    /**
     * Defaults: 1800000 ms (30 min) minimum and 14400000 ms (4 h) maximum. The current interval
     * restarts at the minimum.
     */
    protected void setNetworkIntervalDefaults() {
        minCheckInterval = configManagerCommon.getInt("min_network_check_interval", 1000 * 1800);//30 mins
        maxCheckInterval = configManagerCommon.getInt("max_network_check_interval", 1000 * 14400);//4h

        checkInterval = minCheckInterval;
        pending_tasks_interval = configManagerCommon.getInt("pending_tasks_interval", 1000 * 600);
    }

    /**
     * Waits at most 100 ms for the lock. If another pass holds it, this call is dropped, not
     * queued.
     */
    public void checkPendingTasks() {
        try {
            if (checkPendingTasksLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                try {
                    _checkPendingTasks();

                } finally {
                    checkPendingTasksLock.unlock();
                    // Checked after every pass, including failed ones. The flag flips once the
                    // `isNetworkAvailable` field is true, not `networkAvailable()`.
                    if ((!pendingTasksWithNetworkDone) && isNetworkAvailable) {
                        log.debug("pending tasks with network done");
                        pendingTasksWithNetworkDone = true;
                    }
                }
            } else
                log.debug("checkPendingTasks already happening");
        } catch (Exception e) {
            log.error("", e);
        }
    }

    protected abstract void handlePushRegistarionCheck();

    /**
     * One pass: local tasks always, then network tasks only when `networkAvailable()` is true,
     * then the throttled sends.
     */
    protected void _checkPendingTasks() {
        // When the subclass returns false, the whole pass is skipped, including both tick
        // notifications.
        if (!doPendingTasks())
            return;
        log.debug("starting pending tasks loop...");
        // Trigger tick, unlock and lock need no network, so they run before the network check.
        getTriggerManager().onPendingTasksTick();
        handlePendingUnlock();
        handlePendingLock();

        // Without network only `onLocalTickEvent` fires, and the throttle timestamp is left
        // unchanged.
        if (!networkAvailable()) {
            log.debug("network not available, will not check pending network tasks");
            notifyTickObservers(false);
            return;
        }
        doPendingAFW();
        doPendingRestPush();
        handlePushRegistarionCheck();

        // The sync check and registration both need either user consent to data collection or OEM
        // registration.
        if(configManagerCommon.didUserConsentDataCollect() || configManagerCommon.doOemRegistration())
           handleLastSyncCheck();
        else
            log.warn("user didn't approve, will not handleLastSyncCheck");
        
        if(configManagerCommon.didUserConsentDataCollect() || configManagerCommon.doOemRegistration())
            handlePendingRegistration();
        else
            log.warn("user didn't approve, will not handlePendingRegistration");

        // Each of these steps is wrapped on its own so that one failure does not skip the steps
        // after it.
        try {
            handlePendingDefPrefs();
        } catch (Exception e) {
            log.error("", e);
        }
        try {
            handlePendingResetCounter();
        } catch (Exception e) {
            log.error("", e);
        }
        handleLastUpdateDataSyncEventCheck(false);

        // Throttle example: with `checkInterval` 1800000 and the last network step 1000000 ms ago,
        // `diff` < interval, so result and location sending wait for a later pass.
        long nowmillis = Calendar.getInstance().getTimeInMillis();
        long diff = nowmillis - lastNetworkCheckMillis;
        log.debug("network check interval: diff is: " + diff + " check interval is: " + checkInterval);
        // Both tick events fire on every networked pass, whether or not the throttled step is due.
        notifyTickObservers(true);
        if (diff >= checkInterval) { // do network
            log.debug("it is now time to check network pending tasks !!!");
            // The time is stamped before sending. If `handlePendingResult` throws, the next
            // attempt still waits a full interval.
            lastNetworkCheckMillis = nowmillis;
            handlePendingResult();
            if (getOEMBoolean("do_handlePendingLocation", true)) handlePendingLocation();
        } else
            log.debug("not time to check network pending tasks yet...");
    }

    /**
     * Always fires `onLocalTickEvent`, and fires `onCheckPendingTasksEvent` only when
     * `checkPending` is true. Observer failures are logged and not rethrown.
     */
    public void notifyTickObservers(boolean checkPending) {
        try {
            onLocalTickEvent.notifyObservers();
        } catch (Exception e) {
            log.error("", e);
        }

        if (checkPending) {
            try {
                onCheckPendingTasksEvent.notifyObservers();
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
    protected abstract boolean isStudent();

    /**
     * Forces a server registration when too long has passed since `last_sync_time`. An empty value
     * only seeds the clock. A missing key reads as "0", so the difference is huge and registration
     * happens at once. A non-numeric value throws inside the try and is logged.
     */
    private void handleLastSyncCheck() {
        try {
            String last_sync_time = configManagerCommon.getString("last_sync_time", "0");
            if (StringUtils.isEmpty(last_sync_time)) {
                //set last sync and don't sync
                long nowmillis = Calendar.getInstance().getTimeInMillis();
                configManagerCommon.putString("last_sync_time", Long.toString(nowmillis));
            } else {
                long last_sync_time_long = Long.parseLong(last_sync_time);
                long nowmillis = Calendar.getInstance().getTimeInMillis();
                // Example: with the default 86400000 ms interval, a last sync 90000000 ms ago
                // calls `register(true)`.
                if ((nowmillis - last_sync_time_long) > configManagerCommon.getLong("full_sync_interval", 1000 * 60 * 60 * 24)) {//24 hours without check
                    log.debug("checking server after 24 hours without check");
                    restClientBase.register(true);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Synchronized so concurrent callers cannot both stamp `last_full_sync_tick_time`. Passing
     * `ignoreLast=true` resets the stamp to 0, so the elapsed-interval check is satisfied
     * immediately.
     */
    public synchronized void handleLastUpdateDataSyncEventCheck(boolean ignoreLast) {
        try {
            if(ignoreLast)
                configManagerCommon.putString("last_full_sync_tick_time", Long.toString(0));
            // Defaults to true, so full syncs run unless the key is explicitly false.
            boolean is_do_full_sync = configManagerCommon.getBoolean("is_do_full_sync",true);
            if(!is_do_full_sync)
                return;

            boolean doFullSyncNow = false;
            try {
                // An exception while checking, such as a non-numeric stamp, is treated as not time
                // to sync.
                doFullSyncNow = checkIsItTimeToFullSync();
            }catch (Exception e){
                log.error("",e);
            }
            if (doFullSyncNow) {
                log.debug("doing full data update sync");
                // With the OEM flag off, observers are skipped but the timestamp below is still
                // updated.
                if (getOEMBoolean("do_full_sync", true)) {
                    try {
                        if (onFullSyncTickLock.tryLock(100, TimeUnit.MILLISECONDS)) {
                            try {
                                onFullSyncTick.notifyObservers();
                            } finally {
                                onFullSyncTickLock.unlock();
                            }
                        } else
                            log.debug("onFullSyncTick already happening");
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
                // Stamped whenever the check said it was time, even if the lock attempt timed out
                // and observers were not notified.
                long nowmillis = Calendar.getInstance().getTimeInMillis();
                configManagerCommon.putString("last_full_sync_tick_time", Long.toString(nowmillis));
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Returns true in either of two cases. The first is when more than
     * `full_data_update_sync_interval` has passed since the last sync tick (default 24 h). The
     * second is when now falls inside the configured daily window and no tick has happened since
     * today's window start. Window example, 02:00 to 04:00: at 03:00, with the last tick yesterday
     * at 03:10, the result is true. Once a tick is stamped at 03:00 today, later calls that day
     * return false because the stamp is at or after today's 02:00.
     */
    public boolean checkIsItTimeToFullSync(){
        // A non-numeric stored value throws `NumberFormatException` out of this method.
        long last_full_sync_time = Long.parseLong(configManagerCommon.getString("last_full_sync_tick_time", "0"));
        long nowmillis = Calendar.getInstance().getTimeInMillis();
        long diff = nowmillis - last_full_sync_time;
        long full_sync_interval = configManagerCommon.getLong("full_data_update_sync_interval", 1000 * 60 * 60 * 24);//24 hours by default
        // Logging only; a failure here does not affect the result.
        try {
            LocalDateTime ldt = LocalDateTime.ofInstant(new Date(last_full_sync_time).toInstant(), ZoneId.systemDefault());
            log.debug("last sync time: " + ldt);
            Duration dur = Duration.ofMillis(diff);
            log.debug("full sync diff: "+dur);
        }catch (Exception e){
            log.error("",e);
        }
        if ((diff) > full_sync_interval) {
            log.debug("doing sync server after 24 hours without check");
            return true;
        } else {// see if it's time to do so
            String _fullSyncFrom = configManagerCommon.getString("full_sync_time_range_from","");
            String _fullSyncTo = configManagerCommon.getString("full_sync_time_range_to","");
            // Both bounds must be set, or only the elapsed-interval rule applies.
            if(StringUtils.isEmpty(_fullSyncFrom) || StringUtils.isEmpty(_fullSyncTo)){
                log.debug("full sync time range is empty");
                return false;
            }else{
                if(isSkipInRangeIsItTimeToFullSync())
                    return false;
                LocalTime _fullSyncTime_from = LocalTime.parse(_fullSyncFrom);
                LocalTime _fullSyncTime_to = LocalTime.parse(_fullSyncTo);
                LocalTime now = LocalTime.now();
                // When set, this `HH:mm`-style value replaces the current clock time for the
                // window test.
                String full_sync_time_range_fake_now = configManagerCommon.getString("full_sync_time_range_fake_now","");
                if(StringUtils.isNotEmpty(full_sync_time_range_fake_now)) {
                    now = LocalTime.parse(full_sync_time_range_fake_now);
                }
                // Both comparisons are strict, so exactly `from` or exactly `to` is outside the
                // window. When `from` is later than `to`, no time satisfies both comparisons.
                boolean isAfter = now.isAfter(_fullSyncTime_from);
                boolean isBefore = now.isBefore(_fullSyncTime_to);
                if(isAfter && isBefore){
                    //check if today it did full sync
                    LocalDate today = LocalDate.now();
                    // Converts today's window start to epoch millis in the system zone so it can
                    // be compared with the stored tick time.
                    LocalDateTime todayFrolTime = LocalDateTime.of(today, _fullSyncTime_from);
                    long todayFromTimeMillis = todayFrolTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                    if(last_full_sync_time>=todayFromTimeMillis){
                        log.debug("already synced in todays window");
                        return false;
                    }else {
                        log.debug("time to do full sync, now is: " + now + " range is: " + _fullSyncTime_from + " - " + _fullSyncTime_to);
                        return true;
                    }
                }else{
                    log.debug("not time to do full sync, now is: " + now + " range is: " + _fullSyncTime_from + " - " + _fullSyncTime_to);
                    return false;
                }
            }
        }
    }

    public void doSync2() {

    }

    public abstract int runExecAndGetRet(String cmd, boolean waitForCommand);

    /**
     * Runs `doUnlock` when `pending_unlock_device` is set; a failure is logged and the pass
     * continues.
     */
    private void handlePendingUnlock() {
        boolean pending_unlock = configManagerCommon.getBoolean("pending_unlock_device", false);
        if (pending_unlock) {
            log.debug("pending unlock...");
            try {
                doUnlock();
            } catch (Exception e) {
                log.error("", e);
            }
        } else
            log.debug("no pending unlock...");
    }

    /**
     * Unlike unlock, `doLock` is not wrapped here. An exception from it propagates to
     * `checkPendingTasks`, which ends the current pass.
     */
    private void handlePendingLock() {
        boolean pending_lock = configManagerCommon.getBoolean("pending_lock_device", false);
        if (pending_lock) {
            log.debug("pending lock...");
            String pending_loc_msg = configManagerCommon.getString("pending_lock_message", "");
            doLock(pending_loc_msg);
        } else
            log.debug("no pending lock...");
    }

    public abstract void handleToast(ToastCommand toastCommand);

    /**
     * Skipped entirely without data-collection consent, including the inside-time check.
     */
    private void handlePendingLocation() {
        if(!configManagerCommon.didUserConsentDataCollect()) {
            log.warn("user didn't approve, will not collect location data");
            return;
        }
        boolean pending_loc = configManagerCommon.getBoolean("location_update_pending", false);
        if (pending_loc) {
            log.debug("pending location_update...");
            String lon = configManagerCommon.getString("last_location_longitude", "0");
            String lat = configManagerCommon.getString("last_location_latitude", "0");
            // Missing coordinates read as "0" and become 0.0. A malformed value throws out of this
            // method.
            double lon_double = Double.parseDouble(lon);
            double lat_double = Double.parseDouble(lat);
            // Note the argument order: latitude first, then longitude.
            restClientBase.sendLocation(lat_double, lon_double);
        } else
            log.debug("no location_update...");
        // A stored latitude for an inside-time change is the only trigger for the handler's check.
        if (StringUtils.isNotEmpty(configManagerCommon.getString("pending_location_change_inside_time_interval_lat", ""))) {
            getLocationHandlerBase().checkPendingLocationInsideTime();
        }
    }

    /**
     * Sends the stored result JSON when `send_result_pending` is set. An empty JSON string is
     * logged and nothing is sent.
     */
    private void handlePendingResult() {
        boolean pending_result = configManagerCommon.getBoolean("send_result_pending", false);
        if (pending_result) {
            log.debug("pending send result ...");
            String result_json = configManagerCommon.getString("pending_result_json", "");
            if (StringUtils.isEmpty(result_json)) {
                log.error("empty pending result json string");
            } else {
                restClientBase.sendResult(result_json);
            }
        } else
            log.debug("no send result...");
    }

    /**
     * `registration_pending` defaults to true, so a missing key triggers registration.
     */
    public void handlePendingRegistration() {
        boolean do_register = configManagerCommon.getBoolean("registration_pending", true);
        configManagerCommon.getBoolean("gcm_register_pending", true);
        if (do_register) {
            log.debug("pending registration...");
            restClientBase.register();
        } else
            log.debug("no pending registration...");
    }

    protected abstract void doPendingAFW();

    protected abstract void startTasksLoop();

    /**
     * Gate for the whole pass; see `_checkPendingTasks`.
     */
    protected abstract boolean doPendingTasks();

    protected abstract void doPendingRestPush();

    public void updateDashboardData() throws Exception {

    }

    /**
     * Last step of `_init`, after every observer is attached.
     */
    protected abstract void finishAyncInit();

    public void handleDefPrefs(HashMap defPrefs) {

    }

    public abstract CommonTriggerManagerBase getTriggerManager();

    /**
     * Fetches default preferences from the server for this device ID and passes them to
     * `handleDefPrefs`. The pending flag is cleared only after the fetch succeeds, so a failed
     * fetch is retried on a later pass.
     */
    public void handlePendingDefPrefs() {
        boolean def_prefs_pending = configManagerCommon.getBoolean("def_prefs_pending", false);
        if (!def_prefs_pending)
            return;
        try {
            String url = "/device2/getdefprefs/" + configManagerCommon.getID();
            ResponseMetaData metaDataRes = restClientBase.getDataFromServer(url, ResponseMetaData.class, "GET");
            // The map is cast without a check. A missing `def_prefs` entry reaches
            // `handleDefPrefs` as null.
            HashMap def_prefs = (HashMap) metaDataRes.getData().get("def_prefs");
            configManagerCommon.putBoolean("def_prefs_pending", false);

            handleDefPrefs(def_prefs);
            return;
        } catch (Exception e) {
            log.error("", e);
        }
        return;
    }

    /**
     * Runs only when `is_do_reset_count` is set and a usable auth token exists.
     * `pendingresetcounter` defaults to true, so the first eligible pass sends the update.
     */
    public void handlePendingResetCounter() {
        boolean is_do_reset_count = configManagerCommon.getBoolean("is_do_reset_count", false);
        if (!is_do_reset_count)
            return;
        if (!StringUtils.isEmpty(getAuthToken())) {
            boolean pendingresetcounter = configManagerCommon.getBoolean("pendingresetcounter", true);
            if (!pendingresetcounter)
                return;
            try {
                String url = "/device2/updatedata/updatedevicerestcounter/" + configManagerCommon.getID();
                restClientBase.updateData(new HashMap(), url);
            } catch (Exception e) {
                log.error("", e);
            }
            // Cleared after the attempt even if `updateData` threw, so a failed update is not
            // retried.
            try {
                configManagerCommon.putBoolean("pendingresetcounter",false);
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }

    /**
     * Passes the raw message to every `onGCMMessageObservable` observer as the update argument.
     */
    public void onGCMMessage(String msg) {
        onGCMMessageObservable.notifyObservers(msg);
    }

    protected void registerNetworkChangeObserver() {

    }

    protected abstract void registerPrefsChangeListener();
    public RestClientBase getRestClientBase() {
        return restClientBase;
    }

    public abstract void setRegisteredOnServer(boolean b);

    /**
     * Set once by `checkPendingTasks` after a pass while `isNetworkAvailable` is true; it is never
     * reset in this class.
     */
    public boolean pendingTasksWithNetworkDone = false;

    /**
     * Read by `checkPendingTasks`; nothing in this class sets it.
     */
    public boolean isNetworkAvailable = false;




    protected abstract void registerToPrefChanges();

    public void doOnLatePermissionsGrant() {

    }

    protected abstract LocationHandlerBase getLocationHandlerBase();

    /**
     * Returns the stored token, or an empty string once `checkIsExpired` says it has expired. The
     * result then goes through `handleV2Token`, which under v2 auth can replace an empty or
     * expired token with a newly generated one.
     */
    public String getAuthToken() {
        String res = fetchAuthTokenFromLocalStorage();
        if(checkIsExpired(res))
            res = "";
        return handleV2Token(res);
    }

    /**
     * Prefers sensitive storage. A token found only under the plain `auth_token` preference is
     * copied into sensitive storage and removed from the plain store, so it migrates on first
     * read.
     */
    public String fetchAuthTokenFromLocalStorage() {
        String res = "";
        res = configManagerCommon.getSensitiveString("auth_token","");
        if(StringUtils.isNotEmpty(res))
            return res;
        // no token yet, check old shared-pref
        res = configManagerCommon.getString("auth_token","");
        if(StringUtils.isNotEmpty(res)) {
            saveAuthTokenToLocalStorage(res);
            configManagerCommon.remove("auth_token");
            return res;
        }
        return "";
    }

    /**
     * Called from `_init`; an exception there skips only the version bookkeeping.
     */
    protected abstract int getVersionCode() throws Exception;

    public abstract boolean denyMutiUserRegistration();

    public boolean isV2Auth() {
        return getOEMBoolean("auth_v2",false);
    }

    /**
     * Under `auth_v2`, keeps the token only when it starts with the expected prefix: "#V4#" when
     * `useV4` is set, otherwise "#V3#". Any other token, including "" or one starting with "#V2#",
     * is replaced by `genV2(configManagerCommon.getID(), getV2())` and saved. Without `auth_v2`,
     * the token is returned unchanged.
     */
    public String handleV2Token(String authToken) {
        if(isV2Auth()){
            if(StringUtils.startsWith(authToken, "#V2#")){
                // This branch only logs; the replacement happens in the prefix check below.
                log.debug("migrating to v3");
            }
            if(!StringUtils.startsWith(authToken, getOEMBoolean("useV4",false)?"#V4#":"#V3#")) {
                String v2 = genV2(configManagerCommon.getID(), getV2());
                authToken = v2;
                saveAuthTokenToLocalStorage(authToken);
            }
        }
        return authToken;
    }

    public void saveAuthTokenToLocalStorage(String authToken) {
        configManagerCommon.putSensitiveString("auth_token",authToken);
    }

    public abstract boolean checkIsExpired(String authToken);
    public abstract AppUsageManagerBase getAppUsageManager();


    public abstract String getRabbitClusterName();
}
