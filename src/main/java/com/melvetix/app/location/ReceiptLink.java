/*
 * Reads receipt-sync account state from the private "receipt_sync" preferences, hashes device ids,
 * and adds the buttons for signing in, retrying sync or managing device access.
 */
package com.melvetix.app.location;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class ReceiptLink {
    static final String PREFERENCES = "receipt_sync";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static String owner(Context context) {
        return prefs(context).getString("owner", "");
    }

    /**
     * Falls back to the "owner" value in Tracker's preferences when none is set here. If both are
     * empty, the result is "".
     */
    static String draftOwner(Context context) {
        String owner = owner(context);
        return owner.isEmpty()
                ? Tracker.prefs(context).getString("owner", "") : owner;
    }

    static void schedule(Context context) { ReceiptSync.schedule(context); }

    /**
     * Writes two lowercase hex digits per byte. The formatter treats a negative byte as unsigned,
     * so -1 becomes "ff".
     */
    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value));
        return result.toString();
    }

    /**
     * Returns 64 hex characters, the SHA-256 of the UTF-8 bytes of deviceId.
     */
    static String fingerprint(String deviceId) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(deviceId.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * True only while pendingUntil lies in the future. A missing key reads as 0, which gives
     * false.
     */
    static boolean waiting(SharedPreferences prefs) {
        return prefs.getLong("pendingUntil", 0L) > System.currentTimeMillis();
    }

    static void controls(ReceiptDesk desk, LinearLayout body) {
        SharedPreferences prefs = prefs(desk);
        // Sign-in is offered when there is no owner or access has been flagged as revoked.
        // Otherwise the retry and manage buttons appear.
        if (owner(desk).isEmpty() || prefs.getBoolean("revoked", false)) {
            desk.button(body, desk.t("Bei MelveTix anmelden", "Sign in to MelveTix"),
                    desk.yellow, () -> desk.startActivity(new Intent(desk, AccountLogin.class)));
        } else {
            desk.button(body, desk.t("Abgleich erneut anfordern", "Retry sync"), desk.paper,
                    () -> schedule(desk));
            desk.button(body, desk.t("Gerätefreigaben verwalten", "Manage device access"), desk.paper,
                    () -> open(desk, ""));
        }
    }

    /**
     * An empty code opens the management view.
     */
    private static void open(ReceiptDesk desk, String code) {
        AppMenu.web(desk, "/finance?view=entries&receiptDevice="
                + (code.isEmpty() ? "manage" : code));
    }
}
