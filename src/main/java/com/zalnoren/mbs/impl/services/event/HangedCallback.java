package com.zalnoren.mbs.impl.services.event;

import org.osgi.service.event.EventHandler;

/**
 * HangedCallback keeps the state of a synchronous delivery needed to detect a hanged event handler.
 */
public class HangedCallback {
	/**
	 * HandlerWrapper of hanged handler.
	 */
	HandlerWrapper bad;
	
	/**
	 * The handler currently receiving the event, which may be hanged.
	 */
	EventHandler badService;
	
	/**
	 * The handlers to deliver the event to: handler lists, each followed by its data array.
	 */
	SimpleArrayList handlers = null;
	
	/**
	 * Tick at which the delivery to the current handler started.
	 */
	long time;
	
	/**
	 * Increased each time a hanged handler is detected.
	 */
	int id = 0;
	
	/**
	 * Index in <code>handlers</code> of the list which contains the current handler.
	 */
	int index = 0;
	
	/**
	 * Index of the current handler in this list.
	 */
	int offset = 0;
}
