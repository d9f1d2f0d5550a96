/*
 * Sign-in with e-mail and password at the portal's /auth/v1/token. A plain sign-in stores the
 * schedule token and owner for Tracker and a new receipt key for ReceiptSync, whose handshake
 * must finish within 15 minutes, then starts both syncs. Started with a credit extra (enable or
 * confirm, from BankDesk) it only proves a fresh sign-in: the reply's nonce goes to
 * CreditSync.authorize and the result is RESULT_OK when that succeeds.
 */
package com.melvetix.app.location;

import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.json.JSONObject;

/**
 * One form serves both a plain sign-in and a credit confirmation. The "credit" extra is read again
 * in onCreate and in signIn, and it decides the subtitle, what is sent and what is stored.
 */
public final class AccountLogin extends ReceiptScreen {
    private EditText email, password;
    /**
     * Set and cleared only on the main thread, in submit and in its runOnUiThread callback, so at
     * most one sign-in request runs at a time.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean credit = getIntent().hasExtra("credit");
        page(t("Anmelden", "Sign in"), credit
                ? t("Bitte bestätige mit deinem Passwort.", "Please confirm with your password.")
                : t("Mit deinem MelveTix-Konto verbinden.", "Connect your MelveTix account."));
        LinearLayout card = card("");
        text(card, t("E-Mail", "E-mail"), 14, true);
        email = field(card, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        text(card, t("Passwort", "Password"), 14, true);
        password = field(card, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(card, t("Anmelden", "Sign in"), green, this::submit);
    }

    /**
     * Single-line input in the card style; the caller keeps the returned view so submit can read
     * its text.
     */
    private EditText field(LinearLayout parent, int type) {
        EditText value = new EditText(this);
        value.setSingleLine();
        value.setInputType(type);
        value.setTextColor(ink);
        value.setBackground(bg(paper, line, 7));
        value.setPadding(dp(10), dp(7), dp(10), dp(7));
        value.setMinHeight(dp(44));
        parent.addView(value);
        return value;
    }

    private void submit() {
        // Only the e-mail is trimmed; the password is sent exactly as typed, spaces included.
        String mail = email.getText().toString().trim(), secret = password.getText().toString();
        if (mail.isEmpty() || secret.isEmpty()) {
            notice(t("Bitte E-Mail und Passwort eingeben.", "Please enter e-mail and password."));
            return;
        }
        // Checked after validation, so an incomplete form still shows its hint while a request is
        // running.
        if (busy) return;
        busy = true;
        // The request runs on a worker thread because Android refuses network access on the main
        // thread.
        new Thread(() -> {
            String problem = null;
            try {
                signIn(mail, secret);
            } catch (SecurityException e) {
                problem = t("E-Mail oder Passwort ist falsch.", "Wrong e-mail or password.");
            } catch (Exception e) {
                problem = t("Anmeldung nicht möglich. Bitte später erneut versuchen.",
                        "Sign-in failed. Please try again later.");
            }
            String shown = problem;
            runOnUiThread(() -> {
                busy = false;
                if (shown != null) { notice(shown); return; }
                setResult(RESULT_OK);
                finish();
            });
        }).start();
    }

    private void signIn(String mail, String secret) throws Exception {
        boolean credit = getIntent().hasExtra("credit");
        // In credit mode no receipt key or device label is sent and the key stays empty; the early
        // return below keeps it from being stored.
        String key = credit ? "" : AccountAccess.secret();
        JSONObject request = new JSONObject().put("email", mail).put("password", secret);
        if (!credit) request.put("receipt_key", key).put("label", Build.MODEL);
        // The token call itself carries no nonce header; a reply that is a JSON array fails the
        // cast and ends as the general error.
        JSONObject reply = (JSONObject) AccountAccess.SERVER.call("/auth/v1/token", request, "");
        String owner = reply.getString("owner");
        if (credit) {
            // Nothing in Tracker's or ReceiptLink's preferences changes in this mode; the reply's
            // nonce goes to CreditSync, empty when the reply has none.
            CreditSync.authorize(this, owner, reply.optString("nonce"), getIntent());
            return;
        }
        String previous = Tracker.prefs(this).getString("owner", "");
        // Another account's plan, visits and credit store must not survive the switch.
        if (!previous.isEmpty() && !previous.equals(owner)) Tracker.stop(this);
        // commit writes synchronously, so the token and owner are stored before either sync is
        // scheduled.
        Tracker.prefs(this).edit().putString("token", reply.getString("access_token"))
                .putString("owner", owner).putBoolean("enabled", true).commit();
        // The receipt handshake gets 15 * 60_000 = 900,000 ms from now; removing revoked and the
        // candidate fields drops what an earlier link left behind.
        ReceiptLink.prefs(this).edit().putString("key", key).putString("owner", owner)
                .putLong("pendingUntil", System.currentTimeMillis() + 15 * 60_000L)
                .remove("revoked").remove("candidate").remove("candidateLabel").commit();
        ReceiptLink.schedule(this);
        Tracker.schedule(this);
    }
}
