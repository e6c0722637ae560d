/*
 * Runs the app's push handler, request queue, upload service, boot and connectivity receivers,
 * location updates and daily alarms under Robolectric, the way the system would start them. Each
 * test then checks what changed on the device (preferences, database, notifications, EventBus
 * events) and on the backend state held by StandIns.rest(). Every service is built through start,
 * which records its controller so that stopStarted destroys it after the test; run additionally
 * waits until the service stops itself. Backend state is read and changed only inside server(),
 * which holds the state object's lock for the whole call.
 */
package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brasario.main.BrasaRio;
import com.brasario.main.GCMIntentService;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.entity.UserPrivacy;
import com.brasario.main.entity.UserProfile;
import com.brasario.main.event.DailyQuotaUpdayed;
import com.brasario.main.event.InternetStatus;
import com.brasario.main.event.PointsUpdated;
import com.brasario.main.event.PrivacySent;
import com.brasario.main.event.ProfileSent;
import com.brasario.main.event.SoundAlertTimeSent;
import com.brasario.main.event.StopRequestService;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.MessageTable;
import com.brasario.main.receivers.CheckForAttributeUpdates;
import com.brasario.main.receivers.CheckForUpdate;
import com.brasario.main.receivers.ClearLocationDatabase;
import com.brasario.main.receivers.ReviewApp;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.MessageService;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.utils.UploadService;
import com.brasario.main.view.GHAlert;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import de.greenrobot.event.EventBus;

/**
 * Push messages, the background services and the broadcast receivers, started the way the app and
 * the system start them (manifest broadcasts, the services the app asks for, the alarms it sets).
 */
public class BackgroundJobsTest extends JobTestCase {

	/**
	 * One controller per service that start built, in start order; run and push go through start,
	 * so their services end up here too.
	 */
	private final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	/** What a test started stops, so that nothing of it reaches the next test. */
	@After
	public void stopStarted() throws Exception {
		// JUnit makes a new test instance for each test, so this list holds only the current
		// test's services; services that already stopped themselves are destroyed as well.
		for (ServiceController<?> c : services)
			c.destroy();
	}

	/**
	 * Covers the whole push path: the activity starts registration, the registration callback
	 * produces a device on the server, and a later "sync" push turns a server-side friend request
	 * into a notification.
	 */
	@Test
	public void appStartRegistersForPushAndASyncPushNotifiesAFriendRequest() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		// setup() creates, starts and resumes MainActivity; starting the GCM registration callback
		// service is one of its effects, and the next line picks that intent out.
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		Intent registration = startedService(GCMIntentService.class);
		assertEquals(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK, registration.getAction());
		// The registration id is read from GCMRegistrar only after the callback service has
		// stopped itself.
		run(GCMIntentService.class, registration);
		String regId = GCMRegistrar.getRegistrationId(app);
		// The device id stays 0 until the server has registered the device; after that, the first
		// sync sets lastSyncedAt.
		waitFor(() -> BrasaRio.getInstance().getCurrentUser().getDeviceId() != 0);
		waitFor(() -> server(() -> user(ana).lastSyncedAt > 0));
		long deviceId = DatabaseManager.getInstance(app).GetLoggedInUser().getDeviceId();
		// The device is looked up by the id stored in the logged-in user row, so this also checks
		// that the database and the in-memory user agree.
		BackendState.Device device = server(() -> state().devices.get(deviceId));
		assertEquals(regId, device.pushToken);
		assertEquals(ana.getUserId(), device.userId);

