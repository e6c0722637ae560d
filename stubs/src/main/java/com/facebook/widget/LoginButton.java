// Stand-in for com.facebook.widget.LoginButton of the Facebook SDK for Android 3.x. Facebook
// sign-in is an outside service and is not rebuilt here.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.Collections;
import java.util.List;

/**
 * The Facebook log-in button. A click on it while the active session is open logs out (without
 * the SDK's confirmation dialog). Otherwise it opens the active session for reading, first making
 * a new active session when there is none or the last one is closed; the session's outcome then
 * reaches the UiLifecycleHelper's callback.
 */
public class LoginButton extends Button {

	private List<String> readPermissions = Collections.emptyList();

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		if (getText() == null || getText().length() == 0) {
			setText("Log in with Facebook");
		}
		super.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logInOrOut();
			}
		});
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	private void logInOrOut() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
			return;
		}
		if (session == null || session.isClosed()) {
			session = new Session(getContext());
			Session.setActiveSession(session);
		}
		session.openForRead(new Session.OpenRequest(findActivity()).setPermissions(readPermissions));
	}

	private Activity findActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context instanceof Activity ? (Activity) context : null;
	}
}
