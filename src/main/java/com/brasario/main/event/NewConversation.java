/*
 * Wraps one ConversationTable in a public field, null until it is assigned.
 */
package com.brasario.main.event;

import com.brasario.main.model.ConversationTable;

public class NewConversation {
    public ConversationTable conversation;
}
