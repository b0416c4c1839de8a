/*
 * Finds the newest last known location among the enabled providers and stores the city name the
 * Geocoder gives for it in a static field.
 */
package com.bratero.radar.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import java.util.List;
import java.util.Locale;

/**
 * Names the city of the last known location through Geocoder.
 */
public class GetLocationInfo {
    /**
     * Keeps its old value when no location or no address is found, so callers may read a stale or
     * empty name.
     */
    public static String cityName = "";

    @SuppressWarnings("MissingPermission")
    public static void getCNBylocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = null;
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time, e.g. a GPS fix taken after the network fix
                // wins whichever provider is listed first.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
            if (location == null) {
                return;
            }
            // Only one address is asked for, and Locale.CHINA makes the names come back in
            // Chinese.
            List<Address> addresses = new Geocoder(context, Locale.CHINA)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                cityName = addresses.get(0).getLocality();
            }
        } catch (Exception e) {
            // Any failure, such as the geocoder having no service, is only printed and the city
            // name is left as it was.
            e.printStackTrace();
        }
    }
}
