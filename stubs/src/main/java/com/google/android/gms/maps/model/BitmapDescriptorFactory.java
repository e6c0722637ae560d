// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Maps Android
// API v2 (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** Copies the image, as the library does, so the caller can recycle its bitmap afterwards. */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		Bitmap.Config config = image.getConfig() != null ? image.getConfig() : Bitmap.Config.ARGB_8888;
		return new BitmapDescriptor(image.copy(config, false));
	}
}
