/*
 * Builds the title and detail text for the tracking status display from the stored preferences.
 * read checks linking, sync errors, owner and plan freshness in that order, returning a fixed
 * message at the first failure. After that it sorts today's shifts into running or blocked rows,
 * using phase to describe visit progress for running ones, and picks a fitting message. tr returns
 * English text only when the default locale's language is English and German otherwise; running is
 * set only when at least one shift is being monitored.
 */
package com.melvetix.app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackingInfo {
    /**
     * Title line, multi-line detail text, and whether monitoring is active.
     */
    final String title, details;
    final boolean running;
    private TrackingInfo(String title, String details) { this(title, details, false); }
    private TrackingInfo(String title, String details, boolean running) { this.title = title; this.details = details; this.running = running; }

    /**
     * Only the language part counts: "en" with any country gives English, while "de", "fr" or
     * anything else gives German.
     */
    static String tr(String de, String en) { return Locale.getDefault().getLanguage().equals("en") ? en : de; }

    /**
     * Describes the latest visit for a shift. Pending review states come first, then the most
     * advanced timestamp from t3 down to t0, and the first match wins; e.g. t0 and t1 set with t2
     * still 0 gives the open-work status. Visits marked "field" keep the default text, and travel
     * detection is consulted only when no visit exists at all.
     */
    static String phase(SharedPreferences p, JSONObject shift, long now) {
        JSONObject last = FenceEvents.last(Tracker.readList(p, "visits"), shift);
        // default while nothing more specific is known about this shift
        String text = tr("Wartet auf Ortswechsel", "Waiting for a location change");
        if (last == null && JourneyUpdates.possibleTravel(p, shift, now)) {
            text = tr("Fahrt erkannt · Ziel wird bei Ankunft zugeordnet", "Journey detected · destination checked on arrival");
        }
        if (last != null && !last.optBoolean("field")) {
            if (last.optLong("pendingAt") > 0 && last.optLong("homeAt") > 0) text = tr("Ankunft erkannt · Ortswechsel bitte prüfen", "Arrival detected · review location change");
            else if (last.optLong("pendingAt") > 0) text = tr("Ortswechsel bitte prüfen", "Review location change");
            else if (last.optLong("t3") > 0) text = tr("Ankunft erkannt um ", "Arrival detected at ") + JobNotices.format(last.optLong("t3"));
            else if (last.optLong("t2") > 0) text = tr("Rückfahrt seit ", "Return travel since ") + JobNotices.format(last.optLong("t2"));
            else if (last.optLong("t1") > 0) text = JourneyUpdates.openWorkStatus(p, shift, last, now);
            else if (last.optLong("t0") > 0) text = tr("Anfahrt seit ", "Outbound travel since ") + JobNotices.format(last.optLong("t0"));
        }
        // The interruption note is added whatever the phase text is.
        return text + (p.getBoolean("motionError", false)
                ? tr(" · Fahrterkennung unterbrochen", " · Travel detection interrupted") : "");
    }

    static String missingPoint(JSONObject shift) {
        // an empty place field means the job has no work location at all; otherwise only the
        // pin is missing from the stored plan
        return shift.optString("place").trim().isEmpty()
                ? tr("Arbeitsort im Job ergänzen", "Add the work location to the job")
                : tr("Zielpunkt fehlt · Einsatzplan aktualisieren",
                "Location pin missing · refresh the schedule");
    }

    /**
     * Each early return stops at the first missing precondition, so the shift list is built only
     * for a linked account with a current plan.
     */
    static TrackingInfo read(Context c) {
        SharedPreferences p = Tracker.prefs(c);
        long now = System.currentTimeMillis();
        if (p.getString("token", "").isEmpty()) {
            return new TrackingInfo(tr("Telefon nicht verbunden", "Phone not linked"), tr("Melde dich mit deinen Rotaplan-Zugangsdaten an.", "Sign in with your Rotaplan account."));
        }
        // a failed sync with no current plan is reported before anything else
        if (p.getBoolean("syncError", false) && !Tracker.currentPlan(p, now)) {
            return new TrackingInfo(tr("Einsatzplan nicht erreichbar", "Schedule unavailable"),
                    tr("Prüfe die Internetverbindung und aktualisiere den Einsatzplan.",
                            "Check your internet connection and refresh the schedule."));
        }
        // Reached only after a working sync or with a current plan, but before any owner is known.
        if (p.getString("owner", "").isEmpty()) {
            return new TrackingInfo(tr("Verbindung wird geprüft", "Checking connection"),
                    tr("Der erste bestätigte Einsatzplan steht noch aus.", "Waiting for the first verified schedule."));
        }
        if (!Tracker.currentPlan(p, now)) {
            return new TrackingInfo(tr("Erkennung inaktiv", "Detection inactive"), tr("Der Einsatzplan muss aktualisiert werden.", "Refresh the shift schedule."));
        }
        JSONArray shifts = Tracker.readList(p, "shifts");
        ArrayList<String> today = new ArrayList<>();
        ArrayList<String> running = new ArrayList<>();
        ArrayList<String> blocked = new ArrayList<>();
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject shift = shifts.optJSONObject(i);
            // Each row shows the shift title and its formatted start time.
            if (shift != null && ShiftWindow.hasShiftToday(shift.optLong("start_ms"), shift.optLong("end_ms"), now)) {
                String row = shift.optString("title") + " · " + JobNotices.format(shift.optLong("start_ms"));
                today.add(row);
                // only shifts whose tracking window is open right now are running or blocked
                if (ShiftWindow.covers(shift.optLong("start_ms"), shift.optLong("end_ms"), now)) {
                    // Monitored shifts take precedence; a shift that is neither monitored nor
                    // paused but has coordinates lands in no list, and the status message below
                    // then covers it.
                    if (Tracker.monitoring(c, shift, now)) {
                        running.add(row + "\n" + phase(p, shift, now));
                    } else if (Tracker.paused(p, shift)) {
                        blocked.add(row + " · " + tr("Pausiert", "Paused"));
                    } else if (shift.isNull("lat") || shift.isNull("lon")) {
                        // Say which shift is not watched.
                        blocked.add(row + " · " + missingPoint(shift));
                    }
                }
            }
        }
        // Any running shift wins: the details list each running row with its phase.
        if (!running.isEmpty()) return new TrackingInfo(tr("Standorterkennung läuft", "Location detection running"), TextUtils.join("\n", running), true);
        // This text becomes the first line of the details, while title below is the title shown.
        // The checks run in order: no shift today, permission, tracking switch, device location,
        // blocked rows; after that the stored status is shown only when it is the location-service
        // failure that arm writes, otherwise the waiting message.
        String lead = today.isEmpty() ? tr("Heute kein bestätigter Einsatz", "No confirmed shift today")
                : !Tracker.allowed(c) ? tr("Standortfreigabe einrichten", "Set up location access")
                : !p.getBoolean("tracking", false) ? tr("Automatik ausgeschaltet", "Tracking switched off")
                : !Tracker.locationOn(c) ? tr("Gerätestandort ausgeschaltet", "Device location turned off")
                : !blocked.isEmpty() ? TextUtils.join("\n", blocked)
                : DeviceText.get(p.getString("status", "Wartet auf den nächsten Einsatz.").startsWith("Standortdienst") ? p.getString("status", "") : "Wartet auf den nächsten Einsatz.");
        // With a specific blocker, show only the reason; otherwise list all of today's shifts.
        String body = blocked.isEmpty() ? TextUtils.join("\n", today) : "";
        // Chosen only by the tracking switch.
        String title = p.getBoolean("tracking", false)
                ? tr("Standorterkennung wartet", "Location detection on standby")
                : tr("Standortautomatik aus", "Location tracking off");
        return new TrackingInfo(title, lead + (body.isEmpty() ? "" : "\n" + body));
    }
}
