/*
 * Checks the watchdog that limits how long a handler may run, with a 300 ms timeout, for posted
 * and sent events, with and without blacklisting. The shared hanging recorder blocks on its first
 * event until the release latch counts down. The After method also counts it down, so a blocked
 * delivery thread can end when a test fails. A second handler on the same topics shows that
 * delivery continues past the hanging one.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.osgi.service.event.Event;

public class WatchdogTest extends FelixTestBase {
  final CountDownLatch release = new CountDownLatch(1);

  /** Hangs on its first event until the test releases it. */
  final Recorder hanging = new Recorder() {
    public void handleEvent(Event event) {
      super.handleEvent(event);
      // Only the first event blocks, and it is recorded before the wait, so topics() reports it
      // even while the thread is stuck.
      if (events.size() == 1) {
        try {
          release.await();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  };

  @After
  public void release() {
    release.countDown();
  }

  @Test
  public void hangedAsynchHandlerIsSkippedAndBlacklisted() throws Exception {
    start("mbs.events.watchdog.timeout", "300", "mbs.events.blacklist", "true");
    Recorder other = new Recorder();
    register(hanging, "w/*");
    register(other, "w/*");

    eventAdmin.postEvent(event("w/1"));
    eventAdmin.postEvent(event("w/2"));

    assertEquals(Arrays.asList("w/1", "w/2"), other.await(2).topics());
    assertTrue(log(), log().contains("Hanged ASynch EventHandler"));
    assertTrue(log(), log().contains("Blacklisting Hanged ASynch EventHandler"));
    release.countDown();
    eventAdmin.postEvent(event("w/3"));
    other.await(3);
    // After the release, w/3 goes only to other, since the blacklisted handler still holds just
    // w/1.
    assertEquals(Arrays.asList("w/1"), hanging.topics());
  }

  @Test
  public void hangedSynchHandlerIsBlacklistedAndTheNextOneStillGetsTheEvent() throws Exception {
    start("mbs.events.watchdog.timeout", "300", "mbs.events.blacklist", "true");
    Recorder other = new Recorder();
    register(hanging, "s/*");
    register(other, "s/*");

    eventAdmin.sendEvent(event("s/1"));
    eventAdmin.sendEvent(event("s/2"));

    assertEquals(Arrays.asList("s/1", "s/2"), other.topics());
    assertTrue(log(), log().contains("Blacklisting Hanged Synch EventHandler"));
    // With blacklisting on, the hanging handler gets only s/1, while other receives both sends.
    assertEquals(Arrays.asList("s/1"), hanging.topics());
  }

  @Test
  public void hangedSynchHandlerIsSkippedUntilItReturns() throws Exception {
    start("mbs.events.watchdog.timeout", "300");
    Recorder other = new Recorder();
    register(hanging, "s");
    register(other, "s");

    eventAdmin.sendEvent(event("s"));

    assertEquals(1, other.events.size());
    assertTrue(log(), log().contains("Hanged Synch EventHandler"));
    release.countDown();
    hanging.await(1);
    Thread.sleep(500); // for the released thread to leave the handler
    eventAdmin.sendEvent(event("s"));
    // Without blacklisting, the handler gets events again once it has returned, so both recorders
    // now hold two.
    assertEquals(2, hanging.events.size());
    assertEquals(2, other.events.size());
  }

  @Test
  public void aQueueThatDeliversSeveralEventsKeepsOneWatchdogNotification() throws Exception {
    start();
    Recorder handler = new Recorder();
    register(handler, "n");

    for (int i = 0; i < 3; i++) {
      eventAdmin.postEvent(event("n"));
    }

    handler.await(3);
    Object timer = context.getService(context.getAllServiceReferences("com.zalnoren.util.timer.Timer", null)[0]);
    // Three posts on one queue leave a single task in the timer's queue: one watchdog notification
    // covers the queue rather than one per event.
    assertEquals(1, ((ThreadPoolExecutor) timer).getQueue().size());
  }
}
