// Stand-in for com.littlefluffytoys.littlefluffylocationlibrary.LocationLibraryConstants of
// LittleFluffyLocationLibrary, which no registry serves.
package com.littlefluffytoys.littlefluffylocationlibrary;

/**
 * Broadcast actions and the extra under which the LocationInfo travels. The actions start with
 * the broadcast prefix given to LocationLibrary.initialiseLibrary.
 */
public final class LocationLibraryConstants {

	public static final String LOCATION_BROADCAST_EXTRA_LOCATIONINFO = "com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo";

	private static final String LOCATION_CHANGED_PERIODIC_BROADCAST_ACTION = ".littlefluffylocationlibrary.LOCATION_CHANGED";
	private static final String LOCATION_CHANGED_TICKER_BROADCAST_ACTION = ".littlefluffylocationlibrary.LOCATION_CHANGED_TICK";

	static String broadcastPrefix;

	private LocationLibraryConstants() {
	}

	public static String getLocationChangedPeriodicBroadcastAction() {
		return broadcastPrefix + LOCATION_CHANGED_PERIODIC_BROADCAST_ACTION;
	}

	public static String getLocationChangedTickerBroadcastAction() {
		return broadcastPrefix + LOCATION_CHANGED_TICKER_BROADCAST_ACTION;
	}
}
