/*
 * Tracks EventHandler services and keeps a HandlerWrapper for each one. Wrappers are indexed in
 * three places: the all list for '*' handlers, the topics map for exact topics, and the topicsW
 * map for wildcard prefixes. The ServiceTracker callbacks create, replace and retire wrappers; the
 * indexes and wrapper fields change under this tracker's monitor, and queue handler counts change
 * under EventAdminImpl.tracker. The object stored for each service is the wrapper returned by
 * addingService, and later copies are reached through its modified field.
 */
package com.zalnoren.mbs.impl.services.event;

import java.util.HashMap;
import java.util.Iterator;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * HandlersTracker tracks the services implementing <code>org.osgi.service.event.EventHandler</code>.
 * <p/> For each tracked service it keeps a <code>HandlerWrapper</code> with its filter, topics,
 * priority and group, and indexes the wrappers by topic so that the Event Admin service can quickly
 * find the handlers for an event.
 */
public final class HandlersTracker extends ServiceTracker {
	/**
	 * Wrappers of the handlers registered for all topics.
	 */
	SimpleArrayList all = new SimpleArrayList(10);
	
	/**
	 * Maps each exact topic name to the list of wrappers of the handlers registered for it.
	 */
	HashMap topics = new HashMap(11);
	
	/**
	 * Maps each wildcard topic name, without the <i>/*</i> wildcard, to the list of wrappers of the
	 * handlers registered for it.
	 */
	HashMap topicsW = new HashMap(11);
	
	/**
	 * The Event Admin service whose queues are updated when handlers are tracked and untracked.
	 */
	EventAdminImpl eadmin;
	
	/**
	 * Loaded on the first construction and reused by later ones.
	 */
	static Class eventHandlerClass=null;
	/**
	 * Constructs a HandlersTracker object for the specified bundle context and event admin. All
	 * <code>EventHandler</code> services are tracked.
	 *
	 * @param bc     The bundle context for the tracking operations.
	 * @param eadmin The Event Admin service.
	 * @see HandlerWrapper
	 */
	public HandlersTracker(BundleContext bc,EventAdminImpl eadmin) {
		// Services are matched by the interface name. loadClass turns a missing class into
		// NoClassDefFoundError.
		super(bc, (eventHandlerClass!=null ?
				 eventHandlerClass:
				 (eventHandlerClass=HandlersTracker.loadClass("org.osgi.service.event.EventHandler"))
				).getName(), null);
		this.eadmin = eadmin;
	}
	
	/**
	 * Creates a wrapper for the added event handler service and tracks it if it is initialized
	 * successfully.
	 *
	 * @param handlerRef The reference of the added service.
	 * @return the handler wrapper.
	 * @see HandlerWrapper#init(EventAdminImpl)
	 */
	public Object addingService(ServiceReference handlerRef) {
		// The wrapper is returned even when init fails, so the ServiceTracker still follows the
		// service and a later property change can start indexing it.
		HandlerWrapper wrapper = new HandlerWrapper(handlerRef, super.context);
		synchronized (this) {
			if (wrapper.init(eadmin)) track(wrapper);
		}
		return wrapper;
	}
	
	/**
	 * This method is invoked from the OSGi framework when it modifies the properties of the
	 * <code>ServiceReference</code> corresponding to the single event handler service for tracking.
	 */
	public void modifiedService(ServiceReference handlerRef, Object service) {
		HandlerWrapper wrapper = (HandlerWrapper) service;
		boolean unget = false;
		synchronized (this) {
			// The stored object is the first wrapper, and modified leads to its newest copy.
			if (wrapper.modified != null) {
				wrapper = wrapper.modified;
			}
			// With modified true, the old copy is removed from the all list and from every topic
			// list, and the handler's hang counter is left unchanged.
			if (wrapper.tracked) untrack(wrapper, true);
			// The new copy reuses the handler object. If its properties no longer name a topic, it
			// is not indexed and its service object is released after the lock.
			wrapper = new HandlerWrapper(wrapper);
			if (wrapper.init(eadmin)) track(wrapper);
			else if (wrapper.handler != null) {
				wrapper.handler = null;
				unget = true;
			}
		}
		// ungetService runs outside the monitor, so the framework call does not hold the tracker
		// lock.
		if (unget) super.context.ungetService(handlerRef);
	}
	
	/**
	 * This method is invoked from the OSGi framework when service reference is to be untracked.
	 */
	public void removedService(ServiceReference handlerRef, Object w) {
		HandlerWrapper wrapper = (HandlerWrapper) w;
		boolean unget = false;
		synchronized (this) {
			if (wrapper.modified != null) {
				wrapper = wrapper.modified;
			}
			if (wrapper.tracked) untrack(wrapper, false);
			unget = (wrapper.handler!=null);
			wrapper.filter = null;
			wrapper.handler = null;
			// With active false, getHandler and deliverEvent skip this wrapper from now on, even
			// when a delivery still holds it in a handler list.
			wrapper.active = false;
		}
		if (unget) super.context.ungetService(handlerRef);
	}
	
