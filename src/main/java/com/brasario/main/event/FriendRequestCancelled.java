/*
 * Holds request and user ids plus a requestReceived flag, all as public fields.
 */
package com.brasario.main.event;

public class FriendRequestCancelled {
    public int requestid;
    public int userId;
    public boolean requestReceived;
}
