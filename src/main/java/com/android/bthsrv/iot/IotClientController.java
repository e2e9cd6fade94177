package com.android.bthsrv.iot;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.bthsrv.Manager;
import com.belrorel.agent.commons.ManagerBase;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.crt.auth.credentials.X509CredentialsProvider;
import software.amazon.awssdk.crt.io.ClientBootstrap;
import software.amazon.awssdk.crt.io.EventLoopGroup;
import software.amazon.awssdk.crt.io.HostResolver;

/**
 * Drives the AWS IoT MQTT session ({@code use_iot}): connects and subscribes the default topics,
 * retries with backoff, disconnects while the user is in the background ({@code
 * use_iot_multiuser_fg_only}) and rebuilds when an IoT pref changes. All connection work runs in
 * order on one thread (the init looper), so a suspend that arrives during a connect wins. Also
 * hands out IoT credentials for SigV4 signing ({@code use_iot_auth}).
 */
public class IotClientController {
    static Logger log = LoggerFactory.getLogger(IotClientController.class);

    private static final String MULTIUSER_GATE_PREF = "use_iot_multiuser_fg_only";
    private static final long MIN_RETRY_MS = 30_000L;
    private static final long MAX_RETRY_MS = 600_000L;

    private ManagerBase managerBase;
    private IotAuthManager auth;
    private IotSessionManager session;
    private final ScheduledExecutorService initLooper = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IotInitLooper");
        t.setDaemon(true);
        return t;
    });
    private ScheduledFuture<?> pendingRetry;
    private long retryMs = MIN_RETRY_MS;
    private SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    public static IotClientController get() {
        return Holder.INSTANCE;
    }

    private static class Holder {
        static final IotClientController INSTANCE = new IotClientController();
    }

    /**
     * Whether AWS requests are signed with the IoT credentials: use_iot and use_iot_auth.
     */
    public static boolean shouldUseIotAuth() {
        Manager m = Manager.get();
        return m.getPrefOrPropBool("use_iot", false) && m.getPrefOrPropBool("use_iot_auth", true);
    }

    public synchronized void init(ManagerBase managerBase) {
        if (this.managerBase != null) {
            return;
        }
        this.managerBase = managerBase;
        this.auth = new IotAuthManager(managerBase);
        this.session = new IotSessionManager(managerBase, auth);
        prefListener = (prefs, key) -> {
            if (key != null && (key.startsWith("use_iot") || key.startsWith("iot_"))) {
                log.info("IOT connection pref {} changed; rebuilding the IoT session", key);
                initLooper.execute(this::rebuild);
            }
        };
        PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext).registerOnSharedPreferenceChangeListener(prefListener);
        initLooper.execute(this::connectIfWanted);
    }

    private boolean isMultiUserGateOn() {
        return managerBase.getPrefOrPropBool(MULTIUSER_GATE_PREF, true);
    }

    private boolean isIotWanted() {
        return managerBase.getPrefOrPropBool("use_iot", false) && auth.isProvisioned()
                && !(managerBase.isSuspended && isMultiUserGateOn());
    }

    /** Runs on the init looper. */
    private void connectIfWanted() {
        if (pendingRetry != null) {
            pendingRetry.cancel(false);
            pendingRetry = null;
        }
        if (session.isConnected() || !isIotWanted()) {
            return;
        }
        // a timed-out disconnect may still hold the session on the broker for a while
        long reap = session.remainingReapWindowMs();
        if (reap > 0) {
            log.info("IoT connect waits {}ms for the broker to drop the old session", reap);
            pendingRetry = initLooper.schedule(this::connectIfWanted, reap, TimeUnit.MILLISECONDS);
            return;
        }
        try {
            session.buildClient();
            session.connect();
            // a suspend may have come while connecting
            if (!isIotWanted()) {
                log.info("IoT connected but no longer wanted; disconnecting");
                disconnect();
                return;
            }
            session.subscribeDefaultTopics();
            retryMs = MIN_RETRY_MS;
        } catch (Exception e) {
            log.error("IoT connect failed, retry in {}ms", retryMs, e);
            session.safeDisconnect();
            pendingRetry = initLooper.schedule(this::connectIfWanted, retryMs, TimeUnit.MILLISECONDS);
            retryMs = Math.min(retryMs * 2, MAX_RETRY_MS);
        }
    }

    /** Runs on the init looper. */
    private void disconnect() {
        if (pendingRetry != null) {
            pendingRetry.cancel(false);
            pendingRetry = null;
        }
        session.unsubscribeAll();
        session.safeDisconnect();
    }

    private void rebuild() {
        disconnect();
        connectIfWanted();
    }

    /**
     * The user went to the background: drop the IoT session, unless the multi-user gate is off.
     */
    public void suspendConsumer() {
        if (session == null) return;
        if (!isMultiUserGateOn()) {
            log.info("suspendConsumer: multi-user gate disabled; preserving legacy BG-connected behavior");
            return;
        }
        initLooper.execute(this::disconnect);
    }

    public void resumeConsumer() {
        if (session == null) return;
        initLooper.execute(() -> {
            if (managerBase.isSuspended && isMultiUserGateOn()) {
                log.info("resumeConsumer: isSuspended now true; skipping");
                return;
            }
            connectIfWanted();
        });
    }

    /**
     * After the CRT reconnected by itself: drop the session again if the user is in the
     * background, and subscribe again when the broker did not keep the session.
     */
    public void reconcileAfterReconnect(boolean sessionPresent) {
        initLooper.execute(() -> {
            try {
                if (!isIotWanted()) {
                    log.info("reconcileAfterReconnect: IoT not wanted now; disconnecting");
                    disconnect();
                } else if (!sessionPresent) {
                    session.subscribeDefaultTopics();
                }
            } catch (Exception e) {
                log.error("reconcileAfterReconnect failed", e);
            }
        });
    }

    /**
     * Temporary AWS credentials of this thing (IoT credentials provider) and the region to sign
     * for. Close it when done.
     */
    public IotAwsCredentialsContext openIotAwsCredentialsContext() throws Exception {
        if (auth == null) {
            throw new IllegalStateException("IoT not initialised");
        }
        return new IotAwsCredentialsContext(auth, managerBase.configManagerCommon.getID());
    }

    public static class IotAwsCredentialsContext implements AutoCloseable {
        public final X509CredentialsProvider provider;
        public final String region;
        private final EventLoopGroup group;
        private final HostResolver resolver;
        private final ClientBootstrap bootstrap;

        IotAwsCredentialsContext(IotAuthManager auth, String thingName) throws Exception {
            group = new EventLoopGroup(1);
            resolver = new HostResolver(group);
            bootstrap = new ClientBootstrap(group, resolver);
            X509CredentialsProvider p;
            try {
                p = auth.buildX509Provider(thingName, bootstrap);
            } catch (Exception e) {
                closeCrt();
                throw e;
            }
            provider = p;
            region = auth.getRegion();
        }

        private void closeCrt() {
            bootstrap.close();
            resolver.close();
            group.close();
        }

        @Override
        public void close() {
            if (provider != null) {
                provider.close();
            }
            closeCrt();
        }
    }
}
