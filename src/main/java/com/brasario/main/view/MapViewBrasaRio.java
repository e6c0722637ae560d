package com.brasario.main.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.brasario.main.BrasaRio;
import com.brasario.main.R;
import com.brasario.main.entity.Contact;
import com.brasario.main.event.AttributesList;
import com.brasario.main.event.ClusterInfoUpdated;
import com.brasario.main.event.ClustersReceived;
import com.brasario.main.event.HaloAttributeRemovedEvent;
import com.brasario.main.event.MoveMapToCurrentLocation;
import com.brasario.main.event.NewHalo;
import com.brasario.main.event.SelectedAttributes;
import com.brasario.main.event.WalkThroughResult;
import com.brasario.main.model.Attributes;
import com.brasario.main.model.ClusterInfo;
import com.brasario.main.model.ContactTable;
import com.brasario.main.model.MyInt;
import com.brasario.main.utils.BaseContainerFragment;
import com.brasario.main.utils.ClusterUtils;
import com.brasario.main.utils.CustomLanguageText;
import com.brasario.main.utils.DatabaseManager;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.BrasaRioException;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.LruMemCache;
import com.brasario.main.utils.ProfilePreferences;
import com.j256.ormlite.dao.CloseableIterator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives marker clicks, map clicks, the map-loaded callback and the attribute cursor from loader
 * 1, and is registered with EventBus so its onEventMainThread methods get posted events on the
 * main thread.
 */
