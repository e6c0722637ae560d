package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.receivers.ReviewApp;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.view.BlockedFriendsList;
import com.brasario.main.view.ChangePasswordFragment;
import com.brasario.main.view.FacebookInviteOptions;
import com.brasario.main.view.FeedBack;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.InviteFriends;
import com.brasario.main.view.InviteFriendsList;
import com.brasario.main.view.MyProfileView;
import com.brasario.main.view.NotificationView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.SettingsView;
import com.brasario.main.view.SignUpOptions;
import com.brasario.main.view.SoundAlertFragment;
import com.brasario.main.view.TweetView;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;

/**
 * Settings (opened from the own profile), rate-the-app and invite/share, driven through the app's
 * screens against the stand-ins.
 */
public class SettingsJobsTest extends JobTestCase {

	/**
	 * Null at the start of each test, since JUnit 4 makes a fresh instance per test method;
	 * openSettings fills it once and reuses it on later calls.
	 */
	private MyProfileView profile;
	private final List<ActivityController<?>> screens = new java.util.ArrayList<ActivityController<?>>();

	/** Closes the screens a test opened, so that nothing they left running reaches the next test. */
	@After
	public void closeScreens() {
		for (ActivityController<?> screen : screens) {
			try {
				// The exception is caught per screen, so one screen failing to close does not stop
				// the rest from being closed.
				screen.pause().stop().destroy();
			} catch (IllegalStateException e) {
				// MapViewBrasaRio.onDestroyView commits a fragment transaction after onStop
			}
		}
	}

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// A null intent is accepted here and gives the activity Robolectric's default launch
		// intent.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		// Recorded before setup() so that a screen whose setup throws is still in the list for
		// closeScreens.
		screens.add(controller);
		return controller.setup().get();
	}

	@Test
	public void changeEmailAndPasswordFromSettingsOfTheOwnProfile() throws Exception {
		BrasaRioUser me = signUp("Ana");
		MainActivity main = open(MainActivity.class, null);
		// Tab 4 hosts the own profile, which is then found by its class-name tag and kept in
		// profile so the helpers can reach its pages.
		main.setCurrentTab(4);
		ShadowLooper.idleMainLooper();
		profile = (MyProfileView) main.getSupportFragmentManager().findFragmentByTag(MyProfileView.class.getName());
		profile.getView().findViewById(R.id.topicon1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(current() instanceof SettingsView);
		// Polled rather than read once, because the quota text is only filled in after the
		// settings page gets its data.
		waitFor(() -> text(R.id.quota_number).equals(app.getString(R.string.youcanmessage) + " 10.00000 "
				+ app.getString(R.string.peoplenow)));

		click(R.id.change_email_id);
		type(R.id.new_email_id, "not-an-email");
		click(R.id.topicon1);
		assertEquals(app.getString(R.string.invalid_email), text(R.id.error));
		// 95 letters plus "@x.com" gives a 101-character address, which the page rejects with a
		// dialog instead of the inline error shown for a malformed one.
		type(R.id.new_email_id, repeat('a', 95) + "@x.com");
		assertEquals(app.getString(R.string.email_id_too_long), clickForDialog(R.id.topicon1));
		// The user id makes the new address different for every signed-up account.
		String newEmail = "ana.new" + me.getUserId() + "@example.com";
		type(R.id.new_email_id, newEmail);
		assertEquals(app.getString(R.string.email_id_changed_successfully), clickForDialog(R.id.topicon1));
		assertEquals(newEmail, server(me).email);

		// Going back returns to the settings page, whose buttons click() then reaches.
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
		click(R.id.change_password);
		assertTrue(current() instanceof ChangePasswordFragment);
		type(R.id.current_password, "wrong12");
		type(R.id.new_password, "secret2");
		// The mismatch is caught on the page itself, before anything is sent, so the error shows
		// inline.
		type(R.id.retype_new_password, "secret3");
		click(R.id.topicon1);
		assertEquals(app.getString(R.string.passwords_do_not_match), text(R.id.error));
		type(R.id.retype_new_password, "secret2");
		assertEquals(app.getString(R.string.incorrect_password), clickForDialog(R.id.topicon1));
		// A wrong current password must leave the stored password untouched.
		assertEquals("secret1", server(me).password);
		type(R.id.current_password, "secret1");
		assertEquals(app.getString(R.string.password_changed_successfully), clickForDialog(R.id.topicon1));
		assertEquals("secret2", server(me).password);
	}

	@Test
	public void soundAlertWindowIsSentAndReadBack() throws Exception {
		BrasaRioUser me = signUp("Ana");
		openSettings();
		click(R.id.sound);
		View bar = ((ViewGroup) current().getView().findViewById(R.id.rangebar_layout)).getChildAt(0);
		// The bar is measured in quarter hours, so 40 is 10:00 and 80 is 20:00; the thumbs start
		// at 36 and 88, which are 09:00 and 22:00.
		drag(bar, 36, 40);
		drag(bar, 88, 80);
		profile.popFragment();
		ShadowLooper.idleMainLooper();
		waitFor(() -> soundAlert(me) != null);
		assertEquals(40, soundAlert(me).mintime);
		assertEquals(80, soundAlert(me).maxtime);

		// Another install of the app reads the window back when Settings opens
		SettingsPreferences settings = SettingsPreferences.getInstance(app);
		// The local values are set back to the old window so that only a read from the server can
		// bring them to 40 and 80.
		settings.saveSoundAlertMinTime(36);
		settings.saveSoundAlertMaxTime(88);
		openSettings();
		waitFor(() -> settings.getSoundAlertMinTime() == 40 && settings.getSoundAlertMaxTime() == 80);
		click(R.id.sound);
		assertTrue(current() instanceof SoundAlertFragment);
		assertTrue(text(R.id.txtFrom).startsWith("10:00"));
		// 80 quarter hours reads as 08:00 or 20:00 depending on whether the clock shows 12 or 24
		// hours.
		assertTrue(text(R.id.txtTo).startsWith("08:00") || text(R.id.txtTo).startsWith("20:00"));
	}

	@Test
	public void vibrateAndPushSwitchesAreKeptAndObeyedByNotifications() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser me = signUp("Ana");
		openSettings();
		click(R.id.vibrate);
		click(R.id.do_not_vibrate_setting);
		profile.popFragment();
		ShadowLooper.idleMainLooper();
		assertFalse(SettingsPreferences.getInstance(app).getVibrateEnabled());

		// Bia's request is added to the shared backend under its lock, then the history sync picks
		// it up and raises a notification.
		synchronized (StandIns.rest().state) {
			StandIns.rest().state.newFriendRequest(bia.getUserId(), me.getUserId());
		}
		GHUtils.getInstance().LoadHistory(app, false);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).size() == 1);
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// With vibration turned off in settings, the notification must carry the lights default
		// but not the vibrate one.
		assertEquals(0, shown.defaults & Notification.DEFAULT_VIBRATE);
		assertTrue((shown.defaults & Notification.DEFAULT_LIGHTS) != 0);

		click(R.id.push);
		click(R.id.requests_push_notification_setting);
		profile.popFragment();
		ShadowLooper.idleMainLooper();
		assertFalse(SettingsPreferences.getInstance(app).getPushNotificationRequestEnabled());
		// With request notifications switched off, showing that group must leave the manager
		// listing none.
		GHUtils.getInstance().showNotification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS, app);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void settingsPagesSendFeedbackShowPagesAndLogOut() throws Exception {
		BrasaRioUser me = signUp("Ana");
		openSettings();
		click(R.id.feedback);
		click(R.id.topicon1);
		assertEquals("Feedback is Empty", ShadowToast.getTextOfLatestToast());
		type(R.id.feedback, "More people nearby, please");
		click(R.id.topicon1);
		waitFor(() -> "Your Feedback is Appreciated. Thanks!".equals(ShadowToast.getTextOfLatestToast()));
		// The server keeps feedback as a list, so one message prints with brackets.
		assertEquals("[More people nearby, please]", server(me).feedback.toString());

		String[][] pages = { { "faq", "file:///android_asset/Faq.html" }, { "safety", "file:///android_asset/Safety.html" },
				{ "tos", "https://www.samplechat.example/terms.html" },
				{ "privacy", "https://www.samplechat.example/privacy.html" } };
		int[] buttons = { R.id.faq, R.id.safety, R.id.tos, R.id.privacy };
		int[] titles = { R.string.faq, R.string.safety, R.string.tos, R.string.privacy_policy };
		// Each pass first pops back to the settings page; all four pages reuse the same WebView
		// id, R.id.faq, for the page body.
		for (int i = 0; i < pages.length; i++) {
			profile.popFragment();
			ShadowLooper.idleMainLooper();
			click(buttons[i]);
			assertEquals(app.getString(titles[i]), text(R.id.title));
			WebView page = (WebView) current().getView().findViewById(R.id.faq);
			assertEquals(pages[i][1], shadowOf(page).getLastLoadedUrl());
			// Local pages are also opened from the assets, which throws if the file the page loads
			// is not packaged.
			if (pages[i][1].startsWith("file:"))
				app.getAssets().open(pages[i][1].substring("file:///android_asset/".length())).close();
		}

		profile.popFragment();
		ShadowLooper.idleMainLooper();
		click(R.id.blocked);
		assertTrue(current() instanceof BlockedFriendsList);
		profile.popFragment();
		ShadowLooper.idleMainLooper();
		click(R.id.invite_twitter);
		assertTrue(current() instanceof TweetView);
		profile.popFragment();
		ShadowLooper.idleMainLooper();

		click(R.id.logout);
		// The pop-up is only started, not created, so its intent is taken and the activity opened
		// by hand.
		Intent popUp = started(PopUp.class);
		assertEquals(PopUp.PopUpType.logout, popUp.getSerializableExtra("PopUpType"));
		PopUp logout = open(PopUp.class, popUp);
		logout.findViewById(R.id.ok).performClick();
		assertEquals(SignUpOptions.class.getName(), shadowOf(logout).getNextStartedActivity().getComponent().getClassName());
		assertFalse(SettingsPreferences.getInstance(app).isLoggedIn());
		// Logging out must also end the session on the server, checked by the user id no longer
		// being among the session values.
		waitFor(() -> !serverSessions().contains(me.getUserId()));
	}

	@Test
	public void feedbackThatCannotBeSentStaysTyped() throws Exception {
		signUp("Ana");
		openSettings();
		click(R.id.feedback);
		type(R.id.feedback, "More people nearby, please");
		String api = System.getProperty("brasario.api.url");
		// Port 0 binds a free port, which is released when the socket closes, so the URL set here
		// points at a port nothing listens on.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("brasario.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
		try {
			click(R.id.topicon1);
			settle();
		} finally {
			// Restored in finally so a failing click cannot leave the API pointed at the dead port
			// for later tests.
			System.setProperty("brasario.api.url", api);
		}
		assertEquals("More people nearby, please", text(R.id.feedback));
	}

	@Test
	public void rateTheAppCardOpensFeedbackWithTheServersOptions() throws Exception {
		BrasaRioUser me = signUp("Ana");
		// The card is shown only after the server asks for a review and the app syncs; see
		// feedWithReviewCard.
		HaloFeedView feed = feedWithReviewCard(me);
		feed.getView().findViewById(R.id.halo_feed_review_no).performClick();
		ShadowLooper.idleMainLooper();
		Fragment feedBack = feed.getChildFragmentManager().findFragmentById(R.id.halo_feed_root);
		assertTrue(feedBack instanceof FeedBack);
		ListView options = (ListView) feedBack.getView().findViewById(R.id.listView);
		// The five options come from the server, so the test waits for the adapter to fill.
		waitFor(() -> options.getAdapter().getCount() == 5);
		feedBack.getView().findViewById(R.id.topicon1).performClick();
		assertEquals(app.getString(R.string.selectAtleast), ShadowToast.getTextOfLatestToast());
		// The main looper is idled before each click so the rows are laid out; position 2 is
		// clicked twice, which leaves 0 and 4 chosen, sent as 1 and 5.
		for (int position : new int[] { 0, 2, 4, 2 }) {
			ShadowLooper.idleMainLooper();
			View row = options.getChildAt(position);
			options.performItemClick(row, position, position);
		}
		feedBack.getView().findViewById(R.id.topicon1).performClick();
		waitFor(() -> server(me).review.containsKey("feedback"));
		assertEquals("{1,5}", server(me).review.get("feedback"));
		// Answering the card also turns the card off locally and cancels the pending review alarm.
		assertFalse(SettingsPreferences.getInstance(app).getshowRateTheApp());
		assertNull(reviewAlarm());
	}

	@Test
	public void rateTheAppCardIsTakenDownByTheReviewAlarm() throws Exception {
		BrasaRioUser me = signUp("Ana");
		feedWithReviewCard(me);
		ShadowAlarmManager.ScheduledAlarm alarm = reviewAlarm();
		assertNotNull(alarm);
		// The alarm must be about a day ahead; the minute subtracted allows for time spent since
		// it was set.
		assertTrue(alarm.getTriggerAtMs() >= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY - 60000);
		// Firing it by hand runs the ReviewApp receiver now instead of a day later.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
		assertFalse(SettingsPreferences.getInstance(app).getshowRateTheApp());
		waitFor(() -> server(me).review.containsKey("seen"));
		assertEquals("false", server(me).review.get("seen"));
		synchronized (StandIns.rest().state) {
			assertFalse(server(me).rateTheApp);
		}
	}

	@Test
	public void inviteContactsBySmsAndEmailWithTheShareLink() throws Exception {
		BrasaRioUser me = signUp("Ana");
		MainActivity main = open(MainActivity.class, null);
		// the share link is fetched at start
		waitFor(() -> ProfilePreferences.getInstance(app).getShareUrl().startsWith(StandIns.rest().getBaseUrl()));
		String link = ProfilePreferences.getInstance(app).getShareUrl();
		// Registers the in-memory contacts provider under the real contacts authority, so the
		// app's phone and e-mail queries reach it.
		Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		PhoneContacts.add("Bruno Lima", "+55 21 5555-0101", "bruno@example.com");
		PhoneContacts.add("Carla Dias", "+55 21 5555-0102", "carla@example.com");
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		// Gives ACTION_SEND with text/plain a handler; without one no app could take the e-mail
		// intent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

		// Tab 3 holds the notifications view, whose share button starts the invite screen.
		main.setCurrentTab(3);
		ShadowLooper.idleMainLooper();
		main.getSupportFragmentManager().findFragmentByTag(NotificationView.class.getName()).getView()
				.findViewById(R.id.share).performClick();
		InviteFriends invite = open(InviteFriends.class, started(InviteFriends.class));
		Intent sms = clickOption(invite, 1);
		Intent sent = pickContactAndSend(sms, "Carla Dias");
		// The number is followed by ", ", the separator the app adds after each picked number.
		assertEquals("sms:+55 21 5555-0102, ", sent.getDataString());
		assertEquals("Checkout this amazing app - " + link + "&medium=sms", sent.getStringExtra("sms_body"));

		sent = pickContactAndSend(clickOption(invite, 2), "Bruno Lima");
		// the type the mail app above takes; no app takes "plain/text"
		assertEquals("text/plain", sent.getType());
		assertEquals("[bruno@example.com]", java.util.Arrays.toString(sent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(link + "&medium=email", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Each send is reported to the server as a share counted by medium.
		waitFor(() -> server(me).shares.size() == 2);
		assertEquals("{sms=1, email=1}", server(me).shares.toString());
	}

	@Test
	public void shareOnTwitterWhatsAppAndFacebookCountsEachShare() throws Exception {
		BrasaRioUser me = signUp("Ana");
		String link = shareLink();
		InviteFriends invite = open(InviteFriends.class, null);
		// The list's option 3 starts a browser intent whose URL carries the invite text and the
		// link with its medium.
		Intent tweet = clickOption(invite, 3);
		assertEquals("https://twitter.com/intent/tweet?text=" + app.getString(R.string.tweet_invite_text) + "&url=" + link
				+ "&medium=twitter", tweet.getDataString());

		clickOption(invite, 4);
		// Before the package is known to the package manager, option 4 only shows a toast and
		// starts nothing.
		assertEquals(app.getString(R.string.whatsappinstalled), ShadowToast.getTextOfLatestToast());
		PackageInfo whatsapp = new PackageInfo();
		whatsapp.packageName = "com.whatsapp";
		shadowOf(app.getPackageManager()).installPackage(whatsapp);
		clickOption(invite, 4);
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog is what starts the contact picker carrying the message.
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent picker = shadowOf(invite).getNextStartedActivity();
		assertEquals("com.whatsapp.ContactPicker", picker.getComponent().getClassName());
		assertEquals("Check out this cool new messaging app " + link + "&medium=whatsapp",
				picker.getStringExtra(Intent.EXTRA_TEXT));

		// Option 0 starts the Facebook invite options, which is opened as its own activity to
		// press Post.
		Intent options = clickOption(invite, 0);
		FacebookInviteOptions facebook = open(FacebookInviteOptions.class, options);
		facebook.findViewById(R.id.facebook_invite_post).performClick();
		// The link with its medium is URL-encoded as one query value.
		assertEquals("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(link + "&medium=facebook"),
				shadowOf(facebook).getNextStartedActivity().getDataString());
		waitFor(() -> server(me).shares.size() == 3);
		assertEquals("{twitter=1, whatsapp=1, facebook=1}", server(me).shares.toString());
	}

	// ------------------------------------------------------------------ helpers

	/** The own profile in a host activity, and Settings opened from its options icon. */
	private void openSettings() throws Exception {
		// The profile is hosted once per test in a plain FragmentActivity; later calls reuse it
		// and only reopen the settings page.
		if (profile == null) {
			FragmentActivity host = open(FragmentActivity.class, null);
			profile = new MyProfileView();
			host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, profile).commit();
			// Runs the commit now so the fragment's view exists before its options icon is
			// clicked.
			host.getSupportFragmentManager().executePendingTransactions();
			ShadowLooper.idleMainLooper();
		}
		profile.getView().findViewById(R.id.topicon1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(current() instanceof SettingsView);
	}

	private Fragment current() {
		// Whichever page the profile shows in its child container; the page-level helpers all act
		// through this, so they follow navigation.
		return profile.getChildFragmentManager().findFragmentById(R.id.layout_myProfile);
	}

	private void click(int id) {
		current().getView().findViewById(id).performClick();
		// Idling runs work the click posted, such as fragment transactions and dialogs.
		ShadowLooper.idleMainLooper();
	}

	private void type(int id, String text) {
		((EditText) current().getView().findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) current().getView().findViewById(id)).getText().toString();
	}

	/** Clicks the view and waits for the alert dialog the click leads to; returns its message. */
	private String clickForDialog(int id) throws Exception {
		// Kept by identity, so a dialog shown earlier in the test is not taken for the one this
		// click leads to.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(id);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Drags a thumb of the sound window bar from one quarter hour of the day to another. */
	private static void drag(View bar, int from, int to) {
		// The thumbs sit on a track inset by a 12 dp radius at each end, and 96 quarter hours span
		// the rest; with a 400 px bar at density 1, quarter hour 36 lands at 12 + 36/96 × 376 =
		// 153.
		float radius = 12 * bar.getResources().getDisplayMetrics().density;
		float fromX = radius + from / 96f * (bar.getWidth() - 2 * radius);
		float toX = radius + to / 96f * (bar.getWidth() - 2 * radius);
		float y = bar.getHeight() / 2f;
		// All three events share one timestamp, so the bar sees an instant press, move and
		// release.
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** The halo feed (tab 0) after the server asked this user to rate the app and the app synced. */
	private HaloFeedView feedWithReviewCard(BrasaRioUser me) throws Exception {
		FragmentActivity host = open(FragmentActivity.class, null);
		HaloFeedView feed = new HaloFeedView();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, feed).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		View card = feed.getView().findViewById(R.id.halo_feed_review_card);
		// The card must be hidden before the server asks, so the later visibility proves the sync
		// showed it.
		assertEquals(View.GONE, card.getVisibility());
		synchronized (StandIns.rest().state) {
			StandIns.rest().state.askForReview(server(me));
		}
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> card.getVisibility() == View.VISIBLE);
		assertTrue(SettingsPreferences.getInstance(app).getshowRateTheApp());
		return feed;
	}

	private ShadowAlarmManager.ScheduledAlarm reviewAlarm() {
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Matches an alarm by the receiver class its pending intent targets; returns null when no
		// alarm goes to ReviewApp.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (ReviewApp.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		return null;
	}

	/** The share link the app fetches at start (MainActivity), as the stand-in gives it. */
	private String shareLink() throws Exception {
		// Asks for the share link again; the value stored before is kept so the wait below ends
		// only once a new one arrives.
		com.brasario.main.BrasaRio.getInstance().getShareUrl(app);
		String stored = ProfilePreferences.getInstance(app).getShareUrl();
		// Relies on the fetched link differing from the one stored before the call.
		waitFor(() -> !stored.equals(ProfilePreferences.getInstance(app).getShareUrl()));
		String link = ProfilePreferences.getInstance(app).getShareUrl();
		assertTrue(link.startsWith(StandIns.rest().getBaseUrl()));
		return link;
	}

	/** The last screen of this class started so far; screens started before it are passed over. */
	private Intent started(Class<?> screen) {
		Intent found = null;
		// Drains every started intent from the application, keeping the last one for the class;
		// the others are consumed and will not be seen by later calls.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
			if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()))
				found = next;
		assertNotNull(screen.getSimpleName() + " not started", found);
		return found;
	}

	/** Clicks a row of the invite options; returns the intent it started, if any. */
	private static Intent clickOption(Activity invite, int position) {
		ListView list = (ListView) invite.findViewById(R.id.list);
		// The row is built straight from the adapter rather than taken from the laid-out list, so
		// any position can be clicked.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		ShadowLooper.idleMainLooper();
		// Null when the option starts nothing, as when it only shows a toast or a dialog.
		return shadowOf(invite).getNextStartedActivity();
	}

	/** Opens the contact list of the intent, ticks the named contact and presses Done. */
	private Intent pickContactAndSend(Intent listIntent, String name) throws Exception {
		assertEquals(InviteFriendsList.class.getName(), listIntent.getComponent().getClassName());
		InviteFriendsList list = open(InviteFriendsList.class, listIntent);
		ListView rows = (ListView) list.findViewById(R.id.list);
		// Waits for both contacts to be loaded and laid out as child views, since the rows are
		// looked up through getChildAt.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2 && rows.getChildCount() == 2);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (((TextView) rows.getChildAt(i).findViewById(R.id.row_Title)).getText().toString().equals(name))
				rows.getChildAt(i).findViewById(R.id.check).performClick();
		// The Done button is looked up from the window's decor view rather than from the list.
		list.getWindow().getDecorView().findViewById(R.id.close_button).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	private static BackendState.User server(BrasaRioUser user) {
		synchronized (StandIns.rest().state) {
			// Looked up under the lock; the user object returned is the one held in the map, so
			// later reads of its fields may see server updates.
			return StandIns.rest().state.users.get(user.getUserId());
		}
	}

	private static BackendState.SoundAlert soundAlert(BrasaRioUser user) {
		synchronized (StandIns.rest().state) {
			// Sound alerts are keyed by user id and "/", and the first match in the map's order is
			// returned; null if the user has none.
			for (java.util.Map.Entry<String, BackendState.SoundAlert> e : StandIns.rest().state.soundAlerts.entrySet())
				if (e.getKey().startsWith(user.getUserId() + "/"))
					return e.getValue();
			return null;
		}
	}

	private static java.util.Collection<Integer> serverSessions() {
		synchronized (StandIns.rest().state) {
			// Copied under the lock so the caller can search the values while the server changes
			// them.
			return new java.util.ArrayList<Integer>(StandIns.rest().state.sessions.values());
		}
	}

	private static String repeat(char c, int n) {
		// Returns n copies of c, or an empty string when n is 0.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(c);
		return sb.toString();
	}

	/**
	 * The phone's contacts, as the contacts provider answers the app's phone and e-mail queries
	 * (CommonDataKinds.Phone / Email content URIs, with the selection and order the app gives).
	 */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Shared by every instance of the provider and all helper calls; built lazily by db().
		 */
		private static SQLiteDatabase db;

		static void add(String name, String phone, String email) {
			// Each contact becomes two rows, one phone and one e-mail, told apart by mimetype as
			// the real provider's data table does.
			db().insert("data", null, row(name, phone, Phone.CONTENT_ITEM_TYPE));
			db().insert("data", null, row(name, email, Email.CONTENT_ITEM_TYPE));
		}

		private static ContentValues row(String name, String data, String type) {
			ContentValues values = new ContentValues();
			values.put("display_name", name);
			values.put("data1", data);
			values.put("mimetype", type);
			return values;
		}

		private static synchronized SQLiteDatabase db() {
			if (db == null) {
				// A null path gives an in-memory database that goes away with the process.
				db = SQLiteDatabase.create(null);
				db.execSQL("CREATE TABLE data (display_name TEXT, data1 TEXT, mimetype TEXT, photo_uri TEXT, photo_thumb_uri TEXT)");
			}
			return db;
		}

		@Override
		public boolean onCreate() {
			// Dropping the database here makes the next db() call create an empty table, so
			// contacts from an earlier test do not carry over once the provider is created again.
			db = null;
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Any URI other than the phone one is answered as an e-mail query.
			String type = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
			List<String> args = new java.util.ArrayList<String>();
			// The mimetype argument goes first because its placeholder comes first in the built
			// selection, ahead of the app's own arguments.
			args.add(type);
			if (selectionArgs != null)
				args.addAll(java.util.Arrays.asList(selectionArgs));
			// The app's selection is wrapped in parentheses so an OR inside it cannot escape the
			// mimetype filter.
			return db().query("data", projection, "mimetype = ? AND (" + selection + ")", args.toArray(new String[0]),
					null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			// The provider is read-only for the tests: nothing is typed, inserted, deleted or
			// updated through these calls.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
