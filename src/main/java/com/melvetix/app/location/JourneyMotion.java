/*
 * Tracks movement and time on site from location samples, with all times in epoch milliseconds, to
 * find when a trip started and when a stay at the destination began. sample advances last and
 * keeps an anchor point, starting a new track after a 20-minute gap; sampleSite reads last but
 * never updates it. approach and destination return a time, or 0 when no answer fits.
 */
package com.melvetix.app.location;

final class JourneyMotion {
    static final long GAP = 20 * 60_000L;
    static final long STOP = 45 * 60_000L;
    static final long MINUTE = 60_000L;
    static final int REVIEW_RADIUS = 1000;

    long last;
    long lastOnSite;
    long siteSince;
    long profileSince;
    long firstOutside;
    long farSince;
    long departure;
    double originLat;
    double originLon;
    boolean moving;
    long stationary;
    double lat, lon;

    /**
     * accuracy widens distance both ways: distance - accuracy is the nearest the device could be,
     * and distance + accuracy the farthest. For example, distance 400 with accuracy 30 gives 370,
     * which is beyond 350 so outside time starts, but not beyond 1000.
     */
    void sampleSite(long observed, double distance, float accuracy, boolean built) {
        if (observed - last > GAP || distance - accuracy <= REVIEW_RADIUS) farSince = 0;
        if (distance - accuracy > REVIEW_RADIUS && farSince == 0) farSince = observed;
        if (!built) profileSince = 0;
        else if (profileSince == 0 || observed - last > GAP) profileSince = observed;
        if (observed - last > GAP) firstOutside = 0;
        if (distance + accuracy <= 200) {
            if (siteSince == 0 || observed - last > GAP) siteSince = observed;
            lastOnSite = observed;
        } else siteSince = 0;
        if (distance - accuracy < 350) firstOutside = 0;
        else if (firstOutside == 0) firstOutside = observed;
    }

    boolean confirmedOutside() { return firstOutside > 0 && last - firstOutside >= MINUTE; }

    /**
     * A displacement of 150 or more moves the anchor. A trip starts at the previous sample if the
     * track was not moving or the anchor is at least 45 minutes old. For example, with the anchor
     * at 10:00, last at 10:50 and a large move at 10:55, departure becomes 10:50.
     */
    void sample(long observed, double lat, double lon, double displacement) {
        if (observed <= last) return;
        // First sample or a long gap starts a new track
        if (last == 0 || observed - last > GAP) {
            departure = 0;
            moving = false;
            anchor(observed, lat, lon);
            last = observed;
            return;
        }
        if (displacement >= 150) {
            if (!moving || last - stationary >= STOP) {
                departure = last;
                originLat = this.lat;
                originLon = this.lon;
                moving = true;
            }
            anchor(observed, lat, lon);
        }
        last = observed;
    }

    private void anchor(long observed, double lat, double lon) {
        stationary = observed;
        this.lat = lat;
        this.lon = lon;
    }

    long approach(long reference) {
        return moving && departure > 0 && reference > departure
                && Math.abs(reference - last) <= GAP && last - stationary < STOP
                ? departure : 0;
    }

    /**
     * Profiled stays need 8 minutes of dwell and others need 45. For example, reference 9:00,
     * dwell from 9:10 and last 9:56 return 9:10.
     */
    long destination(long reference, boolean profiled) {
        long required = profiled ? 8 * MINUTE : STOP;
        long dwellStarted = profiled ? Math.max(stationary, profileSince) : stationary;
        return reference > 0 && (moving || profiled) && dwellStarted > reference
                && last - dwellStarted >= required ? dwellStarted : 0;
    }
}
