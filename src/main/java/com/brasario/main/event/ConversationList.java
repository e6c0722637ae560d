/*
 * Holds two public flags, fullList and success, both false until set.
 */
package com.brasario.main.event;

public class ConversationList {
    public boolean fullList;
    public boolean success;
}
