package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brasario.main.AppStartTest;
import com.brasario.main.BrasaRio;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.FriendsList;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.model.Friends;
import com.brasario.main.utils.DatabaseHelper;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.view.BlockedFriendsList;
import com.brasario.main.view.FriendList;
import com.brasario.main.view.HaloDetailsView;
import com.brasario.main.view.ImageGallery;
import com.brasario.main.view.MessagesView;
import com.brasario.main.view.MyFriendList;
import com.brasario.main.view.NotificationView;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.ProfileHalos;
import com.brasario.main.view.ProfileView;
import com.brasario.main.view.ReportFriendView;
import com.brasario.main.view.SendHaloDialog;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;

import de.greenrobot.event.EventBus;

/**
 * Friends, friend requests, the notifications tab, blocking and reporting, between two users who
 * each have their own phone: the device is handed from one user to the other, and each user keeps
 * the database of their own phone.
 */
public class FriendsJobsTest extends JobTestCase {

	// Screens opened on the phone in hand; they close when the phone changes hands
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	// What the last add-friend icon opened (popUpFor)
	private Intent lastPopUp;

	@Test
	public void friendRequestIsCancelledSentAgainAcceptedAndUndoneFromTheChat() throws Exception {
		// After the second newPhone call Bia is the current user, so the halo below goes from Bia
		// to Ana.
		BrasaRioUser ana = newPhone("Ana");
		BrasaRioUser bia = newPhone("Bia");
		// The halo gives Ana's phone, after a sync, both the halo to open and Bia as a contact
		// whose add-friend icon can be clicked.
		int haloId = sendHalo(ana, "Oi Ana");
		switchTo(ana);
		sync();
		// Ana asks Bia from the halo Bia sent her, takes it back, and asks again
		View add = open(HaloDetailsView.class, new Intent().putExtra("haloId", haloId)).findViewById(
				R.id.add_friend_button);
		// With no request pending, the first click offers to send one; the popup's texts are read
		// before OK is clicked.
		add.performClick();
		assertEquals("[Bia Silva, Send a friend request?, Cancel, OK]", answerPopUp(R.id.ok));
		// Polling the backend before settle makes sure the icon's next click sees the pending
		// request and offers to cancel it instead of sending again.
		waitFor(() -> pending(ana, bia) != null);
		settle();
		add.performClick();
		assertEquals("[Bia Silva, Do you want to cancel your friend request?, Cancel, OK]", answerPopUp(R.id.ok));
		waitFor(() -> pending(ana, bia) == null);
		settle();
		add.performClick();
		answerPopUp(R.id.ok);
		waitFor(() -> pending(ana, bia) != null);

		// Bia's phone learns of one request only, and she accepts it in the popup her add-friend icon opens
		switchTo(bia);
		sync();
		// The request was cancelled once and sent again, yet Bia's phone must hold a single unread
		// notification for it.
		assertEquals(1, DatabaseManager.getInstance(app).unreadNotificationCount());
		// The contact came into Bia's database through the sync above; with Ana's request pending,
		// the popup offers to accept it.
		GHUtils.getInstance().showAddFriendPopUp(app, DatabaseManager.getInstance(app).getContactFromId(ana.getUserId()));
		assertEquals("[Ana Silva, Accept Ana Silva as a friend?, Deny, OK]", answerPopUp(R.id.ok));
		waitFor(() -> state().friendship(ana.getUserId(), bia.getUserId()) != null);
		settle();
		// The friends list shows a section letter before each name, so one friend reads as the
		// letter and then the name.
		assertEquals("[A, Ana Silva]", texts(myFriendList()));

		// Ana has Bia among her friends and is among Bia's; she unfriends Bia from their chat
		switchTo(ana);
		sync();
		ListView friends = myFriendList();
		assertEquals("[B, Bia Silva]", texts(friends));
		Bundle args = new Bundle();
		args.putInt("userid", bia.getUserId());
		args.putString("name", "Bia");
		// FriendList built for Bia's user id lists Bia's friends under a title made from the name
		// argument.
		assertEquals("[Bia's Friends, A, Ana Silva]", texts(show(FriendList.class, args)));
		// Tapping the first row starts MessagesView; getNextStartedActivity hands that intent to
		// open so the chat is actually built.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		Activity chat = open(MessagesView.class, shadowOf(app).getNextStartedActivity());
		chat.findViewById(R.id.block_btn).performClick();
		((ListView) chat.findViewById(R.id.optionslist)).performItemClick(null, 2, 2);
		assertEquals("[Bia Silva, Unfriend Bia Silva, Cancel, OK]", answerPopUp(R.id.ok));
		waitFor(() -> state().friendship(ana.getUserId(), bia.getUserId()) == null);
		settle();
		// The open friends list empties without being reopened once the friendship is gone.
		assertEquals(0, friends.getChildCount());
	}

