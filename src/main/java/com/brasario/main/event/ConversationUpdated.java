/*
 * Wraps a ConversationTable with an updateView flag that defaults to false.
 */
package com.brasario.main.event;

import com.brasario.main.model.ConversationTable;

public class ConversationUpdated {
    public ConversationTable conversation;
    public boolean updateView = false;
}
