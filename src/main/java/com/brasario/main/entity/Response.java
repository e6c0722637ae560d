/*
 * Bean for one response, holding its id, parent haloId, sender and recipient user ids, type,
 * content, flags, creation time and a database row key. Sorting puts the oldest first, the reverse
 * of Halo. It has no equals override, so two instances count as equal only when they are the same
 * object.
 */
package com.brasario.main.entity;

import java.sql.Timestamp;
import java.util.Date;

public class Response implements Comparable<Response> {
	private int responseId;
	private int haloId;
	private Contact contact = new Contact();

	private int toUserId;
	private int fromUserId;

	public boolean ResponseDirection;

	public final static boolean SENT = false, RECEIVED = true;

	private char responseType;
	private String content;
	private boolean read;
	private boolean sent;
	private Date createdAt;
	/**
	 * Row key for responses DB.
	 */
	public int responseKey;
	private int cId;
	
	/**
	 * Sorts in ascending order of createdAt. Example: this at 10:00 and another at 10:05 gives -1,
	 * so the earlier response comes first. A null argument or a null date gives 0.
	 */
	@Override
	public int compareTo(Response another) {
		
		if (another == null || getCreatedAt() == null
				|| another.getCreatedAt() == null)
			return 0;

		Timestamp curr = new Timestamp(getCreatedAt().getTime());
		Timestamp other = new Timestamp(another.getCreatedAt().getTime());
		if (curr.after(other))
			return 1

			;
		else if (curr.before(other))
			return -1;

		else if (curr.equals(other))
			return 0;

		return 0;
	}

	public int getResponseId() {
		return responseId;
	}

	public void setResponseId(int responseId) {
		this.responseId = responseId;
	}

	public int getHaloId() {
		return haloId;
	}

	public void setHaloId(int haloId) {
		this.haloId = haloId;
	}

	/**
	 * Returns the live Contact; updateContact swaps in a different object rather than changing
	 * this one.
	 */
	public Contact getContact() {
		return contact;
	}

	public int getToUserId() {
		return toUserId;
	}

	public void setToUserId(int toUserId) {
		this.toUserId = toUserId;
	}

	public int getFromUserId() {
		return fromUserId;
	}

	public void setFromUserId(int fromUserId) {
		this.fromUserId = fromUserId;
	}

	public char getResponseType() {
		return responseType;
	}

	public void setResponseType(char responseType) {
		this.responseType = responseType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public int getResponseKey() {
		return responseKey;
	}

	public void setResponseKey(int responseKey) {
		this.responseKey = responseKey;
	}

	public void setCId(int cId) {
		this.cId = cId;
	}
	public int getCId() {
		return cId;
	}

	public void updateContact(Contact contact) {
		this.contact = contact;
	}
}
