package com.android.bthsrv.services;

import java.util.ArrayList;
import java.util.List;

/**
 * Stateless helpers for telephony settings: mapping preferred network modes to network type
 * bitmasks, verifying stored masks against requested ones, and resolving SIM selections.
 */
public final class TelephonySettingsSupport {
    private TelephonySettingsSupport() {
    }

    // Each bit is (1 << (networkType - 1)) for the listed network type numbers.
    static final long GSM = bit(16) | bit(1) | bit(2);
    static final long WCDMA = bit(3) | bit(8) | bit(9) | bit(10) | bit(15);
    static final long CDMA = bit(4) | bit(7);
    static final long EVDO = bit(5) | bit(6) | bit(12) | bit(14);
    static final long LTE_BIT = bit(13);
    static final long LTE_CA_BIT = bit(19);
    /**
     * LTE covers both LTE and LTE_CA; normalizeMask folds LTE_CA into LTE_BIT for comparisons.
     */
    static final long LTE = LTE_BIT | LTE_CA_BIT;
    static final long TDSCDMA = bit(17);
    static final long NR = bit(20);

    /**
     * Whether the stored mask is non-empty and contains nothing outside the requested mask,
     * with LTE_CA treated as LTE on both sides.
     */
    public static boolean maskApplied(long stored, long requested) {
        stored = normalizeMask(stored);
        requested = normalizeMask(requested);
        // An empty stored mask counts as not applied, even though 0 is a subset of every mask.
        // Example: stored LTE_BIT against requested LTE gives true.
        return stored != 0 && (stored & ~requested) == 0;
    }

    /**
     * Whether the two masks share no bits, with LTE_CA treated as LTE.
     */
    public static boolean masksDisjoint(long stored, long requested) {
        return (normalizeMask(stored) & normalizeMask(requested)) == 0;
    }

    /**
     * Whether the stored mask covers every bit of the requested mask that the modem supports,
     * with LTE_CA treated as LTE.
     */
    public static boolean coversWhatTheModemCan(long stored, long requested, long supported) {
        // Bits the modem does not support are ignored on both sides. Example: requested NR|LTE,
        // supported LTE, stored LTE gives true.
        long expected = normalizeMask(requested) & normalizeMask(supported);
        long actually = normalizeMask(stored) & normalizeMask(supported);
        return (expected & ~actually) == 0;
    }

    static long normalizeMask(long mask) {
        // Example: LTE_CA_BIT|GSM becomes LTE_BIT|GSM. A mask without LTE_CA is returned
        // unchanged, so LTE_CA_BIT never appears in the result.
        return (mask & LTE_CA_BIT) != 0 ? (mask & ~LTE_CA_BIT) | LTE_BIT : mask;
    }

