package com.android.bthsrv.monitor;

/**
 * Application-level trigger gate for RSSI event handling.
 *
 * The raw RSSI stream is used to advance a EMA-smoothed RSSI value and corresponding signal level to ignore
 * minor fluctuations. An event is considered meaningful only if the signal level crosses meaningful
 * threshold with hysteresis and minimum elapsed time between triggers.
 *
 * This helps to reduce noise but still detect meaningful network quality changes.
 */
final class RssiGate {
    private RssiGate() {
    }

    /**
     * Weight of the newest sample; the prior EMA keeps 0.8.
     */
    static final double EMA_ALPHA = 0.2;
    /**
     * The EMA must also move at least 3 dB from the last triggered EMA.
     */
    static final double HYSTERESIS_DB = 3.0;
    static final long MIN_BROADCAST_TRIGGER_MS = 60_000L;
    // sentinel for "no level triggered yet"; the real signal level can legitimately be
    // -1 (bad link), so a raw -1/0 initial value would suppress the first tick trigger
    static final int NO_LEVEL = Integer.MIN_VALUE;

    /**
     * NaN seeds the EMA with the raw sample; after that, -60 and a -70 sample give -62.
     */
    static double updateEma(double currentEma, int newRssi) {
        return Double.isNaN(currentEma) ? newRssi : (EMA_ALPHA * newRssi) + ((1 - EMA_ALPHA) * currentEma);
    }

    /**
     * Trigger only when the signal level has crossed a meaningful threshold
     * (hysteresis) relative to the last triggered level AND at least one minute
     * has elapsed since the last trigger.
     */
    static boolean shouldTrigger(int emaLevel,
                                 int lastTriggeredLevel,
                                 int meaningfulChange,
                                 double emaRssi,
                                 double lastTriggeredEmaRssi,
                                 long nowMs,
                                 long lastTriggerMs) {
        // first sample after startup always triggers (initial visibility baseline)
        if (lastTriggeredLevel == NO_LEVEL) {
            // Bypasses the level, hysteresis and time checks.
            return true;
        }
        boolean crossedLevel = Math.abs(emaLevel - lastTriggeredLevel) >= meaningfulChange;
        boolean crossedHysteresis = Double.isNaN(lastTriggeredEmaRssi) || Math.abs(emaRssi - lastTriggeredEmaRssi) >= HYSTERESIS_DB;
        // All three must hold. A one-level change with the EMA 4 dB away after 90 s triggers; the
        // same change at 2 dB, or after 30 s, does not.
        return crossedLevel && crossedHysteresis && (nowMs - lastTriggerMs) >= MIN_BROADCAST_TRIGGER_MS;
    }
}
