package com.brasario.main.event;

/*
 * Fired when the unread counter has been updated.
 * */
public class UnreadCounterUpdated {
	
	/**
	 * Carries no count; the event's type alone reports the change.
	 */
	public UnreadCounterUpdated() {
		// default Constructor
	}
}
