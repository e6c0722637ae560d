// Stand-in for com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary of
// LittleFluffyLocationLibrary, which no registry serves.
package com.littlefluffytoys.littlefluffylocationlibrary;

import android.content.Context;
import android.content.Intent;

/**
 * Location updates as the library gives them, without its periodic alarms or passive listening:
 * forceLocationUpdate reads the newest last-known fix from the platform LocationManager and, when
 * there is one, broadcasts it to the app as a LocationInfo extra with the periodic action
 * (&lt;prefix&gt;.littlefluffylocationlibrary.LOCATION_CHANGED). With no fix, or before
 * initialiseLibrary, nothing is broadcast.
 */
public final class LocationLibrary {

	private LocationLibrary() {
	}

	public static void initialiseLibrary(Context context, long alarmFrequency, int locationMaxAge,
			boolean broadcastEveryLocationUpdate, String broadcastPrefix) {
		LocationLibraryConstants.broadcastPrefix = broadcastPrefix;
	}

	public static void forceLocationUpdate(Context context) {
		if (LocationLibraryConstants.broadcastPrefix == null) {
			return;
		}
		LocationInfo info = new LocationInfo(context);
		if (!info.anyLocationDataReceived()) {
			return;
		}
		Intent intent = new Intent(LocationLibraryConstants.getLocationChangedPeriodicBroadcastAction());
		intent.setPackage(context.getPackageName());
		intent.putExtra(LocationLibraryConstants.LOCATION_BROADCAST_EXTRA_LOCATIONINFO, info);
		context.sendBroadcast(intent);
	}
}
