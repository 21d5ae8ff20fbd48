/*
 * Sits between the event admin and the application handler, holding incoming events in a list
 * until initialEventsSent is called and forwarding them afterwards. One lock covers buffering,
 * flushing and forwarding, so an event arriving during the flush waits and is delivered after all
 * buffered ones, in arrival order.
 */
package com.zalnoren.mbs.services.event.tracker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * ReceiveHandler handles the received events. It buffers the events until
 * the initial events are sent and then passes them to the application handler.
 * Afterwards events are passed to the application handler directly.
 */
class ReceiveHandler implements EventHandler {

    /**
     * Buffers events until the initial events are sent.
     */
    private LinkedList events = new LinkedList();

    /**
     * By now the initial events are sent and the next events should be
     * redirected to the application handler.
     */
    private boolean isInitialSent;

    /**
     * The application event handler.
     */
    private EventHandler appHandler;

    /**
     * The object for synchronization.
     */
    private Object lock = new Object();

    /**
     * Constructs ReceiveHandler.
     * 
     * @param appHandler the handler that receives the events.
     * @param redirect whether events are passed to the application handler
     *        directly instead of being buffered.
     */
    ReceiveHandler(EventHandler appHandler, boolean redirect) {
        this.appHandler = appHandler;
        // True means no buffering at all: EventTracker passes true when it has no type, and then
        // it never calls initialEventsSent.
        this.isInitialSent = redirect;
    }

    /**
     * Notifies that the initial events have been sent. Passes the buffered
     * events to the application handler and drops the buffer.
     */
    void initialEventsSent() {
        synchronized (lock) {
            for (Iterator it = events.iterator(); it.hasNext();) {
                try {
                    // Exceptions from the application are swallowed so one failing event does not
                    // stop delivery of the rest.
                    this.appHandler.handleEvent((Event)it.next());
                } catch (Exception exc) {
                    // app problem!
                }
            }

            // Dropping the list marks the switch to direct delivery; handleEvent no longer reads
            // it because isInitialSent is now true.
            events = null;
            isInitialSent = true;
        }
    }

    /**
     * Buffers the event or passes it to the application handler.
     * 
     * @param event the received event.
     */
    public void handleEvent(Event event) {
        synchronized (lock) {
            // Calls into the application are made while holding the lock, so delivery is
            // serialized across threads.
            if (!isInitialSent){
                events.add(event);
            } else {
                try {
                    appHandler.handleEvent(event);
                } catch (Exception exc) {
                    // app problem!
                }
            }
        }
    }

    /**
     * Getter to the buffered event list.
     * 
     * @return the buffered event list, or <code>null</code> once the
     *         initial events have been sent.
     */
    List getEvents() {
        return events;
    }

}
