package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.mbs.framework.event.SystemListener;
import com.zalnoren.mbs.services.eventadmin.EventPool;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.common.ThreadUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.ref.TimerRef;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.TimerListener;

import java.security.AccessController;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

/**
 * This class contains the main machinery for delivering the events to their
 * destinations.
 * 
 */

public class EventAdminDispatcher implements TimerListener {

	/** Indicating if the current instance is stopped			 */
	protected volatile boolean           stopped;

	protected BundleContext              bc;

	protected Log                        log;

	protected String                     name;

	/** Prefix of the dispatcher thread names 		 */
	protected String                     EAD_THREAD_NAME = "[Event Admin Dispatcher]";

	protected ServiceTracker             trackerThreadPool;

	protected HashIntObjNS               workers;

	/** Asynchronous event dispatcher. Used for posting asynchronous events	 */
	protected DispatcherWorker           asyncDW;

	/** Holds all async events			 */
	protected Queue                  	 asyncQueue;

	/** Queue pool of recycled queues   */
	protected Vector                     queuePool;

	/** Default maximum worker count	 */
	static Integer                       DEF_MAX_WORKERS     = PropertyUtils
	.getInteger(Activator.bc, "mbs.eventadmin.pool.maxWorkers", 50);

	/** Default maximum queue count  	 */
	static Integer                       DEF_MAX_QUEUES      = PropertyUtils
	.getInteger(Activator.bc, "mbs.eventadmin.pool.maxQueues", 50);

	static boolean                       DEF_USE_BLACKLIST   = true;

	/** Current maximum worker count      */
	protected int                        maxWorkers;

	/**
	 * Current maximum queue count  	 */
	protected int                        maxQueues;

	protected boolean                    useBlackList;

	/** Stores event handlers which previously timeouted	 */
	protected Vector                     blackList;
	
	/**
	 * Count of timed out event handlers which are not SystemListeners
	 */
    private int curHangedEDTcount = 0;

	/**
	 * Represents a map between threads processing an event and the event
	 * itself. This map will be used by a dispatcher worker to ensure that the
	 * same thread is not trying to post a same event from a service which is
	 * just calling.
	 */
	protected java.util.Hashtable        workingThreads;

	/** Maximum delivery timeout of event		 */
	static long                          TIMEOUT             = 30000;

	EventAdminImpl                       eventAdmin;

	static {
		String timeoutS        = PropertyUtils.getProperty(Activator.bc,"mbs.core.timeout", null);
		try {
			// A value that does not parse leaves the 30000 ms default.
			TIMEOUT = timeoutS != null
					? Long.parseLong(timeoutS)
							: TIMEOUT;
		} catch (Throwable t) {
			// ignore
		}
		String useBlackList = PropertyUtils.getProperty(Activator.bc,"mbs.eventadmin.useBlackList", null);
		// Only "true", in any case, enables the blacklist. Any other value disables it.
		DEF_USE_BLACKLIST = useBlackList != null
			? useBlackList.equalsIgnoreCase("true")
			: DEF_USE_BLACKLIST;
	}

	/**
	 * 
	 * @param bc
	 *            The system context.
	 */
	public EventAdminDispatcher(BundleContext bc, Log log, String name,
			EventAdminImpl eventAdmin) {
		this.bc = bc;
		this.log = log;
		this.name = name;
		this.eventAdmin = eventAdmin;
		// The dispatcher name becomes part of the thread-name prefix that sendEvent checks.
		EAD_THREAD_NAME += "[" + name + "]";
		// Stays stopped until start() runs. Post and send calls are ignored until then.
		stopped = true;
		maxWorkers = DEF_MAX_WORKERS.intValue();
		maxQueues = DEF_MAX_QUEUES.intValue();
		useBlackList = DEF_USE_BLACKLIST;
		workingThreads = new Hashtable(5);
	}

