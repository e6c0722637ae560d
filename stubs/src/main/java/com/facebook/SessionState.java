// Stand-in for com.facebook.SessionState of the Facebook SDK for Android 3.x. Facebook sign-in is
// an outside service and is not rebuilt here.
package com.facebook;

public enum SessionState {
	/** Made, not opened yet. */
	CREATED(false, false),
	/** Logged in. */
	OPENED(true, false),
	/** The log-in attempt failed. */
	CLOSED_LOGIN_FAILED(false, true),
	/** Logged out. */
	CLOSED(false, true);

	private final boolean opened;
	private final boolean closed;

	SessionState(boolean opened, boolean closed) {
		this.opened = opened;
		this.closed = closed;
	}

	public boolean isOpened() {
		return opened;
	}

	public boolean isClosed() {
		return closed;
	}
}
