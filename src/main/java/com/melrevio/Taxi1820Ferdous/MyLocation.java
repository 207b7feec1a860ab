/*
 * Feeds the device's position into DataService.myLat and myLng and records whether the fix came
 * from GPS. getLocation registers one listener on every enabled provider, asking for updates at
 * most every 5 seconds or 5 metres. It also replays each provider's last known fix, so a position
 * exists before the first update arrives. Updates are delivered on the main looper. locating
 * becomes true only when all registrations succeed; a missing permission stops the loop at that
 * provider, and locating keeps its previous value.
 */
package com.melrevio.Taxi1820Ferdous;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/** Follows the device's position into DataService.myLat/myLng; a GPS fix counts as accurate. */
public class MyLocation {

    public void getLocation(Activity activity) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                DataService.myLat = location.getLatitude();
                DataService.myLng = location.getLongitude();
                // The newest fix from any provider overwrites the previous one, so a later network
                // fix replaces a GPS fix and sets isAcurate back to false.
                DataService.isAcurate = LocationManager.GPS_PROVIDER.equals(location.getProvider());
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, 5000, 5, listener, Looper.getMainLooper());
                Location last = manager.getLastKnownLocation(provider);
                if (last != null)
                    listener.onLocationChanged(last);
            }
            DataService.locating = true;
        } catch (SecurityException e) {
            // not allowed yet: LoginActivity asks for the permission and calls again
        }
    }
}
