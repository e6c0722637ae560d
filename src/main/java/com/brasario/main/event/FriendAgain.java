/*
 * Holds a single public friend id, zero until a caller sets it.
 */
package com.brasario.main.event;

public class FriendAgain {
    public int friendid;
}
