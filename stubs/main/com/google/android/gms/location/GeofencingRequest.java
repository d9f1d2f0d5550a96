/*
 * Stand-in for Play services' GeofencingRequest: the fences to add and the initial trigger.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    private final List<Geofence> fences;

    private GeofencingRequest(List<Geofence> fences) { this.fences = fences; }

    public List<Geofence> getGeofences() { return Collections.unmodifiableList(fences); }

    public static final class Builder {
        private final List<Geofence> fences = new ArrayList<>();
        private int trigger;

        /**
         * The trigger is stored but never read, and no getter exposes it; Play services returns it
         * from getInitialTrigger.
         */
        public Builder setInitialTrigger(int trigger) { this.trigger = trigger; return this; }
        public Builder addGeofences(List<Geofence> list) { fences.addAll(list); return this; }

        public GeofencingRequest build() {
            if (fences.isEmpty()) throw new IllegalArgumentException("No geofence has been added");
            return new GeofencingRequest(new ArrayList<>(fences));
        }
    }
}