public class MapViewBrasaRio extends BaseContainerFragment implements GoogleMap.OnMarkerClickListener,
		GoogleMap.OnMapClickListener, LoaderManager.LoaderCallbacks<Cursor>, GoogleMap.OnMapLoadedCallback {

	private final static String TAG = "GH: " + MapViewBrasaRio.class.getSimpleName();

	AttributeAdapter attributeAdapter;

	/**
	 * Cached info window view. onMarkerClick clears it so the adapter inflates a fresh one for the
	 * newly selected marker, while re-showing the same marker after a thumbnail loads reuses it.
	 */
	View infoWindowView;
	private Context context;
	/**
	 * The halo layout's own params object; setHaloPosition changes its margins to move the halo.
	 */
	private RelativeLayout.LayoutParams haloLayoutParams;
	LayoutInflater mInflater;

	private ImageView btnDropHalo, btnComposeHalo;

	/**
	 * Added to the camera zoom before clusters are queried: at camera zoom 10.3 the database query
	 * uses 11.3 and the grid lookup truncates it to 11.
	 */
	double levelToAdjust = 1;

	/**
	 * Set in onMapLoaded and null before that, which is why the touch handlers check it before
	 * toggling scroll gestures.
	 */
	UiSettings mapUISettings;

	/**
	 * Runs once the map has loaded: zooms to initialMaplevel over two seconds, installs the info
	 * window adapter, turns off compass, my-location button and rotation, registers the click
	 * listeners, then mapSettings centres the camera and installs the camera listener that drives
	 * cluster loading.
	 */
	@Override
	public void onMapLoaded() {
		if (mMap != null) {
			mMap.animateCamera(CameraUpdateFactory.zoomTo(initialMaplevel), 2000, null);
			mapUISettings = mMap.getUiSettings();

			// The info window adapter must be installed before any marker click can ask for a
			// window.
			showPopUpOnMarkerClickList();
			mMap.getUiSettings().setZoomControlsEnabled(true);
			mMap.getUiSettings().setCompassEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(false);
			mMap.getUiSettings().setRotateGesturesEnabled(false);
			mMap.setOnMapClickListener(this);
			mMap.setOnMarkerClickListener(this);
			// The 100 pixels of bottom padding move the map's own controls and the camera's centre
			// point up by that amount.
			mMap.setPadding(0, 0, 0, 100);
			mapSettings();

		}
		// Clearing the callback keeps a later load of the same map from reconfiguring it a second
		// time.
		mMap.setOnMapLoadedCallback(null);

	}

	ClusterUserList adapter;

	/**
	 * Closes the window of the previous selection and records the new one. While the halo is
	 * dropped, a marker lying inside it gets no window, so only markers outside the halo open
	 * their popup; a marker outside still becomes the selection.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		// Forces getInfoWindow to build a new view for this marker instead of returning the
		// previous marker's window.
		infoWindowView = null;
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "cluster_click", 0L);
		if (selectedMarker != null) {
			selectedMarker.hideInfoWindow();

		}
		selectedMarker = marker;
		if (!haloDropped || !markerInsideHalo(marker)) {
			marker.showInfoWindow();
		}

		return true;// true implies take no other action.
	}

	/**
	 * Tests whether a marker lies under the halo using haloCenterX and haloCenterY as left by the
	 * last hit test. The marker point is raised 10 pixels, the cheap box test runs first, and the
	 * circle test is strict, so a point exactly on the rim is outside. With haloOffset 120 the
	 * radius is 110; a point 100 right and 50 below the centre gives 10000 + 2500 = 12500, above
	 * 12100, so it is outside.
	 */
	public boolean markerInsideHalo(Marker marker) {
		Point tPoint = mMap.getProjection().toScreenLocation(marker.getPosition());
		tPoint.y -= 10;
		// Integer arithmetic: a haloOffset of 120 gives 1320 / 12 = 110 pixels, so the counted
		// area is slightly smaller than the drawn halo.
		final int rH = haloOffset * 11 / 12;

		return (haloCenterX - rH <= tPoint.x && tPoint.x <= haloCenterX + rH)
				&& (haloCenterY - rH <= tPoint.y && tPoint.y <= haloCenterY + rH)
				&& (haloCenterX - tPoint.x) * (haloCenterX - tPoint.x)
						+ (haloCenterY - tPoint.y) * (haloCenterY - tPoint.y) < rH * rH;
	}

	ListView list;
	ImageView hideHalo, showHalo;
	ImageView listDown;
	ImageView closeAttributes, checkAttributes;
	
	/**
	 * Milliseconds between two runs of hitTester while it keeps reposting itself.
	 */
	public static final int hitTestDelay = 200;

	/**
	 * The marker whose info window is open. updateMapForClusters rebinds it to the rebuilt marker,
	 * and onMapClick clears it.
	 */
	Marker selectedMarker;
	/**
	 * Root that receives map touches for dragging the halo; its screen position is the origin for
	 * converting halo pixels to map coordinates.
	 */
	MapRelativeLayout mMapViewContainer;

	/**
	 * INVISIBLE rather than GONE keeps the halo layout's size and position, which hitTestSimple
	 * reads to compute the centre.
	 */
	public void hideHalo() {
		showHalo.setVisibility(View.VISIBLE);
		haloLayout.setVisibility(View.INVISIBLE);
	}

	private TextView seeAll, seeAllFilters;
	LinearLayout interestsll;

	public void showHalo() {
		showHalo.setVisibility(View.INVISIBLE);
		haloLayout.setVisibility(View.VISIBLE);

	}

	Typeface lato;
	Typeface abeezee;
	private ImageView openClose;

	/**
	 * Toggles the bottom filter panel on attributesVisible, which starts as true.
	 */
	public void attributeListVisibility() {

		if (attributesVisible)
			hideAttributes();
		else
			showAttributes();
	}

	/**
	 * Removes the glow from every selected filter, empties the selection and reloads clusters
	 * without a filter. removeFromSelected looks each view up by tag with a new Attributes
	 * carrying only the name. getClusters runs even when nothing was selected.
	 */
	public void clearAllFilters() {
		if (selectedAttributes.size() > 0) {
			for (String attribute : selectedAttributes) {

				Attributes attributeTable = new Attributes();
				attributeTable.attribute = attribute;
				removeFromSelected(attributeTable);

			}
			// The list is emptied only after the loop, since removing entries while iterating it
			// with for-each would throw ConcurrentModificationException.
			selectedAttributes.clear();
		}
		getClusters();

	}

	/**
	 * GHUtils decides which walkthrough step to show; a null result leaves the screen as it is. A
	 * fragment is placed into R.id.mapviewgrabhalo and the halo is hidden behind it until the
	 * compose step shows it again.
	 */
	public void showWalkThrough(WalkThrough.WalkThroughType type) {

		Fragment fragment = GHUtils.getInstance().showWalkThrough(type, context);

		if (fragment != null) {
			replaceFragment(fragment, true, R.id.mapviewgrabhalo);
			haloLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Builds userAttributes as a quoted SQL list from the profile interests and starts or restarts
	 * loader 1. Only letters, digits, '_', spaces and '#' are kept and each part is trimmed, so
	 * "#music, #art" becomes "'music','art'" and no quote character can remain inside a part.
	 */
	public void populateAttributesGrid() {
		String interests = ProfilePreferences.getInstance(context).GetUserProfile().getInterests();
		if (interests != null) {
			interests = interests.replaceAll("[^\\p{L}\\p{M}\\p{N}_# ]", "");
			String[] parts = interests.split("#");

			StringBuilder userAttributesStringBuilder = new StringBuilder();
			for (int i = 0; i < parts.length; i++) {
				if (parts[i] != null && parts[i].trim().length() > 0) {
					userAttributesStringBuilder.append("'").append(parts[i].trim()).append("',");

				}
			}
			userAttributes = userAttributesStringBuilder.toString();
		}
		// Drops the trailing comma the loop leaves after the last quoted name.
		if (userAttributes.length() > 0) {
			userAttributes = userAttributes.substring(0, userAttributes.length() - 1);
		}
		// initLoader on an existing loader reuses it without calling onCreateLoader again, so
		// restartLoader is needed for a changed userAttributes to reach the query.
		if (mLoadermanager.getLoader(1) == null) {
			mLoadermanager.initLoader(1, null, this);
		} else {
			mLoadermanager.restartLoader(1, null, this);

		}

	}

	/**
	 * Slides the grid from one measured height above its place down into it over 400 ms; before
	 * the grid has been measured the height is 0 and there is no visible motion.
	 */
	public void slideInFromTopAnimation() {

		int height = attributesGridLl.getMeasuredHeight();

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, height * (-1), 0);
		translateAnimation.setDuration(400);
		attributesGridLl.startAnimation(translateAnimation);

	}

	RelativeLayout attributesGridLl;

	/**
	 * Loads attributes only when the grid is still empty, marks it visible, animates it in and
	 * removes the walkthrough arrow pointing at the filter.
	 */
	public void showAttributesFilter() {
		if (attributesInGrid == null || attributesInGrid.size() == 0) {
			populateAttributesGrid();
		}
		gridVisible = true;
		attributesGridLl.setVisibility(View.VISIBLE);
		slideInFromTopAnimation();
		hideFilterByInterestArrow();

	}

	/**
	 * Slides the filter panel down so only its title bar stays on screen. The open/close button is
	 * disabled for the 400 ms animation so a second tap cannot start another one, and the interest
	 * strip is hidden when the slide ends.
	 */
	public void hideAttributes() {

		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "hide_attributes_mapview", 0L);
		openClose.setClickable(false);
		openClose.setImageResource(R.drawable.filter_button_selector_up);
		attributesVisible = false;

		int height = attributesContainer.getMeasuredHeight();

		int titleBarHeight = attributesContainer.findViewById(R.id.titlebar).getMeasuredHeight();

		// The panel moves down by its height minus the title bar: with a 300 pixel panel and a 60
		// pixel title bar it moves 240 pixels.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, height * 1 - titleBarHeight);
		translateAnimation.setDuration(400);
		attributesContainer.startAnimation(translateAnimation);
		translateAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				openClose.setClickable(true);
				interestsll.setVisibility(View.GONE);

			}
		});
	}

	public void showAttributes() {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "show_attributes_mapview", 0L);
		attributesVisible = true;
		openClose.setImageResource(R.drawable.filter_button_selector_down);
		openClose.setClickable(false);
		int height = attributesContainer.getMeasuredHeight();

		int titleBarHeight = attributesContainer.findViewById(R.id.titlebar).getMeasuredHeight();

		// The reverse of hideAttributes: titleBarHeight minus height is negative, so with 60 and
		// 300 the panel moves up 240 pixels.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, titleBarHeight - height);
		translateAnimation.setDuration(400);
		attributesContainer.startAnimation(translateAnimation);
		// The strip is made visible before the slide so its content appears while the panel moves.
		interestsll.setVisibility(View.VISIBLE);
		translateAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				openClose.setClickable(true);

			}
		});
	}

	/**
	 * Turns on the my-location layer, centres on the stored location and installs the camera
	 * listener. Every camera change recomputes zoomLevel, reloads clusters for the new region,
	 * reopens the selected window and recounts the halo.
	 */
	public void mapSettings() {
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
			moveMapToMyCurrentLocation();

			mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition cameraPosition) {

					Log.i(TAG, "onCameraChange");

					// Keeps only the integer part of the zoom, so 10.7 is stored as 10.
					if (zoomLevel != (int) cameraPosition.zoom) {
						zoomLevel = (int) cameraPosition.zoom;

					}
					getClusters();

					if (selectedMarker != null) {
						// getClusters can rebuild all markers at once from the database and rebind
						// selectedMarker, so its window is opened again here.
						selectedMarker.showInfoWindow();
					}

					hitTestSimple();

				}
			});

		}
	}

	EditText searchbar;
	/**
	 * True from a touch on the halo image until the finger is lifted in mapTouch; while true,
	 * moves on the map container drag the halo.
	 */
	private boolean haloDrag;
	/**
	 * Touch point inside the halo image at its last touch event. It is subtracted from the finger
	 * position so the halo keeps the same grip point: touching at (40, 30) and moving to (500,
	 * 400) puts the halo's top-left margin at (460, 370).
	 */
	private int dragOffsetX;
	private int dragOffsetY;
	/**
	 * Icon for single-user markers. After onCreateView it holds the scaled bitmap kept in
	 * GHUtils.cache under "user" plus monkeyBitmapScale.
	 */
	private Bitmap monkeyIcon;
	private RelativeLayout loadingLayout, countLayout;
	RelativeLayout haloLayout;
	private ImageView halo;
	private TextView count;
	private LoaderManager mLoadermanager;
	int allowedNumber;
	/**
	 * One dialog instance reused for every send; each show method checks isAdded so it is never
	 * added twice.
	 */
	private SendHaloDialog sendHaloDialog;

	private GoogleMap mMap;

	/**
	 * haloSettings stores the halo's top-left margin here for a moment; hitTestSimple then
	 * overwrites both with the halo centre in container pixels, which markerInsideHalo reads.
	 */
	private int haloCenterX;
	private int haloCenterY;
	/**
	 * Integer zoom from the last camera change.
	 */
	private int zoomLevel;

	/**
	 * Opens SelectInterest with the current selection; the "callingClass" extra comes back in the
	 * SelectedAttributes event so only answers meant for this screen are applied.
	 */
	public void showAttributeInput() {
		Intent intent = new Intent(context, SelectInterest.class);
		intent.putExtra("callingClass", "MapViewBrasaRio");
		intent.putExtra("selectedAttributes", selectedAttributes);
		startActivity(intent);

	}

	/**
	 * Walkthrough step that runs at most once per fragment and only while the select hand is
	 * visible and the walkthrough is not skipped: the hand slides toward the check button's
	 * position and then starts its horizontal nudge there.
	 */
	public void moveSelectFilterInterest() {
		final ImageView hand = (ImageView) parent.findViewById(R.id.select_hand);

		if (!GHUtils.getInstance().skipWalkThrough(context)) {

			if (!moved) {
				if (hand.getVisibility() == View.VISIBLE) {
					moved = true;

					int[] location = getLocationOfTheView(checkAttributes);

					TranslateAnimation translateAnimation = new TranslateAnimation(hand.getX(), location[0]
							- hand.getX(), hand.getY(), location[1] - hand.getY());
					translateAnimation.setDuration(500);
					hand.startAnimation(translateAnimation);

					translateAnimation.setAnimationListener(new TranslateAnimation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							// at the end of animation, move hand to the check
							// button
							int[] location = getLocationOfTheView(checkAttributes);
							// The animation only moves what is drawn; setting the margins at the
							// end moves the view itself so the hand stays at the check button
							// afterwards.
							RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hand.getLayoutParams();
							params.topMargin = location[1];
							params.leftMargin = location[0];
							hand.setLayoutParams(params);
							handMotionHorizontal(hand);
						}
					});

					hand.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							EasyTracker.getTracker().sendEvent("ui_action", "button_press",
									"click_short_list_moving_arrow_2", 0L);
						}
					});
				}
			}
		}
	}

	/**
	 * Does nothing once the walkthrough is skipped.
	 */
	public void hideSelectFilterInterest() {

		if (!GHUtils.getInstance().skipWalkThrough(context)) {
			ImageView hand = (ImageView) parent.findViewById(R.id.select_hand);
			hand.setVisibility(View.GONE);
			hand.setAnimation(null);

		}

	}

	/**
	 * Slides the filter grid up by its height, marks it hidden and removes the walkthrough hand
	 * that points at it.
	 */
	public void closeGridView() {
		gridVisible = false;
		int height = attributesGridLl.getMeasuredHeight();

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, height * (-1));
		translateAnimation.setDuration(400);
		attributesGridLl.startAnimation(translateAnimation);
		attributesGridLl.setVisibility(View.INVISIBLE);

		hideSelectFilterInterest();

	}

	@Override
	public void onResume() {
		super.onResume();

		// The halo layout is made visible on every resume, undoing INVISIBLE set by hideHalo or
		// showWalkThrough.
		haloLayout.setVisibility(View.VISIBLE);
		GHUtils.getInstance().toDoOnResume(context);
	}

	/**
	 * Obtains the map from the {@link SupportMapFragment} if it has not been
	 * obtained yet and registers for the map loaded callback.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {

			// Try to obtain the map from the SupportMapFragment.
			try {
				// A null map fragment or map makes this throw; the exception is printed and mMap
				// stays null, so the map calls guarded by mMap != null do nothing.
				mMap = ((SupportMapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
				mMap.setOnMapLoadedCallback(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// scale of the monkey icon in tenths, also part of its cache key
	private int monkeyBitmapScale = 5;
	/**
	 * Runs left in a short hit test; startShortHitTest resets it to 10.
	 */
	private int hitCount = 10;
	/**
	 * True for a short hit test that counts down hitCount, false while the halo is dragged, when
	 * the loop runs until mStopHandler is set.
	 */
	private boolean stopInHitCount = false;

	// periodically counts the users inside the halo
	private Handler mHandler = new Handler();
	/**
	 * Set on drag end, at the end of a short test and in onDestroy; the run that sees it true does
	 * not post itself again.
	 */
	private boolean mStopHandler = false;
	private long lastMoveTime = -1L;
	/**
	 * Recounts the halo and reposts itself every hitTestDelay until stopped. In a short test
	 * starting from hitCount 10, run ten still reposts before hitCount reaches 0 and sets
	 * mStopHandler, so an eleventh run happens and the test spans about two seconds.
	 */
	private Runnable hitTester = new Runnable() {
		@Override
		public void run() {
			hitTestSimple();
			if (!mStopHandler) {
				mHandler.postDelayed(hitTester, hitTestDelay);
				Log.v(TAG, "Hit test running...");
			}
			if (stopInHitCount) {

				hitCount = hitCount - 1;

				if (hitCount == 0)
					mStopHandler = true;
			}

		}

	};

	/**
	 * Last arrays received under "top", "middle" and "bottom"; only the middle one is written to
	 * the database.
	 */
	private JSONArray topCluster = null;
	private JSONArray middleCluster = null;
	private JSONArray bottomCluster = null;
	private int minimumTouchDelay = 300;

	/**
	 * Sends the screen view to Google Analytics and starts the Flurry event "HaloMapView" that
	 * onStop ends as a timed event.
	 */
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getTracker().sendView("/HaloMapView");
		GHUtils.getInstance().logFlurryEvent("HaloMapView", null, null, true);

	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.endTimedEvent("HaloMapView");
		GHUtils.getInstance().toDoOnStop(context);
	}

	/**
	 * Draws a cluster bubble: a filled circle whose diameter is twice getRadius, with the count
	 * centred in it. For "12" measuring 14 pixels wide with a 16 pixel text size, the radius is
	 * 16, the bitmap 33 by 33, and the text starts at x 9 with its baseline at y 24.
	 */
	public BitmapDescriptor getTextMarker(String txtNo) {

		int w = (int) numberPaint.measureText(txtNo);
		int h = (int) numberPaint.getTextSize();

		float diam = getRadius(txtNo) * 2;

		Bitmap b = Bitmap.createBitmap((int) diam + 1, (int) diam + 1, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);

		c.drawCircle(diam / 2, diam / 2, diam / 2, circlePaint);
		// The left-aligned paint makes x the text's left edge, so half the spare width centres it;
		// the baseline at (h + diam) / 2 puts a text of height h about in the middle.
		float locx = (diam - w) / 2;
		float locy = (h + diam) / 2;

		c.drawText("" + txtNo, locx, locy, numberPaint);

		// The descriptor gets its own copy: the map may read it only when the marker is added.
		BitmapDescriptor marker = BitmapDescriptorFactory.fromBitmap(b.copy(b.getConfig(), false));
		b.recycle();
		return marker;
	}

	/**
	 * The larger of text width and text size, truncated to whole pixels. It sizes the bubble and
	 * also lets hitTestSimple move from the marker's bottom anchor point up to the bubble's
	 * centre.
	 */
	public float getRadius(String numberString) {
		int w = (int) numberPaint.measureText(numberString);
		int h = (int) numberPaint.getTextSize();

		return (h > w) ? h : w;

	}

	public void showDropHaloButton() {
		btnDropHalo.setVisibility(View.VISIBLE);

	}

	public void hideDropHaloButton() {
		btnDropHalo.setVisibility(View.GONE);
	}

	/**
	 * A stored latitude or longitude of -200, outside the valid range, means no location was
	 * saved. Then the last known fix of the best provider is used, or 0, 0 if there is none; the
	 * camera jumps there and zooms to initialMaplevel over one second.
	 */
	private void moveMapToMyCurrentLocation() {
		double lat = LocationPreferences.getInstance(context).getUserLocationLatitude();
		double lng = LocationPreferences.getInstance(context).getUserLocationLongitude();
		// handle the case of lat and lng not set
		if ((lat == -200) || (lng == -200)) {
			// lat and long not found
			lat = 0;
			lng = 0;
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
			// Passing false lets getBestProvider pick among disabled providers too, whose last
			// known fix may still exist.
			String provider = locationManager.getBestProvider(criteria, false);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				lat = location.getLatitude();
				lng = location.getLongitude();
			}
		}

		LatLng currentlocation = new LatLng(lat, lng);
		mMap.moveCamera(CameraUpdateFactory.newLatLng(currentlocation));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(initialMaplevel), 1000, null);
	}

	/**
	 * Restarts the hit loop in counting mode; a chain already running keeps going and also counts
	 * hitCount down.
	 */
	private void startShortHitTest() {
		mStopHandler = false;
		stopInHitCount = true;
		hitCount = 10;
		mHandler.post(hitTester);
	}

	/**
	 * Rounds half up: 7 dp at density 1.5 gives 10.5 + 0.5 = 11 pixels.
	 */
	private int dpTopx(int dp) {
		Resources r = getResources();
		DisplayMetrics metrics = r.getDisplayMetrics();

		int px = (int) (dp * metrics.density + 0.5);
		return px;
	}

	/**
	 * Installs an info window adapter that fills marker_popup with up to three user thumbnails of
	 * the clicked cluster, found through the index in the marker's snippet. getInfoWindow returns
	 * the whole window, so getInfoContents is not consulted.
	 */
	public void showPopUpOnMarkerClickList() {
		GoogleMap.InfoWindowAdapter mInfoWindowAdapter;

		mInfoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
			@Override
			public View getInfoWindow(Marker marker) {
				// Google Maps renders the window as an image, so returning the cached view on a
				// re-show draws thumbnails set into it since the last render.
				if (infoWindowView != null) {
					return infoWindowView;

				}
				View v = getActivity().getLayoutInflater().inflate(R.layout.marker_popup, null);

				ImageView icon1 = (ImageView) v.findViewById(R.id.icon1);
				ImageView icon2 = (ImageView) v.findViewById(R.id.icon2);
				ImageView icon3 = (ImageView) v.findViewById(R.id.icon3);

				// Every marker made in updateMapForClusters carries its visibleClusters index as
				// snippet.
				int id = Integer.parseInt(marker.getSnippet());

				// we do not want this to crash
				try {
					ClusterInfo cluserinfo = visibleClusters.get(id);

					// For clusters of four users or fewer the first content block is hidden.
					if (cluserinfo.nUsers <= 4) {
						v.findViewById(R.id.content1).setVisibility(View.GONE);
					}

					ImageView[] array = { icon1, icon2, icon3 };
					populateViewForUsers(array, cluserinfo, marker);
				} catch (IndexOutOfBoundsException iobe) {
					Log.v(TAG, "Some problem with the index");
				}
				infoWindowView = v;
				return infoWindowView;
			}


			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		};
		mMap.setInfoWindowAdapter(mInfoWindowAdapter);
		// A tap on an open window starts composing for that cluster.
		mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "PopupPress", 0L);
				showComposeOnMarkerClick(marker);
			}
		});

	}

	/**
	 * Opens the dialog for the cluster's own coordinates and user count rather than the halo's.
	 * Any exception, such as an index missing from visibleClusters, leaves the tap without effect.
	 */
	public void showComposeOnMarkerClick(Marker marker) {

		int id = Integer.parseInt(marker.getSnippet());
		try {
			ClusterInfo cluserinfo = visibleClusters.get(id);
			showSendHaloDialog(false, cluserinfo.latitude, cluserinfo.logitude, cluserinfo.nUsers);
		} catch (Exception e) {

		}

	}

	/**
	 * Both branches build a new adapter over the current contactList; the list then slides up and
	 * a tapped row sends a halo to that contact.
	 */
	public void showListOfPeople() {
		if (adapter == null) {
			adapter = new ClusterUserList(context, contactList);
			list.setAdapter(adapter);
		} else {
			adapter = new ClusterUserList(context, contactList);
			list.setAdapter(adapter);
		}
		Animation slide = AnimationUtils.loadAnimation(context, R.anim.bottom_up);

		userlistrl.setAnimation(slide);
		userlistrl.setVisibility(View.VISIBLE);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
				ContactTable contact = contactList.get(i);
				sendHaloToUser(contact);
			}
		});

	}

	/**
	 * Sending to oneself only shows a toast; any other contact opens the dialog for that user.
	 */
	public void sendHaloToUser(ContactTable contact) {
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ListRecipientSelect", 0L);
		if (contact.userId == BrasaRio.getInstance().getCurrentUser().getUserId()) {
			Toast.makeText(context, R.string.sendHalotoothers, Toast.LENGTH_SHORT).show();
		} else {
			showHaloDialogForUser(contact);
		}
	}

	/**
	 * Icon array of the last populated popup; the asynchronous contact callback reads it through
	 * this field.
	 */
	ImageView[] icons;
	LinearLayout userlistrl;
	/**
	 * Contacts of the last populated cluster; the list's item clicks index into it.
	 */
	List<ContactTable> contactList;

	/**
	 * Collects the cluster's distinct user ids, fills the popup icons from locally stored
	 * contacts, hides icons beyond the user count, and if contacts are missing locally fetches
	 * them from BrasaRio, stores them and reloads both the list and the icons.
	 */
	public void populateViewForUsers(ImageView[] icons, ClusterInfo cluster, final Marker marker) {
		this.icons = icons;
		final ArrayList<Integer> userids = new ArrayList<Integer>();
		final StringBuilder sb = new StringBuilder();
		@SuppressWarnings("unchecked")
		CloseableIterator<MyInt> clusterUserids = (CloseableIterator<MyInt>) cluster.userids.iterator();
		try {
			while (clusterUserids.hasNext()) {
				MyInt value = clusterUserids.next();
				// Duplicate ids are skipped: ids 5, 7, 5 give userids [5, 7] and sb "5,7,".
				if (!userids.contains((value.userid))) {
					userids.add(value.userid);
					sb.append(value.userid + ",");
				}
			}
		} finally {
			try {
				clusterUserids.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		contactList = DatabaseManager.getInstance(context).getContacts(userids);

		int j = 0;
		for (ContactTable contact : this.contactList) {
			String uri = BrasaRio.getInstance().getImageUriForThumbnail(contact.imageHash);
			// A contact without a thumbnail URI takes no icon slot, as j advances only for
			// contacts that have one.
			if (uri == null) {
			} else {
				Log.v(TAG, "uri: " + uri);

				ImageView i = icons[j];
				Bitmap bmp = GHUtils.getInstance().getImageFromUnivImageLoader(context, uri);
				if (bmp != null) {
					i.setImageBitmap(bmp);
				} else {
					showImageForUri(uri, i, marker);
				}

				j++;

				if (j >= icons.length)
					break;
			}
		}
		// Icons from index nUsers on are hidden: two users hide the third icon, three or more hide
		// none.
		for (int i = cluster.nUsers; i < icons.length; i++) {
			icons[i].setVisibility(View.GONE);
		}

		// fetch users who do not exists locally
		if (contactList.size() < userids.size()) {
			// Drops the trailing comma, turning "5,7," into "5,7".
			String userIds = sb.toString().substring(0, sb.length() - 1);
			// On success the fetched contacts are stored, the local query is repeated for all ids,
			// and the list and icons are rebuilt from the first icon; on error nothing changes.
			BrasaRio.getInstance().GetContacts(userIds, new BrasaRio.OnContactsCallback() {
				@Override
				public void done(List<Contact> contacts, BrasaRioException e) {
					if (e == null) {
						DatabaseManager.getInstance(context).addUpdateContacts(contacts);
						contactList.clear();
						contactList = DatabaseManager.getInstance(context).getContacts(userids);
						adapter = new ClusterUserList(context, contactList);
						list.setAdapter(adapter);
						int j = 0;
						for (ContactTable contact : contactList) {
							String uri = BrasaRio.getInstance().getImageUriForThumbnail(contact.imageHash);
							if (uri == null) {
							} else {
								Log.v(TAG, "uri: " + uri);

								ImageView icon = MapViewBrasaRio.this.icons[j];
								showImageForUri(uri, icon, marker);

								j++;

								if (j >= MapViewBrasaRio.this.icons.length)
									break;
							}
						}
					}
				}
			});
		}
		if (cluster.nUsers <= 1) {
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "MonkeyPress", 0L);
		} else {
			EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ClusterPress", 0L);
		}

	}

	/**
	 * Loads a thumbnail into the icon. Because an open info window is a rendered image, the
	 * selected marker's window is hidden and shown again after loading so the new bitmap appears.
	 */
	public void showImageForUri(String uri, final ImageView icon, final Marker marker) {

		ImageLoader.getInstance().displayImage(uri, icon, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Markers are matched by title; single-user markers all share one title, so any of
				// them matches.
				if (selectedMarker != null
						&& selectedMarker.getTitle().equalsIgnoreCase(marker.getTitle())) {
					selectedMarker.hideInfoWindow();
					selectedMarker.showInfoWindow();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Half the halo drawable's intrinsic width, used as the halo's radius in pixels.
	 */
	private int haloOffset;
	/**
	 * While true, hitTestSimple counts users and markers inside the halo do not open windows.
	 */
	private boolean haloDropped = true;

	/**
	 * Recomputes the halo centre from the halo layout's position, adds up nUsers of every visible
	 * marker whose bubble centre lies inside 11/12 of the halo radius, and shows the total. Index
	 * i pairs visibleMarkers with visibleClusters, which updateMapForClusters fills together. A
	 * NullPointerException, as when the map or a view is not set, ends the pass without updating
	 * the count.
	 */
	private void hitTestSimple() {
		try {

			if (!haloDropped) {
				return;
			}
			final int rH = haloOffset * 11 / 12;

			// The centre is the layout's left edge plus half its width: x 200 and width 240 give
			// 320.
			haloCenterX = (int) (haloLayout.getWidth() / 2 + haloLayout.getX());
			haloCenterY = (int) (haloLayout.getHeight() / 2 + haloLayout.getY());

			int total = 0;

			int nUsersIntegerTemp;

			for (int i = 0; i < visibleMarkers.size(); i++) {
				ClusterInfo item = visibleClusters.get(i);
				nUsersIntegerTemp = item.nUsers;

				Marker marker = visibleMarkers.get(i);
				Point tPoint = mMap.getProjection().toScreenLocation(marker.getPosition());
				// Markers are anchored at their bottom, so subtracting the bubble radius, 16 for
				// "12" in the example above, tests the bubble's centre.
				tPoint.y -= getRadius(String.valueOf(nUsersIntegerTemp));

				int nUsersInteger = nUsersIntegerTemp;

				// Clusters of 3, 5 and 1 users with only the first two inside make a total of 8.
				if ((haloCenterX - rH <= tPoint.x && tPoint.x <= haloCenterX + rH)
						&& (haloCenterY - rH <= tPoint.y && tPoint.y <= haloCenterY + rH)
						&& (haloCenterX - tPoint.x) * (haloCenterX - tPoint.x)
								+ (haloCenterY - tPoint.y) * (haloCenterY - tPoint.y) < rH * rH) {
					total += nUsersInteger;
				}
			}

			userCount = total;

			String strMembers = getResources().getString(R.string.members);
			count.setText(strMembers + total);
			allowedNumber = (int) ProfilePreferences.getInstance(context).allowedNumberOfUsers(false);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Moves the halo by its top-left margin within the map container.
	 */
	private void setHaloPosition(int x, int y) {
		haloLayoutParams.setMargins(x, y, 0, 0);
		haloLayout.setLayoutParams(haloLayoutParams);

	}

	public void FetchUsersUpdateOverlay() {

		getClusters();

	}

	/**
	 * Returns the monkey icon scaled by scale, building and caching it under cacheKey on first
	 * use; GHUtils.cache is created here if no one has made it yet. A scale of 0.5 halves width
	 * and height.
	 */
	private Bitmap getCachedMonkeyIcon(String cacheKey, float scale) {

		if (GHUtils.cache == null) {
			GHUtils.cache = new LruMemCache();
		}
		// Check to see if we already have the scaled bitmap with us
		Bitmap cachedBitmap = GHUtils.cache.get(cacheKey);

		if (cachedBitmap == null) {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			int width = monkeyIcon.getWidth();
			int height = monkeyIcon.getHeight();
			// Scaling uses the source monkeyIcon, so this must run after monkeyIcon has been
			// decoded.
			cachedBitmap = Bitmap.createBitmap(monkeyIcon, 0, 0, width, height, matrix, true);
			GHUtils.cache.put(cacheKey, cachedBitmap);
		}

		return cachedBitmap;
	}

	/**
	 * Fills the dialog from the halo geometry and adds it for an area send.
	 * executePendingTransactions adds it at once, so a quick second call already sees isAdded
	 * true; commitAllowingStateLoss lets the commit happen even after the activity state was
	 * saved, as from onActivityResult.
	 */
	void showHaloDialog(boolean sendToRandom) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (!sendHaloDialog.isAdded()) {
			setSendHaloParams(sendToRandom);
			sendHaloDialog.setType(SendHaloDialog.SendHaloDialogType.sendhaloOnMap);
			ft.add(sendHaloDialog, "sendHaloDialog").commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Same add sequence for one contact; no halo parameters are set.
	 */
	void showHaloDialogForUser(ContactTable contact) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (!sendHaloDialog.isAdded()) {
			SendHaloDialog.SendHaloDialogType sendDialogType = SendHaloDialog.SendHaloDialogType.sendhalotouser;
			sendHaloDialog.setType(sendDialogType);
			sendHaloDialog.setUser(contact);
			ft.add(sendHaloDialog, "sendHaloDialog").commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Same add sequence, using a cluster's coordinates and user count instead of the halo's.
	 */
	public void showSendHaloDialog(boolean sendToRandom, double centerLat, double centerLong,
			int number) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (!sendHaloDialog.isAdded()) {
			setSendHaloDailogParams(sendToRandom, centerLat, centerLong, number);
			SendHaloDialog.SendHaloDialogType sendDialogType = SendHaloDialog.SendHaloDialogType.sendhaloOnMap;
			sendHaloDialog.setType(sendDialogType);
			ft.add(sendHaloDialog, "sendHaloDialog").commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * Fills the dialog with the halo centre and its radius in whole kilometres. The centre is the
	 * halo's top-left in the map view (which fills mMapViewContainer) plus haloOffset, as the
	 * projection takes map view pixels, and minusr/plusr give the point on the left edge
	 * at centre height. The radius is the map distance between the two, truncated: 3400 m gives 3,
	 * and anything under 1000 m gives 0.
	 */
	public void setSendHaloParams(boolean sendToRandom) {
		int[] location = new int[2], mapLocation = new int[2];
		halo.getLocationOnScreen(location);
		mMapViewContainer.getLocationOnScreen(mapLocation);

		int cX = location[0] - mapLocation[0];
		int cY = location[1] - mapLocation[1];
		int margin = 0;
		cX = cX + margin;
		cY = cY + margin;

		final int rH2 = haloOffset;

		// left edge of the halo
		int minusr = cX;
		int plusr = cY + rH2;

		// get the current center coordinates
		int centerX = cX + rH2;
		int centerY = cY + rH2;

		Point center = new Point(centerX, centerY);
		LatLng centerLatLng = mMap.getProjection().fromScreenLocation(center);
		Location centerLoc = new Location("");
		centerLoc.setLatitude(centerLatLng.latitude);
		centerLoc.setLongitude(centerLatLng.longitude);

		Point rightEdge = new Point(minusr, plusr);
		LatLng rightEdgeLatLng = mMap.getProjection().fromScreenLocation(rightEdge);
		Location rightLoc = new Location("");
		rightLoc.setLatitude(rightEdgeLatLng.latitude);
		rightLoc.setLongitude(rightEdgeLatLng.longitude);
		// send location and range
		int radius = (int) (centerLoc.distanceTo(rightLoc) / 1000);

		sendHaloDialog.setUserCount(userCount);
		sendHaloDialog.setHaloRadius(radius);
		sendHaloDialog.setHaloCenterLatitude(centerLatLng.latitude);
		sendHaloDialog.setHaloCenterLongitude(centerLatLng.longitude);
		sendHaloDialog.setSendToRandom(sendToRandom);
		// An empty selection is handed to the dialog as null.
		if (selectedAttributes != null && selectedAttributes.size() > 0) {
			sendHaloDialog.setAttributes(selectedAttributes);
		} else {
			sendHaloDialog.setAttributes(null);
		}

	}

	/**
	 * Sets the dialog's count, centre, random flag and attributes for a cluster; unlike
	 * setSendHaloParams it sets no radius.
	 */
	public void setSendHaloDailogParams(boolean sendToRandom, double latitude, double longitude,
			int haloCountInt) {

		sendHaloDialog.setUserCount(haloCountInt);
		sendHaloDialog.setHaloCenterLatitude(latitude);
		sendHaloDialog.setHaloCenterLongitude(longitude);
		sendHaloDialog.setSendToRandom(sendToRandom);

		if (selectedAttributes != null && selectedAttributes.size() > 0) {
			sendHaloDialog.setAttributes(selectedAttributes);
		} else {
			sendHaloDialog.setAttributes(null);
		}
	}

	/**
	 * Runs from the one-second timer in onCreateView. It marks the halo dropped, centres it in the
	 * map container, starts the hit loop, and shows the halo, the count and the compose button in
	 * place of the drop button.
	 */
	public void haloSettings() {

		if (haloLayout != null) {
			haloDropped = true;
			dragOffsetX = 0;
			dragOffsetY = 0;

			// A 720 by 1000 container with haloOffset 120 puts the top-left margin at (240, 380),
			// which centres the 240 pixel halo.
			haloCenterX = mMapViewContainer.getWidth() / 2 - haloOffset;
			haloCenterY = mMapViewContainer.getHeight() / 2 - haloOffset;
			setHaloPosition(haloCenterX, haloCenterY);
			allowedNumber = (int) ProfilePreferences.getInstance(context).allowedNumberOfUsers(false);

			{
				// stopInHitCount is still false at first, so this loop runs until a drag ends, a
				// short test ends or the fragment is destroyed.
				mHandler.post(hitTester);
			}
			halo.setVisibility(View.VISIBLE);
			countLayout.setVisibility(View.VISIBLE);
			hideDropHaloButton();
			haloLayout.setVisibility(View.VISIBLE);
			btnComposeHalo.setVisibility(View.VISIBLE);

			// Until the user skips it, the walkthrough starts over the map with its first step;
			// the halo stays hidden until the compose step shows it again. A map left within the
			// timer's second (another screen, another tab, the app closed) is not shown any more.
			if (isResumed())
				showWalkThrough(WalkThrough.WalkThroughType.filter_the_map);
		}
	}

	/**
	 * Logs the attempt to Google Analytics and Flurry. With nobody under the halo a popup asks the
	 * user to select people; otherwise actionOnCompose checks the daily quota. The send hand of
	 * the walkthrough is hidden in both cases.
	 */
	public void onComposeClick() {
		// log event for Flurry

		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "ComposeAttempt", 0L);

		String[] keys = new String[] { "button_press" };
		String[] values = new String[] { "ComposeAttempt" };
		GHUtils.getInstance().logFlurryEvent("ui_action", keys, values, false);

		// userCount is the total from the last hit test.
		if (userCount > 0) {
			actionOnCompose();
		} else {
			Intent popup = new Intent(context, PopUp.class);
			popup.putExtra("PopUpType", PopUp.PopUpType.select_people);
			popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(popup);
		}
		hideSendHaloHand();
	}

	/**
	 * Reads the quota fresh, shadowing the field. Within quota the dialog opens; over it
	 * DailyQuotaDailog opens for a result. With 12 users and 10 allowed it gets send_halo_dialog
	 * and countTo 12; with 0 allowed it gets zero_allowed_number.
	 */
	public void actionOnCompose() {
		int allowedNumber = (int) ProfilePreferences.getInstance(context).allowedNumberOfUsers(false);
		if (userCount <= allowedNumber) {
			showHaloDialog(false);
		} else {
			Intent intent = new Intent(context, DailyQuotaDailog.class);
			if (allowedNumber < 1) {
				intent.putExtra("callingClass", GHUtils.CALLING_CLASS.zero_allowed_number);
				intent.putExtra("countTo", userCount);
				startActivityForResult(intent, RESLUT_FROM_DAILYQUOTADIALOG);
			} else {
				intent.putExtra("callingClass", GHUtils.CALLING_CLASS.send_halo_dialog);
				intent.putExtra("countTo", userCount);
				startActivityForResult(intent, RESLUT_FROM_DAILYQUOTADIALOG);
			}
		}
	}

	/**
	 * Request code matched in onActivityResult.
	 */
	final int RESLUT_FROM_DAILYQUOTADIALOG = 1;

	/**
	 * DailyQuotaDailog answers RESULT_OK with "sendToRandom" when the user chooses to message
	 * random people instead; the dialog then opens for a random send.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESLUT_FROM_DAILYQUOTADIALOG && resultCode == android.app.Activity.RESULT_OK
				&& data.getBooleanExtra("sendToRandom", false))
			showHaloDialog(true);
	}

	/**
	 * Root view inflated in onCreateView; the walkthrough hands are looked up in it.
	 */
	View parent;

	/**
	 * Stops the hit loop, unregisters from EventBus, clears the map and drops the lists and the
	 * monkey bitmaps.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Set before removeCallbacks so a run already executing does not post itself again.
		mStopHandler = true;
		EventBus.getDefault().unregister(this);

		if (mMap != null) {
			mMap.clear();
		}
		mMap = null;

		selectedAttributes.clear();
		selectedAttributes = null;
		visibleMarkers.clear();
		visibleMarkers = null;

		if (monkeyIcon != null && !monkeyIcon.isRecycled()) {
			monkeyIcon.recycle();
			monkeyIcon = null;
			// monkeyIcon normally is this cached bitmap, recycled just above; the isRecycled check
			// avoids recycling it twice, and removing the key makes a later instance build a fresh
			// one.
			Bitmap bitmap = GHUtils.cache.get("user" + monkeyBitmapScale);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			GHUtils.cache.remove("user" + monkeyBitmapScale);
		}

		mHandler.removeCallbacks(hitTester);

	}

	/**
	 * Recentres the camera on the stored or last known location.
	 */
	public void onEventMainThread(MoveMapToCurrentLocation event) {
		moveMapToMyCurrentLocation();
	}

	/**
	 * Only results whose callingClass matches the extra sent by showAttributeInput are handled.
	 * Names new in the event's list get their glow and names gone from it lose theirs; the list
	 * then replaces selectedAttributes.
	 */
	public void onEventMainThread(SelectedAttributes event) {
		if (event.callingClass == null
				|| !event.callingClass.equalsIgnoreCase("MapViewBrasaRio")) {
			return;
		} else {
			for (String attribute : event.selectedAttributes) {
				Attributes attributeTable = new Attributes();
				attributeTable.attribute = attribute;
				if (!selectedAttributes.contains(attribute)) {
					addAttributeToHorizontalView(attributeTable, true);
				}

			}
			for (String attribute : selectedAttributes) {
				Attributes attributeTable = new Attributes();
				attributeTable.attribute = attribute;
				if (!event.selectedAttributes.contains(attribute)) {
					removeFromSelected(attributeTable);
				}
			}
			// The event's list object becomes the selection; later edits to the strip change that
			// list.
			selectedAttributes = event.selectedAttributes;
			// fetched for the new selection
			getClusters();
		}

	}

	/**
	 * Adds a filter view to the horizontal strip unless one tagged with this attribute exists,
	 * then sets its glow from selected. Tapping a view toggles its name in selectedAttributes and
	 * its glow, then reloads clusters for the new filter.
	 */
	public void addAttributeToHorizontalView(Attributes attribute, boolean selected) {
		View interestView = null;
		// findViewWithTag matches with the tag's equals, so whether a new Attributes finds the
		// same view depends on how Attributes defines equality.
		interestView = interestsll.findViewWithTag(attribute);

		if (interestView == null) {
			interestView = mInflater.inflate(R.layout.interest_selector_grid, null);

			interestView.setTag(attribute);

			ImageView image = (ImageView) interestView.findViewById(R.id.icon);
			TextView interest = (TextView) interestView.findViewById(R.id.text);

			image.setImageResource(R.drawable.interest_d);

			String uri = BrasaRio.getInstance().getImageUriForAttributes(attribute.imageHash);
			Log.v(TAG, "uri: " + uri);

			image.setImageResource(R.drawable.interest_d);

			// Filter icons are kept in memory and on disk and decoded as RGB_565 at the exact view
			// size.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY).build();
			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, image, options);

			}

			// A non-empty translation is shown instead of the raw attribute name, both with a
			// leading "#".
			if (attribute.translation != null && !attribute.translation.equals("")) {
				interest.setText("#" + attribute.translation + "\n");
			} else {
				interest.setText("#" + attribute.attribute + "\n");
			}

			interestView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Attributes attribute = (Attributes) v.getTag();
					if (selectedAttributes.contains(attribute.attribute)) {
						EasyTracker.getTracker().sendEvent("ui_action", "button_press",
								"deselect_interest_from_map_list", 0L);
						selectedAttributes.remove(attribute.attribute);
						((ImageView) v.findViewById(R.id.iconback)).setImageResource(R.color.transparent);
					} else {
						EasyTracker.getTracker().sendEvent("ui_action", "button_press",
								"select_interest_from_map_list", 0L);
						selectedAttributes.add(attribute.attribute);
						((ImageView) v.findViewById(R.id.iconback))
								.setImageResource(R.drawable.selected_attribute_glow);
					}
					getClusters();
				}
			});
			// Views are appended in call order, so the strip follows the order of
			// attributesInGrid.
			interestsll.addView(interestView);
		}

		// Applied to new and existing views alike, so a repeated call can switch a glow off.
		if (selected) {
			((ImageView) interestView.findViewById(R.id.iconback))
					.setImageResource(R.drawable.selected_attribute_glow);
		} else {
			((ImageView) interestView.findViewById(R.id.iconback))
					.setImageResource(R.color.transparent);
		}

	}

	/**
	 * Only clears the glow; selectedAttributes is not changed here.
	 */
	public void removeFromSelected(Attributes attribute) {
		View interestView = null;
		interestView = interestsll.findViewWithTag(attribute);
		if (interestView != null) {
			((ImageView) interestView.findViewById(R.id.iconback))
					.setImageResource(R.color.transparent);
		}
	}

	/**
	 * Fills the strip only when it is still empty.
	 */
	public void onEventMainThread(AttributesList event) {
		if (interestsll.getChildCount() == 0) {
			populateAttributesGrid();
		}
	}

	/**
	 * On success the clusters are stored and the loading layout stays until updateMapForClusters
	 * hides it; on failure it is hidden right away.
	 */
	public void onEventMainThread(ClustersReceived event) {
		if (event.isSuccess) {
			actionOnClustersReceived(event.response, event.gLabels, event.zoomLevel, event.attributes);
		} else {
			stopRefresh();
		}
	}

	/**
	 * Re-reads clusters for the visible region at the adjusted zoom from the database, using the
	 * attribute string carried by the event rather than the current selection.
	 */
	public void onEventMainThread(ClusterInfoUpdated event) {
		double zoom = mMap.getCameraPosition().zoom;

		zoom += levelToAdjust;

		// Pairs of [north, south] latitudes and [west, east] longitudes of the visible region.
		double[] topLatitude = { mMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
				mMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude };
		double[] leftLogitude = { mMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude,
				mMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude };
		double left = leftLogitude[0];
		double top = topLatitude[0];
		double rightLogitude = leftLogitude[1];
		double bottomLatitude = topLatitude[1];

		String attributes = event.attributes;
		updateMapForClusters(DatabaseManager.getInstance(context).getClutersFromDb(top, bottomLatitude, left,
				rightLogitude, zoom, attributes));
	}

	public void onEventMainThread(NewHalo event) {

	}

	/**
	 * Keeps the three arrays, writes the middle one to the database for this zoom and attribute
	 * string, then marks each requested grid as loaded. A JSONException skips the steps after it,
	 * the grid marking included.
	 */
	public void actionOnClustersReceived(JSONObject response, ArrayList<String> gLabels, int zoomLevel,
			String attributes) {

		try {
			if (response.has("top")) {
				topCluster = response.getJSONArray("top");
			}
			if (response.has("middle")) {
				middleCluster = response.getJSONArray("middle");
				ClusterUtils.getInstance().addClustersToDatabase(middleCluster, zoomLevel, attributes, context);
			}
			if (response.has("bottom")) {
				bottomCluster = response.getJSONArray("bottom");
			}

			if (gLabels != null) {
				for (String label : gLabels) {
					// update grids with status of cluster
					DatabaseManager.getInstance(context).updateGridInfoStatus(label, true, attributes);
				}
			}

		} catch (JSONException jexp) {
			jexp.printStackTrace();
		}
	}

	/**
	 * Continues the walkthrough: after the filter step the filter arrow appears, after
	 * select_filter the select hand, and after the compose step the halo returns with the send
	 * hand.
	 */
	public void onEventMainThread(WalkThroughResult event) {
		if (event.type != null) {

			switch (event.type) {
			case filter_the_map:
				showFilterByInterestArrow();
				break;
			case select_filter:
				showSelectFilterInterest();
				break;
			case compose_filter_halo:
				haloLayout.setVisibility(View.VISIBLE);
				showSendHaloHand();
				break;
			default:
				break;
			}
		}
	}

	public void startRefresh() {
		loadingLayout.setVisibility(View.VISIBLE);
	}

	public void stopRefresh() {
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Gets the grids covering the visible region at the truncated adjusted zoom. If
	 * gridClusterStatus reports them loaded for this attribute string, clusters come from the
	 * database and are drawn at once; otherwise the loading layout shows and BrasaRio is asked for
	 * the whole area the grids cover.
	 */
	public void getClusters() {
		if (mMap != null) {
			// With camera zoom 10.6 the query zoom becomes 11.6, and the grid lookup uses 11.
			double zoom = mMap.getCameraPosition().zoom;

			zoom += levelToAdjust;

			double[] topLatitude = { mMap.getProjection().getVisibleRegion().latLngBounds.northeast.latitude,
					mMap.getProjection().getVisibleRegion().latLngBounds.southwest.latitude };
			double[] leftLogitude = { mMap.getProjection().getVisibleRegion().latLngBounds.southwest.longitude,
					mMap.getProjection().getVisibleRegion().latLngBounds.northeast.longitude };
			ArrayList<String> containingGrids = ClusterUtils.getInstance().getContainingGrids(topLatitude,
					leftLogitude, (int) zoom);
			// ["music", "art"] becomes "music,art"; an empty selection becomes "".
			String attributes = TextUtils.join(",", selectedAttributes);
			if (ClusterUtils.getInstance().gridClusterStatus(containingGrids, attributes, context)) {
				double left = leftLogitude[0];
				double top = topLatitude[0];
				double rightLogitude = leftLogitude[1];
				double bottomLatitude = topLatitude[1];
				updateMapForClusters(DatabaseManager.getInstance(context).getClutersFromDb(top, bottomLatitude,
						left, rightLogitude, zoom, attributes));
			} else {
				// The boundaries come back as top, left, bottom, right, covering the grids rather
				// than only the visible region.
				ArrayList<Double> boundaries = ClusterUtils.getInstance().getBoundaries(containingGrids);
				double top = boundaries.get(0);
				double left = boundaries.get(1);
				double bottomLatitude = boundaries.get(2);
				double rightLogitude = boundaries.get(3);
				startRefresh();
				BrasaRio.getInstance()
						.getClusters(top, bottomLatitude, left, rightLogitude, zoom, containingGrids, attributes);

			}
		}
	}

	/**
	 * Rebuilds all markers from clustersToShow. mMap.clear() removes every marker, so both visible
	 * lists are cleared with it and the selected marker is rebound by title afterwards, and a
	 * single user's, whose title all single users share, by position too. It ends with a short
	 * hit test so the halo count reflects the new markers.
	 */
	public void updateMapForClusters(List<ClusterInfo> clustersToShow) {
		String strSendHalaToKnow = getResources().getString(R.string.sendhalotoknow);

		if (clustersToShow != null && clustersToShow.size() > 0) {

			mMap.clear();			
			visibleMarkers.clear();
			visibleClusters.clear();

			int i = -1;
			boolean isSelectedCLusterisHere = false;
			for (ClusterInfo cI : clustersToShow) {

				// Clusters with a zero latitude or longitude are skipped before i advances, so
				// snippets stay aligned with visibleClusters.
				if (cI.latitude == 0 || cI.logitude == 0)
					continue;

				// index into visibleClusters, stored in the marker snippet
				i++;

				int numberOfUsers = cI.nUsers;
				visibleClusters.add(cI);
				// Clusters of more than one user get a numbered bubble titled with their cluster
				// id; others get the monkey icon and the shared "send halo" title.
				if (numberOfUsers > 1) {
					Log.v(TAG, "adding numberoverlayItem");
					Marker newMarker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(cI.latitude, cI.logitude)).snippet(String.valueOf(i))
							.title(cI.cId + "").icon(getTextMarker(String.valueOf(cI.nUsers))));
					
					visibleMarkers.add(newMarker);
					
					if (selectedMarker != null){
						if (newMarker.getTitle().equalsIgnoreCase(selectedMarker.getTitle())){
							selectedMarker = newMarker;
							isSelectedCLusterisHere = true;
						}	
					}					
					

				} else {

					// Single-user markers share one title, so the selection is matched by position
					// as well.
					Marker newMarker = mMap.addMarker(new MarkerOptions()
							.position(new LatLng(cI.latitude, cI.logitude)).title(strSendHalaToKnow)
							.snippet(String.valueOf(i))
							.icon(BitmapDescriptorFactory.fromBitmap(monkeyIcon)));

					visibleMarkers.add(newMarker);
					
					if (selectedMarker != null){
						if (newMarker.getTitle().equalsIgnoreCase(selectedMarker.getTitle())
								&& newMarker.getPosition().equals(selectedMarker.getPosition())){
							selectedMarker = newMarker;
							isSelectedCLusterisHere = true;
						}	
					}
				}

			}
			
			// The old selected marker was removed by mMap.clear(). If no new marker matches it,
			// its window is hidden and the selection dropped so onCameraChange does not
			// reopen it.
			if(!isSelectedCLusterisHere && selectedMarker != null){
				selectedMarker.hideInfoWindow();
				selectedMarker = null;
			}

		} else {

			// An empty or null result clears every marker as well.
			mMap.clear();
			visibleMarkers.clear();
			visibleClusters.clear();

		}
		// Hides the loading layout and runs a short hit test so the count follows the new markers.
		stopRefresh();
		startShortHitTest();
	}

	/**
	 * Markers in the order they were added, parallel to visibleClusters.
	 */
	private List<Marker> visibleMarkers = new ArrayList<Marker>();

	/**
	 * Users under the halo at the last hit test.
	 */
	private int userCount;
	/**
	 * Zoom level the camera animates to when the map loads and when it is recentred.
	 */
	private float initialMaplevel = 4;

	private List<ClusterInfo> visibleClusters = new ArrayList<ClusterInfo>();
	boolean gridVisible = false;

	/**
	 * Names of the active filters, shared by the strip, getClusters and the send dialog.
	 */
	ArrayList<String> selectedAttributes = new ArrayList<String>();
	
	/**
	 * Sets up the white bold 12 dp text paint and the purple circle paint used by getTextMarker;
	 * left alignment makes the x passed to drawText the text's left edge.
	 */
	public void initPaint() {
		int pixel = (int)convertDpToPixel(12);

		numberPaint = new Paint();
		numberPaint.setTextSize(pixel);
		numberPaint.setTypeface(Typeface.DEFAULT_BOLD);
		numberPaint.setColor(Color.WHITE);
		numberPaint.setStyle(Paint.Style.FILL);
		numberPaint.setAntiAlias(true);
		numberPaint.setTextAlign(Paint.Align.LEFT);

		numberPaint.setStyle(Paint.Style.FILL);
		numberPaint.setAntiAlias(true);
		
		 circlePaint = new Paint();
		 circlePaint.setColor(getResources().getColor(R.color.holo_purple));
		
		 circlePaint.setAntiAlias(true);
		 circlePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Attributes in cursor row order; onLoadFinished updates entries in place by position.
	 */
	List<Attributes> attributesInGrid = new ArrayList<Attributes>();

	/**
	 * Set once moveSelectFilterInterest has run its animation.
	 */
	private boolean moved;

	private View attributesContainer;

	private Runnable getClusters = new Runnable() {
		@Override
		public void run() {
			getClusters();
		}
	};
	/**
	 * The filter panel starts open.
	 */
	boolean attributesVisible = true;

	/**
	 * Quoted, comma-separated profile interests for the loader query; empty selects the plain
	 * top-20 query.
	 */
	String userAttributes = "";
	
	
	
	/**
	 * Touch listener on the map container. While the halo is being dragged, each move places the
	 * halo at the finger minus the grip offset. Lifting the finger restores map scrolling, stops
	 * the hit loop and ends the drag; a lift within 10 pixels and 500 ms of the halo's ACTION_DOWN
	 * counts as a tap and starts composing.
	 */
	private MapRelativeLayout.OnMapTouchListener mapTouch = new MapRelativeLayout.OnMapTouchListener() {
		@Override
		public void onTouch(MotionEvent event) {
			if (haloDrag) {

				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					setHaloPosition((int) event.getX() - dragOffsetX, (int) event.getY() - dragOffsetY);

				}

				else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
					if (mapUISettings != null)
						mapUISettings.setScrollGesturesEnabled(true);
					mStopHandler = true;
					haloDrag = false;

					// A down at (300, 500) and an up at (305, 497) 300 ms later is a tap; a 12
					// pixel move or a 600 ms hold is not.
					if (Math.abs(impactPointX - event.getRawX()) < 10
							&& Math.abs(impactPointY - event.getRawY()) < 10) {
						if (System.currentTimeMillis() - impactTime < 500) {
							EasyTracker.getTracker().sendEvent("ui_action", "button_press",
									"halo_click", 0L);
							onComposeClick();
						}
					}
					// Reset so a later lift is not compared with this touch's start.
					impactPointX = 0;
					impactPointY = 0;
				}
			}

		}
	};

	private ImageView zoomIn, zoomOut;
	private View viewDropCompose;

	/**
	 * Raw screen coordinates of the last ACTION_DOWN on the halo.
	 */
	float impactPointX;
	float impactPointY;

	/**
	 * Time of the last ACTION_DOWN on the halo, in milliseconds.
	 */
	long impactTime;

	private Paint circlePaint;

	private Paint numberPaint;

	private int adjustment;

	/**
	 * Database helper the attribute cursor loader queries through.
	 */
	private SQLiteOpenHelper mDbHelper;
	private SQLiteCursorLoader mCursorLoader;

	/**
	 * A public no-argument constructor lets Android recreate the fragment.
	 */
	public MapViewBrasaRio() {
	}

	/**
	 * Registers once per instance; onDestroy is where it unregisters.
	 */
	@Override
	public void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		EventBus.getDefault().register(this);
	}

	/**
	 * Builds the view: inflates the layout, looks up and wires every control, prepares paints,
	 * fonts and the scaled monkey icon, starts the attribute loader, schedules haloSettings after
	 * one second and obtains the map.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		parent = inflater.inflate(R.layout.mapviewgrabhalo, container, false);
		initPaint();

		// The application context is kept for inflation, preferences, the loader and the database.
		context = this.getActivity().getApplicationContext();

		abeezee = Typeface.createFromAsset(context.getAssets(), "fonts/ABeeZee-Regular.ttf");
		lato = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");

		TextView title = (TextView) parent.findViewById(R.id.title);
		Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Raleway-Regular.ttf");
		title.setTypeface(titleFont, Typeface.BOLD);
		title.setText(R.string.map);
		
		ImageView tabIcon = (ImageView) parent.findViewById(R.id.tabicon);
		
		tabIcon.setImageResource(R.drawable.map);

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		haloLayout = (RelativeLayout) parent.findViewById(R.id.halo_layout);

		// register for motion event
		mMapViewContainer = (MapRelativeLayout) parent.findViewById(R.id.mapviewrl);
		mMapViewContainer.setTouchListener(mapTouch);

		halo = (ImageView) parent.findViewById(R.id.halo);

		countLayout = (RelativeLayout) parent.findViewById(R.id.count_layout);
		zoomIn = (ImageView) parent.findViewById(R.id.zoomIn);
		zoomOut = (ImageView) parent.findViewById(R.id.zoomOut);
		count = (TextView) parent.findViewById(R.id.count);
		loadingLayout = (RelativeLayout) parent.findViewById(R.id.loading_layout);
		btnDropHalo = (ImageView) parent.findViewById(R.id.dropHalo);
		btnComposeHalo = (ImageView) parent.findViewById(R.id.composeHalo);

		// A halo drawable 240 pixels wide gives haloOffset 120.
		haloOffset = halo.getDrawable().getIntrinsicWidth() / 2;
		list = (ListView) parent.findViewById(R.id.list);
		userlistrl = (LinearLayout) parent.findViewById(R.id.userlistrl);
		attributesGridLl = (RelativeLayout) parent.findViewById(R.id.attributes_grid_ll);

		listDown = (ImageView) parent.findViewById(R.id.down_arrow);
		hideHalo = (ImageView) parent.findViewById(R.id.search_icon);
		showHalo = (ImageView) parent.findViewById(R.id.showHalo);
		interestsll = (LinearLayout) parent.findViewById(R.id.interestsll);

		haloLayoutParams = (RelativeLayout.LayoutParams) haloLayout.getLayoutParams();
		 seeAllFilters = (TextView) parent.findViewById(R.id.seeallfiters);
		 seeAllFilters.setTypeface(abeezee);
		 checkAttributes = (ImageView) parent.findViewById(R.id.check_attributes);
		 closeAttributes = (ImageView) parent.findViewById(R.id.close_attributes);		 
		 RelativeLayout clearallfiltersrl = (RelativeLayout) parent.findViewById(R.id.clearallfiltersrl);		 
		 TextView clearallfilters = (TextView) clearallfiltersrl.findViewById(R.id.clearallfilters);
		 clearallfilters.setTypeface(lato);
		 seeAll = (TextView) parent.findViewById(R.id.seeall);
		 openClose = (ImageView) parent.findViewById(R.id.open_close);
		attributesContainer = parent.findViewById(R.id.attributes_container);

		showHalo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "showHalo", 0L);

				showHalo();

			}
		});

		openClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attributeListVisibility();

			}
		});

		seeAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "see_all_filters", 0L);

				showAttributeInput();

			}
		});

		clearallfiltersrl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "clear_all_filters", 0L);

				clearAllFilters();
			}
		});

		btnComposeHalo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onComposeClick();
			}
		});

		closeAttributes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "click_X_short_list", 0L);

				closeGridView();

			}
		});
		checkAttributes.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "click_check_short_list", 0L);
				getClusters();
				closeGridView();

			}
		});

		seeAllFilters.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "filterMap", 0L);
				closeGridView();
				showAttributeInput();

			}
		});

		hideHalo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				EasyTracker.getTracker().sendEvent("ui_action", "button_press", "hideHalo", 0L);

				hideHalo();

			}
		});

		listDown.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		// Every touch event on the halo image starts drag mode, records the grip offset and runs
		// the hit loop without a count. On ACTION_DOWN, map scrolling is turned off so the map
		// does not pan under the finger, and the tap start is recorded.
		halo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.v(TAG, "Halo touch listener");
				// haloDrag tells mapTouch to move the halo with the finger.
				haloDrag = true;

				dragOffsetX = (int) event.getX();
				dragOffsetY = (int) event.getY();
				// Switches the loop to run until the drag ends instead of counting down.
				mStopHandler = false;
				stopInHitCount = false;
				mHandler.post(hitTester);

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (mapUISettings != null)
						mapUISettings.setScrollGesturesEnabled(false);
					impactPointX = event.getRawX();
					impactPointY = event.getRawY();
					impactTime = System.currentTimeMillis();

				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_POINTER_UP) {
					mapUISettings.setScrollGesturesEnabled(true);
				}
				// Returning false leaves the gesture unconsumed here; moving and lifting are
				// handled by mapTouch on the container.
				return false;
			}
		});

		zoomIn.setVisibility(View.GONE);
		zoomOut.setVisibility(View.GONE);

		sendHaloDialog = new SendHaloDialog();

		// This decoded bitmap only serves as the source for the scaled version below.
		monkeyIcon = BitmapFactory.decodeResource(getResources(), R.drawable.monkey_32);
		// resize the monkey icon to fit better on the map
		monkeyIcon = getCachedMonkeyIcon("user" + monkeyBitmapScale, 0.1f * monkeyBitmapScale);

		GHUtils.getInstance().UpdateHaloUnreadCount(context);

		adjustment = dpTopx(7);

		// The loading layout stays until the first updateMapForClusters or a failed fetch hides
		// it.
		startRefresh();

		mLoadermanager = getLoaderManager();

		mDbHelper = DatabaseManager.getInstance(context).getHelper();

		// Needs mLoadermanager and mDbHelper, set just above, since onCreateLoader queries through
		// mDbHelper.
		populateAttributesGrid();

		// Waits one second before haloSettings, which centres the halo from the container's width
		// and height and so needs the layout measured.
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long arg0) {
			}

			@Override
			public void onFinish() {
				haloSettings();
			}
		}.start();

		// The tab host destroys this view when another tab is shown and onDestroyView removes its
		// map fragment, so each new view takes the map of its own new map fragment.
		mMap = null;
		setUpMapIfNeeded();
		return parent;

	}

	/**
	 * Shows the filter arrow while the walkthrough is active and starts its vertical bobbing after
	 * 500 ms.
	 */
	public void showFilterByInterestArrow() {
		if (!GHUtils.getInstance().skipWalkThrough(context)) {
			final ImageView hand = (ImageView) parent.findViewById(R.id.filter_hand);
			hand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
							"map_moving_arrow_click", 0L);
				}
			});
			hand.setVisibility(View.VISIBLE);
			// The delay lets the hand be measured, since the bobbing distance is its measured
			// height.
			new CountDownTimer(500, 500) {
				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					handMotionVertical(hand);
				}
			}.start();
		}
	}

	/**
	 * Shows the select hand while the walkthrough is active and starts its horizontal nudge after
	 * 500 ms.
	 */
	public void showSelectFilterInterest() {
		if (!GHUtils.getInstance().skipWalkThrough(context)) {

			final ImageView hand = (ImageView) parent.findViewById(R.id.select_hand);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) hand.getLayoutParams();

			hand.setVisibility(View.VISIBLE);

			hand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
							"click_short_list_moving_arrow_1", 0L);
				}
			});

			new CountDownTimer(500, 500) {

				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					handMotionHorizontal(hand);
				}
			}.start();
		}
	}

	/**
	 * Returns a point one view-size above and to the left of the view's top-left, relative to the
	 * content view.
	 */
	public int[] getLocationOfTheView(View thisView) {
		View rootView = thisView.getRootView();
		rootView = rootView.findViewById(android.R.id.content);

		int[] thisViewLocation = new int[2];
		thisView.getLocationInWindow(thisViewLocation);

		int[] rootViewLocation = new int[2];
		rootView.getLocationInWindow(rootViewLocation);

		// A 48 by 48 view at (600, 900) in the window with the content view at (0, 75) gives (552,
		// 777).
		int[] location = new int[] { thisViewLocation[0] - rootViewLocation[0] - thisView.getWidth(),
				thisViewLocation[1] - rootViewLocation[1] - thisView.getHeight() };

		return location;

	}

	/**
	 * Shows the hand pointing at compose while the walkthrough is active and nudges it after 500
	 * ms.
	 */
	public void showSendHaloHand() {
		if (!GHUtils.getInstance().skipWalkThrough(context)) {

			final ImageView hand = (ImageView) parent.findViewById(R.id.send_halo_hand);

			hand.setVisibility(View.VISIBLE);

			new CountDownTimer(500, 500) {

				@Override
				public void onTick(long arg0) {
				}

				@Override
				public void onFinish() {
					handMotionHorizontal(hand);
				}
			}.start();

			hand.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EasyTracker.getTracker().sendEvent("ui_action", "button_press",
							"compose_button_moving_arrow_click", 0L);
				}
			});
		}
	}

	/**
	 * Runs whether or not the walkthrough was skipped.
	 */
	public void hideSendHaloHand() {
		final ImageView hand = (ImageView) parent.findViewById(R.id.send_halo_hand);
		hand.setVisibility(View.GONE);
		hand.setAnimation(null);
	}

	/**
	 * Moves the hand from one hand-height to the left back into place, repeating in reverse every
	 * 800 ms until it is hidden.
	 */
	public void handMotionHorizontal(ImageView hand) {
		final int height = hand.getMeasuredHeight();

		TranslateAnimation translateAnimation = new TranslateAnimation(height * (-1), 0, 0, 0);
		translateAnimation.setDuration(800);
		translateAnimation.setRepeatCount(Animation.INFINITE);
		translateAnimation.setRepeatMode(Animation.REVERSE);
		hand.startAnimation(translateAnimation);
	}

	/**
	 * Moves the hand down by its own height and back, every 800 ms, without end.
	 */
	public void handMotionVertical(ImageView hand) {
		final int height = hand.getMeasuredHeight();

		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, height);
		translateAnimation.setDuration(800);
		translateAnimation.setRepeatMode(Animation.REVERSE);
		translateAnimation.setRepeatCount(Animation.INFINITE);
		hand.startAnimation(translateAnimation);

	}
	
	
	public void hideFilterByInterestArrow() {
		final ImageView hand = (ImageView) parent.findViewById(R.id.filter_hand);
		hand.setVisibility(View.GONE);
		hand.setAnimation(null);
	}

	/**
	 * Opens the quota dialog without waiting for a result.
	 */
	public void showDailyQuota() {
		Intent intent = new Intent(context, DailyQuotaDailog.class);
		startActivity(intent);
	}

	/**
	 * Drops the selection so the camera listener stops reopening its window; the map itself closes
	 * an open window when the map is tapped.
	 */
	@Override
	public void onMapClick(LatLng arg0) {
		Log.v(TAG, "" + arg0);
		selectedMarker = null;
	}

	/**
	 * Does not round: 12 dp at 320 dpi gives 12 × 2 = 24 pixels.
	 */
	public float convertDpToPixel(float dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * Merges the cursor into attributesInGrid by position: rows past the list's end are appended,
	 * an entry with a different id is replaced, and an entry with the same id gets its name,
	 * translation and image hash copied over. setAttributeAdapter then brings the strip in line.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		if (cursor != null && cursor.moveToFirst()) {
			try {
				for (int i = 0; i < cursor.getCount(); i++) {
					Attributes attribute = createAttributefromDbCursor(cursor);

					if (i >= attributesInGrid.size()) {
						attributesInGrid.add(attribute);
					} else if (attributesInGrid.get(i).attributeid != attribute.attributeid)
						attributesInGrid.set(i, attribute);
					else {
						if (attributesInGrid.get(i).attribute != attribute.attribute)
							attributesInGrid.get(i).attribute = attribute.attribute;
						if (attributesInGrid.get(i).translation != attribute.translation)
							attributesInGrid.get(i).translation = attribute.translation;
						if (attributesInGrid.get(i).imageHash != attribute.imageHash)
							attributesInGrid.get(i).imageHash = attribute.imageHash;
					}

					cursor.moveToNext();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (!cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		setAttributeAdapter();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {

	}

	/**
	 * Without profile interests, the 20 highest-scoring active attributes in categories scored 0
	 * or more are loaded. With interests, those attributes get score 999999999 and are united with
	 * the general list ordered by score, so they come first within the 50 rows; "'music','art'"
	 * produces attribute in ('music','art').
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String queryString = "";
		if (userAttributes.isEmpty()) {
			queryString = "select * from attributes INNER JOIN AttributesCategories using (categoryid) where Attributes.active = 1 and AttributesCategories.score >=0 order by Attributes.score desc limit 20";
		} else {
			queryString = "select attributeid, attribute,Attributes.translation as translation, imageHash, 999999999 as score from Attributes INNER JOIN AttributesCategories using (categoryid) where Attributes.active = 1 and AttributesCategories.score >=0 and attribute in ("
					+ userAttributes
					+ ") union select "
					+ "attributeid,attribute,Attributes.translation as translation,imageHash, Attributes.score as score from attributes "
					+ "INNER JOIN AttributesCategories using (categoryid) where Attributes.active = 1 "
					+ "and AttributesCategories.score >=0 order by Attributes.score desc limit 50";
		}

		return new SQLiteCursorLoader(context, mDbHelper, queryString, null);

	}

	/**
	 * Reads the cursor's current row by column name, so each query must provide attributeid,
	 * attribute, imageHash, score and translation.
	 */
	public Attributes createAttributefromDbCursor(Cursor cursor) {
		Attributes attribute = new Attributes();
		attribute.attributeid = cursor.getInt(cursor.getColumnIndex("attributeid"));
		attribute.attribute = cursor.getString(cursor.getColumnIndex("attribute"));
		attribute.imageHash = cursor.getString(cursor.getColumnIndex("imageHash"));
		attribute.score = cursor.getInt(cursor.getColumnIndex("score"));
		attribute.translation = cursor.getString(cursor.getColumnIndex("translation"));

		return attribute;

	}

	/**
	 * List adapter over attributes showing each one's label, icon and the glow of the current
	 * selection.
	 */
	class AttributeAdapter extends BaseAdapter {

		private final LayoutInflater mInflater;
		List<Attributes> attributeList;

		AttributeAdapter(Context context, List<Attributes> attributes) {
			this.attributeList = attributes;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return attributeList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when given; the placeholder icon is set before loading, so a reused
		 * view does not keep the previous row's image while the new one loads.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.interest_selector_grid, null);

			}
			TextView text = (TextView) view.findViewById(R.id.text);
			ImageView image = (ImageView) view.findViewById(R.id.icon);

			Attributes attribute = attributeList.get(position);

			view.setId(attribute.attributeid);

			if (attribute.translation != null && !attribute.translation.equals("")) {
				text.setText("#" + attribute.translation + "\n");
			} else {
				text.setText("#" + attribute.attribute + "\n");
			}

			image.setImageResource(R.drawable.interest_d);

			String uri = BrasaRio.getInstance().getImageUriForAttributes(attribute.imageHash);

			Log.v(TAG, "uri: " + uri);

			image.setImageResource(R.drawable.interest_d);

			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, image);
			}

			// The glow follows selectedAttributes at the time the row is drawn.
			if (selectedAttributes.contains(attribute.attribute)) {
				((ImageView) view.findViewById(R.id.iconback))
						.setImageResource(R.drawable.selected_attribute_glow);
			} else {
				((ImageView) view.findViewById(R.id.iconback)).setImageResource(R.color.transparent);
			}

			return view;
		}

	}

	/**
	 * Adds every grid attribute to the strip unselected; views already in the strip are kept, with
	 * their glow set to off.
	 */
	public void setAttributeAdapter() {

		for (int i = 0; i < attributesInGrid.size(); i++) {
			Attributes attribute = attributesInGrid.get(i);

			addAttributeToHorizontalView(attribute, false);

		}

	}

	/**
	 * Removes the map fragment found under R.id.map when this view goes away. When the activity
	 * itself is destroyed its fragment manager takes the map fragment down and accepts no more
	 * transactions.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Fragment mapFragment = getFragmentManager().findFragmentById(R.id.map);
		if (mapFragment != null && !getFragmentManager().isDestroyed()) {
			getFragmentManager().beginTransaction().remove(mapFragment).commit();
		}
	}

	/**
	 * Reloads clusters when an attribute is removed elsewhere.
	 */
	public void onEventMainThread(HaloAttributeRemovedEvent event) {
		getClusters();
	}

	/**
	 * Adapter for the users of a cluster, showing each one's localised name, user id and
	 * thumbnail.
	 */
	public class ClusterUserList extends BaseAdapter {
		private final LayoutInflater mInflater;

		private List<ContactTable> users;

		public ClusterUserList(Context context, List<ContactTable> users) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.users = users;
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Rows are inflated only when no view is given for reuse; a contact without a thumbnail
		 * URI gets the default user image, which also replaces any image left in a reused row.
		 */
		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {

			if (view == null) {
				view = mInflater.inflate(R.layout.google_map_marker_popup, null);
			}

			TextView note = (TextView) view.findViewById(R.id.note);
			ImageView icon = (ImageView) view.findViewById(R.id.icon);

			ContactTable user = users.get(i);
			// The user id is appended after the name, separated by a space.
			String name = CustomLanguageText.getInstance().getUserNames(user.name) + " " + user.userId;
			note.setText(name);

			String uri = BrasaRio.getInstance().getImageUriForThumbnail(user.imageHash);
			Log.v(TAG, "uri: " + uri);

			if (uri != null) {
				ImageLoader.getInstance().displayImage(uri, icon);
			} else {
				icon.setImageResource(R.drawable.user36);
			}

			return view;
		}

	}
}
