/*
 * Drives the app's map tab end to end under Robolectric, with people seeded straight into the
 * server state held by StandIns.rest() and the phone's fix set on the shadow LocationManager. Each
 * screen test seeds people, signs up, sets a fix and starts MainActivity through AppStartTest. It
 * then idles the main looper and polls with waitFor until the camera and markers settle, and only
 * then asserts. The helpers person, fix and loadAttributes are package-visible so other job tests
 * can seed the same way, and every read or write of the server state here locks on that state
 * object. The last two tests call ClusterUtils and DatabaseManager directly, with no screen.
 */
package com.brasario.main.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.brasario.main.AppStartTest;
import com.brasario.main.BrasaRio;
import com.brasario.main.JobTestCase;
import com.brasario.main.MainActivity;
import com.brasario.main.R;
import com.brasario.main.entity.BrasaRioUser;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.ClusterInfo;
import com.brasario.main.model.MyInt;
import com.brasario.main.utils.ClusterUtils;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.view.HaloFeedView;
import com.brasario.main.view.MapViewBrasaRio;
import com.brasario.main.view.PeopleOnMap;
import com.brasario.main.view.PopUp;
import com.brasario.main.view.SelectInterest;
import com.brasario.main.view.SendHaloDialog;
import com.brasario.stubs.server.BackendState;
import com.brasario.stubs.server.StandIns;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * The map tab from the app's start: the user's location, the clusters of people around, the
 * interest filter, the people of a cluster, and what moves the camera; then the grid and cluster
 * rules the map rests on.
 */
public class MapJobsTest extends JobTestCase {

