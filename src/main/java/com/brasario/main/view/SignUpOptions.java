/*
 * Runs the sign-up choice screen, offering in-app sign-up, a path for existing members and
 * Facebook login. Facebook session changes reach onSessionStateChange through the
 * UiLifecycleHelper callback. An opened session fetches the Graph user, then hands id, token,
 * email, stored location and device language to BrasaRio.FacebookLogin. Success marks the user
 * logged in and opens MainActivity; failure clears the token and restarts this activity.
 * isLoggingIn blocks a second login while one is running, and isInFront with hideLoadingOnResume
 * holds dialog dismissal until the activity is visible again.
 */
package com.brasario.main.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.SettingsPreferences;

import java.util.Arrays;
import java.util.Locale;

public class SignUpOptions extends FragmentActivity 
{
	/**
	 * Set when an opened session starts the server login and cleared on every failure path, so
	 * repeated opened-state callbacks do not start a second request.
	 */
	private boolean isLoggingIn;
	public static final String TAG = "SignUpOptions";
	Button     signupgH_btn;
	LoginButton loginFb_btn;
	private UiLifecycleHelper uiHelper;
	LoadingDialog loadingDialog;
	/**
	 * True from onCreate or onResume until onPause; dialog fragment transactions run only while
	 * this is true.
	 */
	private boolean isInFront;
	/**
	 * Records a hide request made while paused, so onResume can dismiss the dialog later.
	 */
	private boolean hideLoadingOnResume;
	private Button alreadyMember;
	private Session.StatusCallback callback = new Session.StatusCallback() 
	{
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{
			onSessionStateChange(session, state, exception);
		}
	};
	ImageView icon;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup_options);
		// Clears any stored Facebook session before the lifecycle helper is created at the end of
		// onCreate.
		GHUtils.getInstance().clearFacebookSession(getApplicationContext());
		getActionBar().hide();
		findViewById(R.id.signUpScroll).setBackgroundResource(R.color.login_background);

		icon = (ImageView)findViewById(R.id.icon);
		icon.setImageResource(R.drawable.pic_characters);
		
		signupgH_btn = (Button)findViewById(R.id.signupGh);
		loginFb_btn = (LoginButton)findViewById(R.id.loginFb);
		loadingDialog = new LoadingDialog();

		alreadyMember = (Button)findViewById(R.id.alreadyhaveaccount);
		alreadyMember.setShadowLayer(5, 4, 4, this.getResources().getColor(R.color.grey));
		
		signupgH_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Finishing after starting SignUpActivity removes this screen from the back stack.
				Intent i = new Intent();
				i.setClass(getApplicationContext(), SignUpActivity.class);
				startActivity(i);
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "gHSignupAttempt", 0L);
				String []keys = {"button_press"};
				String []values = {"gHSignupAttempt"};
				GHUtils.getInstance().logFlurryEvent("ui_action", keys, values, false);
				finish();
			}
		});
		alreadyMember.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "already_have_Account", 0L);
				String []keys = {"button_press"};
				String []values = {"already_have_Account"};
				GHUtils.getInstance().logFlurryEvent("ui_action", keys, values, false);
				showLoginActivity();
			}
		});
		// Read permissions the Facebook button asks for when it opens a session.
		loginFb_btn.setReadPermissions(Arrays.asList("email", "user_birthday", "user_about_me", "user_friends",
				"user_groups", "user_birthday", "user_hometown", "user_location",
				"user_relationships", "user_work_history", "user_education_history",
				"user_interests", "user_religion_politics",
				"user_actions.music", "user_activities", "user_groups",
				"user_likes", "user_relationship_details", "user_website", "user_status"
				));
		// The helper must receive onCreate with the saved state, and each lifecycle method below
		// forwards to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		isInFront = true;
	}
	public void showLoginActivity()
	{
		Intent i = new Intent(SignUpOptions.this, LoginActivity.class);
		startActivity(i);
		finish();
	}
	@Override 
	protected void onPause() 
	{ 
		super.onPause(); 
		isInFront = false;
		Log.v(TAG, "onPause");
		uiHelper.onPause(); 
	}
	@Override 
	protected void onResume() 
	{ 
		super.onResume();
		isInFront = true;
		if(hideLoadingOnResume)
		{
			hideLoadingOnResume = false;
			hideLoadingDialog();
		}
		uiHelper.onResume(); 
	}
	@Override 
	protected void onDestroy() 
	{ 
		super.onDestroy();
		Log.v(TAG,"onDestroy");
		uiHelper.onDestroy(); 
		if(icon != null){
			// The bitmap is only logged; the view drops its drawable when the activity is
			// destroyed.
			Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
			Log.i(TAG,"Bitmap : "+ bitmap);
			icon.setImageDrawable(null);
		}
	}
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{
		Log.v(TAG,"onSessionStateChange");
		// Only opened states start the login; closed states are logged, and any other state is
		// ignored.
		if (state.isOpened()) 
		{
			if(!isLoggingIn)
			{
				// Set before the asynchronous request, so a second opened callback arriving
				// meanwhile is skipped.
				isLoggingIn = true;
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "FBSignup", 0L);
				String []keys = {"button_press"};
				String []values = {"FBSignup"};
				GHUtils.getInstance().logFlurryEvent("ui_action", keys, values, false);
				setLoadingMessage(getResources().getString(R.string.loggingin));
				showLoadingDialog();
				// Final copy so the nested callbacks can read the token and later close the
				// session.
				final Session fbSession = session; 
				Request.executeMeRequestAsync(session, new Request.GraphUserCallback() 
				{

					@Override
					public void onCompleted(GraphUser user, Response response) 
					{
						try
						{
							if (user != null && fbSession != null) 
							{
								Log.v(TAG,"onCompleted");
								Context context = getApplicationContext();
								// A true result from networkErrorMessage abandons the login,
								// hiding the dialog and releasing the guard.
								if(!GHUtils.getInstance().networkErrorMessage(context))
								{
									String fbId = user.getId();
									String accessToken = fbSession.getAccessToken();
									if(fbId == null || accessToken == null)
									{
										hideLoadingDialog();
										isLoggingIn = false;
										Toast.makeText(getBaseContext(), R.string.facebook_login_error, Toast.LENGTH_SHORT).show();
									}
									else
									{
										// Stays empty when the Graph user has no email property.
										String emailId="";
										if(user.getProperty("email") != null)
											emailId = user.getProperty("email").toString();
										Resources res = getResources();
										// Parameter names passed with the url, in the order id,
										// access token, latitude, longitude, language.
										String []keys = {res.getString(R.string.id_p), res.getString(R.string.accesstoken_p), res.getString(R.string.latitude_p), 
												res.getString(R.string.longitude_p), res.getString(R.string.language)};
										String url = res.getString(R.string.facebookLogin_u);
										float latitude = LocationPreferences.getInstance(getApplicationContext()).getUserLocationLatitude();
										float longitude = LocationPreferences.getInstance(getApplicationContext()).getUserLocationLongitude();
										// The language is the two-letter code of the default
										// locale, for example "en".
										BrasaRio.getInstance().FacebookLogin(fbId, accessToken, emailId, keys, url, latitude, longitude, Locale.getDefault().getLanguage(), 
												new BrasaRio.LogInCallback() 
										{

											@Override
											public void done(final BrasaRioException e, boolean newuser)
											{
												try
												{
													// The dialog is hidden first on both outcomes.
													hideLoadingDialog();
													if( e== null)
													{
														SettingsPreferences.getInstance(getApplicationContext()).setLoggedIn(true);
														GHUtils.getInstance().persistCurrentUser(getApplicationContext());
														Intent intent = new Intent();
														intent.setClass(getApplicationContext(),MainActivity.class);
														// The server's new-user flag travels to MainActivity
														// as the "fromsignup" extra.
														intent.putExtra("fromsignup", newuser);
														startActivity(intent);
														finish();
													}
													else
													{
														isLoggingIn = false;
														// runOnUiThread puts the toasts and the restart on
														// the main thread, whichever thread calls done.
														runOnUiThread(new Runnable()
														{
															@Override
															public void run()
															{
																Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
																// A "No Result" message adds a second toast with the
																// network error text.
																if(e.getMessage().equalsIgnoreCase("No Result"))
																	Toast.makeText(getBaseContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
																// Clears the token, then finishes and relaunches the
																// same intent, so the screen starts over through
																// onCreate.
																fbSession.closeAndClearTokenInformation();
																finish();
																startActivity(getIntent());
															}
														});
													}
												}
												catch(Exception excp)
												{
													// Any exception is only printed and the guard
													// released, so another attempt can start.
													excp.printStackTrace();
													isLoggingIn = false;
												}
											}
										});
									}
								}
								else
								{
									hideLoadingDialog();
									isLoggingIn = false;
								}
							}
							else
							{
								hideLoadingDialog();
								isLoggingIn = false;
							}
						}
						catch(Exception exp)
						{
							exp.printStackTrace();
							isLoggingIn = false;
						}
					}
				});
			}
		}
		else if (state.isClosed()) 
		{
			Log.i(TAG, "Logged out...");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result of the Facebook login activity to the helper so the session can finish
		// opening.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onStart() 
	{
		super.onStart();
		// Analytics sessions are tied to onStart and onStop rather than to the uiHelper calls.
		EasyTracker.getInstance().activityStart(this);
		FlurryAgent.onStartSession(this, GHUtils.getInstance().getFlurryApiKey());
	}
	@Override
	protected void onStop() 
	{
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		FlurryAgent.onEndSession(this);
	}
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}
	public void showLoadingDialog()
	{
		// When not in front, nothing is shown and the request is not retried later.
		if(isInFront)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingDialog");
			if (prev != null) 
			{
				// Removes an earlier dialog with the same tag so only one instance is attached.
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			loadingDialog.show(ft, "loadingDialog");
		}
	}
	public void hideLoadingDialog()
	{
		if(isInFront)
		{
			// getDialog is null before the fragment has shown a dialog, so nothing is dismissed
			// then.
			if(loadingDialog.getDialog() != null)
				loadingDialog.getDialog().dismiss();
		}
		else
			hideLoadingOnResume = true;
	}
	/**
	 * Must be called before showLoadingDialog, as the login flow does, for the text to appear.
	 */
	public void setLoadingMessage(String progressMessage)
	{
		loadingDialog.setProgressMessage(progressMessage);
	}
}
