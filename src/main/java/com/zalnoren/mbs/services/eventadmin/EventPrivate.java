/*
 * The private side of an event: the Event Admin calls prepare once, before the event first reaches
 * a handler.
 */
package com.zalnoren.mbs.services.eventadmin;

public interface EventPrivate {
  void prepare();
}
