package com.brasario.main.event;

/**
 * This event is fired when the user is trying to unblock an already blocked
 * user.
 * 
 */
public class UnblockUser {

    /**
     * Carries no user id; the event's type is all it holds.
     */
    public UnblockUser() {
	// default constructor
    }

}
