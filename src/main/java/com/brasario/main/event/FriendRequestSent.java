/*
 * Holds the target user's id as one public int field.
 */
package com.brasario.main.event;

public class FriendRequestSent {
    public int requestToUserId;
}
