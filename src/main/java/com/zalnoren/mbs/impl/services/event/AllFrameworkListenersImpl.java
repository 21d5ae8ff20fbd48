/*
 * Turns framework, bundle and service events into event admin events. Each listener method maps
 * the event type to a suffix and joins it to the matching header with a slash; a started bundle,
 * for example, gives "org/osgi/framework/BundleEvent/STARTED". It then passes that topic and the
 * original event to EventAdminImpl.dispatchEvent. Types it does not know are logged as errors and
 * dropped. getEvent and the add...Props helpers build an Event that holds the original event under
 * EventConstants.EVENT, plus bundle, exception or service properties chosen by the event's class.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.services.eventadmin.EventProperties;
import com.zalnoren.util.osgievents.OSGiBundlePropertiesHelper;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;

/**
 * This class transmits framework events that occur.
 */
public final class AllFrameworkListenersImpl implements BundleListener, FrameworkListener, ServiceListener, SystemListener,
   EventConstants {

  /**
   * Placed between a header and a type suffix to form a topic.
   */
  static final char TOPIC_SEPARATOR = '/';

  /**
   * Each header below is prefixed to the suffix constants that follow it; the suffixes repeat the
   * event type names the switches map from.
   */
  static final String FW_HEADER = "org/osgi/framework/FrameworkEvent";
  static final String FW_STARTLEVEL_CHANGED = "STARTLEVEL_CHANGED";
  static final String FW_STARTED = "STARTED";
  static final String FW_STOPPED = "STOPPED";
  static final String FW_STOPPED_UPDATE = "STOPPED_UPDATE";
  static final String FW_STOPPED_BOOTCLASSPATH_MODIFIED = "STOPPED_BOOTCLASSPATH_MODIFIED";
  static final String FW_WAIT_TIMEDOUT = "WAIT_TIMEDOUT";
  static final String FW_PACKAGES_REFRESHED = "PACKAGES_REFRESHED";
  static final String FW_ERROR = "ERROR";
  static final String FW_INFO = "INFO";
  static final String FW_WARNING = "WARNING";
  static final String FW_RESOURCE_VIOLATION = "RESOURCE_VIOLATION";
  static final String FW_BACKUP_STARTED = "BACKUP_STARTED";
  static final String FW_BACKUP_FINISHED_OK = "BACKUP_FINISHED_OK";
  static final String FW_BACKUP_FINISHED_ERROR = "BACKUP_FINISHED_ERROR";
  static final String FW_RESTORE_STARTED = "RESTORE_STARTED";
  static final String FW_RESTORE_FINISHED_OK = "RESTORE_FINISHED_OK";
  static final String FW_RESTORE_FINISHED_ERROR = "RESTORE_FINISHED_ERROR";

  /**
   * Bundle event suffixes, used by bundleChanged.
   */
  static final String BUN_HEADER = "org/osgi/framework/BundleEvent";
  static final String BUN_INSTALLED = "INSTALLED";
  static final String BUN_STOPPED = "STOPPED";
  static final String BUN_STARTED = "STARTED";
  static final String BUN_UPDATED = "UPDATED";
  static final String BUN_UNINSTALLED = "UNINSTALLED";
  static final String BUN_RESOLVED = "RESOLVED";
  static final String BUN_UNRESOLVED = "UNRESOLVED";

  /**
   * Service event suffixes, used by serviceChanged.
   */
  static final String SRV_HEADER = "org/osgi/framework/ServiceEvent";
  static final String SRV_UNREGISTERING = "UNREGISTERING";
  static final String SRV_MODIFIED = "MODIFIED";
  static final String SRV_REGISTERED = "REGISTERED";

  /**
   * The log for the messages of this object.
   */
  Log log;

  BundleContext bc;
  EventAdminImpl eventAdmin;

  /**
   * Create the framework's intercepting listeners.
   */
  public AllFrameworkListenersImpl(EventAdminImpl eventAdmin, Log log) {
    this.eventAdmin = eventAdmin;
    this.log = log;
    // Copied from Activator.context when constructed, so this object must be built after
    // Activator.start has set the context.
    this.bc = Activator.context;
  }

  /**
   * Adds bundle properties to the specified properties object.
   * @param props that will be changed
   * @param bundle from this bundle the data will be retrieved
   */
  static void addBundleProps(EventProperties props, Bundle bundle) {
    // Delegates to the shared helper, which writes the bundle's properties into props.
    OSGiBundlePropertiesHelper.fillBundleProperties(props, bundle);
  }

  /**
   * Adds event's exception properties to the specified properties object.
   * @param props - that will be changed
   * @param t - contains data for some exceptional situation
   */
  static void addExceptionProps(EventProperties props, Throwable t) {
    // A null throwable adds nothing, so a framework event without an exception carries no
    // exception keys.
    if (t == null) {
      return;
    }
    // Stores the throwable and its class name; the message key is added only when getMessage
    // returns non-null.
    props.put(EventConstants.EXCEPTION, t);
    props.put("exception.class", t.getClass().getName()); //$NON-NLS-1$
    String message = t.getMessage();
    if (message != null) {
      props.put("exception.message", message); //$NON-NLS-1$
    }
  }

  /**
   * Adds event's service properties to the specified properties object.
   * @param props - that will be changed
   * @param ref - contains the data from some service
   */
  static void addServiceProps(EventProperties props, ServiceReference ref) {
    props.put(EventConstants.SERVICE, ref);
    // The service id and object classes are always copied; service.pid is added only when the
    // reference has one.
    props.put(EventConstants.SERVICE_ID, ref.getProperty("service.id")); //$NON-NLS-1$
    Object pid = ref.getProperty("service.pid"); //$NON-NLS-1$
    if (pid != null) {
      props.put(EventConstants.SERVICE_PID, pid);
    }
    props.put(EventConstants.SERVICE_OBJECTCLASS, ref.getProperty("objectClass")); //$NON-NLS-1$
  }

  public void bundleChanged(BundleEvent event) {
    String topicSuffix = null;
    // Seven bundle event types are mapped; any other type reaches the default branch, which logs
    // it with the event's text and dispatches nothing.
    switch (event.getType()) {
      case BundleEvent.INSTALLED: {
        topicSuffix = BUN_INSTALLED;
        break;
      }
      case BundleEvent.STARTED: {
        topicSuffix = BUN_STARTED;
        break;
      }
      case BundleEvent.STOPPED: {
        topicSuffix = BUN_STOPPED;
        break;
      }
      case BundleEvent.UPDATED: {
        topicSuffix = BUN_UPDATED;
        break;
      }
      case BundleEvent.UNINSTALLED: {
        topicSuffix = BUN_UNINSTALLED;
        break;
      }
      case BundleEvent.RESOLVED: {
        topicSuffix = BUN_RESOLVED;
        break;
      }
      case BundleEvent.UNRESOLVED: {
        topicSuffix = BUN_UNRESOLVED;
        break;
      }
      default: {
        log.error(NLS.fmt("[Event Admin] Unknown event type: {0} from event {1}", 
            new Integer(event.getType()), event.toString()), null);
        return;
      }
    }
    // Example: BundleEvent.UPDATED is dispatched on org/osgi/framework/BundleEvent/UPDATED, with
    // the original event passed alongside the topic.
    eventAdmin.dispatchEvent(null, BUN_HEADER + TOPIC_SEPARATOR + topicSuffix,
        false, false, false, event);
    // The debug line is written only when the log reported debug enabled at start.
    if (Activator.DEBUG) {
      log.debug(NLS.fmt("[Event Admin] BundleEvent re-dispatched: {0}", event.toString()), null);
    }
  }

  public void frameworkEvent(FrameworkEvent event) {
    String topicSuffix = null;
    // Maps framework event types. Besides the named constants, it matches several numeric types
    // that have no named constant here and turns each into its own suffix.
    switch (event.getType()) {
      case FrameworkEvent.STARTLEVEL_CHANGED: {
        topicSuffix = FW_STARTLEVEL_CHANGED;
        break;
      }
      case FrameworkEvent.STARTED: {
        topicSuffix = FW_STARTED;
        break;
      }
      case FrameworkEvent.STOPPED: {
        topicSuffix = FW_STOPPED;
        break;
      }
      case FrameworkEvent.STOPPED_UPDATE: {
        topicSuffix = FW_STOPPED_UPDATE;
        break;
      }
      case FrameworkEvent.STOPPED_BOOTCLASSPATH_MODIFIED: {
        topicSuffix = FW_STOPPED_BOOTCLASSPATH_MODIFIED;
        break;
      }
      case FrameworkEvent.WAIT_TIMEDOUT: {
        topicSuffix = FW_WAIT_TIMEDOUT;
        break;
      }
      case FrameworkEvent.PACKAGES_REFRESHED: {
        topicSuffix = FW_PACKAGES_REFRESHED;
        break;
      }
      case FrameworkEvent.ERROR: {
        topicSuffix = FW_ERROR;
        break;
      }
      case FrameworkEvent.INFO: {
        topicSuffix = FW_INFO;
        break;
      }
      case FrameworkEvent.WARNING: {
        topicSuffix = FW_WARNING;
        break;
      }
      case 8388608: {
        topicSuffix = FW_RESOURCE_VIOLATION;
        break;
      }
      // The values 79110001 to 79110006 map in order to backup started, backup finished ok, backup
      // finished with error, restore started, restore finished ok and restore finished with error.
      case 79110001: {
        topicSuffix = FW_BACKUP_STARTED;
        break;
      }
      case 79110002: {
        topicSuffix = FW_BACKUP_FINISHED_OK;
        break;
      }
      case 79110003: {
        topicSuffix = FW_BACKUP_FINISHED_ERROR;
        break;
      }
      case 79110004: {
        topicSuffix = FW_RESTORE_STARTED;
        break;
      }
      case 79110005: {
        topicSuffix = FW_RESTORE_FINISHED_OK;
        break;
      }
      case 79110006: {
        topicSuffix = FW_RESTORE_FINISHED_ERROR;
        break;
      }
      // An unmapped framework type is logged with its number and the event's text, and is not
      // dispatched.
      default: {
        log.error(NLS.fmt("[Event Admin] Unknown event type: {0} from event {1}",
            new Integer(event.getType()), event.toString()), null);
        return;
      }
    }
    eventAdmin.dispatchEvent(null, FW_HEADER + TOPIC_SEPARATOR + topicSuffix,
        false, false, false, event);
    if (Activator.DEBUG) {
      log.debug(NLS.fmt("[Event Admin] FrameworkEvent re-dispatched: {0}", event.toString()), null);
    }
  }

  /**
   * Always reports false.
   */
  public boolean timeoutOccured() {
    return false;
  }

  public void serviceChanged(ServiceEvent event) {
    String topicSuffix = null;
    // Only REGISTERED, MODIFIED and UNREGISTERING are mapped; any other service event type is
    // logged and dropped.
    switch (event.getType()) {
      case ServiceEvent.REGISTERED: {
        topicSuffix = SRV_REGISTERED;
        break;
      }
      case ServiceEvent.MODIFIED: {
        topicSuffix = SRV_MODIFIED;
        break;
      }
      case ServiceEvent.UNREGISTERING: {
        topicSuffix = SRV_UNREGISTERING;
        break;
      }
      default: {
        log.error(NLS.fmt("[Event Admin] Unknown event type: {0} from event {1}",
            new Integer(event.getType()), event.toString()), null);
        return;
      }
    }
    // Example: a service registration is dispatched on org/osgi/framework/ServiceEvent/REGISTERED.
    eventAdmin.dispatchEvent(null, SRV_HEADER + TOPIC_SEPARATOR + topicSuffix,
        false, false, false, event);
    if (Activator.DEBUG) {
      log.debug(NLS.fmt("[Event Admin] ServiceEvent re-dispatched: {0}", event.toString()), null);
    }
  }

  /**
   * Creates an Event for the intercepted framework event and adds all necessary properties
   * to it.
   * @param topic for the intercepted event
   * @param osgiEvent - the intercepted event
   */
  static Event getEvent(String topic, Object osgiEvent) {
    // The original event goes in first under EventConstants.EVENT, before the type-specific
    // entries.
    EventProperties props = new EventProperties(5);
    props.put(EventConstants.EVENT, osgiEvent);
    synchronized (props) {
      // Bundle events add the bundle's properties. Framework events add the bundle's properties
      // plus any exception properties. Anything else is cast to ServiceEvent, so osgiEvent must be
      // one of these three event classes.
      if (osgiEvent instanceof BundleEvent) {
        BundleEvent be = (BundleEvent) osgiEvent;
        addBundleProps(props, be.getBundle());
      } else if (osgiEvent instanceof FrameworkEvent) {
        FrameworkEvent fe = (FrameworkEvent) osgiEvent;
        addBundleProps(props, fe.getBundle());
        addExceptionProps(props, fe.getThrowable());
      } else {
        addServiceProps(props, ((ServiceEvent) osgiEvent).getServiceReference());
      }
    }
    // The Event is built from the filled properties under the given topic.
    return new Event(topic, props);
  }

}
