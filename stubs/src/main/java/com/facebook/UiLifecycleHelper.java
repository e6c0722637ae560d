// Stand-in for com.facebook.UiLifecycleHelper of the Facebook SDK for Android 3.x. Facebook
// sign-in is an outside service and is not rebuilt here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Ties an activity's lifecycle to the active Session: onCreate makes an active session when
 * there is none, and from onResume to onPause the callback hears the state changes of the active
 * session and of any session made active meanwhile (as the LoginButton does).
 */
public class UiLifecycleHelper {

	private final Activity activity;
	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(activity));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.addCallback(callback);
		}
		// Only one activity is in front at a time: this helper takes over from any not paused.
		Session.clearActiveSessionCallbacks();
		Session.addActiveSessionCallback(callback);
	}

	public void onPause() {
		Session.removeActiveSessionCallback(callback);
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.removeCallback(callback);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/** The session keeps no state worth saving. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
