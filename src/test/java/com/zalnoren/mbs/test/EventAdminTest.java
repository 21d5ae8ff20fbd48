/*
 * Checks the Event Admin bundle end to end through its EventAdmin service, inside the framework
 * that FelixTestBase starts. The areas covered are starting and stopping, synchronous and posted
 * delivery, topic and filter matching, preparing events that have a private side, framework events
 * republished as events, and the logging of slow deliveries. Each test calls start, optionally
 * with configuration pairs, then registers Recorder handlers or lambdas and sends or posts events
 * built by event. sendEvent results are checked as soon as it returns. Posted events go through
 * Recorder.await, which polls for up to ten seconds and returns without failing, so a missing
 * event shows up as a failed assertion after the wait.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class EventAdminTest extends FelixTestBase {

  @Test
  public void startsRegistersAndStopsCleanly() throws Exception {
    start();
    assertEquals(Bundle.ACTIVE, eventAdminBundle.getState());
    // Stopping the bundle must unregister EventAdmin, so the lookup that follows returns null
    // while the framework itself keeps running.
    eventAdminBundle.stop();
    assertNull(context.getServiceReference(EventAdmin.class));
    // A second start begins afresh and delivers again.
    eventAdminBundle.start();
    Recorder recorder = new Recorder();
    register(recorder, "a/b");
    // The service is looked up again because the eventAdmin field still holds the object from the
    // first start; sendEvent is synchronous, so the count can be checked with no wait.
    context.getService(context.getServiceReference(EventAdmin.class)).sendEvent(event("a/b"));
    assertEquals(1, recorder.events.size());
  }

  @Test
  public void sendEventDeliversToMatchingHandlersBeforeReturning() throws Exception {
    start();
    Recorder exact = new Recorder(), any = new Recorder(), prefix = new Recorder(), filtered = new Recorder(),
        passing = new Recorder(), other = new Recorder();
    // This handler throws on the same exact topic; exact still receiving the event shows that the
    // exception is logged and not passed to the sender.
    register(event -> {
      throw new IllegalStateException("handler fails");
    }, "a/b/c");
    register(exact, "a/b/c");
    // The * topic also matches events the framework itself produces, so this recorder is only
    // checked for containing the topic, not for an exact list.
    register(any, "*");
    register(prefix, new String[] {"x/y", "a/b/*"});
    // With level 3, the (level>=5) filter rejects the event while (level<5) on the next handler
    // accepts it.
    register(filtered, "a/*", EventConstants.EVENT_FILTER, "(level>=5)");
    register(passing, Arrays.asList("a/*"), EventConstants.EVENT_FILTER, "(level<5)");
    // An exact topic matches only itself, so a/b/c/d receives nothing from an event on a/b/c.
    register(other, "a/b/c/d");

    eventAdmin.sendEvent(event("a/b/c", "level", 3));

    for (Recorder r : Arrays.asList(exact, prefix, passing)) {
      assertEquals(Collections.singletonList("a/b/c"), r.topics());
    }
    assertTrue(any.topics().contains("a/b/c"));
    assertTrue(filtered.events.isEmpty());
    assertTrue(other.events.isEmpty());
    // log() is the captured System.out; it doubles as the assertion message so that a failure
    // shows what was printed.
    assertTrue(log(), log().contains("Error delivering event"));
  }

  @Test
  public void eventIsPreparedOnceBeforeItsFirstDelivery() throws Exception {
    start();
    // The local class is both an Event and an EventPrivate, which is the case where EventAccess
    // gives the Event Admin a private side to prepare.
    class Prepared extends Event implements EventPrivate {
      int prepared;

      Prepared() {
        super("r/s", Collections.<String, Object>emptyMap());
      }

      public void prepare() {
        prepared++;
      }
    }
    Prepared prepared = new Prepared();
    List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
    register(event -> seen.add(((Prepared) event).prepared), "r/s");
    register(event -> seen.add(((Prepared) event).prepared), "r/*");

    eventAdmin.sendEvent(prepared);

    // Both handlers recorded a count of 1: prepare ran before the first delivery and not again for
    // the second handler.
    assertEquals(Arrays.asList(1, 1), seen);
  }

  @Test
  public void watchdogsAreOffWhenTheirPropertiesSayFalse() throws Exception {
    start("mbs.events.watchdog", "false", "mbs.events.synch.watchdog", "false");
    Recorder recorder = new Recorder();
    register(recorder, "o");
    eventAdmin.sendEvent(event("o"));
    eventAdmin.postEvent(event("o"));
    // The first recorded thread comes from sendEvent and is the test thread; await(2) also waits
    // for the posted event before the count is checked.
    assertEquals(Thread.currentThread().getName(), recorder.await(2).threads.get(0));
    assertEquals(2, recorder.events.size());
  }

  @Test
  public void wildcardPrefixesOfKnownTopicRootsMatchSegmentBySegment() throws Exception {
    start();
    Recorder mbs = new Recorder(), near = new Recorder(), fw = new Recorder(), org = new Recorder();
    // The filter keeps out the framework's own events.
    register(mbs, "com/zalnoren/*", EventConstants.EVENT_FILTER, "(t=1)");
    // This prefix differs from the one above only by one letter in its second segment; the
    // assertions below show that prefixes match whole segments, so each recorder gets only its own
    // topic.
    register(near, "com/zalnore/*", EventConstants.EVENT_FILTER, "(t=1)");
    register(fw, "org/osgi/framework/*", EventConstants.EVENT_FILTER, "(t=1)");
    register(org, "org/*", EventConstants.EVENT_FILTER, "(t=1)");

    for (String topic : Arrays.asList("com/zalnore/x", "com/zalnoren/mbs/services/x", "org/osgi/frameworks/x",
        "org/osgi/framework/ServiceEvent/x")) {
      eventAdmin.sendEvent(event(topic, "t", 1));
    }

    assertEquals(Arrays.asList("com/zalnore/x"), near.topics());
    assertEquals(Arrays.asList("com/zalnoren/mbs/services/x"), mbs.topics());
    assertEquals(Arrays.asList("org/osgi/framework/ServiceEvent/x"), fw.topics());
    assertEquals(Arrays.asList("org/osgi/frameworks/x", "org/osgi/framework/ServiceEvent/x"), org.topics());
  }

  @Test
  public void postEventReturnsAtOnceAndDeliversInOrder() throws Exception {
    start();
    CountDownLatch release = new CountDownLatch(1);
    Recorder recorder = new Recorder() {
      public void handleEvent(Event event) {
        try {
          release.await();
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
        super.handleEvent(event);
      }
    };
    register(recorder, "p/*");
    for (int i = 0; i < 50; i++) {
      eventAdmin.postEvent(event("p/" + i));
    }
    // All 50 posts returned while the handler is blocked on the latch before recording, so the
    // recorder being empty shows that postEvent does not wait for delivery.
    assertTrue(recorder.events.isEmpty());
    // A handler registered after the events were posted gets none of them.
    Recorder late = new Recorder();
    register(late, "p/*");
    release.countDown();
    eventAdmin.postEvent(event("p/50"));
    assertEquals(Arrays.asList("p/50"), late.await(1).topics());
    // The first recorder gets all 51 events, p/0 to p/50, and the loop checks that they arrive in
    // posting order.
    List<String> topics = recorder.await(51).topics();
    assertEquals(51, topics.size());
    for (int i = 0; i < 51; i++) {
      assertEquals("p/" + i, topics.get(i));
    }
  }

  @Test
  public void modifiedHandlerFollowsItsNewTopicsAndUnregisteredGetsNone() throws Exception {
    start();
    Recorder recorder = new Recorder();
    // Topics of no known type name no topic; the handler is followed until they do.
    ServiceRegistration<EventHandler> registration = register(recorder, 42);
    // Sent while the topic property is the integer 42, this event is not delivered, as the final
    // list confirms.
    eventAdmin.sendEvent(event("m/old"));
    Hashtable<String, Object> props = new Hashtable<>();
    props.put(EventConstants.EVENT_TOPIC, "m/old");
    registration.setProperties(props);
    eventAdmin.sendEvent(event("m/old"));
    props.put(EventConstants.EVENT_TOPIC, "m/new");
    registration.setProperties(props);

    eventAdmin.sendEvent(event("m/old"));
    eventAdmin.sendEvent(event("m/new"));
    registration.unregister();
    eventAdmin.sendEvent(event("m/new"));

    // Only the send on m/old after the first change and the send on m/new after the second are
    // recorded; the integer topic, the old topic after the change and the send after unregister
    // give nothing.
    assertEquals(Arrays.asList("m/old", "m/new"), recorder.topics());
  }

  @Test
  public void frameworkBundleAndServiceEventsArePostedWithTheirProperties() throws Exception {
    start();
    Recorder recorder = new Recorder();
    register(recorder, "org/osgi/framework/*");

    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", "test.posted");
    manifest.getMainAttributes().putValue("Bundle-Version", "2.1.0");
    // A jar holding only a manifest is enough for the framework to install, start and stop a
    // bundle, which produces INSTALLED, STARTED and STOPPED events.
    new JarOutputStream(jar, manifest).close();
    Bundle bundle = context.installBundle("test.posted", new ByteArrayInputStream(jar.toByteArray()));
    bundle.start();
    bundle.stop();
    ServiceRegistration<Runnable> service = context.registerService(Runnable.class, () -> { }, null);
    // Refreshing ends in PACKAGES_REFRESHED, which the test waits for before it checks the other
    // posted events.
    framework.adapt(FrameworkWiring.class).refreshBundles(null);

    List<String> topics = recorder.await("org/osgi/framework/FrameworkEvent/PACKAGES_REFRESHED").topics();
    assertTrue(topics.toString(), topics.containsAll(Arrays.asList("org/osgi/framework/BundleEvent/INSTALLED",
        "org/osgi/framework/BundleEvent/STARTED", "org/osgi/framework/BundleEvent/STOPPED",
        "org/osgi/framework/ServiceEvent/REGISTERED", "org/osgi/framework/FrameworkEvent/PACKAGES_REFRESHED")));
    // events and topics() are parallel lists, so an index found in topics picks the matching
    // Event.
    Event installed = recorder.events.get(topics.indexOf("org/osgi/framework/BundleEvent/INSTALLED"));
    assertEquals("test.posted", installed.getProperty(EventConstants.BUNDLE_SYMBOLICNAME));
    assertEquals(bundle.getBundleId(), installed.getProperty(EventConstants.BUNDLE_ID));
    assertEquals(bundle.getVersion(), installed.getProperty(EventConstants.BUNDLE_VERSION));
    assertEquals(bundle, installed.getProperty(EventConstants.BUNDLE));
    assertNotNull(installed.getProperty(EventConstants.EVENT));
    // lastIndexOf takes the latest REGISTERED event, which the assertions expect to be the
    // Runnable registered above.
    Event registered = recorder.events.get(topics.lastIndexOf("org/osgi/framework/ServiceEvent/REGISTERED"));
    assertEquals(service.getReference(), registered.getProperty(EventConstants.SERVICE));
    assertEquals(service.getReference().getProperty("service.id"), registered.getProperty(EventConstants.SERVICE_ID));
    assertEquals(Arrays.asList(Runnable.class.getName()),
        Arrays.asList((String[]) registered.getProperty(EventConstants.SERVICE_OBJECTCLASS)));
  }

  @Test
  public void slowDeliveriesAreLoggedWithDebugTime() throws Exception {
    // debugTime is 100 ms: the handler below that sleeps 200 ms must be logged, while the empty
    // one must not.
    start("mbs.debug", "true", "mbs.events.debugTime", "100");
    register(event -> sleep(200), "slow");
    register(event -> { }, "fast");
    eventAdmin.sendEvent(event("fast"));
    assertFalse(log(), log().contains("Time to deliver"));
    eventAdmin.sendEvent(event("slow"));
    assertTrue(log(), log().contains("Time to deliver org.osgi.service.event.Event [topic=slow]"));
  }

  /**
   * Wraps the interruption in an unchecked exception so that EventHandler lambdas, whose
   * handleEvent declares no checked exceptions, can call this helper.
   */
  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new IllegalStateException(e);
    }
  }
}
