/*
 * Robolectric tests that drive the app as a user would through Screen: they press labels, type
 * into fields and grant permissions, then check the shown texts, stored preferences, geofences and
 * notifications. The portal is started once for the class by Portal.start. Most tests begin with
 * signIn, so each runs from a linked phone with a fetched plan. Screen.jobs is called after
 * actions that schedule background work and before the results that depend on it are checked.
 */
package com.melvetix.app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.android.gms.location.LocationServices;

import com.melvetix.host.Portal;
import com.melvetix.host.Screen;

import java.io.File;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Each job run as the app joins it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    @BeforeClass public static void portal() throws Exception { Portal.start(); }

    /**
     * Fields are addressed by index, 0 the e-mail and 1 the password, in the order AccountLogin
     * adds them.
     */
    private static Screen signIn() throws Exception {
        Screen screen = Screen.open("FieldHome", new Intent()).press("Sign in to MelveTix");
        screen.type(0, Portal.EMAIL).type(1, Portal.PASSWORD).press("Sign in");
        // Sign-in schedules the syncs, so the jobs run before callers check the plan.
        Screen.jobs();
        return screen.settle();
    }

    /**
     * The empty form fails validation before any request; the wrong password is refused by the
     * portal and no token is stored.
     */
    @Test public void signInRefusesWrongPasswordAndEmptyFields() throws Exception {
        Screen screen = Screen.open("FieldHome", new Intent()).press("Sign in to MelveTix");
        screen.press("Sign in");
        assertTrue(screen.texts().contains("toast: Please enter e-mail and password."));
        screen.type(0, Portal.EMAIL).type(1, "wrong").press("Sign in");
        assertTrue(screen.texts().contains("toast: Wrong e-mail or password."));
        assertEquals("", Tracker.prefs(Screen.app()).getString("token", ""));
    }

    @Test public void signInFetchesTheShiftPlan() throws Exception {
        Screen screen = signIn();
        assertTrue(screen.texts().toString(), screen.texts().contains("Hauswartung"));
        // currentPlan must hold right after sign-in, checked at the present time.
        assertTrue(Tracker.currentPlan(Tracker.prefs(Screen.app()), System.currentTimeMillis()));
        // A preference change must redraw without losing the scroll position: scrolled to 100,
        // workNotices switched off, and still at 100 after settling.
        scroll(screen.top().getWindow().getDecorView()).scrollTo(0, 100);
        Tracker.prefs(Screen.app()).edit().putBoolean("workNotices", false).commit();
        assertEquals(100, scroll(screen.settle().top().getWindow().getDecorView()).getScrollY());
    }

    /**
     * Depth-first search of the view tree for the first ScrollView; returns null when there is
     * none.
     */
    private static ScrollView scroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ScrollView found = scroll(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void deviceTabSwitchesNoticesAndUnlinks() throws Exception {
        Screen screen = signIn().press("Device").press("Check in one hour after the scheduled finish");
        // The switch defaults to on, so one press must store false.
        assertTrue(!Tracker.prefs(Screen.app()).getBoolean("workNotices", true));
        // After confirming, the token must be gone and the link action shown again.
        screen.press("Unlink phone and erase local location data").press("Remove");
        assertEquals("", Tracker.prefs(Screen.app()).getString("token", ""));
        assertTrue(screen.texts().contains("Connect my MelveTix account"));
    }

    @Test public void fencesRecordArrivalAndAskAboutTheDeparture() throws Exception {
        // Fine, coarse and background location are granted at once before the fences are checked.
        Screen screen = signIn().press("Set up location access").allow(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // At least one registered fence must carry a request id of job J-401.
        assertTrue(LocationServices.getGeofencingClient(Screen.app()).fences().values().iterator().next().stream()
                .anyMatch(fence -> fence.getRequestId().startsWith("J-401_")));
        screen.at(47.3769, 8.5417).resume();
        assertTrue(screen.texts().toString(), screen.texts().stream().anyMatch(t -> t.startsWith("Work start recorded at")));
        // The second position follows the first, so the change of place leads to the departure
        // question, which is answered with continued work.
        screen.at(47.3900, 8.5150).resume().press("Review location change").press("Kept working");
        assertTrue(screen.texts().toString(), screen.texts().contains("Location detection running · Continuing work confirmed"));
        screen.press("Device").press("Use current location as departure point");
        // Stored as float, so it is compared within 1e-4 to the last position set.
        assertEquals(47.39f, Tracker.prefs(Screen.app()).getFloat("profileLat", 0), 1e-4);
    }

    @Test public void rebootRegistersTheFencesAgain() throws Exception {
        signIn().press("Set up location access").allow(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        Screen.reboot();
        // After Screen.reboot, the first group of fences must again hold four entries.
        assertEquals(4, LocationServices.getGeofencingClient(Screen.app()).fences().values().iterator().next().size());
    }

    @Test public void lateQuestionTakesTheActualEndOfWork() throws Exception {
        Screen screen = signIn().press("Device").press("Allow shift notifications").allow(Manifest.permission.POST_NOTIFICATIONS);
        // OK on the time picker keeps the preset planned end, so t2 must equal end_ms.
        screen.tap("No, correct time").press("Enter actual finish time").press("OK");
        JSONObject shift = Tracker.readList(Tracker.prefs(Screen.app()), "shifts").getJSONObject(0);
        JSONObject visit = FenceEvents.last(Tracker.readList(Tracker.prefs(Screen.app()), "visits"), shift);
        assertEquals(shift.getLong("end_ms"), visit.getLong("t2"));
        assertEquals(1, Screen.notifications().size());
    }

    @Test public void dayReminderOpensTomorrowsShift() throws Exception {
        Screen screen = signIn().press("Device").press("Allow shift notifications").allow(Manifest.permission.POST_NOTIFICATIONS);
        screen.tap("Upcoming shift · Hauswartung");
        assertTrue(screen.texts().toString(), screen.texts().contains("Shift schedule"));
    }

    @Test public void scannedReceiptIsParsedAndPosted() throws Exception {
        // The first save is refused until an expense category is chosen; after the jobs run, the
        // receipt shows as saved in finance.
        Screen screen = signIn().press("Receipts").press("New expense").press("Photograph receipt");
        screen.photo(new File("example/receipt.jpg"));
        assertTrue(screen.texts().contains("Papeterie Muster AG"));
        assertTrue(screen.texts().contains("100.00"));
        screen.press("Save on this phone");
        assertTrue(screen.texts().contains("Bitte die Ausgabenkategorie wählen."));
        screen.press("OK").choose("Expense category", "Materials").press("Save on this phone");
        Screen.jobs();
        screen.settle();
        assertTrue(screen.texts().toString(), screen.texts().contains("Saved in finance"));
    }

    @Test public void pickedPhotoBecomesAPageAndIsRead() throws Exception {
        Screen screen = Screen.open("ReceiptDesk", new Intent()).press("New expense").press("Choose a photo");
        screen.photo(new File("example/receipt.jpg"));
        // A picked photo must become the only page and be read like a scan.
        assertTrue(screen.texts().containsAll(java.util.List.of("Page 1 / 1", "Papeterie Muster AG")));
    }

    @Test public void bankCreditsAreEnabledMatchedAndBooked() throws Exception {
        Screen.bank("ch.example.bank", "Example Bank");
        Screen screen = signIn().press("Device").press("Credits from your banking app")
                .press("Choose banking app").press("Example Bank").press("Enable");
        // The sign-in form asked for after Enable is filled in the same way as the plain one.
        screen.type(0, Portal.EMAIL).type(1, Portal.PASSWORD).press("Sign in");
        Screen.allowListener();
        screen.resume();
        assertTrue(CreditStore.active(Screen.app()));
        Screen.notify("ch.example.bank", "Gutschrift", "Gutschrift CHF 1'250.00 von Alpha Beta AG, Rechnung RE-2026-0142");
        Screen.notify("ch.example.bank", "Payment received", "Payment received: EUR 480.00 from Gamma Ltd");
        Screen.notify("ch.example.bank", "Login", "Neue Anmeldung auf einem Gerät");
        Screen.notify("ch.example.bank", "Gutschrift", "Gutschrift RF18 5390 0754 7034 CHF 75.00 von Delta AG");
        // Of the four bank notifications, three must be held for review, and after the jobs three
        // rows are stored.
        assertEquals("For review · 3", BankDesk.statusLine(Screen.app()));
        Screen.jobs();
        assertEquals(3, CreditStore.rows(Screen.app()).length());
    }
}
