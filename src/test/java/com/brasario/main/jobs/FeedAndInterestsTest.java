/*
 * Robolectric tests for the halo feed, the map walkthrough, interest picking and the attribute
 * catalogue. Each test writes records into the shared BackendState held by StandIns.rest(), always
 * under a lock on that object, then starts MainActivity or SelectInterest and drives tabs, rows
 * and buttons. Syncs finish asynchronously, so view contents and backend reads are polled with
 * waitFor rather than asserted at once. Shared helpers find tab views and fragments, read the
 * feed's rows, tap a named interest in the picker grid, and read a user's interests back from the
 * backend.
 */
package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.brasario.main.AppStartTest;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.model.Attributes;
import com.brasario.main.receivers.CheckForAttributeUpdates;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.view.FeedBack;
import com.brasario.main.view.FriendsChat;
import com.brasario.main.view.HaloDetailsView;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.InterestsList;
import com.brasario.main.view.MapViewBrasaRio;
import com.brasario.main.view.MyProfileView;
import com.brasario.main.view.ProfileView;
import com.brasario.main.view.SelectInterest;
import com.brasario.main.view.WalkThrough;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;

/**
 * The halo feed tab, the walkthrough over the map and picking interests, from the app's start;
 * then the paging and attribute-storage rules they rest on.
 */
public class FeedAndInterestsTest extends JobTestCase {

	@Test
	public void haloFeedShowsTheHistoryThenNewAndDeletedHalosAndTheRateCardAndOpensAHalo() throws Exception {
		int bia = MapJobsTest.person("Bia", -8.05, -34.9);
		BrasaRioUser ana = signUp("Ana");
		// The first halo's id is kept so that later in the test that same record can be marked
		// deleted.
		int first = halo(bia, ana.getUserId(), "Oi Ana");
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		tab(main, 0).performClick();
		HaloFeedView feed = (HaloFeedView) fragment(main, HaloFeedView.class);
		ListView list = (ListView) feed.getView().findViewById(R.id.halo_feed_list);
		waitFor(() -> rows(list).equals(list("Oi Ana")));

		// a new halo, and the server asks for a rating: the new_halo push makes the app sync
		int haloId = halo(bia, ana.getUserId(), "Tudo bem?");
		// The backend state is locked while it is changed, as in every other write in these tests.
		synchronized (StandIns.rest().state) {
			StandIns.rest().state.askForReview(StandIns.rest().state.users.get(ana.getUserId()));
		}
		// LoadHistory is called directly to run the sync; the feed must then list the newer halo
		// above the older one.
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> rows(list).equals(list("Tudo bem?", "Oi Ana")));
		View card = feed.getView().findViewById(R.id.halo_feed_review_card);
		waitFor(() -> card.getVisibility() == View.VISIBLE);

		// Row 0 is the newest halo ("Tudo bem?"), so the details intent must carry the second
		// halo's id, not the first one's.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(HaloDetailsView.class.getName(), details.getComponent().getClassName());
		// getIntExtra falls back to 0, so a missing extra fails this check unless the halo id
		// itself is 0.
		assertEquals(haloId, details.getIntExtra("haloId", 0));

		// Bia deletes her first halo: the next sync takes it off the feed
		BackendState state = StandIns.rest().state;
		synchronized (state) {
			// The halo is flagged deleted and given a fresh deletedAt tick, which comes after its
			// creation tick.
			state.halos.get(first).deleted = true;
			state.halos.get(first).deletedAt = state.tick();
		}
		GHUtils.getInstance().LoadHistory(app, false);
		waitFor(() -> rows(list).equals(list("Tudo bem?")));

