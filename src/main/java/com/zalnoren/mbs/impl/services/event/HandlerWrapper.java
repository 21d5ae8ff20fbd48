/*
 * Wraps one event handler service reference for the Event Admin. init reads the handler's topics,
 * filter, security rights, priority and group from the service properties, and counts the handler
 * in the matching delivery queue of EventAdminImpl. deliverEvent filters and permission-checks
 * each event, then hands it to the handler object, which is fetched lazily from the framework. The
 * active, handler and filter fields are shared with HandlersTracker and are read or changed under
 * the tracker's monitor, while queue counters change under EventAdminImpl.tracker. When service
 * properties change, a new wrapper is built from the old one and linked through parent and
 * modified, and a static table counts, per handler object, deliveries that overran the timeout.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.services.eventadmin.EventPrivate;
import com.zalnoren.mbs.services.eventadmin.SecurityEvent;
import com.zalnoren.mbs.services.eventadmin.access.EventAccess;
import com.zalnoren.mbs.services.eventadmin.hooks.EventHandlerGroupHook;
import com.zalnoren.util.acc.ACCAdmin;
import com.zalnoren.util.hash.HashObjIntNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.security.AccessControlContext;
import java.security.Permission;
import java.util.Collection;
import java.util.Iterator;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * HandlerWrapper is a wrapper for a single event handler service. It keeps the handler's topics,
 * filter, priority, group and security settings and delivers events to the handler.
 * <p/>
 * It also keeps the common counters of hanged event handlers, which are updated from
 * <code>SynchNotifier</code> and <code>ASynchQueue</code> and protected via synchronization.
 */
public final class HandlerWrapper {
	/**
	 * Real service reference.
	 */
	ServiceReference handlerRef;
	
	/**
	 * BundleContext for retrieving service.
	 */
	BundleContext bc;
	
	/**
	 * Exact topic names the handler is registered for.
	 */
	SimpleArrayList topics = null;
	
	/**
	 * Topic names registered with the <i>/*</i> wildcard, stored without the wildcard.
	 */
	SimpleArrayList topicsW = null;
	
	/**
	 * True if the handler is registered for all topics (<i>*</i>).
	 */
	boolean all;
	
	/**
	 * The delivery priority of the handler. Handlers without priority keep the value 0 and are
	 * delivered through the default queue. Priority handlers get 49 unless the
	 * <code>mbs.events.handlerPriority</code> property or the <code>EventHandlerGroupHook</code>
	 * service gives another value.
	 */
	int priority = 0;
	
	/**
	 * The name of the handler group returned by the <code>EventHandlerGroupHook</code> service, or
	 * null if the handler does not belong to a group.
	 */
	String group = null;
	
	/**
	 * The filter created from the <code>event.filter</code> property of the handler, or null if
	 * there is no such property or it is not a valid filter.
	 */
	Filter filter;
	
	/**
	 * The event handler service object. This value is null until the service is obtained or after
	 * it is released.
	 */
	EventHandler handler;
	
	/**
	 * True while the event handler service is registered; set to false when it is removed.
	 */
	boolean active = true;
	
	/**
	 * True while the wrapper is tracked by the <code>HandlersTracker</code>.
	 */
	boolean tracked = false;
	
	/**
	 * The newest <code>HandlerWrapper</code> created for the same service after its properties
	 * were modified, or null.
	 */
	HandlerWrapper modified;
	
	/**
	 * The original <code>HandlerWrapper</code> this one was created from after a modification, or
	 * null.
	 */
	HandlerWrapper parent;
	
	/**
	 * True if the handler bundle is a system bundle or has all permissions, or if there is no
	 * security manager.
	 */
	boolean allPerms;
	
	/**
	 * This value determines the security id. It is retrieved from property
	 * <code>mbs.events.securityID</code> of handler service.
	 * Initialized only if the event handler has all permissions.
	 */
	String securityId;
	
	
	/**
	 * True if this handler is blacklisted, which means it blocks event delivery thread and should not be allowed to do this further
	 */
	boolean blacklisted = false;
	
	/**
	 * Hang counters of the event handler objects which did not return from event delivery in time.
	 */
	static HashObjIntNS hangedServices = new HashObjIntNS(10, false);
	
