/*
 * Runs the account flows through the app's real activities under Robolectric against the REST
 * backend that StandIns runs, reading BackendState to check what reached the server and sometimes
 * changing it to set up a case. A flow moves on by clicking views, then opens the activity the app
 * started with open, which asserts its class. Replies are asynchronous and awaited with waitFor on
 * the main looper. Backend fields changed for one test are reset in finally blocks, so later tests
 * see the defaults. Private helpers fill forms, answer result intents, list started services and
 * search the pings the backend recorded.
 */
package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.brasario.main.BrasaRio;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.MoveToTab;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.receivers.CheckForAttributeUpdates;
import com.brasario.main.receivers.CheckForUpdate;
import com.brasario.main.receivers.ClearLocationDatabase;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.MessageService;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.view.ForgotPasswordActivity;
import com.brasario.main.view.FriendsChat;
import com.brasario.main.view.GHAlert;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.LoginActivity;
import com.brasario.main.view.MapViewBrasaRio;
import com.brasario.main.view.NotificationView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.SelectInterest;
import com.brasario.main.view.SignUpActivity;
import com.brasario.main.view.SignUpOptions;
import com.brasario.main.view.UploadProfilePic;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;
import com.facebook.Session;

import de.greenrobot.event.EventBus;

/**
 * The account jobs from the app's screens: the start with a stored user, sign up, log in, reset
 * password, Facebook sign-in, log out and the forced update.
 */
public class AccountJobsTest extends JobTestCase {

	@Test
	public void startWithAStoredUserShowsTheTabsFetchesTheUsersDataAndSwitchesTabs() throws Exception {
		BrasaRioUser user = signUp("Ana");
		// The saved location is what the start sends to the server, where the test later finds it
		// as the user's latitude and longitude.
		LocationPreferences.getInstance(app).saveUserLocation(-22.9, -43.2);
		// an update that is not forced leaves the user in
		StandIns.rest().state.latestVersion = "9.0";
		ActivityController<MainActivity> main;
		// latestVersion is reset in finally, so a failed check here does not leave the newer
		// version for later tests.
		try {
			main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
			assertTrue(startedServices().contains(MessageService.class.getName()));
			List<String> alarms = new ArrayList<String>();
			// Each scheduled alarm's PendingIntent is unwrapped to the receiver class it targets,
			// so the check holds whatever the order or times of the alarms.
			for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
				alarms.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			assertTrue(alarms.containsAll(Arrays.asList(ClearLocationDatabase.class.getName(), CheckForUpdate.class.getName(),
					CheckForAttributeUpdates.class.getName())));
			ProfilePreferences profile = ProfilePreferences.getInstance(app);
			BackendState.User onServer = StandIns.rest().state.users.get(user.getUserId());
			// These hold only once the start's requests are answered: history loaded, the daily
			// quota taken from the server, a share link ending in this user's id, and the location
			// stored on the server user.
			waitFor(() -> profile.getHistoryLoaded() && profile.getMasterDailyQuota() == BackendState.DAILY_PEOPLE_QUOTA
					&& profile.getShareUrl().endsWith("ref=" + user.getUserId()) && onServer.latitude != null);
			assertEquals(-43.2, onServer.longitude, 0.001);
		} finally {
			StandIns.rest().state.latestVersion = null;
		}
		assertFalse(main.get().isFinishing());

		TabHost tabs = (TabHost) main.get().findViewById(android.R.id.tabhost);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(MapViewBrasaRio.class.getName(), tab(tabs));
		// a chat link must not land on the tab that "friends" links open
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brasario://friendschat?id=1")));
		assertEquals(FriendsChat.class.getName(), tab(tabs));
		main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brasario://friends?id=2")));
		assertEquals(NotificationView.class.getName(), tab(tabs));
		// Besides links, a MoveToTab posted on the default bus and an intent naming a tab class in
		// fragmentTagName also switch tabs.
		MoveToTab move = new MoveToTab();
		move.whichClass = HaloFeedView.class;
		EventBus.getDefault().post(move);
		assertEquals(HaloFeedView.class.getName(), tab(tabs));
		main.newIntent(new Intent().putExtra("fragmentTagName", MapViewBrasaRio.class.getName()));
		assertEquals(MapViewBrasaRio.class.getName(), tab(tabs));
		// Each opened link is also reported to the server, which keeps it in notificationPings;
		// these requests finish asynchronously, hence the wait at the end.
		waitFor(() -> pinged("friendschat?id=1") && pinged("friends?id=2"));
	}

