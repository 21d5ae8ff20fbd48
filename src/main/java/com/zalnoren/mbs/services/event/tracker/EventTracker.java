/*
 * Subscribes an application EventHandler to one topic and filter by registering a ReceiveHandler
 * as an EventHandler service as soon as the tracker is constructed. With no type, received events
 * go straight to the application handler and open does nothing. With a type, the ReceiveHandler
 * buffers events from construction until open. Open asks the EventTrackerHandler services whose
 * tracker type property matches to send their initial events directly to the application handler,
 * then flushes the buffer, so initial events come before the buffered ones. When a security
 * manager is installed, each BundleContext call goes through EventTrackerDispatcher via
 * SecurityUtil instead of being made directly.
 */
package com.zalnoren.mbs.services.event.tracker;

import com.zalnoren.mbs.impl.services.event.Activator;
import com.zalnoren.mbs.services.eventadmin.EventTrackerHandler;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.util.Hashtable;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * EventTracker registers an event handler for a topic and filter and passes
 * the received events to an application handler.
 * <p>When a type is given, events received before the tracker is opened are
 * cached. On {@link #open()} the matching EventTrackerHandler services are
 * asked to send their initial events to the application handler, after which
 * the cached events are delivered and further events are passed directly.
 */
public class EventTracker {
    /**
     * Service property that EventTrackerHandler services carry; open looks for handlers whose
     * value of this property equals the tracker type.
     */
    public static final String TRACKER_TYPE_PROP = "mbs.event.trackerType";

    private String topic;
    private String filter;
    private String type;

    private String initialSendFilter;
    private EventHandler appHandler;
    private ReceiveHandler receiver;
    private ServiceRegistration serviceRegistration;
    /**
     * LDAP filter built from type in the constructor and read by open; it stays null when there is
     * no type.
     */
    private String typeFilter;
    /**
     * Set by the first open that has a type, so later calls return early.
     */
    private boolean opened = false;
    private BundleContext context;
    private Log log;
    /**
     * Created only when a security manager is installed; a non-null dispatcher is the flag that
     * routes registration and lookups through securityUtil.
     */
    private EventTrackerDispatcher dispatcher;
    private SecurityUtil securityUtil;

    /**
     * Filled lazily by classForName on first use and then shared by every tracker.
     */
    static Class eventHandlerClass;
    static Class eventTrackerHandlerClass;

    /**
     * Constructs an EventTracker using the event admin bundle context.
     * 
     * @param topic event topic to be tracked.
     * @param filter event filter for the registered handler.
     * @param appHandler the handler that receives the events.
     */
    public EventTracker(String topic,  String filter, EventHandler appHandler) {
        // No type, so events are delivered directly and open has no effect.
        this(Activator.context, topic, filter, null, null,  appHandler);
    }

    /**
     * Constructs an EventTracker using the event admin bundle context.
     * 
     * @param topic event topic to be tracked.
     * @param filter event filter for the registered handler.
     * @param type the tracker type. <code>null</code> disables initial events.
     * @param initialSendFilter filter passed to the EventTrackerHandler
     *        services when initial events are sent.
     * @param appHandler the handler that receives the events.
     */
    public EventTracker(String topic, String filter, String type,
                        String initialSendFilter, EventHandler appHandler) {
        this(Activator.context, topic, filter, type, initialSendFilter, appHandler);
    }

    /**
     * Constructs an EventTracker.
     * 
     * @param context the context in which it is created.
     * @param topic event topic to be tracked.
     * @param filter event filter for the registered handler.
     * @param appHandler the handler that receives the events.
     */
    public EventTracker(BundleContext context, String topic,
                        String filter, EventHandler appHandler) {
        this(context, topic, filter, null, null, appHandler);
    }

    /**
     * Constructs an EventTracker.
     * 
     * @param context the context in which it is created.
     * @param topic event topic to be tracked.
     * @param filter event filter for the registered handler.
     * @param type the tracker type. <code>null</code> disables initial events.
     * @param initialSendFilter filter passed to the EventTrackerHandler
     *        services when initial events are sent.
     * @param appHandler the handler that receives the events.
     */
    public EventTracker(BundleContext context, String topic,
                        String filter, String type,
                        String initialSendFilter, EventHandler appHandler) {
        this.context = context;
        // All constructors end here, so a null context, including a null Activator.context, fails
        // before anything is registered.
        if (context == null) {
            throw new NullPointerException("Null bundle context provider or illegal state of event admin bundle!");
        }

        this.topic = topic;
        this.filter = filter;
        this.type = type;

        this.initialSendFilter = initialSendFilter;
        this.appHandler = appHandler;

        log = new Log(context);

        // For type status this builds (mbs.event.trackerType=status); the type is inserted exactly
        // as given.
        if (type != null) {
            typeFilter = new StringBuffer().append("(").append(TRACKER_TYPE_PROP)
                                           .append("=").append(type)
                                           .append(')').toString();
        }

        if (System.getSecurityManager() != null) {
            dispatcher = new EventTrackerDispatcher();
            securityUtil = new SecurityUtil();
        }

        //With a type, events are buffered until the initial events are sent.
        receiver = new ReceiveHandler(appHandler, type == null);
        // Hashtable rejects null values, so a null topic or filter makes these puts throw
        // NullPointerException.
        Hashtable props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, topic);
        props.put(EventConstants.EVENT_FILTER, filter);

        // If privileged registration fails, the error is logged and serviceRegistration stays
        // null, so no events are received and close has nothing to unregister.
        if (dispatcher != null) {
            try {
                serviceRegistration = (ServiceRegistration)securityUtil.
                        doPrivileged(dispatcher, EventTrackerDispatcher.REG_HANDLER,
                                     context, receiver, props);
            } catch (Exception exc) {
                log.error(NLS.fmt("Error registering event handler with props {0}!", props), exc);
            }
        } else {
            // Registering here rather than in open means events can arrive before open; with a
            // type they wait in the ReceiveHandler buffer.
            serviceRegistration = context.registerService((eventHandlerClass != null
                    ? eventHandlerClass
                    : (eventHandlerClass = classForName("org.osgi.service.event.EventHandler"))).getName(), receiver, props);
        }
    }

    /**
     * Getter to the events subscribing subject.
     *
     * @return the events subscribing subject.
     */
    public String getTopic() {
        return topic;
    }

    /**
     * Getter to the events filtering specifier parameter.
     *
     * @return the events filtering specifier parameter.
     */
    public String getFilter() {
        return filter;
    }

    /**
     * Getter to the tracker type.
     *
     * @return the tracker type.
     */
    public String getType() {
        return type;
    }

    /**
     * Getter to the events cached before the initial events are sent.
     *
     * @return a List of cached events, or <code>null</code> once the
     *         initial events have been sent.
     */
    public List getCachedEvents() {
        // With no type this stays an empty list that is never filled, because events go directly
        // to the application handler.
        return receiver.getEvents();
    }

    /**
     * Opens the EventTracker. If a type is set, the matching
     * EventTrackerHandler services send their initial events to the
     * application handler, then the cached events are delivered.
     */
    public synchronized void open() {
        // Without a type there are no initial events and the receiver already forwards directly;
        // the synchronized method and the opened flag keep repeated or concurrent calls from
        // sending initial events twice.
        if (opened || type == null) {
            return;
        }

        ServiceReference[] refs = null;
        // A lookup failure is logged and leaves refs null, and open still goes on to flush the
        // buffer so cached events are not held forever.
        try {
            if (dispatcher != null) {
                refs = (ServiceReference[])securityUtil.doPrivileged(dispatcher,
                            EventTrackerDispatcher.GET_ETHANDLER_REFS, context, typeFilter);
            } else {
                refs = context.getServiceReferences((eventTrackerHandlerClass != null
                        ? eventTrackerHandlerClass
                        : (eventTrackerHandlerClass = classForName("com.zalnoren.mbs.services.eventadmin.EventTrackerHandler"))).getName(), typeFilter);
            }
        } catch (Exception exc) {
            log.error("Error getting event tracker handler(s)!", exc);
        }

        // getServiceReferences returns null rather than an empty array when no service matches.
        if (refs != null) {
            for (int i = 0; i < refs.length; i++) {
                if (refs[i] == null) {
                    continue;
                }

                EventTrackerHandler eventTrackerHandler = null;
                if (dispatcher != null) {
                    try {
                        eventTrackerHandler = (EventTrackerHandler)securityUtil.
                                doPrivileged(dispatcher, EventTrackerDispatcher.GET_ETHANDLER_SERVICE,
                                             context, refs[i]);
                    } catch (Exception exc) {
                        log.error("Error getting event tracker handler(s)!", exc);
                    }
                } else {
                    eventTrackerHandler = (EventTrackerHandler)context.
                                                        getService(refs[i]);
                }

                // getService returns null if the service went away after lookup; only a service
                // actually obtained is released with ungetService.
                if (eventTrackerHandler != null) {
                    // Initial events go to the application handler directly, not through the
                    // receiver, so they are not buffered and arrive before any cached event.
                    eventTrackerHandler.sendInitialEvents(initialSendFilter, appHandler);
                    context.ungetService(refs[i]);
                }
            }
        }

        // Must follow the loop: flushing earlier would let cached events overtake the initial
        // ones.
        receiver.initialEventsSent();
        opened = true;
    }

    /**
     * Closes this EventTracker by unregistering its event handler.
     */
    public void close() {
        try {
            if (serviceRegistration != null) {
                serviceRegistration.unregister();
            }
        } catch (IllegalStateException ignore) {
            // already unregistered
        }
    }

    /**
     * Turns a missing class into NoClassDefFoundError, an Error, so callers need no checked
     * exception handling.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
