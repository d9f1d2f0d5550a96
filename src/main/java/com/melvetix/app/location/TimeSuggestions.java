/*
 * The time suggestions the times tab lists: the visits this phone recorded for the signed-in
 * worker that the portal has not yet reported as saved in a report.
 */
package com.melvetix.app.location;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class TimeSuggestions {
    private TimeSuggestions() {}

    /**
     * Keeps the stored order. A visit of another owner, one marked saved by ScheduleSync, and one
     * with neither a time nor a pending question are left out.
     */
    static JSONArray open(SharedPreferences prefs) {
        String owner = prefs.getString("owner", "");
        JSONArray visits = Tracker.readList(prefs, "visits"), open = new JSONArray();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            if (visit == null || !owner.equals(visit.optString("owner")) || visit.optBoolean("saved")) continue;
            boolean timed = visit.optLong("pendingAt") > 0;
            for (int t = 0; t < 4; t++) timed |= visit.optLong("t" + t) > 0;
            if (timed) open.put(visit);
        }
        return open;
    }
}
