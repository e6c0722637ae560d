/*
 * Event holding two ids, friendid and otherUserid, as public fields.
 */
package com.brasario.main.event;

public class Unfriend {
	public int friendid;
	public int otherUserid;
}