		BackendState.User bia = otherUser("Bia");
		// The request exists only on the server; the "sync" push, which carries no data, is what
		// makes the app fetch it.
		server(() -> state().newFriendRequest(bia.id, ana.getUserId()));
		push("sync", null);
		waitFor(() -> notification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS) != null);
		assertTrue(notification(GHUtils.NOTIFICATION_GROUP.FRIEND_REQUESTS).extras.getString(Notification.EXTRA_TEXT)
				.contains("Bia"));
	}

	@Test
	public void eachPushTypeUpdatesWhatItsCodeUpdates() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		ProfilePreferences profile = ProfilePreferences.getInstance(app);
		// Registered before any push, so events from the purchased-item sync are counted.
		QuotaListener quota = new QuotaListener();
		EventBus.getDefault().register(quota);

		// The quota travels in the push data, and the preference is already updated when push
		// returns (run waits for stopSelf). The server's dailyLeft is updated afterwards,
		// asynchronously.
		push("update_master_daily_quota", "{\"dailyQuota\": 6}");
		assertEquals(6f, profile.getMasterDailyQuota(), 0f);
		assertEquals(6f, profile.getDailyQuota(false), 0.01f);
		waitFor(() -> server(() -> user(ana).dailyLeft == 6f));

		// The block returns the last assignment only because Callable needs a value.
		server(() -> {
			user(ana).purchased.put("PPL", 7);
			user(ana).points = 340;
			user(ana).dailyMax = 8;
			return user(ana).dailyLeft = 3;
		});
		// Baseline taken so that the check below counts only events caused by the next push.
		int events = quota.count;
		// The data names only the item type; the quantity 7 is fetched from the server.
		push("sync_purchased_item", "{\"type\": \"PPL\"}");
		waitFor(() -> DatabaseManager.getInstance(app).getPurchasedItem("PPL") != null);
		assertEquals(7, DatabaseManager.getInstance(app).getPurchasedItem("PPL").quantity);
		assertTrue(quota.count > events);
		push("sync_points", null);
		waitFor(() -> profile.getPoints() == 340);
		// Both values come from the server: the master quota 8 and the remaining 3.
		push("sync_daily_limit", null);
		waitFor(() -> profile.getMasterDailyQuota() == 8f);
		assertEquals(3f, profile.getDailyQuota(false), 0.01f);

		// new_halo and new_message fetch what changed: a new halo is announced, unless the
		// settings announce only halos about the user's interests
		BackendState.User bia = otherUser("Bia");
		// Sent to Ana only; the push below fetches it, and its text becomes the notification text.
		haloFrom(bia, ana, "Praia hoje?");
		push("new_halo", null);
		waitFor(() -> notification(GHUtils.NOTIFICATION_GROUP.HALOS) != null);
		assertEquals("Praia hoje?",
				notification(GHUtils.NOTIFICATION_GROUP.HALOS).extras.getString(Notification.EXTRA_TEXT));
		// With this setting off, the second halo is fetched but not announced, and the first
		// halo's notification is gone by the time both halos are stored.
		SettingsPreferences.getInstance(app).savePushAllHaloNotificationEnabled(false);
		haloFrom(bia, ana, "Surf amanha?");
		// and a friend's two chat messages are announced in one line
		server(() -> {
			BackendState.Friendship friends = state().newFriendship(bia.id, ana.getUserId());
			// Conversation type 'F' between Bia and Ana, tied to the friendship just created; the
			// two messages below are stamped with successive tick() values.
			BackendState.Conversation chat = state().newConversation('F', friends.id, bia.id, ana.getUserId());
			for (String text : new String[] { "Oi", "Tudo bem?" }) {
				BackendState.Message message = state().newMessage();
				message.conversationId = chat.id;
				message.from = bia.id;
				message.to = ana.getUserId();
				message.content = text;
				message.createdAt = state().tick();
			}
			return null;
		});
		push("new_message", null);
		// The new_message push also brings in the second halo, so the device ends with two unread
		// halos.
		waitFor(() -> DatabaseManager.getInstance(app).getUnreadHalos().size() == 2);
		assertNull(notification(GHUtils.NOTIFICATION_GROUP.HALOS));
		waitFor(() -> notification(GHUtils.NOTIFICATION_GROUP.CHATS) != null);
		// The count and the sender's full name go into one line; "Costa" is the last name
		// otherUser gives every user.
		assertEquals("You received 2 messages from Bia Costa",
				notification(GHUtils.NOTIFICATION_GROUP.CHATS).extras.getString(Notification.EXTRA_TEXT));
		EventBus.getDefault().unregister(quota);
	}

	@Test
	public void pushesWithoutATypeOrWithBadDataChangeNothing() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		// Server points (50) differ from local points (10), so any points sync triggered by these
		// pushes would show up in the final check.
		server(() -> user(ana).points = 50);
		ProfilePreferences.getInstance(app).setPoints(10);
		// The four pushes are, in order: no event_type, an unknown type, data that is not JSON,
		// and a purchase push with no "type" field.
		push(null, "{\"dailyQuota\": 6}");
		push("points_changed", null);
		push("update_master_daily_quota", "not json");
		push("sync_purchased_item", "{\"quantity\": 3}");
		// The condition is never true, so this only lets background work run for a second before
		// the checks.
		waitUntil(() -> false, 1000);
		assertEquals(0f, ProfilePreferences.getInstance(app).getMasterDailyQuota(), 0f);
		assertNull(DatabaseManager.getInstance(app).getPurchasedItem("PPL"));
		assertEquals(10, ProfilePreferences.getInstance(app).getPoints());
	}

	@Test
	public void networkComingBackDrainsThePendingQueueOneRequestAtATime() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		// the device's first sync, as after its push registration
		GHUtils.getInstance().LoadHistory(app, true);
		waitFor(() -> server(() -> user(ana).lastSyncedAt > 0));
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		// The connected NetworkInfo is kept so it can be restored later to simulate reconnection.
		NetworkInfo connected = connectivity.getActiveNetworkInfo();
		Recorder recorder = new Recorder();
		EventBus.getDefault().register(recorder);
		// With no active network, the connectivity broadcast makes the receiver post NOTAVAILABLE
		// and start no service; idleMainLooper delivers the broadcast.
		network.setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		// Removed so that the recorded list starts with the reconnection event.
		assertEquals("NOTAVAILABLE", recorder.events.remove(0));
		assertNull(shadowOf(app).getNextStartedService());

		// what the app queues while offline: privacy, the like counts of two halos, profile, a
		// bought point pack, sound times
		UserPrivacy privacy = ProfilePreferences.getInstance(app).GetUserPrivacy();
		privacy.setShowBio(false);
		ProfilePreferences.getInstance(app).SaveUserPrivacy(privacy);
		// SEND_PRIVACY is queued with no data; the server later ends up with the privacy settings
		// saved in preferences just above.
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_PRIVACY);
		BackendState.User bia = otherUser("Bia");
		// Both halo ids go into one HALO_VOTE_COUNT entry, joined with a comma.
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.HALO_VOTE_COUNT,
				haloFrom(bia, ana, "Praia?") + "," + haloFrom(bia, ana, "Cinema?"));
		UserProfile profile = ProfilePreferences.getInstance(app).GetUserProfile();
		profile.setBio("Surf e samba");
		ProfilePreferences.getInstance(app).SaveUserProfile(profile, false);
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE);
		// The pack is marked paid on the server so the queued purchase (product, currency, price)
		// can be confirmed.
		StandIns.rest().markPurchasePaid("points_100");
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.POINT_PURCHASE, "points_100", "BRL",
				"4.99");
		SettingsPreferences.getInstance(app).saveSoundAlertMinTime(20);
		SettingsPreferences.getInstance(app).saveSoundAlertMaxTime(80);
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_SOUND_ALERT_TIME);

		// Baseline for checking that reconnection triggers a new sync.
		long synced = server(() -> user(ana).lastSyncedAt);
		network.setActiveNetworkInfo(connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> server(() -> user(ana).lastSyncedAt > synced));
		// The reconnection broadcast started RequestService; it runs here until it has emptied the
		// queue and stopped itself.
		run(RequestService.class, startedService(RequestService.class));
		EventBus.getDefault().unregister(recorder);
		// An empty queue reads as null, not as an empty list.
		assertNull(DatabaseManager.getInstance(app).getPendingRequests());
		// the purchase goes first, the others one at a time in the order they were queued
		assertEquals(Arrays.asList("AVAILABLE", "PointsUpdated", "PrivacySent", "ProfileSent", "SoundAlertTimeSent"),
				recorder.events);
		assertEquals(100, ProfilePreferences.getInstance(app).getPoints());
		server(() -> {
			assertEquals("Surf e samba", user(ana).bio);
			assertEquals(false, user(ana).showbio);
			assertEquals(100, user(ana).points);
			// Sound alert times are keyed by the user id followed by "/0".
			assertEquals(80, state().soundAlerts.get(ana.getUserId() + "/0").maxtime);
			return null;
		});
	}

	@Test
	public void aQueuedRequestThatFailsStaysQueuedAndIsSentWhenTheServerAnswers() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		UserProfile profile = ProfilePreferences.getInstance(app).GetUserProfile();
		profile.setBio("Volei");
		ProfilePreferences.getInstance(app).SaveUserProfile(profile, false);
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE);
		Recorder recorder = new Recorder();
		EventBus.getDefault().register(recorder);
		// The API URL is switched so the first send fails; finally restores it even if a wait
		// throws, so the retry and later tests reach the server.
		String api = System.getProperty("brasario.api.url");
		System.setProperty("brasario.api.url", "http://127.0.0.1:1/");
		RequestService service;
		try {
			service = start(RequestService.class, new Intent(app, RequestService.class));
			// StopRequestService is posted after the failure, and the profile entry stays queued.
			waitFor(() -> recorder.events.contains("StopRequestService"));
			assertEquals(1, DatabaseManager.getInstance(app).getPendingRequests().size());
		} finally {
			System.setProperty("brasario.api.url", api);
		}
		// Once the URL is back, the same service instance sends the kept entry with no new start,
		// then stops itself.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		EventBus.getDefault().unregister(recorder);
		assertTrue(recorder.events.contains("ProfileSent"));
		assertEquals("Volei", server(() -> user(ana).bio));
	}

	@Test
	public void queuedPicturesWhoseFilesAreGoneAreDroppedAndTheQueueGoesOn() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		// a new profile picture and cover photo queued, their files removed before the queue runs
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE_PIC, "gone.jpg");
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_ORIGINAL_PIC, "gone.jpg");
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_COVER_PHOTO, "gone.jpg");
		UserProfile profile = ProfilePreferences.getInstance(app).GetUserProfile();
		profile.setBio("Forro");
		ProfilePreferences.getInstance(app).SaveUserProfile(profile, false);
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_PROFILE);

		run(RequestService.class, new Intent(app, RequestService.class));
		assertNull(DatabaseManager.getInstance(app).getPendingRequests());
		assertEquals("Forro", server(() -> user(ana).bio));
	}

	@Test
	public void aQueuedPictureIsUploadedThroughUploadServiceAndThenSent() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BackendState.User bia = otherUser("Bia");
		// The friendship exists only on the server; the contact for it is created locally below.
		server(() -> state().newFriendship(ana.getUserId(), bia.id));
		// a picture message whose first upload failed, as MessagesView stores it and
		// BrasaRio.UploadContent queues it
		ConversationTable conversation = new ConversationTable();
		conversation.contactTable = DatabaseManager.getInstance(app).createOrUpdateContact(bia.id, "Bia Costa", null,
				false, false, true, 'f', 0);
		conversation = DatabaseManager.getInstance(app).addConversation(conversation, true);
		MessageTable message = new MessageTable();
		message.content = "beach.jpg";
		message.toUserId = bia.id;
		message.fromUserId = ana.getUserId();
		message.createdAt = new Date();
		message.read = true;
		message.messageType = 'P';
		message.conversationTable = conversation;
		// The stored message has type 'P' and the picture's file name as content; its cId is the
		// queued UPLOAD_CONTENT data.
		message = DatabaseManager.getInstance(app).addMessage(message, true);
		// An 8x8 JPEG is written to the path the app reads sent images from, so the upload has a
		// file to send.
		FileOutputStream picture = new FileOutputStream(GHUtils.getInstance().getSentImageUri("beach.jpg").getPath());
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
		picture.close();
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.UPLOAD_CONTENT, message.cId);

		UploadService upload = start(UploadService.class, new Intent(app, UploadService.class));
		// Robolectric does not bind services on its own; this makes bindService for UploadService
		// deliver the binder of the instance started above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
				upload.onBind(null));
		// The queue hands the upload to the bound UploadService. Afterwards no request or upload
		// is pending and the message is marked sent.
		run(RequestService.class, new Intent(app, RequestService.class));
		assertNull(DatabaseManager.getInstance(app).getPendingRequests());
		assertEquals(0, DatabaseManager.getInstance(app).queryForAllPendingUploads().size());
		assertTrue(DatabaseManager.getInstance(app).getMessageFromCId(message.cId).sent);
		server(() -> {
			assertNotNull(state().images.get("message_images/beach.jpg"));
			BackendState.Message sent = state().messages.values().stream().filter(m -> m.to == bia.id).findFirst()
					.get();
			assertEquals(ana.getUserId(), sent.from);
			// The server message content ends with a space and the file name; the part before that
			// is not checked.
			assertTrue(sent.content.endsWith(" beach.jpg"));
			return null;
		});
	}

	@Test
	public void bootCompletedReconnectsChatAndPushOnlyForAStoredUser() throws Exception {
		// With no stored user, boot starts no service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(app).getNextStartedService());

		BrasaRioUser ana = signUp("Ana");
		// Clearing only the in-memory user forces the boot receiver to load the stored one from
		// the database.
		BrasaRio.getInstance().setCurrentUser(null);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(ana.getUserId(), BrasaRio.getInstance().getCurrentUser().getUserId());
		// startedService consumes started-service intents in order, so finding MessageService
		// first and then GCMIntentService also checks that they started in this order.
		startedService(MessageService.class);
		assertEquals(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK,
				startedService(GCMIntentService.class).getAction());
	}

	@Test
	public void aLocationFixIsStoredAndSentToTheServer() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		// Set as the network provider's last known location, which forceLocationUpdate then
		// delivers through the library; idleMainLooper runs that delivery.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(-22.9711);
		fix.setLongitude(-43.1822);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		LocationLibrary.forceLocationUpdate(app);
		ShadowLooper.idleMainLooper();
		assertEquals(-22.9711, LocationPreferences.getInstance(app).getUserLocationLatitude(), 0.0001);
		waitFor(() -> server(() -> user(ana).latitude != null));
		assertEquals(-43.1822, server(() -> user(ana).longitude), 0.0001);
	}

	@Test
	public void theDailyAlarmsOfTheAppStartFireTheirReceivers() throws Exception {
		signUp("Ana");
		Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		Map<String, ShadowAlarmManager.ScheduledAlarm> byReceiver = new HashMap<String, ShadowAlarmManager.ScheduledAlarm>();
		// Every alarm scheduled by the activity must repeat daily. The map is keyed by the
		// receiver class in the alarm's PendingIntent, so the size check counts distinct
		// receivers, not alarms.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
			byReceiver.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
		}
		assertEquals(3, byReceiver.size());

		// A grid marked as loaded makes the clearing receiver's effect visible.
		DatabaseManager.getInstance(app).updateGridInfoStatus("test-grid", true, "test");
		assertTrue(DatabaseManager.getInstance(app).getGridInfoStatus("test-grid", "test"));
		alarms.fireAlarm(byReceiver.get(ClearLocationDatabase.class.getName()));
		ShadowLooper.idleMainLooper();
		assertFalse(DatabaseManager.getInstance(app).getGridInfoStatus("test-grid", "test"));

		assertEquals(0, DatabaseManager.getInstance(app).getAttributeList(true).size());
		alarms.fireAlarm(byReceiver.get(CheckForAttributeUpdates.class.getName()));
		waitFor(() -> DatabaseManager.getInstance(app).getAttributeList(true).size() > 0);

		// the review alarm the feed cancels: no code of the app sets it
		SettingsPreferences.getInstance(app).showRateTheApp(true);
		// The broadcast is sent by hand with a PendingIntent to ReviewApp; FLAG_IMMUTABLE is
		// required on newer SDK levels.
		PendingIntent.getBroadcast(app, 0, new Intent(app, ReviewApp.class), PendingIntent.FLAG_IMMUTABLE).send();
		ShadowLooper.idleMainLooper();
		assertFalse(SettingsPreferences.getInstance(app).getshowRateTheApp());
		BrasaRioUser ana = BrasaRio.getInstance().getCurrentUser();
		waitFor(() -> server(() -> "false".equals(user(ana).review.get("seen"))));

		// a forced update logs out to the update screen
		server(() -> state().minVersion = state().latestVersion = "9.0");
		try {
			alarms.fireAlarm(byReceiver.get(CheckForUpdate.class.getName()));
			waitFor(() -> BrasaRio.getInstance().getCurrentUser() == null);
		} finally {
			server(() -> state().minVersion = state().latestVersion = null);
		}
		assertNull(DatabaseManager.getInstance(app).GetLoggedInUser());
		Intent next;
		// Skips started activities until a GHAlert appears; next ends up null if none was started.
		while ((next = shadowOf(app).getNextStartedActivity()) != null
				&& !next.getComponent().getClassName().equals(GHAlert.class.getName()))
			;
		assertNotNull(next);
	}

	/** Names of the events the queue and the network receiver post, in order. */
	public static class Recorder {
		/**
		 * Events are appended in the order EventBus delivers them; InternetStatus is recorded by
		 * its type name (for example AVAILABLE or NOTAVAILABLE).
		 */
		final List<String> events = new ArrayList<String>();

		public void onEvent(InternetStatus event) {
			events.add(event.type.name());
		}

		public void onEvent(PointsUpdated event) {
			events.add("PointsUpdated");
		}

		public void onEvent(PrivacySent event) {
			events.add("PrivacySent");
		}

		public void onEvent(ProfileSent event) {
			events.add("ProfileSent");
		}

		public void onEvent(SoundAlertTimeSent event) {
			events.add("SoundAlertTimeSent");
		}

		public void onEvent(StopRequestService event) {
			events.add("StopRequestService");
		}
	}

	public static class QuotaListener {
		/**
		 * Counts DailyQuotaUpdayed events; tests compare it against a baseline rather than against
		 * zero.
		 */
		int count;

		public void onEvent(DailyQuotaUpdayed event) {
			count++;
		}
	}

	// ------------------------------------------------------------------ helpers

	private static BackendState state() {
		return StandIns.rest().state;
	}

	private static BackendState.User user(BrasaRioUser user) {
		// Returns null when the server has no user with that id.
		return state().users.get(user.getUserId());
	}

	/** Reads or changes the stand-in's state under its lock. */
	private static <T> T server(Callable<T> call) throws Exception {
		// Every helper and test reaches the backend state through this method, so assertions
		// inside the callable also run while the lock is held.
		synchronized (state()) {
			return call.call();
		}
	}

	/** Another user of the service, acting from another phone. */
	private static BackendState.User otherUser(String name) throws Exception {
		return server(() -> {
			// newUser assigns the id; the id goes into the email, so repeated calls with the same
			// name still give distinct addresses.
			BackendState.User u = state().newUser();
			u.firstname = name;
			u.lastname = "Costa";
			u.email = name.toLowerCase() + u.id + "@example.com";
			u.password = "secret1";
			return u;
		});
	}

	/** A halo another user sent to this user, waiting on the server for the user's next sync. */
	private static int haloFrom(BackendState.User from, BrasaRioUser to, String text) throws Exception {
		return server(() -> {
			// The halo has exactly one recipient; the returned id is what HALO_VOTE_COUNT entries
			// carry.
			BackendState.Halo halo = state().newHalo();
			halo.senderId = from.id;
			halo.content = text;
			halo.language = "pt";
			halo.createdAt = halo.updatedAt = state().tick();
			halo.recipients.put(to.getUserId(), new BackendState.Recipient());
			return halo.id;
		});
	}

	/** The next service the app started of this class. */
	private Intent startedService(Class<? extends Service> service) {
		Intent intent;
		// Started-service intents of other classes are consumed and discarded, so a second call
		// for the same class finds only a later start.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		throw new AssertionError(service.getSimpleName() + " not started");
	}

	/** Runs a started service with its intent as the system would, until it stops itself. */
	private <T extends Service> T run(Class<T> service, Intent intent) throws Exception {
		// If the service never calls stopSelf, the wait in waitFor is what ends the test.
		T s = start(service, intent);
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		return s;
	}

	private <T extends Service> T start(Class<T> service, Intent intent) {
		// Builds the service, calls onCreate, then onStartCommand with flags 0 and start id 1, and
		// records the controller for teardown.
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		services.add(controller);
		return controller.get();
	}

	/** A push message as the push service hands it to the app. */
	private void push(String eventType, String data) throws Exception {
		// Extras are left out when null, which lets tests send pushes with no type or no data.
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).setClass(app, GCMIntentService.class);
		if (eventType != null)
			intent.putExtra("event_type", eventType);
		if (data != null)
			intent.putExtra("data", data);
		run(GCMIntentService.class, intent);
	}

	private Notification notification(GHUtils.NOTIFICATION_GROUP group) {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The app posts each notification with a null tag and the group's ordinal as its id, so
		// there is one slot per group and a later post replaces an earlier one.
		return shadowOf(manager).getNotification(null, group.ordinal());
	}
}
