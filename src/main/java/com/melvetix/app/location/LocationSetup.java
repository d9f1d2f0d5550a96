/*
 * The device tab: location and notification access, the tracking switch, the reminder switches,
 * the departure point, linking and unlinking the account, and the way to bank credits. Opened
 * with request_location it asks for location access straight away and returns RESULT_OK once
 * Tracker.allowed holds. Opened from the late question's "correct time" button (review_job, data
 * melvetix-review:<shift key>) it shows that shift's recorded times first, takes the actual end
 * of work into the visit and leads to the job report.
 */
package com.melvetix.app.location;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.melvetix.app.R;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rebuilds its whole view on every onResume and after each permission, account or time change;
 * prefs is Tracker's store, which ScheduleSync and TimeSuggestions read as well.
 */
public final class LocationSetup extends Activity {
    /**
     * Request codes handed to requestPermissions and told apart again in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION = 31, BACKGROUND = 32, NOTIFY = 33;
    private final HandsetUi ui = new HandsetUi(this);
    private SharedPreferences prefs;
    /**
     * Replaced by each render; review adds its card to the current body, so it may only run after
     * render has made one.
     */
    private LinearLayout body;

    private String tr(String de, String en) { return TrackingInfo.tr(de, en); }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Tracker.prefs(this);
        // saved == null keeps a recreated activity, for example after rotation, from asking a
        // second time.
        if (saved == null && getIntent().getBooleanExtra("request_location", false)) ask();
    }

    /**
     * Rendering here picks up access changed in the system settings and the return from
     * AccountLogin or BankDesk.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    /** Fine location first; background location can only be asked for once fine is granted. */
    private void ask() {
        // Each call asks for at most one step. onRequestPermissionsResult calls ask again once
        // fine is granted, which chains the background prompt on Android Q and later; before Q the
        // second branch never runs.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Tracker.allowed(this))
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND);
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        // A notification answer only replans the reminders and redraws; the location handling
        // below is skipped.
        if (request == NOTIFY) { JobNotices.plan(this); render(); return; }
        // After the LOCATION prompt is granted, ask moves on to the background prompt; after
        // BACKGROUND nothing further is asked.
        if (request == LOCATION && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ask();
        // RESULT_OK is set only once Tracker.allowed holds, so a caller that gets control back
        // without it learns that access is still incomplete.
        if (Tracker.allowed(this)) { setResult(RESULT_OK); Tracker.restorePermission(this); }
        // Asked for by FieldHome: back to it once nothing more is to be asked.
        boolean asking = request == LOCATION && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && !Tracker.allowed(this);
        if (getIntent().getBooleanExtra("request_location", false) && !asking) finish(); else render();
    }

    private void render() {
        // A new ScrollView each time, handed to AppMenu.show at the end; the switches are
        // recreated from prefs, so their state follows the stored values.
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24));
        scroll.addView(body);
        ui.text(body, tr("Gerät", "Device"), 23, true);
        // review_job stays in the intent, so its card is shown first on every render of this
        // activity.
        String review = getIntent().getStringExtra("review_job");
        if (review != null) review(review);

        TrackingInfo info = TrackingInfo.read(this);
        LinearLayout status = ui.card(body);
        ui.section(status, R.drawable.ic_hw_radar, info.title);
        ui.text(status, info.details, 14, false);
        // Three states: no access shows the hint and the set-up action, access with device
        // location off shows a warning, and otherwise only the status text appears.
        if (!Tracker.allowed(this)) {
            // Fine location granted but not the background: that one is only given in the settings.
            boolean fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            ui.detail(status, DeviceText.get(fine ? "Unter App-Info → Berechtigungen → Standort den genauen Standort und «Immer zulassen» wählen."
                    : "Für automatische Erkennung bei gesperrtem Gerät braucht MelveTix den genauen Standort und die Freigabe im Hintergrund."), R.drawable.ic_hw_pin, true);
            ui.action(status, DeviceText.get("Standortberechtigung einrichten"), true, R.drawable.ic_hw_pin, this::ask);
        } else if (!Tracker.locationOn(this)) ui.detail(status, tr("Standort des Geräts ist aus.", "Device location is off."), R.drawable.ic_hw_pin, true);

        LinearLayout settings = ui.card(body);
        ui.section(settings, R.drawable.ic_hw_device, tr("Einstellungen", "Settings"));
        ui.text(settings, DeviceText.get("MelveTix erkennt Abfahrt, Ankunft am Arbeitsort und Rückkehr für bestätigte Jobs. Die Erfassung läuft auch bei geschlossener App. Dein Ausgangsort und die Vorschläge bleiben auf diesem Telefon. Unbestätigte Zeitvorschläge sind bis zu 30 Tage abrufbar. Nur von dir bestätigte Zeiten gelangen in deinen Rapport."), 14, false);
        // Switching tracking also records the choice as an opt-out, so restorePermission keeps it.
        toggle(settings, DeviceText.get("Standortautomatik"), prefs.getBoolean("tracking", false), on -> {
            // commit stores the choice before arm or disarm runs.
            prefs.edit().putBoolean("tracking", on).putBoolean("trackingOptOut", !on).commit();
            if (on) Tracker.arm(this, true); else Tracker.disarm(this);
        });
        ui.text(settings, DeviceText.get("Lege den Ausgangsort dort fest, wo deine Anfahrt beginnt und deine Rückfahrt endet."), 14, false);
        ui.action(settings, DeviceText.get("Aktuellen Standort als Ausgangsort setzen"), false, R.drawable.ic_hw_pin, this::setBase);

        LinearLayout notices = ui.card(body);
        ui.section(notices, R.drawable.ic_hw_clock, DeviceText.get("Mitteilungen"));
        // Shown only from Android 13 on, where POST_NOTIFICATIONS is a runtime permission, and
        // only while JobNotices.allowed is false.
        if (!JobNotices.allowed(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            ui.action(notices, DeviceText.get("Mitteilungen für Jobtage erlauben"), true, R.drawable.ic_hw_clock,
                    () -> requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFY));
        // Both reminder switches default to on, and every change replans JobNotices at once.
        toggle(notices, DeviceText.get("Einsatzinfo 24 Stunden vorher"), prefs.getBoolean("dayNotices", true), on -> {
            prefs.edit().putBoolean("dayNotices", on).commit(); JobNotices.plan(this);
        });
        toggle(notices, DeviceText.get("Rückfrage eine Stunde nach Einsatzende"), prefs.getBoolean("workNotices", true), on -> {
            prefs.edit().putBoolean("workNotices", on).commit(); JobNotices.plan(this);
        });

        LinearLayout account = ui.card(body);
        ui.section(account, R.drawable.ic_hw_link, tr("Konto", "Account"));
        // An empty token means no linked account, so only the link action is offered; onResume
        // redraws after AccountLogin returns.
        if (prefs.getString("token", "").isEmpty()) {
            ui.text(account, DeviceText.get("Dieses Telefon mit meinem Konto koppeln"), 14, false);
            ui.action(account, DeviceText.get("Mit meinem MelveTix-Konto verbinden"), true, R.drawable.ic_hw_link, () -> startActivity(new Intent(this, AccountLogin.class)));
        } else {
            ui.action(account, tr("Gutschriften aus der Bank-App", "Credits from your banking app"), false, R.drawable.ic_hw_wallet, () -> startActivity(new Intent(this, BankDesk.class)));
            // Tracker.stop runs only after the dialog is confirmed; the following render shows the
            // link action again once the token is cleared.
            ui.action(account, DeviceText.get("Verbindung und lokale Standortdaten entfernen"), false, 0, () -> new AlertDialog.Builder(this)
                    .setMessage(DeviceText.get("Ausgangsort, Geräteverknüpfung und lokale Zeitvorschläge auf diesem Telefon löschen?"))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(DeviceText.get("Entfernen"), (d, w) -> { Tracker.stop(this); render(); }).show());
        }
        AppMenu.show(this, scroll, AppMenu.DEVICE);
    }

    /** The departure point is the phone's last fix, kept only when it is accurate to 100 m. */
    private void setBase() {
        // Without access, the permission flow starts instead and the user taps again afterwards.
        if (!Tracker.allowed(this)) { ask(); return; }
        if (!Tracker.locationOn(this)) { toast(DeviceText.get("Standort nicht verfügbar. Bitte Gerätestandort prüfen.")); return; }
        // getLastLocation can deliver null when no fix is cached, which the check below treats
        // like an inaccurate fix.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation()
                .addOnSuccessListener(fix -> {
                    // getAccuracy is a radius in metres: 35 is kept, 120 is rejected, and a fix
                    // with no accuracy at all is rejected too.
                    if (fix == null || !fix.hasAccuracy() || fix.getAccuracy() > 100) {
                        toast(DeviceText.get("Noch kein genauer Standort. Bitte erneut versuchen.")); return;
                    }
                    // Stored as float: near 47 degrees the step is about 4e-6 degrees, under half
                    // a metre. apply writes in the background, unlike the commits elsewhere.
                    prefs.edit().putFloat("profileLat", (float) fix.getLatitude())
                            .putFloat("profileLon", (float) fix.getLongitude()).apply();
                    toast(DeviceText.get("Ausgangsort gespeichert."));
                })
                .addOnFailureListener(e -> toast(DeviceText.get("Standort nicht verfügbar. Bitte Gerätestandort prüfen.")));
    }

    /** The shift whose late question was answered with "correct time", with its recorded times. */
    private void review(String key) {
        // The late question was posted under tag "late:" + key and id 1; it is dismissed here
        // because it has been answered.
        getSystemService(NotificationManager.class).cancel("late:" + key, 1);
        JSONArray shifts = Tracker.readList(prefs, "shifts");
        // Only the first shift whose Tracker.key matches is shown; when none matches, the shift
        // has left the plan and the notice card after the loop is shown.
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject shift = shifts.optJSONObject(i);
            if (shift == null || !Tracker.key(shift).equals(key)) continue;
            LinearLayout card = ui.card(body);
            ui.section(card, R.drawable.ic_hw_clock, DeviceText.get("Arbeitszeit prüfen · ") + shift.optString("title"));
            ui.text(card, DeviceText.get("Das geplante Ende war ") + JobNotices.format(shift.optLong("end_ms")), 14, false);
            // FenceEvents.last gives the visit recorded for this shift, or null; t1 and t2 are
            // shown only when set.
            JSONObject visit = FenceEvents.last(Tracker.readList(prefs, "visits"), shift);
            if (visit != null && visit.optLong("t1") > 0) ui.timeEntry(card, R.drawable.ic_hw_work, tr("Arbeitsbeginn", "Work started"), JobNotices.format(visit.optLong("t1")));
            if (visit != null && visit.optLong("t2") > 0) ui.timeEntry(card, R.drawable.ic_hw_route, tr("Arbeitsende", "Work finished"), JobNotices.format(visit.optLong("t2")));
            // A start declared in the portal stands in for a start recorded on the phone.
            if (visit != null && visit.optLong("t1") > 0 || visit == null && shift.optLong("manual_ms") > 0)
                ui.action(card, DeviceText.get("Tatsächliches Arbeitsende eintragen"), true, R.drawable.ic_hw_work, () -> finishAt(shift, visit));
            else ui.text(card, DeviceText.get("Bitte den tatsächlichen Zeitraum im Job prüfen."), 14, false);
            // The job id is URI-encoded so that spaces or & cannot break the query string.
            ui.action(card, DeviceText.get("Jobrapport öffnen"), false, R.drawable.ic_hw_report, () -> AppMenu.web(this, "/rapport?job=" + android.net.Uri.encode(shift.optString("job"))));
            return;
        }
        ui.detail(ui.card(body), DeviceText.get("Der Einsatz ist nicht mehr im aktuellen Plan."), R.drawable.ic_hw_clock, true);
    }

    /**
     * The actual end, picked in Zurich time on the day of the planned end, becomes the visit's t2
     * and closes it; without a visit one is made from the portal's manual start. The end must lie
     * after work started, not in the future and before a recorded return.
     */
    private void finishAt(JSONObject shift, JSONObject recorded) {
        // Seeded with the planned end, so the dialog opens at its hour and minute and the pick
        // stays on that Zurich date: a planned 17:30 and a pick of 18:15 give 18:15:00.000 on the
        // same day.
        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich"));
        picked.setTimeInMillis(shift.optLong("end_ms"));
        new TimePickerDialog(this, (v, hour, minute) -> {
            picked.set(Calendar.HOUR_OF_DAY, hour);
            picked.set(Calendar.MINUTE, minute);
            picked.set(Calendar.SECOND, 0);
            picked.set(Calendar.MILLISECOND, 0);
            long end = picked.getTimeInMillis();
            // Visits are read again when the time is picked, and the recorded one is found by id,
            // so changes made since render are kept and the stored copy is the one edited.
            JSONArray visits = Tracker.readList(prefs, "visits");
            try {
                JSONObject visit = null;
                for (int i = 0; recorded != null && i < visits.length(); i++)
                    if (recorded.optString("id").equals(visits.getJSONObject(i).optString("id"))) visit = visits.getJSONObject(i);
                // Without a stored match, a manual visit is made from manual_ms. It reaches
                // storage only if the checks below pass, and a missing job or start_ms throws into
                // the catch.
                if (visit == null) {
                    visit = new JSONObject().put("id", UUID.randomUUID().toString()).put("owner", prefs.getString("owner", ""))
                            .put("job", shift.getString("job")).put("shift", shift.getLong("start_ms")).put("title", shift.optString("title"))
                            .put("created", System.currentTimeMillis()).put("t1", shift.optLong("manual_ms")).put("manual", true);
                    visits.put(visit);
                }
                // t3 is the recorded return; when it is set, the end must lie strictly before it.
                if (visit.optLong("t3") > 0 && end >= visit.optLong("t3")) {
                    toast(DeviceText.get("Das Arbeitsende muss vor der Rückkehr liegen.")); return;
                }
                // With t1 at 09:00, a pick of 08:30 is refused, and so is any time later than now.
                if (end <= visit.optLong("t1") || end > System.currentTimeMillis()) {
                    toast(DeviceText.get("Zeitangaben bitte prüfen.")); return;
                }
                visit.put("t2", end).put("closed", true);
                // A failed commit becomes a JSONException, so a write that did not land shows the
                // same message as bad data.
                if (!prefs.edit().putString("visits", visits.toString()).commit()) throw new JSONException("not saved");
            } catch (JSONException e) {
                toast(DeviceText.get("Der Zeitvorschlag konnte nicht gespeichert werden.")); return;
            }
            // Reminders are replanned after the visit is stored, and then the view is redrawn.
            JobNotices.plan(this);
            render();
        }, picked.get(Calendar.HOUR_OF_DAY), picked.get(Calendar.MINUTE), true).show();
    }

    private interface Change { void to(boolean on); }

    /**
     * The listener is attached after setChecked, so setting the initial state does not call
     * change.
     */
    private void toggle(LinearLayout parent, String label, boolean on, Change change) {
        Switch view = new Switch(this);
        view.setText(label);
        view.setTextSize(15);
        view.setTextColor(HandsetUi.INK);
        view.setChecked(on);
        view.setMinHeight(ui.dp(48));
        view.setOnCheckedChangeListener((button, checked) -> change.to(checked));
        parent.addView(view);
    }
}
