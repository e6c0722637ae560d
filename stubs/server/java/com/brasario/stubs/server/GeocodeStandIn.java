// Stand-in for the Nominatim reverse-geocoding API (GET reverse?format=json&lat=&lon=&zoom=) that
// BrasaRio.reverseGeoCode calls. Place names are made from the grid cell the point falls in: the
// city is the 0.1-degree cell, the state the 1-degree cell and the country the 10-degree cell,
// e.g. lat -23.55, lon -46.63 -> city "Cell 23.5S 46.6W", state "Region 23S 46W",
// country "Zone 20S 40W". Out-of-range points get Nominatim's error reply.
package com.brasario.stubs.server;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeStandIn {

	public JSONObject reverseReply(Map<String, String> params) throws JSONException {
		double lat, lon;
		try {
			lat = Double.parseDouble(params.get("lat"));
			lon = Double.parseDouble(params.get("lon"));
		} catch (RuntimeException e) {
			return new JSONObject().put("error", "Unable to geocode");
		}
		if (Double.isNaN(lat) || Double.isNaN(lon) || lat < -90 || lat > 90 || lon < -180 || lon > 180)
			return new JSONObject().put("error", "Unable to geocode");
		String city = "Cell " + cell(Math.abs(lat), 0.1) + (lat < 0 ? "S " : "N ") + cell(Math.abs(lon), 0.1) + (lon < 0 ? "W" : "E");
		String state = "Region " + cell(Math.abs(lat), 1) + (lat < 0 ? "S " : "N ") + cell(Math.abs(lon), 1) + (lon < 0 ? "W" : "E");
		String country = "Zone " + cell(Math.abs(lat), 10) + (lat < 0 ? "S " : "N ") + cell(Math.abs(lon), 10) + (lon < 0 ? "W" : "E");
		JSONObject address = new JSONObject();
		// Zoom 10 and above names the city, coarser zooms stop at the state
		int zoom = 18;
		try {
			zoom = Integer.parseInt(params.get("zoom"));
		} catch (RuntimeException e) {
			// default zoom
		}
		if (zoom >= 10)
			address.put("city", city);
		address.put("state", state);
		address.put("country", country);
		address.put("country_code", "zz");
		JSONObject reply = new JSONObject();
		reply.put("place_id", (long) ((Math.floor((lat + 90) * 10) * 3600) + Math.floor((lon + 180) * 10)));
		reply.put("lat", String.valueOf(lat));
		reply.put("lon", String.valueOf(lon));
		reply.put("display_name", (zoom >= 10 ? city + ", " : "") + state + ", " + country);
		reply.put("address", address);
		return reply;
	}

	/** Lower edge of the cell of the given size, e.g. 23.55 with 0.1 -> "23.5", with 10 -> "20". */
	private static String cell(double value, double size) {
		double edge = Math.floor(value / size + 1e-9) * size;
		return size < 1 ? String.format(Locale.US, "%.1f", edge) : String.valueOf((int) edge);
	}
}
