/*
 * Replacement of the maker's utility class: a map from objects to int values, not synchronized.
 * With identity, keys are compared by reference rather than by equals.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

public class HashObjIntNS {
  private final Map<Object, Integer> map;

  public HashObjIntNS(int capacity, boolean identity) {
    map = identity ? new IdentityHashMap<Object, Integer>(capacity) : new HashMap<Object, Integer>(capacity);
  }

  /** The value of the key, or -1 when it has none. */
  public int get(Object key) {
    Integer value = map.get(key);
    return value == null ? -1 : value.intValue();
  }

  public void put(Object key, int value) {
    map.put(key, Integer.valueOf(value));
  }

  public void remove(Object key) {
    map.remove(key);
  }
}
