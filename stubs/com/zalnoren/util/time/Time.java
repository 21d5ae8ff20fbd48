/*
 * Replacement of the maker's utility class: a monotonic clock in milliseconds.
 */
package com.zalnoren.util.time;

public final class Time {
  private Time() {
  }

  public static long getTick() {
    return System.nanoTime() / 1000000L;
  }
}
