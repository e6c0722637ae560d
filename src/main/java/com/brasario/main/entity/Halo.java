/*
 * Serializable bean for one halo, holding its id, content, sender, read and sent flags,
 * timestamps, translation, vote state and two attribute lists. It also owns a Contact and two
 * per-thread maps of responses and unread counts, which callers fill and read through the returned
 * live objects. Sorting puts the most recently updated halo first, and equality and hashing depend
 * only on haloId.
 */
package com.brasario.main.entity;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brasario.main.model.Attributes;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Halo bean object
 * 
 */
public class Halo implements Comparable<Halo>, Serializable {
	private int haloId;
	private Contact contact = new Contact();
	public boolean HaloDirection;
	/**
	 * SENT is false and RECEIVED is true, so a boolean direction can be checked against these
	 * names.
	 */
	public final static boolean SENT = false, RECEIVED = true;
	private int cId;

	/**
	 * thread contents; neither map can be serialized, so a deserialized halo starts both empty
	 */
	private transient SparseArray<List<Response>> responses = new SparseArray<List<Response>>();
	/**
	 * Thread unread contents
	 */
	private transient SparseIntArray threadUnreadCount = new SparseIntArray();

	/**
	 * halo contents
	 */
	private char haloType;
	private String content;
	private String fromAddress;
	private boolean read;
	private boolean sent;
	private Date createdAt;
	private Date updatedAt;
	private int unreadResponsesCount;
	
	private String haloImage;
	

	/**
	 * Translations
	 */
	private String language; // Language code reference
	private String translation; // Translated halo content
	private boolean useTranslation; // Show translation or org text

	/**
	 * Voting stats
	 */
	private int voteCount;

	private boolean voteUp;

	private ArrayList<Attributes> attributeList = new ArrayList<Attributes>();
	private ArrayList<Attributes> userattributeList = new ArrayList<Attributes>();

	public Halo() {

	}

	/**
	 * Deserialization skips this class's constructor and field initialisers, so without these two
	 * assignments both transient maps would come back null. defaultReadObject has to run first to
	 * restore the non-transient fields from the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		responses = new SparseArray<List<Response>>();
		threadUnreadCount = new SparseIntArray();
	}

	/**
	 * Translations
	 */
	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getTranslation() {
		return translation;
	}

	public void setTranslation(String translation) {
		this.translation = translation;
	}

	public boolean isUseTranslation() {
		return useTranslation;
	}

	public void setUseTranslation(boolean useTranslation) {
		this.useTranslation = useTranslation;
	}

	/**
	 * Voting stats
	 */

	public int getVoteCount() {
		return voteCount;
	}

	public void setVoteCount(int voteCount) {
		this.voteCount = voteCount;
	}

	public boolean isVoteUp() {
		return voteUp;
	}

	public void setVoteUp(boolean isVoteUp) {
		this.voteUp = isVoteUp;
	}

	/**
	 * Sorts in descending order of updatedAt. Example: this at 10:05 and another at 10:00 gives
	 * -1, so this halo comes first. A null argument or a null date on either side gives 0 and
	 * leaves the pair unordered.
	 */
	@Override
	public int compareTo(Halo another) {
		if (another == null || getUpdatedAt() == null
				|| another.getUpdatedAt() == null)
			return 0;

		Timestamp curr = new Timestamp(getUpdatedAt().getTime());
		Timestamp other = new Timestamp(another.getUpdatedAt().getTime());
		if (curr.after(other))
			return -1;

		else if (curr.before(other))
			return 1;

		else if (curr.equals(other))
			return 0;

		return 0;
	}

	/**
	 * getters and setters
	 */

	public int getHaloId() {
		return haloId;
	}

	public void setHaloId(int haloId) {
		this.haloId = haloId;
	}

	/**
	 * There is no setter, so callers change the returned Contact in place.
	 */
	public Contact getContact() {
		return contact;
	}

	public char getHaloType() {
		return haloType;
	}

	public void setHaloType(char haloType) {
		this.haloType = haloType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String message) {
		this.content = message;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	public boolean isRead() {
		return read;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public boolean isSent() {
		return sent;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	public int getUnreadResponsesCount() {
		return unreadResponsesCount;
	}

	public void setCId(int cId) {
		this.cId = cId;
	}

	public int getCId() {
		return cId;
	}

	public void setUnreadResponsesCount(int unreadResponsesCount) {
		this.unreadResponsesCount = unreadResponsesCount;
	}

	/**
	 * Returns the live map rather than a copy, so whatever a caller adds is kept on this halo and
	 * lost on serialization.
	 */
	public SparseArray<List<Response>> getResponses() {
		return responses;
	}

	public SparseIntArray getThreadUnreadCount() {
		return threadUnreadCount;
	}

	public void addAttributeToList(Attributes atr) {

		attributeList.add(atr);

	}

	public void clearAttributeList() {
		attributeList.clear();
	}

	public ArrayList<Attributes> getAttributeList() {
		return attributeList;
	}

	/**
	 * The given list becomes the field itself without copying, so later changes made through
	 * either reference are seen by both.
	 */
	public void setAttributeList(ArrayList<Attributes> attribute_list) {
		attributeList = attribute_list;
	}

	public void addUserAttributeToList(Attributes atr) {

		userattributeList.add(atr);

	}

	public void clearUserAttributeList() {
		userattributeList.clear();
	}

	public ArrayList<Attributes> getUserAttributeList() {
		return userattributeList;
	}

	public void setUserAttributeList(ArrayList<Attributes> attribute_list) {
		userattributeList = attribute_list;
	}

	/**
	 * Two halos with the same haloId are equal even if every other field differs. Unsaved halos
	 * that still hold the default id 0 are all equal to each other.
	 */
	@Override
	public boolean equals(Object h) {
		return (h instanceof Halo) && (this.haloId == ((Halo) h).haloId);
	}

	/**
	 * Returning haloId keeps the hash consistent with equals.
	 */
	@Override
	public int hashCode() {
		return haloId;
	}

	public String getHaloImage() {
		return haloImage;
	}

	public void setHaloImage(String haloImage) {
		this.haloImage = haloImage;
	}

}
