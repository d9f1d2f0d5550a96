/* Stand-in for Play services' LocationRequest: the update parameters the app asks for. */
package com.google.android.gms.location;

public final class LocationRequest {
    final int priority;
    final long interval, minInterval, maxDelay, maxAge, duration;

    private LocationRequest(Builder b) {
        priority = b.priority; interval = b.interval; minInterval = b.minInterval;
        maxDelay = b.maxDelay; maxAge = b.maxAge; duration = b.duration;
    }

    public long getDurationMillis() { return duration; }

    public static final class Builder {
        private final int priority;
        private final long interval;
        /**
         * Left unset, the minimum update interval stays 0 here, while Play services defaults it to
         * the interval.
         */
        private long minInterval, maxDelay, maxAge, duration = Long.MAX_VALUE;

        public Builder(int priority, long interval) { this.priority = priority; this.interval = interval; }
        public Builder setMinUpdateIntervalMillis(long value) { minInterval = value; return this; }
        public Builder setMaxUpdateDelayMillis(long value) { maxDelay = value; return this; }
        public Builder setMaxUpdateAgeMillis(long value) { maxAge = value; return this; }
        public Builder setDurationMillis(long value) { duration = value; return this; }
        public LocationRequest build() {
            if (duration <= 0) throw new IllegalArgumentException("duration");
            return new LocationRequest(this);
        }
    }
}
