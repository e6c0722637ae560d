// Stand-in for com.google.android.gms.maps.model.Marker of Google Maps Android API v2
// (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap, made by GoogleMap.addMarker. After GoogleMap.clear() it is removed:
 * showInfoWindow then does nothing.
 */
public final class Marker {

	private final String id;
	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean removed;

	/** Made only by GoogleMap.addMarker. */
	public Marker(String id, MarkerOptions options, GoogleMap map) {
		this.id = id;
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Opens this marker's info window, closing any other, unless the marker was removed. */
	public void showInfoWindow() {
		if (!removed) {
			map.showInfoWindow(this);
		}
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return map.getInfoWindowMarker() == this;
	}

	/** Marks the marker removed; called by GoogleMap. */
	public void markRemoved() {
		removed = true;
	}
}
