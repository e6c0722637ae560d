/*
 * Robolectric tests that drive the app's halo screens and check the results in two places: the
 * backend state reached through StandIns.rest().state, and the local DatabaseManager. Each test
 * signs users up through JobTestCase, puts one of them on the device with switchTo, and then works
 * the views, dialogs and activities. It polls with waitFor, because sends, syncs and uploads
 * finish asynchronously. Every read of the backend state holds that state object's monitor,
 * including the reads inside the helpers halo, message and halosFrom. The helpers sendHalo,
 * receive and details set up sent and received halos without going through the send UI, so each
 * test only drives the screen it is about.
 */
package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brasario.main.AppStartTest;
import com.brasario.main.BrasaRio;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.RealTabHost;
import com.brasario.main.entity.BrasaRioUser;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.PendingRequest;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.utils.UploadService;
import com.brasario.main.view.DailyQuotaDailog;
import com.brasario.main.view.GHGallery;
import com.brasario.main.view.HaloDetailsView;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.MapViewBrasaRio;
import com.brasario.main.view.MessagesView;
import com.brasario.main.view.MyProfileView;
import com.brasario.main.view.ProfileView;
import com.brasario.main.view.ReportFriendView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.SendHaloDialog;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

/**
 * Halos: sending one from the map (J9), and a received halo's details, responses, votes, likers and
 * translation (J10).
 */
