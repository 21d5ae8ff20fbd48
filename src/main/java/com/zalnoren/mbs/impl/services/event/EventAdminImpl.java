/*
 * Implements an event admin that routes each event to the handler groups registered for its exact
 * topic, to catch-all handlers, and to wildcard groups keyed by each parent topic. dispatchEvent
 * collects matching groups under the lock of the shared HandlersTracker as pairs of group and data
 * snapshot, raising each group's shared count. Synchronous sends deliver on the caller's thread,
 * optionally through DeliveryAction or a watchdog. Asynchronous posts append the event and the
 * pair list to every priority, group and default queue that has handlers, starting the queue's
 * thread when it is idle. deliverEvent lowers the shared count once a snapshot has been walked.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import java.security.AccessController;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;
import org.osgi.service.event.TopicPermission;
import org.osgi.util.tracker.ServiceTracker;

public final class EventAdminImpl implements EventAdmin 
{
  /** 
   * Used to track all EventHandler services in a thread safe manner. 
   * Has instance to avoid synchronization of trakcer's methods with method's
   * where trakcer's fields or methods are used.  
   */  
  static HandlersTracker tracker;
  //used to track thread pool manager
  static ServiceTracker thPoolTracker;
  //used to track the timer service
  ServiceTracker timerTracker;
  /** to deliver events asynchronously */ 
  ASynchQueue queue;
  //to store other asynchronous queues priority queues
  HashIntObjNS prio_queues;
  //to store group queues 
  HashMap group_queues;
  /** Provides thread safe interface for code that may have ot run in priviliges */
  DeliveryAction pa = null;
  /** Listens for FrameworkEvent, BundleEvent and ServiceEvent */
  AllFrameworkListenersImpl osgiListener = null;
    
  /**
   * Each entry is the previous one plus one more segment, so entry k is the prefix made of k+1
   * segments and can stand in for a substring of the topic.
   */
  private static final String[] SERV_TOPICS = new String[] { "org", "org/osgi", "org/osgi/service", "org/osgi/service/log" };
  /**
   * These hold the third and fourth prefixes of the framework branch, which is why they are
   * indexed with level - 2 on the wildcard walk.
   */
  private static final String[] FW_TOPICS = new String[] { "org/osgi/framework", "org/osgi/framework/ServiceEvent" }; 
  private static final String[] MBS_TOPICS = new String[] { "com", "com/zalnoren", "com/zalnoren/mbs", "com/zalnoren/mbs/services" };
  /**
   * Rows belong to SERV_TOPICS, FW_TOPICS and MBS_TOPICS. Each row holds the start offset of each
   * segment of the longest string, then its length plus one, so OFFS[r][k+1] - 1 is the index of
   * the '/' that ends segment k; for row 0 the segments start at 0, 4, 9 and 17 and the string is
   * 20 long, giving 21.
   */
  private static final int[][] OFFS = new int[][] { { 0, 4, 9, 17, 21 }, { 0, 4, 9, 19, 32 }, { 0, 4, 13, 17, 26 } };
  /**
   * Segment lengths for the same rows, used with OFFS in regionMatches; row 0 gives 3, 4, 7 and 3.
   */
  private static final int[][] LENS = new int[][] { { 3, 4, 7, 3 }, { 3, 4, 9, 12 }, {3, 8, 3, 8} };
  
  /**
   * Trackers are opened before the framework listeners are added, so any dispatch those listeners
   * trigger finds tracker set.
   */
  EventAdminImpl()
  {
    queue = new ASynchQueue(this, 0);
    prio_queues = new HashIntObjNS(5); 
    group_queues = new HashMap(5);
    thPoolTracker = new ServiceTracker(Activator.context, 
    		                               ( threadPoolManagerClass == null ? ( threadPoolManagerClass = loadClass( "com.zalnoren.util.threadpool.ThreadPoolManager" ) ) : threadPoolManagerClass ).getName(), 
                                       null);
    thPoolTracker.open();
    tracker = new HandlersTracker(Activator.context, this);
    tracker.open();
    if ( Activator.useWatchdog )
    {
      timerTracker = new ServiceTracker(Activator.context, 
                                        ( timerClass == null ? ( timerClass = loadClass( "com.zalnoren.util.timer.Timer" ) ) : timerClass ).getName(), 
                                        null);
      timerTracker.open();
    }
    // pa stays null without a security manager, and every use of pa below is guarded by the same
    // Activator.sm check.
    if (Activator.sm != null)
      pa = new DeliveryAction(this); 
      
    osgiListener = new AllFrameworkListenersImpl(this, Activator.log);
    
    Activator.context.addBundleListener(osgiListener);
    Activator.context.addServiceListener(osgiListener);
    Activator.context.addFrameworkListener(osgiListener);
  }    
    
  /** Place a event in the queue and return. */
  public void postEvent(final Event event)
  {
    // Passes no framework event, and turns on both the publish permission check and the resource
    // context switch.
    dispatchEvent(event, event.getTopic(), false, true, true, null);
  }
  
  /** Wait until the event is delivered. */
  public void sendEvent(final Event event) 
  {
    dispatchEvent(event, event.getTopic(), true, true, true, null);
  }
  
  /**
   * Listeners are removed first so no new dispatch starts. Each active queue is then told to end
   * by clearing run and waking its thread; inactive queues have no thread to wake. The timer
   * tracker, opened only with the watchdog on, is closed last.
   */
  void stop()
  {
    Activator.context.removeBundleListener(osgiListener);
    Activator.context.removeServiceListener(osgiListener);
    Activator.context.removeFrameworkListener(osgiListener);
    
    tracker.close(); //stop the tracker
    thPoolTracker.close(); //stop the tracker of the thread pool service
    synchronized(queue)
    {
      if ( queue.active )
      {
        queue.run = false;
        queue.notifyAll();
      }
    }
    // The tracker lock is the one dispatchEvent holds while adding to these queues, so no event is
    // enqueued while they are being stopped.
    synchronized(tracker)
    {
      ASynchQueue prio_queue = null;
      for (int i = 0; i < prio_queues.values.length; i++)
      {        
        // Empty slots of the priority table are null and are skipped.
        if ( (prio_queue = (ASynchQueue)prio_queues.values[i]) != null )      
        {
          if ( prio_queue.active )
          {
            synchronized(prio_queue)
            {
              prio_queue.run = false;
              prio_queue.notifyAll();
            }
          }
        }
      }     
      Collection collection = group_queues.values();
      Iterator iterator = collection.iterator();
      while(iterator.hasNext())
      {
        ASynchQueue group_queue = (ASynchQueue)iterator.next();
        if ( group_queue != null )
        {
          if ( group_queue.active )
          {
            synchronized(group_queue)
            {
              group_queue.run = false;
              group_queue.notifyAll();
            }
          }
        }
      }
    }
    if (timerTracker != null)
      timerTracker.close(); //stop the tracker of the timer service
  }
  
  /**
   * synch selects sendEvent or postEvent behaviour. security turns on the publish check and the
   * privileged paths. resman turns on the resource context switch. event may be null, in which
   * case it is built from osgiEvent, but only after some handler is found.
   */
  void dispatchEvent(Event event, String topic, boolean synch, boolean security, boolean resman, Object osgiEvent)
  {
    String ctx = null;
    // If the switch fails the event is dropped after logging, and the finally block below is never
    // reached because the try starts after the switch.
    if (resman && Activator.resman != null)
    {
      try
      {
        ctx = Activator.resman.switchToBundleContext(Activator.eventAdminBundle);
      }
      catch (Exception exc)
      {
        Log log = Activator.log;
        if (log != null)
          log.error(NLS.fmt("[Event Admin] Error switching to resource context: {0}", Activator.eventAdminBundle), exc);
        return;
      }
    }
    
    try
    {
    // Read once into a local so that a concurrent change to the static field cannot split this
    // dispatch across two trackers.
    HandlersTracker tracker = EventAdminImpl.tracker;
    if (tracker == null) // when stopped the registred listeners could still call
      return; // postEvent/sendEvent if the listening thread are not stopped before

    // checkPermission throws a SecurityException, so a caller without publish rights delivers
    // nothing.
    if (security && Activator.sm != null)
      Activator.sm.checkPermission(new TopicPermission(topic, TopicPermission.PUBLISH));

    // Filled with pairs: the group list, then its data array as seen now. Each pair raises the
    // group's shared count and must be matched by one decrement in deliverEvent.
    SimpleArrayList handlers = new SimpleArrayList(5);
    boolean empty = true;
    synchronized (tracker)
    { 
      if (tracker.all.size > 0)
      { // add all event handlers
        handlers.add(tracker.all);
        handlers.add(tracker.all.data);
        tracker.all.shared++;
        empty = false;
      }
      // getHandlers returns true when nothing was found, so empty stays true only if every lookup
      // misses.
      empty &= getHandlers(topic, tracker.topics, handlers);
      if (tracker.topicsW.size() > 0)
      { // check OSGi or MBS topics
        int index;
        String subTopic;
        int level = 0;
        int ind = 0;
        int len = topic.length();
        // level becomes the number of leading segments that equal those of the longest SERV_TOPICS
        // entry. For "org/osgi/framework/BundleEvent/STARTED", "org" and "osgi" match, each
        // followed by '/', but "service" does not, so level is 2.
        for (; level < 4; level++)
          if (topic.regionMatches(OFFS[0][level], SERV_TOPICS[3], OFFS[0][level], LENS[0][level]) &&
              (len == OFFS[0][level] + LENS[0][level] || topic.charAt(OFFS[0][level] + LENS[0][level]) == '/'))
            continue;
          else
            break;
        // After the "org/osgi" prefix the framework row is tried. In the example, "framework" at
        // offset 9 matches and "ServiceEvent" does not, so level rises to 3 and ind picks row 1.
        if (level == 2)
        {
          int lv = level;
          for (; level < 4; level++)
            if (topic.regionMatches(OFFS[1][level], FW_TOPICS[1], OFFS[1][level], LENS[1][level]) &&
                (len == OFFS[1][level] + LENS[1][level] || topic.charAt(OFFS[1][level] + LENS[1][level]) == '/'))
              continue;
            else
              break;
          if (level > lv)
            ind = 1;
        }
        else if (level == 0)
        {
          // A topic whose first segment is not the SERV one may start with the MBS prefix instead;
          // if nothing matches there either, ind stays 0 and level stays 0.
          int lv = level;
          for (; level < 4; level++)
            if (topic.regionMatches(OFFS[2][level], MBS_TOPICS[3], OFFS[2][level], LENS[2][level]) &&
                (len == OFFS[2][level] + LENS[2][level] || topic.charAt(OFFS[2][level] + LENS[2][level]) == '/'))
              continue;
            else 
              break;
          if (level > lv)
            ind = 2;
        }
        
        // level now indexes the deepest matched prefix, or is -1 when none matched, in which case
        // every parent topic is built with substring.
        level--;
        // Walks every proper prefix of the topic, from longest to shortest, looking each up in the
        // wildcard table; the full topic itself was already looked up exactly.
        for (index = topic.lastIndexOf('/'); index >= 0; index = subTopic.lastIndexOf('/'))
        {
          // When the cut point is the '/' after a known prefix, the constant string is reused.
          // Example: index 30 gives "org/osgi/framework/BundleEvent" by substring, 18 gives
          // FW_TOPICS[0], 8 gives SERV_TOPICS[1], 3 gives SERV_TOPICS[0], and the walk then ends.
          if (level >= 0 && index == OFFS[ind][level + 1] - 1)
            subTopic = ind == 2 ? MBS_TOPICS[level--] : (ind == 1 && level > 1 ? FW_TOPICS[level-- - 2] : SERV_TOPICS[level--]); 
          else
            subTopic = topic.substring(0, index);      
          empty &= getHandlers(subTopic, tracker.topicsW, handlers);
        }
      }
    }
    if (empty)
      return;
      
    // The event object is created only once at least one handler will receive it.
    if (event == null)
      event = AllFrameworkListenersImpl.getEvent(topic, osgiEvent);

    if (synch)
    {
      // DeliveryAction runs the delivery inside doPrivileged and checks the subscribe permission
      // passed to lock.
      if (Activator.sm != null) // use continuations
      {
        pa.lock(event, handlers, new TopicPermission(topic, TopicPermission.SUBSCRIBE));
        AccessController.doPrivileged(pa);
        return;
      }
      else
      {
        if (Activator.useWatchdogSynch) // use watchdog for synch event delivery
          new SynchNotifier(handlers, event, null, 0, 0);
        else
          deliverEvents(handlers, event, null);
      }
    }
    else  
    {
      // Every queue gets the same event and pair list. The first queue uses the shared counts
      // already raised above, and each further queue adds one more per group through incShared,
      // since each queue's delivery releases them once.
      synchronized (tracker)
      { //increment asynch priority queues, groups queues and queue
        boolean inc = false;
        ASynchQueue prio_queue = null;
        for (int i = 0; i < prio_queues.values.length; i++)
        {        
          if ( (prio_queue = (ASynchQueue)prio_queues.values[i]) != null &&
                prio_queue.handlersCount > 0
             )
            synchronized(prio_queue)
            {
              prio_queue.events.put(event);
              prio_queue.events.put(handlers);
              if (inc)
              {
                incShared(handlers);
              }else{
                inc = true;
              }
              
              if ( prio_queue.active )
              {
                prio_queue.notify();
              }else{
                startAsynchQueue(prio_queue, security);
              }
            }
        }        
        Collection collection = group_queues.values();
        Iterator iterator = collection.iterator();
        while(iterator.hasNext())
        {
          ASynchQueue group_queue = (ASynchQueue)iterator.next();
          if ( group_queue != null &&
               group_queue.handlersCount > 0
             )
          {
            synchronized(group_queue)
            {
              group_queue.events.put(event);
              group_queue.events.put(handlers);
              if (inc)
              {
                incShared(handlers);
              }else{
                inc = true;
              }
              
              if ( group_queue.active )
              {
                group_queue.notify();
              }else{
                startAsynchQueue(group_queue, security);
              }
            }
          }
        }
        // The default queue is filled last and only when it has handlers, like the others.
        if ( queue.handlersCount > 0 )
        {
          synchronized(queue)
          {
            queue.events.put(event);
            queue.events.put(handlers);
            if (inc)
            {
              incShared(handlers);
            }else{
              inc = true;
            }
            if ( queue.active )
            {
              queue.notify();
            }else{              
              startAsynchQueue(queue, security);
            }
          }
        }
      }
    }    
    }
    finally
    {
      // ctx is non-null only when the switch above succeeded, so only a real switch is undone.
      if (ctx != null)
      {
        try
        {
          Activator.resman.switchToContext(ctx);
        }
        catch (Exception exc)
        {
          Log log = Activator.log;
          if (log != null)
            log.error(NLS.fmt("[Event Admin] Error switching to resource context: {0}", ctx), exc);
        }
      }
    }
  }

  /**
   * Steps by two because handlers alternates group lists and their data arrays; only the group
   * entries are counted.
   */
  void incShared(SimpleArrayList handlers)
  {
    for (int i = 0; i < handlers.size; i+=2)
    {
      ((SimpleArrayList)handlers.data[i]).shared++;
    }
  }
  
  /**
   * The caller holds the queue's lock. Under a security manager the start goes through
   * DeliveryAction and this method returns before marking the queue active.
   */
  void startAsynchQueue(ASynchQueue queue, boolean security)
  {
    if (security && Activator.sm != null) 
    {
      pa.lock(queue);
      AccessController.doPrivileged(pa);
      return;
    }
    // Falls back to a plain thread named after the queue when no thread pool service is tracked.
    ThreadPoolManager thPool = (ThreadPoolManager)thPoolTracker.getService();
    if (thPool == null)
    { //if no thread pool service is resgistered
      Thread th = new Thread( queue, queue.thname);      
      if (queue.priority > 0)
        th.setPriority(getThPriority(queue));
      th.start();
    }else{
      thPool.execute(queue, queue.priority > 0 ? getThPriority(queue) : Thread.NORM_PRIORITY, queue.thname );      
    }
    queue.active = true;
  }
  
  /**
   * Maps queue priority to a thread priority. For example, 30 gives 10 - 3 = 7, 5 gives 10, and 80
   * gives 2, which is raised to Thread.NORM_PRIORITY.
   */
  static int getThPriority(ASynchQueue queue)
  {
    int priority = 10 - queue.priority/10;   
    if ( priority < Thread.NORM_PRIORITY )     
      priority = Thread.NORM_PRIORITY;
    return priority;
  }
  
  /**
   * Walks the pairs in order on the caller's thread with no priority or group filter. Each call
   * returns 0 when prepare is still true, which carries that state into the next group.
   */
  static void deliverEvents(SimpleArrayList handlers, Event event, Object perm)
  {
    HandlersTracker tracker = EventAdminImpl.tracker;
    boolean prepare = true;
    if (tracker != null) 
      for (int i = 0; i < handlers.size; i++)
        prepare = (0 == deliverEvent(event, (SimpleArrayList)handlers.data[i], (Object[])handlers.data[++i], tracker, perm, null, -1, 0, -1, null, prepare));
  }
  
  /**
   * Adds hs and its current data array as one pair and raises hs.shared. Returns true, meaning
   * nothing was found, when the topic has no group.
   */
  boolean getHandlers(String topic, HashMap topics, SimpleArrayList handlers)
  {
    SimpleArrayList hs = (SimpleArrayList)topics.get(topic);
    if (hs != null)
    { // add handlers group to deliver
      handlers.add(hs);
      handlers.add(hs.data);
      hs.shared++;
      return false;
    }
    return true;
  }
  
  /**
   * Delivers from index j onward to wrappers whose priority matches, where -1 means any, and whose
   * group equals group, where null matches only null. Returns 2 when a listener was judged hanged,
   * otherwise 0 or 1 for the final prepare value.
   */
  static int deliverEvent(Event event, SimpleArrayList hs, Object[] hsd, HandlersTracker tracker, Object perm, HangedCallback hcb, int id, int j, int priority, String group, boolean prepare)
  {
    HandlerWrapper hw = null;
    for (;j < hsd.length; j++)
    { //get and deliver to each listener in the group
      hw = (HandlerWrapper)hsd[j];
      // A null slot ends the used part of the data array.
      if (hw == null)
        break;
      if (((priority == -1) || (priority == hw.priority)) && ((group == null && hw.group == null) || (group != null && group.equals(hw.group))) && !hw.blacklisted)
      {
        EventHandler handler = hw.getHandler(tracker);
        if (handler != null)
        {
          if (HandlerWrapper.isHanged(handler))
          { // do not deliver events to hanged listener
            Log log = Activator.log;
            if (log != null)
              log.warning(NLS.fmt("[Event Admin] Event {0} will not be delivered to hanged listener {1}", event, handler), null);
            continue;
          }
          // Before each call the callback records the wrapper, the service, the start tick and the
          // index, under its own lock.
          if (hcb != null)
          {
            synchronized(hcb)
            { //set information about the delivered listener
              hcb.bad = hw;
              hcb.badService = handler;
              hcb.time = Time.getTick();
              hcb.offset = j;
            }
          }
          prepare = hw.deliverEvent(event, tracker, perm, prepare);
          if (hcb != null)
          {
            synchronized(hcb)
            {
              // If hcb.id changed during the call, the listener is treated as hanged and delivery
              // stops here.
              if (id == hcb.id)
              { //no listeners are hanged close delivery notification 
                hcb.bad = null;
                hcb.badService = null;
                continue;
              }
              else
              { // current listener is hanged
                HandlerWrapper.removeHanged(handler);
                return 2;
              }
            }
          } 
        }
      }
    }
    //close the deliver procedure
    if (hcb != null)
      synchronized(hcb)
      {
        hcb.offset = 0;        
      }
    // The shared count is lowered only under the tracker lock and only while the group still holds
    // this same snapshot.
    synchronized (tracker)
    {
      if (hs.data == hsd && (j == hsd.length || hw == null))
        hs.shared--;
      return prepare ? 0 : 1;
    }
  }    
    
  /**
   * A missing class is turned into NoClassDefFoundError, the error a failed class literal would
   * throw.
   */
  static Class loadClass( String className )
  {    
    try
    {
      return Class.forName( className );
    }  
    catch( ClassNotFoundException cnfe )
    {
      throw new NoClassDefFoundError( cnfe.getMessage() );
    }
  }

  //cached classes of the tracked services
  static Class threadPoolManagerClass;
  static Class timerClass;
}
