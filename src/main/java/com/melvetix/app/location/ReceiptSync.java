/*
 * Uploads queued receipts in the background from two triggers: a persisted JobScheduler job, and a
 * process-wide network callback that fires when a validated connection appears. Both triggers run
 * drain on one single-thread executor, so only one drain runs at a time. drain first completes a
 * pending link handshake by resolving the key's owner, then sends each queued receipt of that
 * owner through a Transport and marks it sent or for review. schedule arms both triggers, and only
 * when a key exists and the link is not revoked.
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
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ReceiptSync extends JobService {
    /**
     * Job id shared by scheduling and the pending-job check in persistJob.
     */
    static final int JOB = 4868;
    static final String UPDATED = "com.melvetix.app.RECEIPTS_UPDATED";
    /**
     * Registered callback, or null when none; read and written only under the class lock in watch
     * and stopWatching.
     */
    private static ConnectivityManager.NetworkCallback networkWatch;
    private static final ExecutorService transfers = Executors.newSingleThreadExecutor();
    /**
     * True while a network-triggered drain is queued but not started, so a burst of capability
     * changes queues only one task; it is cleared when the task starts, so a change arriving
     * mid-drain queues one more.
     */
    private static final AtomicBoolean foregroundWaiting = new AtomicBoolean();
    private volatile JobParameters running;

    static boolean online(Context c) {
        ConnectivityManager m = c.getSystemService(ConnectivityManager.class);
        if (m == null) return false;
        // With no active network the capabilities come back null, so this reports offline.
        NetworkCapabilities n = m.getNetworkCapabilities(m.getActiveNetwork());
        return n != null && n.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private static void persistJob(Context c) {
        JobScheduler s = c.getSystemService(JobScheduler.class);
        // An already pending job is left in place rather than replaced by a new one.
        for (JobInfo j : s.getAllPendingJobs()) {
            if (j.getId() == JOB) return;
        }
        // Persisted so it survives reboots; when jobFinished asks to reschedule, retries back off
        // exponentially from 30 seconds.
        s.schedule(new JobInfo.Builder(JOB, new ComponentName(c, ReceiptSync.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true).setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build());
    }

    private static synchronized void watch(Context c) {
        if (networkWatch != null) return;
        ConnectivityManager m = c.getSystemService(ConnectivityManager.class);
        if (m == null) return;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities n) {
                // The request only requires internet capability, so this filters out networks that
                // are not yet validated.
                if (n.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) attempt(c);
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            m.registerNetworkCallback(request, callback);
            // Set only after registration succeeds, so a failed registration lets a later watch
            // call try again.
            networkWatch = callback;
        } catch (RuntimeException ignored) {
            // Without connectivity events the persisted job remains responsible.
        }
    }

    private static synchronized void stopWatching(Context c) {
        if (networkWatch == null) return;
        try {
            ConnectivityManager m = c.getSystemService(ConnectivityManager.class);
            m.unregisterNetworkCallback(networkWatch);
        } catch (RuntimeException ignored) {
            // The callback may already be unregistered.
        } finally {
            // Cleared even if unregistering threw, so watch can register afresh.
            networkWatch = null;
        }
    }

    private static void attempt(Context c) {
        // Only the caller that flips false to true enqueues a task.
        if (!foregroundWaiting.compareAndSet(false, true)) return;
        transfers.execute(() -> {
            foregroundWaiting.set(false);
            // false means nothing is left to retry (done, revoked or waiting on the user), so
            // connectivity events are no longer needed; true keeps the callback for the next
            // validated network.
            if (!drain(c)) stopWatching(c);
        });
    }

    static void schedule(Context c) {
        // Static state and the callback outlive any caller, so they hold the application context.
        c = c.getApplicationContext();
        SharedPreferences prefs = ReceiptLink.prefs(c);
        if (prefs.getString("key", "").isEmpty() || prefs.getBoolean("revoked", false)) return;
        persistJob(c);
        watch(c);
        // When already online, try at once instead of waiting for the next capability change.
        if (online(c)) attempt(c);
    }

    /**
     * Returns the portal's acknowledgement reference; upload treats null or empty as a failure.
     */
    interface Transport {
        String send(JSONObject receipt, File pdf) throws Exception;
    }

    /**
     * Checks, sends, then rechecks: after the network call it rereads the record under the
     * ReceiptStore class lock and marks it sent only if it is still queued for the same owner, so
     * a change made during the send is not overwritten.
     */
    static void upload(ReceiptStore store, JSONObject summary, String owner, Transport transport)
            throws Exception {
        String id = summary.getString("id");
        JSONObject receipt = store.read(id);
        // An empty owner never matches, so nothing is sent without a known owner.
        if (owner.isEmpty() || !owner.equals(receipt.optString("owner"))
                || !"queued".equals(receipt.optString("state"))) return;
        String ack = transport.send(receipt, store.pdf(id));
        // A plain IOException, so drain schedules a retry.
        if (ack == null || ack.isEmpty()) throw new IOException("Keine Bestätigung vom Portal.");
        synchronized (ReceiptStore.class) {
            receipt = store.read(id);
            if (!owner.equals(receipt.optString("owner"))
                    || !"queued".equals(receipt.optString("state"))) return;
            receipt.put("state", "sent").put("ack", ack);
            // A problem note left by an earlier rejection no longer applies.
            receipt.remove("problem");
            store.save(receipt);
        }
    }

    // Returns whether the job should be retried later.
    private static boolean drain(Context c) {
        SharedPreferences prefs = ReceiptLink.prefs(c);
        String key = prefs.getString("key", "");
        String owner = ReceiptLink.owner(c);
        // This return sits before the try, so no update broadcast is sent.
        if (key.isEmpty() || prefs.getBoolean("revoked", false)) return false;
        try {
            // A pendingUntil entry means the link handshake is not finished.
            if (prefs.contains("pendingUntil")) {
                // Once ReceiptLink.waiting reports false, the link is marked revoked and nothing
                // is uploaded.
                if (!ReceiptLink.waiting(prefs)) {
                    prefs.edit().putBoolean("revoked", true).apply();
                    return false;
                }
                // A candidate is already stored, so nothing more happens here.
                if (prefs.contains("candidate")) return false;
                JSONObject connection = ReceiptTransport.resolveIdentity(key);
                // null means the portal answered 401; the job retries later.
                if (connection == null) return true;
                String resolved = connection.getString("owner");
                if (owner.isEmpty()) owner = Tracker.prefs(c).getString("owner", "");
                // A key resolving to a different owner than the one known locally revokes the link
                // through the SecurityException handler.
                if (!owner.isEmpty() && !owner.equals(resolved)) throw new SecurityException();
                // The key changed during the network call, so this result belongs to the old key.
                if (!key.equals(prefs.getString("key", ""))) return false;
                // With no owner known locally, the resolved owner and label are stored as a
                // candidate and nothing is uploaded.
                if (owner.isEmpty()) {
                    prefs.edit().putString("candidate", resolved)
                            .putString("candidateLabel", connection.getString("label")).apply();
                    return false;
                }
                // commit writes synchronously, so the owner is stored before any upload; a failed
                // write asks for a retry.
                if (!prefs.edit().putString("owner", resolved).remove("pendingUntil").commit()) return true;
                owner = resolved;
            }
            if (owner.isEmpty()) return false;

            ReceiptStore store = new ReceiptStore(c);
            ReceiptTransport transport = new ReceiptTransport(owner, key);
            for (JSONObject receipt : store.list()) {
                // Checked before each receipt, so a key change or relink partway through stops the
                // loop.
                if (!key.equals(prefs.getString("key", "")) || !owner.equals(ReceiptLink.owner(c)))
                    return false;
                if (!owner.equals(receipt.optString("owner"))) continue;
                try {
                    upload(store, receipt, owner, transport);
                } catch (ReceiptTransport.Rejected e) {
                    // Reread under the lock, as upload does, so a change made during the send stays.
                    synchronized (ReceiptStore.class) {
                        JSONObject current = store.read(receipt.getString("id"));
                        if (owner.equals(current.optString("owner")) && "queued".equals(current.optString("state")))
                            store.save(current.put("state", "review").put("problem", e.getMessage()));
                    }
                }
            }
            return false;
        } catch (SecurityException e) {
            // Revoke only if the key is unchanged, so a failure under an old key cannot revoke a
            // newly entered one.
            if (key.equals(prefs.getString("key", ""))) {
                prefs.edit().putBoolean("revoked", true).apply();
            }
            return false;
        } catch (Exception ignored) {
            // Network, parsing and storage failures all ask for a retry.
            return true;
        } finally {
            // Limited to this app's package.
            c.sendBroadcast(new Intent(UPDATED).setPackage(c.getPackageName()));
        }
    }

    @Override public boolean onStartJob(JobParameters params) {
        // onStopJob clears this, so a task still queued for a stopped job skips its work and never
        // reports completion.
        running = params;
        transfers.execute(() -> {
            if (running != params) return;
            boolean retry = drain(getApplicationContext());
            if (!retry) stopWatching(getApplicationContext());
            // jobFinished runs on the main thread, after rechecking that the job was not stopped
            // meanwhile.
            new Handler(getMainLooper()).post(() -> {
                if (running != params) return;
                running = null;
                // true asks the scheduler to run the job again with backoff.
                jobFinished(params, retry);
                // A job finished without reschedule is dropped, so receipts queued meanwhile for
                // the current, unrevoked owner schedule it again.
                if (!retry) transfers.execute(() -> {
                    try {
                        for (JSONObject receipt : new ReceiptStore(ReceiptSync.this).list()) {
                            if ("queued".equals(receipt.optString("state"))
                                    && ReceiptLink.owner(ReceiptSync.this).equals(receipt.optString("owner"))
                                    && !ReceiptLink.prefs(ReceiptSync.this).getBoolean("revoked", false)) {
                                persistJob(ReceiptSync.this);
                                break;
                            }
                        }
                    } catch (Exception ignored) {
                        // Best effort; a failed check leaves the job unscheduled.
                    }
                });
            });
        });
        // true: the work continues on the executor.
        return true;
    }

    @Override public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the stopped job.
        running = null;
        return true;
    }
}
