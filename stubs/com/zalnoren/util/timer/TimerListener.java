/*
 * Replacement of the maker's utility interface: called back by the Timer service.
 */
package com.zalnoren.util.timer;

public interface TimerListener {
  void timer(int event);
}
