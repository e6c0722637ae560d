/*
 * Runs the sign-up screen: it pre-fills the email and name from device accounts and contacts in
 * the background, checks the form, and sends a signed sign-up request through BrasaRio. On success
 * it stores the new user as a local contact, persists the session, opens UploadProfilePic and
 * finishes. A separate image flow uses onActivityResult and doCrop to pick, crop and show a
 * profile picture; uploadImage and uploadOriginalImage write it to a file and queue a pending
 * request for RequestService. validate must call setMessageForSha before createUser, because the
 * signature is computed from that field. The loading dialog is tied to isInFront, so a result that
 * arrives while the activity is paused is dismissed on resume.
 */
package com.brasario.main.view;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.CropOption;
import com.brasario.main.utils.CropOptionAdapter;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.ImageHelper;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.RequestService;
import com.brasario.main.utils.SettingsPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class SignUpActivity extends SherlockFragmentActivity {

	/**
	 * Log tag, built from the simple class name.
	 */
	private static final String TAG = SignUpActivity.class.getSimpleName();

	Button signup;
	Button login;
	TextView invalid;
	LoadingDialog loadingDialog;
	SelectImageDialog selectImageDialog;

	EditText firstName;
	EditText lastName;
	EditText email;
	EditText password;
	RadioGroup radioSexGroup;
	CheckBox tos_check;
	TextView tosLink;
	TextView privacyLink;
	Button upload;
	LinearLayout upload_image;
	LinearLayout imageLayout;
	ScrollView scrollView;
	Toast toast;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult. A file pick
	 * or camera result leads into doCrop, and the crop result comes back as CROP_FROM_CAMERA.
	 */
	private static final int PICK_FROM_CAMERA = 1;
	private static final int CROP_FROM_CAMERA = 2;
	private static final int PICK_FROM_FILE = 3;

	static String profile_image_path = "";
	static String profile_image_name = "brasario_profile_thumb";
	boolean profilePicSelected = false;

	/**
	 * Crop output size in pixels, sent as outputX/outputY together with a 1:1 aspect ratio.
	 */
	int imageX = 192;
	int imageY = 192;
	/**
	 * True between onResume and onPause. showLoadingDialog does nothing while this is false, and
	 * hideLoadingDialog then sets dismissLoadingOnResume so onResume does the dismissal.
	 */
	private boolean isInFront;
	private boolean dismissLoadingOnResume;

	/**
	 * Cropped bitmap taken from the crop result. uploadImage does nothing while it is null.
	 */
	private Bitmap profilePic = null;
	String emailid;
	String contactName;
	private ImageView mImageView;
	/**
	 * Source image for the crop intent. It is set from a picked file or through
	 * setmImageCaptureUri, and cleared when the crop-app chooser is cancelled.
	 */
	private Uri mImageCaptureUri;
	/**
	 * The populateName task. onDestroy cancels it and relies on onCreate having created it.
	 */
	AsyncTask<Void, Void, Void> task;

	/**
	 * Starts both analytics sessions; onStop ends them in the matching callback.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
		FlurryAgent.onStartSession(this, GHUtils.getInstance().getFlurryApiKey());
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
		FlurryAgent.onEndSession(this);
	}

	/**
	 * Sends nothing and shows no dialog when networkErrorMessage returns true. Otherwise it shows
	 * the loading dialog, gathers device ids, signature, field names and location, and calls
	 * SignUp with a callback that handles both outcomes.
	 */
	private void createUser(final String firstNameVal, final String lastNameVal, String emailVal, String passwordVal, final char genderVal) {
		final Context context = getApplicationContext();
		if (!GHUtils.getInstance().networkErrorMessage(context)) {
			// create a new user to sign up

			setLoadingMessage("Signing Up..");
			showLoadingDialog();

			TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String deviceId = telephonyManager.getDeviceId();
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

			// Salt and algorithm name come from string resources and are also sent in the request.
			// The signature covers getMessageForSha(), which validate sets to the trimmed email
			// just before calling here.
			String salt = getResources().getString(R.string.i_agree_to);
			String algo = getResources().getString(R.string.algo4);

			String cSha = CommUtils.getInstance().getSignature(getMessageForSha(), salt, algo);

			// Request field names are read from resources and handed to SignUp as one array, in
			// this order.
			final String[] keyList = {
					getResources().getString(R.string.email_p),
					getResources().getString(R.string.password_p),
					getResources().getString(R.string.firstname_p),
					getResources().getString(R.string.lastname_p),
					getResources().getString(R.string.cHash_p),
					getResources().getString(R.string.salt_p),
					getResources().getString(R.string.gender_p),
					getResources().getString(R.string.latitude_p),
					getResources().getString(R.string.longitude_p),
					getResources().getString(R.string.language)

			};
			String url = getResources().getString(R.string.signUp_u);

			// Last stored user location, read from LocationPreferences.
			float latitude = LocationPreferences.getInstance(getApplicationContext()).getUserLocationLatitude();
			float longitude = LocationPreferences.getInstance(getApplicationContext()).getUserLocationLongitude();

			BrasaRio.getInstance().SignUp(
					emailVal, passwordVal, firstNameVal, lastNameVal, genderVal, deviceId, androidId, cSha, salt, keyList,
					url, latitude, longitude, Locale.getDefault().getLanguage(), new BrasaRio.SignUpCallback() {

						@Override
						public void done(final BrasaRioException e) {
							// The callback body is posted with runOnUiThread because it touches
							// views, dialogs and activities.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// Hidden before either branch runs; if the activity is paused,
									// the dismissal waits for onResume.
									hideLoadingDialog();

									if (e == null) {

										// Saves the current user's id as a local contact named
										// "first last", so "Ana" and "Silva" give "Ana Silva".
										DatabaseManager.getInstance(getApplicationContext()).createOrUpdateContact(BrasaRio.getInstance().getCurrentUser().getUserId(),
												firstNameVal + " " + lastNameVal,
												null, false, false, true, genderVal, 0);

										GHUtils.getInstance().persistCurrentUser(getApplicationContext());
										SettingsPreferences.getInstance(getApplicationContext()).setLoggedIn(true);

										// call User Profile Activity
										GHUtils.getInstance().createProfileImageDir();
										// Opens UploadProfilePic with the fromsignup flag; the
										// finish() below means back does not return to this form.
										Intent i = new Intent();
										i.setClass(getApplicationContext(), UploadProfilePic.class);
										i.putExtra("fromsignup", true);
										startActivity(i);

										// Update the User Attributes
										BrasaRio.getInstance().getAttributes(getString(R.string.allattributes), false, genderVal, getApplicationContext(), 0);

										// finish Activity
										finish();

									} else {
										// Errors are routed by message text: any message
										// containing "already" shows the email-taken text inline,
										// "No Result" (any case) gives the network toast, and
										// anything else gives a long generic toast.
										Log.d(TAG, e.getMessage());

										if (e.getMessage().contains("already")) {
											invalid.setVisibility(View.VISIBLE);
											invalid.setText(R.string.email_already);
										} else if (e.getMessage().equalsIgnoreCase("No Result")) {
											Toast.makeText(
													getApplicationContext(),
													getResources().getString(
															R.string.network_error),
													Toast.LENGTH_SHORT).show();
										} else {
											Log.v(TAG, "Exception: " + e.getMessage());
											// Handle the exception
											Toast.makeText(
													getApplicationContext(),
													getResources()
															.getString(
																	R.string.logging_error),
													Toast.LENGTH_LONG).show();
										}
									}
								}
							});
						}
					});
		}

	}

	/**
	 * Writes profilePic as a JPEG at quality 100 into the profile file named by imageName, then
	 * queues a SEND_PROFILE_PIC request and starts the service with its id. An IOException is only
	 * printed, and nothing is queued in that case.
	 */
	public void uploadImage(String imageName) {
		if (profilePic != null) {
			FileOutputStream fos;
			try {
				File profilepIcfile = GHUtils.getInstance().getProfileFile(imageName);
				fos = new FileOutputStream(profilepIcfile);
				profilePic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();

				// The service is started only when a request was actually created.
				PendingRequest request = GHUtils.getInstance().addToPendingRequest(getApplicationContext(), GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC, imageName);
				if (request != null) {
					startRequestService(GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC, request.requestId);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the media file behind the static GHUtils.mImageCaptureUri into the original-image
	 * file, then queues SEND_ORIGINAL_PIC the same way uploadImage does.
	 */
	private void uploadOriginalImage(String imagename) {
		GHUtils.getInstance().copyFile(GHUtils.getInstance().getOriginalFile(imagename), GHUtils.getInstance().getFileFromMediaUri(getContentResolver(), GHUtils.mImageCaptureUri, this));

		PendingRequest request = GHUtils.getInstance().addToPendingRequest(getApplicationContext(), GHUtils.PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC, imagename);
		if (request != null) {
			startRequestService(GHUtils.PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC, request.requestId);
		}
	}

	/**
	 * RequestService gets the request through the "requesttype" and "cid" extras.
	 */
	public void startRequestService(GHUtils.PENDING_REQUEST_TYPE type, int cid) {
		Intent intent = new Intent(this, RequestService.class);
		intent.putExtra("requesttype", type);
		intent.putExtra("cid", cid);
		startService(intent);
	}

	/**
	 * Dismisses the shared dialog instance that showSelectImageDialog shows.
	 */
	public void dismissSelectImageDialog() {
		selectImageDialog.dismiss();
	}

	/**
	 * Looks up the activities that handle the crop action for images. With none it shows a toast;
	 * with exactly one it launches it directly; with more it offers a chooser dialog.
	 */
	private void doCrop() {
		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setType("image/*");

		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);

		int size = list.size();

		if (size == 0) {
			Toast.makeText(this, R.string.nocropapp, Toast.LENGTH_SHORT).show();

		} else {
			// Asks for a scaled 192x192 square and return-data, so the cropped bitmap comes back
			// in the "data" extra that onActivityResult reads.
			intent.setData(mImageCaptureUri);

			intent.putExtra("outputX", imageX);
			intent.putExtra("outputY", imageY);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", true);

			if (size == 1) {
				// Works on a copy, so setting the component leaves the shared template intent
				// unchanged.
				Intent i = new Intent(intent);
				ResolveInfo res = list.get(0);

				i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

				startActivityForResult(i, CROP_FROM_CAMERA);
			} else {
				// Each option carries the app's label, its icon and its own intent copy bound to
				// that activity.
				for (ResolveInfo res : list) {
					final CropOption co = new CropOption();
					co.title = getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
					co.icon = getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
					co.appIntent = new Intent(intent);

					co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
					cropOptions.add(co);
				}

				CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.chooseapp);
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						startActivityForResult(cropOptions.get(item).appIntent, CROP_FROM_CAMERA);
					}
				});

				// Cancelling the chooser drops the source URI, so a later camera crop needs it set
				// again.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (mImageCaptureUri != null) {
							mImageCaptureUri = null;
						}
					}
				});

				AlertDialog alert = builder.create();

				alert.show();
			}

		}
	}

	public Uri getmImageCaptureUri() {
		return mImageCaptureUri;
	}

	/**
	 * A cancelled result brings back the upload prompt. A successful one shows the picture area,
	 * then dispatches on the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// canceled
		if (resultCode == RESULT_CANCELED) {
			upload_image.setVisibility(View.VISIBLE);
			imageLayout.setVisibility(View.GONE);
		}
		// success
		if (resultCode == RESULT_OK) {
			upload_image.setVisibility(View.GONE);
			imageLayout.setVisibility(View.VISIBLE);
			switch (requestCode) {

			case CROP_FROM_CAMERA:
				// When the crop result has no extras, profilePicSelected and profilePic stay as
				// they were.
				Bundle extras = data.getExtras();

				if (extras != null) {

					upload_image.setVisibility(View.GONE);
					imageLayout.setVisibility(View.VISIBLE);
					profilePicSelected = true;
					profilePic = extras.getParcelable("data");
					// Only the displayed copy gets corners of radius 20; profilePic stays
					// unrounded for upload.
					mImageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(profilePic, 20));

				}

				break;
			case PICK_FROM_FILE:
				// Also stored in the static GHUtils.mImageCaptureUri, which uploadOriginalImage
				// reads later.
				mImageCaptureUri = data.getData();
				GHUtils.mImageCaptureUri = mImageCaptureUri;
				doCrop();
				break;
			case PICK_FROM_CAMERA:
				// The camera result carries no URI here, so doCrop relies on mImageCaptureUri
				// having been set beforehand, for example through setmImageCaptureUri.
				doCrop();
				break;
			}
		}
	}

	/**
	 * Binds the views, creates the two dialog fragments, wires the listeners, starts the name and
	 * email prefill, and calls ClearLocalData on every creation, including recreation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup);
		getSupportActionBar().setTitle(R.string.sign_up);
		getSupportActionBar().setIcon(R.drawable.emptyicon);

		// initialize Activity Attributes
		View view = findViewById(R.id.signUpScroll);

		view.setBackgroundResource(R.color.login_background);
		firstName = (EditText) findViewById(R.id.first_name);
		lastName = (EditText) findViewById(R.id.last_name);
		password = (EditText) findViewById(R.id.password);
		radioSexGroup = (RadioGroup) findViewById(R.id.radioSex);
		signup = (Button) findViewById(R.id.signup);
		login = (Button) findViewById(R.id.login);
		invalid = (TextView) findViewById(R.id.invalid);
		upload_image = (LinearLayout) findViewById(R.id.upload_image);
		imageLayout = (LinearLayout) findViewById(R.id.profile_pic_layout);
		mImageView = (ImageView) findViewById(R.id.profile_pic);
		tos_check = (CheckBox) findViewById(R.id.tos_check);
		tosLink = (TextView) findViewById(R.id.tosLink);
		privacyLink = (TextView) findViewById(R.id.privacyLink);
		scrollView = (ScrollView) findViewById(R.id.signUpScroll);

		loadingDialog = new LoadingDialog();
		selectImageDialog = new SelectImageDialog();

		signup.setOnClickListener(new View.OnClickListener() {
			// On Create Account Button
			@Override
			public void onClick(View v) {
				// Logs the press to both trackers, scrolls to the top so the error text is
				// visible, then runs validate.
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "gHSignup", (long) 0);
				String labels[] = { "button_press" };
				String parameters[] = { "gHSignup" };
				GHUtils.getInstance().logFlurryEvent("ui_action", labels, parameters, false);
				scrollView.fullScroll(ScrollView.FOCUS_UP);
				validate();
			}
		});

		login.setOnClickListener(new View.OnClickListener() {
			// If you already have an account.

			@Override
			public void onClick(View view) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "LoginClickgHSignUpScreen", (long) 0);
				String labels[] = { "button_press" };
				String parameters[] = { "LoginClickgHSignUpScreen" };
				GHUtils.getInstance().logFlurryEvent("ui_action", labels, parameters, false);
				Intent i = new Intent();
				i.setClass(getApplicationContext(), LoginActivity.class);
				startActivity(i);
			}
		});

		// These focus, check and click listeners hide the error text as soon as the user starts
		// correcting the form.
		firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// when Focus on First Name Text Box

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				invalid.setVisibility(View.GONE);
			}
		});
		lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				invalid.setVisibility(View.GONE);
			}
		});

		password.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				invalid.setVisibility(View.GONE);
			}
		});

		// Pressing Enter in the name and password fields submits the form, the same as the sign-up
		// button.
		firstName.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validate();
					return true;
				}
				return false;
			}
		});
		lastName.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validate();
					return true;
				}
				return false;
			}
		});

		// Must be bound before populateName, because its onPostExecute writes into this field.
		email = (EditText) findViewById(R.id.emailText);
		populateName();

		password.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					validate();
					return true;
				}
				return false;
			}
		});

		radioSexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				invalid.setVisibility(View.GONE);
			}
		});

		tos_check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				invalid.setVisibility(View.GONE);
			}
		});

		// The terms and privacy links open SettingsConfigView with mCase set to "tos" or
		// "privacy".
		tosLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSettingsConfigView("tos");
			}
		});
		privacyLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openSettingsConfigView("privacy");
			}
		});

		firstName.requestFocus();
		GHUtils.getInstance().ClearLocalData(getApplicationContext());
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		isInFront = false;
	}
	
	/**
	 * Applies any dismissal that hideLoadingDialog deferred while the activity was paused.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isInFront = true;
		if (dismissLoadingOnResume) {
			dismissLoadingOnResume = false;
			hideLoadingDialog();
		}
	}

	public void setLoadingMessage(String message) {
		loadingDialog.setProgressMessage(message);
	}

	public void setmImageCaptureUri(Uri mImageCaptureUri) {
		this.mImageCaptureUri = mImageCaptureUri;
	}

	/**
	 * true shows the upload prompt and hides the picture; false does the reverse.
	 */
	public void setUpdateProfileVisible(boolean visible) {
		if (visible) {
			upload_image.setVisibility(View.VISIBLE);
			imageLayout.setVisibility(View.GONE);
		} else {
			upload_image.setVisibility(View.GONE);
			imageLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces signupRootView's content and adds the change to the back stack, so onBackPressed
	 * pops it.
	 */
	public void openSettingsConfigView(String mCaseOption) {
		Bundle args = new Bundle();
		args.putString("mCase", mCaseOption);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		Fragment fragment = Fragment.instantiate(this, SettingsConfigView.class.getName(), args);

		transaction.replace(R.id.signupRootView, fragment);

		transaction.addToBackStack(null);
		// commit the transaction
		transaction.commit();
	}

	/**
	 * Removes any earlier dialog fragment, and the shared instance if it is already added, before
	 * showing it again on the back stack.
	 */
	public void showSelectImageDialog() {

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("selectImageDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		if (selectImageDialog.isAdded()) {
			ft.remove(selectImageDialog);
		}
		ft.addToBackStack(null);
		selectImageDialog.show(ft, "selectImage");
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure: first name, last name,
	 * empty email, email format, password shorter than 6 after trimming (" abc12 " counts 5),
	 * gender, then terms. Only when every check passes does it sign and submit.
	 */
	protected void validate() {

		InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through the window token of the focused view.
		inputManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		String firstNameVal = firstName.getText().toString().trim();
		String lastNameVal = lastName.getText().toString().trim();
		String emailVal = email.getText().toString().trim();
		String passwordVal = password.getText().toString().trim();
		if (firstNameVal.length() == 0) {
			firstName.setHint(R.string.first_name);
			firstName.setHintTextColor(Color.parseColor("#FF0000"));
		} else if (lastNameVal.length() == 0) {
			lastName.setHint(R.string.last_name);
			lastName.setHintTextColor(Color.parseColor("#FF0000"));
		} else if (emailVal.length() == 0) {
			email.setHint(R.string.email);
			email.setHintTextColor(Color.parseColor("#FF0000"));
		} else if (!GHUtils.getInstance().checkEmail(emailVal)) { // check for
																	// email
																	// validation
			invalid.setVisibility(View.VISIBLE);
			invalid.setText(R.string.invalidEmail);
			email.setHint(R.string.email);
			email.setTextColor(Color.parseColor("#FF0000"));
		} else if (passwordVal.length() < 6) {
			invalid.setVisibility(View.VISIBLE);
			invalid.setText(R.string.password_length);
			password.setHint(R.string.password);
			password.setHintTextColor(Color.parseColor("#FF0000"));
		} else if (radioSexGroup.getCheckedRadioButtonId() == -1) {
			invalid.setVisibility(View.VISIBLE);
			invalid.setText(R.string.select_sex);
		} else if (!tos_check.isChecked()) {
			invalid.setVisibility(View.VISIBLE);
			invalid.setText(R.string.please_agree);
		} else {

			// Gender is 'M' unless radioFemale is checked.
			char selectedsex = 'M';
			if (radioSexGroup.getCheckedRadioButtonId() == R.id.radioFemale)
				selectedsex = 'F';

			// Must run before createUser, which builds the signature from messageForSha.
			setMessageForSha(emailVal.toString().trim());
			createUser(firstNameVal.toString().trim(), lastNameVal.toString().trim(), emailVal.toString().trim(), passwordVal.toString(), selectedsex);
		}
	}

	/**
	 * In the background, takes the last device account whose name matches the email pattern. It
	 * then queries contacts whose email data is LIKE that address, and keeps the last display name
	 * the cursor returns.
	 */
	@SuppressLint("InlinedApi")
	public void populateName() {
		task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
				for (Account account : accounts) {
					if (emailPattern.matcher(account.name).matches()) {
						emailid = account.name;
					}
				}

				if (emailid != null && emailid.length() != 0) {
					// get the contact name for the user, pre-populate but
					// allow editing
					Uri emailUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

					String[] projection = new String[] {
							ContactsContract.Contacts.DISPLAY_NAME,
							ContactsContract.CommonDataKinds.Email.DATA,
							ContactsContract.CommonDataKinds.Photo.PHOTO_URI
					};

					// Rows are sorted by display name ascending, so with several matches the loop
					// ends on the alphabetically last name.
					String sortOrder = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

					String filter = ContactsContract.CommonDataKinds.Email.DATA + " like ?";
					Cursor emailCur = getContentResolver().query(emailUri, null, filter, new String[] { emailid }, sortOrder);

					// iterate through email cursor for the contact name
					if (emailCur != null) {
						int nameFieldColumnIndex = emailCur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

						boolean hasName = emailCur.moveToFirst();
						// set name to pre-populate
						while (hasName) {
							contactName = emailCur.getString(nameFieldColumnIndex);
							hasName = emailCur.moveToNext();
						}
						emailCur.close();
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread. The name is split on single spaces and only the first two
				// tokens are used, so "Ana Maria Silva" fills "Ana" and "Maria".
				if (emailid != null)
					email.setText(emailid);
				if (contactName != null) {
					String[] name = contactName.split(" ");

					if (name != null) {
						if (name.length >= 1 && name[0] != null) {
							firstName.setText(name[0]);
						}

						if (name.length >= 2 && name[1] != null) {
							lastName.setText(name[1]);
						}
					}
				}
			};
		};

		// The thread-pool executor runs this alongside other AsyncTasks instead of queueing behind
		// them serially.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	public void showLoadingDialog() {
		// Fragment transactions committed after the state is saved throw, so nothing is shown
		// while the activity is not in front.
		if (isInFront) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("loadingDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			loadingDialog.show(ft, "loading");
		}
	}

	public void hideLoadingDialog() {
		// If the activity is paused when the sign-up result arrives, the dialog is dismissed on resume.
		if (!isInFront)
			dismissLoadingOnResume = true;
		else if (loadingDialog.getDialog() != null)
			loadingDialog.getDialog().dismiss();
	}

	/**
	 * Pops any fragment, such as the terms view or a dialog, and shows the action bar again. With
	 * an empty back stack it opens SignUpOptions and finishes.
	 */
	@Override
	public void onBackPressed() {

		// If there are back-stack entries, leave the FragmentActivity
		// implementation take care of them.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();

			getSupportActionBar().show();

		} else {

			startActivity(new Intent(this, SignUpOptions.class));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cancel(true) interrupts the background work, and onPostExecute does not run after a
		// cancel.
		task.cancel(true);
	}

	/**
	 * Text that the sign-up signature covers; validate sets it to the trimmed email.
	 */
	private String messageForSha;

	public String getMessageForSha() {
		return messageForSha;
	}

	public void setMessageForSha(String messageForSha) {
		this.messageForSha = messageForSha;
	}
}
