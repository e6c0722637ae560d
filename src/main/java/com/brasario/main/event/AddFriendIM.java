/*
 * Holds one public user string and no behaviour; callers set it directly.
 */
package com.brasario.main.event;

public class AddFriendIM {
    public String user;
}