	/**
	 * This method start the event admin.
	 */
	protected void start() {
		if (Activator.LOG_DEBUG) {
			log.debug(
					NLS.fmt("[{0}] Starting EventAdmin dispatcher", name),
					null);
		}
		if (!stopped) {
			log.error(NLS.fmt(
					"[{0}] EventAdminDispatcher is already started!", name),
					new Throwable());
			return;
		}

		if (trackerThreadPool == null) {
			trackerThreadPool = new ServiceTracker(bc,
					(threadPoolManagerClass == null
							? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager"))
							: threadPoolManagerClass).getName(), null);
			trackerThreadPool.open();
		}

		if (asyncQueue == null) {
			asyncQueue = new Queue(40);
		}

		if (workers == null) {
			workers = new HashIntObjNS(10);
		}

		if (queuePool == null) {
			queuePool = new Vector(10);
		}

		if (blackList == null) {
			blackList = new Vector(3);
		}

		stopped = false;
	}

	/**
	 * This method stops the event admin. 
	 */
	protected void stop() {
		if (Activator.LOG_DEBUG) {
			log.debug(
					NLS.fmt("[{0}] Stopping EventAdmin dispatcher", name),
					null);
		}
		if (stopped) {
			log.error(NLS.fmt(
					"[{0}] EventAdminDispatcher is already stopped!", name),
					new Throwable());
			return;
		}
		stopped = true;

		if (trackerThreadPool != null) {
			trackerThreadPool.close();
		}

		if (workers != null) {
			// The workers are taken out under the workers lock and stopped after it, because
			// stopWorker takes a queue lock, and other threads take the workers lock while
			// holding a queue lock.
			Object[] values;
			synchronized (workers) {
				values = (Object[]) workers.values.clone();
				workers.removeAll();
			}
				for (int i = 0; i < values.length; i++) {
					if (values[i] != null) {
						if (Activator.LOG_DEBUG) {
							log.debug(
									NLS
									.fmt(
											"[{0}] Destroying DispatcherWorker: {1}",
											name, Integer
											.toString(values[i]
											                         .hashCode())), null);
						}
						DispatcherWorker dw = (DispatcherWorker) values[i];
						dw.stopWorker();
						// Cancels the timeout callback registered under this worker's hash code.
						TimerRef.removeListener(this, dw.hashCode());
					}
				}
		}

		if (asyncQueue != null) {
			synchronized (asyncQueue) {
				asyncQueue.clear();
			}
		}

		if (queuePool != null) {
			synchronized (queuePool) {
				queuePool.removeAllElements();
			}
		}

		if (blackList != null) {
			blackList.removeAllElements();
		}

		if (workingThreads != null) {
			workingThreads.clear();
		}

	}

	/**
	 * Post an event. The method will return immediately to the caller. The
	 * actual processing will be performed asynchronously.
	 * 
	 * 
	 * @param sr
	 *            The destinations for the event.
	 * @param event
	 *            The event.
	 */
	public void postEvent(ServiceReference[] sr, Event event) {
		if (stopped) {
			return;
		}

		// we have to switch context upfront because means post event
		// could be called under different bundle security and core
		// should perform delivery object with it's own credentials
		String ctx = Activator.resman != null ? Activator.resman
				.switchToObjectContext(Activator.eventAdminBundle) : null;
		try {
			// workingThreads maps a dispatcher thread to the event it is delivering. A handler
			// that posts the very event it received fails here instead of queuing it again.
			Event thrEvent = (Event) workingThreads.get(Thread.currentThread());
			if (thrEvent != null && thrEvent == event) {
				throw new RuntimeException(
				"Try to post same event from EventHandler");
			}

			if (removeHaltedSrvRef(sr)) {
				log.warning(NLS.fmt("[{0}] No process of postEvent, all "
						+ "ServiceReferences are halted! event: {1}", name,
						event), new Throwable());
				return;
			}

			synchronized (asyncQueue) {
				// References and event are always put as a pair in this order, and the worker
				// reads them back in the same order.
				asyncQueue.put(sr);
				asyncQueue.put(event);

				// Only one async worker runs at a time. Events posted while it runs are taken from
				// asyncQueue in order by that worker.
				if (asyncDW == null) {
					asyncDW = getWorker(asyncQueue, false);
					startWorkerNS(asyncDW, false);
					if (asyncDW != null) {
						TimerRef.notifyAfter(this, TIMEOUT / 3,
								asyncDW.hashCode());
					}
				}
			}
		} finally {
			// restore context
			if (ctx != null) {
				Activator.resman.switchToContext(ctx);
			}
		}
	}

