/*
 * Keeps a worker's confirmed shift plan in private shared preferences and turns it into background
 * location monitoring: geofences around each shift's work location, a re-arm alarm and journey
 * updates. A periodic job and a one-off job refresh the plan. arm reads the stored shifts, builds
 * a stamp describing the fences it wants, and does nothing when that stamp is unchanged and the
 * fences are far from expiry. Each attempt writes a fresh id under "arming" before any
 * asynchronous geofence call, and the later callbacks check that id before writing results, so an
 * older attempt cannot overwrite a newer one. disarm drops the armed state, while stop wipes the
 * whole preferences file.
 */
package com.melvetix.app.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Tracker {

    /**
     * One hour in milliseconds (60 × 60 × 1000); the other durations here are multiples of it.
     */
    static final long HOUR = 3_600_000L;
    /**
     * Job id of the periodic plan refresh; the one-off refresh uses JOB + 1, and stop cancels both
     * ids.
     */
    static final int JOB = 3391;
    /**
     * Used by inWindow and ShiftWindow: the window opens six hours before the shift start and closes six
     * hours after its end.
     */
    static final long LEAD = 6 * HOUR;
    static final long TAIL = 6 * HOUR;

    /**
     * Prefix on the request id of the wide outer fence, so it differs from the site fence of the
     * same shift, whose id is the bare key.
     */
    static final String OUTER = "distance:";

    /**
     * All tracking state lives in this one private file, which is why stop can clear everything
     * with a single clear().
     */
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("personal_job_location", Context.MODE_PRIVATE);
    }

    /**
     * Fine location is always required; from Android 10 (Q) background location must also be
     * granted, while on older releases fine location alone is enough.
     */
    static boolean allowed(Context c) {
        if (c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || c.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A missing key reads as "[]" and malformed JSON yields an empty array instead of throwing, so
     * callers can iterate without checks.
     */
    static JSONArray readList(SharedPreferences p, String key) {
        try {
            return new JSONArray(p.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Drops visits whose "created" time is more than 30 days old (30 × 24 × HOUR = 2,592,000,000
     * ms); a missing "created" reads as 0 and is dropped, as are entries that are not objects.
     * Expired or unparsable "motion:" entries and old "day:", "late:" and "pause:" values are
     * removed too, all through one editor applied at the end.
     */
    static void prune(SharedPreferences p) {
        long cutoff = System.currentTimeMillis() - 30L * 24 * HOUR;
        JSONArray visits = readList(p, "visits");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < visits.length(); i++) {
            JSONObject visit = visits.optJSONObject(i);
            if (visit != null && visit.optLong("created") >= cutoff) {
                kept.put(visit);
            }
        }
        SharedPreferences.Editor edit = p.edit();
        for (String key : p.getAll().keySet()) {
            if (key.startsWith("motion:")) {
                try {
                    // A missing "until" reads as 0, so such an entry counts as expired and is
                    // removed.
                    if (new JSONObject(p.getString(key, "{}")).optLong("until") <= System.currentTimeMillis()) {
                        edit.remove(key);
                    }
                } catch (JSONException e) {
                    edit.remove(key);
                }
            }
        }
        // The list is rewritten only if something was actually dropped.
        if (kept.length() != visits.length()) edit.putString("visits", kept.toString());
        for (String key : p.getAll().keySet()) {
            if ((key.startsWith("day:") || key.startsWith("late:") || key.startsWith("pause:"))
                    && p.getLong(key, 0) < cutoff) {
                edit.remove(key);
            }
        }
        edit.apply();
    }

    /**
     * Identifies a shift by job and start time, e.g. job "A7" starting at 5000 gives "A7_5000";
     * this key appears in fence ids, stamps and the "pause:" keys.
     */
    static String key(JSONObject s) {
        return s.optString("job") + "_" + s.optLong("start_ms");
    }

    /**
     * Without a stored token there is no account and nothing happens. If permission is missing,
     * fences are withdrawn, but only when something was armed or arming.
     */
    static void restorePermission(Context c) {
        SharedPreferences p = prefs(c);
        if (p.getString("token", "").isEmpty()) return;
        if (!allowed(c)) {
            if (p.contains("armed") || p.contains("arming")) disarm(c);
            return;
        }
        // Runs once per install of the preference: a worker counts as opted out if a base position
        // exists but tracking was off, and "tracking" is set to the opposite of that choice.
        if (!p.contains("trackingOptOut")) {
            boolean optOut = p.contains("baseLat") && !p.getBoolean("tracking", false);
            p.edit().putBoolean("trackingOptOut", optOut).putBoolean("tracking", !optOut).apply();
        }
        // A non-forced arm, so unchanged fences are kept as they are.
        if (!p.getBoolean("trackingOptOut", false)) arm(c, false);
    }

    /** Has the worker paused tracking for this shift? */
    static boolean paused(SharedPreferences p, JSONObject s) {
        // Only the key's presence matters here; the stored end time is used by prune.
        return p.contains("pause:" + key(s));
    }

    /**
     * Pause or resume tracking for one shift without touching the plan, and re-arm right away.
     */
    static void pause(Context c, JSONObject s, boolean on) {
        SharedPreferences.Editor e = prefs(c).edit();
        if (on) {
            // keyed by the route, so pausing one job can never mute a neighbour
            e.putLong("pause:" + key(s), s.optLong("end_ms"));
        } else {
            e.remove("pause:" + key(s));
        }
        // Clearing "armed" makes monitoring report the shift as unwatched until the new fences
        // have been accepted.
        e.remove("armed").apply();
        arm(c, true);
    }

    /** Is the clock inside the shift's tracking window? */
    static boolean inWindow(JSONObject s, long now) {
        // Half-open window: for a shift from 10:00 to 18:00 this is true from 04:00 up to, but not
        // including, 24:00.
        return s.optLong("start_ms") - LEAD <= now && now < s.optLong("end_ms") + TAIL;
    }

    /**
     * Does this worker have a schedule we trust? The plan must belong to a linked account and
     * have been fetched within the last twelve hours.
     */
    static boolean currentPlan(SharedPreferences p, long now) {
        // fetched <= now rejects a fetch time in the future, e.g. after the clock was set back; a
        // plan fetched at 08:00 stays current until just before 20:00.
        long fetched = p.getLong("fetched", 0);
        return !p.getString("owner", "").isEmpty()
                && !p.getString("token", "").isEmpty()
                && fetched > 0 && fetched <= now
                && now - fetched < 12 * HOUR;
    }

    /** Is there a confirmed shift today in a current plan? */
    static boolean confirmedToday(SharedPreferences p, long now) {
        // Without a current plan no shift counts, even if one is stored.
        if (!currentPlan(p, now)) return false;
        JSONArray shifts = readList(p, "shifts");
        for (int i = 0; i < shifts.length(); i++) {
            // Any single shift today is enough; entries that are not objects are skipped.
            JSONObject shift = shifts.optJSONObject(i);
            if (shift != null && ShiftWindow.hasShiftToday(
                    shift.optLong("start_ms"), shift.optLong("end_ms"), now)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Is device location switched on? {@link #allowed} only covers this app's permissions.
     */
    static boolean locationOn(Context c) {
        // Without a location service the device counts as off.
        LocationManager lm = c.getSystemService(LocationManager.class);
        if (lm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return lm.isLocationEnabled();
        }
        // Before Android 9 either the GPS or the network provider being on counts as location on.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Do we hold live monitoring for this shift at this timestamp? Besides the settings and the
     * shift window, either the work fences or motion detection must be armed for the shift and
     * not yet expired.
     */
    static boolean monitoring(Context c, JSONObject s, long now) {
        SharedPreferences p = prefs(c);
        // The cheap global checks run first; any failure means the shift is not monitored.
        if (!p.getBoolean("tracking", false) || !allowed(c) || !locationOn(c)) return false;
        if (!currentPlan(p, now) || paused(p, s)) return false;
        if (!ShiftWindow.covers(s.optLong("start_ms"), s.optLong("end_ms"), now)) return false;
        // The armed stamp lists entries as key:lat:lon:end, so searching for the key followed by a
        // colon finds this shift's fence entry.
        boolean workFence = p.getLong("expires", 0) > now
                && p.getString("armed", "").contains(key(s) + ":");
        // arm clears the motion keys at the start of every attempt.
        boolean motion = p.getLong("motionExpires", 0) > now
                && p.getString("motionArmed", "").contains(key(s) + ":");
        return workFence || motion;
    }

    /**
     * Always the same request code and intent, so FLAG_UPDATE_CURRENT yields the same
     * PendingIntent and removeGeofences(receiver(c)) reaches fences registered earlier. The
     * geofencing API adds transition data to the intent, which requires a mutable PendingIntent
     * from Android 12 on.
     */
    static PendingIntent receiver(Context c) {
        return PendingIntent.getBroadcast(c, 0, new Intent(c, FenceEvents.class),
                PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0));
    }

    /**
     * Request code 1 keeps this distinct from the geofence intent; the same identity on every call
     * lets cancel match the alarm set in arm.
     */
    static PendingIntent alarm(Context c) {
        return PendingIntent.getBroadcast(c, 1, new Intent(c, Rearm.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedule the periodic, persisted plan refresh and one refresh right away.
     */
    static void schedule(Context c) {
        // Scheduling the same id replaces any existing job instead of adding a second one; 15
        // minutes is the shortest period the platform allows, and a persisted job survives a
        // reboot.
        JobScheduler js = c.getSystemService(JobScheduler.class);
        ComponentName who = new ComponentName(c, ScheduleSync.class);
        js.schedule(new JobInfo.Builder(JOB, who)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60_000L)
                .setPersisted(true)
                .build());
        refreshOnce(c);
    }

    /**
     * Uses its own id so it does not replace the periodic job; with an override deadline, the job
     * runs when the deadline is reached even if the network constraint is still unmet.
     */
    static void refreshOnce(Context c) {
        c.getSystemService(JobScheduler.class).schedule(
                new JobInfo.Builder(JOB + 1, new ComponentName(c, ScheduleSync.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        // run within thirty seconds
                        .setOverrideDeadline(30_000L)
                        .build());
    }

    static void disarm(Context c) {
        // The plan and settings stay; only the live monitoring state and the re-arm alarm go.
        JourneyUpdates.stop(c);
        prefs(c).edit().remove("armed").remove("arming").remove("expires").remove("status").apply();
        c.getSystemService(AlarmManager.class).cancel(alarm(c));
        // Removing geofences needs location permission, so without it the call is skipped.
        if (!allowed(c)) return;
        LocationServices.getGeofencingClient(c).removeGeofences(receiver(c));
    }

    /**
     * Clear all tracking state and cancel every notification, job, alarm and geofence. The
     * plan, visits and motion checkpoints must not survive into the next account.
     */
    static void stop(Context c) {
        // The credit store is only disabled when it actually holds a key.
        if (CreditStore.prefs(c).contains("key")) CreditStore.disable(c);
        JourneyUpdates.stop(c);
        prefs(c).edit().clear().apply();
        c.getSystemService(NotificationManager.class).cancelAll();
        // Runs after the preferences have been cleared and all notifications cancelled.
        JobNotices.plan(c);
        c.getSystemService(AlarmManager.class).cancel(alarm(c));
        c.getSystemService(JobScheduler.class).cancel(JOB);
        c.getSystemService(JobScheduler.class).cancel(JOB + 1);
        // As in disarm, fence removal is only attempted while permission is still held.
        if (!allowed(c)) return;
        LocationServices.getGeofencingClient(c).removeGeofences(receiver(c));
    }

    static void arm(Context c, boolean force) {
        // Convenience form with a callback that does nothing.
        arm(c, force, () -> {});
    }

    /**
     * Reconcile background listeners with the current confirmed plan.
     *
     * <p>Short site geofences confirm arrival at and departure from the location; a wider outer
     * fence notices when the worker has left the area. The callback runs once the geofence
     * request has settled or was skipped.</p>
     */
    static void arm(Context c, boolean force, Runnable done) {
        SharedPreferences p = prefs(c);
        // With the feature or tracking off, existing fences are left as they are and only the
        // callback runs.
        if (!p.getBoolean("enabled", false) || !p.getBoolean("tracking", false)) {
            done.run();
            return;
        }
        // Losing permission or device location clears the armed state and sets a status; fences
        // are not removed on this path.
        if (!allowed(c) || !locationOn(c)) {
            JourneyUpdates.stop(c);
            p.edit().remove("arming").remove("expires").remove("armed")
                    .putString("status", "Standortberechtigung fehlt.").apply();
            done.run();
            return;
        }
        long now = System.currentTimeMillis();
        // Nothing is armed beyond twelve hours after the last plan fetch.
        long ceiling = p.getLong("fetched", 0) + 12 * HOUR;
        JSONArray shifts = readList(p, "shifts");
        ArrayList<JSONObject> active = new ArrayList<>();
        ArrayList<String> stamps = new ArrayList<>();
        // Shifts that are eligible for monitoring but have no stored coordinate or do not fit
        // into the fence limit. Counted so the worker is told that a shift needs attention.
        int noPoint = 0;
        // The latest moment any armed fence is still live.
        long planEnd = 0;
        // The next moment the set of watched shifts changes; the re-arm alarm fires then.
        long nextEntry = Long.MAX_VALUE;
        // currentPlan is checked on every pass; when the plan is not current, no shift becomes
        // active, so the fences are withdrawn below and the alarm is cancelled.
        for (int i = 0; i < shifts.length() && currentPlan(p, now); i++) {
            JSONObject shift = shifts.optJSONObject(i);
            if (shift == null) continue;
            long s = shift.optLong("start_ms");
            long e = shift.optLong("end_ms");
            // Shifts with a missing start, or an end not after the start, are ignored.
            if (s <= 0 || e <= s) continue;

            long liveFrom = ShiftWindow.begin(s);
            // a fence never outlives the plan it was built from
            long liveTo = Math.min(ShiftWindow.end(e), ceiling);
            if (liveTo <= now) continue;
            // nextEntry is updated before the pause and coordinate checks, so paused and unplaced
            // shifts still trigger a re-arm when their window opens or closes. Example at 09:00: a
            // window opening at 12:00 and another open until 15:00 give nextEntry 12:00.
            if (liveFrom > now) nextEntry = Math.min(nextEntry, liveFrom);
            else nextEntry = Math.min(nextEntry, liveTo);
            if (liveFrom > now) continue; // window not open yet
            // Paused shifts are not counted as needing attention.
            if (paused(p, shift)) continue;
            if (shift.isNull("lat") || shift.isNull("lon")) {
                noPoint++;
                continue;
            }

            // The limit is 95 shifts; workFences adds up to two fences per shift but stops at 100,
            // so site fences come first and later shifts may go without an outer fence. Shifts
            // beyond 95 are counted with those lacking a coordinate.
            if (active.size() < 95) {
                planEnd = Math.max(planEnd, liveTo);
                // every field here feeds a geofence parameter, so a change to any of them
                // changes the stamp and forces a re-arm
                stamps.add(key(shift) + ":" + shift.optDouble("lat") + ":"
                        + shift.optDouble("lon") + ":" + shift.optLong("end_ms"));
                active.add(shift);
            } else {
                noPoint++;
            }
        }
        // copies for the callbacks below
        final int unplaced = noPoint;
        final long until = planEnd;
        // Nothing ahead means no re-arm is needed, so any pending alarm is cancelled.
        if (nextEntry == Long.MAX_VALUE) c.getSystemService(AlarmManager.class).cancel(alarm(c));
        // The delay comes from wall-clock times but runs on elapsed realtime, and it is at least
        // one second; e.g. now 09:00 and nextEntry 12:00 fire three hours of elapsed time later.
        // This alarm also fires while the device is idle.
        if (nextEntry != Long.MAX_VALUE) c.getSystemService(AlarmManager.class).setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Math.max(1000, nextEntry - now),
                alarm(c));

        // The list prints as "[a, b]", so an empty plan gives the prefix followed by "[]", and an
        // unchanged plan reproduces exactly the stored string.
        String stamp = "work-radius-v2:" + stamps;
        // An interrupted motion check always forces a rebuild. Example: fences expiring at 10:20
        // checked at 10:10 are inside the 15-minute margin and get renewed.
        if (!force && !p.getBoolean("motionError", false)
                && stamp.equals(p.getString("armed", ""))) {
            // A fence whose expiry is near must be renewed even though its contents are still
            // correct.
            if (active.isEmpty()
                    || p.getLong("expires", 0) > now + 15 * 60_000L) { done.run(); return; }
        }

        // Unique per attempt; the callbacks below compare it with the stored "arming" value.
        String attemptId = UUID.randomUUID().toString();
        // A failed refresh must not leave an old geofence active behind a new status. Replace
        // the state first and only return to "armed" after Google accepted the new request.
        p.edit().putString("arming", attemptId).remove("armed")
                .remove("motionArmed").remove("motionExpires").apply();
        GeofencingClient client = LocationServices.getGeofencingClient(c);
        // Journey updates start before the old fences are removed, with the plan end, attempt id
        // and stamp.
        if (!active.isEmpty()) JourneyUpdates.start(c, planEnd, attemptId, stamp);
        // The complete listener runs whether the removal succeeded or failed, so arming continues
        // either way.
        client.removeGeofences(receiver(c)).addOnCompleteListener(removed -> {
            // a newer attempt took over while this one was still being withdrawn — accepting
            // *our* fence now would revive geometry that has already been replaced
            if (!attemptId.equals(p.getString("arming", ""))) { done.run(); return; }
            // With nothing to watch, the stamp is still stored so the next unforced arm with the
            // same empty plan returns early; the status says whether some shifts lacked a
            // location.
            if (active.isEmpty()) {
                JourneyUpdates.stop(c);
                p.edit().remove("expires").putString("armed", stamp)
                        .putString("status", unplaced > 0
                                ? "Arbeitsort ohne eindeutige Koordinaten."
                                : "Wartet auf den nächsten Einsatz.")
                        .apply();
                done.run();
                return;
            }
            // The current time is read again because this callback runs later than arm's own now.
            // Passing ceiling caps each fence at the same moment as liveTo above.
            ArrayList<Geofence> fences = workFences(active, System.currentTimeMillis(), ceiling);
            // If every lifetime ran out while the removal was pending, nothing is written; "armed"
            // stays cleared, so the next arm builds again.
            if (fences.isEmpty()) { done.run(); return; }
            // With an initial enter trigger, a device already inside a site fence reports an entry
            // as soon as the fence is added.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(fences)
                    .build();
            // Checked again because permission may have been revoked while the removal was
            // running.
            if (!allowed(c)) { done.run(); return; }
            try {
                client.addGeofences(request, receiver(c))
                        .addOnSuccessListener(ok -> {
                            // Only the attempt that is still current records the stamp and the
                            // expiry until which the fences are live.
                            if (attemptId.equals(p.getString("arming", ""))) {
                                p.edit().putString("armed", stamp)
                                        .putLong("expires", until)
                                        .putString("status", "Einsatzfenster aktiv."
                                                + (unplaced > 0 ? " Weitere Arbeitsorte bitte prüfen." : ""))
                                        .apply();
                            }
                        })
                        .addOnFailureListener(err -> {
                            // A failure only changes the status; "armed" stays cleared, so the
                            // next unforced arm does not take the early return.
                            if (attemptId.equals(p.getString("arming", ""))) {
                                p.edit().putString("status",
                                        "Standortdienst nicht bereit. Berechtigungen und Gerätestandort prüfen.").apply();
                            }
                        })
                        .addOnCompleteListener(unreported -> done.run());
            } catch (SecurityException unavailable) {
                p.edit().remove("armed").putString("status", "Standortberechtigung fehlt.").apply();
                done.run();
            }
        });
    }

    /**
     * Build the fences for {@code arm}: first a small site fence per shift for arrival and
     * departure, then a wide outer fence per shift for departure, at most 100 in total.
     */
    static ArrayList<Geofence> workFences(List<JSONObject> shifts, long now, long planEnd) {
        // Two passes: the first adds a 150 m site fence per shift for enter and exit, the second a
        // 1000 m outer fence, exit only, whose id carries OUTER. The cap is checked before each
        // add, so 60 shifts give 60 site fences and outer fences for the first 40. Expiry is the
        // time left until the shift's window end or planEnd, whichever is earlier; shifts with
        // none left are skipped.
        ArrayList<Geofence> fences = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            boolean outside = pass == 1;
            for (JSONObject shift : shifts) {
                if (fences.size() == 100) return fences;
                // remaining lifetime, measured from now
                long left = Math.min(ShiftWindow.end(shift.optLong("end_ms")), planEnd) - now;
                if (left <= 0) continue;
                fences.add(new Geofence.Builder()
                        .setRequestId((outside ? OUTER : "") + key(shift))
                        .setCircularRegion(shift.optDouble("lat"), shift.optDouble("lon"),
                                outside ? 1000 : 150)
                        .setTransitionTypes(outside ? Geofence.GEOFENCE_TRANSITION_EXIT
                                : Geofence.GEOFENCE_TRANSITION_ENTER
                                | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .setExpirationDuration(left)
                        .setNotificationResponsiveness(60_000)
                        .build());
            }
        }
        return fences;
    }

    /**
     * Static members only; no instances.
     */
    private Tracker() {}
}
