/*
 * Holds a public list of integer message ids, null until it is assigned.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class NewMessage {
    public ArrayList<Integer> messageList;
}
