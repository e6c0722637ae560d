// Stand-in for com.facebook.Session of the Facebook SDK for Android 3.x. Facebook sign-in is an
// outside service and is not rebuilt here: nothing goes over the network.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A Facebook login session. Opening one succeeds only when a test has named the signed-in user
 * with setTestUser: the session then becomes OPENED with that user's token, and the me-request
 * (Request.executeMeRequestAsync) answers with that user. Otherwise a login attempt ends in
 * CLOSED_LOGIN_FAILED, and opening from the cache does not open anything. As in the SDK, the
 * state changes at once and the StatusCallbacks are called later on the main thread.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** What to ask for when opening: the activity and the read permissions. */
	public static final class OpenRequest {

		public OpenRequest(Activity activity) {
		}

		/** Every permission is granted to a signed-in user, so they are not kept. */
		public OpenRequest setPermissions(List<String> permissions) {
			return this;
		}
	}

	private static Session activeSession;
	private static String testUserId;
	private static String testUserName;
	private static String testUserEmail;
	private static String testUserToken;
	/** Callbacks of resumed UiLifecycleHelpers, added to each session that becomes active. */
	private static final List<StatusCallback> activeSessionCallbacks = new ArrayList<StatusCallback>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private String userId;
	private String userName;
	private String userEmail;

	public Session(Context context) {
	}

	/**
	 * Names the user Facebook would sign in (for tests): from now on a login opens with these
	 * values. A null id means no one is signed in.
	 */
	public static synchronized void setTestUser(String id, String name, String email, String accessToken) {
		testUserId = id;
		testUserName = name;
		testUserEmail = email;
		testUserToken = accessToken;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public static synchronized void setActiveSession(Session session) {
		activeSession = session;
		if (session != null) {
			for (StatusCallback callback : activeSessionCallbacks) {
				session.addCallback(callback);
			}
		}
	}

	/**
	 * Makes a new active session and tries to log in. Returns the session when a login was tried
	 * (always with allowLoginUI, else only when a user is signed in), or null.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if (!allowLoginUI && testUserId == null) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		if (callback != null) {
			session.addCallback(callback);
		}
		session.open();
		return session;
	}

	public final void openForRead(OpenRequest openRequest) {
		open();
	}

	private void open() {
		if (state != SessionState.CREATED) {
			throw new UnsupportedOperationException("Cannot open a session that has already been opened or closed.");
		}
		synchronized (Session.class) {
			if (testUserId != null) {
				userId = testUserId;
				userName = testUserName;
				userEmail = testUserEmail;
				accessToken = testUserToken;
				setState(SessionState.OPENED, null);
			} else {
				setState(SessionState.CLOSED_LOGIN_FAILED, new Exception("No Facebook user is signed in"));
			}
		}
	}

	public final SessionState getState() {
		return state;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	/** The token while the session is open, else null. */
	public final String getAccessToken() {
		return isOpened() ? accessToken : null;
	}

	public final void close() {
		if (!state.isClosed()) {
			setState(SessionState.CLOSED, null);
		}
	}

	public final void closeAndClearTokenInformation() {
		accessToken = null;
		close();
	}

	public final void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (callback != null && !callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public final void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	/** No login activity is ever started, so no result belongs to the session. */
	public final boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	String getUserId() {
		return userId;
	}

	String getUserName() {
		return userName;
	}

	String getUserEmail() {
		return userEmail;
	}

	static synchronized void addActiveSessionCallback(StatusCallback callback) {
		if (callback != null && !activeSessionCallbacks.contains(callback)) {
			activeSessionCallbacks.add(callback);
		}
	}

	static synchronized void removeActiveSessionCallback(StatusCallback callback) {
		activeSessionCallbacks.remove(callback);
	}

	static synchronized void clearActiveSessionCallbacks() {
		activeSessionCallbacks.clear();
	}

	private void setState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> toCall;
		synchronized (callbacks) {
			toCall = new ArrayList<StatusCallback>(callbacks);
		}
		for (final StatusCallback callback : toCall) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.call(Session.this, newState, exception);
				}
			});
		}
	}

	@Override
	public String toString() {
		return "{Session state:" + state + ", user:" + userId + "}";
	}
}
