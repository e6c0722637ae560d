/*
 * Takes a location fix delivered by the location library as a serializable extra and stores the
 * coordinates in location preferences. It then pushes them to the app singleton and
 * reverse-geocodes them into a "city, country" string. That string is saved to profile preferences
 * and posted on the EventBus as a LocationAdressUpdated event. Geocoder IO or permission failures
 * are only logged, so the coordinates stay stored even when no address is produced.
 */
package com.brasario.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;

import com.brasario.main.BrasaRio;
import com.brasario.main.event.LocationAdressUpdated;
import com.brasario.main.utils.GHUtils;
import com.brasario.main.utils.LocationPreferences;
import com.brasario.main.utils.Log;
import com.brasario.main.utils.ProfilePreferences;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationReceiver extends BroadcastReceiver {
    static String TAG = "LocationReceiver";
    /**
     * Kept as fields rather than locals; each broadcast overwrites them with the newest fix.
     */
    float latitude;
    float longitude;
    @Override
    public void onReceive(Context context, Intent intent) {
        GHUtils.getInstance().checkVariables(context);
        // When the extra is absent this is null and nothing beyond checkVariables happens.
        LocationInfo locationInfo = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
        if (locationInfo != null) {
            Log.v(TAG, "location received! " + locationInfo.lastLat+":"+locationInfo.lastLong);

            latitude = parseLoc(locationInfo.lastLat);
            longitude = parseLoc(locationInfo.lastLong);
            LocationPreferences.getInstance(context).saveUserLocation(latitude, longitude);
            BrasaRio.getInstance().UpdateLocation(latitude, longitude);

            // Locale.US fixes the language of the returned place names regardless of the device
            // locale.
            Geocoder gcd = new Geocoder(context, Locale.US);
            List<Address> addresses;
            try {
                // Asks for at most one address; the lookup runs synchronously inside onReceive.
                addresses = gcd.getFromLocation(latitude, longitude, 1);
                if (addresses != null) {
                    if (addresses.size() > 0) {
                        // Sub-admin area is preferred and locality is the fallback when it is null
                        // or empty. For example, a null sub-admin area, locality "Lisbon" and
                        // country "Portugal" give "Lisbon, Portugal".
                        String city = addresses.get(0).getSubAdminArea();
                        if(city == null || city.isEmpty()) {
                            city = addresses.get(0).getLocality();
                        }
                        String country = addresses.get(0).getCountryName();
                        // Ends up as "city, country", the city alone or the country alone; when
                        // both are null nothing is saved or posted.
                        String currentAddress = null;
                        if (city != null)
                            currentAddress = city;
                        if (country != null) {
                            if (currentAddress != null)
                                currentAddress += ", " + country;
                            else currentAddress = country;

                        }

                        if (currentAddress != null) {
                            ProfilePreferences.getInstance(context).SaveLocation(currentAddress);
                            Log.i(TAG, "current address: " + currentAddress);
                            LocationAdressUpdated event = new LocationAdressUpdated();
                            event.address = currentAddress;
                            EventBus.getDefault().post(event);
                        }
                    }
                }

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());

            } catch (SecurityException exp) {
                Log.e(TAG, exp.getMessage());
            }
        }

    }

    /**
     * Converts the float to its decimal string, parses that string back, logs the parsed value and
     * returns it.
     */
    public float parseLoc(float fLoc) {
        String sLocation = Float.toString(fLoc);
        sLocation.replace(',', '.');
        float parsedLoc = Float.parseFloat(sLocation);
        Log.v(TAG, "Parsed Loc: " + parsedLoc);
        return parsedLoc;
    }
}
