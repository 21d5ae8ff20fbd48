/*
 * Carries one delivery job from a lock() caller to run(). The caller fills the fields inside
 * lock(). run() copies them out, clears them and releases the lock before doing the work, so the
 * next caller can fill the action while the delivery is still going on. The work is either
 * starting an asynchronous queue or a synchronous delivery, done directly or through a watchdog
 * SynchNotifier.
 */
package com.zalnoren.mbs.impl.services.event;

import java.security.PrivilegedAction;

import org.osgi.service.event.Event;

/**
 * DeliveryAction is a <code>PrivilegedAction</code> that either starts an asynchronous queue or
 * delivers an event synchronously to a list of handlers.
 * <p/>
 * The data for the next run is set by one of the <code>lock()</code> methods; only one caller at a
 * time may hold it until <code>run()</code> takes the data.
 */
class DeliveryAction implements PrivilegedAction {
	/**
	 * Event for delivering.
	 */
	Event event;
	
	/**
	 * Handlers to deliver the event to.
	 */
	SimpleArrayList handlers;
	
	Object[] data;
	
	HandlersTracker tracker;
	
	/**
	 * Permission the handlers must have to receive the event.
	 */
	Object perm;
	
	/**
	 * Asynchronous queue to start.
	 */
	ASynchQueue queue;
	
	/**
	 * True while the data set by <code>lock()</code> has not been taken by <code>run()</code>.
	 */
	boolean locked = false;
	
	/**
	 * Number of threads waiting in <code>lock()</code>.
	 */
	int waiting = 0;
	
	/**
	 * Instance of the Event Admin service.
	 */
	EventAdminImpl eadmin;
	
	/**
	 * Constructs a DeliveryAction object.
	 *
	 * @param eadmin Instance of the Event Admin service.
	 */
	DeliveryAction(EventAdminImpl eadmin) {
		this.eadmin = eadmin;
	}
	
	/**
	 * Waits until the action is not locked, then locks it and sets the event, the handlers and the
	 * permission for synchronous delivery.
	 *
	 * @param event    The event to deliver.
	 * @param handlers The handlers to deliver the event to.
	 * @param perm     The permission the handlers must have.
	 */
	synchronized void lock(Event event, SimpleArrayList handlers, Object perm) {
		// This is a loop rather than an if because notifyAll wakes every waiter and only one of
		// them finds locked false. An interrupted wait is ignored and retried.
		while (locked) {
			try {
				waiting++;
				wait();
			} catch (Exception exc) {
			}
			waiting--;
		}
		locked = true;
		this.event = event;
		this.handlers = handlers;
		this.perm = perm;
	}
	
	/**
	 * Waits until the action is not locked, then locks it and sets the asynchronous queue to start.
	 */
	synchronized void lock(ASynchQueue queue) {
		// Same hand-off as the other lock method, but only the queue is set.
		while (locked) {
			try {
				waiting++;
				wait();
			} catch (Exception exc) {
			}
			waiting--;
		}
		locked = true;
		this.queue = queue;
	}
	
	/**
	 * Takes the data set by <code>lock()</code>, unlocks the action and wakes the waiting threads.
	 * Then starts the queue if one was set, otherwise delivers the event to the handlers.
	 *
	 * @return always null.
	 */
	public Object run() {
		// The fields are copied before being cleared under the monitor, because once locked is
		// false they belong to the next lock() caller.
		ASynchQueue queue = this.queue;
		final Event event = this.event;
		final SimpleArrayList handlers = this.handlers;
		final Object perm = this.perm;
		synchronized (this) {
			locked = false;
			this.event = null;
			this.handlers = null;
			this.perm = null;
			this.queue = null;
			// Waiters are woken only when some thread is counted as waiting.
			if (waiting > 0) notifyAll();
		}
		// A set queue takes precedence. A lock for a queue leaves event null, and a lock for an
		// event leaves queue null, because run clears both fields.
		if (queue != null)
			eadmin.startAsynchQueue(queue, false);
		else{
			// here we have event and handlers which for delivery
			if(Activator.useWatchdogSynch){
				// The constructor itself blocks until the delivery finishes or a handler overruns
				// the timeout.
				new SynchNotifier(handlers, event, perm,0,0);
			}else{
				EventAdminImpl.deliverEvents(handlers, event, perm);
			}
		}
		return null;
	}
}
