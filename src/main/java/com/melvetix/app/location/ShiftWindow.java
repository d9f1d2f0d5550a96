/*
 * Time arithmetic around a shift: the tracking window that opens before the start and closes after
 * the end, and calendar days in the Europe/Zurich zone in which every shift is planned.
 */
package com.melvetix.app.location;

import java.util.Calendar;
import java.util.TimeZone;

final class ShiftWindow {
    private ShiftWindow() {}

    /** The tracking window opens Tracker.LEAD before the shift start. */
    static long begin(long start) { return start - Tracker.LEAD; }

    /** The tracking window closes Tracker.TAIL after the shift end. */
    static long end(long end) { return end + Tracker.TAIL; }

    /** Half-open, like Tracker.inWindow: begin(start) counts, end(end) does not. */
    static boolean covers(long start, long end, long t) {
        return begin(start) <= t && t < end(end);
    }

    /** Does the shift run during some part of the Zurich day that holds now? */
    static boolean hasShiftToday(long start, long end, long now) {
        return start < midnight(now, 1) && end > midnight(now, 0);
    }

    /**
     * Start of the Zurich day holding t, moved by days calendar days, so a day with a clock change
     * keeps its 23 or 25 hours.
     */
    static long midnight(long t, int days) {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich"));
        day.setTimeInMillis(t);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, days);
        return day.getTimeInMillis();
    }
}