	/**
	 * Two people about 0.001 degrees apart and a fix between them; once the camera reaches zoom 4
	 * they and the user fall into a single cluster marker, whose title is parsed as the cluster id
	 * for PeopleOnMap.
	 */
	@Test
	public void mapTabCentresOnTheUserAndShowsClustersOfPeopleAround() throws Exception {
		person("Bia", 12.345, 101.234);
		int caio = person("Caio", 12.346, 101.235);
		BrasaRioUser ana = signUp("Ana");
		// The fix is only a last known location, so it has to be in place before MainActivity
		// starts and asks for it.
		fix(12.3455, 101.2345);

		FragmentActivity main = (FragmentActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		GoogleMap map = map(main);
		// the zoom animation and the halo's one-second timer run on the main looper's clock
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Polled rather than asserted once, because the server's replies are handled
		// asynchronously; the camera target must then match the fix to within 1e-4 degrees.
		waitFor(() -> map.getMarkers().size() == 1 && map.getCameraPosition().zoom == 4);
		assertEquals(12.3455, map.getCameraPosition().target.latitude, 1e-4);
		assertEquals(101.2345, map.getCameraPosition().target.longitude, 1e-4);
		// The fix is also expected to reach the server, where the user's stored longitude is
		// compared with it.
		waitFor(() -> location(ana) != null);
		assertEquals(101.2345, location(ana)[1], 1e-4);
		Marker cluster = map.getMarkers().get(0);
		// A looser tolerance than the camera's: the marker stands for the clustered people, who
		// all lie within 0.001 degrees of 12.3455.
		assertEquals(12.3455, cluster.getPosition().latitude, 1e-3);

		// the people of the cluster (its id is the marker's title), fetched from the server
		PeopleOnMap people = Robolectric.buildActivity(PeopleOnMap.class, new Intent(app, PeopleOnMap.class)
				.putExtra("clusterid", Integer.parseInt(cluster.getTitle()))).setup().get();
		GridView grid = (GridView) people.findViewById(R.id.gridView);
		// Two rows, the two seeded people, while the dialog below counts three with the user.
		waitFor(() -> grid.getAdapter().getCount() == 2);
		// Fetching the cluster's people also stores them as local contacts, under the full name
		// the server gives them.
		assertEquals("Caio Souza", DatabaseManager.getInstance(app).getContactWithId(caio).getName());

		// a marker under the halo opens no window: compose sends to the people under the halo
		map.performMarkerClick(cluster);
		assertFalse(cluster.isInfoWindowShown());
		((MapViewBrasaRio) main.getSupportFragmentManager().findFragmentByTag(MapViewBrasaRio.class.getName()))
				.onComposeClick();
		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		// the server counts the user in the cluster too
		assertEquals(3, dialog.getUserCount());
	}

	/**
	 * Two people near the fix with different interests; loadAttributes runs before the app starts
	 * so the interest names exist locally when the filter row is built.
	 */
	@Test
	public void anInterestPickedInTheMapFilterKeepsOnlyThePeopleWhoShareIt() throws Exception {
		person("Duda", -33.211, -70.671, "surf");
		person("Edu", -33.212, -70.672, "jazz");
		signUp("Ana");
		loadAttributes();
		fix(-33.21, -70.67);

		FragmentActivity main = (FragmentActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		GoogleMap map = map(main);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Filtered and unfiltered both show one marker, so the waits tell the two states apart
		// only by whether that marker's title equals R.string.sendhalotoknow.
		waitFor(() -> map.getCameraPosition().zoom == 4 && map.getMarkers().size() == 1
				&& !map.getMarkers().get(0).getTitle().equals(app.getString(R.string.sendhalotoknow)));
		MapViewBrasaRio mapView = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());
		LinearLayout filter = (LinearLayout) mapView.getView().findViewById(R.id.interestsll);
		// The filter row is filled asynchronously, so the test waits for a surf entry before
		// clicking anything in it.
		waitFor(() -> interest(filter, "surf") != null);

		// "See all" opens the interest picker; surf is picked there
		mapView.getView().findViewById(R.id.seeall).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		// The picker must be started with callingClass MapViewBrasaRio; the test then builds it by
		// hand from that same intent.
		assertEquals("MapViewBrasaRio", pick.getStringExtra("callingClass"));
		ActivityController<SelectInterest> picker = Robolectric.buildActivity(SelectInterest.class, pick).setup();
		FeedAndInterestsTest.tapInterest(picker.get(), "surf");
		picker.get().onBackPressed();
		picker.pause().stop().destroy();
		waitFor(() -> map.getMarkers().size() == 1
				&& map.getMarkers().get(0).getTitle().equals(app.getString(R.string.sendhalotoknow)));
		// With surf picked only the surf person remains, and the marker sits on that person's
		// latitude to within 1e-6.
		assertEquals(-33.211, map.getMarkers().get(0).getPosition().latitude, 1e-6);

		// a tap on surf in the map's own filter row takes it off again
		interest(filter, "surf").performClick();
		waitFor(() -> map.getMarkers().size() == 1
				&& !map.getMarkers().get(0).getTitle().equals(app.getString(R.string.sendhalotoknow)));
	}

	/**
	 * No people are seeded: only the icons in the map's filter row are checked.
	 */
	@Test
	public void anInterestKeptInTheFilterPickerStillGlowsInTheMapsRowAndADroppedOneNoLonger() throws Exception {
		signUp("Ana");
		loadAttributes();
		fix(-33.21, -70.67);
		FragmentActivity main = (FragmentActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		MapViewBrasaRio mapView = (MapViewBrasaRio) main.getSupportFragmentManager()
				.findFragmentByTag(MapViewBrasaRio.class.getName());
		LinearLayout filter = (LinearLayout) mapView.getView().findViewById(R.id.interestsll);
		waitFor(() -> interest(filter, "surf") != null && interest(filter, "jazz") != null);

		// surf and jazz are picked through "See all"; then jazz alone is taken out there
		for (String[] taps : new String[][] { { "surf", "jazz" }, { "jazz" } }) {
			mapView.getView().findViewById(R.id.seeall).performClick();
			// getNextStartedActivity pops the intent that this round's See all click started, so
			// each round gets a fresh picker.
			ActivityController<SelectInterest> picker = Robolectric.buildActivity(SelectInterest.class,
					shadowOf(main).getNextStartedActivity()).setup();
			for (String name : taps)
				FeedAndInterestsTest.tapInterest(picker.get(), name);
			picker.get().onBackPressed();
			picker.pause().stop().destroy();
		}
		// Surf, turned on in round one and not tapped again, glows; jazz, tapped in both rounds,
		// does not.
		assertTrue(glows(interest(filter, "surf")));
		assertFalse(glows(interest(filter, "jazz")));
	}

	/**
	 * The network provider is disabled before MainActivity starts, so location is off when the app
	 * first looks.
	 */
	@Test
	public void aFixFromTheLocationPopUpAndTheMapDeepLinkMoveTheCamera() throws Exception {
		signUp("Ana");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		// after a log-in, with location off, the app asks to turn it on
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app, MainActivity.class).putExtra("fromsignup", false)).setup();
		MainActivity main = controller.get();
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// The pop-up is started from the application context, so it is read from the application's
		// shadow rather than the activity's.
		Intent popUp = shadowOf(app).getNextStartedActivity();
		assertEquals(PopUp.PopUpType.access_to_location, popUp.getSerializableExtra("PopUpType"));
		PopUp ask = Robolectric.buildActivity(PopUp.class, popUp).setup().get();
		ask.findViewById(R.id.ok).performClick();
		// OK alone changes nothing here: the provider is then turned back on and a new network fix
		// simulated, which is expected both to move the camera and to be saved in
		// LocationPreferences.
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(locations).simulateLocation(location(LocationManager.NETWORK_PROVIDER, 48.8566, 2.3522));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(48.8566, map(main).getCameraPosition().target.latitude, 1e-4);
		assertEquals(48.8566, LocationPreferences.getInstance(app).getUserLocationLatitude(), 1e-4);

		// a link to the feed, then one to the map: the map is made anew and centred on the user
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brasario://halofeedview?id=1")));
		// A plain idle is enough for the tab switch; the map link below needs two seconds of clock
		// for the camera to settle.
		ShadowLooper.idleMainLooper();
		assertEquals(HaloFeedView.class.getName(), ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("brasario://mapview?id=1")));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(48.8566, map(main).getCameraPosition().target.latitude, 1e-4);
		// Zoom exactly 4, the level the other map tests wait for after a start.
		assertEquals(4, map(main).getCameraPosition().zoom, 0);
		// and the app closes from the map
		controller.pause().stop().destroy();
	}

	/**
	 * One person near the fix, so the map has one marker and the halo overlay in view.
	 */
	@Test
	public void aHaloSentFromTheMapIsCentredWhereItIsDrawnOnTheMap() throws Exception {
		person("Bia", 12.345, 101.234);
		BrasaRioUser ana = signUp("Ana");
		fix(12.3455, 101.2345);
		FragmentActivity main = (FragmentActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		GoogleMap map = map(main);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitFor(() -> map.getMarkers().size() == 1 && map.getCameraPosition().zoom == 4);
		// the people under the halo are sent a halo from the compose button
		View mapView = main.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		View halo = main.findViewById(R.id.halo);
		main.findViewById(R.id.composeHalo).performClick();
		SendHaloDialog dialog = (SendHaloDialog) main.getSupportFragmentManager().findFragmentByTag("sendHaloDialog");
		((EditText) dialog.getView().findViewById(R.id.edittext)).setText("Oi gente");
		dialog.getView().findViewById(R.id.send).performClick();

		// the halo's centre in the map view's own pixels, as the map reads them
		int[] onScreen = new int[2], mapOnScreen = new int[2];
		halo.getLocationOnScreen(onScreen);
		mapView.getLocationOnScreen(mapOnScreen);
		// The screen offsets of halo and map are subtracted so the point is in the map view's own
		// pixels, then half the halo's size is added to reach its centre; e.g. a 200 by 200 halo
		// at (100, 300) over a map at (0, 100) gives (100 + 100, 200 + 100) = (200, 300).
		LatLng centre = map.getProjection().fromScreenLocation(new Point(onScreen[0] - mapOnScreen[0]
				+ halo.getWidth() / 2, onScreen[1] - mapOnScreen[1] + halo.getHeight() / 2));
		// The halo is found on the server by sender id once the send has arrived, and its position
		// must match that centre within 1e-3 degrees.
		waitFor(() -> sentHalo(ana) != null);
		assertEquals(centre.latitude, sentHalo(ana).latitude, 1e-3);
		assertEquals(centre.longitude, sentHalo(ana).longitude, 1e-3);
	}

	/**
	 * Two people 12 degrees of longitude either side of the user, far enough apart at zoom 4 that
	 * each gets a marker of its own.
	 */
	@Test
	public void theTappedPersonKeepsTheInfoWindowWhenThePannedMapRebuildsItsMarkers() throws Exception {
		person("Bia", 12.3455, 89.5);
		person("Caio", 12.3455, 113.5);
		signUp("Ana");
		fix(12.3455, 101.2345);
		FragmentActivity main = (FragmentActivity) AppStartTest.start(new Intent(app, MainActivity.class));
		GoogleMap map = map(main);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// Bia, Ana (under the halo) and Caio, one person each
		waitFor(() -> map.getMarkers().size() == 3 && map.getCameraPosition().zoom == 4);
		// Index 0 is expected to be the person at longitude 89.5, as the next assert checks.
		Marker bia = map.getMarkers().get(0);
		assertEquals(89.5, bia.getPosition().longitude, 1e-6);
		map.performMarkerClick(bia);
		assertTrue(bia.isInfoWindowShown());

		// a pan: the markers are made anew and the window opens again on Bia's
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(12.8455, 101.2345)));
		// The window has to move to a new Marker object, so the old one is ruled out by identity
		// and the match is made by position.
		waitFor(() -> map.getInfoWindowMarker() != null && map.getInfoWindowMarker() != bia);
		assertEquals(bia.getPosition(), map.getInfoWindowMarker().getPosition());
	}

	/**
	 * At level 2 each quadrant gets one label: north-east 00, north-west 01, south-west 10,
	 * south-east 11.
	 */
	@Test
	public void gridLabelsNameNestedCellsAndTheirBoundsEncloseTheVisibleRegion() {
		ClusterUtils grids = ClusterUtils.getInstance();
		assertEquals(Arrays.asList("00", "01", "10", "11"), Arrays.asList(grids.getGridLabel(10, 20, 2),
				grids.getGridLabel(10, -20, 2), grids.getGridLabel(-10, -20, 2), grids.getGridLabel(-10, 20, 2)));
		// level 6: five halvings, so a cell is 180/32 by 360/32 degrees, and it holds its point
		String rio = grids.getGridLabel(-22.9, -43.2, 6);
		// Two characters per halving: level 6 halves five times, giving 10 characters and a cell
		// of 180/32 = 5.625 by 360/32 = 11.25 degrees.
		assertEquals(10, rio.length());
		// A finer level only appends characters, so the level-7 label of a point starts with its
		// level-6 label.
		assertTrue(grids.getGridLabel(-22.9, -43.2, 7).startsWith(rio));
		// Corner 0 is the north-west and corner 2 the south-east, each given as latitude then
		// longitude.
		double[] topLeft = grids.getLatLogForLabel(rio, 0), bottomRight = grids.getLatLogForLabel(rio, 2);
		assertEquals(180.0 / 32, topLeft[0] - bottomRight[0], 1e-9);
		assertEquals(360.0 / 32, bottomRight[1] - topLeft[1], 1e-9);
		// The point lies inside its cell: the south and west edges are inclusive, the north and
		// east edges exclusive.
		assertTrue(bottomRight[0] <= -22.9 && -22.9 < topLeft[0] && topLeft[1] <= -43.2 && -43.2 < bottomRight[1]);

		// the cells under the region's corners (north-west, north-east, south-west, south-east),
		// and the bounds asked of the server: those cells' outer edges
		double[] northSouth = { -20.0, -27.0 }, westEast = { -47.0, -40.0 };
		// Each corner falls in a cell of its own: -47 and -40 lie either side of the -45 edge
		// (-180 + 12 × 11.25), and -20 and -27 either side of -22.5 (90 - 20 × 5.625).
		ArrayList<String> corners = grids.getContainingGrids(northSouth, westEast, 6);
		assertEquals(Arrays.asList(grids.getGridLabel(-20, -47, 6), grids.getGridLabel(-20, -40, 6),
				grids.getGridLabel(-27, -47, 6), grids.getGridLabel(-27, -40, 6)), corners);
		// Bounds come back as north, west, south and east. Here they are -16.875, -56.25, -28.125
		// and -33.75, each outside the region's edge by less than one cell.
		ArrayList<Double> bounds = grids.getBoundaries(corners);
		assertEquals(grids.getLatLogForLabel(corners.get(0), 0)[0], bounds.get(0), 0);
		assertTrue(bounds.get(0) > -20.0 && bounds.get(0) - 180.0 / 32 <= -20.0);
		assertTrue(bounds.get(1) <= -47.0 && bounds.get(1) + 360.0 / 32 > -47.0);
		assertTrue(bounds.get(2) <= -27.0 && bounds.get(2) + 180.0 / 32 > -27.0);
		assertTrue(bounds.get(3) > -40.0 && bounds.get(3) - 360.0 / 32 <= -40.0);
	}

	/**
	 * The current user is set to id 7 directly on BrasaRio, without sign-up, so the stored
	 * clusters can be checked for dropping that id.
	 */
	@Test
	public void clustersAreKeptPerZoomAndFilterWithoutTheUserAndCellsCountOnlyWhenAllAreFetched() throws Exception {
		BrasaRioUser me = new BrasaRioUser();
		me.setUserId(7);
		BrasaRio.getInstance().setCurrentUser(me);
		// Three clusters inside the region: four users including the user, one user, and none;
		// only the first two are expected back.
		JSONArray middle = new JSONArray("[{latitude: 1.5, longitude: 179.5, userids: [7, 11, 12, 13], nodeNumber: 42,"
				+ " userlistsize: 4}, {latitude: 1.6, longitude: -179.5, userids: [14], nodeNumber: 43, userlistsize: 1},"
				+ " {latitude: 1.7, longitude: 178.0, userids: [], nodeNumber: 44, userlistsize: 0}]");
		DatabaseManager db = DatabaseManager.getInstance(app);
		// Stored at zoom 5 under the surf filter; the lookup below polls until both clusters can
		// be read back.
		ClusterUtils.getInstance().addClustersToDatabase(middle, 5, "surf", app);
		// the visible region crosses the antimeridian: west edge 170, east edge -170
		waitFor(() -> db.getClutersFromDb(10, -10, 170, -170, 5.8, "surf") != null
				&& db.getClutersFromDb(10, -10, 170, -170, 5.8, "surf").size() == 2);
		List<ClusterInfo> found = db.getClutersFromDb(10, -10, 170, -170, 5.8, "surf");
		// The order of the two results is not relied on, so the four-user cluster is picked by
		// nUsers.
		ClusterInfo four = found.get(0).nUsers == 4 ? found.get(0) : found.get(1);
		// E.g. ids 7, 11, 12, 13 keep 7, 11, 12 as the first three, then 7 is dropped as the
		// user's own, leaving 11, 12.
		List<Integer> ids = new ArrayList<Integer>();
		for (MyInt id : four.userids)
			ids.add(id.userid);
		// at most the first three ids are kept, less the user's own
		assertEquals(Arrays.asList(11, 12), ids);
		// A miss gives null, not an empty list: for another filter, for zoom 6 (5.8 still finds
		// zoom 5), and for west -170 and east 170, a region that leaves out all three longitudes.
		assertNull(db.getClutersFromDb(10, -10, 170, -170, 5.8, ""));
		assertNull(db.getClutersFromDb(10, -10, 170, -170, 6, "surf"));
		assertNull(db.getClutersFromDb(10, -10, -170, 170, 5.8, "surf"));

		// gridClusterStatus is true only once both cells are marked fetched under the same filter;
		// the empty filter has no marks at all.
		ArrayList<String> cells = new ArrayList<String>(Arrays.asList("0001", "0100"));
		db.updateGridInfoStatus("0001", true, "surf");
		assertFalse(ClusterUtils.getInstance().gridClusterStatus(cells, "surf", app));
		db.updateGridInfoStatus("0100", true, "surf");
		assertTrue(ClusterUtils.getInstance().gridClusterStatus(cells, "surf", app));
		assertFalse(ClusterUtils.getInstance().gridClusterStatus(cells, "", app));
	}

	/** The attribute catalogue, fetched as SignUpActivity does after sign-up. */
	static void loadAttributes() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BrasaRio.getInstance().getAttributes(context.getString(R.string.allattributes), false, 'f', context, 0);
		// Polls until surf is stored locally, so callers can use interest names right after it
		// returns.
		waitFor(() -> DatabaseManager.getInstance(context).getAttributeFromAttribute("surf") != null);
	}

	/**
	 * The child of the filter row whose tag's attribute equals name, or null if none matches; each
	 * child's tag is cast to Attributes.
	 */
	private static View interest(LinearLayout filter, String name) {
		for (int i = 0; i < filter.getChildCount(); i++)
			if (((Attributes) filter.getChildAt(i).getTag()).attribute.equals(name))
				return filter.getChildAt(i);
		return null;
	}

	/**
	 * An interest glows when its iconback ImageView holds a BitmapDrawable.
	 */
	private static boolean glows(View interest) {
		return ((ImageView) interest.findViewById(R.id.iconback)).getDrawable() instanceof BitmapDrawable;
	}

	/**
	 * Looked up anew on each call, so a test gets the current map even after the map tab has been
	 * rebuilt.
	 */
	static GoogleMap map(FragmentActivity main) {
		return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/**
	 * The first halo on the server whose sender is the given user, or null while none has arrived;
	 * read under the state's lock.
	 */
	private static BackendState.Halo sentHalo(BrasaRioUser sender) {
		synchronized (StandIns.rest().state) {
			for (BackendState.Halo h : StandIns.rest().state.halos.values())
				if (h.senderId == sender.getUserId())
					return h;
			return null;
		}
	}

	/**
	 * The user's location on the server, or null until a latitude has been stored; the user must
	 * exist there.
	 */
	private double[] location(BrasaRioUser user) {
		synchronized (StandIns.rest().state) {
			BackendState.User u = StandIns.rest().state.users.get(user.getUserId());
			return u.latitude == null ? null : new double[] { u.latitude, u.longitude };
		}
	}

	/** Someone who uses the app on another phone, at lat, lng: made on the stand-in. */
	static int person(String name, double lat, double lng, String... interests) {
		// Created and filled under the state's lock; each interest must already exist by name in
		// the state, and the new id is returned so a test can look the contact up.
		BackendState state = StandIns.rest().state;
		synchronized (state) {
			BackendState.User u = state.newUser();
			u.firstname = name;
			u.lastname = "Souza";
			u.latitude = lat;
			u.longitude = lng;
			for (String interest : interests)
				u.attributes.put(state.attributeByName(interest).id, true);
			return u.id;
		}
	}

	/** The phone's last known fix, which the location library hands to LocationReceiver. */
	static void fix(double lat, double lng) {
		// Set as the network provider's last known location, not delivered as an update.
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, lat, lng));
	}

	/**
	 * A fix from the given provider at lat, lng, stamped with the current time.
	 */
	private static Location location(String provider, double lat, double lng) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}
}
