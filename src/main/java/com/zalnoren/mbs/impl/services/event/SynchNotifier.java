/*
 * Delivers one event synchronously on a pool thread or a new thread while the calling thread
 * watches it. run passes this object as the HangedCallback to EventAdminImpl.deliverEvent, and the
 * constructor reads bad, badService and time from it to judge the handler currently being called.
 * The constructor waits in slices of timeout plus Activator.COMFORT_DELAY_PERIOD. When the
 * current handler has run past Activator.timeout, it counts the handler as hanged, may blacklist
 * and untrack it, and starts a new notifier at the next handler, leaving the stuck thread behind.
 */
package com.zalnoren.mbs.impl.services.event;

import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.time.Time;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

class SynchNotifier extends HangedCallback implements Runnable{
	
	HandlersTracker tracker;
	Event event;
	Object perm;
	boolean finished=false;
	/**
	 * Delivers the event in a separate thread and watches it. If a handler does not return within
	 * the timeout, it is counted as hanged, optionally blacklisted, and the delivery continues with
	 * the next handler in a new notifier.
	 *
	 * @param handlers    handler lists, each followed by its data array
	 * @param event       the event to deliver
	 * @param perm        the permission the handlers must have
	 * @param startIndex  index of the handler list to start from
	 * @param startOffset index of the handler in that list to start from
	 */
	public SynchNotifier(SimpleArrayList handlers, Event event, Object perm,int startIndex,int startOffset){
		tracker=EventAdminImpl.tracker;
		index=startIndex;
		offset=startOffset;
		// Without a tracker nothing is delivered and the constructor returns at once.
		if(tracker!=null){
			this.handlers=handlers;
			this.event=event;
			this.perm=perm;
			ThreadPoolManager thPool = (ThreadPoolManager)EventAdminImpl.thPoolTracker.getService();
			if(thPool==null){
				new Thread(this,"EventAdmin Synch Dispatcher").start();
			}else{
				thPool.execute(this,"EventAdmin Synch Dispatcher");
			}
			boolean newth=false;
			while(true){
				HandlerWrapper blacklist=null;
				EventHandler badHandler=null;
				synchronized(this){
					if(finished)break;
					try {
						wait(Activator.timeout+Activator.COMFORT_DELAY_PERIOD);
					} catch (Throwable exc) {
					}
					if(finished)break;
					// the current handler is hanged only if it exceeded the timeout
					if(bad==null||(Time.getTick()-time<=Activator.timeout)){
						continue;
					}
					newth=true;
					HandlerWrapper.addHanged(bad,badService);
					id++;
					badHandler=badService;
					if(Activator.blacklist){
						blacklist = bad;      // blacklist the hanged handler
						blacklist.blacklisted=true;
					}
				}
				if(newth){
					final Log log = Activator.log;
					if (log != null)
						log.warning(
								NLS
								.fmt(
										"[Event Admin] Hanged Synch EventHandler: {0} loaded by {1}",
										badHandler,badHandler.getClass().getClassLoader()), null);
				}
				if(blacklist!=null){
					final Log log = Activator.log;
					if (log != null)
						log.warning(
								NLS
								.fmt(
										"[Event Admin] Blacklisting Hanged Synch EventHandler: {0}",
										badHandler), null);
					HandlersTracker tracker = EventAdminImpl.tracker;
					if (tracker != null) {
						// untrack is called under the tracker's monitor, as the other callers of
						// untrack do.
						synchronized (tracker) {
							tracker.untrack(blacklist, false);
						}
					}
				}
				if(newth){
					stepPastHanged();
					// After the last handler, no new notifier is started.
					if(index<handlers.size){
						new SynchNotifier(handlers,event,perm,index,offset);
					}
				}
				break;
			}
		}
	}
	
	public void run(){
		int id=this.id;
		int state=0;
		boolean prepare=true;
		// index advances twice per pass to skip the data array. A state of 2 ends this thread
		// without setting finished, and only state 0 keeps preparing the event for the next
		// handler.
		for (int index = this.index; index < handlers.size; index++) {
			this.index = index;
			state = EventAdminImpl.deliverEvent(event,
					(SimpleArrayList)handlers.data[index],
					(Object[])handlers.data[(++index)],
					tracker,perm,this,id,offset,-1,null,prepare);
			if(state==2)return;
			prepare=state==0;
		}
		// Setting finished and calling notify under the monitor wakes the constructor that is
		// waiting on this object.
		synchronized(this){
			finished=true;
			notify();
		}
	}
	
	
}