	/**
	 * Post the event. The method will block until the delivery of the event
	 * completes.
	 * 
	 * @param sr
	 *            The destinations for the event.
	 * @param event
	 *            The event.
	 */
	public void sendEvent(ServiceReference[] sr, Event event) {
		if (stopped) {
			return;
		}

		// we have to switch context upfront because means post event
		// could be called under different bundle security and core
		// should perform delivery object with it's own credentials
		String ctx = Activator.resman != null ? Activator.resman
				.switchToBundleContext(Activator.eventAdminBundle) : null;
		try {
			Event thrEvent = (Event) workingThreads.get(Thread.currentThread());
			if (thrEvent != null && thrEvent == event) {
				throw new RuntimeException(
				"Try to send same event from EventHandler");
			}

			if (removeHaltedSrvRef(sr)) {
				log.warning(NLS.fmt("[{0}] sendEvent will not process - all "
						+ "ServiceReferences are halted! event: {1}", name,
						event), new Throwable());
				return;
			}

			Queue syncQueue = getQueue();
			syncQueue.put(sr);
			syncQueue.put(event);

			// Only threads of this dispatcher carry this prefix. A nested send runs the worker
			// inline on the current thread instead of waiting for another pool thread.
			if (Thread.currentThread().getName().startsWith(EAD_THREAD_NAME)) {
				// we are called from other event
				DispatcherWorker worker = getWorker(syncQueue, true);
				try {
					worker.run();
				} finally {
					// The nested run replaced and then removed this thread's entry, so the event
					// that the calling handler is delivering is put back.
					if (thrEvent != null) {
						workingThreads.put(Thread.currentThread(), thrEvent);
					}
					// freeDW marks the worker reusable. It stays registered unless more than
					// maxWorkers exist.
					freeDW(worker);
				}
			} else {
				boolean halted = true;
				while (!stopped && halted) {
					DispatcherWorker dw = getWorker(syncQueue, true);
					// lock further code under queue lock
					// do not change two following lines
					synchronized (syncQueue) {
						startWorkerNS(dw, false);
						do {
							try {
								if (!dw.finished) {
									// Each wait lasts TIMEOUT / 3. With the default 30000 ms that
									// is 10000 ms, so a handler that never returns is noticed once
									// its call has run 30000 ms, at most one wait later.
									syncQueue.wait(TIMEOUT / 3);
								}

							} catch (Throwable t) {
								// ignore
							}
						} while (!stopped
								&& !dw.finished
								&& (Time.getTick() - dw.lastStart) < TIMEOUT);

						halted = !dw.finished;
						if (dw.finished) {
							freeDW(dw);
						}

						if (halted && !stopped) {
							// stopWorkerNS pushes the still undelivered references and the event
							// back onto syncQueue, and continue hands them to a fresh worker. When
							// nothing is left the loop ends.
							stopWorkerNS(dw);
							if (syncQueue.size() > 0) {
								continue;
							}
						}
						break;
					}

				} // while
			}

			recycleQueue(syncQueue);
		} finally {
			// restore context
			if (ctx != null) {
				Activator.resman.switchToContext(ctx);
			}
		}
	}

	private void freeDW(DispatcherWorker dw) {
		HashIntObjNS l_workers = workers;
		if (l_workers != null) {
			synchronized (l_workers) {
				// Workers stay cached up to maxWorkers. Above that, a released worker is dropped
				// from the map.
				if (l_workers.size() > maxWorkers) {
					l_workers.remove(dw.hashCode());
				}
				dw.used = false;
			}
		} else {
			dw.used = false;
		}
	}

	/**
	 * Removes the halted references.
	 * 
	 * @param sr
	 * @return <code>true</code> rest refs are just halted
	 */
	protected boolean removeHaltedSrvRef(ServiceReference[] sr) {
		// Also true for an empty array or one holding only nulls, so such calls deliver nothing.
		// Blacklisted entries are nulled in the caller's array.
		boolean res = true;
		// remove all previous halted service refs
		for (int i = 0; i < sr.length; i++) {
			ServiceReference sRef = sr[i];
			if (sRef == null) {
				continue;
			}
			if (blackList.contains(sRef)) {
				sr[i] = null;
			} else {
				res = false;
			}
		}
		return res;
	}

