/*
 * Shows the local receipt screen, where the user creates, edits and assigns receipts for syncing.
 * draw builds three cards: one to create receipts, one listing stored receipts filtered by owner,
 * and one for sync status. It runs on resume, after an assignment, and through refresh whenever a
 * receipts-updated broadcast arrives while the screen is resumed. The receiver is registered in
 * onResume and unregistered in onPause, so those calls must stay paired. store is created in
 * onCreate, before any draw can read it.
 */
package com.melvetix.app.location;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.melvetix.app.R;

import org.json.JSONObject;

public final class ReceiptDesk extends ReceiptScreen {
    private ReceiptStore store;
    /**
     * Every broadcast goes through refresh, so a late delivery cannot redraw a closing screen.
     */
    private final BroadcastReceiver updates = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public void onCreate(Bundle b) {
        super.onCreate(b);
        store = new ReceiptStore(this);
    }

    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter("com.melvetix.app.RECEIPTS_UPDATED");
        // On API 33 and later the receiver is registered as not exported, so broadcasts from other
        // apps never reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(updates, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(updates, filter);
        draw();
        ReceiptLink.schedule(this);
    }
    /**
     * Unregistering here balances the registration in onResume, because unregistering a receiver
     * that is not registered throws.
     */
    public void onPause(){unregisterReceiver(updates);super.onPause();}

    private void draw() {
        page(t("Belegscanner", "Receipt scanner"), t("Fotografieren und erfassen – auch ohne Internet.", "Take photos and enter receipts, even offline."));
        LinearLayout create = card(t("Beleg erfassen", "New receipt"), R.drawable.ic_hw_receipt);
        actionIcon(button(create, t("Ausgabe erfassen", "New expense"), yellow, () -> create("expense")), R.drawable.ic_hw_receipt);
        actionIcon(button(create, t("Einnahme erfassen", "New income"), green, () -> create("income")), R.drawable.ic_hw_wallet);
        String owner = ReceiptLink.owner(this);

        LinearLayout list = card(t("Auf diesem Handy", "On this phone"), R.drawable.ic_hw_device);
        try {
            int count = 0;
            for (JSONObject r : store.list()) {
                String receiptOwner = r.optString("owner");
                // Only receipts without an owner or belonging to the current draft owner are listed.
                if (!receiptOwner.isEmpty() && !receiptOwner.equals(ReceiptLink.draftOwner(this))) continue;
                count++;
                // The title falls back from supplier to customer to empty. An empty title is then
                // replaced by the kind label, and any kind other than "income" reads as an
                // expense.
                String title = r.optString("supplier", r.optString("customer", ""));
                if (title.isEmpty()) title = t(r.optString("kind").equals("income") ? "Einnahme" : "Ausgabe", r.optString("kind").equals("income") ? "Income" : "Expense");
                // The suffix appears only when an amount exists. For example, currency EUR and
                // amount 12.50 turn "Café" into "Café · EUR 12.50".
                String amount = r.optString("amount").isEmpty() ? "" : " · " + r.optString("currency") + " " + r.optString("amount");
                text(list, title + amount, 16, true);
                text(list, status(r.optString("state")), 14, false);
                if (!r.optString("problem").isEmpty()) text(list, r.optString("problem"), 14, false);
                if (!r.optString("ack").isEmpty()) text(list, r.optString("ack"), 14, true);
                if (ReceiptStore.editable(r)) button(list, t("Beleg bearbeiten", "Edit receipt"), Color.WHITE, () -> edit(r.optString("id")));
                // The assign button needs an unassigned receipt and a linked owner, and the
                // receipt must be unowned or already belong to that owner.
                if (r.optString("state").equals("unassigned") && !owner.isEmpty() && (receiptOwner.isEmpty() || receiptOwner.equals(owner))) {
                    button(list, t("Diesem Konto zuordnen", "Assign to this account"), Color.WHITE, () -> new AlertDialog.Builder(this)
                            .setMessage(t("Diesen lokalen Beleg für das verbundene Finanzkonto zur Übertragung freigeben?", "Allow this local receipt to sync to the linked finance account?"))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(t("Zuordnen", "Assign"), (d, w) -> {
                                try {
                                    // owner was captured when the list was drawn. If the linked
                                    // account changed before the user confirms, the assignment is
                                    // refused and the message is shown.
                                    if (!owner.equals(ReceiptLink.owner(this))) throw new Exception("Kontoverbindung prüfen.");
                                    // The receipt is queued under the owner and saved, then a sync
                                    // is scheduled and the screen is redrawn to show the new
                                    // state.
                                    r.put("owner", owner).put("state", "queued");
                                    store.save(r);
                                    ReceiptLink.schedule(this);
                                    draw();
                                } catch (Exception e) {
                                    notice(e.getMessage());
                                }
                            }).show());
                }
            }
            // count only covers receipts that passed the owner filter, so hidden receipts still
            // leave the placeholder visible.
            if (count == 0) text(list, t("Hier erscheinen deine Entwürfe und gespeicherten Belege.", "Drafts and saved receipts appear here."), 14, false);
        } catch (Exception e) {
            // If any receipt fails, the rest of the list is skipped, while entries already added
            // stay on screen.
            text(list, t("Lokale Belege konnten nicht vollständig geladen werden.", "Some local receipts could not be loaded."), 14, false);
        }


        LinearLayout sync = card(t("Abgleich mit MelveTix", "Sync with MelveTix"), R.drawable.ic_hw_refresh);
        // A revoked link takes priority, then a missing owner, and only then the normal sync
        // message.
        String linkState = ReceiptLink.prefs(this).getBoolean("revoked", false) ? t("Belegfreigabe erneut verbinden. Deine Belege bleiben auf dem Handy.", "Reconnect receipt access. Your receipts stay on this phone.") : owner.isEmpty() ? t("Belege bleiben auf diesem Gerät, bis ein Finanzkonto für den Abgleich verbunden ist.", "Receipts stay on this device until a finance account is linked.") : t("Gespeicherte Belege werden bei Verbindung übertragen.", "Saved receipts sync when a connection is available.");
        text(sync, linkState, 14, false);
        ReceiptLink.controls(this, sync);
    }

    private void create(String kind) {
        try {
            // The draft is created under the draft owner, so it passes the list filter, and it
            // opens in the editor at once.
            JSONObject draft = store.create(ReceiptLink.draftOwner(this), kind);
            edit(draft.getString("id"));
        } catch (Exception e) { notice(e.getMessage()); }
    }
    private void edit(String id) { startActivity(new Intent(this, ReceiptEditor.class).putExtra("id", id)); }

    void refresh() { if (!isFinishing() && !isDestroyed()) draw(); }
}
