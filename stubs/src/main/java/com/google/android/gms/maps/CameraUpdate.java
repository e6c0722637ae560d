// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps Android API v2
// (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move made by CameraUpdateFactory: it turns the current camera into the new one.
 */
public final class CameraUpdate {

	interface Move {
		CameraPosition apply(CameraPosition current);
	}

	private final Move move;

	CameraUpdate(Move move) {
		this.move = move;
	}

	CameraPosition apply(CameraPosition current) {
		return move.apply(current);
	}
}
