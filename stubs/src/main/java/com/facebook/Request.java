// Stand-in for com.facebook.Request of the Facebook SDK for Android 3.x. Facebook sign-in is an
// outside service and is not rebuilt here: nothing goes over the network.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.HashMap;
import java.util.Map;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request() {
	}

	/**
	 * The "/me" request: later on the main thread, callback gets the session's user (the one named
	 * by Session.setTestUser when the session opened), or null when the session is not open.
	 */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final GraphUser user = session != null && session.isOpened() ? new MeUser(session) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(user, new Response());
				}
			}
		});
	}

	private static final class MeUser implements GraphUser {

		private final Map<String, Object> properties = new HashMap<String, Object>();

		MeUser(Session session) {
			properties.put("id", session.getUserId());
			properties.put("name", session.getUserName());
			if (session.getUserEmail() != null) {
				properties.put("email", session.getUserEmail());
			}
		}

		@Override
		public String getId() {
			return (String) properties.get("id");
		}

		@Override
		public String getName() {
			return (String) properties.get("name");
		}

		@Override
		public Object getProperty(String propertyName) {
			return properties.get(propertyName);
		}

		@Override
		public String toString() {
			return "GraphUser" + properties;
		}
	}
}
