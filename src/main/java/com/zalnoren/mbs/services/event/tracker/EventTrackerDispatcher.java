/*
 * Performs the three BundleContext operations EventTracker needs when a security manager is
 * installed, selected by an integer operation code.
 */
package com.zalnoren.mbs.services.event.tracker;

import com.zalnoren.util.security.PrivilegedDispatcher;

import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * Performs the BundleContext calls of the EventTracker in a privileged block.
 */
class EventTrackerDispatcher implements PrivilegedDispatcher {

    /**
     * The operation codes that dispatchPrivileged selects on.
     */
    static final int REG_HANDLER           = 0;
    static final int GET_ETHANDLER_REFS    = 1;
    static final int GET_ETHANDLER_SERVICE = 2;

    /**
     * Kept apart from EventTracker's copies and filled lazily on first use.
     */
    static Class eventHandlerClass;
    static Class eventTrackerHandlerClass;

    /**
     * Registers the event handler, gets the EventTrackerHandler references
     * or gets an EventTrackerHandler service, depending on the type.
     */
    public Object dispatchPrivileged(int type, Object context, Object value, Object props, Object filterStr) throws Exception {
        // context is always the BundleContext; value is the receiver to register, the type filter
        // string, or the ServiceReference to resolve, depending on the code, and props is read
        // only by registration.
        switch (type) {
            case REG_HANDLER:
                return ((BundleContext)context).registerService((eventHandlerClass != null ? eventHandlerClass : (eventHandlerClass = classForName("org.osgi.service.event.EventHandler"))).getName(), value, (Hashtable)props);
            case GET_ETHANDLER_REFS:
                return ((BundleContext)context).getServiceReferences((eventTrackerHandlerClass != null ? eventTrackerHandlerClass : (eventTrackerHandlerClass = classForName("com.zalnoren.mbs.services.eventadmin.EventTrackerHandler"))).getName(), (String)value);
            case GET_ETHANDLER_SERVICE:
                return ((BundleContext)context).getService((ServiceReference)value);
        }
        // Any other code yields null.
        return null;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }


}