	/**
	 * Get a DispatcherWorker in which to process a posted event
	 * 
	 * @param queue
	 *            The event queue
	 * @return A dispatcher worker. The worker is not started yet.
	 */
	protected DispatcherWorker getWorker(Queue queue, boolean sync) {
		DispatcherWorker dw = null;
		DispatcherWorker candidate = null;
		synchronized (workers) {
			for (int i = 0; i < workers.values.length; i++) {
				candidate = (DispatcherWorker) workers.values[i];
				// Only an idle worker of the same kind, sync or async, that has not been stopped
				// is reused.
				if (candidate != null && sync == candidate.sync && candidate.working
						&& !candidate.used) {
					// got it
					dw = candidate;
					if (Activator.LOG_DEBUG) {
						log.debug(NLS.fmt(
								"[Event Admin] Reusing DispatcherWorker: [name] -> {0}",
								dw), null);
					}
					break;
				}
			}
			if (dw == null) {
				// create new one
				dw = new DispatcherWorker(sync);
				// Workers are keyed by hashCode. The timer and stopWorkerNS(int) look them up by
				// that key.
				workers.put(dw.hashCode(), dw);
				if (Activator.LOG_DEBUG) {
					log.debug(NLS.fmt(
							"[Event Admin] Creating new DispatcherWorker: [name] -> {0}", dw),
							null);
				}
			}
			dw.queue = queue;
			dw.used = true;
			if (Activator.LOG_DEBUG) {
				log.debug(NLS.fmt("[Event Admin] Return dw: [name] -> {0}",
						dw), null);
			}
			return dw;
		}
	}

	/**
	 * Recycle a queue. The queue will be returned for use later.
	 * 
	 * @param queue
	 *            the queue
	 */
	protected void recycleQueue(Queue queue) {
		synchronized (queuePool) {
			queue.clear(); // don't want to return garbage
			// Cleared before pooling. Queues above maxQueues are not kept.
			if (queuePool.size() < maxQueues) {
				queuePool.addElement(queue);
			}
		}
	}

	/**
	 * Gets a queue.
	 * 
	 * @return A new or recycled queue.
	 */
	protected Queue getQueue() {
		Queue q = null;

		synchronized (queuePool) {
			if (queuePool.size() > 0) {
				q = (Queue) queuePool.firstElement();
				queuePool.removeElementAt(0);
			}
		}

		if (q == null) {
			q = new Queue(2);
		}

		q.clear();
		return q;
	}

	/**
	 * Start the dispatcher worker within a thread manager or create a thread if
	 * the thread manager is not available.
	 * 
	 * 
	 * @param dw
	 *            the dispatcher worker.
	 */
	protected void startWorkerNS(DispatcherWorker dw, boolean security) {
		if (stopped) {
			return;
		}

		if (security) {
			eventAdmin.lock(2, dw, false);
			AccessController.doPrivileged(eventAdmin);
			return;
		} else {
			ThreadPoolManager thm = (ThreadPoolManager) trackerThreadPool
			.getService();
			if (thm == null) {
				log.warning(NLS.fmt(
						"[{0}] ThreadPoolManager unavailable! Using new thread",
						name), null);
				ThreadUtils.createThread(
						null,
						dw,
						EAD_THREAD_NAME + "[DW: " + dw.hashCode() + "][Q: "
						+ dw.queue.hashCode() + "]").start();
			} else {
				thm.execute(dw, EAD_THREAD_NAME + "[DW: " + dw.hashCode()
						+ "][Q: " + dw.queue.hashCode() + "]");
			}
		}

		// A worker has finished == true until run() starts, so this waits for that start. wait()
		// needs the caller to hold dw.queue's monitor, which every caller here does.
		if (dw.finished) {
			try {
				dw.queue.wait();
			} catch (InterruptedException ie) {
				// asynchronous waiting (event is processed NON-blocking)
				// external interruption is possible here
			}
		}
	}


	/**
	 * Stops the dispatcher worker with the given hash code, if it is still
	 * registered.
	 * 
	 * @param hashCode
	 *            Hash code of the dispatcher worker to stop.
	 */
	protected void stopWorkerNS(int hashCode) {
		DispatcherWorker dw = null;
		synchronized (workers) {
			dw = (DispatcherWorker) workers.get(hashCode);
		}

		if (dw != null) {
			stopWorkerNS(dw);
		}
	}

