package com.brasario.main.event;

/**
 * This event is fired when we are done loading the store items from the
 * server.
 * 
 */
public class StoreItemsReceived {

    /**
     * Carries no data; only the event's type reports that loading finished.
     */
    public StoreItemsReceived() {
	// Default Constructor
    }

}
