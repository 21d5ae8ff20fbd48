/*
 * Gives the Event Admin the private side of an event.
 */
package com.zalnoren.mbs.services.eventadmin.access;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;

import org.osgi.service.event.Event;

public final class EventAccess {
  private EventAccess() {
  }

  /** The event itself when it has a private side, otherwise null. */
  public static EventPrivate getEventPrivate(Event event) {
    return event instanceof EventPrivate ? (EventPrivate) event : null;
  }
}