	protected void stopWorkerNS(DispatcherWorker dw) {
		log.error(
				NLS.fmt("[{0}] DispatcherWorker halted: {1}", name, dw),
				null);
		// Copied here because stopWorker clears these fields.
		ServiceReference[] workSR = dw.workSR;
		ServiceReference workRef = dw.workServiceRef;
		Event workEvent = dw.workEvent;
		Queue queue = dw.queue;
		Object workService = dw.workService;
		// A SystemListener decides through timeoutOccured whether it is blacklisted. Any other
		// handler is always blacklisted.
		if (useBlackList && workRef != null) {
			boolean shallAdd = true;
			if(workService instanceof SystemListener)
			{
				shallAdd = ((SystemListener)workService).timeoutOccured();
				if(shallAdd)
				{
					log.fault(0, NLS.fmt(
						"[{0}] SystemListener with timeout will be added to blacklist: {1}",
						name, workService), null);
				}
				else
				{
					if (Activator.LOG_DEBUG)
					{
						log.debug(NLS.fmt(
							"[{0}] SystemListener with timeout will NOT be added to blacklist: {1}",
							name, workService), null);
					}
				}
			}
			else
			{
                // Default behavior for non-SL is to add handler to blacklist.
                // Since we don't exactly know the consequences of not adding such handler to
                // blacklist disable, in case exceed the hangedEDTlimit drop event.
                // EDTs which are SL and old behavior - stop processing on any EDT that has timeout
               // Sends and the timer halt workers on several threads, so the counter is updated
               // under this dispatcher's lock.
               synchronized (this) {
               curHangedEDTcount++;
               // The counter only drives a fault report. Each time more than hangedEDTLimit
               // non-SystemListener timeouts have built up, the fault is logged and counting
               // restarts at zero. With a limit of 3, the 4th, 8th, 12th timeouts are reported.
               if(curHangedEDTcount > EventAdminImpl.hangedEDTLimit)
               {
            	   log.fault(EventAdminImpl.hangedEDTAction, NLS.fmt(
                   "EventHandlers with timeout exceed the hangedEDTLimit, which is set to {0}",
                   Integer.toString(EventAdminImpl.hangedEDTLimit)), null );
            	   curHangedEDTcount = 0;
               }
               }
 			}
			// TODO In case there is some singleton which handle more that one event
			// type this also will disable this singleton for by-handle events
			// from timeout. Shall add here another collection of event handler
			// associated with event type on which the timeout occurs, to predies
			// the blacklist for optional event types.
			if(shallAdd)
			{
				blackList.addElement(workRef);
			}
		}

		dw.stopWorker();

		synchronized (workers) {
			workers.remove(dw.hashCode());
		}

		// check if any service references are left to process
		if (workSR != null) {
			// When every slot is null, all handlers were already tried, so nothing is requeued.
			boolean isEmpty = true;
			for (int i = 0; i < workSR.length; i++) {
				if (workSR[i] != null) {
					isEmpty = false;
					break;
				}
			}
			if (isEmpty) {
				workSR = null;
				workEvent = null;
				queue = null;
			}
		}

		if (queue != null && workEvent != null && workSR != null) {
			// The event goes back first and the references second, so the references are at the
			// head again. This keeps the references-then-event order used by put and get.
			queue.unget(workEvent);
			queue.unget(workSR);
		}
	}

	public void timer(int hashCode) {
		if (stopped) {
			return;
		}

		DispatcherWorker dw = null;
		synchronized (workers) {
			dw = (DispatcherWorker) workers.get(hashCode);
		}

		synchronized (asyncQueue) {
			if (dw != null && dw == asyncDW && !dw.finished) {
				// The timer is re-armed every TIMEOUT / 3 while the current handler call is
				// younger than TIMEOUT. Once it is older, the worker is halted and any queued
				// events go to a new worker.
				if (((Time.getTick() - dw.lastStart) >= TIMEOUT)) {
					TimerRef.removeListener(this, hashCode);

					asyncDW = null;
					stopWorkerNS(hashCode);
					if (asyncQueue.size() > 0) {
						asyncDW = getWorker(asyncQueue, false);
						startWorkerNS(asyncDW, Activator.security);
						if (asyncDW != null) {
							TimerRef.notifyAfter(this, TIMEOUT / 3,
									asyncDW.hashCode());
						}
					}
				} else {
					TimerRef.notifyAfter(this, TIMEOUT / 3, hashCode);
				}
			}
		}
	}

