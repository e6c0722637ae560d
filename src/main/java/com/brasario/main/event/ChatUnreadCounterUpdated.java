/*
 * Has no fields; an instance carries nothing beyond its own type.
 */
package com.brasario.main.event;

public class ChatUnreadCounterUpdated {

    public ChatUnreadCounterUpdated() {
    }
}
