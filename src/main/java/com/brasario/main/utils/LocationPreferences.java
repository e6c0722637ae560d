/*
 * Keeps the user's last location and a location-changed flag in a private SharedPreferences file,
 * reached through a lazily created singleton. The preferences and their editor are static and
 * created on the first getInstance call; later contexts are ignored once both exist. The getters
 * return fallback values when no preferences are loaded, and -200 for coordinates never saved.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class LocationPreferences {

    private static final String LOCATION_SHARED_PREFS = "com.brasario.dev_location_preferences";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefsEditor;

    private static LocationPreferences instance;

    private static String user_location_changed = "user_location_changed";

    /**
     * The first call's context fixes which preferences file every later call uses.
     */
    public static LocationPreferences getInstance(Context context) {

        if (instance == null) {
            instance = new LocationPreferences();
        }

        if (sharedPrefs == null) {
            sharedPrefs = context.getSharedPreferences(LOCATION_SHARED_PREFS, Context.MODE_PRIVATE);
        }

        if (prefsEditor == null) {
            prefsEditor = sharedPrefs.edit();
        }

        return instance;
    }

    public boolean getLocationChanged() {
        if (sharedPrefs != null)
            return sharedPrefs.getBoolean(user_location_changed, false);
        else
            return false;
    }

    /**
     * For 12.345678912 the formatter gives "12.3456789"; Locale.US guarantees a '.' separator so
     * Double.valueOf can parse it, and trailing zeros are dropped.
     */
    public double round(double in){
        //round to at most seven decimal places
        DecimalFormat sixDForm = new DecimalFormat("#.#######", new DecimalFormatSymbols(Locale.US));
        String rounded = sixDForm.format(in);
        return Double.valueOf(rounded);
    }

    public void saveLocationChanged(boolean prefVal) {
        if (prefsEditor != null) {
            prefsEditor.putBoolean(user_location_changed, prefVal);
            // commit writes synchronously before returning.
            prefsEditor.commit();
        }
    }

    public void saveUserLocation(double latitude, double longitude) {
        if (prefsEditor != null) {
            // Floats keep about seven significant digits, so a coordinate like -43.1728965 is
            // stored only approximately.
            prefsEditor.putFloat(LATITUDE, (float) latitude);
            prefsEditor.putFloat(LONGITUDE, (float) longitude);
            prefsEditor.commit();
        }
    }

    public float getUserLocationLatitude() {
        // -200 lies outside the latitude range of ±90 and the longitude range of ±180, so it marks
        // a location that was never saved.
        float latitude = -200.0f;
        if (sharedPrefs != null)
            latitude = sharedPrefs.getFloat(LATITUDE, -200);
        return latitude;
    }

    public float getUserLocationLongitude() {
        float longitude = -200.0f;
        if (sharedPrefs != null)
            longitude = sharedPrefs.getFloat(LONGITUDE, -200);
        return longitude;
    }
}