    /**
     * Whether a value is unset: null, or a string that is empty once trimmed.
     */
    public static boolean isBlank(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    /** preferred network mode (0..33) to NetworkTypeBitmap. */
    public static long networkModeToBitmask(int preferredNetworkMode) {
        // Any value outside 0..33 throws rather than mapping to an empty mask.
        switch (preferredNetworkMode) {
            case 0:
                // Modes 0 and 3 give the same mask, so the mask alone cannot tell them apart.
                return GSM | WCDMA;                          // PREF_NET_TYPE_GSM_WCDMA
            case 1:
                return GSM;                                  // PREF_NET_TYPE_GSM_ONLY
            case 2:
                return WCDMA;                                // PREF_NET_TYPE_WCDMA
            case 3:
                return GSM | WCDMA;                          // PREF_NET_TYPE_GSM_WCDMA_AUTO
            case 4:
                return CDMA | EVDO;                          // PREF_NET_TYPE_CDMA_EVDO_AUTO
            case 5:
                return CDMA;                                 // PREF_NET_TYPE_CDMA_ONLY
            case 6:
                return EVDO;                                 // PREF_NET_TYPE_EVDO_ONLY
            case 7:
                return GSM | WCDMA | CDMA | EVDO;            // PREF_NET_TYPE_GSM_WCDMA_CDMA_EVDO_AUTO
            case 8:
                return LTE | CDMA | EVDO;                    // PREF_NET_TYPE_LTE_CDMA_EVDO
            case 9:
                return LTE | GSM | WCDMA;                    // PREF_NET_TYPE_LTE_GSM_WCDMA
            case 10:
                return LTE | CDMA | EVDO | GSM | WCDMA;      // PREF_NET_TYPE_LTE_CMDA_EVDO_GSM_WCDMA
            case 11:
                return LTE;                                  // PREF_NET_TYPE_LTE_ONLY
            case 12:
                return LTE | WCDMA;                          // PREF_NET_TYPE_LTE_WCDMA
            case 13:
                return TDSCDMA;                              // PREF_NET_TYPE_TDSCDMA_ONLY
            case 14:
                return TDSCDMA | WCDMA;                      // PREF_NET_TYPE_TDSCDMA_WCDMA
            case 15:
                return LTE | TDSCDMA;                        // PREF_NET_TYPE_LTE_TDSCDMA
            case 16:
                return TDSCDMA | GSM;                        // PREF_NET_TYPE_TDSCDMA_GSM
            case 17:
                return LTE | TDSCDMA | GSM;                  // PREF_NET_TYPE_LTE_TDSCDMA_GSM
            case 18:
                return TDSCDMA | GSM | WCDMA;                // PREF_NET_TYPE_TDSCDMA_GSM_WCDMA
            case 19:
                return LTE | TDSCDMA | WCDMA;                // PREF_NET_TYPE_LTE_TDSCDMA_WCDMA
            case 20:
                return LTE | TDSCDMA | GSM | WCDMA;          // PREF_NET_TYPE_LTE_TDSCDMA_GSM_WCDMA
            case 21:
                return TDSCDMA | CDMA | EVDO | GSM | WCDMA;  // PREF_NET_TYPE_TDSCDMA_CDMA_EVDO_GSM_WCDMA
            case 22:
                return LTE | TDSCDMA | CDMA | EVDO | GSM | WCDMA;
            case 23:
                return NR;                                   // PREF_NET_TYPE_NR_ONLY
            case 24:
                return NR | LTE;                             // PREF_NET_TYPE_NR_LTE
            case 25:
                return NR | LTE | CDMA | EVDO;               // PREF_NET_TYPE_NR_LTE_CDMA_EVDO
            case 26:
                return NR | LTE | GSM | WCDMA;               // PREF_NET_TYPE_NR_LTE_GSM_WCDMA
            case 27:
                return NR | LTE | CDMA | EVDO | GSM | WCDMA; // PREF_NET_TYPE_NR_LTE_CDMA_EVDO_GSM_WCDMA
            case 28:
                return NR | LTE | WCDMA;                     // PREF_NET_TYPE_NR_LTE_WCDMA
            case 29:
                return NR | LTE | TDSCDMA;                   // PREF_NET_TYPE_NR_LTE_TDSCDMA
            case 30:
                return NR | LTE | TDSCDMA | GSM;             // PREF_NET_TYPE_NR_LTE_TDSCDMA_GSM
            case 31:
                return NR | LTE | TDSCDMA | WCDMA;           // PREF_NET_TYPE_NR_LTE_TDSCDMA_WCDMA
            case 32:
                return NR | LTE | TDSCDMA | GSM | WCDMA;     // PREF_NET_TYPE_NR_LTE_TDSCDMA_GSM_WCDMA
            case 33:
                return NR | LTE | TDSCDMA | CDMA | EVDO | GSM | WCDMA;
            default:
                throw new IllegalArgumentException("'" + preferredNetworkMode +
                        "' is not a preferred network mode (0..33)");
        }
    }

    /** An active SIM: its subscription id, slot index and display label. */
    public static final class ActiveSim {
        public final int subId;
        public final int slotIndex;
        public final String label;

        public ActiveSim(int subId, int slotIndex, String label) {
            this.subId = subId;
            this.slotIndex = slotIndex;
            // Label is never null afterwards, so toString can call isEmpty on it.
            this.label = label == null ? "" : label;
        }

        @Override
        public String toString() {
            return "subId " + subId + " (slot " + slotIndex + (label.isEmpty() ? "" : ", " + label) + ")";
        }
    }

    /**
     * Resolves a console 'sim' value to the subscription id of an active SIM. The value is
     * matched against slot indexes first, then against subscription ids.
     */
    public static int resolveSubId(int value, List<ActiveSim> activeSims) {
        if (activeSims == null || activeSims.isEmpty()) {
            throw new IllegalArgumentException("no active SIM on this device");
        }
        // Slots win over subscription ids. Example: SIMs (subId 1, slot 0) and (subId 2, slot 1)
        // resolve value 1 to subId 2.
        for (ActiveSim sim : activeSims) {
            if (sim.slotIndex == value) return sim.subId;
        }
        for (ActiveSim sim : activeSims) {
            if (sim.subId == value) return sim.subId;
        }
        throw new IllegalArgumentException("'" + value +
                "' is neither a SIM slot nor an active subscription id; active SIMs: " + describe(activeSims));
    }

    static String describe(List<ActiveSim> activeSims) {
        List<String> parts = new ArrayList<>();
        for (ActiveSim sim : activeSims) parts.add(sim.toString());
        return String.join(", ", parts);
    }

    /** Converts a Number or a non-blank numeric string to int. */
    public static int toInt(Object value) {
        // Numbers are truncated, e.g. 2.7 becomes 2.
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            // Non-numeric text throws NumberFormatException, which is also an
            // IllegalArgumentException, as is the throw below.
            return Integer.parseInt(((String) value).trim());
        }
        throw new IllegalArgumentException("'" + value + "' is not a number");
    }

    /**
     * NetworkType must be 1..64 to land inside a long. Example: bit(1) = 0x1, bit(20) = 0x80000.
     */
    private static long bit(int networkType) {
        return 1L << (networkType - 1);
    }
}
