/*
 * Runs the background server work for bank credits as a job service with two jobs: JOB drains the
 * queue and JOB + 1 is a maintenance timer that reschedules itself. drain first reports queued
 * disable proofs, then sends each pending row for matching and records the answer through
 * CreditStore.change. authorize handles the user-driven requests, enabling with a fresh token or
 * confirming one invoice chosen from stored matches. Checks that must not race with store writes
 * run under the CreditStore.class lock.
 */
package com.melvetix.app.location;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CreditSync extends JobService {
    private static final int JOB = 3507;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final ConcurrentMap<Integer, Future<?>> running = new ConcurrentHashMap<>();

    /**
     * Scheduling under the same id replaces any pending drain; the job survives reboots, waits for
     * any network and retries with backoff starting at 30 seconds.
     */
    static void schedule(Context c) {
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB,
                new ComponentName(c, CreditSync.class))
                .setPersisted(true).setRequiredNetworkType(
                        JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(
                                30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }

    /**
     * Plans the next maintenance run for when the enablement ends, clamped between 1 minute and 24
     * hours: until 3 hours ahead gives 3 hours, until already past gives 60 seconds, 10 days ahead
     * gives 24 hours. Nothing is scheduled once the key is gone.
     */
    static void maintain(Context c) {
        SharedPreferences saved = CreditStore.prefs(c);
        if (!saved.contains("key")) return;
        long now = System.currentTimeMillis();
        long delay = Math.max(60_000L,
                Math.min(24L * 60 * 60 * 1000, saved.getLong("until", 0L) - now));
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB + 1,
                new ComponentName(c, CreditSync.class))
                .setPersisted(true).setMinimumLatency(delay).build());
    }

    @Override public boolean onStartJob(JobParameters parameters) {
        Future<?> task = worker.submit(() -> {
            boolean retry = false;
            try {
                if (parameters.getJobId() == JOB + 1) {
                    // A leftover key whose store is no longer configured is wiped; otherwise rows
                    // is read only for its side effect of pruning expired rows.
                    synchronized (CreditStore.class) {
                        if (CreditStore.prefs(this).contains("key") &&
                                !CreditStore.configured(this)) CreditStore.disable(this);
                        else CreditStore.rows(this);
                    }
                }
                else drain(this, AccountAccess.SERVER);
            } catch (Exception ignored) { retry = true; }
            // An interrupt comes from onStopJob cancelling the future; that job is already stopped
            // and must not be finished or rescheduled here.
            if (Thread.currentThread().isInterrupted()) return;
            jobFinished(parameters, retry);
            // Each successful maintenance run schedules the next one; a failed run relies on the
            // scheduler's retry instead.
            if (parameters.getJobId() == JOB + 1 && !retry) maintain(this);
        });
        running.put(parameters.getJobId(), task);
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        Future<?> task = running.remove(parameters.getJobId());
        if (task != null) task.cancel(true);
        return true;
    }

    @Override public void onDestroy() { worker.shutdownNow(); super.onDestroy(); }

    /**
     * Only event, currency, cents and time go to the server; a row missing any of them throws
     * JSONException.
     */
    static JSONObject summary(JSONObject row) throws JSONException {
        return new JSONObject()
                .put("event", row.getString("event"))
                .put("currency", row.getString("currency"))
                .put("cents", row.getLong("cents"))
                .put("time", row.getLong("time"));
    }

    private static JSONObject rpc(AccountAccess.Api api, String operation,
            String account, JSONObject payload, String nonce) throws Exception {
        return (JSONObject) api.call("/rest/v1/rpc/bank_credit", new JSONObject()
                .put("operation", operation).put("device_key", account)
                .put("payload", payload), nonce);
    }

    /**
     * Each disable proof must be acknowledged with state off before it is removed; a failure
     * throws so the job retries with the rest still queued.
     */
    static void drain(Context c, AccountAccess.Api api) throws Exception {
        SharedPreferences p = CreditStore.prefs(c);
        for (String proof : new HashSet<>(p.getStringSet(
                "pendingOff", Collections.emptySet()))) {
            if (!"off".equals(rpc(api, "disable", proof, new JSONObject(), "")
                    .optString("state"))) throw new IOException();
            CreditStore.clearProof(c, proof);
        }
        if (!CreditStore.active(c)) return;
        String token = CreditStore.token(c);
        JSONArray rows = CreditStore.rows(c);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.optBoolean("hidden") || !"pending".equals(row.optString("state"))) continue;
            // Before each call the loop stops if the job was cancelled or the store was disabled
            // or re-enabled with another token, so answers are never written under a different
            // enablement.
            if (Thread.currentThread().isInterrupted() || !CreditStore.active(c) ||
                    !token.equals(CreditStore.token(c))) return;
            JSONObject result = rpc(api, "match", token, summary(row), "");
            String state = result.getString("state");
            if (state.equals("revoked")) {
                CreditStore.revoked(c, token); return;
            }
            // Any answer other than revoked, matches, many or booked throws so the job retries.
            JSONArray items = null;
            // When ranking discards every candidate the row becomes none if the server sent no
            // candidates and conflict if it sent some, e.g. two candidates both discarded gives
            // conflict.
            if (state.equals("matches")) {
                items = CreditParser.rank(row, result.getJSONArray("items"), token);
                if (items.length() == 0) {
                    state = result.getJSONArray("items").length() == 0 ? "none" : "conflict";
                }
            } else if (!state.equals("many") && !state.equals("booked")) throw new IOException();
            // The server call may take long, so activity and token are checked again before the
            // answer is stored.
            if (!CreditStore.active(c) || !token.equals(CreditStore.token(c))) return;
            CreditStore.change(c, row.getString("event"), state, items);
        }
    }

    /**
     * Accepts a confirmation only for an invoice id and revision that the stored matches for that
     * event still list, returning the row summary plus that choice; anything else throws
     * SecurityException.
     */
    static JSONObject reviewed(JSONArray rows, Intent intent) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!"matches".equals(row.optString("state")) ||
                    !row.getString("event").equals(intent.getStringExtra("event"))) continue;
            JSONArray items = row.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (item.getString("id").equals(intent.getStringExtra("invoice")) &&
                        item.getString("revision").equals(intent.getStringExtra("revision"))) {
                    return summary(row)
                            .put("invoice", item.getString("id"))
                            .put("revision", item.getString("revision"));
                }
            }
        }
        throw new SecurityException();
    }

    static void authorize(Context c, String owner, String nonce, Intent intent) throws Exception {
        if (nonce.isEmpty() || owner.isEmpty() ||
                !owner.equals(CreditStore.owner(c))) throw new SecurityException();
        SharedPreferences p = CreditStore.prefs(c);
        // Enabling runs only while no key is stored; the source package must not be this app and
        // its signer must equal the pin extra.
        if ("enable".equals(intent.getStringExtra("credit")) && !p.contains("key")) {
            String source = intent.getStringExtra("source");
            String expected = BankListener.signer(c, source);
            if (!expected.equals(intent.getStringExtra("pin")) ||
                    source.equals(c.getPackageName())) throw new SecurityException();
            String token = AccountAccess.secret();
            String saved = CreditStore.wrap(token);
            // proof is kept so the disable operation can later name this token, even when enabling
            // fails halfway.
            String proof = ReceiptLink.fingerprint("off:" + token);
            JSONObject proofs = new JSONObject()
                    .put("receipt", ReceiptLink.fingerprint(
                            ReceiptLink.prefs(c).getString("key", "")))
                    .put("schedule", ReceiptLink.fingerprint(
                            Tracker.prefs(c).getString("token", "")));
            try {
                JSONObject result = rpc(AccountAccess.SERVER, "enable",
                        token, proofs, nonce);
                synchronized (CreditStore.class) {
                    // After the network call, owner, server answer and the absence of a key saved
                    // meanwhile are rechecked under the store lock, so two concurrent enables
                    // cannot both save.
                    if (!owner.equals(CreditStore.owner(c)) ||
                            !owner.equals(result.getString("owner")) || p.contains("key") ||
                            !"enabled".equals(result.getString("state")) ||
                            Thread.currentThread().isInterrupted()) throw new SecurityException();
                    if (!p.edit()
                            .putString("owner", owner).putString("key", saved)
                            .putString("off", proof)
                            .putString("source", source).putString("pin", expected)
                            .putLong("since", System.currentTimeMillis())
                            .putLong("until", result.getLong("until_ms"))
                            .putBoolean("enabled", true).commit()) throw new IOException();
                    BankListener.enableComponent(c, true);
                    maintain(c);
                }
            } catch (Exception e) {
                // The server may already hold the new key, so its disable proof is queued.
                synchronized (CreditStore.class) {
                    // If the settings were already committed the whole store is disabled, which
                    // queues the same proof; otherwise only the proof is queued and a drain
                    // scheduled.
                    if (proof.equals(p.getString("off", ""))) CreditStore.disable(c);
                    else {
                        Set<String> pendingProofs = new HashSet<>(p.getStringSet(
                                "pendingOff", Collections.emptySet()));
                        pendingProofs.add(proof);
                        p.edit().putStringSet("pendingOff", pendingProofs).commit();
                        schedule(c);
                    }
                }
                throw e;
            }
            return;
        }
        if (!"confirm".equals(intent.getStringExtra("credit")) ||
                !CreditStore.active(c)) throw new SecurityException();
        String token = CreditStore.token(c);
        JSONObject reviewed = reviewed(CreditStore.rows(c), intent);
        if (!owner.equals(CreditStore.owner(c)) || !CreditStore.active(c) ||
                Thread.currentThread().isInterrupted()) throw new SecurityException();
        String fingerprint = reviewed.getString("event");
        try {
            String result = rpc(AccountAccess.SERVER, "confirm",
                    token, reviewed, nonce).getString("state");
            // A revoked answer disables the store first; it is not booked, so the catch then runs
            // as for any other failure.
            if (result.equals("revoked")) CreditStore.revoked(c, token);
            if (!result.equals("booked")) throw new IOException();
            CreditStore.change(c, fingerprint, "booked", null);
            Tracker.refreshOnce(c);
        } catch (Exception e) {
            // The row returns to pending without its matches for a new drain; a row already marked
            // booked is hidden, so change leaves it alone.
            CreditStore.change(c, fingerprint, "pending", null);
            schedule(c);
            throw e;
        }

    }

}