	@Test
	public void notificationsTabListsWhatSyncBroughtWithItsBadgeAndEachRowOpensItsScreen() throws Exception {
		BrasaRioUser ana = newPhone("Ana");
		BrasaRioUser bia = newPhone("Bia");
		int haloId = sendHalo(ana, "Oi Ana");
		int photoId = uploadPhoto();
		// Ana likes Bia's halo and photo, comments on the photo and asks to be friends
		switchTo(ana);
		sync();
		// Ana acts through the app's own calls here, so only the backend learns of the likes, the
		// comment and the request until Bia syncs.
		BrasaRio.getInstance().voteUpHalo(0, haloId, ana.getUserId(), -1, app);
		BrasaRio.getInstance().likePhoto(photoId);
		// The comment's callback ignores its result; the row that appears in Bia's tab later shows
		// the comment arrived.
		BrasaRio.getInstance().sendPhotoComment(photoId, "Linda!", (response, e) -> { });
		askToBeFriends(bia);

		switchTo(bia);
		// MainActivity is open before the sync so the badge is checked on a live screen being
		// updated, not one built afterwards.
		MainActivity main = open(MainActivity.class, new Intent());
		sync();
		// Tab 3 is the notifications tab; its list is lv_reply_list, as the click on it shows.
		View badge = tab(main, 3).findViewById(R.id.unread);
		assertEquals(View.VISIBLE, badge.getVisibility());
		tab(main, 3).performClick();
		settle();
		ListView list = (ListView) main.findViewById(R.id.lv_reply_list);
		// rows sorts the texts, so this check does not depend on the order in which the list shows
		// them.
		assertEquals("[Ana Silva commented on your photo, Ana Silva likes your halo, Ana Silva likes your photo, "
				+ "Ana Silva wants to be your friend]", rows(list));
		// Accepting from the row turns the request into a "You are now friends" row and leaves the
		// other three rows in place.
		row(list, "wants").findViewById(R.id.accept).performClick();
		waitFor(() -> state().friendship(ana.getUserId(), bia.getUserId()) != null);
		settle();
		assertEquals("[Ana Silva\n\nYou are now friends, Ana Silva commented on your photo, Ana Silva likes your halo, "
				+ "Ana Silva likes your photo]", rows(list));

		// The tab's fragment is looked up by its class name, which is the tag MainActivity gives
		// it.
		NotificationView tab = (NotificationView) main.getSupportFragmentManager().findFragmentByTag(
				NotificationView.class.getName());
		click(list, "likes your halo");
		// The halo row opens ProfileHalos inside the tab's own child fragment manager, and
		// popFragment brings the list back for the next click.
		assertEquals(ProfileHalos.class, tab.getChildFragmentManager().findFragmentById(
				R.id.notification_root_layout).getClass());
		tab.popFragment();
		// Both photo rows start ImageGallery with a list holding just the uploaded photo id.
		for (String photoRow : new String[] { "likes your photo", "commented" }) {
			click(list, photoRow);
			Intent gallery = shadowOf(app).getNextStartedActivity();
			assertEquals(ImageGallery.class.getName(), gallery.getComponent().getClassName());
			assertEquals(Collections.singletonList(photoId), gallery.getSerializableExtra("photoids-array"));
		}
		// Opening those three rows does not hide the badge; it goes away only once the friendship
		// row is clicked.
		assertEquals(View.VISIBLE, badge.getVisibility());
		click(list, "now friends");
		assertEquals(View.INVISIBLE, badge.getVisibility());
		// The row's thumbnail opens the other user's profile inside the tab.
		row(list, "now friends").findViewById(R.id.thumbnail).performClick();
		assertEquals(ProfileView.class, tab.getChildFragmentManager().findFragmentById(
				R.id.notification_root_layout).getClass());
	}

