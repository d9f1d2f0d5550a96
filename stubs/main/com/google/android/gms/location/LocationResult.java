/*
 * Stand-in for Play services' LocationResult. The batch of fixes travels in the broadcast as the
 * parcelable array list extra LOCATIONS.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class LocationResult {
    public static final String LOCATIONS = "gms.location.result";
    private final List<Location> locations;

    private LocationResult(List<Location> locations) { this.locations = locations; }

    public static LocationResult extractResult(Intent intent) {
        ArrayList<Location> list = intent == null ? null : intent.getParcelableArrayListExtra(LOCATIONS);
        return list == null ? null : new LocationResult(list);
    }

    public List<Location> getLocations() { return locations; }
}
