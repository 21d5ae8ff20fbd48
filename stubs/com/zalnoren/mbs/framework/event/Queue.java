/*
 * Replacement of the maker's framework class: a first-in first-out queue. It is not synchronized;
 * its callers lock it.
 */
package com.zalnoren.mbs.framework.event;

import java.util.ArrayDeque;

public class Queue {
  private final ArrayDeque<Object> items;

  public Queue(int capacity) {
    items = new ArrayDeque<Object>(capacity);
  }

  public void put(Object item) {
    items.add(item);
  }

  /** Takes the oldest item, or null when the queue is empty. */
  public Object get() {
    return items.poll();
  }

  public int size() {
    return items.size();
  }
}
