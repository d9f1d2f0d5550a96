/*
 * Stand-in for Play services' GeofencingEvent. The platform would fill the broadcast; here the
 * extras below carry it: TRANSITION (int), FENCES (string array of request ids), LOCATION (a
 * Location) and ERROR (int, 0 for none).
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    public static final String TRANSITION = "gms.geofence.transition";
    public static final String FENCES = "gms.geofence.ids";
    public static final String LOCATION = "gms.geofence.location";
    public static final String ERROR = "gms.geofence.error";

    private final int error, transition;
    private final List<Geofence> fences;
    private final Location location;

    private GeofencingEvent(int error, int transition, List<Geofence> fences, Location location) {
        this.error = error; this.transition = transition; this.fences = fences; this.location = location;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !(intent.hasExtra(TRANSITION) || intent.hasExtra(ERROR))) return null;
        List<Geofence> fences = null;
        String[] ids = intent.getStringArrayExtra(FENCES);
        if (ids != null) {
            fences = new ArrayList<>();
            for (String id : ids) {
                // Each triggering fence is rebuilt from its id alone, with a fixed region at 0,0
                // of radius 1 and the enter type, so only getRequestId matches the fence as
                // registered, unlike Play services.
                fences.add(new Geofence.Builder().setRequestId(id).setCircularRegion(0, 0, 1)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(ERROR, 0), intent.getIntExtra(TRANSITION, -1),
                fences, intent.getParcelableExtra(LOCATION));
    }

    public boolean hasError() { return error != 0; }
    public int getGeofenceTransition() { return transition; }
    public List<Geofence> getTriggeringGeofences() { return fences; }
    public Location getTriggeringLocation() { return location; }
}
