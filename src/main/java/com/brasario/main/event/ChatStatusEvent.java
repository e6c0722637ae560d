/*
 * Pairs a sender string with a GHUtils.ChatStatus value; both are public and start unset.
 */
package com.brasario.main.event;

import com.brasario.main.utils.GHUtils;

public class ChatStatusEvent {
    public String fromUser;
    public GHUtils.ChatStatus status;
}
