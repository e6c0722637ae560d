/*
 * Mutable bean for a user's profile fields, counters, cover photo and location. Most string
 * setters turn null into an empty string, setGender maps one-letter codes to labels the caller
 * supplies, and setBirthday can parse an ISO 8601 string.
 */
package com.brasario.main.entity;

import com.brasario.main.utils.DateHelper;

import java.text.ParseException;
import java.util.Date;

public class UserProfile {
	private String mFirstName, mLastName, mEmail, mBio, mGender;
	private String mImageHash;
	private String mInterests;
	private Date mBirthday;
	private String mPhone;

	private int totalImages, totalFriends;
	private String coverPhoto;
	private String location;

	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * Like setLastName, setEmail, setBio and setPhone, this stores "" for null, but a getter
	 * called before any setter still returns null.
	 */
	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName == null ? "" : mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName == null ? "" : mLastName;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail == null ? "" : mEmail;
	}

	public String getBio() {
		return mBio;
	}

	public void setBio(String bio) {
		this.mBio = bio == null ? "" : bio;
	}

	public String getGender() {

		return mGender;
	}

	/**
	 * "M" or "F", in any case, is replaced by the matching supplied label, and any other value is
	 * kept as given. Example: ("m", "Male", "Female") stores "Male", "X" stores "X", and null
	 * stores "".
	 */
	public void setGender(String gender, String male, String female) {
		gender = gender == null ? "" : gender;
		if (gender.equalsIgnoreCase("M"))
			gender = male;
		else if (gender.equalsIgnoreCase("F"))
			gender = female;

		this.mGender = gender;
	}

	public Date getBirthday() {
		return mBirthday;
	}

	/**
	 * The literal string "null" leaves the birthday unchanged. A null argument throws
	 * NullPointerException from equals, and a parse failure passes a ParseException to the caller.
	 */
	public void setBirthday(String mbirthday) throws ParseException {
		if (!mbirthday.equals("null"))
			this.mBirthday = DateHelper.parseISO8601(mbirthday);
	}

	public void setBirthday(Date mbirthday) {
		this.mBirthday = mbirthday;
	}

	public String getPhone() {
		return mPhone;
	}

	public void setPhone(String mPhone) {
		this.mPhone = mPhone == null ? "" : mPhone;
	}

	public String getImageHash() {
		return mImageHash;
	}

	/**
	 * Unlike the setters above, this one and setInterests, setCoverPhoto and setLocation store
	 * null as given.
	 */
	public void setImageHash(String imageHash) {
		mImageHash = imageHash;
	}

	public String getInterests() {
		return mInterests;
	}

	public void setInterests(String interests) {
		mInterests = interests;
	}

	public void setCoverPhoto(String coverPhoto) {
		this.coverPhoto = coverPhoto;
	}

	public String getCoverPhoto() {
		return coverPhoto;
	}

	public void setTotalImages(int number) {
		totalImages = number;
	}

	public int getTotalImages() {
		return totalImages;
	}

	public void setTotalfriends(int number) {
		totalFriends = number;
	}

	public int getTotalFriends() {
		return totalFriends;
	}
	public String getLocation(){
		return location;
	}
	public void setLocation(String location){
		this.location = location;
	}

}
