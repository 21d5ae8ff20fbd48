/*
 * Replacement of the maker's utility class: a map from int keys to objects, not synchronized.
 * values holds the current values for callers that walk them; it may hold null slots.
 */
package com.zalnoren.util.hash;

import java.util.HashMap;

public class HashIntObjNS {
  private final HashMap<Integer, Object> map;
  public Object[] values = new Object[0];

  public HashIntObjNS(int capacity) {
    map = new HashMap<Integer, Object>(capacity);
  }

  /** The value of the key, or null when it has none. */
  public Object get(int key) {
    return map.get(key);
  }

  public void put(int key, Object value) {
    map.put(key, value);
    values = map.values().toArray();
  }

  public void remove(int key) {
    map.remove(key);
    values = map.values().toArray();
  }
}
