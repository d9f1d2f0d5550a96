/*
 * The job Tracker schedules under JOB (periodic) and JOB + 1 (once): fetches the signed-in
 * worker's confirmed shift plan from the portal, learns which recorded visits the portal already
 * saved in a report, stores both with the fetch time and re-arms tracking and reminders.
 */
package com.melvetix.app.location;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleSync extends JobService {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override public boolean onStartJob(JobParameters parameters) {
        worker.execute(() -> {
            boolean retry = !refresh(this, AccountAccess.SERVER);
            if (Thread.currentThread().isInterrupted()) return;
            // Tracker.arm settles asynchronously; the job ends once it has.
            Tracker.arm(this, false, () -> jobFinished(parameters, retry));
        });
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) { worker.shutdownNow(); return true; }

    /**
     * Returns false when the plan could not be fetched; syncError then stays set and the stored
     * plan is kept. A reply for another owner than the one signed in counts as a failure.
     */
    static boolean refresh(Context c, AccountAccess.Api api) {
        SharedPreferences p = Tracker.prefs(c);
        String token = p.getString("token", ""), owner = p.getString("owner", "");
        if (token.isEmpty()) return true;
        try {
            JSONArray visits = Tracker.readList(p, "visits"), ids = new JSONArray();
            for (int i = 0; i < visits.length(); i++) {
                JSONObject visit = visits.optJSONObject(i);
                if (visit != null && !visit.optBoolean("saved")) ids.put(visit.optString("id"));
            }
            JSONObject plan = (JSONObject) api.call("/rest/v1/rpc/shift_plan",
                    new JSONObject().put("token", token).put("visits", ids), "");
            if (!owner.equals(plan.getString("owner"))) throw new SecurityException();
            JSONArray shifts = plan.getJSONArray("shifts"), saved = plan.optJSONArray("saved");
            Set<String> done = new HashSet<>();
            for (int i = 0; saved != null && i < saved.length(); i++) done.add(saved.getString(i));
            // The visits are read again, so a visit recorded during the call is not lost.
            visits = Tracker.readList(p, "visits");
            for (int i = 0; i < visits.length(); i++) {
                JSONObject visit = visits.optJSONObject(i);
                if (visit != null && done.contains(visit.optString("id"))) visit.put("saved", true);
            }
            SharedPreferences.Editor edit = p.edit().putString("shifts", shifts.toString())
                    .putString("visits", visits.toString())
                    .putLong("fetched", System.currentTimeMillis()).putBoolean("syncError", false);
            // A sign-out during the call leaves the cleared preferences alone.
            if (!owner.equals(p.getString("owner", "")) || !edit.commit()) return false;
            JobNotices.plan(c);
            return true;
        } catch (Exception e) {
            p.edit().putBoolean("syncError", true).apply();
            return false;
        }
    }
}
