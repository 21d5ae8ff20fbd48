/*
 * Starts the event admin bundle. It reads the watchdog, blacklist and debug settings from bundle
 * properties into static fields that the package's other classes read, and looks up the resource
 * manager and framework access services. Only when a security manager is present does it track an
 * ACC admin service. It then tracks the first EventHandlerGroupHook, creates EventAdminImpl and
 * registers it under the EventAdmin interface name. stop closes the trackers, stops the
 * implementation and closes the log. Service class names are resolved through classForName and
 * cached in static Class fields on first use.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.access.FrameworkAccess;
import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerGroupHook;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AllPermission;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Activator of "Event Admin" bundle. It is used mainly to start the EventAdmin service
 */
public class Activator implements BundleActivator, ServiceTrackerCustomizer {
  /**
   * Set on start and read across the package, so a class that copies it, such as the framework
   * listener, must be created after start has run this line.
   */
  public static BundleContext context;

  /**
   * Debug field.
   */
  static boolean DEBUG = false;

  /**
   * Log service which will log debug information and errors.
   */
  static Log log;

  /**
   * If this boolean is set to true, a watchdog checks whether a delivery thread hangs inside an
   * EventHandler longer than the timeout. In that case a warning is logged and a new thread
   * continues the delivery of the events from the same queue.
   */
  static boolean useWatchdog = false;

  /**
   * If this boolean is set to true, the watchdog for synchronous event delivery is enabled.
   */
  static boolean useWatchdogSynch = false;

  /**
   * Determines how long delivery thread may block inside an EventHandler.
   */
  static int timeout;

  /**
   * Determines whether EventHandlers that hung will be blacklisted.
   */
  static boolean blacklist = false;
  /**
   * Snapshot taken in start; code that tests it does not see a security manager installed later.
   */
  static SecurityManager sm = null;

  static ServiceTracker accTracker;
  static ACCAdmin accAdmin;
  EventAdminImpl eventAdmin;
  static ServiceTracker ehgHookTracker;
  static EventHandlerGroupHook eventHandlerGroupHook;
  static ResourceManager resman;
  static AllPermission allperm;
  ServiceReference resmanRef;
  static Bundle eventAdminBundle;
  static FrameworkAccess fwaccess;
  static long debugTime;

  /**
   * Extra delay in milliseconds added to the watchdog timeout when scheduling the watchdog timer.
   */
  static final int COMFORT_DELAY_PERIOD = 200;

  /**
   * Method that is called on start of the bundle. context - bundle context for the "Event Admin"
   * bundle
   */
  public void start(BundleContext context) throws Exception {
    Activator.context = context;

    log = new Log(context);
    DEBUG = log.getDebug();
    // Defaults to -1 when the property is absent.
    debugTime = PropertyUtils.getLong(context, "mbs.events.debugTime", -1);

    // Both watchdogs are on unless the property is exactly "false"; an absent property yields
    // null, which still enables them.
    useWatchdog = !"false".equals(PropertyUtils.getProperty(context, "mbs.events.watchdog", null));
    useWatchdogSynch = !"false".equals(PropertyUtils.getProperty(context, "mbs.events.synch.watchdog", null));

    if (useWatchdog) {
      // The timeout (default 30000 ms) and the blacklist flag are read only with the watchdog on;
      // otherwise both keep their prior static values.
      timeout = PropertyUtils.getInteger(context, "mbs.events.watchdog.timeout", 30000);
      blacklist = PropertyUtils.getBoolean(context, "mbs.events.blacklist");
    }
    
    // The conditional resolves the class once and caches it. getServiceReference returns null when
    // no resource manager is registered, which leaves resman and eventAdminBundle unset.
    resmanRef = context.getServiceReference((resourceManagerClass == null
        ? resourceManagerClass = classForName("com.zalnoren.mbs.framework.resman.ResourceManager")
            : resourceManagerClass).getName());

    if (resmanRef != null) {
      resman = (ResourceManager) context.getService(resmanRef);
      if (resman != null) {
        // The bundle is recorded only when a resource manager service object was actually
        // obtained.
        eventAdminBundle = context.getBundle();
      }
    }

    sm = System.getSecurityManager();
    // The ACC admin tracker is opened only under a security manager, with this activator as
    // customizer, so addingService stores the service in accAdmin.
    if (sm != null) {
      allperm = new AllPermission();
      accTracker = new ServiceTracker(context, (accAdminClass == null
          ? accAdminClass = classForName("com.zalnoren.util.acc.ACCAdmin") : accAdminClass).getName(), this);
      accTracker.open();
    }

    // The hook tracker uses EHGHookTrackerCustomizer, which keeps only the first hook it is
    // offered.
    ehgHookTracker = new ServiceTracker(context, (ehgHookClass == null 
        ? ehgHookClass = classForName("com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerGroupHook")
            : ehgHookClass).getName(), new EHGHookTrackerCustomizer());
    ehgHookTracker.open();

    ServiceReference fwaccessRef = context.getServiceReference((frameworkAccessClass == null 
        ? frameworkAccessClass = classForName("com.zalnoren.mbs.framework.access.FrameworkAccess")
            : frameworkAccessClass).getName());
    // FrameworkAccess is optional; fwaccess stays unset when no such service is registered.
    if (fwaccessRef != null) {
      fwaccess = (FrameworkAccess) context.getService(fwaccessRef);
    }

    /*
     * EventAdmin implementation class
     */
    eventAdmin = new EventAdminImpl();
   
    /* 
     * registering Event Admin service for dispatching events
     */
    context.registerService((eventAdminClass == null 
        ? eventAdminClass = classForName("org.osgi.service.event.EventAdmin") : eventAdminClass).getName(), 
            eventAdmin, null);
    
  }
  

