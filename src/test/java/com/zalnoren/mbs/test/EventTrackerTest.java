/*
 * Checks the bundle's EventTracker, created by reflection through the bundle's class loader, with
 * a Recorder as the application handler. Without a tracker type, one event matching both topic and
 * filter reaches the handler. With a type, matching events are held until open, and the
 * EventTrackerHandler of that type sends its initial event first.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.service.event.EventHandler;

public class EventTrackerTest extends FelixTestBase {

  @Test
  public void trackerWithoutTypeHandsEventsStraightToItsHandler() throws Exception {
    start();
    Recorder app = new Recorder();
    Object tracker = tracker(new Class<?>[] {String.class, String.class, EventHandler.class}, "t/a", "(k=1)", app);

    eventAdmin.sendEvent(event("t/a", "k", 1));
    eventAdmin.sendEvent(event("t/a", "k", 2));
    call(tracker, "open");
    call(tracker, "close");
    eventAdmin.sendEvent(event("t/a", "k", 1));

    assertEquals(1, app.events.size());
  }

  @Test
  public void trackerWithTypeBuffersUntilOpenAndSendsInitialEventsFirst() throws Exception {
    start();
    // Only the handler whose type equals the tracker's status type is asked, so t/other never
    // appears.
    registerTrackerHandler("status", "t/initial");
    registerTrackerHandler("other", "t/other");
    Recorder app = new Recorder();
    Object tracker = tracker(new Class<?>[] {String.class, String.class, String.class, String.class, EventHandler.class},
        "t/*", "(k=*)", "status", "(x=1)", app);

    eventAdmin.sendEvent(event("t/b", "k", 1));
    assertTrue(app.events.isEmpty());
    call(tracker, "open");
    eventAdmin.sendEvent(event("t/c", "k", 1));
    call(tracker, "close");
    eventAdmin.sendEvent(event("t/d", "k", 1));

    assertEquals(Arrays.asList("t/initial", "t/b", "t/c"), app.topics());
    // The fourth constructor argument reaches sendInitialEvents as its filter, which the handler
    // stores in the filter property.
    assertEquals("(x=1)", app.events.get(0).getProperty("filter"));
  }
}
