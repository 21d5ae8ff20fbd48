/*
 * Replacement of the maker's ThreadPoolManager service: runs each task on a pooled thread, under
 * the task's name and thread priority while it runs.
 */
package com.zalnoren.util.threadpool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager extends ThreadPoolExecutor {
  public ThreadPoolManager() {
    super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
  }

  public void execute(Runnable task, String name) {
    execute(task, Thread.NORM_PRIORITY, name);
  }

  public void execute(Runnable task, int priority, String name) {
    execute(() -> {
      Thread thread = Thread.currentThread();
      String poolName = thread.getName();
      thread.setName(name);
      thread.setPriority(priority);
      try {
        task.run();
      } finally {
        thread.setName(poolName);
        thread.setPriority(Thread.NORM_PRIORITY);
      }
    });
  }
}
