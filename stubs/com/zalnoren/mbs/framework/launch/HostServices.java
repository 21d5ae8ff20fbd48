/*
 * Stand-in for the maker's framework (not a copy of it): the activator of the stubs bundle, which
 * registers the Timer and ThreadPoolManager services that the framework provides to its bundles.
 */
package com.zalnoren.mbs.framework.launch;

import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class HostServices implements BundleActivator {
  private final Timer timer = new Timer();
  private final ThreadPoolManager threadPool = new ThreadPoolManager();

  public void start(BundleContext context) {
    context.registerService(Timer.class.getName(), timer, null);
    context.registerService(ThreadPoolManager.class.getName(), threadPool, null);
  }

  public void stop(BundleContext context) {
    timer.shutdownNow();
    threadPool.shutdownNow();
  }
}
