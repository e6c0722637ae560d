/*
 * Holds the requesting user's id as one public int field.
 */
package com.brasario.main.event;

public class FriendRequestReceived {
    public int requestFromUserId;
}
