/*
 * Replacement of the maker's Timer service: calls a listener back once, on the timer's own daemon
 * thread, when the delay has passed.
 */
package com.zalnoren.util.timer;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Timer extends ScheduledThreadPoolExecutor {
  public Timer() {
    super(1, r -> {
      Thread thread = new Thread(r, "Timer");
      thread.setDaemon(true);
      return thread;
    });
  }

  /**
   * Calls listener.timer(event) after delay milliseconds. The priority and type of the notification
   * are not used by this replacement: every notification is a single one.
   */
  public void addNotifyListener(TimerListener listener, int priority, int type, long delay, int event) {
    schedule(() -> listener.timer(event), delay, TimeUnit.MILLISECONDS);
  }
}
