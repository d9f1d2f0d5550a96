/*
 * Robolectric tests of Visit.record, which fills a four-slot array of step times, and of
 * Tracker.workFences, whose result is capped at 100 fences.
 */
package com.melvetix.app.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules visits and fences rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackingRulesTest {
    @Test public void visitStepsKeepTheirOrderInTime() {
        long[] t = {100, 200, 0, 0};
        // Refused: 150 is earlier than step 1's time of 200.
        assertFalse(Visit.record(t, 2, 150));
        // Refused: slot 1 already holds 200.
        assertFalse(Visit.record(t, 1, 300));
        assertTrue(Visit.record(t, 2, 300));
        assertArrayEquals(new long[]{100, 200, 300, 0}, t);
        // Step 2 is still zero, so step 3 cannot be set.
        assertFalse(Visit.record(new long[]{100, 200, 0, 0}, 3, 400));
    }

    @Test public void fencesStopAtOneHundredSiteFencesFirst() throws Exception {
        long now = System.currentTimeMillis();
        List<JSONObject> shifts = new ArrayList<>();
        for (int i = 0; i < 60; i++) shifts.add(new JSONObject().put("job", "J" + i).put("start_ms", now)
                .put("end_ms", now + Tracker.HOUR).put("lat", 47.0).put("lon", 8.0));
        shifts.add(new JSONObject().put("job", "old").put("start_ms", now - 9 * Tracker.HOUR)
                .put("end_ms", now - 7 * Tracker.HOUR).put("lat", 47.0).put("lon", 8.0));
        List<Geofence> fences = Tracker.workFences(shifts, now, now + 12 * Tracker.HOUR);
        assertEquals(100, fences.size());
        assertEquals("J59_" + now, fences.get(59).getRequestId());
        // Index 59 is the last of the 60 site fences, so site fences come first; the 40 places
        // left go to OUTER fences for J0 to J39.
        assertEquals(Tracker.OUTER + "J39_" + now, fences.get(99).getRequestId());
    }
}
