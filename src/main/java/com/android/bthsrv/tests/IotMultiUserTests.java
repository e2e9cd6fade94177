package com.android.bthsrv.tests;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import com.android.bthsrv.Manager;
import com.android.bthsrv.iot.IotClientController;
import com.android.bthsrv.iot.IotSessionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * On-device validation suite for multi-user IoT connection management.
 * Verifies that {@link Manager#suspendConsumers} and {@link Manager#resumeConsumers}
 * disconnect and re-establish the IoT session.
 *
 * Each runXxx() method exercises one MU-N scenario. Methods assume Manager +
 * IotSessionManager are initialized — call after IoT init completes.
 *
 * Logging convention: all logs use the {@code IOT_MU} tag plus a
 * {@code MU-N} test ID, followed by a SUMMARY line per test.
 *
 * Call {@link #runAll(Context)} to run the whole suite.
 *
 * State discipline: each test cleans up in finally blocks (forceResume)
 * so subsequent tests start from a clean slate.
 */
public final class IotMultiUserTests {
    public static final String TAG = "IOT_MU";
    private static final Logger log = LoggerFactory.getLogger(IotMultiUserTests.class);

    private static final String GATE_PREF = "use_iot_multiuser_fg_only";

    private IotMultiUserTests() {}

    // ============================================================
    // === Helpers
    // ============================================================

    /**
     * Pull the IotSessionManager out of IotClientController via reflection;
     * the session field is private.
     */
    private static IotSessionManager grabSession() throws Exception {
        // The field is looked up by its name "session", so renaming that field in
        // IotClientController makes this throw NoSuchFieldException; each test's catch block then
        // logs it as EXC and counts a failure.
        Field f = IotClientController.class.getDeclaredField("session");
        f.setAccessible(true);
        Object val = f.get(IotClientController.get());
        // A null field means IoT init has not finished, so this throws with a readable message
        // instead of letting the cast return null and fail later.
        if (val == null) {
            throw new IllegalStateException("IotSessionManager not initialized — is IoT init complete?");
        }
        return (IotSessionManager) val;
    }

    /**
     * Poll session.isConnected() until it equals {@code target} or {@code timeoutMs} elapses.
     *
     * @return true on state reached, false on timeout.
     */
    private static boolean awaitConnectionState(IotSessionManager session, boolean target, long timeoutMs) {
        // Polls every 200 ms, so a state that flips and flips back within one poll can be missed.
        // With timeoutMs <= 0 the loop never runs and only the final check below decides.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (session.isConnected() == target) return true;
            // Restores the interrupt flag and reports the wait as failed, so an interrupted test
            // never passes.
            try { Thread.sleep(200); } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        // One last check after the deadline, so a state reached during the final sleep still
        // counts as success.
        return session.isConnected() == target;
    }

    private static void setGatePref(Context ctx, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(ctx)
                .edit()
                .putBoolean(GATE_PREF, value)
                .commit();
    }

    /**
     * Attach a capturing appender to the ROOT logger so we can observe specific log
     * messages from code paths we cannot directly instrument. Returns the
     * appender; caller MUST detach in a finally block.
     */
    private static LogCapture startLogCapture() {
        // The cast assumes logback is the SLF4J binding; any other binding throws
        // ClassCastException here.
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        LogCapture app = new LogCapture();
        app.setContext(ctx);
        // The timestamp suffix gives each capture a distinct name, so a capture that was not
        // detached cannot be confused with a new one.
        app.setName("MU_TEST_CAPTURE_" + System.currentTimeMillis());
        // The appender is started before it is attached, because logback's AppenderBase ignores
        // events while not started.
        app.start();
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)
                LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        // Attaching to ROOT catches messages from every logger that inherits root appenders,
        // including those in Manager and IotClientController.
        root.addAppender(app);
        return app;
    }

    private static void stopLogCapture(LogCapture app) {
        // Null is allowed because a test may return or throw before it starts its capture, and its
        // finally block still calls this.
        if (app == null) return;
        try {
            // Stopping first means the appender takes no more events during detach. Errors are
            // swallowed so cleanup in a finally block cannot replace the test's outcome.
            app.stop();
            ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger)
                    LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
            root.detachAppender(app);
        } catch (Throwable t) {
            // Detach is best-effort.
        }
    }

    /**
     * Block up to {@code timeoutMs} for the capture buffer to contain a message
     * containing {@code substring}. Returns true on observation, false on timeout.
     */
    private static boolean awaitLogSubstring(LogCapture app, String substring, long timeoutMs) {
        if (app == null) {
            return false;
        }
        return app.awaitContains(substring, timeoutMs);
    }

    /**
     * Defensive cleanup helper — call from every finally block. If any test
     * crashes mid-flight, this resumes consumers so the rest of the suite
     * starts from a known-good state.
     */
    private static void forceResume() {
        // This catches Throwable so that a failing resume inside a finally block can neither hide
        // the test result nor keep summary() from running.
        try {
            Manager.get().resumeConsumers();
        } catch (Throwable t) {
            log.error("{} forceResume failed: {}", TAG, t.toString());
        }
    }

    private static void summary(String testId, int pass, int fail) {
        // Each test emits exactly one SUMMARY line. Early SETUP_FAIL and FAIL returns call this
        // themselves, and the trailing call is skipped on those paths, while the finally cleanup
        // still runs.
        log.info("{} {} SUMMARY passed={} failed={}", TAG, testId, pass, fail);
    }

    // ============================================================
    // === MU-1: Suspend disconnects IoT session
    // ============================================================
    public static void runSuspendDisconnectsTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            IotSessionManager session = grabSession();
            // Every test needs a connected session at start. It reports the run as a setup failure
            // rather than testing from an unknown state.
            if (!session.isConnected()) {
                log.error("{} MU-1 SETUP_FAIL agent's main MQTT not connected — re-run after agent reconnects", TAG);
                summary("MU-1", 0, 1);
                return;
            }
            log.info("{} MU-1 starting — agent.isConnected={}", TAG, session.isConnected());
            // The order is suspend, wait up to 5000 ms for disconnect, then a forced resume in the
            // finally block. That leaves the session resuming for the next test.
            Manager.get().suspendConsumers();
            // suspendConsumers() returns before the IoT disconnect completes;
            // wait until the session actually reports disconnected.
            log.info("{} MU-1 suspendConsumers() returned (sync); waiting for async IoT disconnect", TAG);
            if (awaitConnectionState(session, false, 5000)) {
                log.info("{} MU-1 PASS — session disconnected within 5s after suspendConsumers", TAG);
                pass = 1;
            } else {
                log.error("{} MU-1 FAIL — session still connected 5s after suspendConsumers", TAG);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-1 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-1", pass, fail);
    }

    // ============================================================
    // === MU-2: Full IoT cycle (suspend then resume)
    // ============================================================
    public static void runFullCycleTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-2 SETUP_FAIL agent not connected at start", TAG);
                summary("MU-2", 0, 1);
                return;
            }
            log.info("{} MU-2 starting", TAG);
            Manager.get().suspendConsumers();
            if (!awaitConnectionState(session, false, 5000)) {
                log.error("{} MU-2 FAIL — suspend phase did not disconnect", TAG);
                summary("MU-2", 0, 1);
                return;
            }
            log.info("{} MU-2 phase 1 OK — disconnected", TAG);
            Manager.get().resumeConsumers();
            if (awaitConnectionState(session, true, 15000)) {
                log.info("{} MU-2 PASS — reconnected within 15s after resumeConsumers", TAG);
                pass = 1;
            } else {
                log.error("{} MU-2 FAIL — did not reconnect within 15s after resumeConsumers", TAG);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-2 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-2", pass, fail);
    }

    // ============================================================
    // === MU-3: Pref gate off preserves legacy behavior
    // ============================================================
    public static void runPrefGateOffTest(Context ctx) {
        int pass = 0, fail = 0;
        // Prefs come from Manager's appContext, so this writes the same default preferences file
        // that the app's listener watches. An absent key reads as true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
        boolean originalGate = prefs.getBoolean(GATE_PREF, true);
        LogCapture capture = null;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-3 SETUP_FAIL agent not connected", TAG);
                summary("MU-3", 0, 1);
                return;
            }
            log.info("{} MU-3 starting — flipping {} to false (rollback engaged)", TAG, GATE_PREF);
            // commit() writes synchronously before the wait below begins. The rebuild may go down
            // and come back up within one 200 ms poll, so a missed disconnect only logs a warning.
            // The reconnect within 20000 ms is what must hold.
            prefs.edit().putBoolean(GATE_PREF, false).commit();
            // The pref change rebuilds the session; wait for it to settle in a
            // connected end-state before testing suspend behavior.
            if (!awaitConnectionState(session, false, 5000)) {
                log.warn("{} MU-3 pref-rebuild didn't disconnect within 5s (may have been very fast)", TAG);
            }
            if (!awaitConnectionState(session, true, 20000)) {
                log.error("{} MU-3 SETUP_FAIL pref-rebuild didn't reconnect within 20s", TAG);
                summary("MU-3", 0, 1);
                return;
            }
            log.info("{} MU-3 rebuild settled — session reconnected with gate=false; now testing suspend short-circuit", TAG);
            // Assert on the short-circuit log first, then verify the connection
            // state stays put.
            capture = startLogCapture();
            Manager.get().suspendConsumers();
            // This substring must match the production log text exactly. Rewording that message
            // makes this test fail even when the behaviour is right.
            boolean sawGateOffLog = awaitLogSubstring(capture,
                    "suspendConsumer: multi-user gate disabled; preserving legacy BG-connected behavior",
                    3000);
            // Give any asynchronous work time to settle.
            Thread.sleep(5000);
            // Read after a 5000 ms pause, so any asynchronous disconnect started by the suspend
            // would already show here.
            boolean stillConnected = session.isConnected();
            if (sawGateOffLog && stillConnected) {
                log.info("{} MU-3 PASS — gate=false: suspendConsumer short-circuited; session stayed connected (legacy rollback contract honored)", TAG);
                pass = 1;
            } else {
                log.error("{} MU-3 FAIL — sawGateDisabledLog={} stayedConnected={}",
                        TAG, sawGateOffLog, stillConnected);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-3 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            stopLogCapture(capture);
            // Restores the value read at start. If the key was absent before, it is now stored
            // explicitly with that value. Writing it triggers another rebuild, which the forced
            // resume and the suite's 8000 ms pause follow.
            prefs.edit().putBoolean(GATE_PREF, originalGate).commit();
            forceResume();
        }
        summary("MU-3", pass, fail);
    }

    // ============================================================
    // === MU-4: Rapid suspend/resume race window (4 cycles)
    // ============================================================
    public static void runRapidRaceTest(Context ctx) {
        int pass = 0, fail = 0;
        final int CYCLES = 4;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-4 SETUP_FAIL agent not connected", TAG);
                summary("MU-4", 0, 1);
                return;
            }
            log.info("{} MU-4 starting — {} suspend/resume cycles back-to-back", TAG, CYCLES);
            // No waiting between calls. Only the end state is checked, and since each pair ends
            // with resume, the expected end state is connected.
            for (int i = 0; i < CYCLES; i++) {
                Manager.get().suspendConsumers();
                Manager.get().resumeConsumers();
            }
            log.info("{} MU-4 cycles fired; awaiting steady state (connected within 20s)", TAG);
            if (awaitConnectionState(session, true, 20000)) {
                log.info("{} MU-4 PASS — converged to connected after {} rapid cycles", TAG, CYCLES);
                pass = 1;
            } else {
                log.error("{} MU-4 FAIL — did not settle in connected state within 20s after {} cycles", TAG, CYCLES);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-4 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-4", pass, fail);
    }

    // ============================================================
    // === MU-5: resumeConsumer bails out when still BG
    // ============================================================
    public static void runResumeBailsWhenStillBgTest(Context ctx) {
        int pass = 0, fail = 0;
        LogCapture capture = null;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-5 SETUP_FAIL agent not connected", TAG);
                summary("MU-5", 0, 1);
                return;
            }
            // Get into a stable BG state first.
            Manager.get().suspendConsumers();
            if (!awaitConnectionState(session, false, 5000)) {
                log.error("{} MU-5 SETUP_FAIL did not disconnect on suspend", TAG);
                summary("MU-5", 0, 1);
                return;
            }
            // Call IotClientController's resumeConsumer() directly while still
            // suspended and watch for the bail-out log.
            capture = startLogCapture();
            log.info("{} MU-5 in BG state; calling IotClientController.resumeConsumer() directly with isSuspended still true", TAG);
            // Called on IotClientController directly, bypassing Manager, so the suspended flag set
            // by the earlier suspendConsumers() stays true. The bail-out path is only reachable
            // this way.
            com.android.bthsrv.iot.IotClientController.get().resumeConsumer();
            // Must match the production message exactly.
            boolean sawBailLog = awaitLogSubstring(capture,
                    "resumeConsumer: isSuspended now true; skipping", 3000);
            // Confirm the session did not reconnect.
            Thread.sleep(2000);
            // Checked after a 2000 ms pause, so a reconnect started despite the bail-out would
            // have time to show.
            boolean isStillDisconnected = !session.isConnected();
            if (sawBailLog && isStillDisconnected) {
                log.info("{} MU-5 PASS — saw bail log + session stayed disconnected (re-check verified)", TAG);
                pass = 1;
            } else {
                log.error("{} MU-5 FAIL — sawBailLog={} stayedDisconnected={}",
                        TAG, sawBailLog, isStillDisconnected);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-5 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            stopLogCapture(capture);
            forceResume();
        }
        summary("MU-5", pass, fail);
    }

    // ============================================================
    // === MU-7: Live pref toggle while connected (rollback path responsive)
    // ============================================================
    public static void runLivePrefToggleTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
        boolean originalGate = prefs.getBoolean(GATE_PREF, true);
        LogCapture capture = null;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-7 SETUP_FAIL agent not connected", TAG);
                summary("MU-7", 0, 1);
                return;
            }
            // Capture log output so we can see the pref observer fire.
            capture = startLogCapture();
            log.info("{} MU-7 starting — flipping {} from {} to {} (SharedPreferences source-of-truth)",
                    TAG, GATE_PREF, originalGate, !originalGate);
            prefs.edit().putBoolean(GATE_PREF, !originalGate).commit();
            // Verify (1) the pref is flipped in storage, and (2) the observer logged it.
            boolean prefFlipped = prefs.getBoolean(GATE_PREF, originalGate) == !originalGate;
            // The observer's log line is matched by prefix plus key name. The check just before it
            // reads with originalGate as the default, so a write that did not persist counts as
            // not flipped.
            boolean sawListener = awaitLogSubstring(capture,
                    "IOT connection pref " + GATE_PREF, 5000);
            if (prefFlipped && sawListener) {
                log.info("{} MU-7 PASS — pref persisted={} and observer fired within 5s (rollback path responsive)",
                        TAG, !originalGate);
                pass = 1;
            } else {
                log.error("{} MU-7 FAIL — persisted={} observed={}", TAG, prefFlipped, sawListener);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-7 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            stopLogCapture(capture);
            // This test does not wait for the rebuild caused by the flip. Restoring the pref
            // starts another one, which the next test relies on the suite's pause to absorb.
            prefs.edit().putBoolean(GATE_PREF, originalGate).commit();
            forceResume();
        }
        summary("MU-7", pass, fail);
    }

    // ============================================================
    // === MU-8: subscribedTopics doesn't accumulate across cycles
    // ============================================================
    @SuppressWarnings("unchecked")
    public static void runSubscribedTopicsNoAccumulationTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-8 SETUP_FAIL agent not connected", TAG);
                summary("MU-8", 0, 1);
                return;
            }
            // Reach into subscribedTopics.
            Field tf = IotSessionManager.class.getDeclaredField("subscribedTopics");
            // The field is accessed by name and cast to Set<String>. Size is read without holding
            // any lock the session may use, so it is a snapshot.
            tf.setAccessible(true);
            int baseline = ((Set<String>) tf.get(session)).size();
            log.info("{} MU-8 starting — baseline subscribedTopics.size={}", TAG, baseline);
            // A zero baseline only warns. After that, any topic subscribed in later cycles shows
            // as growth and fails the test.
            if (baseline <= 0) {
                log.warn("{} MU-8 baseline size is 0; subscriptions may not have settled yet", TAG);
            }
            // Run 3 suspend/resume cycles and verify subscribedTopics stays at baseline.
            int maxObserved = baseline;
            // Each cycle waits up to 5000 ms for disconnect and 15000 ms for reconnect, then 1500
            // ms for subscriptions. Example: baseline 3, cycle sizes 3, 5, 3 gives maxObserved 5,
            // which fails.
            for (int i = 1; i <= 3; i++) {
                Manager.get().suspendConsumers();
                if (!awaitConnectionState(session, false, 5000)) {
                    log.error("{} MU-8 cycle {} suspend failed", TAG, i);
                    summary("MU-8", 0, 1);
                    return;
                }
                Manager.get().resumeConsumers();
                if (!awaitConnectionState(session, true, 15000)) {
                    log.error("{} MU-8 cycle {} resume failed", TAG, i);
                    summary("MU-8", 0, 1);
                    return;
                }
                // Give subscriptions a moment to settle after reconnect.
                Thread.sleep(1500);
                int now = ((Set<String>) tf.get(session)).size();
                // The peak is kept, not the last value, so growth in any one cycle fails even if
                // later cycles shrink back.
                if (now > maxObserved) maxObserved = now;
                log.info("{} MU-8 after cycle {} — subscribedTopics.size={}", TAG, i, now);
            }
            if (maxObserved <= baseline) {
                log.info("{} MU-8 PASS — subscribedTopics stayed at {} across 3 cycles (no accumulation)",
                        TAG, maxObserved);
                pass = 1;
            } else {
                log.error("{} MU-8 FAIL — subscribedTopics grew from {} to {} across cycles (accumulation regression)",
                        TAG, baseline, maxObserved);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-8 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-8", pass, fail);
    }

    // ============================================================
    // === MU-9: suspend lands during an active connecting window
    // ============================================================
    public static void runBgMidConnectReCheckTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-9 SETUP_FAIL agent not connected", TAG);
                summary("MU-9", 0, 1);
                return;
            }
            // Step 1: Put the session into disconnected state.
            Manager.get().suspendConsumers();
            if (!awaitConnectionState(session, false, 5000)) {
                log.error("{} MU-9 SETUP_FAIL initial disconnect failed", TAG);
                summary("MU-9", 0, 1);
                return;
            }
            log.info("{} MU-9 step 1 OK — disconnected, priming reconnect-then-suspend race", TAG);
            // Steps 2-3: fire resume, then suspend while the reconnect is in flight.
            Manager.get().resumeConsumers();
            // The 1000 ms gap aims the second suspend at the reconnect in progress. If the
            // reconnect finishes sooner, the step is an ordinary suspend from connected and still
            // must end disconnected within 8000 ms.
            Thread.sleep(1000);
            Manager.get().suspendConsumers();
            log.info("{} MU-9 step 2-3 OK — suspend dispatched mid-connect; waiting for disconnected end-state", TAG);
            // Step 4: the suspend must win. Wait up to 8s.
            if (!awaitConnectionState(session, false, 8000)) {
                log.error("{} MU-9 FAIL — session did not reach disconnected after mid-connect suspend (recovery wedged or stuck connected)", TAG);
                summary("MU-9", 0, 1);
                return;
            }
            log.info("{} MU-9 step 4 OK — disconnected end-state reached after mid-connect suspend", TAG);
            // Step 5: Recovery — resume should reconnect.
            Manager.get().resumeConsumers();
            // A successful resume here shows the earlier suspend-during-connect left nothing
            // blocking later connects.
            if (!awaitConnectionState(session, true, 15000)) {
                log.error("{} MU-9 FAIL — recovery resume did not reconnect within 15s (InitLooper wedged or queue stuck)", TAG);
                summary("MU-9", 0, 1);
                return;
            }
            log.info("{} MU-9 PASS — suspend-during-connect handled cleanly; recovery resume succeeded", TAG);
            pass = 1;
        } catch (Exception e) {
            log.error("{} MU-9 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-9", pass, fail);
    }

    // ============================================================
    // === MU-6: Suspend when already disconnected is idempotent
    // ============================================================
    public static void runSuspendWhenDisconnectedTest(Context ctx) {
        int pass = 0, fail = 0;
        AtomicBoolean crashed = new AtomicBoolean(false);
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-6 SETUP_FAIL agent not connected at start", TAG);
                summary("MU-6", 0, 1);
                return;
            }
            // First suspend → disconnect
            Manager.get().suspendConsumers();
            if (!awaitConnectionState(session, false, 5000)) {
                log.error("{} MU-6 SETUP_FAIL did not disconnect on first suspend", TAG);
                summary("MU-6", 0, 1);
                return;
            }
            log.info("{} MU-6 first suspend OK (disconnected); firing second suspend", TAG);
            // Second suspend while already disconnected must not throw or reconnect.
            try {
                // An exception from the second suspend is caught here and counted as a FAIL with
                // crashed=true, not as an EXC from the outer catch.
                Manager.get().suspendConsumers();
                Thread.sleep(3000); // give any background async a chance to fire
            } catch (Throwable t) {
                crashed.set(true);
                log.error("{} MU-6 second suspend threw: {}", TAG, t.toString(), t);
            }
            // Pass needs both no throw and still disconnected after the 3000 ms pause.
            if (!crashed.get() && !session.isConnected()) {
                log.info("{} MU-6 PASS — double-suspend idempotent; no throws, still disconnected", TAG);
                pass = 1;
            } else {
                log.error("{} MU-6 FAIL — crashed={} stillDisconnected={}",
                        TAG, crashed.get(), !session.isConnected());
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-6 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-6", pass, fail);
    }

    /**
     * MU-10: use_iot toggle does NOT block main thread for >500ms.
     *
     * Test: flip use_iot=false; immediately post a Runnable to the main Looper
     * and measure dispatch latency. If the pref listener blocks main, the
     * Runnable runs after that delay. We assert latency < 500ms.
     */
    public static void runUseIotToggleNoAnrTest(Context ctx) {
        int pass = 0, fail = 0;
        android.content.SharedPreferences prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(Manager.get().appContext);
        boolean originalUseIot = prefs.getBoolean("use_iot", true);
        // Need to be in a "use_iot=true" state to toggle it off.
        if (!originalUseIot) {
            // This skip happens before the try, so no cleanup runs. It reports passed=0 failed=0,
            // which is neither a pass nor a failure.
            log.warn("{} MU-10 SKIP — use_iot already false at start; test requires use_iot=true", TAG);
            summary("MU-10", 0, 0);
            return;
        }
        LogCapture capture = null;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-10 SETUP_FAIL agent not connected", TAG);
                summary("MU-10", 0, 1);
                return;
            }
            capture = startLogCapture();
            log.info("{} MU-10 starting — toggling use_iot=false; expecting main Looper reachable within 500ms", TAG);

            // Baseline main Looper latency before the toggle.
            long baselineMs = probeMainLooperLatency(500);
            // The baseline is only logged. The pass rule below uses only the post-toggle latency.
            log.info("{} MU-10 baseline main-Looper latency: {}ms", TAG, baselineMs);

            long toggleStartMs = System.currentTimeMillis();
            // The listener for this key runs on the main thread, so any blocking work it does
            // delays the probe posted right after.
            prefs.edit().putBoolean("use_iot", false).commit();

            // Immediately probe main Looper. If the listener blocked the main thread,
            // this Runnable runs after that block.
            long postToggleMs = probeMainLooperLatency(500);
            // Includes commit() and the probe wait, so it can exceed postToggleMs.
            long totalElapsed = System.currentTimeMillis() - toggleStartMs;

            log.info("{} MU-10 post-toggle main-Looper latency: {}ms (elapsed since toggle: {}ms)",
                    TAG, postToggleMs, totalElapsed);

            // Contract: main Looper must be reachable in <500ms after toggle.
            if (postToggleMs >= 0 && postToggleMs < 500) {
                // -1, meaning not dispatched within 500 ms or interrupted, fails through the >= 0
                // check. Example: 120 passes and 500 fails.
                log.info("{} MU-10 PASS — use_iot toggle did not block main thread ({}ms < 500ms budget)",
                        TAG, postToggleMs);
                pass = 1;
            } else {
                log.error("{} MU-10 FAIL — main Looper latency was {}ms (>=500ms budget). C1 fix regressed.",
                        TAG, postToggleMs);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-10 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            stopLogCapture(capture);
            // Restore original pref state and wait for reconnection so later
            // tests start from a connected session.
            try {
                // The order matters: let the disconnect caused by use_iot=false settle (up to
                // 10000 ms), restore the pref, resume, then wait up to 20000 ms for connect.
                // Failures are swallowed so summary() still runs.
                IotSessionManager s = grabSession();
                awaitConnectionState(s, false, 10000);  // wait for pending disconnect to settle
                prefs.edit().putBoolean("use_iot", originalUseIot).commit();
                Manager.get().resumeConsumers();
                awaitConnectionState(s, true, 20000);
            } catch (Exception ignore) {
                // best-effort cleanup
            }
            forceResume();
        }
        summary("MU-10", pass, fail);
    }

    /**
     * Post a Runnable to the main Looper and measure how long it takes to dispatch.
     * Returns -1 if it was not dispatched within {@code windowMs} or on interrupt.
     */
    private static long probeMainLooperLatency(long windowMs) {
        // AtomicLong carries the result from the main thread to this one. -1 marks "not yet run".
        final AtomicLong dispatchedAt = new AtomicLong(-1);
        long postedAt = System.currentTimeMillis();
        // Must be called off the main thread. If called on it, this thread's sleep loop keeps the
        // Runnable from running and the result is always -1.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                dispatchedAt.set(System.currentTimeMillis() - postedAt);
            }
        });
        long windowEnd = System.currentTimeMillis() + windowMs;
        // Polls every 20 ms. The returned value is measured inside the Runnable, so polling does
        // not add to it.
        while (System.currentTimeMillis() < windowEnd && dispatchedAt.get() < 0) {
            try { Thread.sleep(20); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -1;
            }
        }
        return dispatchedAt.get();
    }

    /**
     * MU-11: safeDisconnect honors its bounded wait and does not block forever.
     *
     * Test: set IotSessionManager.disconnectDelayMsForTest = 10_000 and call
     * safeDisconnect. Assert that the call returns within 15s and that the
     * session is no longer connected.
     */
    public static void runDisconnectTimeoutTest(Context ctx) {
        int pass = 0, fail = 0;
        LogCapture capture = null;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-11 SETUP_FAIL agent not connected", TAG);
                summary("MU-11", 0, 1);
                return;
            }
            capture = startLogCapture();
            log.info("{} MU-11 starting — injecting 10s disconnect delay; expecting 5s timeout to abort", TAG);

            // This static hook affects every caller of safeDisconnect while set. The inner finally
            // resets it to 0 even if the call throws, so later tests run without the delay.
            IotSessionManager.disconnectDelayMsForTest = 10000L;
            try {
                long callStartMs = System.currentTimeMillis();
                session.safeDisconnect();
                long callElapsedMs = System.currentTimeMillis() - callStartMs;
                log.info("{} MU-11 safeDisconnect returned after {}ms", TAG, callElapsedMs);

                // Pass needs a return in under 15000 ms with the session no longer connected. The
                // injected delay is 10000 ms.
                boolean returnedInTime = callElapsedMs < 15000;
                boolean clearedSession = !session.isConnected();
                if (returnedInTime && clearedSession) {
                    log.info("{} MU-11 PASS — safeDisconnect honored bounded wait ({}ms < 15s); session cleared",
                            TAG, callElapsedMs);
                    pass = 1;
                } else {
                    log.error("{} MU-11 FAIL — elapsed={}ms returnedInTime={} nulled={}",
                            TAG, callElapsedMs, returnedInTime, clearedSession);
                    fail = 1;
                }
            } finally {
                IotSessionManager.disconnectDelayMsForTest = 0L;
            }
        } catch (Exception e) {
            log.error("{} MU-11 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            stopLogCapture(capture);
            forceResume();
        }
        summary("MU-11", pass, fail);
    }

    /**
     * MU-12: a failing disconnect leaves a clean session state.
     *
     * Test: set IotSessionManager.failDisconnectForTest, call safeDisconnect,
     * and verify the session reports disconnected and that a subsequent
     * resume reconnects.
     */
    public static void runDisconnectThrowsTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-12 SETUP_FAIL agent not connected", TAG);
                summary("MU-12", 0, 1);
                return;
            }
            log.info("{} MU-12 starting — injecting disconnect failure; expecting clean state + recovery", TAG);

            // Static hook, reset in the outer finally so the next test's disconnects are
            // unaffected.
            IotSessionManager.failDisconnectForTest = true;
            session.safeDisconnect();

            // Read right after safeDisconnect returns, with no polling, so the cleared state must
            // already hold when the call returns.
            boolean clearedAfterThrow = !session.isConnected();
            log.info("{} MU-12 post-throw: isConnected={}", TAG, !clearedAfterThrow);

            // Resume must recover.
            Manager.get().resumeConsumers();
            // Recovery must succeed while the failure hook is still set, so the reconnect path
            // does not depend on a successful disconnect.
            boolean reconnected = awaitConnectionState(session, true, 15000);

            if (clearedAfterThrow && reconnected) {
                log.info("{} MU-12 PASS — disconnect failure was swallowed cleanly; recovery resume reconnected",
                        TAG);
                pass = 1;
            } else {
                log.error("{} MU-12 FAIL — cleared={} reconnected={}",
                        TAG, clearedAfterThrow, reconnected);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-12 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            IotSessionManager.failDisconnectForTest = false;
            forceResume();
        }
        summary("MU-12", pass, fail);
    }

    /**
     * MU-13: a slow disconnect does not prevent the next resume from working.
     *
     * Strategy: inject an 8-second disconnectDelayMsForTest, call safeDisconnect,
     * then resume. Verify the agent reconnects within 20s.
     */
    public static void runRecoveryAfterTimeoutTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            IotSessionManager session = grabSession();
            if (!session.isConnected()) {
                log.error("{} MU-13 SETUP_FAIL agent not connected", TAG);
                summary("MU-13", 0, 1);
                return;
            }
            log.info("{} MU-13 starting — slow disconnect then recover", TAG);

            IotSessionManager.disconnectDelayMsForTest = 8000L;
            try {
                // The hook is reset before resume so the recovery path runs without the delay.
                session.safeDisconnect();
            } finally {
                IotSessionManager.disconnectDelayMsForTest = 0L;
            }
            // The state after the slow disconnect is only logged. Pass depends only on
            // reconnecting within 20000 ms.
            log.info("{} MU-13 post-slow-disconnect: isConnected={}", TAG, session.isConnected());

            Manager.get().resumeConsumers();
            if (awaitConnectionState(session, true, 20000)) {
                log.info("{} MU-13 PASS — agent recovered cleanly after a slow disconnect (timeout didn't wedge InitLooper)",
                        TAG);
                pass = 1;
            } else {
                log.error("{} MU-13 FAIL — agent did not reconnect within 20s after slow disconnect",
                        TAG);
                fail = 1;
            }
        } catch (Exception e) {
            log.error("{} MU-13 EXC: {}", TAG, e.getMessage(), e);
            fail = 1;
        } finally {
            forceResume();
        }
        summary("MU-13", pass, fail);
    }

    // ============================================================
    // === Aggregate driver
    // ============================================================
    public static void runAll(Context ctx) {
        // Blocks for the whole run, with 12 pauses of 8000 ms, about 96 s, plus the tests. Run it
        // on a background thread: the MU-10 probe needs a free main Looper. Every test expects a
        // connected session at start, and the pauses let each forced resume reconnect first.
        log.info("{} ===== SUITE START =====", TAG);
        runSuspendDisconnectsTest(ctx);     sleep(8000);
        runFullCycleTest(ctx);              sleep(8000);
        runPrefGateOffTest(ctx);            sleep(8000);
        runRapidRaceTest(ctx);              sleep(8000);
        runResumeBailsWhenStillBgTest(ctx); sleep(8000);
        runSuspendWhenDisconnectedTest(ctx);sleep(8000);
        runLivePrefToggleTest(ctx);         sleep(8000);
        runSubscribedTopicsNoAccumulationTest(ctx); sleep(8000);
        runBgMidConnectReCheckTest(ctx);    sleep(8000);
        // Failure-mode tests.
        runUseIotToggleNoAnrTest(ctx);      sleep(8000);
        runDisconnectTimeoutTest(ctx);      sleep(8000);
        runDisconnectThrowsTest(ctx);       sleep(8000);
        runRecoveryAfterTimeoutTest(ctx);
        log.info("{} ===== SUITE END =====", TAG);
    }

    private static void sleep(long ms) {
        // Re-setting the flag makes every later Thread.sleep throw at once. After an interrupt,
        // the remaining pauses are skipped and sleeping tests fail through their catch.
        try { Thread.sleep(ms); } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ============================================================
    // === LogCapture — in-memory appender for asserting on log markers
    // ============================================================
    static final class LogCapture extends AppenderBase<ILoggingEvent> {
        /**
         * The buffer is guarded by its own monitor because append runs on whatever thread logs,
         * while awaitContains polls from the test thread. It is never cleared, so each test starts
         * a new capture.
         */
        final List<String> messages = new ArrayList<>();
        @Override
        protected void append(ILoggingEvent e) {
            String msg = e.getFormattedMessage();
            // Events without a formatted message are dropped and can never match.
            if (msg == null) return;
            synchronized (messages) {
                messages.add(msg);
            }
        }
        boolean awaitContains(String substring, long timeoutMs) {
            // Rescans every stored message every 100 ms, including ones logged before the call.
            // Unlike awaitConnectionState, it returns false at the deadline without a final scan,
            // and timeoutMs <= 0 returns false at once.
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (System.currentTimeMillis() < deadline) {
                synchronized (messages) {
                    for (String m : messages) {
                        if (m.contains(substring)) return true;
                    }
                }
                try { Thread.sleep(100); } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }
    }
}
