package com.brasario.main.jobs;

import static com.brasario.main.AppStartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;

import com.brasario.main.AppStartTest;
import com.brasario.main.BrasaRio;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.event.ChatStatusEvent;
import com.brasario.main.model.ConversationTable;
import com.brasario.main.model.FriendRequest;
import com.brasario.main.utils.CommUtils;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.MessageService;
import com.brasario.main.utils.RequestService;
import com.brasario.main.utils.SettingsPreferences;
import com.brasario.main.utils.UploadService;
import com.brasario.main.view.FriendsChat;
import com.brasario.main.view.ImageGallery;
import com.brasario.main.view.MessagesView;
import com.brasario.main.view.MyFriendList;
import com.brasario.main.view.SelectImageDialog;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.RestStandIn;
import com.brasario.stubs.server.StandIns;

import de.greenrobot.event.EventBus;
import eu.janmuller.android.simplecropimage.CropImage;

/**
 * Chat with a friend (MessagesView, UploadService, DownloadFromServer, ImageGallery), the
 * conversations tab (FriendsChat) and MessageService, two or three users acting in turn on one
 * device against the REST, image, translation and chat stand-ins.
 */
public class ChatJobsTest extends JobTestCase {

	public static class Statuses {
		public final List<ChatStatusEvent> events = new CopyOnWriteArrayList<ChatStatusEvent>();

		public void onEvent(ChatStatusEvent event) {
			events.add(event);
		}
	}

	private final List<ServiceController<MessageService>> services = new ArrayList<ServiceController<MessageService>>();
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
	private final Statuses statuses = new Statuses();

	@After
	public void closeAll() {
		for (ActivityController<?> screen : screens)
			close(screen);
		for (ServiceController<MessageService> service : services)
			service.destroy();
		if (EventBus.getDefault().isRegistered(statuses))
			EventBus.getDefault().unregister(statuses);
		ShadowPausedAsyncTask.overrideExecutor(null);
		MessageService.userid = 0;
		MessageService.chatState = null;
	}

	@Test
	public void messageToAFriendReachesHerThroughTheChatSync() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		chatAccount();
		BrasaRioUser bia = signUp("Bia");
		chatAccount();
		befriend(bia, ana);
		ServiceController<MessageService> anaChat = connect();

		ActivityController<MessagesView> chat = openChat(bia, null);
		send(chat, "Oi Bia");
		// sent: the row drops its clock and the "sync" goes out to Bia
		waitFor(() -> lastRow(chat) != null && lastRow(chat).findViewById(R.id.timer).getVisibility() == View.GONE);
		assertEquals(1, messages(m -> m.to == bia.getUserId() && m.content.equals("Oi Bia")));
		close(chat);
		disconnect(anaChat);

