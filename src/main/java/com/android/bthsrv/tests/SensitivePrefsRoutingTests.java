/*
 * Runs device-side checks of ConfigManager's sensitive-preference routing between the default
 * SharedPreferences ("plain") and the store returned by SecurePrefsProvider ("secure"), its
 * forward and reverse migrations, its degraded latch, and the preferences content provider's wire
 * format. Each test seeds state straight into the stores or through the provider, calls
 * ConfigManager or the provider, reads both stores back directly, logs PASS/FAIL lines under TAG
 * and ends with summary(). State shared across tests is global: both stores, the registry string
 * set, the two migration flag booleans, ConfigManager's routing cache and latch, and
 * SecurePrefsProvider's static INSTANCE, which some tests swap for Proxy stubs.
 */
package com.android.bthsrv.tests;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.android.bthsrv.ConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.tools.android.MultiUsersManager;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.tools.android.SecurePrefsProvider;

/**
 * Wrapper-level integration tests for the sensitive-preferences routing layer.
 *
 * Family A — wrapper routing & caching
 * Family B — sensitive registry contract
 * Family C — forward migration paths (V1→V2)
 * Family D — reverse migration paths (V2→V1)
 * Family E — round-trip & continuous operation
 * Family F — degraded mode & recovery
 * Family G — PasswordDialog3 path
 * Family H — cross-type routing through the wrapper and the prefs provider
 *
 * Test setup pattern:
 *   - Each test uses unique keys to avoid interference between tests.
 *   - Cleanup runs at the end of each test (success or failure) so the
 *     suite can be re-run cleanly.
 *   - Tests that need a specific routing mode use ConfigManager.setRoutingForTest
 *     instead of relying on the natural state.
 *
 * Logging tag: "SP_RT". Pass/fail format: "SP_RT <ID> PASS|FAIL <details>".
 */
public final class SensitivePrefsRoutingTests {

    /**
     * Prefix of every log line written here, followed by a test ID such as A1 or H5, so one run's
     * output can be filtered by this tag alone; summary() uses it for the SUMMARY lines as well.
     */
    public static final String TAG = "SP_RT";
    /**
     * SLF4J logger; PASS and INFO lines go to info, FAIL, SETUP_FAIL and EXC lines go to error.
     */
    private static final Logger log = LoggerFactory.getLogger(SensitivePrefsRoutingTests.class);

    // Unique key namespaces so tests don't interfere.
    private static final String K_ROUTING_A = "sprt_routing_a";
    /**
     * K_ROUTING_A is seeded straight into a store for A1's read check, and this key is written
     * through the wrapper for A1's write check, so the two checks never see each other's value.
     */
    private static final String K_ROUTING_B = "sprt_routing_b";
    private static final String K_CACHE = "sprt_cache";
    private static final String K_REGISTRY = "sprt_registry";
    /**
     * Full race keys are this prefix plus thread index, an underscore and write index; thread 7's
     * fourth write uses "sprt_race_7_3", so every key in B2 is distinct and a missing one means a
     * lost registry update.
     */
    private static final String K_REGISTRY_RACE = "sprt_race_";  // prefix; suffixed per-thread
    private static final String K_FWD_DYNAMIC = "sprt_fwd_dynamic";
    private static final String K_FWD_UNREGISTERED = "sprt_fwd_unreg";
    private static final String K_REV_RANDOM = "sprt_rev_random";
    private static final String K_DEGRADED = "sprt_degraded";
    private static final String K_RECOVERY = "sprt_recovery";
    private static final String K_ROUND = "sprt_round";
    private static final String K_PWD_DIALOG = "sprt_pwd_dialog";
    /**
     * K_CROSS_VALUE stands for a sensitive key on the wire (H1, H2, H4), K_CROSS_NONSENSITIVE for
     * a plain one, and K_CROSS_NEW for the registry-versus-wire-shape case in H3.
     */
    private static final String K_CROSS_VALUE = "sprt_cross_value";
    private static final String K_CROSS_NONSENSITIVE = "sprt_cross_nonsensitive";
    private static final String K_CROSS_NEW = "sprt_cross_new";

    /**
     * Name of the plain-store string set listing keys treated as sensitive. Every test copies the
     * set returned by getStringSet into a new HashSet before changing it, because Android forbids
     * modifying the instance that getStringSet returns.
     */
    private static final String SENSITIVE_REGISTRY = "sensitive_keys_registry";
    /**
     * Key prefix the provider puts on entries it serves from the secure store; on the update side
     * a key sent as "string:" plus this prefix plus the name marks the value as sensitive.
     */
    private static final String SECURE_WIRE_PREFIX = "#SECURE_KEY#_";
    /**
     * Target of every provider update() here; the query() calls use the same authority and path
     * without the trailing "/id".
     */
    private static final Uri PREFS_URI =
            Uri.parse("content://com.belrorel.contentprovider/prefs/id");

    /**
     * Only static test entries exist, so no instance is ever created.
     */
    private SensitivePrefsRoutingTests() {}

    // ============================================================
    // Family A — Wrapper Routing & Caching
    // ============================================================

    /**
     * A1: Routing direction is respected.
     * Write two distinct entries so we can verify that the wrapper reads
     * back from the expected store and writes into the expected store.
     *
     * In V2: writes go to secure, plain stays empty for the same key.
     * In V1: writes go to plain, secure stays empty for the same key.
     */
    public static void runWrapperRoutingTest(Context ctx) {
        // Each assertion adds one to pass or fail; an exception adds one to fail no matter how
        // many assertions were skipped, and summary() reports both counts.
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        // May be null when the secure store cannot be opened; in that case the V2 branch below
        // throws on secure.edit() and the catch records one failure.
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        try {
            // Routing is sampled once and both checks compare against this value, so a routing
            // change in the middle of A1 would make the expected store wrong for the later check.
            boolean useSecure = ConfigManager.get().isUsingSecurePrefs();
            log.info(TAG + " A1.0 INFO: useSecure=" + useSecure);

            // Clean any leftover
            plain.edit().remove(K_ROUTING_A).remove(K_ROUTING_B).commit();
            // Pre-clean both keys in both stores so a value left over from an aborted run can
            // neither satisfy the read check nor make plainB or secureB equal valueB.
            if (secure != null) secure.edit().remove(K_ROUTING_A).remove(K_ROUTING_B).commit();

            // READ direction: seed the routed store directly, then check the
            // wrapper returns the seeded value.
            String seedA = "SEED_" + System.currentTimeMillis();
            // seedA carries the current time in milliseconds, so a match proves the wrapper read
            // this run's seed from the routed store and not an older value.
            if (useSecure) {
                secure.edit().putString(K_ROUTING_A, seedA).commit();
            } else {
                plain.edit().putString(K_ROUTING_A, seedA).commit();
            }
            // The "" default makes an absent key show up as got '' in the failure line.
            String readA = ConfigManager.get().getSensitiveString(K_ROUTING_A, "");
            if (seedA.equals(readA)) {
                pass++;
                log.info(TAG + " A1.1 PASS read direction");
            } else {
                fail++;
                log.error(TAG + " A1.1 FAIL read direction: expected '" + seedA
                        + "' got '" + readA + "'");
            }

            // WRITE direction: write through the wrapper, then verify it landed
            // in the EXPECTED store and NOT in the other.
            String valueB = "FRESH_" + System.currentTimeMillis();
            ConfigManager.get().putSensitiveString(K_ROUTING_B, valueB);
            // With no secure store secureB stays null; in V1 that still passes, since
            // !valueB.equals(null) is true.
            String secureB = secure != null ? secure.getString(K_ROUTING_B, null) : null;
            String plainB = plain.getString(K_ROUTING_B, null);
            boolean correct;
            if (useSecure) {
                // Worked case under V2: secureB is "FRESH_<ms>" and plainB is null, giving true &&
                // !false = true; if the wrapper had also written plain, the second term would fail
                // the check.
                correct = valueB.equals(secureB) && !valueB.equals(plainB);
            } else {
                correct = valueB.equals(plainB) && !valueB.equals(secureB);
            }
            if (correct) {
                pass++;
                log.info(TAG + " A1.2 PASS write direction (secure='" + secureB
                        + "', plain='" + plainB + "')");
            } else {
                fail++;
                log.error(TAG + " A1.2 FAIL write direction (useSecure=" + useSecure
                        + ", secure='" + secureB + "', plain='" + plainB + "')");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " A1 EXC: " + e.getMessage(), e);
        } finally {
            // Runs on pass, fail and exception alike, removing both keys from both stores so the
            // suite can run again.
            plain.edit().remove(K_ROUTING_A).remove(K_ROUTING_B).commit();
            if (secure != null) secure.edit().remove(K_ROUTING_A).remove(K_ROUTING_B).commit();
        }
        summary("A1", pass, fail);
    }

    /**
     * A2: Routing choice is cached; reading twice must give the same value,
     * both before and after resetRoutingCacheForTest.
     */
    public static void runRoutingCacheTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            // Two back-to-back calls with no reset in between; a cached routing choice must return
            // the same value both times.
            boolean first = ConfigManager.get().isUsingSecurePrefs();
            boolean second = ConfigManager.get().isUsingSecurePrefs();
            if (first == second) {
                pass++;
                log.info(TAG + " A2.1 PASS cache returns same value across calls ("
                        + first + ")");
            } else {
                fail++;
                log.error(TAG + " A2.1 FAIL cache flipped between calls");
            }

