/*
 * Records visit transition times in a four-slot array under strict ordering, offers two small time
 * comparisons, and turns a worker's answer about a break into travel and work times.
 */
package com.melvetix.app.location;

/**
 * The four transitions of a visit, recorded strictly in order: each step only once, and only
 * after every earlier step and before none later.
 */
final class Visit {
    static final int LEAVE_BASE = 0, ENTER_SITE = 1, LEAVE_SITE = 2, ENTER_BASE = 3;

    /**
     * Slots hold times, 0 means not recorded, and any broken rule returns false without changing
     * t. Gaps are allowed: with t = {100, 200, 0, 0}, recording slot 2 at 300 succeeds, but at 150
     * it fails because slot 1 is later. Returning home also needs the site departure.
     */
    static boolean record(long[] t, int index, long at) {
        if (index < 0 || index > ENTER_BASE || at <= 0 || t[index] != 0) return false;
        if (index == ENTER_BASE && t[LEAVE_SITE] == 0) return false;
        for (int i = 0; i <= ENTER_BASE; i++) {
            // every recorded step must come before this one, both in order and in time
            if (t[i] != 0 && (i >= index || t[i] >= at)) return false;
        }
        t[index] = at;
        return true;
    }

    private Visit() {}

    /**
     * Whether {@code at} lies inside {@code [start, end)}.
     */
    static boolean askOnExit(long at, long start, long end) {
        // Half-open: equal to start counts, equal to end does not.
        return at >= start && at < end;
    }

    /** Has at least an hour passed since {@code since}? */
    static boolean overdue(long now, long since) {
        // Exactly one hour after since already counts.
        return now >= since + Tracker.HOUR;
    }

    /** Travel and work times derived from the worker's answer about a break. */
    static final class BreakAnswer {
        final long travelStart, travelEnd, resumedWork;

        /**
         * Example: leftAt 100 and resumedAt 160 give travel from 100 to 160 and work resuming at
         * 160. With noTravel every value is 0; when neither resumedAt nor travelEnd is after
         * leftAt, travel starts at leftAt with no end.
         */
        BreakAnswer(boolean noTravel, long leftAt, long resumedAt, long travelEnd) {
            travelStart = noTravel ? 0L : leftAt;
            if (noTravel) {
                travelEnd = 0L;
            } else if (resumedAt > leftAt) {
                // resuming work ends the travel
                travelEnd = resumedAt;
            } else if (travelEnd <= leftAt) {
                travelEnd = 0L;
            }
            this.travelEnd = travelEnd;
            resumedWork = noTravel || resumedAt <= leftAt ? 0L : resumedAt;
        }
    }
}
