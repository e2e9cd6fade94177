/*
 * Holds an optional identifier that is read from and written to JSON under the key "id". It also
 * offers static helpers that compare a current value a with a baseline b. Each helper gives a
 * change-only result: null, or a Nullable wrapper holding null, when a matches b, and a otherwise.
 * Arrays match only when both are the same reference, or when they have equal length and every
 * element pair matches.
 */
package fm.liveswitch;

import java.util.HashMap;

/**
 * Defines common information for objects.
 */
public abstract class Info {
    /**
     * Deserializes the JSON string to the specified property.
     * @param propertyName The property name.
     * @param json The JSON string.
     */
    protected void deserializeProperties(String propertyName, String json) {
        // A null property name is ignored, and any name other than "id" passes through here
        // without effect.
        if (propertyName != null) {
            if (Global.equals(propertyName, "id")) {
                // The JSON text is decoded with JsonSerializer.deserializeString and stored
                // through setId.
                setId(JsonSerializer.deserializeString(json));
            }
        }
    }

    /**
     * Stays null until set, and while it is null serializeProperties writes no "id" entry.
     */
    private String _id;

    /**
     * (Optional) Gets or sets the identifier.
     * @return The identifier.
     */
    public String getId() {
        return _id;
    }

    /**
     * Initializes a new instance.
     */
    protected Info() {
    }

    /**
     * Elements are compared with isEquivalent, so a = {x, y} and b = {x, z}, where y is not
     * equivalent to z, returns a, while fully equivalent arrays give null.
     */
    public static <T extends IEquivalent<T>> T[] processArray(T[] a, T[] b) {
        // The same reference, including both arrays being null, counts as unchanged.
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            // When only b is null, or the lengths differ, a is returned; when only a is null, this
            // returns null even though the inputs differ.
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                // isEquivalent is called on a[i], so a null element in a cannot be compared here.
                if (!a[i].isEquivalent(b[i])) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Equal values give a NullableBoolean wrapping null; different values wrap a.
     */
    public static NullableBoolean processBoolean(boolean a, boolean b) {
        if (Global.equals(a, b)) {
            return new NullableBoolean(null);
        }
        else {
            return new NullableBoolean(a);
        }
    }

    /**
     * Same rule as processArray, with elements compared through Global.equals.
     */
    public static boolean[] processBooleanArray(boolean[] a, boolean[] b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                if (!Global.equals(a[i], b[i])) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Java == is used, so NaN against NaN counts as changed and returns NullableDouble(NaN), while
     * 0.0 against -0.0 counts as unchanged.
     */
    public static NullableDouble processDouble(double a, double b) {
        if (a == b) {
            return new NullableDouble(null);
        }
        else {
            return new NullableDouble(a);
        }
    }

    public static NullableFloat processFloat(float a, float b) {
        if (a == b) {
            return new NullableFloat(null);
        }
        else {
            return new NullableFloat(a);
        }
    }

    /**
     * Each element uses !=, so a NaN element at the same index in both arrays still makes this
     * return a.
     */
    public static float[] processFloatArray(float[] a, float[] b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                if (a[i] != b[i]) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Despite its name, this overload takes double arrays and follows the same rules as the float
     * version.
     */
    public static double[] processFloatArray(double[] a, double[] b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                if (a[i] != b[i]) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * For example, a = 5 and b = 5 give NullableInteger(null), while a = 5 and b = 3 give
     * NullableInteger(5).
     */
    public static NullableInteger processInteger(int a, int b) {
        if (a == b) {
            return new NullableInteger(null);
        }
        else {
            return new NullableInteger(a);
        }
    }

    public static int[] processIntegerArray(int[] a, int[] b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                if (a[i] != b[i]) {
                    return a;
                }
            }
            return null;
        }
    }

    public static NullableLong processLong(long a, long b) {
        if (a == b) {
            return new NullableLong(null);
        }
        else {
            return new NullableLong(a);
        }
    }

    /**
     * Same length-then-element check as the other primitive array helpers, applied to long values.
     */
    public static long[] processLongArray(long[] a, long[] b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                if (a[i] != b[i]) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * This is the single-object form of processArray: if a is non-null and b is null it returns a,
     * and equivalent objects give null.
     */
    public static <T extends Object & IEquivalent<T>> T processObject(T a, T b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || !a.isEquivalent(b)) {
            return a;
        }
        else {
            return null;
        }
    }

    /**
     * Equal shorts give NullableShort(null); otherwise a is wrapped.
     */
    public static NullableShort processShort(short a, short b) {
        if (a == b) {
            return new NullableShort(null);
        }
        else {
            return new NullableShort(a);
        }
    }

    /**
     * Same length-then-element check as the other primitive array helpers, applied to short
     * values.
     */
    public static short[] processShortArray(short[] a, short[] b) {
        if (a == b) {
            return null;
        }
        else if (a == null || b == null || ArrayExtensions.getLength(b) != ArrayExtensions.getLength(a)) {
            return a;
        }
        else {
            // Compare elements.
            for (int i = 0; i < ArrayExtensions.getLength(a); i++) {
                if (a[i] != b[i]) {
                    return a;
                }
            }
            return null;
        }
    }

    /**
     * Global.equals decides the match: a match returns null and any difference returns a.
     */
    public static String processString(String a, String b) {
        if (Global.equals(a, b)) {
            return null;
        }
        else {
            return a;
        }
    }

    /**
     * Serializes the properties to the specified dictionary.
     * @param properties The properties.
     */
    protected void serializeProperties(HashMap<String, String> properties) {
        // A null identifier is omitted entirely rather than written as a JSON null.
        if (getId() != null) {
            // The identifier is stored already JSON-encoded by JsonSerializer.serializeString,
            // matching the decoding in deserializeProperties.
            HashMapExtensions.set(HashMapExtensions.getItem(properties), "id", JsonSerializer.serializeString(getId()));
        }
    }

    /**
     * (Optional) Gets or sets the identifier.
     * @param value The identifier.
     */
    public void setId(String value) {
        // No check is made, so passing null clears the identifier and drops it from serialization.
        _id = value;
    }
}
