/*
 * Bundles message, cId and request ids with a createdAt Date, all as public fields.
 */
package com.brasario.main.event;

import java.util.Date;

public class MessageSent {
    public int messageId;
    public int cId;
    public int requestid;
    public Date createdAt;
}
