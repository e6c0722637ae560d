/*
 * Holds a public list of conversation ids, null until a caller assigns it.
 */
package com.brasario.main.event;

import java.util.ArrayList;

public class ConversationUpdatedIds {
    public ArrayList<Integer> conversationids;
}
