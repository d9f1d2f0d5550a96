/*
 * Robolectric tests of the shift-plan rules: ScheduleSync.refresh gets three fake portal replies
 * in turn over the same shared preferences, then ShiftWindow's Zurich day starts and window edges
 * are checked on a spring clock-change day.
 */
package com.melvetix.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.melvetix.host.Screen;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the shift plan rests on: the sync's failures and the Zurich day and window edges. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
    @Test public void syncKeepsThePlanWhenThePortalFailsOrAnswersForAnotherOwner() {
        SharedPreferences p = Tracker.prefs(Screen.app());
        // commit() writes synchronously, so the token, owner and one-job plan are stored before
        // refresh reads them.
        p.edit().putString("token", "t").putString("owner", "anna").putString("shifts", "[{\"job\":\"A\"}]").commit();
        AccountAccess.Api other = (path, body, nonce) -> new JSONObject().put("owner", "ben").put("shifts", new JSONArray());
        assertFalse(ScheduleSync.refresh(Screen.app(), other));
        // A reply naming another owner counts as a failed sync and raises the error flag.
        assertTrue(p.getBoolean("syncError", false));
        assertFalse(ScheduleSync.refresh(Screen.app(), (path, body, nonce) -> { throw new java.io.IOException("offline"); }));
        // Neither the foreign owner nor the IOException replaced the stored plan.
        assertEquals("[{\"job\":\"A\"}]", p.getString("shifts", ""));
        assertTrue(ScheduleSync.refresh(Screen.app(), (path, body, nonce) -> new JSONObject().put("owner", "anna").put("shifts", new JSONArray())));
        // Reading with a default of true shows that false was actually stored.
        assertFalse(p.getBoolean("syncError", true));
    }

    @Test public void daysAreZurichDaysAndWindowsAreHalfOpen() {
        ZoneId zurich = ZoneId.of("Europe/Zurich");
        long spring = ZonedDateTime.of(2026, 3, 29, 12, 0, 0, 0, zurich).toInstant().toEpochMilli();
        // On the spring clock change the test expects this Zurich day to last only 23 hours.
        assertEquals(23 * Tracker.HOUR, ShiftWindow.midnight(spring, 1) - ShiftWindow.midnight(spring, 0));
        long start = ZonedDateTime.of(2026, 3, 29, 22, 0, 0, 0, zurich).toInstant().toEpochMilli(), end = start + 4 * Tracker.HOUR;
        // The shift runs from 22:00 to 02:00, so 01:00 on the next day still counts as a shift
        // day.
        assertTrue(ShiftWindow.hasShiftToday(start, end, ShiftWindow.midnight(end, 0) + Tracker.HOUR));
        assertFalse(ShiftWindow.hasShiftToday(start, end, ShiftWindow.midnight(end, 1)));
        assertTrue(ShiftWindow.covers(start, end, start - Tracker.LEAD));
        // The window starts exactly LEAD before start, inclusive, and excludes end plus TAIL.
        assertFalse(ShiftWindow.covers(start, end, end + Tracker.TAIL));
    }
}
