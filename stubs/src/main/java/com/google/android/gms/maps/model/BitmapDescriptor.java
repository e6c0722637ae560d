// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Maps Android API v2
// (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * A marker image. It keeps its own copy of the bitmap, so the caller may recycle the bitmap it
 * passed to BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {

	private final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** The copied image (stand-in accessor; nothing draws it). */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
