// Stand-in for com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo of
// LittleFluffyLocationLibrary, which no registry serves.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.Serializable;

/**
 * The latest location fix, read from the platform LocationManager: the newest last-known
 * location of any provider. lastLocationUpdateTimestamp is 0 when no provider has a fix.
 */
public class LocationInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	public long lastLocationUpdateTimestamp;
	public float lastLat;
	public float lastLong;
	public int lastAccuracy;
	public String lastProvider;

	public LocationInfo(Context context) {
		refresh(context);
	}

	public void refresh(Context context) {
		Location best = latestLocation(context);
		if (best != null) {
			// a fix without a time counts as taken now
			lastLocationUpdateTimestamp = best.getTime() > 0 ? best.getTime() : System.currentTimeMillis();
			lastLat = (float) best.getLatitude();
			lastLong = (float) best.getLongitude();
			lastAccuracy = (int) best.getAccuracy();
			lastProvider = best.getProvider();
		}
	}

	public boolean anyLocationDataReceived() {
		return lastLocationUpdateTimestamp > 0;
	}

	static Location latestLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : manager.getProviders(false)) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// no permission for this provider
			}
		}
		return best;
	}

	@Override
	public String toString() {
		return "LocationInfo{" + lastLat + "," + lastLong + " (" + lastProvider + ", " + lastAccuracy + "m) at "
				+ lastLocationUpdateTimestamp + "}";
	}
}
