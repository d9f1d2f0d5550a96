/*
 * The device tab: location access, the tracking switch, the reminder switches, sign-in and
 * sign-out, and the way to bank credits. Opened with request_location it asks for location access
 * straight away and returns RESULT_OK once Tracker.allowed holds. Opened from the late question's
 * "correct time" button (review_job, data melvetix-review:<shift key>) it shows that shift's
 * recorded times first and leads to the report where they are corrected.
 */
package com.melvetix.app.location;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import com.melvetix.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocationSetup extends Activity {
    private static final int LOCATION = 31, BACKGROUND = 32;
    private final HandsetUi ui = new HandsetUi(this);
    private SharedPreferences prefs;
    private LinearLayout body;

    private String tr(String de, String en) { return TrackingInfo.tr(de, en); }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        prefs = Tracker.prefs(this);
        if (saved == null && getIntent().getBooleanExtra("request_location", false)) ask();
    }

    @Override protected void onResume() { super.onResume(); render(); }

    /** Fine location first; background location can only be asked for once fine is granted. */
    private void ask() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != 0)
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Tracker.allowed(this))
            requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, BACKGROUND);
    }

    @Override public void onRequestPermissionsResult(int request, String[] names, int[] results) {
        super.onRequestPermissionsResult(request, names, results);
        if (request == LOCATION && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == 0) ask();
        if (Tracker.allowed(this)) { setResult(RESULT_OK); Tracker.restorePermission(this); }
        render();
    }

    private void render() {
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(24));
        scroll.addView(body);
        ui.text(body, tr("Gerät", "Device"), 23, true);
        String review = getIntent().getStringExtra("review_job");
        if (review != null) review(review);

        TrackingInfo info = TrackingInfo.read(this);
        LinearLayout status = ui.card(body);
        ui.section(status, R.drawable.ic_hw_radar, info.title);
        ui.text(status, info.details, 14, false);
        if (!Tracker.allowed(this)) ui.action(status, tr("Standortzugriff erlauben", "Allow location access"), true, R.drawable.ic_hw_pin, this::ask);
        else if (!Tracker.locationOn(this)) ui.detail(status, tr("Standort des Geräts ist aus.", "Device location is off."), R.drawable.ic_hw_pin, true);

        LinearLayout settings = ui.card(body);
        ui.section(settings, R.drawable.ic_hw_device, tr("Einstellungen", "Settings"));
        // Switching tracking also records the choice as an opt-out, so restorePermission keeps it.
        toggle(settings, tr("Standortautomatik", "Location tracking"), prefs.getBoolean("tracking", false), on -> {
            prefs.edit().putBoolean("tracking", on).putBoolean("trackingOptOut", !on).commit();
            if (on) Tracker.arm(this, true); else Tracker.disarm(this);
        });
        toggle(settings, tr("Erinnerung am Vortag", "Reminder the day before"), prefs.getBoolean("dayNotices", true), on -> {
            prefs.edit().putBoolean("dayNotices", on).commit(); JobNotices.plan(this);
        });
        toggle(settings, tr("Rückfrage bei Überzeit", "Question when running late"), prefs.getBoolean("workNotices", true), on -> {
            prefs.edit().putBoolean("workNotices", on).commit(); JobNotices.plan(this);
        });

        LinearLayout account = ui.card(body);
        ui.section(account, R.drawable.ic_hw_link, tr("Konto", "Account"));
        if (prefs.getString("token", "").isEmpty()) {
            ui.action(account, tr("Bei MelveTix anmelden", "Sign in to MelveTix"), true, R.drawable.ic_hw_link, () -> startActivity(new Intent(this, AccountLogin.class)));
        } else {
            ui.action(account, tr("Gutschriften aus der Bank-App", "Credits from your banking app"), false, R.drawable.ic_hw_wallet, () -> startActivity(new Intent(this, BankDesk.class)));
            ui.action(account, tr("Abmelden", "Sign out"), false, 0, () -> { Tracker.stop(this); render(); });
        }
        AppMenu.show(this, scroll, AppMenu.DEVICE);
    }

    /** The shift whose late question was answered with "correct time", with its recorded times. */
    private void review(String key) {
        getSystemService(NotificationManager.class).cancel("late:" + key, 1);
        JSONArray shifts = Tracker.readList(prefs, "shifts");
        for (int i = 0; i < shifts.length(); i++) {
            JSONObject shift = shifts.optJSONObject(i);
            if (shift == null || !Tracker.key(shift).equals(key)) continue;
            LinearLayout card = ui.card(body);
            ui.section(card, R.drawable.ic_hw_clock, tr("Arbeitszeit prüfen", "Review working time") + " · " + shift.optString("title"));
            ui.text(card, tr("Geplantes Ende ", "Planned end ") + JobNotices.format(shift.optLong("end_ms")), 14, false);
            JSONObject visit = FenceEvents.last(Tracker.readList(prefs, "visits"), shift);
            if (visit != null && visit.optLong("t1") > 0) ui.timeEntry(card, R.drawable.ic_hw_work, tr("Arbeitsbeginn", "Work started"), JobNotices.format(visit.optLong("t1")));
            if (visit != null && visit.optLong("t2") > 0) ui.timeEntry(card, R.drawable.ic_hw_route, tr("Abfahrt", "Departure"), JobNotices.format(visit.optLong("t2")));
            ui.action(card, tr("Zeiten im Rapport korrigieren", "Correct times in report"), true, R.drawable.ic_hw_report, () -> AppMenu.web(this, "/rapport?job=" + android.net.Uri.encode(shift.optString("job"))));
            return;
        }
    }

    private interface Change { void to(boolean on); }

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
