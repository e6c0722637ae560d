package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brasario.main.GCMIntentService;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.model.PurchasedItem;
import com.brasario.main.receivers.NetworkStateReceiver;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.ProfilePreferences;
import com.brasario.main.utils.RequestService;
import com.brasario.main.view.DailyQuotaDailog;
import com.brasario.main.view.InAppProductsView;
import com.brasario.main.view.MapRelativeLayout;
import com.brasario.main.view.MapViewBrasaRio;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.StoreView;
import com.brasario.stubs.billing.BillingService;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

/**
 * The daily people quota, the store (items bought with points) and the in-app products (points
 * bought through the billing service, which answers unpaid unless a test pays).
 */
public class StoreJobsTest extends JobTestCase {

	/**
	 * Controllers of every screen opened by open() in the current test, so that teardown can
	 * finish each of them.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@After
	public void closeScreensAndUnpay() {
		// Runs before the screens are closed, so the paid flag and prices are cleared for the next
		// test even if closing a screen throws something other than IllegalStateException.
		BillingService.resetForTest();
		for (ActivityController<?> screen : screens) {
			try {
				// The calls follow the activity lifecycle order; only IllegalStateException is
				// swallowed, so one screen failing does not keep the rest open.
				screen.pause().stop().destroy();
			} catch (IllegalStateException e) {
				// MapViewBrasaRio.onDestroyView commits a fragment transaction after onStop
			}
		}
	}

	@Test
	public void theDailyQuotaFromTheStartStopsAHaloToMorePeopleAndLeadsToTheStore() throws Exception {
		// Two people a few metres from the fix set below, so they fall near the map's centre as
		// one cluster.
		person(-22.9701, -43.1801);
		person(-22.9702, -43.1802);
		BrasaRioUser me = signUp("Ana");
		// The quota is refreshed first and then left at 1, below the two people, so sending to
		// both must hit the quota. The lambda returns the assigned value because server() takes a
		// Callable.
		server(() -> {
			StandIns.rest().state.refreshQuota(user(me));
			return user(me).dailyLeft = 1;
		});
		// Skips the walkthrough so MainActivity goes straight to the map.
		GHUtils.getInstance().setSkipWalkThrough(app, true);
		fix(-22.97, -43.18);

		MainActivity main = open(MainActivity.class, new Intent(app, MainActivity.class));
		ProfilePreferences profile = ProfilePreferences.getInstance(app);
		// A master quota of 10 shows the app has fetched the quota; only after that is the daily
		// value of 1 meaningful.
		waitFor(() -> profile.getMasterDailyQuota() == 10f);
		assertEquals(1f, profile.getDailyQuota(false), 0.01f);

		MapViewBrasaRio map = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());
		TextView members = (TextView) map.getView().findViewById(R.id.count);
		GoogleMap markers = ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// the clusters come from the stand-in and are drawn on the main looper's clock
		waitFor(() -> {
			// Each poll moves the main looper's clock on by a second so delayed drawing work runs.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return markers.getMarkers().size() > 0;
		});
		// the user drags the halo up over the people; it counts them as it goes
		View halo = map.getView().findViewById(R.id.halo);
		MapRelativeLayout area = (MapRelativeLayout) map.getView().findViewById(R.id.mapviewrl);
		// Screen position of the first marker, the point the halo is dragged across.
		Point cluster = markers.getProjection().toScreenLocation(markers.getMarkers().get(0).getPosition());
		long down = SystemClock.uptimeMillis();
		// The drag starts with ACTION_DOWN at the halo's centre; the moves and the final up go to
		// the layout's onInterceptTouchEvent instead.
		halo.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, halo.getWidth() / 2f, halo.getHeight() / 2f, 0));
		// Moves from 10 px below the cluster to 78 px above it in 2 px steps, at most 45 moves,
		// and stops as soon as two people are counted.
		for (int y = cluster.y + 10; y > cluster.y - 80 && count(members) < 2; y -= 2) {
			area.onInterceptTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, cluster.x, y, 0));
			// Lets the halo's count update between moves.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		// Ends the drag at the top of the screen.
		area.onInterceptTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, cluster.x, 0, 0));
		int people = count(members);
		// More than one person means the drag reached beyond the quota of 1.
		assertTrue("people under the halo: " + members.getText(), people > 1);
		map.getView().findViewById(R.id.composeHalo).performClick();
		// Sending to more people than the quota allows opens DailyQuotaDailog, which carries the
		// calling screen and the number tried.
		Intent quota = waitForStarted(DailyQuotaDailog.class);
		assertEquals(GHUtils.CALLING_CLASS.send_halo_dialog, quota.getSerializableExtra("callingClass"));
		assertEquals(people, quota.getIntExtra("countTo", 0));

		DailyQuotaDailog dialog = open(DailyQuotaDailog.class, quota);
		// The dialog shows the quota of 1 in its first message and the number tried in the second.
		assertEquals("\n " + app.getString(R.string.showmessagenumber) + " 1", text(dialog, R.id.daily_quota_message1));
		assertEquals("(" + app.getString(R.string.tryingtomessage) + " " + people + ")", text(dialog, R.id.daily_quota_message));
		assertEquals(app.getString(R.string.thatsok) + "\n" + app.getString(R.string.message) + " 1 "
				+ app.getString(R.string.randomperson), text(dialog, R.id.message_random));
		// Buying more leads to the store, preselected on people items.
		dialog.findViewById(R.id.buy_more).performClick();
		Intent store = shadowOf(dialog).getNextStartedActivity();
		assertEquals(StoreView.class.getName(), store.getComponent().getClassName());
		assertEquals(StoreView.StoreItemType.PPL, store.getSerializableExtra("SelectedStoreItemType"));
	}

	@Test
	public void storeItemsBoughtWithPointsAddPeopleAndTakeThePoints() throws Exception {
		BrasaRioUser me = signUp("Ana");
		// 120 points on the server, enough for the 100 point item but not for two purchases.
		server(() -> user(me).points = 120);
		pushed("sync_points");
		waitFor(() -> ProfilePreferences.getInstance(app).getPoints() == 120);
		// The allowed number before buying, so the check below can expect it to grow by exactly
		// 25.
		float daily = ProfilePreferences.getInstance(app).allowedNumberOfUsers(false);

		StoreView store = open(StoreView.class, new Intent(app, StoreView.class).putExtra("SelectedStoreItemType",
				StoreView.StoreItemType.PPL));
		LinearLayout items = (LinearLayout) store.findViewById(R.id.storeList);
		waitFor(() -> items.getChildCount() == 3);
		// The second row sells 25 people for 100 points.
		assertEquals("100" + app.getString(R.string.points), text(items.getChildAt(1), R.id.store_title));
		assertEquals("25", text(items.getChildAt(1), R.id.store_icon));
		// The click goes to the row's first child, which asks for confirmation; the positive
		// button buys.
		answer(clickForDialog(((ViewGroup) items.getChildAt(1)).getChildAt(0)), AlertDialog.BUTTON_POSITIVE);
		waitFor(store::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(store).getResultCode());
		// 120 minus 100 leaves 20 points on the server, and the same values must reach the phone.
		assertEquals(20, (int) server(() -> user(me).points));
		assertEquals(25, (int) server(() -> user(me).purchased.get("PPL")));
		assertEquals(20, ProfilePreferences.getInstance(app).getPoints());
		assertEquals(25, DatabaseManager.getInstance(app).getPurchasedItem("PPL").quantity);
		assertEquals(daily + 25, ProfilePreferences.getInstance(app).allowedNumberOfUsers(false), 0.01f);

		// 20 points are not enough for the 50 point item: the store offers to buy points
		store = open(StoreView.class, new Intent(app, StoreView.class));
		LinearLayout again = (LinearLayout) store.findViewById(R.id.storeList);
		waitFor(() -> again.getChildCount() == 3);
		// With 20 points left, the first row's price cannot be paid, so a dialog offers to buy
		// points instead.
		AlertDialog offer = clickForDialog(((ViewGroup) again.getChildAt(0)).getChildAt(0));
		assertEquals(app.getString(R.string.buymorepointsconf), shadowOf(offer).getMessage().toString());
		answer(offer, AlertDialog.BUTTON_POSITIVE);
		assertEquals(InAppProductsView.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
		// Following the offer opens the products screen and spends nothing.
		assertEquals(20, (int) server(() -> user(me).points));
	}

	@Test
	public void anInAppProductIsRefusedAsUnpaidAndAddsNoPoints() throws Exception {
		BrasaRioUser me = signUp("Ana");
		// Only the 100 point product gets a price, so the second row shows an empty price.
		BillingService.setPriceForTest("points_100", "$0.99");
		InAppProductsView products = openProducts();
		LinearLayout list = (LinearLayout) products.findViewById(R.id.storeList);
		assertEquals(app.getString(R.string.buy) + " 100 " + app.getString(R.string.points), text(list.getChildAt(0), R.id.store_title));
		assertEquals("$0.99", text(list.getChildAt(0), R.id.store_price));
		assertEquals("", text(list.getChildAt(1), R.id.store_price));

		// Two clicks, each followed by idling, check that repeats also stay refused.
		for (int attempt = 0; attempt < 2; attempt++) {
			list.getChildAt(0).performClick();
			ShadowLooper.idleMainLooper();
		}
		// The condition never holds, so the call lasts its full 500 limit before the checks that
		// nothing happened.
		waitUntil(() -> false, 500);
		assertFalse(products.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, ProfilePreferences.getInstance(app).getPoints());
		assertEquals(0, (int) server(() -> user(me).points));
	}

	@Test
	public void aPaidPurchaseAddsItsPointsOnlyOnceTheServerHasVerifiedIt() throws Exception {
		BrasaRioUser me = signUp("Ana");
		BillingService.setPaidForTest(true);

		InAppProductsView products = openProducts();
		((LinearLayout) products.findViewById(R.id.storeList)).getChildAt(0).performClick();
		waitFor(products::isFinishing);
		assertEquals(0, ProfilePreferences.getInstance(app).getPoints());
		// The screen closes, yet neither side has points: an unverified payment credits nothing.
		assertEquals(0, (int) server(() -> user(me).points));

		StandIns.rest().markPurchasePaid("points_100");
		products = openProducts();
		((LinearLayout) products.findViewById(R.id.storeList)).getChildAt(0).performClick();
		waitFor(products::isFinishing);
		assertEquals(app.getString(R.string.purchasesuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(100, (int) server(() -> user(me).points));
		assertEquals(100, ProfilePreferences.getInstance(app).getPoints());
	}

	@Test
	public void aPurchaseTheServerCouldNotBeToldOfIsQueuedAndSentWhenTheNetworkIsBack() throws Exception {
		BrasaRioUser me = signUp("Ana");
		BillingService.setPaidForTest(true);
		BillingService.setPriceForTest("points_500", "$4.99");
		InAppProductsView products = openProducts();
		// Kept so the real address can be restored in the finally block.
		String api = System.getProperty("brasario.api.url");
		// Binding to port 0 picks a free port; the socket closes at once, so connections to that
		// address are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("brasario.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
		}
		try {
			((LinearLayout) products.findViewById(R.id.storeList)).getChildAt(1).performClick();
			waitFor(products::isFinishing);
		} finally {
			System.setProperty("brasario.api.url", api);
		}
		// The phone credits the 500 points at once and stores the server call as one pending point
		// purchase.
		assertEquals(500, ProfilePreferences.getInstance(app).getPoints());
		assertEquals(1, DatabaseManager.getInstance(app).getPendingRequests().size());
		assertEquals(GHUtils.PENDING_REQUEST_TYPE.POINT_PURCHASE, DatabaseManager.getInstance(app).getPendingRequests().get(0).type);

		StandIns.rest().markPurchasePaid("points_500");
		// A connectivity broadcast makes the receiver start RequestService to replay the queue.
		new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Intent queue = shadowOf(app).getNextStartedService();
		assertEquals(RequestService.class.getName(), queue.getComponent().getClassName());
		// Robolectric only records started services, so the recorded intent is run here by hand.
		start(RequestService.class, queue);
		// An empty list and null both mean the queue has been sent.
		waitFor(() -> DatabaseManager.getInstance(app).getPendingRequests() == null
				|| DatabaseManager.getInstance(app).getPendingRequests().isEmpty());
		assertEquals(500, (int) server(() -> user(me).points));
		assertEquals(500, ProfilePreferences.getInstance(app).getPoints());
	}

	@Test
	public void peopleBeyondTheDailyQuotaAreTakenFromThePurchasedOnesOnBothSides() throws Exception {
		BrasaRioUser me = signUp("Ana");
		server(() -> {
			StandIns.rest().state.refreshQuota(user(me));
			user(me).dailyLeft = 3;
			// Daily left 3 plus 5 purchased people give an allowed number of 8.
			return user(me).purchased.put("PPL", 5);
		});
		pushed("sync_daily_limit");
		pushed("sync_purchased_item", "{\"type\": \"PPL\"}");
		ProfilePreferences profile = ProfilePreferences.getInstance(app);
		waitFor(() -> DatabaseManager.getInstance(app).getPurchasedItem("PPL") != null
				&& Math.abs(profile.getDailyQuota(false) - 3) < 0.01);
		assertEquals(8f, profile.allowedNumberOfUsers(false), 0.01f);

		// 2 fit in the daily 3, leaving 1 and the purchased 5 untouched; the server's daily value
		// follows.
		profile.deductFromAllowedNumber(2, false);
		assertEquals(1f, profile.getDailyQuota(false), 0.01f);
		assertEquals(5, DatabaseManager.getInstance(app).getPurchasedItem("PPL").quantity);
		waitFor(() -> Math.abs(server(() -> user(me).dailyLeft) - 1) < 0.01);

		// 4 takes the last daily 1 and 3 purchased, leaving 0 daily and 2 purchased on both sides,
		// so 2 allowed.
		profile.deductFromAllowedNumber(4, false);
		assertEquals(0f, profile.getDailyQuota(false), 0.01f);
		PurchasedItem left = DatabaseManager.getInstance(app).getPurchasedItem("PPL");
		assertEquals(2, left.quantity);
		waitFor(() -> server(() -> user(me).purchased.get("PPL")) == 2 && server(() -> user(me).dailyLeft) == 0f);
		assertEquals(2f, profile.allowedNumberOfUsers(false), 0.01f);
	}

	@Test
	public void pointsAndPeopleGivenOnTheServerAreAnnouncedInAPopUp() throws Exception {
		BrasaRioUser me = signUp("Ana");
		server(() -> user(me).points = 150);
		pushed("sync_points");
		// Gaining points starts a PopUp of the points type.
		Intent points = waitForStarted(PopUp.class);
		assertEquals(PopUp.PopUpType.update_points, points.getSerializableExtra("PopUpType"));
		PopUp popUp = open(PopUp.class, points);
		assertEquals(app.getString(R.string.youhave) + " 150 " + app.getString(R.string.morepoints) + "\n"
				+ app.getString(R.string.enjoy), text(popUp, R.id.description));
		popUp.findViewById(R.id.ok).performClick();
		assertTrue(popUp.isFinishing());

		// Local quota set to 2 so the server's 7 is a gain of 5.
		ProfilePreferences.getInstance(app).setMasterDailyQuota(10);
		ProfilePreferences.getInstance(app).setDailyQuota(2);
		server(() -> {
			StandIns.rest().state.refreshQuota(user(me));
			return user(me).dailyLeft = 7;
		});
		pushed("sync_daily_limit");
		Intent people = waitForStarted(PopUp.class);
		assertEquals(PopUp.PopUpType.update_dailyquota, people.getSerializableExtra("PopUpType"));
		float added = people.getFloatExtra("addedQuota", 0);
		// The added amount is the new daily value minus the old one: 7 minus 2.
		assertEquals(5f, added, 0.01f);
		popUp = open(PopUp.class, people);
		assertEquals(app.getString(R.string.youhave) + " " + added + " " + app.getString(R.string.morepeoplenow) + "\n"
				+ app.getString(R.string.enjoy), text(popUp, R.id.description));

		// points taken away announce nothing
		server(() -> user(me).points = 100);
		pushed("sync_points");
		waitFor(() -> ProfilePreferences.getInstance(app).getPoints() == 100);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ helpers

	private <T extends Activity> T open(Class<T> screen, Intent intent) {
		// The controller is recorded before setup so teardown reaches it even if setup throws.
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
		screens.add(controller);
		return controller.setup().get();
	}

	/**
	 * Opens the products screen and waits until its list has three rows.
	 */
	private InAppProductsView openProducts() throws Exception {
		InAppProductsView products = open(InAppProductsView.class, new Intent(app, InAppProductsView.class));
		LinearLayout list = (LinearLayout) products.findViewById(R.id.storeList);
		waitFor(() -> list.getChildCount() == 3);
		return products;
	}

