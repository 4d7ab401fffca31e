package com.jalvitro.movirosario.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the last fix of any provider in two statics, which the screens wait on from a background
 * thread (0 = no fix yet) and set back to 0 once they have used it.
 */
public class MyLocationListener implements LocationListener {

    /**
     * Volatile so the waiting thread sees each write. A reader that sees the new latitude also
     * sees the longitude written before it.
     */
    public static volatile double latitude;
    public static volatile double longitude;

    @Override
    public void onLocationChanged(Location loc) {
        // Longitude first: the waiting screens take a nonzero latitude as a whole fix.
        longitude = loc.getLongitude();
        latitude = loc.getLatitude();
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
}
