package com.brasario.main.entity;

import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.MessageTable;

/**
 * Wraps a conversation row with its unread count and last message for display.
 */
public class Conversation {
	private ConversationTable conversation = null;
	int unreadCount;
	MessageTable lastMessage;

	public void setConversation(ConversationTable conversation) {
		this.conversation = conversation;
	}

	public ConversationTable getConversation() {
		return conversation;
	}

	public void setUnreadMessages(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setLastMessage(MessageTable lastMessage) {
		this.lastMessage = lastMessage;
	}

	public MessageTable getLastMessage() {
		return lastMessage;
	}

	/**
	 * Equal when both conversations carry the same conversationid; unread count and last message
	 * are ignored. Both objects need a conversation set, or this throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Conversation) {
			Conversation c = (Conversation) o;

			if (this.conversation.conversationid == c.getConversation().conversationid) {
				return true;
			}
		}
		return false;
	}

}
