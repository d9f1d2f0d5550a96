/*
 * Turns batched fused location fixes into per-job motion records and visit times while a shift is
 * monitored. start registers a PendingIntent location request for a time window and stop removes
 * it along with every stored motion record. Fixes reach observe through accept, either from
 * onReceive or from reconcileOnOpen's last known location. observe filters each fix, updates the
 * job's JourneyMotion stored under PREFIX plus the job key, and then may open a visit, withdraw or
 * confirm an exit, or estimate the return in the shared "visits" list. The query helpers read the
 * same stored record, so they only see what observe last saved.
 */
package com.melvetix.app.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JourneyUpdates extends BroadcastReceiver {
    /**
     * Motion records live under this prefix plus Tracker.key(job), and stop deletes every key that
     * starts with it.
     */
    private static final String PREFIX = "motion:";

    /**
     * Wraps Location.distanceBetween and returns the first result slot in metres. Callers pass
     * read's zero defaults when no record exists, so a first fix is measured against latitude 0,
     * longitude 0.
     */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        float[] result = new float[1]; Location.distanceBetween(lat1,lon1,lat2,lon2,result); return result[0];
    }

    private static PendingIntent receiver(Context context) {
        // On API 31 and later the PendingIntent must be mutable so the location service can add
        // the result extras. Request code 982 and the same explicit intent let stop cancel the
        // registration made by start.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        return PendingIntent.getBroadcast(context, 982, new Intent(context, JourneyUpdates.class), flags);
    }

    /**
     * The request lasts only the time left before endsAt; for example endsAt two hours ahead gives
     * a duration of 7,200,000 ms. It returns without recording anything when the window has
     * passed, permission or location is off, or tracking is not confirmed today.
     */
    static void start(Context context, long endsAt, String owner, String arming) {
        long remaining = endsAt - System.currentTimeMillis();
        if (remaining <= 0 || !Tracker.allowed(context) || !Tracker.locationOn(context) ||
                !Tracker.confirmedToday(Tracker.prefs(context), System.currentTimeMillis())) return;
        // High accuracy every 90 s, never faster than 45 s, delivered in batches of up to 3
        // minutes. A max age of 0 rules out cached fixes.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 90_000L)
                .setMinUpdateIntervalMillis(45_000L)
                .setMaxUpdateDelayMillis(3 * 60_000L)
                .setMaxUpdateAgeMillis(0L)
                .setDurationMillis(remaining).build();
        SharedPreferences prefs = Tracker.prefs(context);
        try {
            // Both callbacks run later, so they write only if "arming" still equals owner; an
            // outdated request cannot overwrite a newer arming. A SecurityException from missing
            // permission sets the error flag directly.
            LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, receiver(context))
                    .addOnSuccessListener(task -> {
                        if (owner.equals(prefs.getString("arming", ""))) prefs.edit().remove("motionError").putString("motionArmed", arming).putLong("motionExpires", endsAt).apply();
                    })
                    .addOnFailureListener(task -> {
                        if (owner.equals(prefs.getString("arming", ""))) prefs.edit().putBoolean("motionError", true).apply();
                    });
        } catch (SecurityException exception) { prefs.edit().putBoolean("motionError", true).apply(); }
    }

    static void stop(Context context) {
        SharedPreferences prefs = Tracker.prefs(context);
        // Clears the armed state and error flag in the same edit that drops all motion records, so
        // one apply writes them together.
        SharedPreferences.Editor edit = prefs.edit().remove("motionError").remove("motionArmed").remove("motionExpires");
        for (String key : prefs.getAll().keySet()) if (key.startsWith(PREFIX)) edit.remove(key);
        edit.apply();
        try { LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(receiver(context)); }
        catch (SecurityException ignored) { }
    }

    /**
     * Every field is read with opt defaults of zero or false. If the stored string does not parse,
     * the constructor throws before any field is set and a blank motion is returned.
     */
    private static JourneyMotion read(SharedPreferences preferences, String key) {
        JourneyMotion motion = new JourneyMotion();
        try {
            // These short keys must match the ones observe writes. The extra "until" value written
            // there is not read back here.
            JSONObject object = new JSONObject(preferences.getString(key, "{}"));
            motion.lat = object.optDouble("lat", 0); motion.lon = object.optDouble("lon", 0);
            motion.last = object.optLong("last"); motion.stationary = object.optLong("stop");
            motion.departure = object.optLong("depart"); motion.originLat = object.optDouble("originLat", 0);
            motion.originLon = object.optDouble("originLon", 0); motion.moving = object.optBoolean("moving");
            motion.lastOnSite = object.optLong("onSite"); motion.siteSince = object.optLong("siteSince");
            motion.firstOutside = object.optLong("outside"); motion.farSince = object.optLong("farSince");
            motion.profileSince = object.optLong("profileSince");
        } catch (JSONException ignored) { }
        return motion;
    }

    static long lastOnSite(SharedPreferences preferences, JSONObject job) {
        return read(preferences, PREFIX + Tracker.key(job)).lastOnSite;
    }

    /**
     * True only for a moving record whose last fix is not after at, is less than 20 minutes before
     * it, and came less than 45 minutes after the last stationary time. Example: last fix 10
     * minutes earlier and stationary 30 minutes before that gives true.
     */
    static boolean possibleTravel(SharedPreferences preferences, JSONObject job, long at) {
        JourneyMotion motion = read(preferences, PREFIX + Tracker.key(job));
        return motion.moving && at >= motion.last && at - motion.last < JourneyMotion.GAP &&
                motion.last - motion.stationary < JourneyMotion.STOP;
    }

    /**
     * Returns the approach time from motion.approach(anchor), or 0 to mean none. optDouble yields
     * NaN for a missing coordinate, hence the finiteness checks. An origin within 300 m of the
     * site counts as no journey.
     */
    static long approach(SharedPreferences preferences, JSONObject job, long anchor) {
        JourneyMotion motion = read(preferences, PREFIX + Tracker.key(job));
        long candidate = motion.approach(anchor);
        if (!Double.isFinite(job.optDouble("lat")) || !Double.isFinite(job.optDouble("lon")) ||
                metres(motion.originLat, motion.originLon, job.optDouble("lat"), job.optDouble("lon")) < 300.0) return 0;
        long start = job.optLong("start_ms"), end = job.optLong("end_ms");
        // The candidate must also fall inside the shift window of this job.
        if (!ShiftWindow.covers(start, end, candidate)) return 0;
        JSONArray visits = Tracker.readList(preferences, "visits");
        for (int index = 0; index < visits.length(); index++) {
            JSONObject visit = visits.optJSONObject(index);
            // Only other jobs' visits can conflict, so null entries and visits of this job are
            // skipped.
            if (visit == null || visit.optString("job").equals(job.optString("job"))) continue;
            long entered = visit.optLong("t1"), exited = visit.optLong("t2");
            long departed = visit.optLong("t3");
            // A visit of another job that is still open or overlaps the route rules the approach out.
            if (entered > 0 && entered < anchor && ((exited == 0 && Math.abs(entered - anchor) < 12 * 3_600_000L) ||
                    ((exited > 0 && exited >= candidate) || (departed > candidate && exited < anchor)))) return 0;
        }
        return candidate;
    }

    @Override public void onReceive(Context context, Intent intent) {
        // extractResult gives null for an intent without location results, so other broadcasts are
        // ignored.
        LocationResult result = LocationResult.extractResult(intent);
        if (result != null) for (Location fix : result.getLocations()) accept(context, fix);
    }

    /** While a monitored job has an open visit, feeds the last known location
     * into the tracker when the app opens. */
    static void reconcileOnOpen(Context context) {
        SharedPreferences prefs = Tracker.prefs(context);
        long now = System.currentTimeMillis();
        if (!prefs.getBoolean("enabled", false) || !Tracker.confirmedToday(prefs, now)) return;
        JSONArray shifts = Tracker.readList(prefs, "shifts"), visits = Tracker.readList(prefs, "visits");
        boolean visitOpen = false;
        // The loop stops at the first monitored job whose latest visit has an entry, no t3, and is
        // neither closed nor marked field.
        for (int index = 0; index < shifts.length() && !visitOpen; index++) {
            JSONObject job = shifts.optJSONObject(index);
            if (job == null || !Tracker.monitoring(context, job, now)) continue;
            JSONObject visit = FenceEvents.last(visits, job);
            visitOpen = visit != null && visit.optLong("t1") != 0 && visit.optLong("t3") <= 0 &&
                    !visit.optBoolean("closed") && !visit.optBoolean("field");
        }
        if (!visitOpen) return;
        // Owner and arming are captured before the asynchronous call. The fix is used only if both
        // are unchanged when it arrives, so a stop, re-arm or owner change in between discards it.
        String arming = prefs.getString("arming", ""), owner = prefs.getString("owner", "");
        try {
            LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(fix -> {
                if (owner.equals(prefs.getString("owner", "")) && arming.equals(prefs.getString("arming", ""))) accept(context, fix);
            });
        } catch (SecurityException ignored) { }
    }

    static void accept(Context context, Location fix) {
        long now = System.currentTimeMillis();
        SharedPreferences prefs = Tracker.prefs(context);
        // Accepts fixes at most 5 s in the future and at most 20 minutes old; a fix taken 21
        // minutes ago is dropped.
        if (fix == null || fix.getTime() > now + 5_000 || now - fix.getTime() > 20 * 60_000L) return;
        if (!prefs.getBoolean("enabled", false) || !Tracker.confirmedToday(prefs, now)) return;
        JSONArray shifts = Tracker.readList(prefs, "shifts");
        for (int index = 0; index < shifts.length(); index++) {
            JSONObject job = shifts.optJSONObject(index);
            // Each shift whose window covers the fix time is observed separately. A JSONException
            // for one job, such as a missing coordinate, skips only that job.
            if (job == null || !Tracker.monitoring(context, job, now) ||
                    !ShiftWindow.covers(job.optLong("start_ms"), job.optLong("end_ms"), fix.getTime())) continue;
            try { observe(context, job, fix); } catch (JSONException ignored) { }
        }
    }

    static void observe(Context context, JSONObject job, Location fix) throws JSONException {
        observe(context, job, fix, false);
    }

    /**
     * responseLocation lets a fix with the same timestamp as the stored one be processed again,
     * and it confirms a far exit at once further down.
     */
    static void observe(Context context, JSONObject job, Location fix, boolean responseLocation) throws JSONException {
        SharedPreferences prefs = Tracker.prefs(context);
        long time = fix.getTime();
        double latitude = fix.getLatitude(), longitude = fix.getLongitude();
        // Fixes without accuracy, with accuracy outside 0 to 100 m, or with non-finite coordinates
        // leave the record untouched.
        if (!fix.hasAccuracy() || fix.getAccuracy() < 0 || fix.getAccuracy() > 100 ||
                !Double.isFinite(latitude) || !Double.isFinite(longitude)) return;
        String key = PREFIX + Tracker.key(job);
        JourneyMotion motion = read(prefs, key);
        // Out-of-order fixes are dropped, so last never moves backwards.
        if (time < motion.last || (time == motion.last && !responseLocation)) return;
        double jobLatitude = job.getDouble("lat"), jobLongitude = job.getDouble("lon");
        double previousDistance = metres(motion.lat, motion.lon, jobLatitude, jobLongitude);
        double currentDistance = metres(latitude, longitude, jobLatitude, jobLongitude);
        double moved = metres(motion.lat, motion.lon, latitude, longitude);
        // The previous fix counts as part of the same stream only when it is at most 20 minutes
        // older.
        boolean streamStillAlive = motion.last > 0 && time - motion.last <= JourneyMotion.GAP;
        // Detects a journey back toward the site after a stay of at least 45 minutes. Example:
        // origin 2000 m from the site, previous 1500 m, current 1300 m, moved 150 m or more: 2000
        // > 1800 and 1300 < 1400, so it is true.
        boolean returningConfirmed = streamStillAlive && motion.moving && motion.last - motion.stationary >= JourneyMotion.STOP &&
                moved >= 150 && metres(motion.originLat, motion.originLon, jobLatitude, jobLongitude) >
                previousDistance + 300.0 && currentDistance < previousDistance - 100;
        // Saved before sampling because sample may replace departure and origin. On a confirmed
        // return they are restored so the trip keeps its first origin.
        long originalDeparture = motion.departure;
        double originalLatitude = motion.originLat, originalLongitude = motion.originLon;
        // The profile point matches when distance plus accuracy is under 150 m; 100 m away with 40
        // m accuracy gives 140, which matches.
        boolean atProfile = prefs.contains("profileLat") && prefs.contains("profileLon") && metres(latitude, longitude,
                prefs.getFloat("profileLat", 0), prefs.getFloat("profileLon", 0)) + fix.getAccuracy() < 150;
        // The first fix at or after shift start resets siteSince, so time on site before the shift
        // does not count toward a visit.
        if (motion.last < job.optLong("start_ms") && time >= job.optLong("start_ms")) { motion.siteSince = 0; }
        motion.sampleSite(time, currentDistance, fix.getAccuracy(), atProfile);
        motion.sample(time, latitude, longitude, moved);
        if (returningConfirmed) { motion.departure = originalDeparture; motion.originLat = originalLatitude; motion.originLon = originalLongitude; }
        // Persists the motion before visits are touched. "until" is the later of the two expiry
        // values, capped by ShiftWindow.end of the shift end.
        prefs.edit().putString(key, new JSONObject().put("siteSince", motion.siteSince)
                .put("farSince", motion.farSince).put("profileSince", motion.profileSince)
                .put("onSite", motion.lastOnSite).put("outside", motion.firstOutside)
                .put("lat", motion.lat).put("lon", motion.lon).put("last", motion.last)
                .put("stop", motion.stationary).put("depart", motion.departure)
                .put("moving", motion.moving).put("originLat", motion.originLat)
                .put("originLon", motion.originLon).put("until", Math.min(Math.max(prefs.getLong("expires", 0),
                        prefs.getLong("motionExpires", 0)), ShiftWindow.end(job.optLong("end_ms")))).toString()).apply();
        JSONArray visits = Tracker.readList(prefs, "visits");
        JSONObject visit = FenceEvents.last(visits, job);
        String owner = prefs.getString("owner", "");
        // A visit starts once the worker has stayed on site for at least a minute
        // since `siteSince`, within the shift and without a competing job.
        if (visit == null && !owner.isEmpty() && motion.siteSince >= job.optLong("start_ms") && motion.siteSince > 0 && time - motion.siteSince >= JourneyMotion.MINUTE &&
                time < job.optLong("end_ms") && !ambiguous(prefs, visits, job, time) &&
                !otherNearbyJob(prefs, job, latitude, longitude, fix.getAccuracy(), time)) {
            // A manual start within the shift window replaces the on-site time.
            long manualStart = job.optLong("manual_ms");
            // A manual start counts only if it is not after the fix and lies inside the shift
            // window. Otherwise the visit starts at siteSince.
            boolean manual = manualStart > 0 && manualStart <= time &&
                    ShiftWindow.covers(job.optLong("start_ms"), job.optLong("end_ms"), manualStart);
            long start = manual ? manualStart : motion.siteSince;
            visit = new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", owner)
                    .put("job", job.getString("job")).put("shift", job.getLong("start_ms"))
                    .put("title", job.optString("title")).put("created", start).put("t1", start);
            if (manual) visit.put("manual", true);
            // An approach time is kept only when it precedes the visit start.
            long route = approach(prefs, job, start);
            if (route > 0 && route < start) visit.put("t0", route);
            visits.put(visit);
            // commit is synchronous; if writing the new visit fails, nothing else is changed for
            // this fix.
            if (!prefs.edit().putString("visits", visits.toString()).commit()) return;
        }
        // Only the owner's open, automatic and not yet reviewed visit is updated below.
        if (visit == null || visit.optBoolean("field") || visit.optBoolean("closed") || visit.optBoolean("reviewedOnPhone") ||
                !visit.optString("owner").equals(prefs.getString("owner", ""))) return;
        // Being on site again withdraws a pending exit candidate and, after a
        // pending pause, records the return.
        if (motion.lastOnSite == time && time > visit.optLong("candidateExit")) {
            // touched ensures visits are written only when a field actually changed.
            boolean touched = visit.remove("candidateExit") != null;
            if (visit.optLong("pendingAt") > 0 && time > visit.optLong("observedAt", visit.optLong("pendingAt")) &&
                    visit.optLong("backAt") == 0) { visit.put("backAt", time); touched = true; }
            if (touched) prefs.edit().putString("visits", visits.toString()).commit();
        }
        // Once a return time is set and no backAt follows it, the visit is finished for this fix
        // unless the provisional return is withdrawn.
        long returnAt = Math.max(visit.optLong("t3"), visit.optLong("homeAt"));
        if (returnAt > 0 && visit.optLong("backAt") == 0) {
            // A provisional return of the last two hours is withdrawn when the
            // worker keeps moving away from the site; otherwise nothing changes.
            if (visit.optBoolean("provisionalReturn") && streamStillAlive && moved >= 150 &&
                    currentDistance >= previousDistance + 100 && time - returnAt <= 2 * 60 * 60_000L) {
                // Withdrawing removes the return time, homeAt and the provisional flag together,
                // so the visit counts as open again.
                visit.remove("t3"); visit.remove("homeAt"); visit.remove("provisionalReturn");
                prefs.edit().putString("visits", visits.toString()).commit();
            } else return;
        }
        // t1 is also the base that later exit and return steps use.
        long start = visit.optLong("t1");
        // Shortly after entry and close to the site, fill in a missing approach time.
        if (start > 0 && visit.optLong("t0") == 0 && time <= start + 2 * 60_000L &&
                metres(latitude, longitude, job.optDouble("lat"), job.optDouble("lon")) <= 200) {
            long route = approach(prefs, job, start);
            if (route > 0) { visit.put("t0", route); prefs.edit().putString("visits", visits.toString()).commit(); }
        }
        // A pending pause time stands in for a missing t2 as the planned exit.
        long plannedExit = visit.optLong("t2", visit.optLong("pendingAt"));
        // The latest proof of work is the latest of entry, last on-site fix, siteEntry and backAt.
        // An exit only counts when its evidence is later than this.
        long workProof = Math.max(start, motion.lastOnSite), workingAnchor = Math.max(workProof, visit.optLong("siteEntry"));
        workingAnchor = Math.max(workingAnchor, visit.optLong("backAt"));
        // Distance confirms the exit when the motion reports confirmedOutside, firstOutside
        // precedes farSince, and the fix is farther than the previous one.
        boolean confirmedExitDistance = streamStillAlive && motion.confirmedOutside() && motion.firstOutside < motion.farSince &&
                currentDistance > previousDistance;
        // A far reading after the anchor counts once it is a response fix, confirmed by distance,
        // or at least a minute old.
        boolean farExitConfirmed = motion.farSince > workingAnchor && (responseLocation || confirmedExitDistance ||
                time - motion.farSince >= JourneyMotion.MINUTE);
        if (start > 0 && !visit.optString("owner").isEmpty() &&
                (plannedExit == 0 || (visit.optLong("backAt") > 0)) &&
                workingAnchor > visit.optLong("continuedWork") &&
                !ambiguous(prefs, visits, job, time)) {
            // An exit candidate only counts after the last on-site proof and while
            // it is recent or close to the first outside sample.
            long exitCandidate = visit.optLong("candidateExit");
            // Drops a candidate at or before the anchor or in the future. A candidate older than
            // 20 minutes also goes unless firstOutside lies within 20 minutes after it. Example:
            // candidate 25 minutes old with firstOutside 30 minutes later is dropped.
            if (exitCandidate <= workingAnchor || exitCandidate > time ||
                    (time - exitCandidate > 20 * 60_000L && (motion.firstOutside < exitCandidate ||
                    motion.firstOutside - exitCandidate > 20 * 60_000L))) exitCandidate = 0;
            // Falls back to the first outside sample if it is within 20 minutes after the anchor.
            // At the profile point it is used only when the stationary time came after it.
            if (exitCandidate == 0 && motion.confirmedOutside() && motion.firstOutside > workingAnchor &&
                    motion.firstOutside - workingAnchor <= 20 * 60_000L && (!atProfile || motion.stationary > motion.firstOutside)) {
                exitCandidate = motion.firstOutside;
            }
            // A candidate at or after shift end is recorded without waiting for far confirmation.
            boolean dueAtShiftEnd = exitCandidate > 0 && exitCandidate >= job.optLong("end_ms");
            if (farExitConfirmed || dueAtShiftEnd) {
                // Without a candidate the exit time becomes farSince, the moment the worker was
                // first far away.
                if (exitCandidate <= 0) time = motion.farSince;
                // Re-read the visit only when the exit was recorded.
                if (FenceEvents.recordExit(context, prefs, visits, visit, job, exitCandidate,
                        time, farExitConfirmed)) {
                    // plannedExit is taken again from the stored visit so the return step below
                    // sees the exit just recorded.
                    visit = FenceEvents.last(visits, job);
                    plannedExit = visit.optLong("t2", visit.optLong("pendingAt"));
                }
            }
        }
        // Away from the site after an exit, estimate the arrival at the destination;
        // it stays provisional unless the fix is at the profile location.
        if (plannedExit <= 0 || currentDistance < 350 || (visit.optLong("backAt") > 0 && visit.optLong("afterExit") == 0)) return;
        // With an unknown departure the entry time is the base for the estimate instead of the
        // exit.
        long returnBase = visit.optBoolean("unknownDeparture") ? start : plannedExit;
        long returnEstimate = motion.destination(returnBase, atProfile);
        if (returnEstimate > 0) {
            // A pending pause stores the estimate as homeAt, otherwise as t3. It stays provisional
            // unless the fix is at the profile point.
            visit.put(visit.optLong("pendingAt") > 0 ? "homeAt" : "t3", returnEstimate).put("provisionalReturn", !atProfile);
            prefs.edit().putString("visits", visits.toString()).commit();
        }
    }

    private static boolean otherNearbyJob(SharedPreferences preferences, JSONObject job, double latitude, double longitude,
                                          float accuracy, long time) {
        // True when another active job's site lies within 200 m of the fix, allowing for its accuracy.
        JSONArray shifts = Tracker.readList(preferences, "shifts");
        for (int index = 0; index < shifts.length(); index++) {
            JSONObject other = shifts.optJSONObject(index);
            // Skips this job itself, paused jobs, shifts that do not cover the time, and jobs with
            // null coordinates.
            if (other == null || Tracker.key(other).equals(Tracker.key(job)) || Tracker.paused(preferences, other) ||
                    !ShiftWindow.covers(other.optLong("start_ms"), other.optLong("end_ms"), time) ||
                    other.isNull("lat") || other.isNull("lon")) continue;
            double distance = metres(latitude, longitude, other.optDouble("lat"), other.optDouble("lon"));
            // The accuracy is subtracted, so a site 250 m away with 60 m accuracy gives 190, which
            // counts as nearby.
            if (distance - accuracy <= 200.0) return true;
        }
        return false;
    }

    /** True when another job whose shift window covers the time has an open visit. */
    static boolean ambiguous(SharedPreferences preferences, JSONArray visits, JSONObject job, long time) {
        JSONArray shifts = Tracker.readList(preferences, "shifts");
        for (int index = 0; index < shifts.length(); index++) {
            JSONObject other = shifts.optJSONObject(index);
            if (other == null || Tracker.key(other).equals(Tracker.key(job)) ||
                    !ShiftWindow.covers(other.optLong("start_ms"), other.optLong("end_ms"), time)) continue;
            JSONObject visit = FenceEvents.last(visits, other);
            // Here a visit counts as open when it has an entry, no t2 and is not closed. field and
            // t3 play no part.
            if (visit != null && visit.optLong("t1") > 0 && visit.optLong("t2") == 0 &&
                    !visit.optBoolean("closed")) return true;
        }
        return false;
    }

    /**
     * The checks run in order, so a stale signal wins over everything: more than 20 minutes since
     * the later of last fix and entry. Next come an outside sample after entry or continued work,
     * then continued work after the last on-site proof. Otherwise it reports on site since entry.
     */
    static String openWorkStatus(SharedPreferences preferences, JSONObject job, JSONObject visit, long now) {
        JourneyMotion motion = read(preferences, PREFIX + Tracker.key(job));
        long entry = visit.optLong("t1");
        if (now - Math.max(motion.last, entry) > 20 * 60_000L) return TrackingInfo.tr("Kein aktuelles Standortsignal · Zeiten prüfen", "No recent location signal · check times");
        if (motion.firstOutside > Math.max(entry, visit.optLong("continuedWork"))) return TrackingInfo.tr("Arbeitszeit läuft · Entfernung wird geprüft", "Work in progress · checking distance");
        if (visit.optLong("continuedWork") > Math.max(motion.lastOnSite, entry)) return TrackingInfo.tr("Weiterarbeit bestätigt", "Continuing work confirmed");
        return TrackingInfo.tr("Am Arbeitsort seit ", "On site since ") + JobNotices.format(entry);
    }
}