  /**
   * This method is called on stop of the bundle. context - bundle context for the "Event Admin"
   * bundle
   */
  public void stop(BundleContext context) throws Exception {
    // The ACC tracker is null when no security manager was present at start.
    if (accTracker != null) {
      accTracker.close();
    }
    if (ehgHookTracker != null) {
      ehgHookTracker.close();
      // The hook and its tracker are cleared so that a later start begins with no hook.
      eventHandlerGroupHook = null;
      ehgHookTracker = null;
    }
    if (eventAdmin != null) {
      eventAdmin.stop();
    }
    // The log is closed last and then nulled, so any code that logs through Activator.log after
    // stop must check it for null, as ASynchQueue.timer does.
    log.close();
    log = null;
  }

  public Object addingService(ServiceReference reference) {
    // Each added ACC admin replaces the stored one; the returned object is what the tracker keeps
    // for that reference.
    Activator.accAdmin = (ACCAdmin) context.getService(reference);
    return accAdmin;
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  public void removedService(ServiceReference reference, Object service) {
  }
  
  /**
   * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no try
   * block.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  // -- Inner classes -----
  class EHGHookTrackerCustomizer implements ServiceTrackerCustomizer {

    public Object addingService(ServiceReference reference) {
      // Only the first hook is used. Returning null for any later hook tells ServiceTracker not to
      // track it, after a warning names both services.
      if (eventHandlerGroupHook == null) {
        eventHandlerGroupHook = (EventHandlerGroupHook) context.getService(reference);
        return eventHandlerGroupHook;
      } else {
        log.warning(NLS.fmt("[Event Admin] Ignoring the EventHandlerGroupHook {0}, since the EventHandlerGroupHook {1} was registered first ", reference, eventHandlerGroupHook), null);
      }
      return null;
    }

    public void modifiedService(ServiceReference reference, Object service) {
      // nothing to do on change
    }

    public void removedService(ServiceReference reference, Object service) {
      // Only removal of the active hook matters. Its service is released and grouping stays off
      // until another hook is added.
      if (service == eventHandlerGroupHook) {
        log.warning(NLS.fmt("[Event Admin] Unregistering the EventHandlerGroupHook {0}. No EventHandler grouping until a new EventHandlerGroupHook is registered.", eventHandlerGroupHook), null);
        context.ungetService(reference);
        eventHandlerGroupHook = null;
      }
    }

  }
  
  /**
   * Lazily filled caches for the Class objects that start looks up by name.
   */
  static Class resourceManagerClass;
  static Class accAdminClass;
  static Class ehgHookClass;
  static Class frameworkAccessClass;
  static Class eventAdminClass;
}
