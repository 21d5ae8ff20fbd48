package com.zalnoren.mbs.impl.services.event;

import org.osgi.service.event.EventHandler;

/**
 * HangedCallback keeps the state of a delivery needed to detect a hanged event handler.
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

	/**
	 * Moves index and offset past the hanged handler. Handler lists alternate with their data arrays,
	 * so after the last handler of a list the next list is two slots on: a list of 3 at index 0 with
	 * the hang at offset 2 goes on at index 2, offset 0. The list's count is hs.size while hs.data is
	 * still the data array walked, otherwise the number of leading non-null entries of that array,
	 * since blacklisting the hanged handler may already have lowered hs.size.
	 */
	void stepPastHanged() {
		SimpleArrayList hs = (SimpleArrayList) handlers.data[index];
		Object[] data = (Object[]) handlers.data[index + 1];
		int size = 0;
		if (hs.data != data) {
			for (; size < data.length && data[size] != null; size++) {
			}
		} else {
			size = hs.size;
		}
		if (offset == size - 1) {
			offset = 0;
			index += 2;
		} else {
			offset++;
		}
	}
}