@Config(shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class HaloJobsTest extends JobTestCase {

	@Test
	public void haloToOnePersonFromTheMapIsSentAndShowsTheHaloSentPopup() throws Exception {
		// Both users exist on the backend before anyone is on the device; the switchTo below makes
		// Ana the sender and Bia the recipient.
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		switchTo(ana, "Ana");
		// AppStartTest.start returns the started activity, so the map fragment can be looked up by
		// its class-name tag.
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		MapViewBrasaRio map = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());
		// switchTo cleared local data, so Bia gets a contact row here; sendHaloToUser takes that
		// ContactTable, not a backend user.
		ContactTable person = DatabaseManager.getInstance(app).createOrUpdateContact(bia.getUserId(), "Bia Silva",
				null, false, false, true, 'f', 0);

		// a tap on a person in the map's people list
		map.sendHaloToUser(person);
		// sendHaloToUser shows the dialog under the tag "sendHaloDialog", and this lookup depends
		// on that tag.
		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		assertTrue(AppStartTest.texts(dialog.getView()).contains("Bia Silva"));
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Ola amigo");
		dialog.getView().findViewById(R.id.send).performClick();

		// The send runs asynchronously, so the test polls the backend until Ana has a halo.
		waitFor(() -> !halosFrom(ana).isEmpty());
		BackendState.Halo sent = halosFrom(ana).get(0);
		assertEquals("Ola amigo", sent.content);
		assertTrue(sent.recipients.containsKey(bia.getUserId()));
		// waitForStarted drains the started activities and keeps the PopUp intent, whichever
		// context started it.
		Intent popup = waitForStarted(PopUp.class);
		assertEquals(PopUp.PopUpType.halo_sent, popup.getSerializableExtra("PopUpType"));
		assertEquals("Bia Silva", popup.getStringExtra("name"));
		// The local row is looked up by the server id, so the halo was stored on the device under
		// the id the backend gave it.
		assertEquals(sent.id, DatabaseManager.getInstance(app).getHalo(sent.id).getHaloId());
	}

	@Test
	public void pictureHaloToThePeopleOfAClusterIsUploadedWithItsImage() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		// Bia's backend location is set to the same coordinates that MapJobsTest.fix is given
		// below, so her marker lands at the point that cluster() searches.
		place(bia, -8.05, -34.9);
		BrasaRioUser ana = signUp("Ana");
		switchTo(ana, "Ana");
		// A bindService for UploadService now gets the binder of a service Robolectric builds in
		// process, so the image upload actually runs.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
				Robolectric.buildService(UploadService.class).create().get().onBind(null));
		MapJobsTest.fix(-8.05, -34.9);
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		GoogleMap map = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// cluster() matches a marker within 1e-6 degrees of the point, so this waits for the map
		// to place Bia's marker there.
		waitFor(() -> cluster(map, -8.05, -34.9) != null);

		// the people under the halo, where the phone is
		TextView count = (TextView) main.findViewById(R.id.count);
		// Each poll idles the main looper for one second so delayed posts run. The regex needs a
		// space and then a positive count with no leading zero, so "people 1" passes and "people
		// 0" does not.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return count.getText().toString().matches(".* [1-9][0-9]*");
		});
		((MapViewBrasaRio) main.getSupportFragmentManager().findFragmentByTag(MapViewBrasaRio.class.getName()))
				.onComposeClick();
		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		// The image button starts the gallery for a result; the test answers it and then answers
		// the crop screen that opens next.
		dialog.getView().findViewById(R.id.ivHaloAddGalleryImage).performClick();
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(GHGallery.class.getName(), gallery.getComponent().getClassName());
		ArrayList<Uri> picked = new ArrayList<Uri>();
		picked.add(Uri.fromFile(picture()));
		// The picked image goes back under the "data" extra as a list of file URIs.
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("data", picked));
		Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, new Intent());
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Praia hoje");
		dialog.getView().findViewById(R.id.send).performClick();

		waitFor(() -> !halosFrom(ana).isEmpty());
		BackendState.Halo sent = halosFrom(ana).get(0);
		// A picture halo is recorded on the backend with type 'P'; the text halos in the next two
		// tests are 'T'.
		assertEquals('P', sent.type);
		assertTrue(sent.recipients.containsKey(bia.getUserId()));
		synchronized (StandIns.rest().state) {
			// The backend keys images by "halo_images/" plus the halo's image name; a null lookup
			// would fail here with an exception rather than an assertion.
			BackendState.Image image = StandIns.rest().state.images.get("halo_images/" + sent.image);
			assertEquals("image/jpeg", image.contentType);
		}
		// The local copy of the halo arrives after the send, so the test waits for it before
		// comparing the image name.
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(sent.id) != null);
		assertEquals(sent.image, DatabaseManager.getInstance(app).getHalo(sent.id).getHaloImage());
	}

	@Test
	public void aCancelledPicturePickLeavesATextHalo() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		switchTo(ana, "Ana");
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		MapViewBrasaRio map = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());
		map.sendHaloToUser(DatabaseManager.getInstance(app).createOrUpdateContact(bia.getUserId(), "Bia Silva",
				null, false, false, true, 'f', 0));
		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		dialog.getView().findViewById(R.id.ivHaloAddGalleryImage).performClick();
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		// A cancelled pick returns null data; the dialog must survive that and send without a
		// picture.
		shadowOf(main).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Sem foto");
		dialog.getView().findViewById(R.id.send).performClick();

		waitFor(() -> !halosFrom(ana).isEmpty());
		int sent = halosFrom(ana).get(0).id;
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(sent) != null);
		assertEquals('T', DatabaseManager.getInstance(app).getHalo(sent).getHaloType());
	}

	// Checks that a picture picked for one send does not stay on the dialog for the next send.
	@Test
	public void aPictureSentToOnePersonIsNotAttachedAgainToTheNextHalo() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		switchTo(ana, "Ana");
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		MapViewBrasaRio map = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());
		ContactTable person = DatabaseManager.getInstance(app).createOrUpdateContact(bia.getUserId(), "Bia Silva",
				null, false, false, true, 'f', 0);
		map.sendHaloToUser(person);
		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		dialog.getView().findViewById(R.id.ivHaloAddGalleryImage).performClick();
		Intent gallery = shadowOf(main).getNextStartedActivityForResult().intent;
		ArrayList<Uri> picked = new ArrayList<Uri>();
		picked.add(Uri.fromFile(picture()));
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("data", picked));
		// Answers the crop screen, which the gallery result opened.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent());
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Com foto");
		dialog.getView().findViewById(R.id.send).performClick();
		waitFor(() -> halosFrom(ana).size() == 1);

		// the map's dialog opened again for the next halo
		map.sendHaloToUser(person);
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Sem foto");
		dialog.getView().findViewById(R.id.send).performClick();
		waitFor(() -> halosFrom(ana).size() == 2);
		// halosFrom follows the map's iteration order, so the later halo is found as the larger
		// id.
		int sent = Math.max(halosFrom(ana).get(0).id, halosFrom(ana).get(1).id);
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(sent) != null);
		assertEquals('T', DatabaseManager.getInstance(app).getHalo(sent).getHaloType());
	}

	@Test
	public void dailyQuotaGateOffersRandomPeopleAndTheMapThenSendsToThem() throws Exception {
		signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		switchTo(ana, "Ana");
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		// The master daily quota of 10 arrives with the start-up sync, and the gate text checked
		// below shows it.
		waitFor(() -> ProfilePreferences.getInstance(app).getMasterDailyQuota() == 10);
		MapViewBrasaRio map = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());

		// more people under the halo than the quota allows, as MapViewBrasaRio.actionOnCompose opens it
		ActivityController<DailyQuotaDailog> controller = Robolectric.buildActivity(DailyQuotaDailog.class,
				new Intent(app, DailyQuotaDailog.class).putExtra("callingClass", GHUtils.CALLING_CLASS.send_halo_dialog)
						.putExtra("countTo", 25)).setup();
		// countTo 25 is above the quota of 10, so the gate shows both numbers, as in "... 25" and
		// "... 10".
		DailyQuotaDailog gate = controller.get();
		String shown = texts(gate.getWindow().getDecorView());
		assertTrue(shown, shown.contains(app.getString(R.string.tryingtomessage) + " 25")
				&& shown.contains(app.getString(R.string.showmessagenumber) + " 10"));
		// Choosing random people finishes the gate with RESULT_OK. The controller is torn down,
		// and its result is handed to the map by hand with request code 1, as the map would get
		// it.
		gate.findViewById(R.id.message_random).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(gate).getResultCode());
		assertTrue(gate.isFinishing());
		controller.pause().stop().destroy();
		map.onActivityResult(1, Activity.RESULT_OK, shadowOf(gate).getResultIntent());

		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		// The map's result handler opened the send dialog in random mode.
		assertTrue(dialog.getSendToRandom());
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Oi gente");
		dialog.getView().findViewById(R.id.send).performClick();
		waitFor(() -> !halosFrom(ana).isEmpty());
		assertEquals("Oi gente", halosFrom(ana).get(0).content);
		// One send to random people used up the daily quota.
		assertTrue(ProfilePreferences.getInstance(app).getDailyQuota(false) < 1);

		// nothing left: no random offer, only the slow-down notice
		DailyQuotaDailog spent = Robolectric.buildActivity(DailyQuotaDailog.class, new Intent(app, DailyQuotaDailog.class)
				.putExtra("callingClass", GHUtils.CALLING_CLASS.zero_allowed_number).putExtra("countTo", 1)).setup().get();
		// zero_allowed_number shows the slow-down title and hides the random option.
		assertEquals(app.getString(R.string.slowdownms), ((TextView) spent.findViewById(R.id.daily_quota_title)).getText().toString());
		assertEquals(View.GONE, spent.findViewById(R.id.message_random).getVisibility());
		// a refill while it is shown (a push or a sync stores it) turns it into the offer
		ProfilePreferences.getInstance(app).setDailyQuota(3);
		assertEquals(View.VISIBLE, spent.findViewById(R.id.message_random).getVisibility());
	}

	@Test
	public void sendHaloDialogRefusesAnEmptyOrBlankTextAndSendsNothing() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		SendHaloDialog dialog = dialogTo(bia, "Bia");
		EditText text = (EditText) dialog.getView().findViewById(R.id.edittext);
		// Both the empty string and a string of only spaces and a newline must be refused.
		for (String refused : new String[] { "", "  \n " }) {
			text.setText(refused);
			dialog.getView().findViewById(R.id.send).performClick();
			assertEquals(app.getString(R.string.messageEmpty), ShadowToast.getTextOfLatestToast());
			// The dialog stays added after a refusal, so the user can correct the text.
			assertTrue(dialog.isAdded());
		}
		// The condition is never true, so this is a plain half-second pause that gives a stray
		// asynchronous send time to show up.
		waitUntil(() -> false, 500);
		assertTrue(halosFrom(ana).isEmpty());
		// A refused text must not be queued for a retry either.
		assertTrue(queue().isEmpty());
	}

	@Test
	public void sendsThatFailAreQueuedAndRequestServiceSendsThemWhenTheNetworkIsBack() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		// Ana is the current user here, as the count of her halos below shows, so this earlier
		// halo is hers.
		int earlier = sendHalo(bia, "Bia", "Ola");
		String api = System.getProperty("brasario.api.url");
		// The API is pointed at a local address where the send is expected to fail, so it ends up
		// in the pending queue. The old value is put back in the finally block so later requests
		// reach the backend again.
		System.setProperty("brasario.api.url", "http://127.0.0.1:9/");
		try {
			SendHaloDialog dialog = dialogTo(bia, "Bia");
			((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Tudo bem? Cafe a 5$?");
			dialog.getView().findViewById(R.id.send).performClick();
			waitFor(() -> queue().size() == 1);
		} finally {
			System.setProperty("brasario.api.url", api);
		}
		PendingRequest queued = queue().get(0);
		assertEquals(GHUtils.PENDING_REQUEST_TYPE.SEND_HALO_TO_USERID, queued.type);
		// Only the earlier halo reached the backend; the failed one exists only as a queued
		// request.
		assertEquals(1, halosFrom(ana).size());
		// a response queued for the earlier halo
		GHUtils.getInstance().addToPendingRequest(app, GHUtils.PENDING_REQUEST_TYPE.SEND_RESPONSE, "T", earlier,
				bia.getUserId(), "E ai?", 0);

		// The connectivity broadcast is delivered when the main looper idles, and the receiver
		// then starts RequestService.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(RequestService.class.getName(), start.getComponent().getClassName());
		// Robolectric does not run started services by itself, so the test builds the service from
		// the captured intent and calls startCommand.
		Robolectric.buildService(RequestService.class, start).create().startCommand(0, 1);

		// Both queued requests have to reach the backend: the retried halo is Ana's second, and
		// the response is a message from Ana to Bia.
		waitFor(() -> halosFrom(ana).size() == 2 && message(ana, bia) != null);
		BackendState.Halo retried = halosFrom(ana).get(1);
		assertEquals("Tudo bem? Cafe a 5$?", retried.content);
		assertTrue(retried.recipients.containsKey(bia.getUserId()));
		assertEquals("E ai?", message(ana, bia).content);
		// The queue empties after the replay, and the retried halo is stored locally under its
		// server id.
		waitFor(() -> queue().isEmpty());
		assertEquals("Tudo bem? Cafe a 5$?", DatabaseManager.getInstance(app).getHalo(retried.id).getContent());
	}

	@Test
	public void receivedHaloOpenedFromTheFeedIsMarkedReadAndAnsweredThroughMessagesView() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		// Ana sends and Bia receives; receive switches the device to Bia and syncs until the halo
		// is stored.
		int haloId = sendHalo(bia, "Bia", "Ola amigo");
		receive(bia, "Bia", haloId);
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		// Tab 0 holds the halo feed. Its fragment exists only after the pending transactions run.
		main.setCurrentTab(0);
		main.getSupportFragmentManager().executePendingTransactions();
		HaloFeedView feed = (HaloFeedView) main.getSupportFragmentManager().findFragmentByTag(HaloFeedView.class.getName());
		ListView list = (ListView) feed.getView().findViewById(R.id.halo_feed_list);
		waitFor(() -> list.getChildCount() > 0);

		// The click starts HaloDetailsView, and the test builds that activity from the intent the
		// feed started.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		HaloDetailsView details = Robolectric.buildActivity(HaloDetailsView.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		List<String> shown = AppStartTest.texts(details.getWindow().getDecorView());
		assertTrue(shown.toString(), shown.contains("Ana Silva") && shown.contains("Ola amigo"));
		// Opening the details marks Bia's recipient entry as read on the backend.
		waitFor(() -> recipient(haloId, bia).read);

		// Respond starts MessagesView, which is built from the intent the details screen started.
		details.findViewById(R.id.respond).performClick();
		MessagesView chat = Robolectric.buildActivity(MessagesView.class, shadowOf(details).getNextStartedActivity())
				.setup().get();
		((EditText) chat.findViewById(R.id.reply_text)).setText("Oi Ana");
		chat.findViewById(R.id.send_reply).performClick();
		waitFor(() -> message(bia, ana) != null);
		BackendState.Message answer = message(bia, ana);
		assertEquals("Oi Ana", answer.content);
		synchronized (StandIns.rest().state) {
			// The reply opens a conversation rooted at the halo, with type 'N'.
			BackendState.Conversation thread = StandIns.rest().state.conversations.get(answer.conversationId);
			assertEquals('N', thread.type);
			assertEquals(haloId, thread.rootId);
		}
	}

	@Test
	public void deleteInHaloDetailsRemovesAReceivedAndASentHalo() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		int haloId = sendHalo(bia, "Bia", "Bom dia");
		receive(bia, "Bia", haloId);
		// Bia deletes a halo she received. Only her recipient entry is flagged; the halo itself
		// stays on the backend.
		confirm(details(haloId), R.id.delete);
		waitFor(() -> recipient(haloId, bia).deleted);
		assertEquals(false, halo(haloId).deleted);

		switchTo(ana, "Ana");
		// Ana's own halo reaches the device through the first page of her history, not through a
		// received sync.
		BrasaRio.getInstance().GetHaloHistoryPage(0, GHUtils.historyPaginationLimit, app);
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(haloId) != null);
		HaloDetailsView own = details(haloId);
		confirm(own, R.id.delete);
		// The sender's delete flags the whole halo and closes the details screen.
		waitFor(() -> halo(haloId).deleted);
		assertTrue(own.isFinishing());
	}

	@Test
	public void deleteInTheFirstOfTwoOpenHaloDetailsRemovesItsOwnHalo() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		signUp("Ana");
		int first = sendHalo(bia, "Bia", "Bom dia");
		int second = sendHalo(bia, "Bia", "Boa noite");
		receive(bia, "Bia", second);
		HaloDetailsView firstDetails = details(first);
		// The second details screen is opened after the first. The delete must act on the halo of
		// the screen where it was pressed, not on the one opened last.
		details(second);
		confirm(firstDetails, R.id.delete);
		// The wait ends on either flag, so a delete of the wrong halo fails the assertions instead
		// of timing out.
		waitFor(() -> recipient(first, bia).deleted || recipient(second, bia).deleted);
		assertEquals(true, recipient(first, bia).deleted);
		assertEquals(false, recipient(second, bia).deleted);
	}

	@Test
	public void haloDetailsMenuReportsTheHaloAndBlocksItsSender() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		int haloId = sendHalo(bia, "Bia", "Ola");
		receive(bia, "Bia", haloId);
		HaloDetailsView details = details(haloId);

		// option() opens the block/report popup and clicks the row with this title. The report
		// screen gets the halo id under "haloIdToReport".
		option(details, app.getString(R.string.report));
		Intent report = shadowOf(details).getNextStartedActivity();
		assertEquals(ReportFriendView.class.getName(), report.getComponent().getClassName());
		assertEquals(haloId, report.getIntExtra("haloIdToReport", 0));

		option(details, app.getString(R.string.block));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Blocking needs a confirmation; the backend then records a block between the two users in
		// either direction.
		waitFor(() -> { synchronized (StandIns.rest().state) { return StandIns.rest().state.blockedEitherWay(bia.getUserId(), ana.getUserId()); } });
		assertTrue(details.isFinishing());
	}

	@Test
	public void aTapOnTheLowerPartOfAMenuRowPicksThatRow() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		signUp("Ana");
		int haloId = sendHalo(bia, "Bia", "Ola");
		receive(bia, "Bia", haloId);
		HaloDetailsView details = details(haloId);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// This opens the same popup menu that option() uses, but picks a row by a raw touch
		// instead of performClick.
		details.getWindow().getDecorView().findViewById(R.id.block_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ViewGroup rows = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.options);
		// The second row is the report entry, as the started ReportFriendView shows.
		View report = rows.getChildAt(1);
		int[] at = new int[2];
		report.getLocationInWindow(at);
		// The touch lands 5 px inside the left edge and 3 px above the bottom edge in window
		// coordinates. A row at y 100 and 48 px high gets y 145, so a hit test that ignores the
		// lower part of the row would miss it.
		report.getRootView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5,
				at[1] + report.getHeight() - 3, 0));
		Intent started = shadowOf(details).getNextStartedActivity();
		assertNotNull(started);
		assertEquals(ReportFriendView.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void likesOnAHaloAreCountedOnBothProfilesAndListTheLikers() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		int haloId = sendHalo(bia, "Bia", "Festa hoje");
		receive(bia, "Bia", haloId);
		ListView halos = senderHalos(details(haloId));
		waitFor(() -> halos.getChildCount() > 0);

		// Each tap toggles Bia's like: 1, then 0, then 1 again. The votes map ends with only Bia's
		// id, so the toggles did not add duplicate entries.
		halos.getChildAt(0).findViewById(R.id.like).performClick();
		waitFor(() -> texts(halos).contains("1 Likes"));
		halos.getChildAt(0).findViewById(R.id.like).performClick();
		waitFor(() -> texts(halos).contains("0 Likes"));
		halos.getChildAt(0).findViewById(R.id.like).performClick();
		waitFor(() -> texts(halos).contains("1 Likes"));
		assertEquals("[" + bia.getUserId() + "]", halo(haloId).votes.keySet().toString());

		switchTo(ana, "Ana");
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(haloId) != null);
		// the push after Bia's like
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(haloId).getVoteCount() == 1);
		// Tab 4 holds MyProfileView. Its halo list is created asynchronously, hence the wait on
		// the view and the list.
		main.setCurrentTab(4);
		main.getSupportFragmentManager().executePendingTransactions();
		MyProfileView profile = (MyProfileView) main.getSupportFragmentManager()
				.findFragmentByTag(MyProfileView.class.getName());
		waitFor(() -> profile.getView() != null && profile.getView().findViewById(R.id.list_profile_halos) != null);
		ListView own = (ListView) profile.getView().findViewById(R.id.list_profile_halos);
		waitFor(() -> texts(own).contains("1 Likes"));
		own.getChildAt(0).findViewById(R.id.like).performClick();
		// Ana's like adds to Bia's, giving 2. The like count then opens the likers list with both
		// full names.
		waitFor(() -> texts(own).contains("2 Likes"));
		own.getChildAt(0).findViewById(R.id.likeCount).performClick();
		waitFor(() -> AppStartTest.texts(profile.getView()).contains("Bia Silva"));
		assertTrue(AppStartTest.texts(profile.getView()).contains("Ana Silva"));
	}

	@Test
	public void anotherUsersHaloOnTheirProfileIsTranslatedAndShownInTheOriginalOnRequest() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		signUp("Ana");
		int haloId = sendHalo(bia, "Bia", "Ola amigo");
		receive(bia, "Bia", haloId);
		ListView halos = senderHalos(details(haloId));

		// The other user's halo arrives already translated, with the show-original toggle. A tap
		// brings back the original text and the translate toggle.
		waitFor(() -> texts(halos).contains("Hello friend"));
		assertTrue(texts(halos).contains(app.getString(R.string.show_original)));
		halos.getChildAt(0).findViewById(R.id.halo_translate).performClick();
		waitFor(() -> texts(halos).contains("Ola amigo"));
		assertTrue(texts(halos).contains(app.getString(R.string.translate)));
	}

	@Test
	public void anotherUsersProfileShowsTheOlderHalosAfterANewOneShiftedThePages() throws Exception {
		BrasaRioUser bia = signUp("Bia");
		BrasaRioUser ana = signUp("Ana");
		int haloId = sendHalo(bia, "Bia", "Ola amigo");
		// Ana sent one halo above; these make limit + 4 more on the backend, so she has limit + 5,
		// and "Ola amigo" is the oldest.
		for (int i = 1; i <= GHUtils.historyPaginationLimit + 4; i++)
			serverHalo(ana, "Halo " + i);
		receive(bia, "Bia", haloId);
		ListView halos = senderHalos(details(haloId));
		// The first page shows exactly the pagination limit.
		waitFor(() -> halos.getAdapter().getCount() == GHUtils.historyPaginationLimit);
		// a new halo moves the last one shown onto the next page
		serverHalo(ana, "Newest");
		halos.setSelection(halos.getAdapter().getCount() - 1);
		// With a limit of 10: 15 halos, 10 shown, "Newest" makes 16. After the scroll the list has
		// 15 entries, each shown halo once, and "Ola amigo" last at index 14.
		waitFor(() -> halos.getAdapter().getCount() == GHUtils.historyPaginationLimit + 5);
		assertEquals("Ola amigo", ((com.brasario.main.entity.Halo) halos.getAdapter()
				.getItem(GHUtils.historyPaginationLimit + 4)).getContent());
		// at the end again: the page holds only that halo, and the list stops asking
		halos.setSelection(halos.getAdapter().getCount() - 1);
		// The first wait always times out, so it is a one-second pause. The second must time out
		// too, meaning the history spinner never reappears.
		waitUntil(() -> false, 1000);
		View spinner = ((View) halos.getParent()).findViewById(R.id.historySpinner);
		assertTrue("asks again", !waitUntil(() -> spinner.getVisibility() == View.VISIBLE, 1000));
	}

	// The halo is written straight into the backend state with no recipients. Its timestamps come
	// from tick(), which the pagination test relies on to order it after the halo sent before it.
	private static void serverHalo(BrasaRioUser sender, String content) {
		synchronized (StandIns.rest().state) {
			BackendState.Halo halo = StandIns.rest().state.newHalo();
			halo.senderId = sender.getUserId();
			halo.content = content;
			halo.createdAt = halo.updatedAt = StandIns.rest().state.tick();
		}
	}

	// DatabaseManager may return null for an empty queue; the empty list lets callers call size
	// and isEmpty directly.
	private List<PendingRequest> queue() {
		List<PendingRequest> queue = DatabaseManager.getInstance(app).getPendingRequests();
		return queue == null ? new ArrayList<PendingRequest>() : queue;
	}

	/** The send dialog for one user, as the map's people list and the friend list open it. */
	private SendHaloDialog dialogTo(BrasaRioUser user, String name) {
		// A bare action-bar activity is enough to host the dialog, so no map or main screen is
		// started.
		FragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		SendHaloDialog dialog = new SendHaloDialog();
		// The type and the user are set before the fragment is added. executePendingTransactions
		// makes getView non-null when the method returns.
		dialog.setType(SendHaloDialog.SendHaloDialogType.sendhalotouser);
		dialog.setUser(DatabaseManager.getInstance(app).createOrUpdateContact(user.getUserId(), name + " Silva", null,
				false, false, true, 'f', 0));
		host.getSupportFragmentManager().beginTransaction().add(dialog, "sendHaloDialog").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return dialog;
	}

	/** The halo list on the profile of the halo's sender, opened from the halo's details. */
	private ListView senderHalos(HaloDetailsView details) throws Exception {
		// The profile fragment is added by the click, so the transactions must run before the
		// lookup by class name.
		details.findViewById(R.id.profile).performClick();
		details.getSupportFragmentManager().executePendingTransactions();
		ProfileView profile = (ProfileView) details.getSupportFragmentManager()
				.findFragmentByTag(ProfileView.class.getName());
		waitFor(() -> profile.getView().findViewById(R.id.list_profile_halos) != null);
		return (ListView) profile.getView().findViewById(R.id.list_profile_halos);
	}

	private static String texts(View view) {
		// Callers test contains on this joined string, so it matches a substring of any entry: "1
		// Likes" is also found inside "21 Likes".
		return AppStartTest.texts(view).toString();
	}

	/** Opens a halo's details as the feed and the notifications do. */
	private HaloDetailsView details(int haloId) {
		// setup runs create, start and resume, so the screen has loaded the halo by id when it
		// returns.
		return Robolectric.buildActivity(HaloDetailsView.class, new Intent(app, HaloDetailsView.class)
				.putExtra("haloId", haloId)).setup().get();
	}

	/** Clicks the button and answers yes in the dialog it opens. */
	private void confirm(Activity screen, int button) {
		// The latest shown dialog is taken to be the confirmation this click opened.
		screen.findViewById(button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Picks an entry of the block/report menu of the action bar. */
	private void option(HaloDetailsView details, String title) {
		// The looper is idled first so the action bar's block button exists before it is clicked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		details.getWindow().getDecorView().findViewById(R.id.block_btn).performClick();
		View popup = shadowOf(app).getLatestPopupWindow().getContentView();
		clickText(popup, title);
	}

	// Searches depth first for a TextView with exactly this text, then walks up to the first
	// ancestor with a click listener. If no ancestor has one, it clicks the topmost parent view.
	// It returns false when no view shows the text.
	private static boolean clickText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			View target = view;
			while (!target.hasOnClickListeners() && target.getParent() instanceof View)
				target = (View) target.getParent();
			return target.performClick();
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (clickText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** The current user sends a text halo to one user through BrasaRio, as SendHaloDialog does. */
	private int sendHalo(BrasaRioUser to, String name, String text) throws Exception {
		// The count is taken first so the wait below can tell when the new halo has reached the
		// backend.
		int before = halosFrom(BrasaRio.getInstance().getCurrentUser()).size();
		String[] keys = { app.getString(R.string.message_p), app.getString(R.string.address_p),
				app.getString(R.string.userid_p) };
		// The sender is whoever is current on the device; the recipient's name is sent as "<name>
		// Silva", matching the contact rows created elsewhere.
		BrasaRio.getInstance().SendHaloToUserId(text, "Rio", to.getUserId(), 0, -1, keys,
				app.getString(R.string.sendHaloToUser_u), name + " Silva", app);
		waitFor(() -> halosFrom(BrasaRio.getInstance().getCurrentUser()).size() > before);
		List<BackendState.Halo> sent = halosFrom(BrasaRio.getInstance().getCurrentUser());
		// The new halo is taken as the last entry in halosFrom's iteration order.
		return sent.get(sent.size() - 1).id;
	}

	/** Logs the user in and syncs as a push would, until the halo is on the device. */
	private void receive(BrasaRioUser user, String name, int haloId) throws Exception {
		switchTo(user, name);
		// LoadHistory pulls the received halo onto the device, as a push-triggered sync would.
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> DatabaseManager.getInstance(app).getHalo(haloId) != null);
	}

	private static BackendState.Halo halo(int haloId) {
		// The lookup holds the state's lock; a null result for an unknown id makes recipient()
		// throw.
		synchronized (StandIns.rest().state) {
			return StandIns.rest().state.halos.get(haloId);
		}
	}

	private static BackendState.Recipient recipient(int haloId, BrasaRioUser user) {
		// Returns null when the user is not among the halo's recipients.
		return halo(haloId).recipients.get(user.getUserId());
	}

	// Returns the first message found between the two users in the given direction, or null if
	// there is none.
	private static BackendState.Message message(BrasaRioUser from, BrasaRioUser to) {
		synchronized (StandIns.rest().state) {
			for (BackendState.Message m : StandIns.rest().state.messages.values())
				if (m.from == from.getUserId() && m.to == to.getUserId())
					return m;
		}
		return null;
	}

	private static Marker cluster(GoogleMap map, double lat, double lng) {
		// Matches a marker's exact position within 1e-6 degrees; a marker placed elsewhere in a
		// cluster is not found.
		for (Marker m : map.getMarkers())
			if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6)
				return m;
		return null;
	}

	private File picture() throws Exception {
		// A 40x30 bitmap filled with one colour is written as a quality-90 JPEG into the cache
		// directory, replacing any earlier file of that name.
		File file = new File(app.getCacheDir(), "beach.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/** The activity the app starts next (from any context), waiting while the looper runs. */
	private Intent waitForStarted(Class<?> screen) throws Exception {
		final Intent[] found = new Intent[1];
		// Each poll drains every queued started activity and keeps the last one whose class
		// matches; non-matching intents are discarded.
		waitFor(() -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
				if (next.getComponent().getClassName().equals(screen.getName()))
					found[0] = next;
			return found[0] != null;
		});
		return found[0];
	}

	private static List<BackendState.Halo> halosFrom(BrasaRioUser user) {
		// The copy is built under the lock, so callers can iterate it without holding the state's
		// monitor.
		List<BackendState.Halo> list = new ArrayList<BackendState.Halo>();
		synchronized (StandIns.rest().state) {
			for (BackendState.Halo h : StandIns.rest().state.halos.values())
				if (h.senderId == user.getUserId())
					list.add(h);
		}
		return list;
	}

	private static void place(BrasaRioUser user, double lat, double lng) {
		synchronized (StandIns.rest().state) {
			// Sets the user's position directly in the backend state; the user must already exist
			// there.
			BackendState.User u = StandIns.rest().state.users.get(user.getUserId());
			u.latitude = lat;
			u.longitude = lng;
		}
	}

	/** What a logout and a login of another user leave on the device. */
	private void switchTo(BrasaRioUser user, String name) {
		// Local data is cleared first, so the previous user's halos, contacts and queue are gone.
		// Then the new user is persisted, marked as logged in and given an own contact row.
		GHUtils.getInstance().ClearLocalData(app);
		BrasaRio.getInstance().setCurrentUser(user);
		GHUtils.getInstance().persistCurrentUser(app);
		SettingsPreferences.getInstance(app).setLoggedIn(true);
		DatabaseManager.getInstance(app).createOrUpdateContact(user.getUserId(), name + " Silva", null, false, false,
				true, 'f', 0);
	}
}