	@Test
	public void haloIsReportedItsSenderBlockedFromTheHaloAndUnblockedInSettings() throws Exception {
		BrasaRioUser ana = newPhone("Ana");
		BrasaRioUser bia = newPhone("Bia");
		int haloId = sendHalo(ana, "Compre agora!");
		switchTo(ana);
		sync();
		Activity details = open(HaloDetailsView.class, new Intent().putExtra("haloId", haloId));
		details.findViewById(R.id.block_btn).performClick();
		// Row 1 of the options popup opens the report screen for this halo rather than blocking.
		option(1);
		Intent reportIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(haloId, reportIntent.getIntExtra("haloIdToReport", 0));
		Activity report = open(ReportFriendView.class, reportIntent);
		((CheckBox) report.findViewById(R.id.report4_checkbox)).setChecked(true);
		((CheckBox) report.findViewById(R.id.report5_checkbox)).setChecked(true);
		((EditText) report.findViewById(R.id.report_comment)).setText("Spam");
		report.findViewById(R.id.report_button).performClick();
		waitFor(() -> !state().reports.isEmpty());
		// The backend keeps the report's halo id, its combined options value and the comment; they
		// are joined by spaces so one assertion checks all three.
		assertEquals(haloId + " 18 Spam", state().reports.get(0).haloId + " " + state().reports.get(0).options + " "
				+ state().reports.get(0).comments);

		details.findViewById(R.id.block_btn).performClick();
		// Row 0 blocks the sender, which takes a confirmation dialog before the backend records
		// it.
		option(0);
		confirm();
		waitFor(() -> state().blockedEitherWay(ana.getUserId(), bia.getUserId()));
		// Blocking the sender closes the halo details screen.
		assertTrue(details.isFinishing());

		MainActivity main = open(MainActivity.class, new Intent());
		// From the fifth tab, the top icon and then the blocked entry lead to the list of blocked
		// users.
		tab(main, 4).performClick();
		settle();
		main.findViewById(R.id.topicon1).performClick();
		settle();
		main.findViewById(R.id.blocked).performClick();
		settle();
		ListView blocked = (ListView) main.findViewById(R.id.list);
		assertEquals("[B, Bia Silva, Unblock]", texts(blocked));
		// Unblocking also needs a confirmation, and the row leaves the list once the backend no
		// longer records the block.
		blocked.getChildAt(0).findViewById(R.id.unblock).performClick();
		confirm();
		waitFor(() -> !state().blockedEitherWay(ana.getUserId(), bia.getUserId()));
		settle();
		assertEquals(0, blocked.getChildCount());
	}

	@Test
	public void deniedRequestLeavesTheTabAndTheSenderMayAskAgain() throws Exception {
		BrasaRioUser ana = newPhone("Ana");
		BrasaRioUser bia = newPhone("Bia");
		sendHalo(ana, "Oi Ana");
		switchTo(ana);
		sync();
		askToBeFriends(bia);
		switchTo(bia);
		sync();
		ListView list = notifications();
		// Denying removes the request on the backend, empties the tab and leaves no unread
		// notification.
		row(list, "wants").findViewById(R.id.deny).performClick();
		waitFor(() -> pending(ana, bia) == null);
		settle();
		assertEquals("[]", rows(list));
		assertEquals(0, DatabaseManager.getInstance(app).unreadNotificationCount());

		switchTo(ana);
		sync();
		// Back on Ana's phone after a sync, status 0 is the one for which popUpFor shows the
		// add_friend popup, so she may ask again.
		assertEquals(0, GHUtils.getInstance().friendShipStatus(bia.getUserId(), app));
		askToBeFriends(bia);
		switchTo(bia);
		sync();
		assertEquals("[Ana Silva wants to be your friend]", rows(notifications()));
	}

