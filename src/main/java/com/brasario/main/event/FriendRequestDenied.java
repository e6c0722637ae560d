/*
 * Holds a request id and a user id as public ints.
 */
package com.brasario.main.event;

public class FriendRequestDenied {
    public int requestid;
    public int userId;
}
