/*
 * Posts reminder and question notifications about shifts, and as a broadcast receiver handles both
 * their button taps and its own alarm. plan walks the stored shifts and visits and shows each
 * reminder whose time has come. It records each shown reminder under a per-shift preference key so
 * it is posted once, then sets one wake-up alarm for the earliest reminder still in the future.
 * That alarm arrives as the "tick" action and runs plan again. show returns false when
 * notifications are blocked, which leaves the key unrecorded so a later pass can retry.
 */
package com.melvetix.app.location;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JobNotices extends BroadcastReceiver {
    private static final String CHANNEL = "job_reminders";

    /**
     * Notifications count as allowed only if three checks pass: the runtime permission is held
     * (API 33+), the app's notifications are on (API 24+), and the reminder channel is not set to
     * no importance. A channel that does not exist yet passes.
     */
    static boolean allowed(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return true;
    }

    /**
     * Broadcast back to this receiver, carrying the key as the scheme-specific part of a data URI.
     * The request code is always 0, so the differing action and data are what keep PendingIntents
     * for different keys from overwriting each other.
     */
    private static PendingIntent action(Context context, String action, String key) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, JobNotices.class).setAction(action)
                        .setData(Uri.fromParts("melvetix-reminder", key, null)),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Short time of day in the device locale, always shown in the Europe/Zurich zone whatever zone
     * the device uses.
     */
    static String clock(long value) {
        DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        return formatter.format(new Date(value));
    }

    /**
     * Short date and time, with the same locale and zone rule as clock.
     */
    static String format(long value) {
        DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Zurich"));
        return formatter.format(new Date(value));
    }

    static void plan(Context context) {
        SharedPreferences preferences = Tracker.prefs(context);
        long now = System.currentTimeMillis();
        // Cancelling first leaves at most one pending tick. It is re-armed at the end only when a
        // future trigger exists, and nothing is armed when tracking is off or notifications are
        // blocked.
        PendingIntent tick = action(context, "tick", "all");
        AlarmManager alarm = context.getSystemService(AlarmManager.class);
        alarm.cancel(tick);
        if (!preferences.getBoolean("enabled", false) || !allowed(context)) return;
        JSONArray shifts = Tracker.readList(preferences, "shifts");
        JSONArray visits = Tracker.readList(preferences, "visits");
        // Long.MAX_VALUE means no trigger found yet; each candidate time lowers it toward the
        // earliest.
        long trigger = Long.MAX_VALUE;
        for (int i = 0; i < shifts.length(); ++i) {
            JSONObject job = shifts.optJSONObject(i); if (job == null) continue;
            String key = Tracker.key(job);
            long start = job.optLong("start_ms");
            long end = job.optLong("end_ms");
            // A start that differs from first_ms marks a shift whose date changed, and no day
            // reminder is sent for it.
            boolean correctedDate = start != job.optLong("first_ms");
            // Reminder one day ahead of the shift
            if (!correctedDate && preferences.getBoolean("dayNotices", true) && start > now
                    && !preferences.contains("day:" + key)) {
                // For example, a start at 08:00 tomorrow gives day = 08:00 today. Before that
                // moment it only becomes an alarm candidate; after it, with the start still ahead,
                // the reminder is posted immediately.
                long day = start - 86_400_000L;
                if (day > now) trigger = Math.min(trigger, day);
                else {
                    String body = format(start) + " – " + format(end) + " · "
                            + job.optString("address_label", job.optString("place"))
                            + " · " + job.optString("company");
                    if (show(context, "day:" + key,
                            DeviceText.get("Kommender Einsatz · ") + job.optString("title"), body, null, key)) {
                        // Stored only after show succeeds, so a blocked notification is retried on
                        // a later pass.
                        preferences.edit().putLong("day:" + key, start).apply();
                    }
                }
            }
            // Once the last visit for this shift has a nonzero t2, any late question already shown
            // for it is removed.
            JSONObject visit = FenceEvents.last(visits, job);
            if (visit != null && visit.optLong("t2") > 0)
                context.getSystemService(NotificationManager.class).cancel("late:" + key, 1);
            // Ask an hour after the planned end, for up to six hours
            if (preferences.getBoolean("workNotices", true)
                    && (visit == null || visit.optLong("pendingAt") == 0)
                    && now < end + 6 * 60 * 60_000L && !preferences.contains("late:" + key)) {
                // For example, an end of 17:00 gives lateAt 18:00 and a window that closes at
                // 23:00. At 16:00, 18:00 becomes a trigger candidate. At 19:00 the question is
                // posted if the shift is overdue and either a visit is open or manuallyDeclared
                // holds. A visit with a nonzero pendingAt skips all of this.
                long lateAt = end + 60 * 60_000L;
                boolean open = visit != null && visit.optLong("t1") > 0 && visit.optLong("t2") == 0;
                // manuallyDeclared needs three things: a fetch within the last 30 minutes, a
                // manual_ms on the shift, and no visit with t2 set.
                boolean manuallyDeclared = now - preferences.getLong("fetched", 0) < 30 * 60_000L
                        && job.optLong("manual_ms") > 0 && (visit == null || visit.optLong("t2") == 0);
                if (lateAt > now) trigger = Math.min(trigger, lateAt);
                else if (Visit.overdue(now, end) && (open || manuallyDeclared)) {
                    String body = DeviceText.get("Das geplante Ende war ") + format(end)
                            + DeviceText.get(". Arbeitest du noch?");
                    if (show(context, "late:" + key,
                            DeviceText.get("Arbeitszeit prüfen · ") + job.optString("title"), body, "late", key)) {
                        preferences.edit().putLong("late:" + key, end).apply();
                    }
                }
            }
        }
        // RTC_WAKEUP with allow-while-idle lets the tick fire at wall-clock time even in Doze.
        if (trigger != Long.MAX_VALUE) alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, tick);
    }

    /**
     * The notification tag uses the job id alone, while the action key carries id@observed so the
     * answer refers to this observation time.
     */
    static void leaveQuestion(Context context, JSONObject job) {
        String key = job.optString("id");
        long observed = DepartureReview.observed(job);
        show(context, "leave:" + key, job.optString("title"),
                DepartureReview.detail(job), "move", key + "@" + observed);
    }

    /**
     * Every notification uses id 1, so the tag is what separates them, and a new one with the same
     * tag replaces the old. kind selects the buttons and key is their payload; a null kind adds no
     * buttons.
     */
    static boolean show(Context context, String tag, String title, String body,
                        String kind, String key) {
        if (!allowed(context)) return false;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created on every post; re-creating an existing channel keeps the
        // importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, DeviceText.get("Einsätze und Arbeitszeit"),
                        NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        Intent target = new Intent(context, LocationSetup.class);
        // The default tap target is LocationSetup. Day reminders open FieldHome on a deep link to
        // the shift, and move questions open FieldHome with the id and observed time split out of
        // key.
        if (tag.startsWith("day:") && key != null)
            target = new Intent(context, FieldHome.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("melvetix-rapport://shift?job=" + Uri.encode(key)));
        if ("move".equals(kind)) {
            // Key has the form "<id>@<observed>"
            int separator = key.lastIndexOf('@');
            target = new Intent(context, FieldHome.class)
                    .setData(Uri.fromParts("melvetix-move", key, null))
                    .putExtra("review_move", key.substring(0, separator))
                    .putExtra("observed", Long.parseLong(key.substring(separator + 1)));
        }
        PendingIntent open = PendingIntent.getActivity(context, 0, target,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = builder
                .setSmallIcon(android.R.drawable.ic_menu_recent_history)
                .setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(open).setAutoCancel(true);
        // Each kind gets a yes button that broadcasts kind + "_yes". The second button opens a
        // correction screen for "late", reuses the tap target for "move", and broadcasts leave_no
        // otherwise.
        if (kind != null) {
            notification.addAction(0, DeviceText.get("Ja, ich arbeite"), action(context, kind + "_yes", key));
            if (kind.equals("late")) notification.addAction(0, DeviceText.get("Nein, Zeit korrigieren"),
                    PendingIntent.getActivity(context, 0, new Intent(context, LocationSetup.class)
                            .putExtra("review_job", key)
                            .setData(Uri.fromParts("melvetix-review", key, null)),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            else if ("move".equals(kind))
                notification.addAction(0, TrackingInfo.tr("Rückfahrt prüfen", "Review return travel"), open);
            else notification.addAction(0, DeviceText.get("Nein, Fahrzeit"), action(context, "leave_no", key));
        }
        manager.notify(tag, 1, notification.build());
        return true;
    }

    /**
     * Does nothing while tracking is disabled. The key is read back from the data URI's
     * scheme-specific part, mirroring how action() stored it.
     */
    @Override public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = Tracker.prefs(context);
        if (!preferences.getBoolean("enabled", false)) return;
        String action = intent.getAction();
        String key = intent.getData() == null ? "" : intent.getData().getSchemeSpecificPart();
        if ("move_yes".equals(action)) {
            int separator = key.lastIndexOf('@');
            // separator > 0 requires a non-empty id before the @, and an unparsable time drops the
            // answer without effect.
            if (separator > 0) try {
                FenceEvents.answer(context, key.substring(0, separator), true, 0,
                        Long.parseLong(key.substring(separator + 1)));
            } catch (NumberFormatException ignored) { }
            return;
        }
        // The alarm set by plan arrives here and reruns the whole scheduling pass.
        if ("tick".equals(action)) { plan(context); return; }
        if ("leave_yes".equals(action) || "leave_no".equals(action))
            FenceEvents.answer(context, key, "leave_yes".equals(action));
        // late_yes only clears its notification here. The leave answers are recorded above and
        // then cleared the same way.
        if ("late_yes".equals(action) || "leave_yes".equals(action) || "leave_no".equals(action))
            context.getSystemService(NotificationManager.class).cancel(
                    (action.startsWith("late") ? "late:" : "leave:") + key, 1);
    }
}
