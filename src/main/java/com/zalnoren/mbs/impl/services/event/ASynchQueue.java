/*
 * Dispatches queued asynchronous events on one thread per channel (plain, per priority or per
 * handler group), with a watchdog that lets another thread take over when a handler hangs. run
 * takes an event and its handler list from the queue, walks the list through
 * EventAdminImpl.deliverEvent, and keeps its position in the inherited index and offset so that a
 * later thread can resume from it. timer runs when the Timer service calls back after the watchdog
 * period. When the handler in progress has run longer than Activator.timeout, it bumps the
 * inherited id, skips that handler and restarts the queue. Both methods share run, active, timer
 * and the delivery position under this object's lock.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.mbs.framework.event.Queue;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;

/**
 * ASynch channel
 */
public final class ASynchQueue extends HangedCallback implements Runnable, TimerListener {

  /**
   * Queue for delivering events through this ASynch channel
   */
  Queue events = new Queue(60);
  /**
   * run is cleared to stop the loop, active tells whether a dispatching thread is working, and
   * timer records that a watchdog notification was scheduled; timer() clears it once the queue is
   * no longer active.
   */
  boolean run = true, active = false, timer = false;

  /**
   * The priority for the channel if it create for priority group
   */
  int priority = 0;
  /**
   * The name for the group if asynch channel create for some EventHandlerGroup
   */
  String group = null;

  int handlersCount;
  String thname;
  EventAdminImpl eadmin;

  /**
   * Stays set when a thread leaves in the middle of a delivery, so the next thread that runs this
   * queue continues this event instead of taking a new one.
   */
  Event event = null;

  /**
   * Create ASynch channel
   */
  ASynchQueue(EventAdminImpl eadmin, int priority) {
    this(eadmin, priority, null);
  }

  /**
   * Create ASynch channel
   */
  ASynchQueue(EventAdminImpl eadmin, int priority, String group) {
    this.eadmin = eadmin;
    this.priority = priority;
    // The name is chosen in order: the group name first, then a positive priority, else the plain
    // name; priority 3 with no group gives the priority form with 3.
    this.thname = group != null ? NLS.fmt("EventAdmin Asynch Group Dispatcher {0}", group)
        : priority > 0 ? NLS.fmt("EventAdmin Asynch Priority Dispatcher {0}", new Integer(priority))
            : "EventAdmin Asynch Dispatcher";
    this.group = group; 
  }

  /**
   * Run dispatching loop
   */
  public void run() {
    // Snapshot of the inherited id; timer() increments the field when it gives up on this thread,
    // so a stale thread keeps passing the old id to deliverEvent.
    int id = super.id;
    boolean timer = false;
    while (true) {
      synchronized (this) {
        if (!run) {
          active = false;
          return;
        }
        if (event == null) {
          if (events.size() == 0) {
            try { 
              // Idle wait of at most 300000 ms; if the queue is still empty afterwards the thread
              // ends, so an idle channel does not hold a thread.
              wait(300000);
            } catch (Throwable t) {
            }
            if (events.size() == 0 || !run) { /* check for stopping event dispatching                */
              active = false;
              return;
            }
          }
          // The queue holds an event and its handler list as two consecutive entries, so both are
          // taken together.
          event = (Event) events.get();
          handlers = (SimpleArrayList) events.get();
        }

        if (Activator.useWatchdog && !this.timer) {
          this.timer = true;
          timer = true;
        }
      }// end synch

      if (timer) {
        ((Timer)eadmin.timerTracker.getService()).addNotifyListener(this, 5,
            0, Activator.timeout + Activator.COMFORT_DELAY_PERIOD, 1);
        timer = false;
      }

      HandlersTracker tracker = EventAdminImpl.tracker;
      if (tracker == null) { 
        synchronized (this) {
          active = false;
        }
        return;
      }

      // A subscribe permission for the topic is built only when a security manager was present at
      // start; otherwise perm stays null.
      Object perm = null;
      if (Activator.sm != null) {
        perm = new TopicPermission(event.getTopic(), TopicPermission.SUBSCRIBE);
      }

      HangedCallback hcb = null;
      if (Activator.useWatchdog) {
        hcb = this;
      }

      int state = 0;
      boolean prepare = true;
      /*
         * start dispatching to handlers associated with this event
         * the state of the iteration is driveble thru index and offset
         */
      for (int i = super.index; i < handlers.size; i++) {

        super.index = i;

        state = EventAdminImpl.deliverEvent(
            event, (SimpleArrayList) handlers.data[i],
            (Object[]) handlers.data[++i], tracker, perm, hcb, id, super.offset, priority, group, prepare);

        // A result of 2 makes this thread leave at once without clearing event, handlers, i or j,
        // leaving them for whichever thread runs the queue next.
        if (state == 2) {
          return;
        }
        // The next call gets prepare true only if this call returned 0.
        prepare = state == 0;
      }// end  global for
      handlers = null;
      event = null;
      super.offset = 0;
      super.index = 0;
    }
  }

  /**
   * This method checks whether eventHandlers take too much time to complete. If they take too much
   * time, new thread is created for the events in the corresponding queue.
   */
  public void timer(int id) {
    boolean timer = false, newTh = false;
    EventHandler badhandler = null;
    HandlerWrapper blacklist = null;
    synchronized (this) {
      if (run && super.bad != null) {
        // Acts only when a handler is marked as in progress and its start tick lies more than
        // Activator.timeout milliseconds back.
        if (Time.getTick() - super.time > Activator.timeout) {
          // do not start new Thread if the Delivery of the Event is
          // finished or the executing Thread is exchanged
          badhandler = super.badService;
          HandlerWrapper.addHanged(super.bad, super.badService);
          super.id++; /* necessary information for the old threads */
          newTh = true;
          if (Activator.blacklist) {
            // The wrapper is flagged and kept in a local so it can be untracked after the lock is
            // released.
            blacklist = super.bad; /* necessary don't update this HandlerWrapper*/
            blacklist.blacklisted = true;
          }
          super.bad = null;
          super.badService = null;
        }
      }
      if (active) {
        timer = true;
      } else {
        this.timer = false;
      }
    }
    if (newTh) {
      Log log = Activator.log;
      if (log != null) {
        log.warning(NLS.fmt("[Event Admin] Hanged ASynch EventHandler: {0} loaded by {1}",
          badhandler, badhandler.getClass().getClassLoader()), null);
      }
    }

    if (blacklist != null) {
      Log log = Activator.log;
      if (log != null) {
        log.warning(NLS.fmt("[Event Admin] Blacklisting Hanged ASynch EventHandler: {0} with source {1}",
          badhandler, badhandler == null? null: badhandler.getClass().getClassLoader()), null);
      }
      HandlersTracker tracker = EventAdminImpl.tracker;
      if (tracker != null) {
        synchronized (tracker) {
          tracker.untrack(blacklist, false);
        }
      }
    }

    if (newTh) {
      HandlersTracker tracker = EventAdminImpl.tracker;
      if (tracker != null) {
        synchronized (tracker) {
          stepPastHanged();
        }
        // The queue is handed back to the admin so delivery goes on from the advanced position.
        eadmin.startAsynchQueue( this, false);
      }
    }
    // While the queue is active, the watchdog is scheduled again for timeout plus the comfort
    // delay.
    if (timer) {
      ((Timer) eadmin.timerTracker.getService()).addNotifyListener(this, 5,
          0, Activator.timeout + Activator.COMFORT_DELAY_PERIOD, 1);
    }
  }
}
