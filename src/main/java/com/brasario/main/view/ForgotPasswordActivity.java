package com.brasario.main.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.Log;

import org.json.JSONObject;

/**
 * Asks the server to send a password reset link to an e-mail address and shows its reply.
 * Opened from the login screen and from the change-password screen.
 */
public class ForgotPasswordActivity extends SherlockFragmentActivity {

	private static final String TAG = "ForgotPasswordActivity";

	EditText email;
	TextView status;
	Button send;
	ProgressBar progress;

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);
		getSupportActionBar().hide();

		email = (EditText) findViewById(R.id.forgot_password_email);
		status = (TextView) findViewById(R.id.forgot_password_status);
		send = (Button) findViewById(R.id.forgot_password_send);
		progress = (ProgressBar) findViewById(R.id.forgot_password_progress);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ForgotPassword", 0L);
				validate();
			}
		});
	}

	/**
	 * The address must be given, well formed and the network up before anything is sent.
	 */
	protected void validate() {
		String emailVal = email.getText().toString().trim();
		Context context = getApplicationContext();
		if (emailVal.length() == 0) {
			showStatus(getString(R.string.blank_email_error), true);
		} else if (!GHUtils.getInstance().checkEmail(emailVal)) {
			showStatus(getString(R.string.invalid_email), true);
		} else if (GHUtils.getInstance().networkErrorMessage(context)) {
			showStatus(getString(R.string.no_internet_text), true);
		} else {
			sendResetRequest(emailVal.toLowerCase());
		}
	}

	/**
	 * The reply is shown as it comes: its "message" when it has one, otherwise a check-your-mail
	 * note, or the try-again text when it reports an error.
	 */
	private void sendResetRequest(String emailVal) {
		status.setVisibility(View.GONE);
		send.setEnabled(false);
		progress.setVisibility(View.VISIBLE);

		BrasaRio.getInstance().ForgotPassword(emailVal, new BrasaRio.OnResponseCallback() {
			@Override
			public void done(JSONObject jObj, BrasaRioException e) {
				send.setEnabled(true);
				progress.setVisibility(View.GONE);
				if (e != null || jObj == null) {
					showStatus(getString(R.string.errortryagain), true);
					return;
				}
				Log.v(TAG, "resetPassword reply: " + jObj);
				boolean error = jObj.optBoolean("error", false);
				String message = jObj.isNull("message") ? "" : jObj.optString("message");
				if (message.length() == 0)
					message = getString(error ? R.string.errortryagain : R.string.forgot_password_sent);
				showStatus(message, error);
			}
		});
	}

	private void showStatus(String text, boolean error) {
		status.setText(text);
		status.setTextColor(error ? Color.RED : Color.BLACK);
		status.setVisibility(View.VISIBLE);
	}
}
