/*
 * Checks how posted events are spread over dispatcher queues by reading the name of the thread
 * each Recorder ran on. A handler with neither a priority nor a group runs on the default priority
 * queue. One with mbs.events.handlerPriority runs on the queue of that priority, and one that the
 * first registered EventHandlerGroupHook puts in a group runs on that group's queue.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerGroupHook;

import java.util.Arrays;

import org.junit.Test;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

public class QueuesTest extends FelixTestBase {

  /** Groups handlers by their "group" property, at the given priority. */
  static EventHandlerGroupHook hook(int priority) {
    return new EventHandlerGroupHook() {
      public String getHandlerGroup(ServiceReference<?> handler) {
        // Returns null for handlers without a group property, which keeps them out of every group.
        return (String) handler.getProperty("group");
      }

      public int getGroupPriority(String group) {
        return priority;
      }
    };
  }

  @Test
  public void priorityAndGroupHandlersGetTheirOwnQueues() throws Exception {
    start();
    context.registerService(EventHandlerGroupHook.class, hook(10), null);
    Recorder plain = new Recorder(), prio = new Recorder(), grouped = new Recorder();
    register(plain, "q");
    register(prio, "q", "mbs.events.handlerPriority", 10);
    ServiceRegistration<EventHandler> group = register(grouped, "q", "group", "g1");

    eventAdmin.postEvent(event("q"));

    assertEquals("EventAdmin Asynch Priority Dispatcher 49", plain.await(1).threads.get(0));
    assertEquals("EventAdmin Asynch Priority Dispatcher 10", prio.await(1).threads.get(0));
    assertEquals("EventAdmin Asynch Group Dispatcher g1", grouped.await(1).threads.get(0));

    // The group's handler leaving stops its group queue, and no other.
    group.unregister();
    eventAdmin.postEvent(event("q"));
    assertEquals(2, plain.await(2).events.size());
    assertEquals(2, prio.await(2).events.size());
  }

  @Test
  public void secondHookIsIgnoredAndTheRemovalOfTheFirstEndsGrouping() throws Exception {
    start();
    ServiceRegistration<EventHandlerGroupHook> first = context.registerService(EventHandlerGroupHook.class, hook(70), null);
    // Only the first hook is used; registering this second one just logs that it is ignored.
    context.registerService(EventHandlerGroupHook.class, hook(20), null);
    assertTrue(log(), log().contains("Ignoring the EventHandlerGroupHook"));
    Recorder before = new Recorder();
    register(before, "h", "group", "g");
    // The second hook is still registered, yet the handler registered after this gets no group and
    // runs on the default queue.
    first.unregister();
    assertTrue(log(), log().contains("Unregistering the EventHandlerGroupHook"));
    Recorder after = new Recorder();
    register(after, "h", "group", "g");

    eventAdmin.postEvent(event("h"));

    // The handler registered while the hook was active keeps its group queue after the hook is
    // gone.
    assertEquals(Arrays.asList("EventAdmin Asynch Group Dispatcher g"), before.await(1).threads);
    assertEquals(Arrays.asList("EventAdmin Asynch Priority Dispatcher 49"), after.await(1).threads);
  }
}
