/*
 * Reads values from nested HashMaps by dot-separated paths such as "a.b.c". Lookups recurse one
 * key at a time, and the typed getters fall back to a default when a value is missing or of the
 * wrong type.
 */
package com.belrorel.agent.commons.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MapTools {
    public static Object getHashMapValue(HashMap map, String path) {
        return getHashMapValue(map, path, null);
    }

    public static Object getHashMapValue(HashMap map, String path, Object defaultValue) {
        // The path is split on every dot, so keys that contain a dot cannot be addressed.
        List<String> arr = new ArrayList<String>(Arrays.asList(path.split("\\.")));
        Object obj = map.get(arr.get(0));
        // A key mapped to null counts as missing.
        if (obj == null) {
            return defaultValue;
        }

        if (arr.size() >= 2) {
            // For "a.b", a value under "a" that is not a HashMap, such as a TreeMap, ends the
            // lookup with the default; otherwise recursion continues with "b".
            if (!(obj instanceof HashMap)) {
                return defaultValue;
            }
            arr.remove(0);
            String subPath = StringUtils.join(arr, ".");
            obj = getHashMapValue((HashMap) obj, subPath, defaultValue);
        }

        return obj;
    }

    public static boolean getBool(HashMap map, String path, boolean defaultValue) {
        Object obj = getHashMapValue(map, path);
        try {
            // A missing value makes this unbox null and throw, and a non-Boolean throws
            // ClassCastException; both fall back to the default.
            return (Boolean) obj;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static Boolean equals(HashMap map, String path, String value) {
    	String val = getString(map, path);
    	// The comparison ignores case; a missing path compares "" against value.
    	return StringUtils.equalsIgnoreCase(val, value);
    }

    
    public static String getString(HashMap map, String path) {
        return getString(map, path, "");
    }

    public static String getString(HashMap map, String path, String defaultValue) {
        Object obj = getHashMapValue(map, path, defaultValue);
        try {
            return (String) obj;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
