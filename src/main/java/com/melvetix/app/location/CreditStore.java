/*
 * Keeps the bank-credit review state for one device owner in a private preferences file, with the
 * device token and the inbox of credit rows encrypted under an AES-GCM key held in the Android
 * keystore. owner, configured and active decide whether the feature may run. receive adds incoming
 * credits, change and refresh move rows between states, rows prunes expired ones, and save writes
 * them back with a visible count and a full flag. disable wipes the file and the key but keeps the
 * disable proofs for the server. Every static synchronized method holds the CreditStore.class
 * lock, which CreditSync also takes.
 */
package com.melvetix.app.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class CreditStore {
    /**
     * Keystore alias of the AES key; disable deletes this entry, so a later wrap creates a new key
     * and older ciphertexts can no longer be read.
     */
    static final String ALIAS = "melvetix.credits.1";
    /**
     * Lifetime of a row in milliseconds: 2592000000 ms is 30 days, after which rows drops it.
     */
    static final long LIFE = 2592000000L;

    private CreditStore() {}
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("credit_review", Context.MODE_PRIVATE); }
    /**
     * Returns the account only while receipt link and tracker agree on the same owner, the receipt
     * link is not revoked and both hold a non-empty token and key; any mismatch yields an empty
     * string, which configured and authorize treat as no owner.
     */
    static String owner(Context c) {
        String account = ReceiptLink.owner(c);
        String scheduleOwner = Tracker.prefs(c).getString("owner", "");
        boolean ready = account.equals(scheduleOwner) &&
                !ReceiptLink.prefs(c).getBoolean("revoked", false) &&
                !Tracker.prefs(c).getString("token", "").isEmpty() &&
                !ReceiptLink.prefs(c).getString("key", "").isEmpty();
        return ready ? account : "";
    }

    static boolean configured(Context c) {
        SharedPreferences p = prefs(c);
        return p.getBoolean("enabled", false) &&
                p.getLong("until", 0L) > System.currentTimeMillis() &&
                !p.getString("owner", "").isEmpty() &&
                owner(c).equals(p.getString("owner", ""));
    }
    static boolean active(Context c) { return configured(c) && BankListener.granted(c); }
    /**
     * With create set, a missing key is generated as an AES key for GCM without padding; otherwise
     * a missing key throws GeneralSecurityException, so decryption never makes a new key.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey saved = (SecretKey) store.getKey(ALIAS, null);
        if (saved == null && create) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            saved = generator.generateKey();
        }
        if (saved == null) throw new GeneralSecurityException();
        return saved;
    }

    /**
     * Encrypts with a fresh IV chosen by the cipher and returns Base64 IV, a dot, then Base64
     * ciphertext with its GCM tag; Base64 never contains a dot, so unwrap can split there.
     */
    static String wrap(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + "." +
                Base64.encodeToString(cipher.doFinal(value.getBytes(
                        StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
    static String unwrap(String saved) throws Exception {
        String[] parts = saved.split("\\.", 2);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false), new GCMParameterSpec(128,
                Base64.decode(parts[0], Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
                StandardCharsets.UTF_8);
    }
    static String token(Context c) throws Exception { return unwrap(prefs(c).getString("key", "")); }

    /**
     * Merges the current off proof into pendingOff, then wipes every other entry; Editor.clear is
     * applied before the puts of the same edit, so pendingOff survives. The listener component is
     * switched off and the keystore key deleted, ignoring failures, and a sync is scheduled so
     * CreditSync.drain can report the proofs.
     */
    synchronized static void disable(Context c) {
        SharedPreferences p = prefs(c);
        String proof = p.getString("off", "");
        Set<String> proofs = new HashSet<>(p.getStringSet(
                "pendingOff", Collections.emptySet()));
        if (!proof.isEmpty()) proofs.add(proof);
        p.edit().clear().putStringSet("pendingOff", proofs).commit();
        BankListener.enableComponent(c, false);
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            store.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
        if (!proofs.isEmpty()) CreditSync.schedule(c);
    }

    synchronized static void revoked(Context c, String sentToken) throws Exception {
        // Disables only when the reported token is still the stored one, so a stale answer for an
        // earlier token cannot switch off a newer enablement.
        if (prefs(c).contains("key") && sentToken.equals(token(c))) disable(c);
    }

    synchronized static void clearProof(Context c, String proof) {
        Set<String> proofs = new HashSet<>(prefs(c).getStringSet(
                "pendingOff", Collections.emptySet()));
        proofs.remove(proof);
        prefs(c).edit().putStringSet("pendingOff", proofs).commit();
    }

    /**
     * Keeps rows whose time is newer than now minus LIFE; a row from 31 days ago, or one with no
     * time (read as 0), is dropped, and the shortened list is written back so count and full
     * follow.
     */
    synchronized static JSONArray rows(Context c) throws Exception {
        String saved = prefs(c).getString("inbox", "");
        if (saved.isEmpty()) return new JSONArray();
        JSONArray old = new JSONArray(unwrap(saved));
        JSONArray kept = new JSONArray();
        long cutoff = System.currentTimeMillis() - LIFE;
        for (int i = 0; i < old.length(); i++) {
            if (old.getJSONObject(i).optLong("time") > cutoff) kept.put(old.get(i));
        }
        if (kept.length() != old.length()) save(c, kept);
        return kept;
    }

    /**
     * Counts rows that are not hidden into count and sets full once 120 rows are stored, hidden
     * stubs included; a failed commit throws IOException so callers do not assume the write stuck.
     */
    synchronized static void save(Context c, JSONArray list) throws Exception {
        int open = 0;
        for (int i = 0; i < list.length(); i++) {
            if (!list.getJSONObject(i).optBoolean("hidden")) open++;
        }
        if (!prefs(c).edit()
                .putString("inbox", wrap(list.toString()))
                .putInt("count", open)
                .putBoolean("full", list.length() >= 120)
                .commit()) throw new IOException();
    }

    synchronized static void receive(Context c, JSONObject body, String sentToken,
            String sentSource, String fingerprint) throws Exception {
        if (!active(c) || !sentToken.equals(token(c)) ||
                !sentSource.equals(prefs(c).getString("source", ""))) return;
        JSONArray list = rows(c);
        // Duplicates are matched against every row, hidden stubs included, so a finished credit is
        // not taken again until it expires.
        for (int i = 0; i < list.length(); i++) {
            if (fingerprint.equals(list.getJSONObject(i).getString("event"))) return;
        }
        // At the 120-row cap the credit is dropped and only the full flag is set.
        if (list.length() >= 120) {
            prefs(c).edit().putBoolean("full", true).apply();
            return;
        }
        list.put(body.put("event", fingerprint).put("state", "pending"));
        save(c, list);
        CreditSync.schedule(c);
    }

    /**
     * Updates the first visible row with this fingerprint; hidden rows are skipped, so a finished
     * row is never reopened, and an unknown fingerprint saves nothing.
     */
    synchronized static void change(Context c, String fingerprint, String state,
            JSONArray items) throws Exception {
        JSONArray list = rows(c);
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            if (!fingerprint.equals(row.getString("event")) || row.optBoolean("hidden")) continue;
            if (state.equals("booked") || state.equals("ignore") || state.equals("used")) {
                // Finished rows keep only what is needed for deduplication and expiry.
                list.put(i, new JSONObject()
                        .put("time", row.getLong("time"))
                        .put("event", fingerprint)
                        .put("hidden", true));
            }
            else {
                row.put("state", state);
                if (items == null) row.remove("items"); else row.put("items", items);
            }
            save(c, list);
            return;
        }
    }

    synchronized static void refresh(Context c) throws Exception {
        JSONArray list = rows(c);
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.getJSONObject(i);
            if (!row.optBoolean("hidden")) row.put("state", "pending").remove("items");
        }
        save(c, list);
        CreditSync.schedule(c);
    }
}
