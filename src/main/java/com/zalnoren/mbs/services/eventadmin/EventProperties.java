/*
 * The properties of an event, handed to new Event(topic, props). It is a Map only, and no
 * Dictionary, so that it picks one Event constructor.
 */
package com.zalnoren.mbs.services.eventadmin;

import java.util.HashMap;

public class EventProperties extends HashMap<String, Object> {
  private static final long serialVersionUID = 1L;

  public EventProperties(int initialCapacity) {
    super(initialCapacity);
  }
}