	/**
	 * Marks the wrapper as tracked and adds it to the <code>all</code> list or to the lists of its
	 * topics.
	 */
	void track(HandlerWrapper wrapper) {
		wrapper.tracked = true;
		// A '*' handler goes only into all. Any other handler is added to one list per exact topic
		// and one list per wildcard prefix.
		if (wrapper.all) all.add(wrapper);
		else {
			for (int i = 0; i < wrapper.topics.size; i++) {
				track(wrapper, (String) wrapper.topics.data[i], topics);
			}
			for (int i = 0; i < wrapper.topicsW.size; i++) {
				track(wrapper, (String) wrapper.topicsW.data[i], topicsW);
			}
		}
	}
	
	/**
	 * Adds the wrapper to the list of the topic in the given map, creating the list if needed.
	 *
	 * @param wrapper Current handler wrapper.
	 * @param topic   The topic for current wrapper.
	 * @param topics  The corresponding topics hash map.
	 * @see HandlerWrapper
	 */
	void track(HandlerWrapper wrapper, String topic, HashMap topics) {
		SimpleArrayList topicsList = (SimpleArrayList) topics.get(topic);
		// For example, the first handler for 'a/b' creates the list for that key, and later
		// handlers append to it.
		if (topicsList == null)
			topics.put(topic, topicsList = new SimpleArrayList(5));
		topicsList.add(wrapper);
	}
	
	/**
	 * Stops tracking the wrapper.
	 * <p/>
	 * If <i>modified</i> is true the wrapper is removed from the <i>all</i> list and from every
	 * topic list. Otherwise it is removed from the <i>all</i> list or from the lists of its own
	 * topics, and its handler's hang counter is decreased.
	 * <p/>
	 * Then the handler counter of its queue is decreased: the default queue if the priority is 0,
	 * the group queue if the wrapper has a group, otherwise the priority queue. A priority
	 * or group queue without handlers is removed and, if active, stopped.
	 *
	 * @param wrapper  Current handler wrapper.
	 * @param modified True if the wrapper is untracked because the service properties were modified.
	 * @see HandlerWrapper
	 */
	void untrack(HandlerWrapper wrapper, boolean modified) {
		wrapper.tracked = false;
		if (modified) {
			all.remove(wrapper);
			Iterator hs = topics.values().iterator();
			while (hs.hasNext())
				((SimpleArrayList) hs.next()).remove(wrapper);
			hs = topicsW.values().iterator();
			while (hs.hasNext())
				((SimpleArrayList) hs.next()).remove(wrapper);
		} else {
			if (wrapper.all) {
				all.remove(wrapper);
			} else {
				if (wrapper.topics!=null)
					for (int i = 0; i < wrapper.topics.size; i++) {
						untrack(wrapper, (String) wrapper.topics.data[i], topics);
					}
				if (wrapper.topicsW!=null)
					for (int i = 0; i < wrapper.topicsW.size; i++) {
						untrack(wrapper, (String) wrapper.topicsW.data[i], topicsW);
					}
			}
			Object eh = wrapper.handler;
			// The hang counter drops by one only when the handler object was obtained.
			if (eh != null) HandlerWrapper.removeHanged(eh);
		}
		synchronized (EventAdminImpl.tracker) {
			// The priority shows which counter init increased: 0 means the default queue.
			if (wrapper.priority == 0) {
				eadmin.queue.handlersCount--;
			} else if (wrapper.group == null) {
				ASynchQueue prio_queue = (ASynchQueue) eadmin.prio_queues
				.get(wrapper.priority);
				if (prio_queue != null) {
					prio_queue.handlersCount--;
					// When the last handler of a priority leaves, the queue is dropped. If it is
					// running, it is stopped by clearing run and waking its thread under the
					// queue's own monitor.
					if (prio_queue.handlersCount == 0) {
						eadmin.prio_queues.remove(wrapper.priority);
						if (prio_queue.active) {
							synchronized (prio_queue) {
								prio_queue.run = false;
								prio_queue.notifyAll();
							}
						}
					}
				}
			}
			// A group handler was counted in its group queue, which is decreased and stopped the
			// same way.
			if (wrapper.group != null) {
				ASynchQueue group_queue = (ASynchQueue) eadmin.group_queues
				.get(wrapper.group);
				if (group_queue != null) {
					group_queue.handlersCount--;
					if (group_queue.handlersCount == 0) {
						eadmin.group_queues.remove(wrapper.group);
						if (group_queue.active) {
							synchronized (group_queue) {
								group_queue.run = false;
								group_queue.notifyAll();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the wrapper from the list of the topic; the entry is removed if it holds one wrapper.
	 */
	void untrack(HandlerWrapper wrapper, String topic, HashMap topics) {
		SimpleArrayList topicsList = (SimpleArrayList) topics.get(topic);
		// A list holding one wrapper is removed from the map as a whole, so no empty lists remain.
		if (topicsList.size == 1)
			topics.remove(topic);
		else
			topicsList.remove(wrapper);
	}
	/**
	 * Internal method used for loading classes. Used for resolving corresponding
	 * <code>Class</code> objects by specified name.
	 *
	 * @param className - name of the class to load.
	 * @return corresponding to className argument <code>Class</code> object.
	 * @throws NoClassDefFoundError - in case the class is not found.
	 */
	static Class loadClass(String className) {
		try {
			// Class.forName resolves the name through the loader of this class.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
