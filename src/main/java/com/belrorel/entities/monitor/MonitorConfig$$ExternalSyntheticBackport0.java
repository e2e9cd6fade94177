/*
 * Builds an unmodifiable map from key/value pairs. Any null key or value throws
 * NullPointerException, and a repeated key throws IllegalArgumentException.
 */
package com.belrorel.entities.monitor;

import java.util.Collections;
import java.util.Objects;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public final class MonitorConfig$$ExternalSyntheticBackport0 {
  public static Map ofPairs(Object k1, Object v1, Object k2, Object v2) {
    return ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry(k1, v1), new AbstractMap.SimpleEntry(k2, v2)});
  }

  public static Map ofEntries(Map.Entry[] entries) {
    HashMap map = new HashMap<>(entries.length);
    for (Map.Entry entry : entries) {
      Object key = Objects.requireNonNull(entry.getKey());
      // put returns the earlier value, which is never null because values are checked first. For
      // example, ofPairs("a", 1, "a", 2) throws "duplicate key: a".
      if (map.put(key, Objects.requireNonNull(entry.getValue())) != null) {
        throw new IllegalArgumentException("duplicate key: " + key);
      }
    }
    return Collections.unmodifiableMap(map);
  }
}
