/*
 * An event that only handlers holding its permission receive.
 */
package com.zalnoren.mbs.services.eventadmin;

import java.security.Permission;
import java.util.Map;

import org.osgi.service.event.Event;

public class SecurityEvent extends Event {
  /**
   * The permission is set once by the constructor, stored as given, and returned unchanged by
   * getPermission; the topic and properties go to the Event constructor.
   */
  private final Permission permission;

  public SecurityEvent(String topic, Map<String, ?> properties, Permission permission) {
    super(topic, properties);
    this.permission = permission;
  }

  public Permission getPermission() {
    return permission;
  }
}
