/*
 * Asks the user how a move away from the work site should be booked and passes the answer to
 * FenceEvents.answer. show offers kept working or return journey; travel either answers at once
 * or, when the departure time is unknown, collects a date and time and checks it before answering.
 * The done callback runs only after an answer was recorded.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.widget.Toast;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

final class DepartureReview {
    private DepartureReview() {}

    /**
     * Uses observedAt, falling back to pendingAt and then 0 when neither is set.
     */
    static long observed(JSONObject current) {
        return current.optLong("observedAt", current.optLong("pendingAt"));
    }

    static String detail(JSONObject current) {
        // Without observedAt there is no time or distance to show, so only the plain question is
        // asked.
        if (!current.has("observedAt")) {
            return TrackingInfo.tr("Hast du nach dem Ortswechsel weitergearbeitet?",
                    "Did you keep working after the location change?");
        }
        // The last line either asks for the departure time when it is unknown or shows pendingAt
        // as the suggested departure.
        return JobNotices.format(observed(current)) + " · " +
                TrackingInfo.tr("Mehr als 1 km vom Arbeitsort. Hast du auswärts weitergearbeitet oder war das deine Rückfahrt?",
                        "More than 1 km from the work site. Did you continue working elsewhere or was this your return journey?") +
                "\n" + (current.optBoolean("unknownDeparture")
                        ? TrackingInfo.tr("Bei Rückfahrt bitte die Abfahrtszeit angeben.",
                        "For return travel, enter the actual departure time.")
                        : TrackingInfo.tr("Vorgeschlagene Abfahrt: ", "Suggested departure: ") +
                        JobNotices.clock(current.optLong("pendingAt")));
    }

    static void show(Activity activity, JSONObject record, Runnable done) {
        String id = record.optString("id");
        new AlertDialog.Builder(activity)
                .setTitle(record.optString("title"))
                .setMessage(detail(record))
                .setPositiveButton(TrackingInfo.tr("Weitergearbeitet",
                        "Kept working"), (d, w) -> {
                    // Kept working passes no departure time (0) together with the observed time.
                    FenceEvents.answer(activity, id, true, 0L, observed(record));
                    done.run();
                })
                .setNegativeButton(TrackingInfo.tr("Rückfahrt", "Return journey"),
                        (d, w) -> travel(activity, record, done))
                .setNeutralButton(android.R.string.cancel, null)
                .show();
    }

    static void travel(Activity activity, JSONObject record, Runnable done) {
        long observed = observed(record);
        // With a known departure the return journey is answered at once, again with departure 0.
        if (!record.optBoolean("unknownDeparture")) {
            FenceEvents.answer(activity, record.optString("id"), false, 0L, observed);
            done.run();
            return;
        }
        long workStart = record.optLong("t1");
        // Picking happens in Zurich time and starts from the observed moment, so the pickers open
        // on its date and clock.
        Calendar selected = Calendar.getInstance(
                TimeZone.getTimeZone("Europe/Zurich"));
        selected.setTimeInMillis(observed);
        Runnable choose = () -> {
            TimePickerDialog picker = new TimePickerDialog(activity,
                    (v, hour, minute) -> {
                        selected.set(Calendar.HOUR_OF_DAY, hour);
                        selected.set(Calendar.MINUTE, minute);
                        selected.set(Calendar.SECOND, 0);
                        selected.set(Calendar.MILLISECOND, 0);
                        long departure = selected.getTimeInMillis();
                        long homeAt = record.optLong("homeAt");
                        // The chosen time must lie after work start, not after the observed update
                        // and, when homeAt is set, before it; with start 07:00 and observed 17:30,
                        // 17:15 passes and 17:45 fails. A rejected pick only shows a toast, so
                        // done does not run and the review must be opened again.
                        if (departure <= workStart || departure > observed ||
                                (homeAt > 0 && departure >= homeAt)) {
                            Toast.makeText(activity, TrackingInfo.tr(
                                    "Bitte die tatsächliche Abfahrt zwischen Arbeitsbeginn und Standortmeldung wählen.",
                                    "Choose the actual departure between the start of work and the location update."),
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        FenceEvents.answer(activity, record.optString("id"),
                                false, departure, observed);
                        done.run();
                    }, selected.get(Calendar.HOUR_OF_DAY),
                    selected.get(Calendar.MINUTE), true);
            picker.setTitle(TrackingInfo.tr("Tatsächliche Abfahrt",
                    "Actual departure"));
            picker.show();
        };
        // Ask for the day first when the shift spans more than one calendar day.
        if (ShiftWindow.midnight(workStart, 0) != ShiftWindow.midnight(observed, 0)) {
            DatePickerDialog days = new DatePickerDialog(activity,
                    (v, y, m, d) -> {
                        selected.set(Calendar.YEAR, y);
                        selected.set(Calendar.MONTH, m);
                        selected.set(Calendar.DAY_OF_MONTH, d);
                        // The date set here stays in selected, so the time picker then changes
                        // only hour and minute on that day.
                        choose.run();
                    }, selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                    selected.get(Calendar.DAY_OF_MONTH));
            days.setTitle(TrackingInfo.tr("Tag der Abfahrt", "Departure date"));
            days.show();
        } else choose.run();
    }
}