	@Test
	public void blockedFriendLeavesTheFriendsListAndTheTabAndShowsInBlockedFriends() throws Exception {
		BrasaRioUser ana = newPhone("Ana");
		BrasaRioUser bia = newPhone("Bia");
		sendHalo(ana, "Oi Ana");
		switchTo(ana);
		sync();
		askToBeFriends(bia);
		switchTo(bia);
		sync();
		// Ana's request is already pending, so on Bia's side this OK accepts it rather than
		// sending a new request.
		askToBeFriends(ana);
		ListView friends = myFriendList();
		assertEquals("[A, Ana Silva]", texts(friends));
		assertEquals("[Ana Silva\n\nYou are now friends]", rows(notifications()));
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		Activity chat = open(MessagesView.class, shadowOf(app).getNextStartedActivity());
		chat.findViewById(R.id.block_btn).performClick();
		((ListView) chat.findViewById(R.id.optionslist)).performItemClick(null, 0, 0);
		confirm();
		waitFor(() -> state().blockedEitherWay(ana.getUserId(), bia.getUserId()));
		settle();
		assertTrue(chat.isFinishing());
		assertEquals(0, friends.getChildCount());
		// The block is kept on Bia's phone too: the friend leaves the list and the tab, and Ana
		// appears among the blocked users.
		assertTrue(GHUtils.getInstance().isUserBlocked(ana.getUserId(), app));
		assertEquals("[]", rows(notifications()));
		assertEquals("[A, Ana Silva, Unblock]", texts(show(BlockedFriendsList.class, null).findViewById(R.id.list)));
		// A later sync must not bring the blocked friend back into the list.
		sync();
		assertEquals(0, friends.getChildCount());
	}

	@Test
	public void friendshipStatusPicksTheAddFriendPopUpAndAStaleRequestIsNotAnswered() throws Exception {
		BrasaRioUser me = newPhone("Ana");
		DatabaseManager db = DatabaseManager.getInstance(app);
		// Only the local database is used in this test; Bia exists here only as a contact on Ana's
		// phone.
		ContactTable bia = db.createOrUpdateContact(2, "Bia Silva", null, false, false, true, 'f', 0);
		// popUpFor reads the status, the popup type and the request or friend id the popup
		// carries.
		assertEquals("0 add_friend", popUpFor(bia));
		// A request from Ana to Bia gives status 2 and a popup to cancel request 11.
		db.addFriendRequest(request(11, me.getUserId(), 2), app, false, null);
		assertEquals("2 cancel_friend_request 11", popUpFor(bia));
		db.cancelFriendRequest(11);
		assertEquals("0 add_friend", popUpFor(bia));
		// A request from Bia to Ana gives status 3 and a popup to confirm request 12.
		db.addFriendRequest(request(12, 2, me.getUserId()), app, false, null);
		assertEquals("3 confirm_friend_request 12", popUpFor(bia));
		// The confirm intent is kept so the same popup can be opened after the request has already
		// been accepted and the friendship ended.
		Intent confirm = lastPopUp;
		db.acceptFriendRequest(12);
		Friends friend = new Friends();
		friend.friendid = 21;
		friend.userid = 2;
		friend.friend = true;
		db.addFriend(friend, app, true);
		assertEquals("1 unfriend_popup 21", popUpFor(bia));
		db.unfriend(21, 2, app);
		assertEquals("0 add_friend", popUpFor(bia));
		// the confirm popup opened before the request was accepted no longer answers it
		PopUp popup = open(PopUp.class, confirm);
		popup.findViewById(R.id.ok).performClick();
		assertTrue(popup.isFinishing());
		assertEquals(0, db.unreadNotificationCount());
	}

