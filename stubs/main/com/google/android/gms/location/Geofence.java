/*
 * Stand-in for Play services' Geofence: a circular region with an id, transitions and expiry.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();
    double getLatitude();
    double getLongitude();
    float getRadius();
    int getTransitionTypes();

    final class Builder {
        private String id;
        private double latitude, longitude;
        private float radius;
        private int transitions, responsiveness;
        private long expiration;

        public Builder setRequestId(String id) { this.id = id; return this; }
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude; this.longitude = longitude; this.radius = radius; return this;
        }
        public Builder setTransitionTypes(int transitions) { this.transitions = transitions; return this; }
        public Builder setExpirationDuration(long expiration) { this.expiration = expiration; return this; }
        public Builder setNotificationResponsiveness(int millis) { responsiveness = millis; return this; }

        public Geofence build() {
            // Only the id, the transition types and a positive radius are checked here; Play
            // services also rejects a fence whose expiration or circular region was never set.
            if (id == null || transitions == 0 || radius <= 0) throw new IllegalArgumentException("geofence");
            String requestId = id;
            double lat = latitude, lon = longitude;
            float r = radius;
            int types = transitions;
            String text = id + " @" + latitude + "," + longitude + " r" + radius + " t" + transitions
                    + " for " + expiration + " ms";
            return new Geofence() {
                @Override public String getRequestId() { return requestId; }
                @Override public double getLatitude() { return lat; }
                @Override public double getLongitude() { return lon; }
                @Override public float getRadius() { return r; }
                @Override public int getTransitionTypes() { return types; }
                @Override public String toString() { return text; }
            };
        }
    }
}