		switchTo(bia);
		connect();
		waitFor(() -> conversationWith(ana) != null);
		ActivityController<MessagesView> reply = openChat(ana, conversationWith(ana));
		assertTrue(texts(reply.get().findViewById(R.id.lv_reply_list)).contains("Oi Bia"));
		waitFor(() -> messages(m -> m.to == bia.getUserId() && m.read) == 1);
	}

	@Test
	public void pictureMessageIsUploadedThenDownloadedAndShownInTheGallery() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BrasaRioUser bia = signUp("Bia");
		befriend(bia, ana);
		// what Android hands MessagesView when it binds UploadService
		UploadService uploads = Robolectric.buildService(UploadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class),
				uploads.onBind(null));

		ActivityController<MessagesView> chat = openChat(bia, null);
		chat.get().findViewById(R.id.add_image).performClick();
		waitUntil(() -> false, 100);
		SelectImageDialog dialog = (SelectImageDialog) chat.get().getSupportFragmentManager()
				.findFragmentByTag("selectImage");
		dialog.getView().findViewById(R.id.gallery).performClick();
		ShadowActivity screen = shadowOf(chat.get());
		File photo = new File(app.getCacheDir(), "beach.png");
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
		Intent crop = screen.getNextStartedActivityForResult().intent;
		assertEquals(CropImage.class.getName(), crop.getComponent().getClassName());
		// the crop screen saves the cropped picture where it is told to
		File cropped = new File(crop.getStringExtra("save-image-path"));
		Files.copy(photo.toPath(), cropped.toPath());
		screen.receiveResult(crop, Activity.RESULT_OK, new Intent());
		String name = cropped.getName();
		waitFor(() -> messages(m -> m.to == bia.getUserId() && m.type == 'P' && m.content.endsWith(" " + name)) == 1);
		synchronized (StandIns.rest().state) {
			assertNotNull(StandIns.rest().state.images.get("message_images/" + name));
		}
		assertTrue(DatabaseManager.getInstance(app).queryForAllPendingUploads().isEmpty());
		close(chat);

		switchTo(bia);
		GHUtils.getInstance().LoadHistory(app, false);
		File thumbnail = new File(GHUtils.getInstance().getRecievedImageThumbnailUri(name).getPath());
		waitFor(() -> thumbnail.exists());
		// the full picture is fetched from the row's button; the chat is left and opened again while
		// that download runs, and the new screen picks it up
		PausedExecutorService downloads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		ActivityController<MessagesView> first = openChat(ana, conversationWith(ana));
		View row = lastRow(first);
		assertEquals(View.VISIBLE, row.findViewById(R.id.action).getVisibility());
		row.findViewById(R.id.action).performClick();
		close(first);
		ActivityController<MessagesView> again = openChat(ana, conversationWith(ana));
		assertEquals(View.VISIBLE, lastRow(again).findViewById(R.id.progress_bar).getVisibility());
		assertEquals(View.GONE, lastRow(again).findViewById(R.id.action).getVisibility());
		ShadowPausedAsyncTask.overrideExecutor(null);
		downloads.runAll();
		File picture = new File(GHUtils.getInstance().getRecievedImageUri(name).getPath());
		waitFor(() -> picture.exists() && lastRow(again).findViewById(R.id.progress_bar).getVisibility() == View.GONE);

		lastRow(again).findViewById(R.id.content).performClick();
		Intent gallery = started(ImageGallery.class);
		assertEquals(Arrays.asList(name), gallery.getStringArrayListExtra(ImageGallery.IMAGE_NAME_ARRAY));
		ImageGallery shown = open(ImageGallery.class, gallery).get();
		assertEquals(1, ((ViewPager) shown.findViewById(R.id.image_gallery_pager)).getAdapter().getCount());
	}

	@Test
	public void receivedMessagesAreTranslatedFromTheDetectedLanguage() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BrasaRioUser bia = signUp("Bia");
		befriend(bia, ana);
		say(bia, "Ola amigo");
		switchTo(bia);
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> conversationWith(ana) != null);

		ActivityController<MessagesView> chat = openChat(ana, conversationWith(ana));
		chat.get().findViewById(R.id.topicon1).performClick();
		ListView options = (ListView) chat.get().findViewById(R.id.optionslist);
		waitUntil(() -> false, 100);
		assertEquals(app.getString(R.string.translation_options), texts(options.getChildAt(1)).get(0));
		options.performItemClick(options.getChildAt(1), 1, 1);
		waitFor(() -> texts(chat.get().findViewById(R.id.lv_reply_list)).contains("Hello friend"));
		assertTrue(texts(chat.get().findViewById(R.id.translateInfoBar)).contains(
				app.getString(R.string.translated_from) + " Portuguese"));
		assertEquals("pt", conversationWith(ana).senderLanguage);
	}

	@Test
	public void conversationsTabPagesChatsFromTheStandInCountsUnreadAndOpensAChat() throws Exception {
		BrasaRioUser[] users = biaWithChatsFromAnaAndCaio();
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		FriendsChat tab = conversationsTab(main);
		ListView list = (ListView) tab.getView().findViewById(R.id.friend_list);
		// the rows come from the stand-in's conversations page, before any message is on the device
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(Arrays.asList("C", "Caio Silva", "..."), texts(list.getChildAt(0)).subList(0, 3));

		// then a sync brings the messages: the last one and the unread count show on each row
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> texts(list).contains("Tudo bem?"));
		assertEquals(Arrays.asList("Ana Silva", "Tudo bem?"), texts(row(list, "Ana Silva")).subList(1, 3));
		assertEquals("2", unread(row(list, "Ana Silva")));
		assertEquals("1", unread(row(list, "Caio Silva")));
		assertEquals(View.VISIBLE, badge(main));

		int ana = list.indexOfChild(row(list, "Ana Silva"));
		list.performItemClick(list.getChildAt(ana), ana, ana);
		open(MessagesView.class, started(MessagesView.class));
		// reading Ana's chat clears her row; Caio's message keeps the tab's badge on
		waitFor(() -> unread(row(list, "Ana Silva")) == null);
		assertEquals("1", unread(row(list, "Caio Silva")));
		assertEquals(View.VISIBLE, badge(main));
		waitFor(() -> messages(m -> m.from == users[0].getUserId() && m.read) == 2);
	}

	@Test
	public void conversationsTabSearchesDeletesAndStartsANewChatWithAFriend() throws Exception {
		BrasaRioUser[] users = biaWithChatsFromAnaAndCaio();
		FriendsChat tab = syncedConversationsTab(users);
		View view = tab.getView();
		ListView list = (ListView) view.findViewById(R.id.friend_list);

		view.findViewById(R.id.searchicon).performClick();
		((EditText) view.findViewById(R.id.searchtext)).setText("cai");
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Caio Silva", texts(list.getChildAt(0)).get(1));
		// the first tap clears the text, the second closes the search bar
		view.findViewById(R.id.closesearch).performClick();
		view.findViewById(R.id.closesearch).performClick();
		waitFor(() -> list.getChildCount() == 2);

		// long press selects Ana's chat, the bin asks, OK deletes it
		int ana = list.indexOfChild(row(list, "Ana Silva"));
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(ana), ana, ana);
		assertTrue(texts(view).contains("1 selected"));
		view.findViewById(R.id.searchicon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Caio Silva", texts(list.getChildAt(0)).get(1));
		assertTrue(conversationWith(users[0]).deleted);

		view.findViewById(R.id.compose).performClick();
		MyFriendList friends = (MyFriendList) tab.getChildFragmentManager().getFragments().get(0);
		ListView friendRows = (ListView) friends.getView().findViewById(R.id.friend_list);
		waitFor(() -> friendRows.getChildCount() == 2);
		ana = friendRows.indexOfChild(row(friendRows, "Ana Silva"));
		friendRows.performItemClick(friendRows.getChildAt(ana), ana, ana);
		assertEquals(users[0].getUserId(), started(MessagesView.class).getIntExtra("userid", 0));
	}

	@Test
	public void conversationsTabRowTappedRightAfterASearchLetterIsTypedIsLeftAlone() throws Exception {
		BrasaRioUser[] users = biaWithChatsFromAnaAndCaio();
		FriendsChat tab = syncedConversationsTab(users);
		View view = tab.getView();
		ListView list = (ListView) view.findViewById(R.id.friend_list);

		// the tap comes before the search has found anything
		view.findViewById(R.id.searchicon).performClick();
		((EditText) view.findViewById(R.id.searchtext)).setText("cai");
		View row = list.getChildAt(0);
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		waitFor(() -> list.getChildCount() == 1);
		assertEquals("Caio Silva", texts(list.getChildAt(0)).get(1));
	}

	@Test
	public void conversationsTabSearchThatFindsNothingWhileAFoundChatIsReadShowsNothing() throws Exception {
		BrasaRioUser[] users = biaWithChatsFromAnaAndCaio();
		FriendsChat tab = syncedConversationsTab(users);
		View view = tab.getView();
		ListView list = (ListView) view.findViewById(R.id.friend_list);
		settle();

		// "cai" finds Caio's chat, which is still being read when "caix" finds none
		PausedExecutorService reads = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(reads);
		view.findViewById(R.id.searchicon).performClick();
		EditText search = (EditText) view.findViewById(R.id.searchtext);
		search.setText("cai");
		waitFor(() -> !tab.getLoaderManager().hasRunningLoaders());
		search.append("x");
		waitFor(() -> !tab.getLoaderManager().hasRunningLoaders());
		ShadowPausedAsyncTask.overrideExecutor(null);
		reads.runAll();
		waitUntil(() -> false, 100);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void olderMessagesLoadFromTheDeviceThenFromTheStandInUpToTheConversationsCount() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BrasaRioUser bia = signUp("Bia");
		befriend(bia, ana);
		for (int i = 1; i <= 25; i++)
			say(bia, "m" + i);
		// Bia logs in on a new device: the friends and conversations pages, no messages
		switchTo(bia);
		GHUtils.getInstance().getFriendsPage(app);
		GHUtils.getInstance().getConversationPage(app);
		waitFor(() -> conversationWith(ana) != null && DatabaseManager.getInstance(app).isFriend(ana.getUserId()) != null);
		assertEquals(25, conversationWith(ana).messageCount);

		// empty and blank texts are not sent
		ActivityController<MessagesView> chat = openChat(ana, conversationWith(ana));
		send(chat, "");
		send(chat, "   ");
		for (int i = 1; i <= 8; i++)
			send(chat, "r" + i);
		waitFor(() -> messages(m -> m.from == bia.getUserId()) == 8);
		close(chat);

		// the chat opens at the newest of the 8 messages on the device; its top asks the stand-in for
		// the page after them, and nothing more once the conversation's 25 are reached
		chat = openChat(ana, conversationWith(ana));
		ListView list = (ListView) chat.get().findViewById(R.id.lv_reply_list);
		assertEquals(8, list.getCount());
		assertEquals(7, list.getLastVisiblePosition());
		list.setSelection(0);
		waitFor(() -> list.getCount() == 28);
		list.setSelection(0);
		waitUntil(() -> false, 300);
		assertEquals("m6", texts(list.getChildAt(0)).get(0));
		assertEquals(28, list.getCount());
		close(chat);

		// opened again, the chat shows one page of 20 and takes the rest from the device
		chat = openChat(ana, conversationWith(ana));
		ListView again = (ListView) chat.get().findViewById(R.id.lv_reply_list);
		assertEquals(20, again.getCount());
		again.setSelection(0);
		waitFor(() -> again.getCount() == 28);
		again.setSelection(0);
		waitUntil(() -> false, 100);
		assertEquals("m6", texts(again.getChildAt(0)).get(0));
	}

	@Test
	public void chatBodiesSyncReportStatusAndAnswerStatusRequests() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BrasaRioUser bia = signUp("Bia");
		BrasaRio.getInstance().sendFriendRequest(app.getString(R.string.friendRequest_u), ana.getUserId(), 0, app);
		waitFor(() -> friendRequestFor(ana));
		switchTo(ana);
		// her login fails at first: the same start registers her through REST and logs her in (a
		// start whose connection fails before that is followed by another, as on the next app start)
		ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class,
				new Intent(app, MessageService.class)).create();
		services.add(controller);
		String account = RestStandIn.xmppUsername(ana.getUserId());
		for (int start = 1; start <= 3 && !StandIns.chat().hasUser(account); start++) {
			controller.startCommand(0, start);
			waitUntil(() -> controller.get().getChatManager() != null, 15000);
		}
		assertNotNull(controller.get().getChatManager());
		MessageService service = controller.get();
		EventBus.getDefault().register(statuses);

		// the app sends these to itself as well: "sync" loads what changed on the server
		String me = CommUtils.getInstance().getSignatureType3(String.valueOf(ana.getUserId()),
				app.getString(R.string.xmppusername), app.getString(R.string.algo4));
		service.sendMessage(me, me, "sync", app.getString(R.string.host));
		waitFor(() -> DatabaseManager.getInstance(app).friendRequestReceived(bia.getUserId()) != null);

		assertEquals(GHUtils.ChatStatus.ONLINE, status(service, me, "online"));
		assertEquals(GHUtils.ChatStatus.OFFLINE, status(service, me, "offline"));
		// "getStatus" is answered: typing to the user whose chat is open while typing, online to
		// others, offline while the app is in the background
		MessageService.chatState = ChatState.composing;
		MessageService.userid = ana.getUserId();
		assertEquals(GHUtils.ChatStatus.TYPING, status(service, me, "getStatus"));
		MessageService.userid = bia.getUserId();
		assertEquals(GHUtils.ChatStatus.ONLINE, status(service, me, "getStatus"));
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		ShadowActivityManager processes = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
		processes.setProcesses(Arrays.asList(process));
		assertEquals(GHUtils.ChatStatus.OFFLINE, status(service, me, "getStatus"));
	}

	@Test
	public void anotherStartOfTheAppKeepsOneChatConnection() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		chatAccount();
		ServiceController<MessageService> chat = connect();
		// the app is opened again later: MainActivity starts the connected service once more
		waitUntil(() -> false, 1000);
		chat.startCommand(0, 9);
		waitUntil(() -> false, 2000);
		EventBus.getDefault().register(statuses);
		String me = CommUtils.getInstance().getSignatureType3(String.valueOf(ana.getUserId()),
				app.getString(R.string.xmppusername), app.getString(R.string.algo4));
		assertEquals(GHUtils.ChatStatus.ONLINE, status(chat.get(), me, "online"));
		// a message to her is handled once, by the one connection
		waitUntil(() -> false, 1000);
		assertEquals(1, statuses.events.size());
	}

	@Test
	public void aMessageQueuedAfterALogoutClearedItIsDroppedFromTheQueue() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BrasaRioUser bia = signUp("Bia");
		befriend(bia, ana);
		// the server is out of reach while Ana writes to Bia and logs out; the failed send is queued
		// after the logout cleared her messages
		String api = System.getProperty("brasario.api.url");
		System.setProperty("brasario.api.url", "http://127.0.0.1:1/");
		try {
			ActivityController<MessagesView> chat = openChat(bia, null);
			send(chat, "Oi Bia");
			close(chat);
			GHUtils.getInstance().ClearLocalData(app);
			waitFor(() -> DatabaseManager.getInstance(app).getPendingRequests() != null);
		} finally {
			System.setProperty("brasario.api.url", api);
		}
		// Bia logs in and the network comes back: the receiver starts the queue
		BrasaRio.getInstance().setCurrentUser(bia);
		GHUtils.getInstance().persistCurrentUser(app);
		ServiceController<RequestService> queue = Robolectric.buildService(RequestService.class,
				new Intent(app, RequestService.class)).create().startCommand(0, 1);
		waitFor(() -> shadowOf(queue.get()).isStoppedBySelf());
		assertNull(DatabaseManager.getInstance(app).getPendingRequests());
		queue.destroy();
	}

	private GHUtils.ChatStatus status(MessageService service, String me, String body) throws Exception {
		statuses.events.clear();
		service.sendMessage(me, me, body, app.getString(R.string.host));
		waitFor(() -> !statuses.events.isEmpty());
		assertTrue(statuses.events.get(0).fromUser.startsWith(me + "@"));
		return statuses.events.get(0).status;
	}

	/** Ana and Caio are Bia's friends and have written to her; Bia is logged in on a new device. */
	private BrasaRioUser[] biaWithChatsFromAnaAndCaio() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		BrasaRioUser caio = signUp("Caio");
		BrasaRioUser bia = signUp("Bia");
		befriend(bia, ana);
		say(bia, "Oi Bia");
		say(bia, "Tudo bem?");
		switchTo(bia);
		befriend(bia, caio);
		say(bia, "Ola amigo");
		switchTo(bia);
		return new BrasaRioUser[] { ana, caio, bia };
	}

	/** The conversations tab once it shows both chats, their messages synced to the device first. */
	private FriendsChat syncedConversationsTab(BrasaRioUser[] users) throws Exception {
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> conversationWith(users[1]) != null && conversationWith(users[0]) != null);
		FriendsChat tab = conversationsTab((MainActivity) AppStartTest.start(new Intent(app, MainActivity.class)));
		waitFor(() -> ((ListView) tab.getView().findViewById(R.id.friend_list)).getChildCount() == 2);
		return tab;
	}

	private FriendsChat conversationsTab(MainActivity main) throws Exception {
		main.setCurrentTab(1);
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(FriendsChat.class.getName()) != null);
		return (FriendsChat) main.getSupportFragmentManager().findFragmentByTag(FriendsChat.class.getName());
	}

	private View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(name))
				return list.getChildAt(i);
		throw new AssertionError(name + " not in " + texts(list));
	}

	private String unread(View row) {
		View count = row.findViewById(R.id.unread);
		return count.getVisibility() == View.VISIBLE ? texts(count).get(0) : null;
	}

	/** The chats tab's unread mark (tab 1). */
	private int badge(MainActivity main) {
		TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
		return tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.unread).getVisibility();
	}

	/**
	 * What a logout and a login of another user leave on the device, once the replies the previous
	 * user was waiting for have come in.
	 */
	private void switchTo(BrasaRioUser user) throws Exception {
		settle();
		GHUtils.getInstance().ClearLocalData(app);
		BrasaRio.getInstance().setCurrentUser(user);
		GHUtils.getInstance().persistCurrentUser(app);
		SettingsPreferences.getInstance(app).setLoggedIn(true);
	}

	/** from asks to be to's friend, to accepts as PopUp does; to is the current user after. */
	private void befriend(BrasaRioUser from, BrasaRioUser to) throws Exception {
		BrasaRio.getInstance().sendFriendRequest(app.getString(R.string.friendRequest_u), to.getUserId(), 0, app);
		waitFor(() -> friendRequestFor(to));
		switchTo(to);
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> DatabaseManager.getInstance(app).friendRequestReceived(from.getUserId()) != null);
		FriendRequest request = DatabaseManager.getInstance(app).friendRequestReceived(from.getUserId());
		BrasaRio.getInstance().acceptFriendRequest(app.getString(R.string.acceptFriendRequest_u), request.requestid,
				from.getUserId(), app, new String[] { app.getString(R.string.requestid_p) });
		waitFor(() -> DatabaseManager.getInstance(app).isFriend(from.getUserId()) != null);
	}

	private boolean friendRequestFor(BrasaRioUser to) {
		synchronized (StandIns.rest().state) {
			return StandIns.rest().state.friendRequests.values().stream().anyMatch(r -> r.to == to.getUserId());
		}
	}

	/** The current user writes to a friend through BrasaRio, as MessagesView sends text. */
	private void say(BrasaRioUser to, String text) throws Exception {
		int friendid = DatabaseManager.getInstance(app).isFriend(to.getUserId()).friendid;
		BrasaRio.getInstance().sendMessageForConversation(friendid, text, to.getUserId(), 0, -1, 'T', 'F', app, -1);
		waitFor(() -> messages(m -> m.to == to.getUserId() && m.content.equals(text)) == 1);
	}

	private long messages(Predicate<BackendState.Message> which) {
		synchronized (StandIns.rest().state) {
			return StandIns.rest().state.messages.values().stream().filter(which).count();
		}
	}

	private ConversationTable conversationWith(BrasaRioUser user) {
		return DatabaseManager.getInstance(app).getConversationTableFromUserId(user.getUserId());
	}

	/** The chat with user, as MyFriendList opens it (no conversation) or as FriendsChat does. */
	private ActivityController<MessagesView> openChat(BrasaRioUser user, ConversationTable conversation)
			throws Exception {
		Intent intent = new Intent(app, MessagesView.class).putExtra("userid", user.getUserId());
		if (conversation != null)
			intent.putExtra("cid", conversation.cId).putExtra("conversationid", conversation.conversationid);
		ActivityController<MessagesView> chat = open(MessagesView.class, intent);
		waitUntil(() -> false, 300);
		return chat;
	}

	private void send(ActivityController<MessagesView> chat, String text) {
		((EditText) chat.get().findViewById(R.id.reply_text)).setText(text);
		chat.get().findViewById(R.id.send_reply).performClick();
	}

	private View lastRow(ActivityController<MessagesView> chat) {
		ListView list = (ListView) chat.get().findViewById(R.id.lv_reply_list);
		return list.getChildAt(list.getChildCount() - 1);
	}

	/** The next activity the app started of this type (the ones before it are skipped). */
	private Intent started(Class<? extends Activity> type) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;)
				if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName()))
					return (found[0] = next) != null;
			return false;
		});
		return found[0];
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		return controller;
	}

	private void close(ActivityController<?> screen) {
		if (!screen.get().isDestroyed())
			screen.pause().stop().destroy();
	}

	/**
	 * The current user's chat account, made as MessageService makes it when her first login fails
	 * (chatBodiesSyncReportStatusAndAnswerStatusRequests goes that way).
	 */
	private void chatAccount() throws Exception {
		boolean[] done = new boolean[1];
		BrasaRio.getInstance().registerUserXmppServer(app.getString(R.string.registerxmpp),
				(response, e) -> done[0] = e == null);
		waitFor(() -> done[0]);
	}

	private void disconnect(ServiceController<MessageService> service) {
		service.destroy();
		services.remove(service);
	}

	/**
	 * Starts MessageService for the current user, as GHUtils.connectToXmpp does on each start of the
	 * app, until it is logged in to the chat server (a start whose connection fails does nothing).
	 */
	private ServiceController<MessageService> connect() throws Exception {
		ServiceController<MessageService> controller = Robolectric.buildService(MessageService.class,
				new Intent(app, MessageService.class)).create();
		services.add(controller);
		for (int start = 1; start <= 3 && controller.get().getChatManager() == null; start++) {
			controller.startCommand(0, start);
			waitUntil(() -> controller.get().getChatManager() != null, 10000);
		}
		assertNotNull(controller.get().getChatManager());
		return controller;
	}
}