	@Test
	public void theFriendsListSearchStillFiltersAfterALetterIsDeleted() throws Exception {
		newPhone("Ana");
		DatabaseManager db = DatabaseManager.getInstance(app);
		String[] names = { "Bruno Lima", "Carla Dias" };
		for (int i = 0; i < names.length; i++) {
			db.createOrUpdateContact(2 + i, names[i], null, false, false, true, 'm', 0);
			Friends friend = new Friends();
			friend.friendid = 21 + i;
			friend.userid = 2 + i;
			friend.friend = true;
			db.addFriend(friend, app, false);
		}
		// Friends are added straight to the database, and this flag is set before the list is
		// shown; myFriendList then checks that no friend pages arrive.
		ProfilePreferences.getInstance(app).setFriendsLoaded(true);
		ListView friends = myFriendList();
		assertEquals("[B, Bruno Lima, C, Carla Dias]", texts(friends));
		EditText search = (EditText) friends.getRootView().findViewById(R.id.searchtext);
		search.setText("Bru");
		// Filtering does not happen within setText, so the list is polled until it shows only
		// Bruno.
		waitFor(() -> texts(friends).equals("[B, Bruno Lima]"));
		// a backspace leaves "Br", which still matches Bruno only
		search.getText().delete(2, 3);
		// The condition never holds, so this only waits 500 ms, letting any late refiltering show
		// before the list is checked.
		waitUntil(() -> false, 500);
		assertEquals("[B, Bruno Lima]", texts(friends));
	}

	/**
	 * Only the id and the two user ids are set; the database calls in the status test need no
	 * other fields.
	 */
	private static FriendRequest request(int id, int from, int to) {
		FriendRequest request = new FriendRequest();
		request.requestid = id;
		request.requestfromuserid = from;
		request.requesttouserid = to;
		return request;
	}

	/** The friendship status and the popup the add-friend icon opens for the contact. */
	private String popUpFor(ContactTable contact) {
		GHUtils.getInstance().showAddFriendPopUp(app, contact);
		Intent popup = lastPopUp = shadowOf(app).getNextStartedActivity();
		// A request id wins over a friend id, and 0 means neither is present; for example request
		// 11 yields "2 cancel_friend_request 11", while an add_friend popup adds no id.
		int id = popup.getIntExtra("requestid", popup.getIntExtra("friendid", 0));
		return GHUtils.getInstance().friendShipStatus(contact.userId, app) + " " + popup.getSerializableExtra("PopUpType")
				+ (id == 0 ? "" : " " + id);
	}

	/* ******************** the app's screens ******************** */