	/**
	 * Increases the hang counter of the handler if its wrapper is tracked. If the handler is hanged
	 * for the first time its counter is set to 1.
	 *
	 * @param wr wrapper of the hanged handler.
	 * @param eh the hanged event handler.
	 */
	static void addHanged(HandlerWrapper wr, Object eh) {
		// The table is shared by all delivery threads, so every read and update happens under its
		// monitor. The code treats a get result of -1 as no entry: a first hang stores 1, and a
		// third stores 3.
		synchronized (hangedServices) {
			if (wr.tracked) {
				int c = hangedServices.get(eh);
				hangedServices.put(eh, c == -1 ? 1 : c + 1);
			}
		}
	}
	
	/**
	 * Decreases the hang counter of the handler and removes it when it reaches zero.
	 *
	 * @param eh the event handler.
	 */
	static void removeHanged(Object eh) {
		// A counter of 1 removes the entry and a larger one drops by one. A missing entry (-1) or
		// zero is left alone, so extra calls never drive the counter negative.
		synchronized (hangedServices) {
			int c = hangedServices.get(eh);
			if (c == 1) {
				hangedServices.remove(eh);
			} else if (c > 0) {
				hangedServices.put(eh, c - 1);
			}
		}
	}
	
	/**
	 * Returns true if the event handler has a positive hang counter.
	 */
	static boolean isHanged(Object eh) {
		synchronized (hangedServices) {
			// A missing entry reads as -1 and so counts as not hanged.
			return hangedServices.get(eh)>0;
		}
	}
	
	
	/**
	 * Creates a new instance of HandlerWrapper.
	 *
	 * @param handlerRef The handler service reference.
	 * @param bc         The bundle context.
	 */
	public HandlerWrapper(ServiceReference handlerRef, BundleContext bc) {
		this.handlerRef = handlerRef;
		this.bc = bc;
	}
	
	/**
	 * Creates a wrapper for the same handler after its properties were modified.
	 */
	public HandlerWrapper(HandlerWrapper old) {
		handlerRef = old.handlerRef;
		bc = old.bc;
		// The service object already obtained is carried over, so the new copy keeps delivering to
		// the same handler object, which is also the key of its hang counter.
		handler = old.handler;
		// parent always names the first wrapper of the chain, because a copy of a copy takes that
		// copy's parent. The first wrapper's modified then points to the newest copy, and this is
		// how HandlersTracker reaches the current wrapper from the object the ServiceTracker
		// keeps.
		parent = old.parent == null ? old : old.parent;
		parent.modified = this;
	}
	
