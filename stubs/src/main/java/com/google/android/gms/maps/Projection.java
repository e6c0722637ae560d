// Stand-in for com.google.android.gms.maps.Projection of Google Maps Android API v2
// (Google Play services), which no registry serves in its v2 form.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Converts between map view pixels and latitude/longitude for one camera, with the Web Mercator
 * projection the library uses: the whole world is 256 dp wide at zoom 0 and doubles with each
 * zoom level. The camera target sits at the centre of the view less its padding. No tilt or
 * bearing. Like the library's, a Projection is a snapshot of the camera it was made for.
 */
public final class Projection {

	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double worldSize;
	private final double centerX;
	private final double centerY;

	Projection(CameraPosition camera, int width, int height, float density, int[] padding) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
		this.centerX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
		this.centerY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
	}

	private double worldX(double longitude) {
		return (longitude + 180.0) / 360.0 * worldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	/** Pixel position of location in the map view; it may lie outside the view. */
	public Point toScreenLocation(LatLng location) {
		double dx = worldX(location.longitude) - worldX(camera.target.longitude);
		// take the shorter way round the world
		if (dx > worldSize / 2) {
			dx -= worldSize;
		} else if (dx < -worldSize / 2) {
			dx += worldSize;
		}
		double dy = worldY(location.latitude) - worldY(camera.target.latitude);
		return new Point((int) Math.round(centerX + dx), (int) Math.round(centerY + dy));
	}

	/** Location under a pixel of the map view. */
	public LatLng fromScreenLocation(Point point) {
		double x = worldX(camera.target.longitude) + (point.x - centerX);
		double y = worldY(camera.target.latitude) + (point.y - centerY);
		y = Math.max(0, Math.min(worldSize, y));
		double longitude = x / worldSize * 360.0 - 180.0;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
		return new LatLng(latitude, longitude);
	}

	/** Corners of the whole view. When the view is wider than the world, longitudes span -180..180. */
	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = fromScreenLocation(new Point(0, 0));
		LatLng farRight = fromScreenLocation(new Point(width, 0));
		LatLng nearLeft = fromScreenLocation(new Point(0, height));
		LatLng nearRight = fromScreenLocation(new Point(width, height));
		LatLngBounds bounds;
		if (width >= worldSize) {
			bounds = new LatLngBounds(new LatLng(nearLeft.latitude, -180.0),
					new LatLng(farRight.latitude, 179.999999));
		} else {
			bounds = new LatLngBounds(new LatLng(nearLeft.latitude, nearLeft.longitude),
					new LatLng(farRight.latitude, farRight.longitude));
		}
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
	}
}
