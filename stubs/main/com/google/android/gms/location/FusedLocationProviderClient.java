/*
 * Stand-in for Play services' fused location client. Requests are kept per PendingIntent so a run
 * can see them; the last location comes from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FusedLocationProviderClient {
    private static final Map<PendingIntent, LocationRequest> REQUESTS = new LinkedHashMap<>();
    private final Context context;

    FusedLocationProviderClient(Context context) { this.context = context; }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent receiver) {
        synchronized (REQUESTS) { REQUESTS.put(receiver, request); }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent receiver) {
        synchronized (REQUESTS) { REQUESTS.remove(receiver); }
        return Tasks.forResult(null);
    }

    /** The live update requests, for a run to inspect. */
    public static Map<PendingIntent, LocationRequest> requests() {
        synchronized (REQUESTS) { return new LinkedHashMap<>(REQUESTS); }
    }

    public Task<Location> getLastLocation() {
        LocationManager manager = context.getSystemService(LocationManager.class);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
        }
        return Tasks.forResult(best);
    }
}