	/**
	 * Initializes the handler wrapper: reads the topics and the filter and, if the handler is
	 * registered for any topic, the security settings, the priority and the group, and counts the
	 * handler in the corresponding queue.
	 *
	 * @return true if the handler is registered for all topics or for at least one topic,
	 * otherwise false.
	 */
	public boolean init(EventAdminImpl eadmin) {
		Object t;
		topics = new SimpleArrayList(3);
		topicsW = new SimpleArrayList(3);
		filter = null;
		all = false;
		// event.topics may be a single string, a string array or a collection; any other type
		// leaves both lists empty, so init returns false. A '*' anywhere stops the scan; topics
		// gathered before it stay in the lists but are not indexed, because the tracker puts a
		// handler with all set only in its all list.
		t = handlerRef.getProperty("event.topics");
		if (t instanceof String) {
			all = addTopic((String) t);
		} else if (t instanceof String[]) {
			String[] a = (String[]) t;
			for (int i = 0; i < a.length; i++) {
				if (addTopic(a[i])) {
					all = true;
					break;
				}
			}
		} else if (t instanceof Collection) {
			Iterator it = ((Collection) t).iterator();
			while (it.hasNext()) {
				t = it.next();
				// An element that is not a String fails the cast; the failure is logged and the
				// remaining elements are still processed.
				try {
					if (addTopic((String) t)) {
						all = true;
						break;
					}
				} catch (Exception exc) {
					Log log = Activator.log;
					if (log != null) log
							.warning(NLS
									.fmt(
											"[Event Admin] Error processing topic {0} for handler {1}",
											t, handlerRef), exc);
				}
			}
		}
		// Only a handler with at least one topic is configured and counted in a queue. Otherwise
		// init returns false and the tracker does not index the wrapper.
		if (all || (topics.size != 0 || topicsW.size != 0)) {
			// A filter string that fails to parse is logged and leaves filter null, so
			// deliverEvent then passes every event on without filtering.
			try {
				String f = (String) handlerRef.getProperty("event.filter");
				if (f != null) {
					filter = bc.createFilter(f);
				}

			} catch (Exception exc) {
				Log log = Activator.log;
				if (log != null)
					log.warning(NLS.fmt(
							"[Event Admin] Error processing filter {0} for handler {1}",
							handlerRef.getProperty("event.filter"),
							handlerRef), exc);
			}
			// This local flag shadows the field and decides between a priority or group queue and
			// the default queue. Without a security manager every handler is a priority one. With
			// a security manager, only system bundles or bundles holding Activator.allperm are,
			// and only those read mbs.events.securityID.
			boolean priority = true;
			if (Activator.sm != null) {
				priority = Activator.fwaccess != null
						&& Activator.fwaccess.isSystem(handlerRef.getBundle());
				allPerms = priority || handlerRef.getBundle()
				.hasPermission(Activator.allperm);
				if (allPerms) {
					priority = true;
					securityId = (String) handlerRef
					.getProperty("mbs.events.securityID");
				}

			} else {
				allPerms = true;
			}
			if (priority) {
				try {
					// 49 is used when the property is absent. It also stays when the group hook
					// gives no positive value.
					this.priority = 49;
					// A property value that is not an Integer is logged and then treated as absent,
					// so the handler is still counted in a queue.
					Object priprop = handlerRef
					.getProperty("mbs.events.handlerPriority");
					if (priprop != null && !(priprop instanceof Integer)) {
						Log log = Activator.log;
						if (log != null) log.warning(NLS.fmt(
								"[Event Admin] Error processing priority {0} for handler {1}",
								priprop, handlerRef), null);
					}
					if (priprop instanceof Integer) {
						this.priority = ((Integer) priprop).intValue();
						// Queues are looked up and counted under EventAdminImpl.tracker, the same
						// lock HandlersTracker.untrack holds when it decreases counts and removes
						// empty queues.
						synchronized (EventAdminImpl.tracker) {

							// One ASynchQueue per priority value is created on first use. For
							// example, two handlers with property 60 share the queue keyed 60, and
							// its handlersCount becomes 2.
							ASynchQueue prio_queue = (ASynchQueue) eadmin.prio_queues
							.get(this.priority);
							if (prio_queue == null) {
								eadmin.prio_queues
								.put(this.priority, prio_queue = new ASynchQueue(
										eadmin,
										this.priority));
							}
							prio_queue.handlersCount++;
						}

					} else {
						// Without the property, the group hook decides. A handler it places in a
						// group is counted in that group's queue rather than in a priority queue.
						EventHandlerGroupHook ehgHook = Activator.eventHandlerGroupHook;
						String g = ehgHook != null ? ehgHook.getHandlerGroup(handlerRef) : null;
						if (g != null) {
							group = g;
							int groupPriority = ehgHook.getGroupPriority(g);
							// For example, a group priority of 70 makes both the handler and a
							// newly created group queue use 70; zero or less keeps 49.
							if (groupPriority > 0) {
								// only good value
								this.priority = groupPriority;
							}
							synchronized (EventAdminImpl.tracker) {
								ASynchQueue group_queue = (ASynchQueue) eadmin.group_queues
								.get(g);
								if (group_queue == null) {
									eadmin.group_queues.put(g, group_queue = new ASynchQueue(
											eadmin, this.priority, g));
								}
								group_queue.handlersCount++;
							}
						} else {
							// Without a hook or a group, the handler is counted in the priority queue
							// for 49.
							synchronized (EventAdminImpl.tracker) {

								ASynchQueue prio_queue = (ASynchQueue) eadmin.prio_queues
								.get(this.priority);
								if (prio_queue == null) {
									eadmin.prio_queues
									.put(this.priority, prio_queue = new ASynchQueue(
											eadmin,
											this.priority));
								}
								prio_queue.handlersCount++;
							}
						}
					}
				} catch (Exception exc) {
				}
			} else {
				// Non-priority handlers keep the field priority at 0, and untrack uses that 0 to
				// decrease this same default queue counter.
				synchronized (EventAdminImpl.tracker) {
					eadmin.queue.handlersCount++;
				}
			}
			if (priority) {
				Activator.log.info(NLS.fmt(
						"[Event Admin] Priority Handler registered: {0} with priority {1}",
						handlerRef, new Integer(this.priority)));
			} else {
				Activator.log.info(NLS.fmt(
						"[Event Admin] Non-Priority Handler registered: {0} ",
						handlerRef));
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Adds the topic to <code>topics</code>, or without the <i>/*</i> wildcard to
	 * <code>topicsW</code>.
	 *
	 * @param t The topic of current handler.
	 * @return true if the topic is <i>*</i>, i.e. the handler is registered for all events.
	 */
	boolean addTopic(String t) {
		if (t.equals("*")) {
			return true;
		} else if (t.endsWith("/*")) {
			topicsW.add(t.substring(0, t.length() - 2));
		} else {
			topics.add(t);
		}
		return false;
	}
	
	/**
	 * Returns the handler service object. If it is not obtained yet it is requested from the
	 * framework and kept if the wrapper is still active. Returns null if the wrapper is not active.
	 */
	EventHandler getHandler(HandlersTracker tracker){
		EventHandler handler = null;
		// active and handler are read under the tracker lock, but getService runs outside it, so
		// the framework call does not hold the tracker.
		synchronized (tracker) {
			if (!active )	return null;
			else handler = this.handler;
		}
		if (handler == null) {
			EventHandler obtained = (EventHandler)bc.getService(handlerRef);
			boolean kept;
			synchronized (tracker) {
				// The object is stored only if the wrapper is still active and no other thread
				// stored one first. Otherwise this call's use of the service is released, and the
				// stored object, or null for an inactive wrapper, is returned.
				kept = active && this.handler==null;
				if (kept) this.handler = obtained;
				handler = this.handler;
			}
			if (obtained != null && !kept) bc.ungetService(handlerRef);
		}
		return handler;
	}
	
	/**
	 * Delivers the event to the handler if it matches the <code>filter</code> and, when security
	 * is on, the handler is allowed to receive it. If <code>prepare</code> is true the event is
	 * prepared before the delivery. If a resource manager is present the handler is called in
	 * its bundle context.
	 *
	 * @return false once the event has been passed to the handler, otherwise <code>prepare</code>.
	 */
	boolean deliverEvent(Event event,HandlersTracker tracker,Object perm,boolean prepare)
{
		// Every exit before handleEvent returns prepare unchanged, so the caller keeps asking the
		// next handler to prepare the event. Once handleEvent is reached, the method returns
		// false.
		final Bundle bundle = handlerRef.getBundle();
		// the service may already be unregistered
		if (bundle == null) return prepare;
		
		Filter filter=null;
		EventHandler handler=null;
		// filter and handler are copied under the tracker lock because removedService clears them
		// and sets active to false under that same lock.
		synchronized (tracker) {
			if (!active) return prepare;
			else {
				filter = this.filter;
				handler = this.handler;
			}
		}
		try {
			if (filter != null) {
				if (!event.matches(filter)) {
					return prepare;
				}
			}
			
			if (Activator.sm != null) {
				// A bundle with all permissions and a security ID must pass both the event's own
				// permission and perm in the access control context that ACCAdmin gives for that
				// ID. A missing ACCAdmin or context, or a failed check, blocks delivery. Without a
				// security ID, such a bundle gets every event.
				if (allPerms) {
					if (securityId != null) {
						Permission ep = (event instanceof SecurityEvent) 
								? ((SecurityEvent) event).getPermission() 
								: null ;
						Permission p = (Permission) perm;
						// The check is skipped when both references are the same object, including
						// when both are null.
						if (p != ep) {
							boolean permitted = false;
							ACCAdmin acca = Activator.accAdmin;
							if (acca != null) {
								AccessControlContext acc = acca.getACC(securityId);
								if (acc != null) {
									try {
										if (ep != null) acc.checkPermission(ep);
										if (p != null) acc.checkPermission(p);
										permitted = true;
									} catch (SecurityException exc) {}
								}
							}
							
							if (!permitted) {
								if (Activator.DEBUG) {
									Log log = Activator.log;
									if (log != null) log.debug(NLS
											.fmt(
													"[Event Admin] Handler {0} with security ID {1} does not permission for event {2}",
													bundle, securityId, event), null);
								}
								return prepare;
							}
						}
					}
				} else {
					// A bundle without all permissions must itself hold perm and, for a
					// SecurityEvent, the event's own permission.
					if (perm != null) {
						if (!bundle.hasPermission(perm)) {
							if (Activator.DEBUG) {
								Log log = Activator.log;
								if (log != null) log.debug(NLS
										.fmt(
												"[Event Admin] Handler {0} does not have subscribe permission for topic {1}",
												bundle, event.getTopic()), null);
							}
							return prepare;
						}
					}
					if (event instanceof SecurityEvent) {
						if (!bundle.hasPermission(((SecurityEvent) event).getPermission())) {
							if (Activator.DEBUG) {
								Log log = Activator.log;
								if (log != null) log.debug(NLS
										.fmt(
												"[Event Admin] Handler {0} with security ID {1} does not permission for event {2}",
												bundle, event), null);
							}
							return prepare;
						}
					}
				}
			}
			// The handler is obtained lazily, as in getHandler. A null from getService, or a
			// wrapper that is no longer active, skips the delivery.
			if (handler == null) {
				EventHandler obtained = (EventHandler)bc.getService(handlerRef);
				boolean kept;
				synchronized (tracker) {
					kept = active && this.handler==null;
					if (kept) {
						this.handler = obtained;
					}
					handler = this.handler;
				}
				if (obtained != null && !kept) bc.ungetService(handlerRef);
			}
			if (handler == null) {
				return prepare;
			}
			String ctx = null;
			// The event is prepared in the event object's resource context when a resource manager
			// exists. finally restores the previous context even if prepare throws, and any
			// failure is only logged, so delivery still goes on.
			if (prepare) {
				try {
					EventPrivate ep = EventAccess.getEventPrivate(event);
					if (ep != null) {
						try {
							if (Activator.resman != null) {
								ctx = Activator.resman.switchToObjectContext(ep);
							}
							ep.prepare();
						} finally {
							if (ctx != null) Activator.resman.switchToContext(ctx);
						}
					}
				} catch (Throwable exc) {
					Log log = Activator.log;
					if (log != null) log.warning(
					"[Event Admin] Error in EventProperties.prepare()", exc);
				}
			}
			// From here on, the handler counts as reached, so false is returned even if
			// handleEvent throws.
			prepare = false;
			try {
				// handleEvent runs in the handler bundle's context, and finally switches back to
				// the previous one.
				if (Activator.resman != null) ctx = Activator.resman.switchToBundleContext(bundle);
				// Time is measured only in debug mode. For example, debugTime 100 logs deliveries
				// that took 100 ms or more, and a negative debugTime logs none.
				long time = Activator.DEBUG
				? System.currentTimeMillis() : 0;
				handler.handleEvent(event);
				if (Activator.DEBUG) {
					time = System.currentTimeMillis() - time;
					if (Activator.debugTime >= 0 && time >= Activator.debugTime) {
						Activator.log.debug(
						"[EventAdmin] Time to deliver " + event
						+ " counter "
						+ event.getProperty("counter")
						+ " to " + handler + " : "
						+ time, null);
					}
				}
			} catch (Throwable exc) {
				Log log = Activator.log;
				if (log != null) log.warning(NLS.
						fmt("[Event Admin] Error delivering event to {0} ",
								handler), exc);
			} finally {
				if (ctx != null) Activator.resman.switchToContext(ctx);
			}
		} catch (Throwable exc) {
			Log log = Activator.log;
			if (log != null) log.warning("[Event Admin] Error delivering event to ",
					exc);
		}
		return prepare;
	}

}
