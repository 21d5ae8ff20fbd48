package com.zalnoren.mbs.test;

import com.zalnoren.mbs.services.eventadmin.EventTrackerHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.junit.After;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Runs the built bundle, with the stubs bundle of the maker's framework, in an embedded Felix. The
 * test code shares the Event Admin API with the bundle through the system bundle, as the host
 * would, and registers its handlers, hooks and tracker handlers as services.
 */
public abstract class FelixTestBase {
  protected Framework framework;
  protected BundleContext context;
  protected Bundle eventAdminBundle;
  protected EventAdmin eventAdmin;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream stdout;

  /** Starts the framework with the given properties, as pairs of name and value. */
  protected void start(String... properties) throws Exception {
    Map<String, String> config = new HashMap<>();
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
    config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4.1,"
        + "com.zalnoren.mbs.services.eventadmin;version=1.0.0,"
        + "com.zalnoren.mbs.services.eventadmin.access;version=1.0.0,"
        + "com.zalnoren.mbs.services.eventadmin.hooks;version=1.0.0");
    for (int i = 0; i < properties.length; i += 2) {
      config.put(properties[i], properties[i + 1]);
    }
    stdout = System.out;
    System.setOut(new PrintStream(out, true));
    framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
    framework.start();
    context = framework.getBundleContext();
    context.installBundle(new File(System.getProperty("stubs.jar")).toURI().toString()).start();
    eventAdminBundle = context.installBundle(new File(System.getProperty("bundle.jar")).toURI().toString());
    eventAdminBundle.start();
    eventAdmin = context.getService(context.getServiceReference(EventAdmin.class));
  }

  @After
  public void stopFramework() throws Exception {
    if (framework != null) {
      framework.stop();
      framework.waitForStop(10000);
    }
    if (stdout != null) {
      System.setOut(stdout);
    }
  }

  /** What the bundle has logged so far. */
  protected String log() {
    return out.toString();
  }

  /** Registers a handler for the topics, with further service properties as pairs. */
  protected ServiceRegistration<EventHandler> register(EventHandler handler, Object topics, Object... properties) {
    Hashtable<String, Object> props = new Hashtable<>();
    props.put(EventConstants.EVENT_TOPIC, topics);
    for (int i = 0; i < properties.length; i += 2) {
      props.put((String) properties[i], properties[i + 1]);
    }
    return context.registerService(EventHandler.class, handler, props);
  }

  /** An EventTracker of the bundle, loaded the way the bundles that import its package get it. */
  protected Object tracker(Class<?>[] types, Object... args) throws Exception {
    return eventAdminBundle.loadClass("com.zalnoren.mbs.services.event.tracker.EventTracker")
        .getConstructor(types).newInstance(args);
  }

  protected static void call(Object target, String method) throws Exception {
    target.getClass().getMethod(method).invoke(target);
  }

  /** Registers an EventTrackerHandler of the type, which sends one initial event of the topic. */
  protected void registerTrackerHandler(String type, String topic) {
    Hashtable<String, Object> props = new Hashtable<>();
    props.put("mbs.event.trackerType", type);
    context.registerService(EventTrackerHandler.class,
        (filter, handler) -> handler.handleEvent(event(topic, "filter", filter)), props);
  }

  protected static Event event(String topic, Object... properties) {
    Map<String, Object> props = new HashMap<>();
    for (int i = 0; i < properties.length; i += 2) {
      props.put((String) properties[i], properties[i + 1]);
    }
    return new Event(topic, props);
  }

  /** Records the events it receives and the threads they arrive on. */
  protected static class Recorder implements EventHandler {
    final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    final List<String> threads = Collections.synchronizedList(new ArrayList<String>());

    public void handleEvent(Event event) {
      threads.add(Thread.currentThread().getName());
      events.add(event);
    }

    List<String> topics() {
      List<String> topics = new ArrayList<>();
      synchronized (events) {
        for (Event event : events) {
          topics.add(event.getTopic());
        }
      }
      return topics;
    }

    /** Waits up to ten seconds for count events. */
    Recorder await(int count) throws InterruptedException {
      for (int i = 0; i < 1000 && events.size() < count; i++) {
        Thread.sleep(10);
      }
      return this;
    }

    /** Waits up to ten seconds for an event of the topic. */
    Recorder await(String topic) throws InterruptedException {
      for (int i = 0; i < 1000 && !topics().contains(topic); i++) {
        Thread.sleep(10);
      }
      return this;
    }
  }
}