	static Class threadPoolManagerClass;
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// A missing class surfaces as an Error rather than a checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Event dispatcher job. Used to process event posting within EventAdmin.
	 * Several dispatcher job instances can be used in parallel.
	 */
	class DispatcherWorker implements Runnable {
		/**
		 * Indicating if dispatcher is active.
		 */
		volatile boolean working;

		/** Indicating if dispatcher finished. */
		volatile boolean finished;

		/** Indicating if dispatcher used */
		volatile boolean used;

		/** Indicating if dispatcher sync */
		boolean          sync;

		/**
		 * Holds all events to deliver (the current poster event included).
		 */
		Queue            queue;

		/**
		 * Last start of processing
		 */
		long             lastStart;

		/**
		 * Destinations of the event currently being delivered.
		 */
		ServiceReference[]  workSR;

		/**
		 * Event currently being delivered.
		 */
		Event  workEvent;

		/**
		 * Reference of the handler currently being called.
		 */
		ServiceReference workServiceRef;

		/**
		 * Handler currently being called.
		 */
		Object workService;

		/**
		 * Constructor.
		 * 
		 * @param sync
		 */
		public DispatcherWorker(boolean sync) {
			this.sync = sync;
			// A fresh worker counts as finished until run() begins.
			working = true;
			finished = true;
		}

		/**
		 * Stop the worker
		 */
		public void stopWorker() {
			// Wakes a sendEvent waiting on this queue so it sees the stop.
			working = false;
			workSR = null;
			workEvent = null;
			workServiceRef = null;
			workService = null;
			Queue l_queue = queue;
			if (l_queue != null) {
				// queue could be cleaned but not
				// deleted while notification to happen
				synchronized (l_queue) {
					l_queue.notifyAll();
				}
			}
		}


