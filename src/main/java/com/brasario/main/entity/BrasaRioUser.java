package com.brasario.main.entity;

import com.brasario.main.model.UserTable;

/**
 * The logged-in user. It is the same data as a stored UserTable row; the accessors read and
 * write the row's fields.
 */
public class BrasaRioUser extends UserTable {

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * 0 means no device id has been given yet.
	 */
	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
}
