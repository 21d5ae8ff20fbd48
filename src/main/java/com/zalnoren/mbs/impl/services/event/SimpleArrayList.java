/*
 * A growable list whose used part is data[0 .. size-1], with null slots after it. shared counts
 * the deliveries that are walking the current data array: while it is above zero, add and remove
 * work on a copy, so that those deliveries keep an array that does not change under them. Callers
 * lock it.
 */
package com.zalnoren.mbs.impl.services.event;

final class SimpleArrayList {
  Object[] data;
  int size;
  int shared;

  SimpleArrayList(int capacity) {
    data = new Object[capacity];
  }

  void add(Object item) {
    if (shared > 0 || size == data.length) {
      copy(size == data.length ? size * 2 + 1 : data.length);
    }
    data[size++] = item;
  }

  void remove(Object item) {
    for (int i = 0; i < size; i++) {
      if (item.equals(data[i])) {
        if (shared > 0) {
          copy(data.length);
        }
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        data[--size] = null;
        return;
      }
    }
  }

  private void copy(int length) {
    Object[] copy = new Object[length];
    System.arraycopy(data, 0, copy, 0, size);
    data = copy;
    shared = 0;
  }
}