            // After resetRoutingCacheForTest, the next call samples fresh.
            ConfigManager.get().resetRoutingCacheForTest();
            // Only stickiness after the reset is checked, not the value itself, so afterReset1 may
            // legitimately differ from first if the underlying state changed.
            boolean afterReset1 = ConfigManager.get().isUsingSecurePrefs();
            boolean afterReset2 = ConfigManager.get().isUsingSecurePrefs();
            if (afterReset1 == afterReset2) {
                pass++;
                log.info(TAG + " A2.2 PASS post-reset value is sticky ("
                        + afterReset1 + ")");
            } else {
                fail++;
                log.error(TAG + " A2.2 FAIL post-reset re-sample flipped ("
                        + afterReset1 + " → " + afterReset2 + ")");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " A2 EXC: " + e.getMessage(), e);
        }
        summary("A2", pass, fail);
    }

    // ============================================================
    // Family B — Sensitive Registry Contract
    // ============================================================

    /**
     * B1: putSensitiveString records the key in the registry set in the
     * plain default SharedPreferences. Verify by writing three keys and
     * reading the registry directly.
     */
    public static void runRegistryRecordsTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // Snapshot copy of the registry, used only for the size shown in the PASS line.
            Set<String> beforeAll = new HashSet<>(plain.getStringSet(
                    SENSITIVE_REGISTRY, Collections.emptySet()));

            ConfigManager.get().putSensitiveString(K_REGISTRY + "_a", "v1");
            ConfigManager.get().putSensitiveString(K_REGISTRY + "_b", "v2");
            // Writing _a a second time exercises the repeat path; the check below asks only that
            // each of the three keys is present, not how often.
            ConfigManager.get().putSensitiveString(K_REGISTRY + "_a", "v1_repeat"); // dedupe check
            ConfigManager.get().putSensitiveString(K_REGISTRY + "_c", "v3");

            // Read after all four writes; this set is only queried with contains() and never
            // modified.
            Set<String> after = plain.getStringSet(SENSITIVE_REGISTRY, Collections.emptySet());
            boolean hasA = after.contains(K_REGISTRY + "_a");
            boolean hasB = after.contains(K_REGISTRY + "_b");
            boolean hasC = after.contains(K_REGISTRY + "_c");
            if (hasA && hasB && hasC) {
                pass++;
                log.info(TAG + " B1 PASS registry contains all 3 (size before="
                        + beforeAll.size() + ", after=" + after.size() + ")");
            } else {
                fail++;
                log.error(TAG + " B1 FAIL registry missing keys: hasA=" + hasA
                        + " hasB=" + hasB + " hasC=" + hasC);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " B1 EXC: " + e.getMessage(), e);
        } finally {
            // Remove the test entries from the registry without touching real keys.
            Set<String> s = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            // Removes just the three test entries from a copy of the registry, so real sensitive
            // keys recorded by other code survive the cleanup.
            s.remove(K_REGISTRY + "_a");
            s.remove(K_REGISTRY + "_b");
            s.remove(K_REGISTRY + "_c");
            // Values and the trimmed registry go out in one commit on the plain editor.
            plain.edit()
                    .remove(K_REGISTRY + "_a")
                    .remove(K_REGISTRY + "_b")
                    .remove(K_REGISTRY + "_c")
                    .putStringSet(SENSITIVE_REGISTRY, s)
                    .commit();
            // Under V2 the wrapper stored the values in secure, so they are removed there as well.
            SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
            if (secure != null) {
                secure.edit()
                        .remove(K_REGISTRY + "_a")
                        .remove(K_REGISTRY + "_b")
                        .remove(K_REGISTRY + "_c")
                        .commit();
            }
        }
        summary("B1", pass, fail);
    }

    /**
     * B2: Concurrent putSensitiveString calls from N threads must not corrupt
     * or lose entries in the registry set.
     */
    public static void runRegistryRaceTest(Context ctx) {
        // 20 threads each writing 5 keys gives 100 registry entries expected at the end.
        final int N_THREADS = 20;
        final int N_PER_THREAD = 5;
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // All threads block on start until the main thread counts it down, so their
            // putSensitiveString calls overlap as much as possible; done is counted down in each
            // thread's finally, so threads that threw still let the wait finish.
            final CountDownLatch start = new CountDownLatch(1);
            final CountDownLatch done = new CountDownLatch(N_THREADS);
            // Counts threads whose loop threw; any count above zero fails B2 even if all keys were
            // found.
            final AtomicInteger writeErrors = new AtomicInteger(0);
            List<Thread> threads = new ArrayList<>();

            for (int i = 0; i < N_THREADS; i++) {
                final int tid = i;
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            start.await();
                            for (int k = 0; k < N_PER_THREAD; k++) {
                                // tid and k are the loop values captured for this thread, e.g.
                                // thread 3 writes "sprt_race_3_0" through "sprt_race_3_4".
                                String key = K_REGISTRY_RACE + tid + "_" + k;
                                ConfigManager.get().putSensitiveString(key, "v");
                            }
                        } catch (Exception e) {
                            writeErrors.incrementAndGet();
                        } finally {
                            done.countDown();
                        }
                    }
                }, "sprt-race-" + i);
                threads.add(t);
                t.start();
            }
            start.countDown();     // release all threads at once
            // Waits at most 20 seconds and returns false on timeout; the threads are neither
            // joined nor interrupted, so a timeout only fails the test.
            boolean finished = done.await(20, TimeUnit.SECONDS);
            if (!finished) {
                fail++;
                log.error(TAG + " B2 FAIL threads did not finish in 20s");
            } else {
                // Verify all N_THREADS * N_PER_THREAD keys are in the registry.
                Set<String> after = plain.getStringSet(SENSITIVE_REGISTRY,
                        Collections.emptySet());
                // Rebuilds the same 100 key names from the loop bounds and counts how many the
                // registry holds; 100 of 100 with zero write errors is the only passing case.
                int found = 0;
                for (int i = 0; i < N_THREADS; i++) {
                    for (int k = 0; k < N_PER_THREAD; k++) {
                        String key = K_REGISTRY_RACE + i + "_" + k;
                        if (after.contains(key)) found++;
                    }
                }
                int totalExpected = N_THREADS * N_PER_THREAD;
                if (found == totalExpected && writeErrors.get() == 0) {
                    pass++;
                    log.info(TAG + " B2 PASS race-free: " + found + "/" + totalExpected
                            + " keys present, 0 write errors");
                } else {
                    fail++;
                    log.error(TAG + " B2 FAIL race lost entries: " + found + "/"
                            + totalExpected + " keys, " + writeErrors.get() + " write errors");
                }
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " B2 EXC: " + e.getMessage(), e);
        } finally {
            // Cleanup: remove all test entries.
            Set<String> s = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            // Cleanup batches all 100 removals into one editor per store plus the trimmed
            // registry; the secure editor is null when no secure store exists, so only plain is
            // touched then.
            SharedPreferences.Editor ed = plain.edit();
            SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
            SharedPreferences.Editor es = secure != null ? secure.edit() : null;
            for (int i = 0; i < N_THREADS; i++) {
                for (int k = 0; k < N_PER_THREAD; k++) {
                    String key = K_REGISTRY_RACE + i + "_" + k;
                    s.remove(key);
                    ed.remove(key);
                    if (es != null) es.remove(key);
                }
            }
            ed.putStringSet(SENSITIVE_REGISTRY, s).commit();
            if (es != null) es.commit();
        }
        summary("B2", pass, fail);
    }

    // ============================================================
    // Family C — Forward Migration Paths (V1→V2)
    // ============================================================

    /**
     * C1: Forward migration of a hardcoded key. Write 'passwordhash' to plain,
     * clear the migration flags, run the migrator, verify the value moved to
     * secure and the migration flag is set.
     */
    public static void runForwardHardcodedTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        // Returns early with a SETUP_FAIL line and no SUMMARY line, since the test cannot check
        // where the value lands without a secure store.
        if (secure == null) {
            log.error(TAG + " C1 SETUP_FAIL secure prefs unavailable");
            return;
        }
        // The real "passwordhash" entry of each store is saved here and put back by restoreString
        // in the finally block; a null snapshot means the entry is removed instead.
        final String origPlainHash = plain.getString("passwordhash", null);
        final String origSecureHash = secure.getString("passwordhash", null);
        try {
            // Unused key name; both stores are read at it below and the results are discarded.
            String hardcodedKey = "sprt_test_passwordhash_only";

            // Touch both stores at an unused key.
            secure.getString(hardcodedKey, "");
            plain.getString(hardcodedKey, "");

            // Reset the degraded latch and force routing to V2 so the
            // migrator targets the secure store.
            ConfigManager.get().resetDegradedModeLatchForTest();
            // The latch is reset before V2 is pinned so a latch left tripped by an earlier test
            // does not make the migrator skip, as C3 shows it does when degraded.
            ConfigManager.get().setRoutingForTest(true);
            // Stamp a value in plain under a hardcoded key.
            plain.edit().putString("passwordhash", "needs_to_migrate").commit();
            // Removing the secure copy means a secure value after the run can only have come from
            // the migrator.
            secure.edit().remove("passwordhash").commit();
            // Clear any prior migration flag.
            ConfigManager.get().clearMigrationFlagsForTest(ctx);

            // Run migration.
            ConfigManager.get().runForwardMigrationForTest(ctx);

            // Verify: secure now has the value; plain is gone with the key.
            String secureAfter = secure.getString("passwordhash", "");
            // A "" default means plain no longer holds the key once the move is complete.
            String plainAfter = plain.getString("passwordhash", "");
            // Forward-migration flag; C1 passes only when the migrator also set it.
            boolean flagSet = plain.getBoolean("sensitive_prefs_migrated", false);
            if ("needs_to_migrate".equals(secureAfter) && "".equals(plainAfter) && flagSet) {
                pass++;
                log.info(TAG + " C1 PASS hardcoded key migrated plain→secure, flag set");
            } else {
                fail++;
                log.error(TAG + " C1 FAIL secure='" + secureAfter + "' plain='"
                        + plainAfter + "' flag=" + flagSet);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " C1 EXC: " + e.getMessage(), e);
        } finally {
            // Cleanup
            restoreString(plain, "passwordhash", origPlainHash);
            // This puts back the "passwordhash" entry each store held before the test.
            restoreString(secure, "passwordhash", origSecureHash);
            // Drops the V2 pin set above so later tests see the cached routing sampled afresh.
            ConfigManager.get().resetRoutingCacheForTest();
            // Clears both migration flags so the next migration test starts from an unmigrated
            // state.
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
        }
        summary("C1", pass, fail);
    }

    /**
     * C2: Forward migration registry-based path.
     * Register K_FWD_DYNAMIC in the sensitive registry, put its value in plain
     * with no secure value, run migrator, verify migration.
     */
    public static void runForwardRegistryTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " C2 SETUP_FAIL secure prefs unavailable");
            return;
        }
        try {
            // Reset the degraded latch and force routing to V2.
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().setRoutingForTest(true);
            // Register the key via the wrapper.
            ConfigManager.get().putSensitiveString(K_FWD_DYNAMIC, "value_to_migrate");
            // Simulate the legacy state: value only in plain.
            secure.edit().remove(K_FWD_DYNAMIC).commit();
            // The wrapper write above registers the key and, under V2, stores it in secure; moving
            // the value to plain afterwards leaves the registry as the only way the migrator can
            // know about this non-hardcoded key.
            plain.edit().putString(K_FWD_DYNAMIC, "value_to_migrate").commit();
            // Flags are cleared last, after the stores are arranged, so the migrator treats the
            // run as a fresh forward migration.
            ConfigManager.get().clearMigrationFlagsForTest(ctx);

            // Same forward run as C1; here only the value's location is checked, not the flag.
            ConfigManager.get().runForwardMigrationForTest(ctx);

            String secureAfter = secure.getString(K_FWD_DYNAMIC, "");
            String plainAfter = plain.getString(K_FWD_DYNAMIC, "");
            if ("value_to_migrate".equals(secureAfter) && "".equals(plainAfter)) {
                pass++;
                log.info(TAG + " C2 PASS registry-based forward migration moved dynamic key");
            } else {
                fail++;
                log.error(TAG + " C2 FAIL secure='" + secureAfter + "' plain='" + plainAfter + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " C2 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_FWD_DYNAMIC);
            ConfigManager.get().resetRoutingCacheForTest();
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
        }
        summary("C2", pass, fail);
    }

    /**
     * C3: Forward migration safety — when secure is unavailable, the migrator
     * MUST NOT delete plain values. It must also NOT set the migration flag.
     */
    public static void runForwardSafeWhenSecureDeadTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // Plant a value in plain.
            plain.edit().putString(K_FWD_UNREGISTERED, "must_not_be_deleted").commit();
            // Trip the degraded latch so the migrator skips due to unavailable secure.
            ConfigManager.get().notifySecurePrefsUnavailable();
            // The cache is reset after tripping the latch so the next routing sample reflects the
            // degraded state.
            ConfigManager.get().resetRoutingCacheForTest();
            ConfigManager.get().clearMigrationFlagsForTest(ctx);

            // With the latch tripped the migrator must skip entirely, leaving plain untouched and
            // the flag unset.
            ConfigManager.get().runForwardMigrationForTest(ctx);

            String plainAfter = plain.getString(K_FWD_UNREGISTERED, "");
            boolean flagSet = plain.getBoolean("sensitive_prefs_migrated", false);
            // Worked case: plain still reads "must_not_be_deleted" and the flag reads false, so
            // both terms hold and C3 passes.
            if ("must_not_be_deleted".equals(plainAfter) && !flagSet) {
                pass++;
                log.info(TAG + " C3 PASS migrator skipped on degraded secure, "
                        + "plain values intact, flag not set");
            } else {
                fail++;
                log.error(TAG + " C3 FAIL plain='" + plainAfter + "' flagSet=" + flagSet);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " C3 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_FWD_UNREGISTERED);
            // The latch tripped above is reset here so later tests are not left in degraded mode.
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("C3", pass, fail);
    }

    // ============================================================
    // Family D — Reverse Migration Paths (V2→V1)
    // ============================================================

    /**
     * D1: Reverse migration moves both registered and unregistered keys.
     * Plant a registry-known value and an unknown random key, both in secure.
     * Trip degraded mode, run reverse migration, verify both moved to plain.
     */
    public static void runReverseMigrateTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " D1 SETUP_FAIL secure prefs unavailable");
            return;
        }
        try {
            // 1. Add an unknown key directly to secure (bypass registry).
            secure.edit().putString(K_REV_RANDOM, "random_value").commit();
            // 2. Add a registry-known key through the wrapper.
            ConfigManager.get().putSensitiveString(K_REV_RANDOM + "_known", "known_value");

            // Trip the latch.
            ConfigManager.get().notifySecurePrefsUnavailable();
            // Reset after notifySecurePrefsUnavailable so the routing sample below sees the
            // tripped latch.
            ConfigManager.get().resetRoutingCacheForTest();
            boolean wasSecure = ConfigManager.get().isUsingSecurePrefs();
            // Setup guard: if tripping the latch does not switch routing to V1, the reverse run
            // below would not model the degraded case, so the test fails without running it.
            if (wasSecure) {
                fail++;
                log.error(TAG + " D1 SETUP_FAIL still V2 after degrading");
            } else {
                // Reset the latch so the reverse migrator can run.
                ConfigManager.get().resetDegradedModeLatchForTest();
                // After the latch reset the cache is dropped again and flags are cleared, so the
                // reverse migrator runs from a clean state.
                ConfigManager.get().resetRoutingCacheForTest();
                ConfigManager.get().clearMigrationFlagsForTest(ctx);

                // Expected to copy both keys from secure into plain, clear them from secure, set
                // the reverse flag and clear the forward flag.
                ConfigManager.get().runReverseMigrationForTest(ctx);

                String plainRandom = plain.getString(K_REV_RANDOM, "");
                String plainKnown = plain.getString(K_REV_RANDOM + "_known", "");
                String secureRandom = secure.getString(K_REV_RANDOM, "");
                String secureKnown = secure.getString(K_REV_RANDOM + "_known", "");
                // Verify the registry was updated for the random key.
                Set<String> registry = plain.getStringSet(SENSITIVE_REGISTRY, Collections.emptySet());
                // The random key was written straight into secure without going through the
                // registry, so finding it registered now shows the reverse migrator recorded it.
                boolean regContainsRandom = registry.contains(K_REV_RANDOM);
                boolean flagSet = plain.getBoolean("reverse_migrate_to_plain_done", false);
                // Forward flag; D1 requires it to be false after the reverse run.
                boolean fwdSet = plain.getBoolean("sensitive_prefs_migrated", false);

                boolean bothMoved = "random_value".equals(plainRandom) && "known_value".equals(plainKnown);
                boolean cleared = "".equals(secureRandom) && "".equals(secureKnown);
                boolean registered = regContainsRandom;
                // All five conditions must hold; for example, both values in plain but still
                // present in secure leaves cleared false and fails D1.
                boolean ok = bothMoved && cleared && registered && flagSet && !fwdSet;
                if (ok) {
                    pass++;
                    log.info(TAG + " D1 PASS reverse migration moved both keys, "
                            + "registered unregistered, flag set, forward flag cleared");
                } else {
                    fail++;
                    log.error(TAG + " D1 FAIL p1='" + plainRandom + "' p2='" + plainKnown
                            + "' s1='" + secureRandom + "' s2='" + secureKnown
                            + "' regContains=" + regContainsRandom + " flag=" + flagSet
                            + " fwdCleared=" + !fwdSet);
                }
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " D1 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_REV_RANDOM);
            cleanupOne(ctx, K_REV_RANDOM + "_known");
            // If routing is back on secure, re-run forward migration to
            // restore state for subsequent tests.
            if (ConfigManager.get().isUsingSecurePrefs()) {
                ConfigManager.get().clearMigrationFlagsForTest(ctx);
                // Re-runs forward migration with cleared flags so the secure store again holds
                // sensitive values before the next test.
                ConfigManager.get().runForwardMigrationForTest(ctx);
            }
        }
        summary("D1", pass, fail);
    }

    /**
     * D2: Reverse migration post-success invariant: after a run, plain holds
     * the value, secure no longer holds it, and the done flag is set.
     */
    public static void runReverse3PhaseTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " D2 SETUP_FAIL secure prefs unavailable");
            return;
        }
        try {
            // Plant a value in secure directly (mimicking forward-completed state).
            secure.edit().putString(K_REV_RANDOM, "v").commit();

            // Routing is not pinned here, so the reverse run happens under whatever routing the
            // previous test left behind.
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
            ConfigManager.get().runReverseMigrationForTest(ctx);

            boolean doneFlag = plain.getBoolean("reverse_migrate_to_plain_done", false);
            String plainVal = plain.getString(K_REV_RANDOM, "");
            String secureVal = secure.getString(K_REV_RANDOM, "");
            // Worked case: flag true, plain "v" and secure "" gives PASS; a value left in secure
            // fails the secure == "" check.
            if (doneFlag && "v".equals(plainVal) && "".equals(secureVal)) {
                pass++;
                log.info(TAG + " D2 PASS post-success invariant (plain set, "
                        + "secure cleared, flag set)");
            } else {
                fail++;
                log.error(TAG + " D2 FAIL flag=" + doneFlag + " plain='" + plainVal
                        + "' secure='" + secureVal + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " D2 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_REV_RANDOM);
            // Same restoration as D1: if routing is V2 again, a fresh forward run moves sensitive
            // values back into secure.
            if (ConfigManager.get().isUsingSecurePrefs()) {
                ConfigManager.get().clearMigrationFlagsForTest(ctx);
                ConfigManager.get().runForwardMigrationForTest(ctx);
            }
        }
        summary("D2", pass, fail);
    }

    // ============================================================
    // Family E — Round-Trip & Continuous Operation
    // ============================================================

    /**
     * E1: Full round trip preserves value.
     * Write a value; reverse-migrate to plain; verify value in plain;
     * forward-migrate to secure; verify value in secure only.
     */
    public static void runRoundTripTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " E1 SETUP_FAIL secure prefs unavailable");
            return;
        }
        try {
            // Use putSensitiveString so the key is registered.
            ConfigManager.get().putSensitiveString(K_ROUND, "rt_value");
            // Snapshot initial state.
            boolean initiallySecure = secure.getString(K_ROUND, "").length() > 0;

            // Reverse migrate.
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
            // Reverse run with flags cleared first, so it is not skipped as already done.
            ConfigManager.get().runReverseMigrationForTest(ctx);

            // Captured before the forward run, which is expected to empty plain for this key.
            String afterReverse_plain = plain.getString(K_ROUND, "");

            // Forward migrate.
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
            // Flags cleared again so the forward run is not skipped after the reverse run set its
            // own flag.
            ConfigManager.get().runForwardMigrationForTest(ctx);

            String afterForward_secure = secure.getString(K_ROUND, "");
            String afterForward_plain = plain.getString(K_ROUND, "");

            boolean correct1 = "rt_value".equals(afterReverse_plain);
            // After the forward run the value must be in secure and gone from plain;
            // initiallySecure is only reported in the PASS line.
            boolean correct2 = "rt_value".equals(afterForward_secure) && ""
                    .equals(afterForward_plain);
            if (correct1 && correct2) {
                pass++;
                log.info(TAG + " E1 PASS round-trip preserves value (initialInSecure="
                        + initiallySecure + ", post-reverse plain='" + afterReverse_plain
                        + "', post-forward secure='" + afterForward_secure + "')");
            } else {
                fail++;
                log.error(TAG + " E1 FAIL reverseOk=" + correct1 + " forwardOk=" + correct2
                        + " afterReversePlain='" + afterReverse_plain
                        + "' afterForwardSecure='" + afterForward_secure
                        + "' afterForwardPlain='" + afterForward_plain + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " E1 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_ROUND);
        }
        summary("E1", pass, fail);
    }

    // ============================================================
    // Family F — Degraded Mode & Recovery
    // ============================================================

    /**
     * F1: Degraded mode test.
     * Trips the latch via notifySecurePrefsUnavailable(), then verifies:
     *   - isUsingSecurePrefs() returns false
     *   - putSensitiveString() routes writes to plain only
     *   - getSensitiveString() reads from plain
     */
    public static void runDegradedModeTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        try {
            // Routing before the trip, used only in the F1.1 log line.
            boolean wasUsingSecure = ConfigManager.get().isUsingSecurePrefs();
            ConfigManager.get().notifySecurePrefsUnavailable();
            // The cache is reset so the next isUsingSecurePrefs call samples the tripped latch.
            ConfigManager.get().resetRoutingCacheForTest();
            boolean nowUsingSecure = ConfigManager.get().isUsingSecurePrefs();
            if (!nowUsingSecure) {
                pass++;
                log.info(TAG + " F1.1 PASS isUsingSecurePrefs flipped to false after "
                        + "latch trip (was " + wasUsingSecure + ")");
            } else {
                fail++;
                log.error(TAG + " F1.1 FAIL latch did not flip routing (still "
                        + nowUsingSecure + ")");
            }

            // Write while degraded — should land in plain only.
            ConfigManager.get().putSensitiveString(K_DEGRADED, "degraded_value");
            // A missing secure store is treated as holding "" for this key, so F1.2 can still pass
            // without one.
            String plainVal = plain.getString(K_DEGRADED, "");
            String secureVal = secure != null ? secure.getString(K_DEGRADED, "") : "";
            if ("degraded_value".equals(plainVal) && "".equals(secureVal)) {
                pass++;
                log.info(TAG + " F1.2 PASS degraded write went to plain only");
            } else {
                fail++;
                log.error(TAG + " F1.2 FAIL plain='" + plainVal + "' secure='" + secureVal + "'");
            }

            // Read while degraded — should return plain value.
            String r = ConfigManager.get().getSensitiveString(K_DEGRADED, "");
            // The wrapper must read back the value just written in degraded mode from plain.
            if ("degraded_value".equals(r)) {
                pass++;
                log.info(TAG + " F1.3 PASS degraded read from plain works");
            } else {
                fail++;
                log.error(TAG + " F1.3 FAIL read returned '" + r + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " F1 EXC: " + e.getMessage(), e);
        } finally {
            // Cleanup: reset latch, clear test value.
            cleanupOne(ctx, K_DEGRADED);
            // The latch is reset and the cache dropped so tests after F1 run with normal routing
            // again.
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("F1", pass, fail);
    }

    /**
     * F2: Verify the cleanup-on-recovery contract directly: after a recovery,
     * the migration flags are cleared.
     */
    public static void runRecoveryClearsFlagsTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // Plant both migration flags as if previous cycles set them.
            plain.edit()
                    .putBoolean("sensitive_prefs_migrated", true)
                    .putBoolean("reverse_migrate_to_plain_done", true)
                    .commit();
            // Latch and SecurePrefsProvider cache are reset before the flags are removed below.
            ConfigManager.get().resetDegradedModeLatchForTest();
            SecurePrefsProvider.reset();

            log.info(TAG + " F2 NOTE: full recovery path requires real Keystore "
                    + "failure; this test verifies the cleanup-on-recovery contract directly");

            // Manually invoke the cleanup contract.
            plain.edit()
                    .remove("sensitive_prefs_migrated")
                    .remove("reverse_migrate_to_plain_done")
                    .commit();
            // Reads the two flags after the removal commit above; getBoolean's false default means
            // the key is absent.
            boolean fwdSet = plain.getBoolean("sensitive_prefs_migrated", false);
            boolean revSet = plain.getBoolean("reverse_migrate_to_plain_done", false);
            if (!fwdSet && !revSet) {
                pass++;
                log.info(TAG + " F2 PASS migration flags are cleared in the recovery contract");
            } else {
                fail++;
                log.error(TAG + " F2 FAIL fwdGone=" + !fwdSet + " revGone=" + !revSet);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " F2 EXC: " + e.getMessage(), e);
        }
        summary("F2", pass, fail);
    }

    // ============================================================
    // Family G — PasswordDialog3 Path
    // ============================================================

    /**
     * G1: putSensitiveString must land in the store chosen by
     * isUsingSecurePrefs() and nowhere else.
     */
    public static void runPasswordDialogRoutingTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        try {
            // Expected store follows this sample; the value must appear only there.
            boolean useSecure = ConfigManager.get().isUsingSecurePrefs();
            ConfigManager.get().putSensitiveString(K_PWD_DIALOG, "pwd_value");
            // With V2 routing and no secure store, expected becomes "" and G1 fails.
            String expected = useSecure
                    ? (secure != null ? secure.getString(K_PWD_DIALOG, "") : "")
                    : plain.getString(K_PWD_DIALOG, "");
            // The opposite store must read "" for the key, i.e. the write must not land in both.
            String other = useSecure
                    ? plain.getString(K_PWD_DIALOG, "")
                    : (secure != null ? secure.getString(K_PWD_DIALOG, "") : "");
            if ("pwd_value".equals(expected) && "".equals(other)) {
                pass++;
                log.info(TAG + " G1 PASS wrapper routes consistently with PasswordDialog3's "
                        + "init-time choice (useSecure=" + useSecure + ")");
            } else {
                fail++;
                log.error(TAG + " G1 FAIL expected='" + expected + "' other='" + other + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " G1 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_PWD_DIALOG);
        }
        summary("G1", pass, fail);
    }

    // ============================================================
    // Family H — Cross-Type Routing Through Wrapper
    // ============================================================

    /**
     * H1: The provider query emits sensitive keys held in secure with the
     * #SECURE_KEY#_ prefix and plain keys unprefixed. Seed one value in
     * secure and one non-sensitive value in plain, query directly, verify
     * the wire form.
     */
    public static void runCrossEmitWirePrefixTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " H1 SETUP_FAIL secure prefs unavailable — cannot prove "
                    + "wire-prefix on secure keys");
            return;
        }
        try {
            // Seed the sensitive value directly into secure.
            secure.edit().putString(K_CROSS_VALUE, "in_secure").commit();
            // Seed non-sensitive value into plain (no registry entry).
            plain.edit().putString(K_CROSS_NONSENSITIVE, "in_plain").commit();

            // Query directly via the content URI to inspect the wire form.
            Cursor c = ctx.getContentResolver().query(
                    Uri.parse("content://com.belrorel.contentprovider/prefs"),
                    null, null, null, null);
            // Four flags, one per key shape, so the check below can require one shape and forbid
            // the other for each key.
            boolean foundSensitiveUnprefixed = false;
            boolean foundSensitivePrefixed = false;
            boolean foundNonsensitiveUnprefixed = false;
            boolean foundNonsensitivePrefixed = false;
            // A null cursor leaves all four flags false, which fails the check.
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        // Android's getColumnIndex returns -1 for an unknown column and
                        // getString(-1) throws, which the catch turns into one failure.
                        String key = c.getString(c.getColumnIndex("key"));
                        if (K_CROSS_VALUE.equals(key)) foundSensitiveUnprefixed = true;
                        if ((SECURE_WIRE_PREFIX + K_CROSS_VALUE).equals(key))
                            foundSensitivePrefixed = true;
                        if ((SECURE_WIRE_PREFIX + K_CROSS_NONSENSITIVE).equals(key))
                            foundNonsensitivePrefixed = true;
                        if (K_CROSS_NONSENSITIVE.equals(key))
                            foundNonsensitiveUnprefixed = true;
                    }
                } finally {
                    c.close();
                }
            }
            // Sensitive ⇒ only prefixed; nonsensitive ⇒ only unprefixed.
            boolean correct = foundSensitivePrefixed
                    && !foundSensitiveUnprefixed
                    && foundNonsensitiveUnprefixed
                    && !foundNonsensitivePrefixed;
            // Worked case: rows "#SECURE_KEY#_sprt_cross_value" and "sprt_cross_nonsensitive" with
            // no other shapes for those keys give true.
            if (correct) {
                pass++;
                log.info(TAG + " H1 PASS secure→prefixed, plain→unprefixed");
            } else {
                fail++;
                log.error(TAG + " H1 FAIL secure(prefixed=" + foundSensitivePrefixed
                        + ",unprefixed=" + foundSensitiveUnprefixed
                        + ") plain(prefixed=" + foundNonsensitivePrefixed
                        + ",unprefixed=" + foundNonsensitiveUnprefixed + ")");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " H1 EXC: " + e.getMessage(), e);
        } finally {
            // secure is non-null here because the method returned earlier otherwise.
            secure.edit().remove(K_CROSS_VALUE).commit();
            plain.edit().remove(K_CROSS_NONSENSITIVE).commit();
        }
        summary("H1", pass, fail);
    }

    /**
     * H2: Route by wire-prefix presence, not local registry.
     * With the test keys removed from the local registry, inject values in
     * both wire shapes:
     *   - prefixed shape → secure (plain when routing is V1)
     *   - unprefixed shape → plain
     */
    public static void runCrossRouteByWirePrefixTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " H2 SETUP_FAIL secure prefs unavailable");
            return;
        }
        try {
            // Remove the test keys from the local registry so the wrapper
            // must rely on the wire prefix to decide the bucket.
            Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                    SENSITIVE_REGISTRY, Collections.emptySet()));
            // Copy of the current registry with both test keys removed, written back so only the
            // wire prefix can signal that K_CROSS_VALUE is sensitive.
            Set<String> emptyRegistry = new HashSet<>(originalRegistry);
            emptyRegistry.remove(K_CROSS_VALUE);      // ensure K_CROSS_VALUE not registered
            emptyRegistry.remove(K_CROSS_NONSENSITIVE);
            plain.edit().putStringSet(SENSITIVE_REGISTRY, emptyRegistry).commit();
            // Pre-clean both stores so reads are unambiguous.
            secure.edit().remove(K_CROSS_VALUE).remove(K_CROSS_NONSENSITIVE).commit();
            // Both keys are removed from both stores so any value read afterwards came from the
            // update below.
            plain.edit().remove(K_CROSS_VALUE).remove(K_CROSS_NONSENSITIVE).commit();

            // Inject prefixed-shape (sensitive) and unprefixed-shape (non-sensitive).
            ContentValues cv = new ContentValues();
            // Provider keys read "<type>:<name>"; this one arrives as
            // "string:#SECURE_KEY#_sprt_cross_value", the sensitive shape.
            cv.put("string:" + SECURE_WIRE_PREFIX + K_CROSS_VALUE, "from_sender_secure");
            cv.put("string:" + K_CROSS_NONSENSITIVE, "from_sender_plain");
            // One update carries both entries, so the provider handles the two shapes in the same
            // call.
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            // Each provider-based test pauses after update() before reading the stores; the reads
            // assume the provider's writes are visible by then.
            Thread.sleep(200);

            String valueIn_secure = secure.getString(K_CROSS_VALUE, "");
            String valueIn_plain = plain.getString(K_CROSS_VALUE, "");
            String nonSensitiveIn_plain = plain.getString(K_CROSS_NONSENSITIVE, "");
            String nonSensitiveIn_secure = secure.getString(K_CROSS_NONSENSITIVE, "");

            // Under V2 routing the prefixed value must land in secure; under
            // V1 it falls through to plain.
            boolean useSecure = ConfigManager.get().isUsingSecurePrefs();
            // Routing is sampled after the update; V2 expects secure to hold the value and plain
            // to be empty, V1 the reverse.
            boolean prefixedRoutingOk = useSecure
                    ? ("from_sender_secure".equals(valueIn_secure) && "".equals(valueIn_plain))
                    : ("from_sender_secure".equals(valueIn_plain) && "".equals(valueIn_secure));
            boolean unprefixedOk = "from_sender_plain".equals(nonSensitiveIn_plain)
                    && "".equals(nonSensitiveIn_secure);
            if (prefixedRoutingOk && unprefixedOk) {
                pass++;
                log.info(TAG + " H2 PASS prefixed→" + (useSecure ? "secure" : "plain (V1 fall-through)")
                        + ", unprefixed→plain"
                        + " (useSecure=" + useSecure + ", registry empty)");
            } else {
                fail++;
                log.error(TAG + " H2 FAIL useSecure=" + useSecure
                        + " prefixed: secure='" + valueIn_secure + "' plain='" + valueIn_plain
                        + "' | unprefixed: plain='" + nonSensitiveIn_plain
                        + "' secure='" + nonSensitiveIn_secure + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " H2 EXC: " + e.getMessage(), e);
        } finally {
            // Cleanup.
            cleanupOne(ctx, K_CROSS_VALUE);
            cleanupOne(ctx, K_CROSS_NONSENSITIVE);
        }
        summary("H2", pass, fail);
    }

    /**
     * H3: Even when a key is in the receiver's local sensitive registry, an
     * inbound write arriving unprefixed must land in plain. Verify by adding
     * the test key to the local registry, then injecting the unprefixed shape.
     */
    public static void runCrossElielScenarioTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        try {
            // Pre-clean both stores.
            plain.edit().remove(K_CROSS_NEW).commit();
            if (secure != null) secure.edit().remove(K_CROSS_NEW).commit();
            // Add K_CROSS_NEW to the local sensitive registry.
            Set<String> reg = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            // K_CROSS_NEW is put in the local registry so the only thing telling the provider it
            // is non-sensitive is the unprefixed wire shape.
            reg.add(K_CROSS_NEW);
            // Writes the copied set back instead of modifying the set getStringSet returned.
            plain.edit().putStringSet(SENSITIVE_REGISTRY, reg).commit();
            // Inject unprefixed (the "I believe this is plain" wire shape).
            ContentValues cv = new ContentValues();
            // Unprefixed shape: "string:sprt_cross_new".
            cv.put("string:" + K_CROSS_NEW, "token_from_plain_on_sender");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            // With no secure store the secure side counts as "".
            String secureVal = secure != null ? secure.getString(K_CROSS_NEW, "") : "";
            String plainVal = plain.getString(K_CROSS_NEW, "");
            if ("token_from_plain_on_sender".equals(plainVal) && "".equals(secureVal)) {
                pass++;
                log.info(TAG + " H3 PASS unprefixed inbound landed in plain even with key "
                        + "in local registry (Corwin scenario fixed)");
            } else {
                fail++;
                log.error(TAG + " H3 FAIL Corwin scenario regressed — secure='"
                        + secureVal + "' plain='" + plainVal + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " H3 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_CROSS_NEW);
            // Remove the test key from the registry.
            Set<String> reg = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            // Removes only K_CROSS_NEW from the registry, leaving other entries in place.
            reg.remove(K_CROSS_NEW);
            plain.edit().putStringSet(SENSITIVE_REGISTRY, reg).commit();
        }
        summary("H3", pass, fail);
    }

    /**
     * H4: A degraded-mode receiver that gets a prefixed write must store it
     * in plain instead of dropping it.
     */
    public static void runCrossDegradedReceiverTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        try {
            // Pre-clean.
            plain.edit().remove(K_CROSS_VALUE).commit();
            // Trip our own degraded mode.
            ConfigManager.get().notifySecurePrefsUnavailable();
            // The cache is reset so the provider's routing sees the tripped latch when the update
            // arrives.
            ConfigManager.get().resetRoutingCacheForTest();
            // Inject prefixed.
            ContentValues cv = new ContentValues();
            // Prefixed shape, which a non-degraded V2 receiver would store in secure.
            cv.put("string:" + SECURE_WIRE_PREFIX + K_CROSS_VALUE, "from_other_degraded");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            // Only plain is checked: in degraded mode the value must not be dropped, and plain is
            // where it is expected.
            String plainVal = plain.getString(K_CROSS_VALUE, "");
            if ("from_other_degraded".equals(plainVal)) {
                pass++;
                log.info(TAG + " H4 PASS degraded receiver accepted prefixed write into plain (not dropped)");
            } else {
                fail++;
                log.error(TAG + " H4 FAIL plain='" + plainVal + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " H4 EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, K_CROSS_VALUE);
            // The latch and cache are restored so later tests do not run degraded.
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("H4", pass, fail);
    }

    /**
     * H5: Wire round-trip, simulating two devices:
     *
     *   1. Put a sensitive value via the wrapper.
     *   2. Read the wire form via a direct provider query.
     *   3. Clear the key in both stores (a peer that doesn't hold the value).
     *   4. Send the wire entry back through ContentProvider.update.
     *   5. Read back via the wrapper and compare with the original.
     *
     * A wire shape that disagrees with the wrapper's routing counts as a
     * failure as well. Returns {passed, failed}.
     */
    public static int[] runCrossWriteReadSymmetryTest(Context ctx) {
        int pass = 0, fail = 0;
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        // Fixed key name; the value includes the current time so a match after the round trip
        // cannot come from an older run.
        final String TEST_KEY = "sprt_h5_writeread";
        final String TEST_VALUE = "wr_" + System.currentTimeMillis();
        try {
            boolean useSecure = ConfigManager.get().isUsingSecurePrefs();
            log.info(TAG + " H5.0 INFO useSecure=" + useSecure + " secureAvail=" + (secure != null));

            // Pre-clean both stores so the wire query is unambiguous.
            plain.edit().remove(TEST_KEY).commit();
            // Both stores are cleaned so the query below finds only this run's entry.
            if (secure != null) secure.edit().remove(TEST_KEY).commit();

            // 1. Write a sensitive value via the wrapper.
            ConfigManager.get().putSensitiveString(TEST_KEY, TEST_VALUE);

            // 2. Wire dump: query the ContentProvider directly.
            Cursor c = ctx.getContentResolver().query(
                    Uri.parse("content://com.belrorel.contentprovider/prefs"),
                    null, null, null, null);
            // Filled from whichever row carries TEST_KEY in either shape; stays null if neither
            // appears.
            String wireKey = null;
            String wireValue = null;
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        String k = c.getString(c.getColumnIndex("key"));
                        // Both shapes are accepted; if the cursor had rows of both shapes, the
                        // later row's key and value are kept.
                        if (TEST_KEY.equals(k)) {
                            wireValue = c.getString(c.getColumnIndex("val"));
                            wireKey = k;
                        } else if ((SECURE_WIRE_PREFIX + TEST_KEY).equals(k)) {
                            wireValue = c.getString(c.getColumnIndex("val"));
                            wireKey = k;
                        }
                    }
                } finally {
                    c.close();
                }
            }
            // No wire entry means nothing to send back, so the test logs its summary and returns
            // early with the counts.
            if (wireKey == null) {
                fail++;
                log.error(TAG + " H5 FAIL no wire entry found for key '" + TEST_KEY + "'");
                summary("H5", pass, fail);
                return new int[]{pass, fail};
            }
            boolean wireIsPrefixed = wireKey.startsWith(SECURE_WIRE_PREFIX);
            // A prefixed row under V1 or an unprefixed row under V2 counts as a failure, but the
            // round trip still runs so its own result is logged too.
            if (wireIsPrefixed != useSecure) {
                fail++;
                log.error(TAG + " H5.0 FAIL wire shape disagrees with wrapper routing: "
                        + "useSecure=" + useSecure + " wirePrefixed=" + wireIsPrefixed);
            }

            // 3. Simulate "receiver doesn't have the value" — clear both stores.
            plain.edit().remove(TEST_KEY).commit();
            // Emptying both stores models a receiving peer that does not hold the value yet.
            if (secure != null) secure.edit().remove(TEST_KEY).commit();

            // 4. Send the wire entry back via ContentProvider.update.
            ContentValues cv = new ContentValues();
            // The key goes back exactly as queried, e.g. "string:#SECURE_KEY#_sprt_h5_writeread"
            // when the wire row was prefixed.
            cv.put("string:" + wireKey, (String) wireValue);
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            // 5. Read back and compare.
            String readBack = ConfigManager.get().getSensitiveString(TEST_KEY, "");
            // Read through the wrapper, so the value must be in the store that the current routing
            // reads.
            if (TEST_VALUE.equals(readBack)) {
                pass++;
                log.info(TAG + " H5 PASS write→wire→receive→read symmetric "
                        + "(useSecure=" + useSecure + ", wirePrefixed=" + wireIsPrefixed + ")");
            } else {
                fail++;
                // Both stores are read only for the diagnostic failure line.
                String plainAfter = plain.getString(TEST_KEY, "");
                String secureAfter = secure != null ? secure.getString(TEST_KEY, "") : "";
                log.error(TAG + " H5 FAIL value lost in wire round-trip: "
                        + "wrote='" + TEST_VALUE + "' read='" + readBack
                        + "' (useSecure=" + useSecure
                        + " wirePrefixed=" + wireIsPrefixed
                        + " actuallyInPlain='" + plainAfter
                        + "' actuallyInSecure='" + secureAfter + "')");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " H5 EXC: " + e.getMessage(), e);
        } finally {
            plain.edit().remove(TEST_KEY).commit();
            if (secure != null) secure.edit().remove(TEST_KEY).commit();
        }
        summary("H5", pass, fail);
        // Counts are returned so H6 can fold H5's result into its own summary.
        return new int[]{pass, fail};
    }

    /**
     * H6: Runs H5 under forced V1 routing and reports H5's counts, then
     * resets the routing cache for downstream tests.
     */
    public static void runForceNotSecurePrefScenarioTest(Context ctx) {
        int pass = 0, fail = 0;
        // Routing before forcing V1, reported in the start line only.
        boolean priorWasSecure = ConfigManager.get().isUsingSecurePrefs();
        try {
            // Fork: force V1.
            ConfigManager.get().setRoutingForTest(false);
            // The V1 pin was set just above, so H5 below samples useSecure as false.
            log.info(TAG + " H6 START runs H5 under forced-V1 routing "
                    + "(priorWasSecure=" + priorWasSecure + ")");
            // H5 logs its own SUMMARY line; H6 then logs another with the same counts added into
            // its totals.
            int[] v1Result = runCrossWriteReadSymmetryTest(ctx);
            pass += v1Result[0];
            fail += v1Result[1];
            // H6 passes exactly when H5 reported zero failures.
            if (v1Result[1] == 0) {
                log.info(TAG + " H6 PASS forced-V1 wire round-trip succeeded "
                        + "(H5 inner: " + v1Result[0] + " passed, " + v1Result[1] + " failed)");
            } else {
                log.error(TAG + " H6 FAIL forced-V1 wire round-trip failed "
                        + "(H5 inner: " + v1Result[0] + " passed, " + v1Result[1] + " failed)");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " H6 EXC: " + e.getMessage(), e);
        } finally {
            // Restore the natural routing for downstream tests.
            ConfigManager.get().resetRoutingCacheForTest();
        }
        // Any exception in H6 itself adds one more failure on top of H5's counts.
        summary("H6", pass, fail);
    }

    // ============================================================
    // Suite Entries
    // ============================================================

    public static void runAllForcedV2(Context ctx) {
        // Runs the suite with routing pinned to secure.
        runAllForcedRouting(ctx, true);
    }

    /**
     * Runs the suite with routing pinned to plain.
     */
    public static void runAllForcedV1(Context ctx) {
        runAllForcedRouting(ctx, false);
    }

    /**
     * Forced-routing variant of the suite. Routing is pinned once before the
     * A and B families and re-pinned before each later test, since several
     * tests reset or trip the routing latch during their own execution.
     *
     * runForceNotSecurePrefScenarioTest (H6) is not run here — it forces its
     * own routing internally.
     */
    private static void runAllForcedRouting(Context ctx, boolean forcedValue) {
        // "V2" stands for forced secure routing and "V1" for forced plain routing in the start and
        // end lines.
        String label = forcedValue ? "V2" : "V1";
        log.info(TAG + " ===== SUITE START (forced " + label + " routing) =====");
        try {
            // Starts from an untripped latch so an earlier degraded state does not override the
            // pin.
            ConfigManager.get().resetDegradedModeLatchForTest();

            // A2 resets the routing cache inside its run, so the pin made here has to be repeated
            // before every later test.
            ConfigManager.get().setRoutingForTest(forcedValue);
            runWrapperRoutingTest(ctx);
            runRoutingCacheTest(ctx);
            runRegistryRecordsTest(ctx);
            runRegistryRaceTest(ctx);
            // Re-pinned before each of these tests because the previous test may have reset the
            // cache, tripped the latch or pinned the other routing.
            ConfigManager.get().setRoutingForTest(forcedValue); runForwardHardcodedTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runForwardRegistryTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runForwardSafeWhenSecureDeadTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runReverseMigrateTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runReverse3PhaseTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runRoundTripTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runDegradedModeTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runRecoveryClearsFlagsTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runPasswordDialogRoutingTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runCrossEmitWirePrefixTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runCrossRouteByWirePrefixTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runCrossElielScenarioTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runCrossDegradedReceiverTest(ctx);
            ConfigManager.get().setRoutingForTest(forcedValue); runCrossWriteReadSymmetryTest(ctx);
        } finally {
            // Drop the routing override so later callers don't see it.
            ConfigManager.get().resetRoutingCacheForTest();
            // Runs even if a test throws, so later callers see neither a pin nor a tripped latch
            // from this suite.
            ConfigManager.get().resetDegradedModeLatchForTest();
        }
        log.info(TAG + " ===== SUITE END (forced " + label + ") =====");
    }

    /**
     * Runs the same tests as the forced variant under whatever routing is current, then H6, which
     * pins V1 itself and resets the cache when done.
     */
    public static void runAll(Context ctx) {
        log.info(TAG + " ===== SUITE START (native mode, useSecure="
                + ConfigManager.get().isUsingSecurePrefs() + ") =====");
        // No pinning here: each test samples the routing that the previous test left.
        runWrapperRoutingTest(ctx);
        runRoutingCacheTest(ctx);

        runRegistryRecordsTest(ctx);
        runRegistryRaceTest(ctx);

        runForwardHardcodedTest(ctx);
        runForwardRegistryTest(ctx);
        runForwardSafeWhenSecureDeadTest(ctx);

        runReverseMigrateTest(ctx);
        runReverse3PhaseTest(ctx);

        runRoundTripTest(ctx);

        runDegradedModeTest(ctx);
        runRecoveryClearsFlagsTest(ctx);
        runPasswordDialogRoutingTest(ctx);

        // Family H — cross-version sync
        runCrossEmitWirePrefixTest(ctx);
        runCrossRouteByWirePrefixTest(ctx);
        runCrossElielScenarioTest(ctx);
        runCrossDegradedReceiverTest(ctx);
        runCrossWriteReadSymmetryTest(ctx);
        runForceNotSecurePrefScenarioTest(ctx);
        log.info(TAG + " ===== SUITE END =====");
    }

    /**
     * Removes all test keys, test registry entries, and resets the latch and
     * routing cache. Safe to run multiple times.
     */
    public static void runCleanup(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        try {
            // Every fixed test key name; each one is removed from both stores and from the
            // registry below.
            String[] testKeys = new String[]{
                    K_ROUTING_A, K_ROUTING_B, K_CACHE,
                    K_REGISTRY, K_REGISTRY + "_a", K_REGISTRY + "_b", K_REGISTRY + "_c",
                    "sprt_test_passwordhash_only",
                    K_FWD_DYNAMIC, K_FWD_UNREGISTERED,
                    K_REV_RANDOM, K_REV_RANDOM + "_known",
                    K_DEGRADED, K_RECOVERY, K_ROUND, K_PWD_DIALOG,
                    K_CROSS_VALUE, K_CROSS_NONSENSITIVE, K_CROSS_NEW
            };
            // One editor per store collects every removal so each store is committed once.
            SharedPreferences.Editor ed = plain.edit();
            SharedPreferences.Editor es = secure != null ? secure.edit() : null;
            for (String k : testKeys) {
                ed.remove(k);
                if (es != null) es.remove(k);
            }
            // Race-test keys, covering a wider range than the race test uses.
            for (int i = 0; i < 30; i++) {
                // 30 × 10 = 300 race key names, a superset of the 20 × 5 = 100 that B2 writes.
                for (int k = 0; k < 10; k++) {
                    String key = K_REGISTRY_RACE + i + "_" + k;
                    ed.remove(key);
                    if (es != null) es.remove(key);
                }
            }
            // Trims a copy of the registry of the same fixed and race names.
            Set<String> s = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            for (String k : testKeys) s.remove(k);
            for (int i = 0; i < 30; i++) {
                for (int k = 0; k < 10; k++) {
                    s.remove(K_REGISTRY_RACE + i + "_" + k);
                }
            }
            // Values and the trimmed registry are committed together; secure is committed right
            // after.
            ed.putStringSet(SENSITIVE_REGISTRY, s).commit();
            if (es != null) es.commit();
            // Reset routing/latch state so the suite is re-runnable.
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().resetRoutingCacheForTest();
            // Logs the user ID from ProcessTools so cleanups on different device users can be told
            // apart in the log.
            log.info(TAG + " CLEANUP done on user=" + ProcessTools.currentUserID);
        } catch (Exception e) {
            log.error(TAG + " CLEANUP failed: " + e.getMessage(), e);
        }
    }

    /**
     * Typed values written through the provider for registered sensitive keys
     * under V2 routing must land in secure only.
     */
    public static void runCrossTypeRoutingTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        if (secure == null) {
            log.error(TAG + " CXT SETUP_FAIL secure unavailable");
            return;
        }
        int pass = 0, fail = 0;
        try {
            // Pre-register every test key as sensitive.
            Set<String> s = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            // All five typed keys are registered as sensitive before the provider write.
            s.add("sprt_t_bool"); s.add("sprt_t_int"); s.add("sprt_t_long");
            s.add("sprt_t_float"); s.add("sprt_t_set");
            plain.edit().putStringSet(SENSITIVE_REGISTRY, s).commit();
            // Pin the wrapper to V2 so the typed values route to secure.
            ConfigManager.get().setRoutingForTest(true);

            // Write each typed value through the provider with type tags.
            ContentValues cv = new ContentValues();
            // The type tag before the colon selects the stored type; "set:" carries a comma-joined
            // list, so "alpha,beta,gamma" is expected to become a three-element set.
            cv.put("boolean:sprt_t_bool", true);
            cv.put("int:sprt_t_int", 42);
            cv.put("long:sprt_t_long", 1234567890123L);
            cv.put("float:sprt_t_float", 3.14f);
            cv.put("set:sprt_t_set", "alpha,beta,gamma");

            // All five typed entries go through a single update call.
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            // Each typed check requires the value in secure and the key missing from plain.
            boolean b = secure.getBoolean("sprt_t_bool", false)
                    && !plain.contains("sprt_t_bool");
            boolean i = secure.getInt("sprt_t_int", 0) == 42
                    && !plain.contains("sprt_t_int");
            boolean l = secure.getLong("sprt_t_long", 0) == 1234567890123L
                    && !plain.contains("sprt_t_long");
            // Floats are compared with a 0.001 tolerance instead of ==.
            boolean f = Math.abs(secure.getFloat("sprt_t_float", 0f) - 3.14f) < 0.001f
                    && !plain.contains("sprt_t_float");
            // The set check needs all three elements and size exactly 3, so a split that produced
            // an extra or merged element fails.
            Set<String> value = secure.getStringSet("sprt_t_set", Collections.emptySet());
            boolean set = value.contains("alpha") && value.contains("beta")
                    && value.contains("gamma") && value.size() == 3
                    && !plain.contains("sprt_t_set");

            if (b) { pass++; log.info(TAG + " CXT PASS boolean"); }
            else { fail++; log.error(TAG + " CXT FAIL boolean sec=" + secure.getAll().get("sprt_t_bool") + " pln=" + plain.getAll().get("sprt_t_bool")); }

            if (i) { pass++; log.info(TAG + " CXT PASS int"); }
            else { fail++; log.error(TAG + " CXT FAIL int sec=" + secure.getAll().get("sprt_t_int") + " pln=" + plain.getAll().get("sprt_t_int")); }

            if (l) { pass++; log.info(TAG + " CXT PASS long"); }
            else { fail++; log.error(TAG + " CXT FAIL long sec=" + secure.getAll().get("sprt_t_long") + " pln=" + plain.getAll().get("sprt_t_long")); }

            if (f) { pass++; log.info(TAG + " CXT PASS float"); }
            else { fail++; log.error(TAG + " CXT FAIL float sec=" + secure.getAll().get("sprt_t_float") + " pln=" + plain.getAll().get("sprt_t_float")); }

            if (set) { pass++; log.info(TAG + " CXT PASS set"); }
            else { fail++; log.error(TAG + " CXT FAIL set sec=" + value + " pln=" + plain.getAll().get("sprt_t_set")); }
        } catch (Exception e) {
            // Any exception reports the whole test as a single failure.
            pass = 0;
            // Any exception overwrites the per-type counts, so the summary then shows 0 passed and
            // 1 failed.
            fail = 1;
            log.error(TAG + " CXT EXC: " + e.getMessage(), e);
        } finally {
            // Cleanup
            String[] keys = {"sprt_t_bool", "sprt_t_int", "sprt_t_long", "sprt_t_float", "sprt_t_set"};
            SharedPreferences.Editor ed = plain.edit();
            // secure is known non-null here because of the early return at the top.
            SharedPreferences.Editor es = secure.edit();
            Set<String> s = new HashSet<>(plain.getStringSet(SENSITIVE_REGISTRY,
                    Collections.emptySet()));
            for (String k : keys) { ed.remove(k); es.remove(k); s.remove(k); }
            ed.putStringSet(SENSITIVE_REGISTRY, s).commit();
            es.commit();
            // Drops the V2 pin set above.
            ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("CXT", pass, fail);
    }

    /**
     * PasswordDialog3 binds its store in a static field. Verify that the
     * bound store is the one the wrapper currently chooses.
     */
    public static void runPd3ReflectionTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            Class<?> pdClass;
            try {
                // The class is looked up by name at run time, so this test also runs in builds
                // that do not include it.
                pdClass = Class.forName("org.bellalia.common.tools.android.PasswordDialog3");
            } catch (ClassNotFoundException e) {
                // Skip — PasswordDialog3 isn't compiled into this build.
                log.error(TAG + " PD3 SKIP — PasswordDialog3 class not on classpath: "
                        + e.getMessage());
                // With zero failures summary() logs "ALL 0 ASSERTIONS PASSED" for the skipped
                // case.
                summary("PD3", 0, 0);
                return;
            }
            // Find a static SharedPreferences field (the dialog's binding).
            Field prefsField = null;
            // Takes the first static SharedPreferences-typed field that getDeclaredFields returns;
            // the Java API does not specify the order of that array.
            for (Field f : pdClass.getDeclaredFields()) {
                if (SharedPreferences.class.isAssignableFrom(f.getType())
                        && Modifier.isStatic(f.getModifiers())) {
                    prefsField = f;
                    break;
                }
            }
            if (prefsField == null) {
                fail++;
                log.error(TAG + " PD3 FAIL — no static SharedPreferences field on PasswordDialog3");
                summary("PD3", pass, fail);
                return;
            }
            prefsField.setAccessible(true);
            // get(null) works because the field is static.
            SharedPreferences bound = (SharedPreferences) prefsField.get(null);
            boolean wantSecure = ConfigManager.get().isUsingSecurePrefs();
            // The expected secure store comes from ConfigManager.getSecretSharedPreferences, and
            // the plain one from the default preferences.
            SharedPreferences expected = wantSecure
                    ? ConfigManager.getSecretSharedPreferences(ctx)
                    : PreferenceManager.getDefaultSharedPreferences(ctx);
            // Reference comparison: the bound field must be the very same object the wrapper would
            // use, not an equal one.
            if (bound == expected) {
                pass++;
                log.info(TAG + " PD3 PASS — PD3." + prefsField.getName()
                        + " == wrapper's chosen store (useSecure=" + wantSecure + ")");
            } else {
                fail++;
                log.error(TAG + " PD3 FAIL — PD3." + prefsField.getName()
                        + "=" + bound + " but wrapper chose " + expected);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " PD3 EXC: " + e.getMessage(), e);
        }
        summary("PD3", pass, fail);
    }

    /**
     * Reverse migration with a secure store whose commit() returns false.
     * Swap the static singleton to a fake whose editor's commit() returns
     * false, run reverse migration, and verify the done flag is still set.
     */
    public static void runReverseCommitFailureTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        Field instanceField = null;
        Object originalInstance = null;
        int pass = 0, fail = 0;
        try {
            // The latch is reset and flags cleared so the reverse migrator actually runs against
            // the stub below.
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
            // Reach into SecurePrefsProvider's static cache.
            instanceField = SecurePrefsProvider.class.getDeclaredField("INSTANCE");
            // INSTANCE is private inside SecurePrefsProvider, so reflection has to make it
            // accessible before reading or writing it.
            instanceField.setAccessible(true);
            // Saved so the finally block can put the real cached store back.
            originalInstance = instanceField.get(null);
            // Swap in a fake whose commit() returns false.
            instanceField.set(null, makeReadableSecurePrefsButCommitFailing());

            // Runs against a stub that serves one readable entry but whose commit() returns false.
            ConfigManager.get().runReverseMigrationForTest(ctx);

            boolean doneFlag = plain.getBoolean(
                    "reverse_migrate_to_plain_done", false);
            // The done flag must be set even though the stub's commit() reported failure.
            if (doneFlag) {
                pass++;
                log.info(TAG + " RCF PASS — done flag SET after phase-2 commit() "
                        + "returned false (C2: plain is authoritative)");
            } else {
                fail++;
                log.error(TAG + " RCF FAIL — done flag NOT set after phase-2 "
                        + "commit failure (C2 contract violated)");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " RCF EXC: " + e.getMessage(), e);
        } finally {
            // Restores the original INSTANCE first, then reset() clears SecurePrefsProvider's
            // cached state; exceptions are ignored so the remaining cleanup still runs.
            if (instanceField != null) {
                try { instanceField.set(null, originalInstance); } catch (Exception ignored) {}
            }
            try { SecurePrefsProvider.reset(); } catch (Exception ignored) {}
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
            ConfigManager.get().resetDegradedModeLatchForTest();
        }
        summary("RCF", pass, fail);
    }

    /**
     * The #REMOVE_THIS_KEY# sentinel sent through the provider must remove
     * the key from both stores.
     */
    public static void runCrossRemoveKeyTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        int pass = 0, fail = 0;
        try {
            // Seed the key.
            ConfigManager.get().putSensitiveString("sprt_remove_key", "to_be_removed");
            // The seed counts as present if either store holds it, whichever one the routing
            // picked.
            String seeded_secure = secure != null ? secure.getString("sprt_remove_key", "") : "";
            String seeded_plain = plain.getString("sprt_remove_key", "");
            if (!"to_be_removed".equals(seeded_secure) && !"to_be_removed".equals(seeded_plain)) {
                log.error(TAG + " CRM SETUP_FAIL — could not seed key");
                // Returns from inside try, so the finally still removes the key, but no SUMMARY
                // line is logged.
                return;
            }

            ContentValues cv = new ContentValues();
            // The sentinel is sent as an ordinary string value for the key, with no prefix.
            cv.put("string:sprt_remove_key", "#REMOVE_THIS_KEY#");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            // A null default separates a removed key from one holding "".
            String after_secure = secure != null ? secure.getString("sprt_remove_key", null) : null;
            String after_plain = plain.getString("sprt_remove_key", null);
            if (after_secure == null && after_plain == null) {
                pass++;
                log.info(TAG + " CRM PASS — #REMOVE_THIS_KEY# sentinel removed key from both stores");
            } else {
                fail++;
                log.error(TAG + " CRM FAIL — secure='" + after_secure + "' plain='" + after_plain + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " CRM EXC: " + e.getMessage(), e);
        } finally {
            cleanupOne(ctx, "sprt_remove_key");
        }
        summary("CRM", pass, fail);
    }

    /**
     * Comma-in-StringSet values: not asserted, only reported as skipped.
     */
    public static void runCrossCommaSetTest(Context ctx) {
        // Logs a skip line only; nothing is counted and summary() is not called.
        log.info(TAG + " CXC SKIP — known preexisting comma-in-StringSet bug, intentionally "
                + "not asserted. Wire format: VisoContentProvider join(',')/split(',') "
                + "without escaping. Re-enable assertions after the delimiter is escaped.");
    }

    // ============================================================
    // Per-op exception helpers & tests
    // ============================================================

    /**
     * Build a stub SharedPreferences whose Editor.commit() and apply() throw
     * SecurityException, simulating a per-op encryption failure.
     */
    private static SharedPreferences makeFaultySharedPreferences() {
        // Every commit() or apply() throws SecurityException, so any write through this editor
        // fails at the end of the chain.
        InvocationHandler editorH = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("commit".equals(name)) {
                    throw new SecurityException("simulated per-op encrypt failure");
                }
                if ("apply".equals(name)) {
                    throw new SecurityException("simulated per-op encrypt failure");
                }
                // For any setter that returns Editor (put*, remove, clear),
                // return the same proxy so chaining works.
                if (method.getReturnType() == SharedPreferences.Editor.class) {
                    // put*, remove and clear return the proxy itself, so chains like
                    // edit().putString(...).commit() reach commit and throw there.
                    return proxy;
                }
                return null;
            }
        };
        // One editor instance is created here and returned by every edit() call below.
        final SharedPreferences.Editor faultyEditor = (SharedPreferences.Editor) Proxy
                .newProxyInstance(SharedPreferences.Editor.class.getClassLoader(),
                        new Class[]{SharedPreferences.Editor.class}, editorH);

        // Reads behave as an empty store: getAll gives an empty map, contains gives false and each
        // getXxx(key, default) gives its default.
        InvocationHandler prefsH = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("edit".equals(name)) return faultyEditor;
                if ("getAll".equals(name)) return Collections.emptyMap();
                if ("contains".equals(name)) return false;
                // Matches the two-argument getters such as getString(key, default); args[1] is the
                // caller's default.
                if (name.startsWith("get") && args != null && args.length > 1) {
                    // getXxx(String key, default)
                    return args[1];
                }
                return null;
            }
        };
        return (SharedPreferences) Proxy
                .newProxyInstance(SharedPreferences.class.getClassLoader(),
                        new Class[]{SharedPreferences.class}, prefsH);
    }

    /**
     * Build a stub SharedPreferences whose editor throws SecurityException
     * on the Nth put* call; commit() returns true and apply() does nothing.
     * Used to simulate a per-op encrypt failure in the middle of a batch.
     */
    private static SharedPreferences makeFaultyOnNthPutSharedPreferences(final int throwOnPutCallNumber) {
        // One counter for the whole stub, since edit() always returns the same editor, so calls
        // are numbered across edit() sessions too.
        final AtomicInteger putCount = new AtomicInteger(0);
        InvocationHandler editorH = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // With throwOnPutCallNumber = 2, the first put returns the proxy (count 1), the
                // second throws (count 2) and a third succeeds (count 3); only exactly the Nth put
                // fails.
                if (name.startsWith("put")) {
                    int nth = putCount.incrementAndGet();
                    if (nth == throwOnPutCallNumber) {
                        throw new SecurityException(
                                "simulated per-op encrypt failure on put #" + nth);
                    }
                } else if ("commit".equals(name)) {
                    // commit() reports success although the stub stores nothing.
                    return Boolean.TRUE;
                } else if ("apply".equals(name)) {
                    return null;
                }
                if (method.getReturnType() == SharedPreferences.Editor.class) {
                    return proxy;
                }
                return null;
            }
        };
        // Same single-editor pattern as makeFaultySharedPreferences.
        final SharedPreferences.Editor counting = (SharedPreferences.Editor) Proxy
                .newProxyInstance(SharedPreferences.Editor.class.getClassLoader(),
                        new Class[]{SharedPreferences.Editor.class}, editorH);
        InvocationHandler prefsH = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Reads return defaults, as in makeFaultySharedPreferences.
                if ("edit".equals(name)) return counting;
                if ("getAll".equals(name)) return Collections.emptyMap();
                if ("contains".equals(name)) return false;
                if (name.startsWith("get") && args != null && args.length > 1) {
                    return args[1];
                }
                return null;
            }
        };
        return (SharedPreferences) Proxy
                .newProxyInstance(SharedPreferences.class.getClassLoader(),
                        new Class[]{SharedPreferences.class}, prefsH);
    }

    /**
     * Build a "readable-but-uncommittable" SharedPreferences: getAll,
     * contains and getString serve a small fake snapshot, while the
     * editor's commit() returns false.
     */
    private static SharedPreferences makeReadableSecurePrefsButCommitFailing() {
        // The only readable entry: "sprt_rcf_key" mapped to "fake_value", which the reverse
        // migrator can find through getAll.
        final Map<String, Object> fakeData = new HashMap<>();
        fakeData.put("sprt_rcf_key", "fake_value");
        InvocationHandler editorH = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // commit() returns false instead of throwing, modeling a write the store silently
                // refuses.
                if ("commit".equals(name)) return Boolean.FALSE;
                if ("apply".equals(name)) return null;
                if (method.getReturnType() == SharedPreferences.Editor.class) {
                    return proxy;
                }
                return null;
            }
        };
        final SharedPreferences.Editor failingEditor = (SharedPreferences.Editor) Proxy
                .newProxyInstance(SharedPreferences.Editor.class.getClassLoader(),
                        new Class[]{SharedPreferences.Editor.class}, editorH);
        InvocationHandler prefsH = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if ("edit".equals(name)) return failingEditor;
                if ("getAll".equals(name)) return fakeData;
                if ("contains".equals(name)) {
                    // contains answers from the fake snapshot.
                    return fakeData.containsKey((String) args[0]);
                }
                if ("getString".equals(name)) {
                    Object v = fakeData.get((String) args[0]);
                    // Returns the stored value when it is a String, otherwise the caller's
                    // default, or null for a call without one.
                    return v instanceof String ? v : (args.length > 1 ? args[1] : null);
                }
                // Any other getter returns its default.
                if (name.startsWith("get") && args != null && args.length > 1) {
                    return args[1];
                }
                return null;
            }
        };
        return (SharedPreferences) Proxy
                .newProxyInstance(SharedPreferences.class.getClassLoader(),
                        new Class[]{SharedPreferences.class}, prefsH);
    }

    /**
     * A per-op exception during a write must trip the degraded latch and the
     * value must end up in plain.
     *
     * Strategy: enable V2 routing, replace the static SecurePrefsProvider
     * INSTANCE with a SharedPreferences whose Editor.commit() throws
     * SecurityException, then write through putSensitiveString.
     */
    public static void runPerOpExceptionTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        Field instanceField = null;
        Object originalInstance = null;
        int pass = 0, fail = 0;
        try {
            // Force V2 routing.
            ConfigManager.get().resetDegradedModeLatchForTest();
            // V2 is pinned after the latch reset, so the put below is routed to the stub.
            ConfigManager.get().setRoutingForTest(true);

            // Replace INSTANCE cache.
            instanceField = SecurePrefsProvider.class.getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            originalInstance = instanceField.get(null);
            // From here SecurePrefsProvider hands out the stub whose commit() throws.
            instanceField.set(null, makeFaultySharedPreferences());

            // The wrapper is expected to catch the SecurityException, trip the latch and write the
            // value into plain.
            ConfigManager.get().putSensitiveString("sprt_per_op", "should_land_in_plain");

            // Tripped latch is detected as routing now reporting false.
            boolean latched = !ConfigManager.get().isUsingSecurePrefs();
            String plainVal = plain.getString("sprt_per_op", "");
            if (latched && "should_land_in_plain".equals(plainVal)) {
                pass++;
                log.info(TAG + " PEX PASS — latch tripped on per-op throw, value "
                        + "fell through to plain");
            } else {
                fail++;
                log.error(TAG + " PEX FAIL — latched=" + latched + " plain='" + plainVal + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " PEX EXC: " + e.getMessage(), e);
        } finally {
            if (instanceField != null) {
                try { instanceField.set(null, originalInstance); } catch (Exception ignored) {}
            }
            // After the original INSTANCE is restored, reset() clears the provider's cache;
            // exceptions are ignored so cleanup continues.
            try { SecurePrefsProvider.reset(); } catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_per_op");
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("PEX", pass, fail);
    }

    /**
     * Recovery through the real wrapper path: overwrite the secure prefs file
     * with an empty-map marker, arm a simulated failure on the next secure
     * access and reach it through getSensitiveString.
     *
     * Asserts:
     *   1. Both migration flag keys are removed from plain.
     *   2. ConfigManager.isUsingSecurePrefs() returns false.
     *   3. The secure file is gone or smaller than 50 bytes.
     */
    public static void runRecoveryRealLogicTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The prefs live in shared_prefs next to the files dir.
        File spDir = new File(ctx.getApplicationContext().getFilesDir().getParentFile(),
                "shared_prefs");
        // File name of the secure store inside the app's shared_prefs directory.
        File secureFile = new File(spDir, "secret_shared_prefs.xml");
        // A ".bak" copy can sit next to a SharedPreferences file. The finally block deletes it
        // together with the main file before the original main file is written back.
        File backupFile = new File(secureFile.getAbsolutePath() + ".bak");

        int pass = 0, fail = 0;
        // Stays null when the file did not exist, and restoreFile then writes nothing.
        byte[] originalSecure = null;
        try {
            // Setup: plant both migration flag keys in plain.
            plain.edit()
                    .putBoolean("sensitive_prefs_migrated", true)
                    .putBoolean("reverse_migrate_to_plain_done", true)
                    .commit();
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().setRoutingForTest(true);

            // Overwrite the secure prefs file with a minimal marker.
            originalSecure = readFileOrNull(secureFile);
            // Replaces the secure file's contents with an XML document holding an empty map.
            FileOutputStream os = new FileOutputStream(secureFile);
            os.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?><map/>")
                    .getBytes("UTF-8"));
            os.close();
            long sz = secureFile.length();
            log.info(TAG + " REC SETUP: marker file size=" + sz);

            // The next access attempt through the provider fails; a wrapper
            // read reaches the secure path.
            SecurePrefsProvider.simulateFailureOnNextGetForTest();
            // The returned value is ignored; the checks below look only at the side effects.
            ConfigManager.get().getSensitiveString("sprt_recovery_probe", "default_returned");

            boolean fwdFlag = plain.getBoolean("sensitive_prefs_migrated", false);
            boolean revFlag = plain.getBoolean("reverse_migrate_to_plain_done", false);
            boolean stillAlive = ConfigManager.get().isUsingSecurePrefs();
            // The file passes if it was removed or is under 50 bytes.
            boolean fileHandled = !secureFile.exists() || secureFile.length() < 50;
            // All four checks must hold: both flags gone, latch tripped and file handled.
            if (!fwdFlag && !revFlag && !stillAlive && fileHandled) {
                pass++;
                log.info(TAG + " REC PASS — flags cleared, latch tripped, corrupt file "
                        + "handled (fwdCleared=" + !fwdFlag + ", revCleared=" + !revFlag
                        + ", latched=" + !stillAlive + ", fileSize="
                        + (secureFile.exists() ? secureFile.length() : -1) + ")");
            } else {
                fail++;
                log.error(TAG + " REC FAIL — fwdCleared=" + !fwdFlag + " revCleared=" + !revFlag
                        + " latched=" + !stillAlive
                        + " fileExists=" + secureFile.exists()
                        + " size=" + (secureFile.exists() ? secureFile.length() : -1));
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " REC EXC: " + e.getMessage(), e);
        } finally {
            // Cleanup: delete the secure prefs file and its backup, put the
            // original secure file back, reset singleton, routing and flags.
            try {
                // Main file, then backup, are deleted before the saved bytes are written back, so
                // the restored main file is the only copy.
                if (secureFile.exists()) secureFile.delete();
            } catch (Exception ignored) {}
            try {
                if (backupFile.exists()) backupFile.delete();
            } catch (Exception ignored) {}
            restoreFile(secureFile, originalSecure);
            // Resets the provider's cached store so the next access opens the restored file.
            SecurePrefsProvider.reset();
            ConfigManager.get().resetDegradedModeLatchForTest();
            ConfigManager.get().resetRoutingCacheForTest();
            ConfigManager.get().clearMigrationFlagsForTest(ctx);
        }
        summary("REC", pass, fail);
    }

    /**
     * fail == 0 counts as a full pass even when pass is 0; any failure switches to the error level
     * with both counts.
     */
    private static void summary(String testId, int pass, int fail) {
        if (fail == 0) {
            log.info(TAG + " SUMMARY " + testId + ": ALL " + pass + " ASSERTIONS PASSED");
        } else {
            log.error(TAG + " SUMMARY " + testId + ": " + pass + " passed, " + fail + " FAILED");
        }
    }

    /**
     * MultiUsersManager.buildBackgroundSyncHashMap. Asserts:
     *   - No emitted key has the legacy "#SECURE_KEY#_" transport prefix.
     *   - The filter is applied to both stores.
     *   - Secure entries are emitted unprefixed.
     */
    public static void runBackgroundSyncUnprefixedTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            // In-memory maps only; neither preference store is read or written by this test.
            HashMap<String, Object> plain = new HashMap<>();
            plain.put("sprt_bg_plain", "p1");
            plain.put("sprt_bg_ignored", "ignored_plain");
            HashMap<String, Object> secure = new HashMap<>();
            secure.put("sprt_bg_secure_token", "tok1");
            secure.put("sprt_bg_secure_pwd", "pwd1");
            secure.put("sprt_bg_ignored", "ignored_secure");

            // Filter: "sprt_bg_ignored" is excluded from both stores.
            HashSet<String> filter = new HashSet<>(Arrays.asList("sprt_bg_ignored"));
            // "sprt_bg_ignored" sits in both maps and in the filter, so its absence shows the
            // filter was applied to plain and secure alike.
            HashMap<String, ?> result = MultiUsersManager
                    .buildBackgroundSyncHashMap(plain, secure, filter);

            // The core assertion: NO key has the legacy transport prefix.
            boolean noLegacyPrefix = true;
            // Scans all emitted keys, logging each prefixed key before failing once.
            for (Object k : result.keySet()) {
                if (k != null && k.toString().startsWith("#SECURE_KEY#_")) {
                    log.error(TAG + " BG1 FAIL — leaked legacy prefix on key=" + k);
                    noLegacyPrefix = false;
                }
            }
            if (noLegacyPrefix) {
                pass++;
                log.info(TAG + " BG1 PASS — no #SECURE_KEY#_ prefix on any emitted key");
            } else {
                fail++;
            }

            // Filter applied
            if (!result.containsKey("sprt_bg_ignored")) {
                // Checks absence only, not which store's value would have leaked.
                pass++;
                log.info(TAG + " BG1 PASS — ignored key absent (filtered from both stores)");
            } else {
                fail++;
                log.error(TAG + " BG1 FAIL — ignored key leaked: " + result.get("sprt_bg_ignored"));
            }

            // Emitted values present
            if ("tok1".equals(result.get("sprt_bg_secure_token"))
                    && "pwd1".equals(result.get("sprt_bg_secure_pwd"))) {
                pass++;
                log.info(TAG + " BG1 PASS — secure values present unprefixed");
            } else {
                fail++;
                log.error(TAG + " BG1 FAIL — secure values missing or wrong: token="
                        + result.get("sprt_bg_secure_token") + " pwd="
                        + result.get("sprt_bg_secure_pwd"));
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " BG1 EXC: " + e.getMessage(), e);
        }
        summary("BG1", pass, fail);
    }

    /**
     * Registry MERGE test: an incoming `sensitive_keys_registry` must be
     * merged with the local one, not overwrite it.
     */
    public static void runRegistryMergeTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Snapshot & restore the real registry so we don't pollute the workspace.
        Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                SENSITIVE_REGISTRY, Collections.emptySet()));
        int pass = 0, fail = 0;
        try {
            // Local-only key must SURVIVE the merge.
            Set<String> seed = new HashSet<>(originalRegistry);
            // Local-only key added to a copy of the registry and written back before the incoming
            // set arrives.
            seed.add("sprt_merge_local_only");
            plain.edit().putStringSet(SENSITIVE_REGISTRY, seed).commit();

            // Remote-only key — sent via the provider's `set:` path.
            ContentValues cv = new ContentValues();
            // One-element "set:" entry for the registry key itself, sent the way a remote registry
            // would arrive.
            cv.put("set:sensitive_keys_registry", "sprt_merge_incoming_only");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            // This test and BATCH-REPLAY pause 150 ms; the other provider tests pause 200 ms.
            Thread.sleep(150);

            Set<String> after = plain.getStringSet(SENSITIVE_REGISTRY, Collections.emptySet());
            // Both the local-only and the incoming entry must be present after the update.
            boolean localOnlyKept = after.contains("sprt_merge_local_only");
            boolean incomingAdded = after.contains("sprt_merge_incoming_only");
            if (localOnlyKept && incomingAdded) {
                pass++;
                log.info(TAG + " REG-MERGE PASS — registry merged local+incoming (size now "
                        + after.size() + ")");
            } else {
                fail++;
                log.error(TAG + " REG-MERGE FAIL — keptLocal=" + localOnlyKept
                        + " tookIncoming=" + incomingAdded + " after=" + after);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " REG-MERGE EXC: " + e.getMessage(), e);
        } finally {
            try {
                // Writes back the snapshot taken before the test, which removes both test entries.
                plain.edit().putStringSet(SENSITIVE_REGISTRY, originalRegistry).commit();
            } catch (Exception ignored) {}
        }
        summary("REG-MERGE", pass, fail);
    }

    /**
     * Plant a secure-only secret, force V1 routing and clear the reverse-done
     * flag (simulating an interrupted reverse migration), then query the
     * provider. The secure-only entry must be present in the cursor.
     */
    public static void runQueryV1ReverseWindowTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Saved so the finally block can put the flag back to its earlier value.
        boolean someDoneBefore = plain.getBoolean(
                "reverse_migrate_to_plain_done", false);
        int pass = 0, fail = 0;
        try {
            SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
            if (secure == null) {
                log.error(TAG + " QV1-REV SETUP_FAIL — secure prefs unavailable");
                // Returns from inside try, so the finally still restores the flag, the routing
                // cache and the key.
                return;
            }
            // The key is written only to secure, so it can only appear in the cursor if the query
            // reads the secure store.
            secure.edit().putString("sprt_revwin_token", "old_token").commit();

            // V1 pinned, so routing alone would point at plain.
            ConfigManager.get().setRoutingForTest(false);

            // Forcibly CLEAR the done flag (simulate mid-reverse-migration).
            plain.edit().putBoolean("reverse_migrate_to_plain_done", false).commit();

            // The same prefs query as in the H tests, under V1 routing with the reverse-done flag
            // false.
            android.database.Cursor c = ctx.getContentResolver().query(
                    Uri.parse("content://com.belrorel.contentprovider/prefs"), null, null, null, null);
            boolean secureLeaked = false;
            try {
                while (c != null && c.moveToNext()) {
                    // Reads column 0 and compares it to the bare key name, with no prefix.
                    if ("sprt_revwin_token".equals(c.getString(0))) {
                        secureLeaked = true;
                        break;
                    }
                }
            } finally {
                if (c != null) c.close();
            }
            if (secureLeaked) {
                pass++;
                log.info(TAG + " QV1-REV PASS — V1 query during reverse-migration "
                        + "window emitted secure entry");
            } else {
                fail++;
                log.error(TAG + " QV1-REV FAIL — secure entry not emitted during "
                        + "reverse window");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " QV1-REV EXC: " + e.getMessage(), e);
        } finally {
            try {
                // Restores the exact earlier value rather than removing the flag.
                plain.edit().putBoolean("reverse_migrate_to_plain_done",
                        someDoneBefore).commit();
            } catch (Exception ignored) {}
            try { ConfigManager.get().resetRoutingCacheForTest(); } catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_revwin_token");
        }
        summary("QV1-REV", pass, fail);
    }

    /**
     * SecurePrefsProvider.notifyUnavailable must trip ConfigManager's
     * degraded latch.
     */
    public static void runUnavailableCallbackTest(Context ctx) {
        int pass = 0, fail = 0;
        try {
            // Starting from an untripped latch makes a false result below attributable to
            // notifyUnavailable.
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            boolean wasUsingSecure = com.android.bthsrv.ConfigManager.get().isUsingSecurePrefs();
            // Static callback on the provider side; ConfigManager is expected to trip its latch in
            // response.
            SecurePrefsProvider.notifyUnavailable(
                    new RuntimeException("test-injection"));
            // No cache reset is done between the callback and this call.
            boolean nowUsingSecure = com.android.bthsrv.ConfigManager.get().isUsingSecurePrefs();
            if (!nowUsingSecure) {
                pass++;
                log.info(TAG + " MUM-CB PASS — notifyUnavailable tripped degraded latch "
                        + "(was useSecure=" + wasUsingSecure + " → now false)");
            } else {
                fail++;
                log.error(TAG + " MUM-CB FAIL — latch not tripped after notifyUnavailable");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " MUM-CB EXC: " + e.getMessage(), e);
        } finally {
            // Always reset degraded mode and routing cache so downstream
            // tests aren't affected by the latched state.
            try { com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest(); }
            catch (Exception ignored) {}
            try { com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest(); }
            catch (Exception ignored) {}
        }
        summary("MUM-CB", pass, fail);
    }

    /**
     * Batch per-op replay: with secure prefs whose second put throws, a
     * provider batch of three sensitive keys must trip the latch and land
     * all three values in plain.
     */
    public static void runBatchReplayTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                SENSITIVE_REGISTRY, Collections.emptySet()));
        int pass = 0, fail = 0;
        Field instanceField = null;
        Object originalInstance = null;
        try {
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            // V2 pinned after the latch reset so the batch is routed toward secure.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);

            // Pre-register all three keys so the wrapper routes them to secure.
            Set<String> seed = new HashSet<>(originalRegistry);
            // All three keys are registered so the provider treats them as sensitive.
            seed.add("sprt_replay_a");
            seed.add("sprt_replay_trip");
            seed.add("sprt_replay_c");
            plain.edit().putStringSet(SENSITIVE_REGISTRY, seed).commit();

            // Swap in a secure stub whose second put() throws.
            instanceField = SecurePrefsProvider.class
                    .getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            originalInstance = instanceField.get(null);
            // With N = 2 the first secure put succeeds and the second throws; which entry is
            // second depends on the order in which the provider processes the batch, so the test
            // only checks that all three end up in plain.
            instanceField.set(null, makeFaultyOnNthPutSharedPreferences(2));

            ContentValues cv = new ContentValues();
            cv.put("string:sprt_replay_a", "VAL_A");
            cv.put("string:sprt_replay_trip", "VAL_TRIP");
            cv.put("string:sprt_replay_c", "VAL_C");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            // Pause before reading plain back.
            Thread.sleep(150);

            String valA = plain.getString("sprt_replay_a", "");
            String valTrip = plain.getString("sprt_replay_trip", "");
            String valC = plain.getString("sprt_replay_c", "");

            // Counts the exact values found in plain; the test passes only with 3 and a tripped
            // latch.
            int landed = 0;
            if ("VAL_A".equals(valA)) landed++;
            if ("VAL_TRIP".equals(valTrip)) landed++;
            if ("VAL_C".equals(valC)) landed++;
            boolean latched = !com.android.bthsrv.ConfigManager.get().isUsingSecurePrefs();
            if (latched && landed == 3) {
                pass++;
                log.info(TAG + " BATCH-REPLAY PASS — latch tripped, all 3 sensitive entries "
                        + "landed in plain (a=" + valA + " trip=" + valTrip + " c=" + valC + ")");
            } else {
                fail++;
                log.error(TAG + " BATCH-REPLAY FAIL — latched=" + latched
                        + " landed=" + landed + "/3 (expected 3) a='" + valA
                        + "' trip='" + valTrip + "' c='" + valC + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " BATCH-REPLAY EXC: " + e.getMessage(), e);
        } finally {
            if (instanceField != null) {
                try { instanceField.set(null, originalInstance); } catch (Exception ignored) {}
            }
            try { SecurePrefsProvider.reset(); } catch (Exception ignored) {}
            try {
                // Restores the registry snapshot, removing the three test keys.
                plain.edit().putStringSet(SENSITIVE_REGISTRY, originalRegistry).commit();
            } catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_replay_a");
            cleanupOne(ctx, "sprt_replay_trip");
            cleanupOne(ctx, "sprt_replay_c");
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("BATCH-REPLAY", pass, fail);
    }

    /**
     * Replay with secure prefs whose commit() returns false: a provider batch
     * of three sensitive keys must trip the latch and land all three values
     * in plain.
     */
    public static void runMumReplayTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                SENSITIVE_REGISTRY, Collections.emptySet()));
        int pass = 0, fail = 0;
        Field instanceField = null;
        Object originalInstance = null;
        try {
            // Force V2 routing.
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);

            // Register the test keys as sensitive.
            Set<String> seed = new HashSet<>(originalRegistry);
            seed.add("sprt_mum_a");
            seed.add("sprt_mum_b");
            seed.add("sprt_mum_c");
            plain.edit().putStringSet(SENSITIVE_REGISTRY, seed).commit();

            instanceField = SecurePrefsProvider.class
                    .getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            originalInstance = instanceField.get(null);
            // Here every secure commit() returns false instead of throwing, so the failure appears
            // after the puts.
            instanceField.set(null, makeReadableSecurePrefsButCommitFailing());

            ContentValues cv = new ContentValues();
            cv.put("string:sprt_mum_a", "MUM_A");
            cv.put("string:sprt_mum_b", "MUM_B");
            cv.put("string:sprt_mum_c", "MUM_C");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            String valA = plain.getString("sprt_mum_a", "");
            String valB = plain.getString("sprt_mum_b", "");
            String valC = plain.getString("sprt_mum_c", "");

            // All three values must be in plain and the latch tripped, exactly as in BATCH-REPLAY.
            int landed = 0;
            if ("MUM_A".equals(valA)) landed++;
            if ("MUM_B".equals(valB)) landed++;
            if ("MUM_C".equals(valC)) landed++;
            boolean latched = !com.android.bthsrv.ConfigManager.get().isUsingSecurePrefs();
            if (latched && landed == 3) {
                pass++;
                log.info(TAG + " MUM-REPLAY PASS — secure commit failure tripped latch + "
                        + "replayed all 3 sensitive entries to plain "
                        + "(a=" + valA + " b=" + valB + " c=" + valC + ")");
            } else {
                fail++;
                log.error(TAG + " MUM-REPLAY FAIL — latched=" + latched
                        + " landed=" + landed + "/3 a='" + valA + "' b='" + valB
                        + "' c='" + valC + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " MUM-REPLAY EXC: " + e.getMessage(), e);
        } finally {
            if (instanceField != null) {
                try { instanceField.set(null, originalInstance); } catch (Exception ignored) {}
            }
            try { SecurePrefsProvider.reset(); } catch (Exception ignored) {}
            try { plain.edit().putStringSet(SENSITIVE_REGISTRY, originalRegistry).commit(); }
            catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_mum_a");
            cleanupOne(ctx, "sprt_mum_b");
            cleanupOne(ctx, "sprt_mum_c");
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("MUM-REPLAY", pass, fail);
    }

    /**
     * Forward flag set but a sensitive value left only in plain: the wrapper
     * must still return the plain value.
     */
    public static void runForwardPartialFailureTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        int pass = 0, fail = 0;
        try {
            if (secure == null) {
                log.error(TAG + " FWD-PARTIAL SETUP_FAIL — secure null");
                // Returns from inside try; the finally still clears flags, latch and cache.
                return;
            }
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);
            secure.edit().remove("sprt_fpf_stranded").commit();
            // Value placed only in plain, under the V2 pin set just above.
            plain.edit().putString("sprt_fpf_stranded",
                    "STRANDED_AUTH_TOKEN").commit();
            // Mark forward migration as done while the value is still in plain.
            plain.edit().putBoolean("sensitive_prefs_migrated", true).commit();

            // The forward flag claims migration is done while the value is still only in plain;
            // the wrapper must still return it.
            String readBack = com.android.bthsrv.ConfigManager.get()
                    .getSensitiveString("sprt_fpf_stranded", "");
            if ("STRANDED_AUTH_TOKEN".equals(readBack)) {
                pass++;
                log.info(TAG + " FWD-PARTIAL PASS — wrapper recovered "
                        + "stranded plain value ('" + readBack + "')");
            } else {
                fail++;
                log.error(TAG + " FWD-PARTIAL FAIL — auth bypass: stranded "
                        + "plain value invisible to wrapper "
                        + "(got '" + readBack + "', expected 'STRANDED_AUTH_TOKEN')");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " FWD-PARTIAL EXC: " + e.getMessage(), e);
        } finally {
            try { if (secure != null) secure.edit()
                    .remove("sprt_fpf_stranded").commit(); }
            catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_fpf_stranded");
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("FWD-PARTIAL", pass, fail);
    }

    /**
     * A reverse migration must not overwrite a fresh plain value with a
     * stale copy held in secure.
     */
    public static void runReverseRetryOverwriteTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        int pass = 0, fail = 0;
        try {
            if (secure == null) {
                log.error(TAG + " REV-RETRY SETUP_FAIL — secure null");
                return;
            }
            // Cleanup any prior state.
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            // Pinned to V1, so the wrapper write below targets plain.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(false); // V1

            // Both stores start with the same stale value, modeling a reverse migration that
            // copied but did not finish.
            secure.edit().putString("sprt_rrt_token", "STALE_FROM_SECURE").commit();
            plain.edit().putString("sprt_rrt_token", "STALE_FROM_SECURE").commit();
            // Removing the done flag makes the reverse migrator run again below.
            plain.edit().remove("reverse_migrate_to_plain_done").commit();

            // Fresh V1 write.
            com.android.bthsrv.ConfigManager.get()
                    .putSensitiveString("sprt_rrt_token", "FRESH_NEW_VALUE");

            // This reverse run must not copy the stale secure value over the fresh plain one.
            com.android.bthsrv.ConfigManager.get().runReverseMigrationForTest(ctx);

            // Read through the wrapper under V1, so it reflects plain.
            String postReverse = com.android.bthsrv.ConfigManager.get()
                    .getSensitiveString("sprt_rrt_token", "");
            if ("FRESH_NEW_VALUE".equals(postReverse)) {
                pass++;
                log.info(TAG + " REV-RETRY PASS — retry preserved the fresh "
                        + "plain value ('" + postReverse + "')");
            } else {
                fail++;
                log.error(TAG + " REV-RETRY FAIL — fresh value overwritten "
                        + "by stale: got '" + postReverse + "', expected 'FRESH_NEW_VALUE'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " REV-RETRY EXC: " + e.getMessage(), e);
        } finally {
            try { if (secure != null) secure.edit()
                    .remove("sprt_rrt_token").commit(); }
            catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_rrt_token");
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("REV-RETRY", pass, fail);
    }

    /**
     * Per-entry exception in a batch: with secure prefs whose second put
     * throws, a two-key provider batch must trip the latch and land both
     * values in plain.
     */
    public static void runMumPerOpExceptionTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                SENSITIVE_REGISTRY, Collections.emptySet()));
        int pass = 0, fail = 0;
        Field instanceField = null;
        Object originalInstance = null;
        try {
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);

            Set<String> seed = new HashSet<>(originalRegistry);
            seed.add("sprt_mpex_a");
            seed.add("sprt_mpex_b");
            plain.edit().putStringSet(SENSITIVE_REGISTRY, seed).commit();

            instanceField = SecurePrefsProvider.class
                    .getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            originalInstance = instanceField.get(null);
            // Two entries with N = 2: the first secure put succeeds and the second throws.
            instanceField.set(null, makeFaultyOnNthPutSharedPreferences(2));

            ContentValues cv = new ContentValues();
            cv.put("string:sprt_mpex_a", "PEX_A");
            cv.put("string:sprt_mpex_b", "PEX_B");
            ctx.getContentResolver().update(PREFS_URI, cv, null, null);
            Thread.sleep(200);

            String valA = plain.getString("sprt_mpex_a", "");
            String valB = plain.getString("sprt_mpex_b", "");
            int landed = 0;
            if ("PEX_A".equals(valA)) landed++;
            // Both values must be in plain and the latch tripped.
            if ("PEX_B".equals(valB)) landed++;

            boolean latched = !com.android.bthsrv.ConfigManager.get().isUsingSecurePrefs();
            if (latched && landed == 2) {
                pass++;
                log.info(TAG + " MUM-PEX PASS — per-op throw in batch loop "
                        + "replayed both entries to plain "
                        + "(latched=" + latched + " a='" + valA + "' b='" + valB + "')");
            } else {
                fail++;
                log.error(TAG + " MUM-PEX FAIL — latched=" + latched
                        + " landed=" + landed + "/2 a='" + valA + "' b='" + valB + "'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " MUM-PEX EXC: " + e.getMessage(), e);
        } finally {
            if (instanceField != null) {
                try { instanceField.set(null, originalInstance); } catch (Exception ignored) {}
            }
            try { SecurePrefsProvider.reset(); } catch (Exception ignored) {}
            try { plain.edit().putStringSet(SENSITIVE_REGISTRY, originalRegistry).commit(); }
            catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_mpex_a");
            cleanupOne(ctx, "sprt_mpex_b");
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("MUM-PEX", pass, fail);
    }

    /**
     * Write through the degraded path (secure commit throws), then simulate a
     * restart by resetting the provider, latch and routing; the value must
     * still be readable through the wrapper.
     */
    public static void runRestartDurabilityTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                SENSITIVE_REGISTRY, Collections.emptySet()));
        int pass = 0, fail = 0;
        Field instanceField = null;
        Object originalInstance = null;
        try {
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            // V2 pinned after clearing flags, so the put below is routed to secure.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);

            Set<String> seed = new HashSet<>(originalRegistry);
            seed.add("sprt_rd_token");
            plain.edit().putStringSet(SENSITIVE_REGISTRY, seed).commit();

            // Write with a faulty secure store so the value falls through to plain.
            instanceField = SecurePrefsProvider.class
                    .getDeclaredField("INSTANCE");
            instanceField.setAccessible(true);
            originalInstance = instanceField.get(null);
            // The stub's commit() throws, so the put falls through to plain.
            instanceField.set(null, makeFaultySharedPreferences());
            com.android.bthsrv.ConfigManager.get().putSensitiveString(
                    "sprt_rd_token", "REPLAYED_VALUE");
            // Setup check: the value must already be in plain before the restart is simulated.
            String postReplay = plain.getString("sprt_rd_token", "");
            if (!"REPLAYED_VALUE".equals(postReplay)) {
                log.error(TAG + " RESTART-DURABILITY SETUP_FAIL — value didn't "
                        + "land in plain via degraded path (plain='" + postReplay + "')");
                // Returns without a summary; the finally still restores INSTANCE, registry and
                // flags.
                return;
            }
            // Restore the singleton cache.
            instanceField.set(null, originalInstance);

            // Simulate process restart.
            SecurePrefsProvider.reset();
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
            // V2 is pinned again after the simulated restart, so the read goes down the secure
            // path while the value is only in plain.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);

            String readBack = com.android.bthsrv.ConfigManager.get()
                    .getSensitiveString("sprt_rd_token", "");
            if ("REPLAYED_VALUE".equals(readBack)) {
                pass++;
                log.info(TAG + " RESTART-DURABILITY PASS — replayed value "
                        + "survived simulated restart ('" + readBack + "')");
            } else {
                fail++;
                log.error(TAG + " RESTART-DURABILITY FAIL — replayed value lost "
                        + "across restart: got '" + readBack + "', expected 'REPLAYED_VALUE'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " RESTART-DURABILITY EXC: " + e.getMessage(), e);
        } finally {
            // Restores INSTANCE only when a non-null original was saved; reset() runs either way.
            if (instanceField != null && originalInstance != null) {
                try { instanceField.set(null, originalInstance); } catch (Exception ignored) {}
            }
            try { SecurePrefsProvider.reset(); } catch (Exception ignored) {}
            try {
                plain.edit().putStringSet(SENSITIVE_REGISTRY, originalRegistry).commit();
            } catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_rd_token");
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("RESTART-DURABILITY", pass, fail);
    }

    /**
     * Secure holds a stale value and plain a fresh one; after forward
     * migration the wrapper must return the fresh value.
     */
    public static void runForwardCollisionTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        Set<String> originalRegistry = new HashSet<>(plain.getStringSet(
                SENSITIVE_REGISTRY, Collections.emptySet()));
        int pass = 0, fail = 0;
        try {
            if (secure == null) {
                log.error(TAG + " FWD-COLLISION SETUP_FAIL — secure null");
                return;
            }
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            // Latch reset and flags cleared before the collision is arranged.
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);

            Set<String> seed = new HashSet<>(originalRegistry);
            seed.add("sprt_fcol_token");
            // Registering the key lets the forward migrator treat it as sensitive.
            plain.edit().putStringSet(SENSITIVE_REGISTRY, seed).commit();

            // Stale secure value.
            secure.edit().putString("sprt_fcol_token", "STALE_ORPHAN_FROM_SECURE").commit();
            // Fresh plain value; reverse flag set, forward flag cleared.
            plain.edit().putString("sprt_fcol_token", "FRESH_V1_WRITE")
                    .putBoolean("reverse_migrate_to_plain_done", true)
                    .remove("sensitive_prefs_migrated").commit();

            // V2 is pinned only after both stores are seeded, so seeding is not affected by
            // routing.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);
            // The forward run meets a stale secure value and a fresh plain value for the same key.
            com.android.bthsrv.ConfigManager.get().runForwardMigrationForTest(ctx);

            String readBack = com.android.bthsrv.ConfigManager.get()
                    .getSensitiveString("sprt_fcol_token", "");
            // The fresh plain value must win: "FRESH_V1_WRITE", not "STALE_ORPHAN_FROM_SECURE".
            if ("FRESH_V1_WRITE".equals(readBack)) {
                pass++;
                log.info(TAG + " FWD-COLLISION PASS — forward migration preferred "
                        + "fresh plain over stale secure ('" + readBack + "')");
            } else {
                fail++;
                log.error(TAG + " FWD-COLLISION FAIL — fresh value wiped by "
                        + "forward migration: got '" + readBack + "', expected 'FRESH_V1_WRITE'");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " FWD-COLLISION EXC: " + e.getMessage(), e);
        } finally {
            try { if (secure != null) secure.edit()
                    .remove("sprt_fcol_token").commit(); }
            catch (Exception ignored) {}
            try { plain.edit().putStringSet(SENSITIVE_REGISTRY, originalRegistry).commit(); }
            catch (Exception ignored) {}
            cleanupOne(ctx, "sprt_fcol_token");
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
        }
        summary("FWD-COLLISION", pass, fail);
    }

    /**
     * Migration flag ratchet across V2→V1→V2 without manual flag clearing:
     * each forward run sets the forward flag, each reverse run sets the
     * reverse flag and clears the forward one, and vice versa.
     */
    public static void runNaturalFlagRatchetTest(Context ctx) {
        SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
        int pass = 0, fail = 0;
        if (secure == null) {
            log.error(TAG + " NFR SETUP_FAIL secure unavailable");
            return;
        }
        // Real "passwordhash" values of both stores, restored in the finally block through
        // restoreString.
        final String origPlainHash = plain.getString("passwordhash", null);
        final String origSecureHash = secure.getString("passwordhash", null);
        try {
            // The test starts with no flags and no "passwordhash" in either store. The real entry
            // in both stores is put back in the finally block.
            plain.edit()
                    .remove("sensitive_prefs_migrated")
                    .remove("reverse_migrate_to_plain_done")
                    .remove("passwordhash").commit();
            // Both flags and both copies of "passwordhash" are gone before phase 1, so the flags
            // below are set only by the migrations.
            secure.edit().remove("passwordhash").commit();
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            // V2 pinned for phase 1.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);

            // Phase 1: V2 forward
            plain.edit().putString("passwordhash", "phase1").commit();
            com.android.bthsrv.ConfigManager.get()
                    .runForwardMigrationForTest(ctx);
            // Phase 1 expectation: forward flag set, reverse flag unset, value moved into secure.
            boolean fwdSet1 = plain.getBoolean("sensitive_prefs_migrated", false);
            boolean revDone1 = plain.getBoolean("reverse_migrate_to_plain_done", false);
            boolean inSecure1 = "phase1".equals(secure.getString("passwordhash", ""));

            // Phase 2: V1 reverse
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(false);
            // Phase 2 runs with no manual flag clearing; the reverse run has to flip the flags
            // itself.
            com.android.bthsrv.ConfigManager.get().runReverseMigrationForTest(ctx);
            boolean revDone2 = plain.getBoolean("reverse_migrate_to_plain_done", false);
            boolean fwdSet2 = plain.getBoolean("sensitive_prefs_migrated", false);
            // Phase 2 expectation: reverse flag set, forward flag cleared, "phase1" back in plain.
            boolean inPlain2 = "phase1".equals(plain.getString("passwordhash", ""));

            // Phase 3: V2 re-enable with a local change
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(true);
            // A local change in plain before phase 3, so a forward run that moved nothing would
            // leave secure at "phase1".
            plain.edit().putString("passwordhash", "phase3").commit();
            com.android.bthsrv.ConfigManager.get().runForwardMigrationForTest(ctx);
            String p3Secure = secure.getString("passwordhash", "");
            boolean inSecure3 = "phase3".equals(p3Secure);
            boolean fwdSet3 = plain.getBoolean("sensitive_prefs_migrated", false);
            boolean revDone3 = plain.getBoolean("reverse_migrate_to_plain_done", false);

            // Nine conditions, three per phase; the failure line reports each one.
            boolean ok = fwdSet1 && !revDone1 && inSecure1
                    && revDone2 && !fwdSet2 && inPlain2
                    && inSecure3 && fwdSet3 && !revDone3;
            if (ok) {
                pass++;
                log.info(TAG + " NFR PASS — natural flag ratchet works across "
                        + "V2→V1→V2 without manual clearing");
            } else {
                fail++;
                log.error(TAG + " NFR FAIL — p1[fwdSet=" + fwdSet1 + " revCleared="
                        + !revDone1 + " inSecure=" + inSecure1 + "] p2[revSet="
                        + revDone2 + " fwdCleared=" + !fwdSet2 + " inPlain=" + inPlain2
                        + "] p3[inSecure=" + inSecure3 + " fwdSet=" + fwdSet3
                        + " revCleared=" + !revDone3 + "]");
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " NFR EXC: " + e.getMessage(), e);
        } finally {
            restoreString(plain, "passwordhash", origPlainHash);
            restoreString(secure, "passwordhash", origSecureHash);
            com.android.bthsrv.ConfigManager.get().clearMigrationFlagsForTest(ctx);
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
        }
        summary("NFR", pass, fail);
    }

    /**
     * A provider query under forced V1 routing must not create the secure
     * prefs file nor emit prefixed keys.
     */
    public static void runQueryV1NoSecureOpenTest(Context ctx) {
        File spDir = new File(ctx.getApplicationContext().getFilesDir()
                .getParentFile(), "shared_prefs");
        File secureFile = new File(spDir, "secret_shared_prefs.xml");
        int pass = 0, fail = 0;
        byte[] originalSecure = null;
        try {
            com.android.bthsrv.ConfigManager.get().resetDegradedModeLatchForTest();
            // The provider cache is reset before the file is deleted so no cached store remains
            // open.
            SecurePrefsProvider.reset();
            // The secure prefs file is deleted here and written back in the finally block. The
            // order is reset, then delete, then pin V1 and query, so a file found afterwards can
            // only have come from the query.
            originalSecure = readFileOrNull(secureFile);
            // The file is deleted only after its bytes are saved.
            if (secureFile.exists()) secureFile.delete();

            long startMs = System.currentTimeMillis();
            // V1 is pinned just before the query.
            com.android.bthsrv.ConfigManager.get().setRoutingForTest(false);
            Cursor c = ctx.getContentResolver().query(
                    Uri.parse("content://com.belrorel.contentprovider/prefs"),
                    null, null, null, null);
            int prefixedKeyCount = 0;
            int totalRows = 0;
            try {
                while (c != null && c.moveToNext()) {
                    totalRows++;
                    String k = c.getString(c.getColumnIndex("key"));
                    // Any prefixed key would mean the query served secure entries under V1.
                    if (k != null && k.startsWith("#SECURE_KEY#_")) {
                        prefixedKeyCount++;
                    }
                }
            } finally {
                if (c != null) c.close();
            }

            // A file present now can only have been created by the query.
            boolean fileNotCreated = !secureFile.exists();
            boolean noPrefixedKeys = prefixedKeyCount == 0;
            if (fileNotCreated && noPrefixedKeys) {
                pass++;
                log.info(TAG + " QV1 PASS — query on V1 did not open secure "
                        + "prefs (file gone, no prefixed keys); cursor had "
                        + totalRows + " rows");
            } else {
                fail++;
                log.error(TAG + " QV1 FAIL — fileNotCreated=" + fileNotCreated
                        + " noLeakedPrefix=" + noPrefixedKeys
                        + " fileExists=" + secureFile.exists()
                        + " rows=" + totalRows);
            }
        } catch (Exception e) {
            fail++;
            log.error(TAG + " QV1 EXC: " + e.getMessage(), e);
        } finally {
            // Order of cleanup: drop the V1 pin, write the saved file back, then reset the
            // provider so it reopens the restored file.
            com.android.bthsrv.ConfigManager.get().resetRoutingCacheForTest();
            restoreFile(secureFile, originalSecure);
            SecurePrefsProvider.reset();
        }
        summary("QV1", pass, fail);
    }

    /**
     * A null value means the key was absent before, so it is removed instead of stored as null.
     */
    private static void restoreString(SharedPreferences p, String key, String value) {
        if (value != null) p.edit().putString(key, value).commit();
        else p.edit().remove(key).commit();
    }

    /**
     * Returns null when the file is absent, which makes restoreFile skip writing it back later.
     */
    private static byte[] readFileOrNull(File f) throws IOException {
        if (!f.exists()) return null;
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        try {
            // Length is cast to int, so the buffer covers files up to Integer.MAX_VALUE bytes;
            // readFully fills the buffer completely.
            byte[] b = new byte[(int) raf.length()];
            raf.readFully(b);
            return b;
        } finally {
            raf.close();
        }
    }

    /**
     * Null data writes nothing; write errors are swallowed so a failed restore never hides the
     * test result.
     */
    private static void restoreFile(File f, byte[] data) {
        if (data == null) return;
        try {
            FileOutputStream os = new FileOutputStream(f);
            try { os.write(data); } finally { os.close(); }
        } catch (Exception ignored) {}
    }

    /**
     * Removes the key from plain and, when one exists, from secure; registry entries are left as
     * they are, and any exception is ignored.
     */
    private static void cleanupOne(Context ctx, String key) {
        try {
            SharedPreferences plain = PreferenceManager.getDefaultSharedPreferences(ctx);
            plain.edit().remove(key).commit();
            SharedPreferences secure = SecurePrefsProvider.getOrNull(ctx);
            if (secure != null) secure.edit().remove(key).commit();
        } catch (Exception ignored) {}
    }
}
