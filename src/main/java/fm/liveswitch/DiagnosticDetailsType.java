/*
 * Lists the kinds of diagnostic details, each with a fixed integer code, and maps codes back to
 * kinds through a table filled once when the enum loads.
 */
package fm.liveswitch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

enum DiagnosticDetailsType {
    Rtt(1),
    DtlsCertificate(2),
    PeerInfo(3),
    IceApplicationData(4),
    DtlsPossiblyBlocked(5),
    MediaStats(6);

    private static final Map<Integer, DiagnosticDetailsType> lookup = new HashMap<>();

    static {
        for (DiagnosticDetailsType type : EnumSet.allOf(DiagnosticDetailsType.class))
            lookup.put(type.getAssignedValue(), type);
    }

    private final int value;

    DiagnosticDetailsType(int value) {
        this.value = value;
    }

    /**
     * Returns null for a code that no kind has, such as 0 or 7.
     */
    public static DiagnosticDetailsType getByAssignedValue(int value) {
        return lookup.get(value);
    }

    public int getAssignedValue() {
        return this.value;
    }
}
