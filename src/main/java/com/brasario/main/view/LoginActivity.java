/*
 * Runs the login screen. validate checks the fields and network state, and login then signs a
 * request, shows the loading dialog and calls BrasaRio.LogIn. On success the callback persists the
 * user, marks the session logged in and opens MainActivity. On failure it restores the enter bar
 * and shows an inline label or a toast chosen from the exception message. isInFront, cleared in
 * onPause and set again in onResume, decides whether the dialog can be shown or hidden now, and
 * hidePending carries a hide requested while paused over to onResume.
 */
package com.brasario.main.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.SettingsPreferences;

import java.util.Locale;

public class LoginActivity extends SherlockFragmentActivity {

	private static final String TAG = "LoginActivity";

	TextView invalid;
	TextView forgot;
	Button enter;
	EditText email;
	EditText password;
	LinearLayout enter_layout;
	/**
	 * Self reference, used as the Context for Intents built inside anonymous listeners and inside
	 * the login callback.
	 */
	LoginActivity loginActivity = null;
	boolean checkLoggedIn = false;
	boolean versionOld = false;
	/**
	 * Created once in onCreate and reused for every show and hide; its text is set through
	 * setLoadingMessage before each show.
	 */
	LoadingDialog loadingDialog;

	@Override
	protected void onStart() {
		super.onStart();
		// Starts the analytics and Flurry sessions here; onStop closes them again, so the two
		// calls stay paired over the visible lifetime.
		EasyTracker.getInstance().activityStart(this);
		FlurryAgent.onStartSession(this, GHUtils.getInstance()
				.getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Signs the request over getMessageForSha, so validate must call setMessageForSha before
	 * calling this method.
	 */
	private void login(final String email,final String password) {
		String loggingin = getResources().getString(R.string.loggingin);
		// Set before showing so that the dialog's onCreateView copies this text into its view.
		setLoadingMessage(loggingin);
		showLoadingDialog();
		// Generate the request signature.
		String salt = getResources().getString(R.string.invite_twitter);
		String algo = getResources().getString(R.string.algo4);
		// The signature is computed from the lowercased email with the salt and algo string
		// resources, and the same salt is also sent with the request.
		String cSha = CommUtils.getInstance().getSignature(getMessageForSha(),
				salt, algo);
		
		Resources res = getResources();
		// Request parameter names, one each for email, password, signature and salt, in the same
		// order as those arguments to LogIn.
		String[] keys = new String[] { res.getString(R.string.email_p),res.getString(R.string.password_p), res.getString(R.string.cHash_p),res.getString(R.string.salt_p)};
		String url = res.getString(R.string.login_u);
		
		BrasaRio.getInstance().LogIn(email, password, cSha, salt,keys, url,new BrasaRio.LogInCallback() {

			@Override
			public void done(final BrasaRioException e, final boolean newUser) {
				// Hidden first on both paths; if the activity is paused, hideLoadingDialog defers
				// the dismiss until onResume.
				hideLoadingDialog();
				//Persist currentUser,
				if (e == null) {
					GHUtils.getInstance().persistCurrentUser(
							getApplicationContext());
					SettingsPreferences.getInstance(getApplicationContext())
							.setLoggedIn(true);
					GHUtils.getInstance().createProfileImageDir();
					Intent i = new Intent();
					i.putExtra("fromsignup", false);
					i.putExtra("firstTime", true);
					i.setClass(loginActivity, MainActivity.class);
					startActivity(i);
					// finish removes the login screen from the back stack, so pressing back in
					// MainActivity does not return here.
					finish();
				} else {
					Log.e(TAG,getResources().getString(R.string.error)+e.getMessage());
					// Posted with runOnUiThread so the view changes run on the UI thread,
					// whichever thread delivers the callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Brings back the enter bar that the click handler made invisible, so
							// the user can try again.
							enter_layout.setVisibility(View.VISIBLE);
							// Chosen by exception text: exactly "Wrong Credentials" shows the
							// inline label; "No Result" in any letter case gives a network toast;
							// text containing both "Connection" and "refused" gives a
							// technical-difficulty toast; anything else is logged and gets a long
							// generic toast.
							if (e.getMessage().equals("Wrong Credentials")) {
								invalid.setVisibility(View.VISIBLE);
							} else if (e.getMessage().equalsIgnoreCase(
									"No Result")) {
								invalid.setVisibility(View.GONE);
								Toast.makeText(
										LoginActivity.this.getBaseContext(),
										getResources().getString(
												R.string.network_error),
										Toast.LENGTH_SHORT).show();
							}
							else if (e.getMessage().contains("Connection") && e.getMessage().contains("refused"))
							{
								invalid.setVisibility(View.GONE);
								Toast.makeText(getBaseContext(),getResources().getString(R.string.technicaldifficulty),Toast.LENGTH_SHORT).show();
							}
							else {
								invalid.setVisibility(View.GONE);
								Log.v(TAG,"Exception: " + e.getMessage());
								Toast.makeText(getBaseContext(),getResources().getString(R.string.logging_error),Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		getSupportActionBar().hide();
		this.loginActivity = this;

		// to change the background
		findViewById(R.id.loginUpLayout).setBackgroundResource(
				R.color.login_background);

		invalid = (TextView) findViewById(R.id.invalid);
		forgot = (TextView) findViewById(R.id.forgot_password);
		enter = (Button) findViewById(R.id.enter);
		email = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);
		enter_layout = (LinearLayout) findViewById(R.id.enter_bar);
		loadingDialog = new LoadingDialog();

		// restore the hint and hide the error on focus change
		email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				email.setHint(R.string.email);
				invalid.setVisibility(View.GONE);
			}
		});
		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				password.setHint(R.string.password);
				invalid.setVisibility(View.GONE);
			}
		});
		forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent i = new Intent();
				i.setClass(loginActivity, ForgotPasswordActivity.class);
				startActivity(i);
			}
		});

		// Every key event hides the error label first; Enter on key-down runs validate and returns
		// true to consume the key.
		email.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				invalid.setVisibility(View.GONE);
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validate();
					return true;
				}
				return false;
			}
		});

		password.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				invalid.setVisibility(View.GONE);
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validate();
					return true;
				}
				return false;
			}
		});

		// INVISIBLE keeps the bar's space in the layout; validate shows it again on input or
		// network errors, and the login callback shows it again on failure.
		enter_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().sendEvent("ui_action",
						"button_press", "gHLogin", 0L);
				enter_layout.setVisibility(View.INVISIBLE);
				validate();
			}
		});
		isInFront = true;
		if (getIntent().getAction() != null
				&& getIntent().getAction().equals("age_restriction")) {
			Toast.makeText(this, R.string.agerestriction, Toast.LENGTH_SHORT)
					.show();
		}
	}

	@SuppressWarnings("deprecation")
	private void setLocale(String lang, Context context) {
		Locale myLocale = Locale.JAPANESE;
		Locale.setDefault(myLocale);
		Configuration config2 = new Configuration();
		config2.locale = myLocale;
		context.getResources().updateConfiguration(config2, context.getResources()
				.getDisplayMetrics());
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isInFront = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;
		// Runs after isInFront is true again, so hideLoadingDialog dismisses the dialog now
		// instead of deferring once more.
		if (hidePending) {
			hidePending = false;
			hideLoadingDialog();
		}
	}

	private boolean isInFront;

	/**
	 * Set by hideLoadingDialog while paused and cleared here in onResume.
	 */
	private volatile boolean hidePending;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void validate() {
		// validating username and password
		Editable emailVal = email.getText();
		Editable passwordVal = password.getText();
		if ((emailVal.length() > 0 && passwordVal.length() > 0)
				&& GHUtils.getInstance().checkEmail(emailVal.toString())) {
			Context context = this.getApplicationContext();
			// check the network connectivity, display message if no internet
			if (GHUtils.getInstance().networkErrorMessage(context)) {
				enter_layout.setVisibility(View.VISIBLE);
				invalid.setText(context.getResources().getString(
						R.string.no_internet_text));
				invalid.setVisibility(View.VISIBLE);
			} else {
				setMessageForSha(emailVal.toString().toLowerCase());
				login(emailVal.toString().toLowerCase(),
						passwordVal.toString());
			}
		} else {
			// Resets the label text, which the no-internet branch may have replaced.
			invalid.setText(R.string.invalidlogin);
			enter_layout.setVisibility(View.VISIBLE);
			invalid.setVisibility(View.VISIBLE);
			// Only empty fields get a red hint; a non-empty but badly formed email shows just the
			// label.
			if (emailVal.length() == 0) {
				email.setHint(R.string.email);
				email.setHintTextColor(Color.parseColor("#FF0000"));
			}
			if (passwordVal.length() == 0) {
				password.setHint(R.string.password);
				password.setHintTextColor(Color.parseColor("#FF0000"));
			}
		}
	}

	/**
	 * Skipped when not in front, since committing a fragment transaction after the state is saved
	 * throws. Any fragment already under the tag is removed in the same transaction, so only one
	 * loading dialog is attached.
	 */
	public void showLoadingDialog() {
		if (isInFront) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag(
					"loadingDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			loadingDialog.show(ft, "loadingDialog");
		}
	}

	public void hideLoadingDialog() {
		// getDialog is null before the fragment is shown or after it is torn down, and then
		// nothing is dismissed; when paused, the dismiss waits for onResume through hidePending.
		if (isInFront && loadingDialog.getDialog() != null) {
			loadingDialog.getDialog().dismiss();
		} else if (!isInFront) {
			// Dismissed once the activity is back in front.
			hidePending = true;
		}
	}

	public void setLoadingMessage(String message) {
		loadingDialog.setProgressMessage(message);
	}

	public void getPrimaryEmailId() {
		AccountManager accMg = AccountManager.get(this);
		Account[] accArray = accMg.getAccounts();

		for (Account acc : accArray) {
			if (GHUtils.getInstance().checkEmail(acc.name)) {
				String possibleEmail = acc.name;
			}
		}
	}

	@Override
	public void onBackPressed() {
		Intent signupIntent = new Intent(this,SignUpOptions.class);
		startActivity(signupIntent);
		finish();
	}

	/**
	 * Lowercased email set by validate; it is the text that login signs.
	 */
	private String messageForSha;

	public String getMessageForSha() {
		return messageForSha;
	}

	public void setMessageForSha(String messageForSha) {
		this.messageForSha = messageForSha;
	}
}
