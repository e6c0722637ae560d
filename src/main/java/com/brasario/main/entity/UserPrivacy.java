/*
 * Holds seven independent boolean visibility flags for a user's profile, each with a plain getter
 * and setter.
 */
package com.brasario.main.entity;

public class UserPrivacy {

	/**
	 * Every flag starts false until its setter is called.
	 */
	private boolean showEmail, showBio, showGender, showBirthday, showPhone;

	private boolean showImage, showLocation;

	public boolean isShowEmail() {
		return showEmail;
	}

	public void setShowEmail(boolean showEmail) {
		this.showEmail = showEmail;
	}

	public boolean isShowBio() {
		return showBio;
	}

	public void setShowBio(boolean showBio) {
		this.showBio = showBio;
	}

	public boolean isShowGender() {
		return showGender;
	}

	public void setShowGender(boolean showGender) {
		this.showGender = showGender;
	}

	public boolean isShowBirthday() {
		return showBirthday;
	}

	public void setShowBirthday(boolean showBirthday) {
		this.showBirthday = showBirthday;
	}

	public boolean isShowPhone() {
		return showPhone;
	}

	public void setShowPhone(boolean showPhone) {
		this.showPhone = showPhone;
	}

	public boolean isShowImage() {
		return showImage;
	}

	public void setShowImage(boolean showImage) {
		this.showImage = showImage;
	}

	public boolean isShowLocation() {
		return showLocation;
	}

	public void setShowLocation(boolean showLocation) {
		this.showLocation = showLocation;
	}

}
