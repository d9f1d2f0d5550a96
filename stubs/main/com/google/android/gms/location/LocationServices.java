/*
 * Stand-in for Google Play services' location entry point (a device service that cannot run
 * here). It hands out the two clients the app uses; both keep what the app registers so a run can
 * see the fences and requests that are live.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    private static final GeofencingClient GEOFENCES = new GeofencingClient();

    private LocationServices() {}

    public static GeofencingClient getGeofencingClient(Context context) { return GEOFENCES; }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
