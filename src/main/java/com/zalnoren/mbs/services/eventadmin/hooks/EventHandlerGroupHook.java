/*
 * A service that puts event handlers into groups; the handlers of one group share one delivery
 * queue at the group's priority. The Event Admin uses the first hook registered.
 */
package com.zalnoren.mbs.services.eventadmin.hooks;

import org.osgi.framework.ServiceReference;

public interface EventHandlerGroupHook {
  /** The group of the handler, or null when it belongs to none. */
  String getHandlerGroup(ServiceReference<?> handler);

  /** The priority of the group's queue; zero or less keeps the default priority. */
  int getGroupPriority(String group);
}
