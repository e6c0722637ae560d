// Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps Android API v2
// (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing but holds what the real one holds: the camera, the markers, the open
 * info window, the listeners and the UI settings. Its size is that of the SupportMapFragment's
 * view (the display's size before layout). As with the library, callbacks arrive later on the
 * main thread: the map-loaded callback once after it is set, the camera-change listener after
 * every camera move, and an animation ends after its duration. A new camera move cancels a
 * running animation. The perform* methods stand in for the user's taps on the map.
 */
public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	private static final float MIN_ZOOM = 2.0f;
	private static final float MAX_ZOOM = 21.0f;

	private final SupportMapFragment fragment;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private final int[] padding = new int[4];
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
	private boolean myLocationEnabled;
	private boolean destroyed;
	private int nextMarkerId;

	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private OnMapLoadedCallback onMapLoadedCallback;
	private OnCameraChangeListener onCameraChangeListener;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private InfoWindowAdapter infoWindowAdapter;

	private Marker infoWindowMarker;
	private View infoWindow;

	private Runnable animation;
	private CancelableCallback animationCallback;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	/** Called when the fragment's view goes: pending callbacks are dropped. */
	void destroy() {
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
	}

	public final CameraPosition getCameraPosition() {
		return camera;
	}

	public final void moveCamera(CameraUpdate update) {
		cancelAnimation();
		setCamera(update.apply(camera));
	}

	/** The camera reaches the target after durationMs; callback (may be null) is told then. */
	public final void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
		cancelAnimation();
		final CameraPosition target = update.apply(camera);
		animationCallback = callback;
		animation = new Runnable() {
			@Override
			public void run() {
				animation = null;
				animationCallback = null;
				setCamera(target);
				if (callback != null) {
					callback.onFinish();
				}
			}
		};
		handler.postDelayed(animation, Math.max(0, durationMs));
	}

	private void cancelAnimation() {
		if (animation != null) {
			handler.removeCallbacks(animation);
			animation = null;
			CancelableCallback callback = animationCallback;
			animationCallback = null;
			if (callback != null) {
				callback.onCancel();
			}
		}
	}

	private void setCamera(CameraPosition position) {
		float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
		camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onCameraChangeListener != null) {
					onCameraChangeListener.onCameraChange(camera);
				}
			}
		});
	}

	public final Projection getProjection() {
		// The map still answers after its fragment has left the activity (e.g. on another tab).
		DisplayMetrics metrics = (fragment.getActivity() != null ? fragment.getResources()
				: android.content.res.Resources.getSystem()).getDisplayMetrics();
		View view = fragment.getView();
		int width = view != null && view.getWidth() > 0 ? view.getWidth() : metrics.widthPixels;
		int height = view != null && view.getHeight() > 0 ? view.getHeight() : metrics.heightPixels;
		return new Projection(camera, width, height, metrics.density, padding);
	}

	public final void setPadding(int left, int top, int right, int bottom) {
		padding[0] = left;
		padding[1] = top;
		padding[2] = right;
		padding[3] = bottom;
	}

	public final UiSettings getUiSettings() {
		return uiSettings;
	}

	public final void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public final boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public final Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + (nextMarkerId++), options, this);
		markers.add(marker);
		return marker;
	}

	/** Removes every marker and closes the info window. */
	public final void clear() {
		infoWindowMarker = null;
		infoWindow = null;
		for (Marker marker : markers) {
			marker.markRemoved();
		}
		markers.clear();
	}

	public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public final void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
		onCameraChangeListener = listener;
	}

	public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	/** callback.onMapLoaded() runs once, later on the main thread, unless replaced or cleared first. */
	public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoadedCallback = callback;
		if (callback != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					OnMapLoadedCallback loaded = onMapLoadedCallback;
					onMapLoadedCallback = null;
					if (loaded != null && !destroyed) {
						loaded.onMapLoaded();
					}
				}
			});
		}
	}

	/** Called by Marker.showInfoWindow: asks the adapter for the window's view, as the map does. */
	public final void showInfoWindow(Marker marker) {
		infoWindowMarker = marker;
		infoWindow = null;
		if (infoWindowAdapter != null) {
			infoWindow = infoWindowAdapter.getInfoWindow(marker);
			if (infoWindow == null) {
				infoWindow = infoWindowAdapter.getInfoContents(marker);
			}
		}
	}

	/** Called by Marker.hideInfoWindow. */
	public final void hideInfoWindow(Marker marker) {
		if (infoWindowMarker == marker) {
			infoWindowMarker = null;
			infoWindow = null;
		}
	}

	/** The marker whose info window is open, or null. */
	public final Marker getInfoWindowMarker() {
		return infoWindowMarker;
	}

	/** The view the adapter gave for the open info window, or null. */
	public final View getInfoWindow() {
		return infoWindow;
	}

	/** The markers on the map, in the order they were added. */
	public final List<Marker> getMarkers() {
		return Collections.unmodifiableList(new ArrayList<Marker>(markers));
	}

	/**
	 * A tap on marker. Unless the marker-click listener returns true, the map opens the marker's
	 * info window and centres the camera on it.
	 */
	public final void performMarkerClick(Marker marker) {
		if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
			marker.showInfoWindow();
			animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
		}
	}

	/** A tap on the open info window of marker. */
	public final void performInfoWindowClick(Marker marker) {
		if (onInfoWindowClickListener != null && infoWindowMarker == marker) {
			onInfoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/** A tap on the map away from markers: the open info window closes. */
	public final void performMapClick(LatLng point) {
		infoWindowMarker = null;
		infoWindow = null;
		if (onMapClickListener != null) {
			onMapClickListener.onMapClick(point);
		}
	}
}
