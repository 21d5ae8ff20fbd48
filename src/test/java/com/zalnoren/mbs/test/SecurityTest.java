/*
 * Runs the bundle under a Java security manager and checks TopicPermission on publishing and the
 * EventTracker path. The Before method installs a policy granting every permission. The After
 * method stops the framework before it removes the manager and restores the previous policy. runAs
 * limits one call to a single permission, so only the code inside the action is restricted.
 */
package com.zalnoren.mbs.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Permission;
import java.security.Permissions;
import java.security.Policy;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;

/** Runs the bundle under a security manager whose policy grants everything to the code on the class path. */
public class SecurityTest extends FelixTestBase {
  private Policy policy;

  @Before
  public void installSecurityManager() {
    policy = Policy.getPolicy();
    Policy.setPolicy(new Policy() {
      public boolean implies(ProtectionDomain domain, Permission permission) {
        return true;
      }
    });
    System.setSecurityManager(new SecurityManager());
  }

  @After
  public void removeSecurityManager() throws Exception {
    // The framework is stopped here, while the grant-all policy is still in place, because JUnit
    // runs the base class's After method only after this one.
    stopFramework();
    System.setSecurityManager(null);
    Policy.setPolicy(policy);
  }

  /** Runs the action as code that holds only the given permission. */
  static void runAs(Permission permission, Runnable action) {
    Permissions permissions = new Permissions();
    permissions.add(permission);
    // A single domain with a null code source that holds only the given permission; doPrivileged
    // with this context limits the checks made inside the action to it.
    AccessControlContext context = new AccessControlContext(new ProtectionDomain[] {new ProtectionDomain(null, permissions)});
    AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
      action.run();
      return null;
    }, context);
  }

  @Test
  public void publishIsCheckedAndDeliveryRunsThroughThePrivilegedPaths() throws Exception {
    start();
    Recorder recorder = new Recorder();
    register(recorder, "sec/*");

    runAs(new TopicPermission("sec/*", TopicPermission.PUBLISH), () -> eventAdmin.sendEvent(event("sec/a")));
    runAs(new TopicPermission("sec/b", TopicPermission.PUBLISH), () -> eventAdmin.postEvent(event("sec/b")));
    try {
      // sec/b does not imply sec/c, so sendEvent throws SecurityException to the caller and sec/c
      // is never recorded.
      runAs(new TopicPermission("sec/b", TopicPermission.PUBLISH), () -> eventAdmin.sendEvent(event("sec/c")));
      fail("published without the permission");
    } catch (SecurityException expected) {
    }

    assertEquals(Arrays.asList("sec/a", "sec/b"), recorder.await(2).topics());
  }

  @Test
  public void trackerRegistersAndOpensThroughSecurityUtil() throws Exception {
    start();
    registerTrackerHandler("status", "sec/initial");
    Recorder app = new Recorder();
    Object tracker = tracker(new Class<?>[] {String.class, String.class, String.class, String.class, EventHandler.class},
        "sec/t", "(k=*)", "status", null, app);

    eventAdmin.sendEvent(event("sec/t", "k", 1));
    call(tracker, "open");

    assertEquals(Arrays.asList("sec/initial", "sec/t"), app.topics());
  }
}
