package com.brasario.main.event;

/**
 * Event asking the request service to stop.
 * 
 */
public class StopRequestService {

    /**
     * Carries no data; the event's type alone is the signal.
     */
    public StopRequestService() {
	// Default Constructor
    }

}
