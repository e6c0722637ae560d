/*
 * Holds request, user and friend ids as public int fields, zero until set.
 */
package com.brasario.main.event;

public class FriendRequestConfirmed {
    public int requestid;
    public int userId;
    public int friendid;
}
