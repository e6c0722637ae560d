/*
 * Holds sender, recipient and message strings as public fields, null until set.
 */
package com.brasario.main.event;

public class ReceivedIM {
    public String fromUser;
    public String toUser;
    public String message;
}
