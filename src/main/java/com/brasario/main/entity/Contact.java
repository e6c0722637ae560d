package com.brasario.main.entity;

import com.brasario.main.model.ContactTable;

/**
 * Contact bean object. It is the same data as a stored ContactTable row; the accessors read and
 * write the row's fields.
 */
public class Contact extends ContactTable {

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageHash() {
		return imageHash;
	}

	public void setImageHash(String imageHash) {
		this.imageHash = imageHash;
	}

	public char getGender() {
		return gender;
	}

	public void setGender(char gender) {
		this.gender = gender;
	}

	public boolean getShowImage() {
		return showimage;
	}

	public void setShowImage(boolean showImage) {
		this.showimage = showImage;
	}

	public int getTotalFriends() {
		return friendscount;
	}

	public void setTotalFriends(int totalFriends) {
		this.friendscount = totalFriends;
	}
}
