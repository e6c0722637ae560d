package com.brasario.main.event;

import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.chatstates.ChatStateManager;

/**
 * All four fields start null and are handed to receivers by reference, not copied.
 */
public class UserPresence {
	//user presence object
	public Presence presence;
	public String user;
	//xmpp chat manager and chat state manager objects
	public ChatManager chatManager;
	public ChatStateManager chatstateManager;

	}