	private int count(TextView members) {
		// Strips the members label from the count text; an empty remainder counts as 0.
		String shown = members.getText().toString().replace(app.getString(R.string.members), "").trim();
		return shown.isEmpty() ? 0 : Integer.parseInt(shown);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String text(android.view.View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog clickForDialog(android.view.View view) throws Exception {
		// The dialog shown before the click is remembered so the wait below only ends on a new
		// one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		view.performClick();
		ShadowLooper.idleMainLooper();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void answer(AlertDialog dialog, int button) {
		// Clicks a dialog button and idles so its handler runs.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** A push message of the type, as the push service hands it to the app. */
	private void pushed(String eventType, String... data) throws Exception {
		// Only the first data string is sent; extra ones are ignored.
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE).setClass(app, GCMIntentService.class)
				.putExtra("event_type", eventType);
		if (data.length > 0)
			intent.putExtra("data", data[0]);
		GCMIntentService service = start(GCMIntentService.class, intent);
		// The push has been handled once the service stops itself.
		waitFor(() -> shadowOf(service).isStoppedBySelf());
	}

	private <T extends Service> T start(Class<T> service, Intent intent) {
		// Creates the service and runs one start command with flags 0 and start id 1.
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		return controller.get();
	}

	/** The next screen of this class the app starts; screens started before it are passed over. */
	private Intent waitForStarted(Class<?> screen) throws Exception {
		// One-element array so the lambda can hand out the intent it read.
		final Intent[] started = new Intent[1];
		// Each poll takes the next started intent off the queue, so non-matching screens are
		// discarded for good.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null && started[0].getComponent() != null
				&& started[0].getComponent().getClassName().equals(screen.getName()));
		return started[0];
	}

	private static <T> T server(Callable<T> read) throws Exception {
		synchronized (StandIns.rest().state) {
			return read.call();
		}
	}

	private static BackendState.User user(BrasaRioUser user) {
		return StandIns.rest().state.users.get(user.getUserId());
	}

	/** Someone who uses the app on another phone, at lat, lng: made on the stand-in. */
	private static void person(double lat, double lng) throws Exception {
		server(() -> {
			BackendState.User u = StandIns.rest().state.newUser();
			u.firstname = "Bia";
			u.latitude = lat;
			return u.longitude = lng;
		});
	}

	/** The phone's last known fix, which the location library hands to the app. */
	private void fix(double lat, double lng) {
		// Stamped with the current time and set as the network provider's last known location.
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}
}
