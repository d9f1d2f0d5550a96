/*
 * Stand-in for Play services' geofencing client: keeps the fences registered per PendingIntent
 * and answers with completed Tasks from the served play-services-tasks package.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    private final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<>();

    GeofencingClient() {}

    public synchronized Task<Void> addGeofences(GeofencingRequest request, PendingIntent receiver) {
        registered.computeIfAbsent(receiver, key -> new ArrayList<>()).addAll(request.getGeofences());
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeGeofences(PendingIntent receiver) {
        registered.remove(receiver);
        return Tasks.forResult(null);
    }

    /** The fences live now by the intent they report to, for a run to inspect and trigger. */
    public synchronized Map<PendingIntent, List<Geofence>> fences() {
        return new LinkedHashMap<>(registered);
    }
}