		// Answering "no" on the review card must put a FeedBack fragment into halo_feed_root of
		// the feed's child manager; idling the main looper runs that transaction first.
		feed.getView().findViewById(R.id.halo_feed_review_no).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(feed.getChildFragmentManager().findFragmentById(R.id.halo_feed_root) instanceof FeedBack);
	}

	@Test
	public void scrollingToTheEndOfTheFeedBringsTheOlderHistoryPages() throws Exception {
		int caio = MapJobsTest.person("Caio", -8.05, -34.9);
		BrasaRioUser ana = signUp("Ana");
		List<String> newestFirst = new ArrayList<String>();
		// One more page of data than fits: historyPaginationLimit + 5 halos, so the first page
		// cannot hold them all.
		for (int i = 1; i <= GHUtils.historyPaginationLimit + 5; i++) {
			halo(caio, ana.getUserId(), "Halo " + i);
			// Inserting at index 0 builds the list newest first: after halos 1, 2 and 3 it reads
			// [Halo 3, Halo 2, Halo 1].
			newestFirst.add(0, "Halo " + i);
		}
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		tab(main, 0).performClick();
		HaloFeedView feed = (HaloFeedView) fragment(main, HaloFeedView.class);
		ListView list = (ListView) feed.getView().findViewById(R.id.halo_feed_list);
		// Only the newest historyPaginationLimit halos are expected before any scrolling.
		waitFor(() -> rows(list).equals(newestFirst.subList(0, GHUtils.historyPaginationLimit)));

		// Each pass selects the last row, advances the looper one second and waits with a bound of
		// 3000. Nothing here checks what waitUntil yields, so the loop runs all four passes; the
		// assertEquals after it is the real check.
		for (int scroll = 0; scroll < 4; scroll++) {
			// Selecting the last row stands for the user reaching the end of the feed.
			list.setSelection(list.getAdapter().getCount() - 1);
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			waitUntil(() -> rows(list).size() == newestFirst.size(), 3000);
		}
		assertEquals(newestFirst, rows(list));
		// the last scroll's page request may still be answered after the rows are all in
		waitFor(() -> feed.getView().findViewById(R.id.halo_feed_spinner).getVisibility() == View.GONE);
	}

	@Test
	public void theWalkthroughRunsOverTheMapUntilItIsSkipped() throws Exception {
		signUp("Ana");
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		// Two seconds of looper time pass the delay before the walkthrough step appears.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MapViewBrasaRio map = (MapViewBrasaRio) fragment(main, MapViewBrasaRio.class);
		// The halo layout stays invisible while the walkthrough step is on the map.
		assertEquals(View.INVISIBLE, map.getView().findViewById(R.id.halo_layout).getVisibility());

		// "try it": the step closes and the map points at the interest filter
		step(map).getView().findViewById(R.id.tryit).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// step returns null once no WalkThrough fragment is left in its container.
		assertNull(step(map));
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.filter_hand).getVisibility());

		// back on the map later it starts again, until skipped
		tab(main, 0).performClick();
		ShadowLooper.idleMainLooper();
		tab(main, 2).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		step(map).getView().findViewById(R.id.skip).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(step(map));
		tab(main, 0).performClick();
		ShadowLooper.idleMainLooper();
		tab(main, 2).performClick();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Once skipped, entering the map again shows no step, and the halo layout is visible.
		assertNull(step(map));
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.halo_layout).getVisibility());
	}

	@Test
	public void aMapLeftWithinTheSecondBeforeTheWalkthroughIsLeftAlone() throws Exception {
		signUp("Ana");
		// The controller is kept so the test can drive pause, stop, restart and destroy itself.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class)).setup();
		MainActivity main = controller.get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MapViewBrasaRio map = (MapViewBrasaRio) fragment(main, MapViewBrasaRio.class);
		// The step shown after the first delay; it is compared with the step found after the app
		// comes back.
		WalkThrough shown = step(map);

		// the map again, and within the second "See all" interests opens a screen that stops the app
		tab(main, 0).performClick();
		ShadowLooper.idleMainLooper();
		tab(main, 2).performClick();
		// idleMainLooper() with no arguments runs only tasks already due and does not advance the
		// clock, so the map was left within the delay.
		ShadowLooper.idleMainLooper();
		map.getView().findViewById(R.id.seeall).performClick();
		// The SelectInterest start is only recorded by the shadow; it is not launched.
		assertEquals(SelectInterest.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Stopping the activity and then passing two seconds lets the delayed walkthrough task
		// come due while the app is in the background.
		controller.pause().saveInstanceState(new Bundle()).stop();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		controller.restart().resume();
		// After the restart the container must still hold the same step fragment, not a new one.
		assertEquals(shown, step(map));

		// the map again, and the app closed within the second
		tab(main, 0).performClick();
		ShadowLooper.idleMainLooper();
		tab(main, 2).performClick();
		ShadowLooper.idleMainLooper();
		controller.pause().stop().destroy();
		// No assertion follows: the test passes if the delayed work after destroy throws nothing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
	}

	private static WalkThrough step(MapViewBrasaRio map) {
		// The walkthrough lives in the map's child fragment manager, in the mapviewgrabhalo
		// container. The result is null when the container is empty, and the cast fails if any
		// other fragment type holds it.
		return (WalkThrough) map.getChildFragmentManager().findFragmentById(R.id.mapviewgrabhalo);
	}

	@Test
	public void interestsPickedAfterSignUpAndChangedOnTheProfileReachTheServer() throws Exception {
		BrasaRioUser ana = signUp("Ana");
		MapJobsTest.loadAttributes();
		// UploadProfilePic opens the tabs with "fromsignup" once the picture step is done
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("fromsignup", true)).setup().get();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals("MainActivity", pick.getStringExtra("callingClass"));
		// The picker is built from the recorded intent, so it gets the same extras MainActivity
		// sent.
		ActivityController<SelectInterest> controller = Robolectric.buildActivity(SelectInterest.class, pick).setup();
		tapInterest(controller.get(), "surf");
		tapInterest(controller.get(), "jazz");
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		// Backend interests are compared in tap order, surf then jazz.
		waitFor(() -> interests(ana).equals(list("surf", "jazz")));

		// own profile: the interests row opens the picker with both; jazz is taken out
		tab(main, 4).performClick();
		MyProfileView profile = (MyProfileView) fragment(main, MyProfileView.class);
		TextView shown = (TextView) profile.getView().findViewById(R.id.profile_user_attributes);
		// Interests show as "#name" lines joined by newlines.
		waitFor(() -> shown.getText().toString().equals("#surf\n#jazz"));
		profile.getView().findViewById(R.id.profile_attributes).performClick();
		controller = Robolectric.buildActivity(SelectInterest.class, shadowOf(main).getNextStartedActivity()).setup();
		// Tapping an interest that is already picked takes it out again.
		tapInterest(controller.get(), "jazz");
		controller.get().onBackPressed();
		controller.pause().stop().destroy();
		waitFor(() -> interests(ana).equals(list("surf")));
		// No wait here: once the backend holds only surf, the profile text must already read
		// "#surf".
		assertEquals("#surf", shown.getText().toString());
	}

	@Test
	public void anInterestOfSomeoneElsesProfileIsAddedToTheUsersOwn() throws Exception {
		int bia = MapJobsTest.person("Bia", -3.72, -38.54, "samba", "beach");
		BrasaRioUser ana = signUp("Ana");
		MapJobsTest.loadAttributes();
		// The list only opens after Bia's profile shows both interests in this order.
		ListView rows = interestsOf(bia, "#samba\n#beach");
		View samba = rows.getAdapter().getView(0, null, rows);
		assertEquals("samba", ((TextView) samba.findViewById(R.id.interest_name)).getText().toString());
		rows.performItemClick(samba, 0, 0);
		// The same row view object must now show R.string.added, so the adapter updates that view
		// in place.
		assertEquals(app.getString(R.string.added), ((TextView) samba.findViewById(R.id.addedAdd)).getText().toString());
		waitFor(() -> interests(ana).equals(list("samba")));
		// The stored profile string is trimmed before comparing, so surrounding whitespace does
		// not matter.
		assertEquals("#samba", ProfilePreferences.getInstance(app).GetUserProfile().getInterests().trim());
	}

	@Test
	public void anInterestWhoseNameIsPartOfOneOfTheUsersOwnCanStillBeAdded() throws Exception {
		int bia = MapJobsTest.person("Bia", -3.72, -38.54, "samba");
		BrasaRioUser ana = signUp("Ana");
		MapJobsTest.loadAttributes();
		// "samba rock" contains "samba" as text; the row must still offer addInterest, so a match
		// has to be on the whole name, not a substring.
		ProfilePreferences.getInstance(app).addInterests("samba rock");
		ListView rows = interestsOf(bia, "#samba");
		View samba = rows.getAdapter().getView(0, null, rows);
		assertEquals(app.getString(R.string.addInterest), ((TextView) samba.findViewById(R.id.addedAdd)).getText().toString());
		rows.performItemClick(samba, 0, 0);
		waitFor(() -> interests(ana).equals(list("samba")));
	}

	@Test
	public void theAttributeCatalogueIsStoredAndLaterUpdatesAddAndDeactivateWithoutLosingTheRest() throws Exception {
		BackendState state = StandIns.rest().state;
		BackendState.Attribute frevo;
		synchronized (state) {
			// Added before sign-up, so the first catalogue load already includes frevo.
			frevo = state.addAttribute("frevo", state.categoryByName("music").id, state.tick());
		}
		signUp("Ana");
		MapJobsTest.loadAttributes();
		DatabaseManager db = DatabaseManager.getInstance(app);
		assertTrue(db.getAttributeFromAttribute("frevo").active);
		assertEquals("music", db.getAttributeFromAttribute("frevo").category.category);

		// later the server adds one and retires another; the alarm asks for what changed since
		synchronized (state) {
			// In one locked step, frevo is retired with a newer updatedAt tick and maracatu is
			// added.
			frevo.active = false;
			frevo.updatedAt = state.tick();
			state.addAttribute("maracatu", state.categoryByName("music").id, state.tick());
		}
		// The receiver is called directly with an empty Intent instead of through an alarm.
		new CheckForAttributeUpdates().onReceive(app, new Intent());
		waitFor(() -> db.getAttributeFromAttribute("maracatu") != null);
		waitFor(() -> !db.getAttributeFromAttribute("frevo").active);
		// surf was not part of the update and must stay active, so the update merges into the
		// stored catalogue rather than replacing it.
		assertTrue(db.getAttributeFromAttribute("surf").active);
		List<String> inactive = new ArrayList<String>();
		for (Attributes a : db.getInactiveAttributes())
			inactive.add(a.attribute);
		assertTrue(inactive.contains("frevo") && !inactive.contains("maracatu") && !inactive.contains("surf"));
	}

	@Test
	public void theInterestPickerHasNoPageForACategoryWhoseInterestsAreAllRetired() throws Exception {
		BackendState state = StandIns.rest().state;
		synchronized (state) {
			BackendState.Category dance = new BackendState.Category();
			// The category is stored in categories under the same id it carries.
			dance.id = 100;
			dance.name = "dance";
			dance.score = 1;
			state.categories.put(dance.id, dance);
			// addAttribute returns the new attribute, and it is retired at once, leaving dance
			// with no active interest.
			state.addAttribute("ciranda", dance.id, state.tick()).active = false;
		}
		signUp("Ana");
		MapJobsTest.loadAttributes();
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("fromsignup", true)).setup().get();
		SelectInterest picker = Robolectric.buildActivity(SelectInterest.class, shadowOf(main).getNextStartedActivity())
				.setup().get();
		List<String> pages = new ArrayList<String>();
		// Each picker page is an action bar tab whose custom view holds its category title.
		for (int i = 0; i < picker.getActionBar().getTabCount(); i++)
			pages.add(((TextView) picker.getActionBar().getTabAt(i).getCustomView().findViewById(R.id.title))
					.getText().toString());
		// pages.toString() is the failure message, so a failing run shows which pages were
		// present.
		assertTrue(pages.toString(), pages.contains("music") && !pages.contains("dance"));
	}

	/** Taps the interest in the grid of its category's page. */
	static void tapInterest(SelectInterest picker, String name) throws Exception {
		// The lambda returns true once it has clicked, so waitFor keeps retrying until some page's
		// grid shows the cell. Only the first match is clicked.
		waitFor(() -> {
			for (Fragment page : picker.getSupportFragmentManager().getFragments()) {
				// Fragments of pages not yet created, or their views, can be null and are skipped.
				GridView grid = page == null || page.getView() == null ? null
						: (GridView) page.getView().findViewById(R.id.gridView);
				for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
					View cell = grid.getAdapter().getView(i, null, grid);
					if (((TextView) cell.findViewById(R.id.text)).getText().toString().trim().equals("#" + name)) {
						// The position is passed as both the position and the item id.
						grid.performItemClick(cell, i, i);
						return true;
					}
				}
			}
			return false;
		});
	}

	/** The user's interests as the stand-in holds them. */
	/** The list of the person's interests, opened from their profile, shown from the conversations. */
	private ListView interestsOf(int person, String shown) throws Exception {
		// Reaches the other person's interests through the conversations tab (tab 1).
		MainActivity main = (MainActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		tab(main, 1).performClick();
		FriendsChat chats = (FriendsChat) fragment(main, FriendsChat.class);
		// a tap on someone's picture in the conversations
		chats.gotoProfileView(person);
		ProfileView profile = (ProfileView) chats.getChildFragmentManager().findFragmentById(R.id.rl_friend_list);
		TextView theirs = (TextView) profile.getView().findViewById(R.id.profile_user_attributes);
		// Waiting for the exact text makes sure the profile has loaded before it is clicked.
		waitFor(() -> theirs.getText().toString().equals(shown));

		theirs.performClick();
		// The click replaces the profile in the same container with an InterestsList.
		InterestsList list = (InterestsList) chats.getChildFragmentManager().findFragmentById(R.id.rl_friend_list);
		return (ListView) list.getView().findViewById(R.id.interests_list);
	}

	private static List<String> interests(BrasaRioUser user) {
		BackendState state = StandIns.rest().state;
		// Attribute ids are read from the user's map and mapped to names under the lock; the order
		// follows that map's key iteration.
		synchronized (state) {
			List<String> names = new ArrayList<String>();
			for (Integer id : state.users.get(user.getUserId()).attributes.keySet())
				names.add(state.attributes.get(id).name);
			return names;
		}
	}

	/** A halo sent to the user from another phone: made on the stand-in. */
	static int halo(int from, int to, String text) {
		BackendState state = StandIns.rest().state;
		synchronized (state) {
			BackendState.Halo h = state.newHalo();
			h.senderId = from;
			h.content = text;
			h.address = "Recife";
			// Creation and update share one tick.
			h.createdAt = h.updatedAt = state.tick();
			// Only the given recipient is added, with a default Recipient record.
			h.recipients.put(to, new BackendState.Recipient());
			return h.id;
		}
	}

	static View tab(MainActivity main, int index) {
		// The index picks a child of the TabWidget; these tests use 0 for the feed, 1 for chats, 2
		// for the map and 4 for the own profile.
		return ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index);
	}

	static Fragment fragment(MainActivity main, Class<?> tab) {
		// Pending transactions run first so a fragment added by a tab switch can be found under
		// its class-name tag.
		main.getSupportFragmentManager().executePendingTransactions();
		return main.getSupportFragmentManager().findFragmentByTag(tab.getName());
	}

	/** The texts of the feed's rows, top first. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		// A null adapter gives an empty list instead of failing.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.halo_feed_item_content))
					.getText().toString());
		return rows;
	}

	private static List<String> list(String... texts) {
		// Arrays.asList gives a fixed-size list; List.equals still matches it against an ArrayList
		// with the same items.
		return Arrays.asList(texts);
	}
}