	@Test
	public void signUpWithEmailStoresTheUserQueuesThePictureAndOpensTheTabsThenInterests() throws Exception {
		Activity options = Robolectric.buildActivity(SignUpOptions.class).setup().get();
		options.findViewById(R.id.signupGh).performClick();
		SignUpActivity form = open(SignUpActivity.class);
		String email = "dora" + System.nanoTime() + "@example.com";
		fill(form, "Dora", "Souza", email, "secret1");
		form.findViewById(R.id.radioFemale).performClick();
		form.findViewById(R.id.tos_check).performClick();
		form.findViewById(R.id.signup).performClick();
		// The sign-up reply is asynchronous; the next activity is only peeked, not taken, so open
		// can still consume it.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		UploadProfilePic picture = open(UploadProfilePic.class);

		// The server's copy shows what the form sent: the female radio button arrives as gender f.
		BackendState.User onServer = StandIns.rest().state.userByEmail(email);
		assertEquals("Dora", onServer.firstname);
		assertEquals("f", onServer.gender);
		assertEquals(onServer.id, DatabaseManager.getInstance(app).GetLoggedInUser().getUserId());
		assertTrue(SettingsPreferences.getInstance(app).isLoggedIn());

		// the picture: from the gallery, cropped by the device's crop app
		File photo = new File(app.getCacheDir(), "gallery.jpg");
		// This 400x300 JPEG in the cache directory is the file the gallery result points at.
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// Registering an activity for the CROP action with image data lets the app find a crop app
		// to start after the gallery pick.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.android.gallery", "Crop"));
		IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
		crop.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.gallery", "Crop"), crop);
		picture.findViewById(R.id.profile_pic_layout).performClick();
		// The idle lets the selectImage fragment attach and build its view before its gallery
		// button is looked up.
		ShadowLooper.idleMainLooper();
		View gallery = picture.getSupportFragmentManager().findFragmentByTag("selectImage").getView().findViewById(R.id.gallery);
		gallery.performClick();
		// Two results are answered in the order the screen asked for them: the gallery returns the
		// file's Uri, then the crop returns a 192x192 bitmap in the data extra.
		answer(picture, new Intent().setData(Uri.fromFile(photo)));
		answer(picture, new Intent().putExtra("data", Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888)));
		picture.findViewById(R.id.saveandcontinue).performClick();

		// Saving queues both pictures as pending requests in the database and starts
		// RequestService to send them.
		List<GHUtils.PENDING_REQUEST_TYPE> queued = new ArrayList<GHUtils.PENDING_REQUEST_TYPE>();
		for (PendingRequest request : DatabaseManager.getInstance(app).getPendingRequests())
			queued.add(request.type);
		assertTrue(queued.contains(GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC));
		assertTrue(queued.contains(GHUtils.PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC));
		assertTrue(startedServices().contains(RequestService.class.getName()));

