/*
 * A service that sends the initial events of its tracker type (its mbs.event.trackerType property)
 * to the handler of an EventTracker that is being opened.
 */
package com.zalnoren.mbs.services.eventadmin;

import org.osgi.service.event.EventHandler;

public interface EventTrackerHandler {
  void sendInitialEvents(String filter, EventHandler handler);
}