		/**
		 * Performs the event delivery.
		 */
		public void run() {
			ServiceReference[] localSR;
			Event localEvent;

			// Releases the wait in startWorkerNS.
			synchronized (queue) {
				finished = false;
				queue.notifyAll();
			}

			if (isDebug()) {
				log_debug(NLS.fmt("Thread started\n\t{0}", toString()));
			}

			do {
				synchronized (queue) {
					if (!working) {
						break;
					}
					if (queue.size() > 0) {
						localSR = (ServiceReference[]) queue.get();
						localEvent = (Event) queue.get();
						workingThreads.put(Thread.currentThread(), localEvent);
					} else {
						// Cleared under the queue lock that postEvent also holds, so an event put
						// after this point starts a new async worker instead of being left behind.
						if (asyncDW == this) {
							asyncDW = null;
						}
						localSR = null;
						localEvent = null;
						workingThreads.remove(Thread.currentThread());
					}
				}
				if (localSR == null) {
					break;
				}

				for (int i = 0; working && i < localSR.length; i++) {
					ServiceReference ref = localSR[i];
					if (ref == null) {
						continue;
					}
					// Clearing the slot before the call makes the array hold only references still
					// to deliver. workSR shares this array, so after a halt the hanging handler is
					// not called again with this event. The caller's array is changed as well.
					localSR[i] = null;
					Bundle b = ref.getBundle();
					if ((b == null) || ((b.getState() & (Bundle.STARTING | 
								Bundle.ACTIVE)) == 0)) {
						// bundle is NOT active
						continue;
					}

					workService = EventAdminDispatcher.this.bc.getService(ref);
					if (workService == null
							|| !(workService instanceof EventHandler)) {
						// service already unregistered or wrong type
						continue;
					}
					
					workSR = localSR;
					workEvent = localEvent;
					workServiceRef = ref;

					// using single common bundle context
					boolean rm_switch = Activator.resman != null;

					try {
						if (isDebug()) {
							log_debug(NLS.fmt(
									"Calling EventHandler...\n\t{0}", toString()));
						}
						// Stamped before every handler call, so the timeout measures one handler
						// call, not the whole event.
						lastStart = Time.getTick();
						// do the job of this iteration in restricted env - use target bundle
						if (rm_switch) {
							Activator.resman.switchToBundleContext(b);
						}
						((EventHandler) workService).handleEvent(localEvent);
						// switch back to EA context because following operations
						// are done on behalf of platform
						if (rm_switch) {
							Activator.resman
							.switchToBundleContext(Activator.eventAdminBundle);
							// Cleared so the catch block does not switch back a second time.
							rm_switch = false;
						}
						if (isDebug()) {
							log_debug(NLS.fmt(
									"EventHandler call finished.\n\t{0}", toString()));
						}
					} catch (Throwable t) {
						// set bundle context again in case it was perform before
						if (rm_switch) {
							// again to Event Admin robot context
							Activator.resman
							.switchToBundleContext(Activator.eventAdminBundle);
						}
						// already switched to platform context
						log_error(NLS.fmt(
								"[DW: {0}]EventHandler thrown exception!",
								Integer.toString(this.hashCode())), t);
					}

					workSR = null;
					workEvent = null;
					workServiceRef = null;
					workService = null;
					Vector l_blackList = blackList;
					if (l_blackList != null) {
						// A handler call that returns takes its reference off the blacklist again,
						// even when it returns late after its worker was halted.
						l_blackList.removeElement(ref);
					}
					// release the acquired reference and
					// the associated service
					EventAdminDispatcher.this.bc.ungetService(ref);
				}

				// Async events only: after all handlers, EventPool.allPostFinish runs under the
				// same timeout tracking. workServiceRef is null here, so a timeout in this call
				// blacklists nobody.
				if (working && !sync) {
					workSR = localSR;
					workEvent = localEvent;
					workServiceRef = null;

					try {
						if (isDebug()) {
							log_debug(NLS.fmt(
									"Calling EventPool.allPostFinish...\n\t{0}", toString()));
						}
						lastStart = Time.getTick();
						EventPool
						.allPostFinish(localEvent);
						if (isDebug()) {
							log_debug(NLS
									.fmt(
											"EventPool.allPostFinish call finished.\n\t{0}",
											toString()));
						}
					} catch (Throwable t) {
						log_error(NLS.fmt(
								"[DW: {0}]EventPool.allPostFinish call thrown exception!",
								Integer.toString(this.hashCode())), t);
					}
					workSR = null;
					workEvent = null;
					workServiceRef = null;
					workService = null;
				}

			} while (working && localSR != null);

			// finished is set and announced under the queue lock that sendEvent waits on. queue is
			// nulled so a reused worker gets its queue from getWorker.
			synchronized (queue) {
				finished = true;
				if (EventAdminDispatcher.this.workingThreads != null) {
					EventAdminDispatcher.this.workingThreads
					.remove(Thread.currentThread());
				}
				if (asyncDW == this) {
					asyncDW = null;
				}
				queue.notifyAll();
				queue = null;
				if (isDebug()) {
					log_debug(NLS.fmt("Thread finished\n\t{0}", toString()));
				}
			}
			// Sync workers are freed by sendEvent after its wait. Async workers free themselves.
			if (!sync) {
				freeDW(this);
			}
		}

		void log_debug(String msg) {
			System.out.println(NLS.fmt(
					"[EAD][DEBUG][{0}][TH: {1}] {2}", name, Integer
					.toString(Thread.currentThread().hashCode()),								  msg));
		}

		void log_error(String msg, Throwable t) {
			System.out
			.println(NLS.fmt(
					"[EAD][DEBUG][{0}][TH: {1}] {2}", name, Integer
					.toString(Thread.currentThread().hashCode()),								   msg));
			if (t != null) {
				t.printStackTrace();
			}
		}

		boolean isDebug() {
			// Debug output is also printed when no log is set.
			return log == null
			|| Activator.LOG_DEBUG;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("[DW: ").append(hashCode()).append("]");
			sb.append("[Q: ").append(queue == null ? "null"
					: ("" + queue.hashCode())).append("]");
			sb.append("[w: ").append(working).append("]");
			sb.append("[u: ").append(used).append("]");
			sb.append("[f: ").append(finished).append("]");
			sb.append("\n\t[event: ").append(workEvent).append("]");
			sb.append("\n\t[service: ").append(workService).append("]");
			return sb.toString();
		}

	} /* end of DispatcherWorker */

}