		MainActivity main = open(MainActivity.class);
		assertEquals(5, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
		// Coming from sign-up, the tabs screen goes on to SelectInterest.
		assertEquals(SelectInterest.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpFormShowsWhatIsWrongOneProblemAtATimeAndTheServersRefusal() throws Exception {
		// Eva's address is already on the server, so the last submit reaches the server's refusal.
		String taken = signUp("Eva").getEmail();
		SignUpActivity form = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		TextView invalid = (TextView) form.findViewById(R.id.invalid);
		View signup = form.findViewById(R.id.signup);

		// A blank first name is marked by a red hint on its field, not by the invalid text, which
		// stays hidden.
		fill(form, "", "Souza", "eva@example.com", "secret1");
		signup.performClick();
		assertEquals(Color.RED, ((EditText) form.findViewById(R.id.first_name)).getCurrentHintTextColor());
		assertEquals(View.GONE, invalid.getVisibility());
		// Each case has one fault and its expected message: an address without a domain, then a
		// five-character password.
		Object[][] cases = { { "eva@", "secret1", R.string.invalidEmail }, { "eva@example.com", "12345", R.string.password_length } };
		for (Object[] c : cases) {
			fill(form, "Eva", "Souza", (String) c[0], (String) c[1]);
			signup.performClick();
			assertEquals(app.getString((Integer) c[2]), invalid.getText().toString());
		}
		// With the fields valid, the missing gender is reported next, then the unchecked terms;
		// only after both are fixed does the form send a request.
		fill(form, "Eva", "Souza", taken, "secret1");
		signup.performClick();
		assertEquals(app.getString(R.string.select_sex), invalid.getText().toString());
		form.findViewById(R.id.radioFemale).performClick();
		signup.performClick();
		assertEquals(app.getString(R.string.please_agree), invalid.getText().toString());
		form.findViewById(R.id.tos_check).performClick();
		signup.performClick();
		// A refusal for a taken address keeps the form open and leaves no current user.
		waitFor(() -> invalid.getText().toString().equals(app.getString(R.string.email_already)));
		assertFalse(form.isFinishing());
		assertNull(BrasaRio.getInstance().getCurrentUser());
	}

	@Test
	public void logInRefusesAWrongPasswordThenOpensTheTabs() throws Exception {
		BrasaRioUser user = signUp("Flor");
		// ClearLocalData drops the stored user, so the app starts logged out while the account
		// remains on the server.
		GHUtils.getInstance().ClearLocalData(app);
		Activity options = Robolectric.buildActivity(SignUpOptions.class).setup().get();
		options.findViewById(R.id.alreadyhaveaccount).performClick();
		LoginActivity login = open(LoginActivity.class);
		TextView invalid = (TextView) login.findViewById(R.id.invalid);

		logIn(login, user.getEmail().toUpperCase(), "wrong1");
		waitFor(() -> invalid.isShown());
		assertEquals(app.getString(R.string.invalidlogin), invalid.getText().toString());
		assertNull(DatabaseManager.getInstance(app).GetLoggedInUser());

		logIn(login, user.getEmail(), "secret1");
		waitFor(() -> login.isFinishing());
		MainActivity main = open(MainActivity.class);
		assertEquals(user.getUserId(), DatabaseManager.getInstance(app).GetLoggedInUser().getUserId());
		assertEquals(5, ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getTabCount());
	}

	@Test
	public void aLogInReplyThatComesWhileTheScreenIsAwayClosesTheLoadingDialogOnReturn() throws Exception {
		BrasaRioUser user = signUp("Rita");
		GHUtils.getInstance().ClearLocalData(app);
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = controller.get();
		logIn(login, user.getEmail(), "wrong1");
		// The screen is paused before the refused reply arrives; the reply shows the enter bar
		// again while the loading dialog is still open, and resuming must close it.
		controller.pause();
		waitFor(() -> login.findViewById(R.id.enter_bar).getVisibility() == View.VISIBLE);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		controller.resume();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void forgotPasswordSendsTheAddressAndShowsTheServersReply() throws Exception {
		String email = signUp("Gil").getEmail();
		GHUtils.getInstance().ClearLocalData(app);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.forgot_password).performClick();
		ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
		EditText address = (EditText) forgot.findViewById(R.id.forgot_password_email);
		TextView status = (TextView) forgot.findViewById(R.id.forgot_password_status);
		View send = forgot.findViewById(R.id.forgot_password_send);

		// An empty address is refused at once with the blank-address message.
		send.performClick();
		assertEquals(app.getString(R.string.blank_email_error), status.getText().toString());
		address.setText("nobody" + System.nanoTime() + "@example.com");
		send.performClick();
		// An unknown address gets the server's own message in red; a known one gets the sent
		// message in black.
		waitFor(() -> status.getText().toString().equals("No account for this email"));
		assertEquals(Color.RED, status.getCurrentTextColor());
		address.setText(email);
		send.performClick();
		waitFor(() -> status.getText().toString().equals(app.getString(R.string.forgot_password_sent)));
		assertEquals(Color.BLACK, status.getCurrentTextColor());
	}

	@Test
	public void facebookSignInOfANewUserSignsUpOnTheServerAndGoesOnToInterests() throws Exception {
		// A new Facebook id on each run keeps the server from matching a user from an earlier run;
		// the test user is cleared in finally.
		String fbId = "fb" + System.nanoTime();
		Session.setTestUser(fbId, "Hugo Lima", "hugo@example.com", "token-" + fbId);
		try {
			SignUpOptions options = Robolectric.buildActivity(SignUpOptions.class).setup().get();
			options.findViewById(R.id.loginFb).performClick();
			waitFor(() -> options.isFinishing());
		} finally {
			Session.setTestUser(null, null, null, null);
		}
		Intent next = shadowOf(app).peekNextStartedActivity();
		// The fromsignup extra marks a new account, and with it the tabs screen goes on to
		// SelectInterest.
		assertTrue(next.getBooleanExtra("fromsignup", false));
		MainActivity main = open(MainActivity.class);
		BackendState.User onServer = null;
		for (BackendState.User u : StandIns.rest().state.users.values())
			if (fbId.equals(u.fbId))
				onServer = u;
		assertEquals(onServer.id, DatabaseManager.getInstance(app).GetLoggedInUser().getUserId());
		assertFalse(main.isFinishing());
		assertEquals(SelectInterest.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logOutFromTheSettingsPopupEndsTheSessionAndClearsTheStoredUser() throws Exception {
		BrasaRioUser user = signUp("Ines");
		// The logout popup is opened directly with its PopUpType extra; its OK button ends the
		// session and leads to SignUpOptions.
		PopUp popup = Robolectric.buildActivity(PopUp.class,
				new Intent(app, PopUp.class).putExtra("PopUpType", PopUp.PopUpType.logout)).setup().get();
		popup.findViewById(R.id.ok).performClick();
		open(SignUpOptions.class);
		assertLoggedOut(user);
	}

	@Test
	public void anExpiredSessionAtTheStartLogsOutToSignUpOptions() throws Exception {
		BrasaRioUser user = signUp("Joao");
		// Removing the session on the server makes the stored token invalid before the app starts.
		StandIns.rest().state.sessions.remove(user.getSessionToken());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
		waitFor(() -> main.isFinishing());
		open(SignUpOptions.class);
		assertLoggedOut(user);
	}

	@Test
	public void aForcedUpdateLogsOutToTheUpdateAlert() throws Exception {
		BrasaRioUser user = signUp("Lia");
		// Setting minVersion as well as latestVersion makes the update forced; both are reset in
		// finally.
		StandIns.rest().state.latestVersion = "9.0";
		StandIns.rest().state.minVersion = "9.0";
		MainActivity main;
		try {
			main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
			waitFor(() -> main.isFinishing());
		} finally {
			StandIns.rest().state.latestVersion = null;
			StandIns.rest().state.minVersion = null;
		}
		// After the forced logout the app opens GHAlert, whose dialog offers Update Now.
		open(GHAlert.class);
		AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		assertEquals("Update Now", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertLoggedOut(user);
	}

	/** The tab shown once the switch the user asked for is done. */
	private static String tab(TabHost tabs) {
		// Tab switches are handled on the main looper, so it is idled before the current tag is
		// read.
		ShadowLooper.idleMainLooper();
		return tabs.getCurrentTabTag();
	}

	private void assertLoggedOut(BrasaRioUser user) throws Exception {
		assertNull(DatabaseManager.getInstance(app).GetLoggedInUser());
		assertNull(BrasaRio.getInstance().getCurrentUser());
		assertFalse(SettingsPreferences.getInstance(app).isLoggedIn());
		// The server drops the session asynchronously, so only this check waits.
		waitFor(() -> !StandIns.rest().state.sessions.containsKey(user.getSessionToken()));
	}

	private List<String> startedServices() {
		List<String> names = new ArrayList<String>();
		// getNextStartedService removes each intent it returns, so a later call sees only services
		// started since this one.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;)
			names.add(started.getComponent().getClassName());
		return names;
	}

	private static boolean pinged(String link) {
		// The ping list is read under the state object's lock because it can be filled while the
		// test is waiting.
		synchronized (StandIns.rest().state) {
			for (String ping : StandIns.rest().state.notificationPings)
				if (ping.contains(link))
					return true;
		}
		return false;
	}

	private static void fill(Activity form, String first, String last, String email, String password) {
		((EditText) form.findViewById(R.id.first_name)).setText(first);
		((EditText) form.findViewById(R.id.last_name)).setText(last);
		((EditText) form.findViewById(R.id.emailText)).setText(email);
		((EditText) form.findViewById(R.id.password)).setText(password);
		// the typed-in form has the focus, as on a device (Robolectric reports only a focus a test sets)
		shadowOf(form).setCurrentFocus(form.findViewById(R.id.password));
	}

	private static void logIn(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.enter_bar).performClick();
	}

	/** Answers the activity the screen started for a result, as that activity would. */
	private static void answer(Activity activity, Intent data) {
		// Takes the oldest pending start-for-result, so answers must be given in the order the
		// screen started them.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
	}

	/** Opens the activity the app started last, which must be the expected one. */
	private <T extends Activity> T open(Class<T> expected) {
		// getNextStartedActivity consumes the intent, so the same started activity cannot be
		// opened twice.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