	/** Starts a screen of the app with the intent's extras, as the phone in hand. */
	private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
		// setClass changes the given intent to target the screen; setup takes the activity through
		// its start-up calls, and the controller is kept so putPhoneAway can destroy it.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup();
		screens.add(controller);
		settle();
		return controller.get();
	}

	/** Adds a fragment screen of the app to a new activity and returns its view. */
	private View show(Class<? extends Fragment> screen, Bundle args) throws Exception {
		// The fragment needs an activity, so a plain host activity is started through open and
		// recorded like any other screen.
		SherlockFragmentActivity host = open(SherlockFragmentActivity.class, new Intent());
		Fragment fragment = Fragment.instantiate(host, screen.getName(), args);
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// Running the transaction now means the fragment's view exists when it is returned.
		host.getSupportFragmentManager().executePendingTransactions();
		settle();
		return fragment.getView();
	}

	/** The own friends list, as FriendsChat's new-conversation button opens it. */
	private ListView myFriendList() throws Exception {
		Bundle args = new Bundle();
		args.putInt("rootViewId", R.id.rl_friend_list);
		ListView list = (ListView) show(MyFriendList.class, args).findViewById(R.id.friend_list);
		// once it has all friends, the list stops asking the server for more
		FriendPages pages = new FriendPages();
		EventBus.getDefault().register(pages);
		waitUntil(() -> false, 500);
		EventBus.getDefault().unregister(pages);
		assertEquals(0, pages.count);
		return list;
	}

	/**
	 * public static with a public onEvent method, so the EventBus can find and call the handler on
	 * a registered instance.
	 */
	public static class FriendPages {
		int count;

		public void onEvent(FriendsList page) {
			count++;
		}
	}

	/** The notifications tab as MainActivity shows it; returns its list. */
	private ListView notifications() throws Exception {
		return (ListView) show(NotificationView.class, null).findViewById(R.id.lv_reply_list);
	}

	/**
	 * index is the tab's position in the tab widget of MainActivity's tab host.
	 */
	private static View tab(MainActivity main, int index) {
		return ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
	}

	/** Builds the popup the app just started, clicks one of its buttons and returns its texts. */
	private String answerPopUp(int button) throws Exception {
		// Fails unless the most recently started activity is PopUp, so a wrong screen is not
		// answered by mistake.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PopUp.class.getName(), intent.getComponent().getClassName());
		PopUp popup = open(PopUp.class, intent);
		// The texts are read before the click, because clicking a button can finish the popup.
		String texts = texts(popup.getWindow().getDecorView());
		popup.findViewById(button).performClick();
		settle();
		return texts;
	}

	/** Picks a row of the UserOptionsPopup on screen. */
	private void option(int row) throws Exception {
		// The options are the rows inside the most recent popup window the app showed.
		ViewGroup options = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.options);
		options.getChildAt(row).performClick();
		settle();
	}

	/** Says yes in the confirmation dialog on screen. */
	private void confirm() throws Exception {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button is the yes answer; settle lets the work it starts run.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** The text of each notification row, sorted. */
	private static String rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			rows.add(((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString());
		// Sorting makes the result independent of the order of the adapter's rows.
		Collections.sort(rows);
		return rows.toString();
	}

	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i).findViewById(R.id.content)).getText().toString().contains(text))
				return list.getChildAt(i);
		// The failure message lists every row's text, so a missing row can be seen next to what is
		// there.
		throw new AssertionError("no row with " + text + " in " + rows(list));
	}

	private void click(ListView list, String text) throws Exception {
		View row = row(list, text);
		// The adapter position and item id are passed, so the list's click listener receives what
		// a real tap would give it.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		settle();
	}

	private static String texts(View view) {
		return AppStartTest.texts(view).toString();
	}

	/* ******************** what the users do ******************** */

	/** The current user sends a halo to one user through SendHaloDialog, as a profile opens it. */
	private int sendHalo(BrasaRioUser to, String text) throws Exception {
		SherlockFragmentActivity host = open(SherlockFragmentActivity.class, new Intent());
		ContactTable user = new ContactTable();
		user.userId = to.getUserId();
		// The recipient's email stands in as the contact's name; the dialog gets its target only
		// from this contact.
		user.name = to.getEmail();
		SendHaloDialog dialog = new SendHaloDialog();
		dialog.setType(SendHaloDialog.SendHaloDialogType.sendhalotouser);
		dialog.setUser(user);
		host.getSupportFragmentManager().beginTransaction().add(dialog, "sendHaloDialog").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		((EditText) dialog.getDialog().findViewById(R.id.edittext)).setText(text);
		dialog.getDialog().findViewById(R.id.send).performClick();
		// The id is written from inside the lambda, so it is kept in a one-element array.
		final int[] sent = new int[1];
		waitFor(() -> {
			// The backend state is used as a lock while its halos are scanned, the same lock
			// pending and uploadPhoto take.
			synchronized (state()) {
				for (BackendState.Halo h : state().halos.values())
					if (h.recipients.containsKey(to.getUserId()) && h.content.equals(text))
						sent[0] = h.id;
			}
			return sent[0] != 0;
		});
		settle();
		return sent[0];
	}

	/**
	 * The current user says OK in the popup of the add-friend icon, as a profile or halo shows it:
	 * a request to the user, or accepting theirs.
	 */
	private void askToBeFriends(BrasaRioUser user) throws Exception {
		// The current user is read before the popup, so the wait below checks requests and
		// friendships from this user to the other.
		BrasaRioUser me = BrasaRio.getInstance().getCurrentUser();
		GHUtils.getInstance().showAddFriendPopUp(app, DatabaseManager.getInstance(app).getContactFromId(user.getUserId()));
		answerPopUp(R.id.ok);
		// Either a pending request (a new ask) or a friendship (accepting theirs) ends the wait.
		waitFor(() -> pending(me, user) != null || state().friendship(me.getUserId(), user.getUserId()) != null);
		settle();
	}

	/** The current user adds a photo to their profile, as PhotosPreview does; returns its id. */
	private int uploadPhoto() throws Exception {
		File file = new File(app.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		// An 80 by 60 bitmap is written as JPEG at quality 90 so the upload has a real image file.
		Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ArrayList<String> files = new ArrayList<String>();
		files.add(file.getPath());
		BrasaRio.getInstance().addUserPhotos(files, app);
		waitFor(() -> state().photoCount(BrasaRio.getInstance().getCurrentUser().getUserId()) == 1);
		settle();
		synchronized (state()) {
			// Returns the first photo the backend holds, which is the uploaded one while it is the
			// only photo.
			return state().photos.values().iterator().next().id;
		}
	}

	private BackendState state() {
		// One backend state serves both phones, so each user sees what the other did there, while
		// local data stays per phone.
		return StandIns.rest().state;
	}

	private BackendState.FriendRequest pending(BrasaRioUser from, BrasaRioUser to) {
		synchronized (state()) {
			// Returns the first pending request from one user to the other, or null when there is
			// none.
			for (BackendState.FriendRequest r : state().friendRequests.values())
				if (r.pending() && r.from == from.getUserId() && r.to == to.getUserId())
					return r;
		}
		return null;
	}

	/* ******************** two phones ******************** */

	/** Pulls what changed on the stand-in, as the chat server's "sync" message makes the app do. */
	private void sync() throws Exception {
		// LoadHistory fills this phone's database from the backend; settle lets the screens show
		// the result.
		GHUtils.getInstance().LoadHistory(app, false);
		settle();
	}

	/** The device goes to a new user: the phone in hand is put aside, and a new one signs up. */
	private BrasaRioUser newPhone(String name) throws Exception {
		putPhoneAway();
		// signUp registers a new user on the cleared device, which becomes the current user.
		return signUp(name);
	}

	/** The device goes back to user's own phone, and they log in on it as LoginActivity does. */
	private void switchTo(BrasaRioUser user) throws Exception {
		putPhoneAway();
		File db = app.getDatabasePath(DatabaseHelper.DATABASE_NAME);
		// The database must have been put aside under this user's id by putPhoneAway; the
		// assertion fails if the file cannot be renamed back.
		assertTrue(new File(db.getPath() + "." + user.getUserId()).renameTo(db));
		BrasaRio.getInstance().setCurrentUser(user);
		// The user is saved and marked logged in, so the app starts as this user's signed-in
		// phone.
		GHUtils.getInstance().persistCurrentUser(app);
		SettingsPreferences.getInstance(app).setLoggedIn(true);
	}

	/**
	 * Closes the screens of the phone in hand and keeps its database aside under its user's id,
	 * leaving a device with no database and no preferences.
	 */
	private void putPhoneAway() throws Exception {
		BrasaRioUser current = BrasaRio.getInstance().getCurrentUser();
		// With no current user there is no database to put aside, but the instances and
		// preferences are still cleared below.
		if (current != null) {
			// Pending work finishes before the screens are destroyed and the database is closed.
			settle();
			for (ActivityController<?> screen : screens)
				screen.pause().stop().destroy();
			screens.clear();
			// The helper is closed before the file is renamed, so no open connection still writes
			// to the old file.
			DatabaseManager.getInstance(app).getHelper().close();
			File db = app.getDatabasePath(DatabaseHelper.DATABASE_NAME);
			assertTrue(db.renameTo(new File(db.getPath() + "." + current.getUserId())));
		}
		// Clearing the instance makes the next getInstance open the database file now in place
		// instead of reusing the old helper.
		DatabaseManager.clearInstance();
		ProfilePreferences.getInstance(app).DeleteUserProfilePrivacy();
		SettingsPreferences.getInstance(app).clear();
		BrasaRio.getInstance().setCurrentUser(null);
	}
}
