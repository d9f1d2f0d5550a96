/*
 * Screen for matching bank credit notifications to open invoices. When no grant exists, it walks
 * the user through choosing a banking app and consenting, and enabling runs through AccountLogin
 * for a result. Once a grant exists, it shows the status and lists credit suggestions from
 * CreditStore, each with candidate invoices to confirm as paid or dismiss. While resumed,
 * preference changes trigger a debounced redraw. pendingAccess survives recreation and makes draw
 * leave for the device tab once the grant becomes active.
 */
package com.melvetix.app.location;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melvetix.app.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BankDesk extends ReceiptScreen {
  /**
   * Request code for the enable flow; onActivityResult turns a successful result into
   * pendingAccess.
   */
  static final int ENABLE = 71;
  /**
   * Request code for the mark-as-paid flow, which only shows a notice on success.
   */
  private static final int CONFIRM = 72;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A posted redraw can run after the activity has started finishing or been destroyed, so it
   * checks both flags first.
   */
  private final Runnable update = () -> {
    if (!isFinishing() && !isDestroyed()) draw();
  };
  /**
   * Debounce: every change cancels any queued redraw and queues a new one 180 ms later, so a burst
   * of writes costs one draw.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener changes =
      (preferences, key) -> {
        main.removeCallbacks(update);
        main.postDelayed(update, 180);
      };

  private static final String PENDING_ACCESS = "bankAccessPending";
  /**
   * True while the user is on the way to granting Android notification access after enabling. draw
   * clears it or acts on it.
   */
  private boolean pendingAccess;

  /**
   * Checks run in priority order and the first one that fails decides the text. No key means off,
   * an unconfigured store means expired or disconnected, and then missing listener access, then no
   * connection. Last, a positive count gives e.g. "For review · 3", and otherwise the status reads
   * active.
   */
  static String statusLine(Context context) {
    SharedPreferences preferences = CreditStore.prefs(context);
    if (!preferences.contains("key"))
      return TrackingInfo.tr("Aus · freiwillig", "Off · optional");
    if (!CreditStore.configured(context))
      return TrackingInfo.tr(
          "Freigabe abgelaufen oder getrennt", "Access expired or disconnected");
    if (!BankListener.granted(context))
      return TrackingInfo.tr("Android-Zugriff fehlt", "Android access required");
    if (!preferences.getBoolean("connected", false))
      return TrackingInfo.tr("Warte auf Android-Verbindung", "Waiting for Android connection");
    int count = preferences.getInt("count", 0);
    if (count > 0) return TrackingInfo.tr("Zu prüfen · ", "For review · ") + count;
    return TrackingInfo.tr("Aktiv · keine neuen Gutschriften", "Active · no new credits");
  }

  @Override
  public void onCreate(Bundle savedInstance) {
    super.onCreate(savedInstance);
    // FLAG_SECURE keeps amounts and invoice data out of screenshots, screen recordings and the
    // recents thumbnail.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    // Only a restored state can carry the flag; a fresh start begins with false.
    pendingAccess = savedInstance != null && savedInstance.getBoolean(PENDING_ACCESS);
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstance) {
    savedInstance.putBoolean(PENDING_ACCESS, pendingAccess);
    super.onSaveInstanceState(savedInstance);
  }

  @Override
  protected void onResume() {
    super.onResume();
    SharedPreferences preferences = CreditStore.prefs(this);
    // Registered here and unregistered in onPause, so redraws happen only while the screen is in
    // front.
    preferences.registerOnSharedPreferenceChangeListener(changes);
    // && binds tighter than ||. A sync is scheduled when a revocation is pending, or when matching
    // is active and credits await review.
    if (!preferences.getStringSet("pendingOff", Collections.emptySet()).isEmpty()
        || CreditStore.active(this) && preferences.getInt("count", 0) > 0)
      CreditSync.schedule(this);
    draw();
  }

  @Override
  protected void onPause() {
    // The queued redraw is removed as well, so nothing draws after the pause.
    CreditStore.prefs(this).unregisterOnSharedPreferenceChangeListener(changes);
    main.removeCallbacks(update);
    super.onPause();
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // The flag is set only for a successful result with a configured store. If listener access is
    // still missing, Android settings open right away and draw finishes the flow on return.
    if (request == ENABLE) {
      pendingAccess = result == RESULT_OK && CreditStore.configured(this);
      if (pendingAccess && !BankListener.granted(this)) BankListener.settings(this);
    }
    if (result == RESULT_OK && request == CONFIRM) notice(t(
        "Rechnung als bezahlt markiert.", "Invoice marked paid."));
  }

  private void draw() {
    // Drops a stale flag if the configuration vanished meanwhile.
    if (pendingAccess && !CreditStore.configured(this)) {
      pendingAccess = false;
    }
    // Once the grant is active, the user is sent to the device tab and this screen closes. The
    // toast uses the application context because the activity is finishing.
    if (pendingAccess && CreditStore.active(this)) {
      pendingAccess = false;
      AppMenu.open(this, AppMenu.DEVICE);
      Toast.makeText(getApplicationContext(), t(
          "Bankfreigabe erfolgreich aktiviert.", "Bank access enabled."), Toast.LENGTH_SHORT).show();
      finish();
      return;
    }
    // Scroll position is captured before page rebuilds the layout and restored at the end of a
    // full draw.
    int scrollY = scroll == null ? 0 : scroll.getScrollY();
    page(t("Bankgutschriften", "Bank credits"), "");
    SharedPreferences preferences = CreditStore.prefs(this);
    LinearLayout step = card(t("Rechnungsabgleich", "Invoice matching"), R.drawable.ic_hw_wallet);
    ui.detail(step, statusLine(this), R.drawable.ic_hw_bell, CreditStore.active(this));
    // A non-empty pendingOff set means a revocation has not yet reached the portal.
    if (!preferences.getStringSet("pendingOff", Collections.emptySet()).isEmpty())
      text(step, t(
          "Widerruf im Portal folgt bei Verbindung.",
          "Portal revocation pending connectivity."), 14, false);
    // Onboarding branch for when no key is stored. The user signs in first if no owner is known,
    // then picks an app, and the early return skips everything below.
    if (!preferences.contains("key")) {
      text(step, t(
          "Fieldora erkennt neue Gutschriften aus einer Bank-App. Du prüfst jeden Vorschlag und bestätigst die Zahlung selbst.",
          "Fieldora recognises new credits from one banking app. Review each suggestion and confirm the payment yourself."), 15, false);
      if (CreditStore.owner(this).isEmpty())
        actionIcon(button(
            step, t("Bei Fieldora anmelden", "Sign in to Fieldora"), yellow,
            () -> startActivity(new Intent(this, AccountLogin.class))), R.drawable.ic_hw_link);
      else
        actionIcon(button(
            step, t("Bank-App auswählen", "Choose banking app"), yellow, this::select),
            R.drawable.ic_hw_device);
      // The Android access button is offered here only when access is already granted.
      if (BankListener.granted(this)) settings(step);
      text(card(t("Was wird benötigt?", "What is required?"), R.drawable.ic_hw_info), t(
          "Aktiviere detaillierte Gutschriften in der Bank-App. Die Meldung muss einen Betrag und die Währung enthalten. Name und Referenz helfen bei der Zuordnung.",
          "Enable detailed credits in your banking app. The message must show an amount and currency. A name and reference help identify the invoice."), 15, false);
      return;
    }
    // The stored package name is swapped for the app's label. Any failure, such as an uninstalled
    // app, leaves the raw package name.
    String source = preferences.getString("source", "");
    try {
      source = getPackageManager().getApplicationLabel(
          getPackageManager().getApplicationInfo(source, 0)).toString();
    } catch (Exception ignored) {
    }
    text(step, source, 16, true);
    text(step, t("Freigabe bis ", "Access until ")
        + JobNotices.format(preferences.getLong("until", 0L)), 14, false);
    // The settings shortcut appears while the grant is configured but Android access is missing or
    // the listener has not connected.
    if (CreditStore.configured(this) && (!BankListener.granted(this)
        || !preferences.getBoolean("connected", false))) settings(step);
    Button off = actionIcon(button(step, t("Abgleich deaktivieren", "Disable matching"), paper, this::disable),
        R.drawable.ic_hw_pause);
    off.setTextColor(0xFF963832);
    off.setCompoundDrawableTintList(ColorStateList.valueOf(0xFF963832));
    // An inactive grant, such as an expired one, shows only the status, source, expiry and disable
    // button.
    if (!CreditStore.active(this)) return;
    if (preferences.getBoolean("full", false)) text(step, t(
        "Speicher voll. Prüfe neue Gutschriften direkt im Portal.",
        "Inbox full. Check new credits in the portal."), 14, true);
    try {
      JSONArray rows = CreditStore.rows(this);
      // The refresh button appears only while credits await review; a refresh failure shows the
      // load error instead of redrawing.
      if (preferences.getInt("count", 0) > 0)
        actionIcon(button(step, t("Neu abgleichen", "Refresh matches"), paper, () -> {
          try {
            CreditStore.refresh(this);
            draw();
          } catch (Exception error) {
            error();
          }
        }), R.drawable.ic_hw_refresh);
      else
        text(step, t(
            "Neue Meldungen mit Betrag und Währung erscheinen hier. Die App liest keine alten Nachrichten nach.",
            "New credits with amount and currency appear here. Past notifications are not imported."), 14, false);
      // Rows are drawn in reverse stored order and hidden ones are skipped. A malformed row aborts
      // the rest of the list and shows the load error.
      for (int index = rows.length() - 1; index >= 0; index--) {
        JSONObject item = rows.getJSONObject(index);
        if (!item.optBoolean("hidden"))
          renderCredit(item);
      }
    } catch (Exception error) {
      error();
    }
    // Posting defers the scroll until after layout, when the rebuilt content has its full height.
    scroll.post(() -> scroll.scrollTo(0, scrollY));
  }

  private void settings(LinearLayout step) {
    actionIcon(button(step, t(
        "Benachrichtigungszugriff in Android", "Android notification access"),
        paper, () -> {
          // Set only when the grant is configured but not yet granted, so returning from settings
          // can finish the flow in draw.
          pendingAccess = CreditStore.configured(this) && !BankListener.granted(this);
          BankListener.settings(this);
        }), R.drawable.ic_hw_bell);
  }

  private void error() {
    notice(t("Vorschläge konnten nicht geladen werden.", "Could not load suggestions."));
  }

  /**
   * Lists launchable apps other than this one. Keys combine the label and package, so the TreeMap
   * sorts by label and keeps same-label apps apart. Several launcher activities with the same
   * label in one package collapse into one entry.
   */
  private void select() {
    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    PackageManager packages = getPackageManager();
    TreeMap<String, String> apps = new TreeMap<>();
    for (ResolveInfo app : packages.queryIntentActivities(query, 0)) {
      String packageName = app.activityInfo.packageName;
      if (packageName.equals(getPackageName())) continue;
      apps.put(app.loadLabel(packages) + "\n" + packageName, packageName);
    }
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setPadding(dp(18), dp(8), dp(18), 0);
    EditText search = new EditText(this);
    search.setSingleLine();
    search.setHint(t("Bank suchen", "Find bank"));
    content.addView(search);
    ListView list = new ListView(this);
    content.addView(list,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(310)));
    ArrayAdapter<String> items = new ArrayAdapter<>(
        this, android.R.layout.simple_list_item_1, new ArrayList<>(apps.keySet()));
    list.setAdapter(items);
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence value, int start, int before, int count) {
        // Filtering works on the displayed label-and-package strings.
        items.getFilter().filter(value);
      }

      public void afterTextChanged(Editable value) {
      }
    });
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(t("Bank-App auswählen", "Choose banking app"))
        .setView(content)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
    list.setOnItemClickListener((parent, item, position, id) -> {
      // getItem reads from the filtered list, so the position matches what is shown, and the key
      // maps back to the package.
      String label = items.getItem(position);
      dialog.dismiss();
      consent(label, apps.get(label));
    });
    dialog.show();
  }

  private void consent(String label, String packageName) {
    try {
      // The signer fingerprint is read before any dialog. If that fails, only the verification
      // notice appears, and the fingerprint is passed on as pin.
      String fingerprint = BankListener.signer(this, packageName);
      new AlertDialog.Builder(this)
          .setTitle(t("Abgleich freigeben?", "Enable matching?"))
          .setMessage(label + "\n\n" + t(
              "Android erlaubt Zugriff auf alle Benachrichtigungen. Fieldora prüft nur neue Meldungen der gewählten App auf Gutschriften, auch im Hintergrund. Der Text bleibt auf dem Handy.\n\nFür offene Rechnungen erhält Fieldora Betrag, Währung, Zeitpunkt und eine Prüfkennung. Vorschläge bleiben bis zu 30 Tage verschlüsselt auf diesem Gerät. Die Freigabe gilt 90 Tage und ist hier widerrufbar. Erst deine Bestätigung ändert eine Rechnung.",
              "Android allows access to all notifications. Fieldora checks only new notifications from the selected app for credits, including in the background. The text stays on your phone.\n\nFieldora receives the amount, currency, time and a deduplication identifier to match open invoices. Suggestions are encrypted on this phone for up to 30 days. You can revoke this 90-day grant here. Only your confirmation changes an invoice."))
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(t("Freigeben", "Enable"), (dialog, which) ->
              startActivityForResult(new Intent(this, AccountLogin.class)
                  .putExtra("credit", "enable").putExtra("source", packageName)
                  .putExtra("pin", fingerprint), ENABLE)).show();
    } catch (Exception error) {
      notice(t("Diese App konnte nicht geprüft werden.", "This app could not be verified."));
    }
  }

  private void disable() {
    new AlertDialog.Builder(this).setTitle(t("Abgleich deaktivieren?", "Disable matching?"))
        .setMessage(t(
            "Die Auswertung stoppt sofort. Lokale Vorschläge werden gelöscht. Bereits bezahlte Rechnungen bleiben unverändert.",
            "Matching stops immediately and local suggestions are erased. Paid invoices stay unchanged."))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(t("Deaktivieren", "Disable"), (dialog, which) -> {
          // Disabling and redrawing happen only after the user confirms.
          CreditStore.disable(this);
          draw();
        }).show();
  }

  /**
   * Builds one card per credit. A missing required field throws to draw, which then shows the load
   * error. The amount comes from cents at scale 2, e.g. cents 12345 with currency EUR gives "EUR
   * 123.45".
   */
  void renderCredit(JSONObject item) throws Exception {
    String amount = item.getString("currency") + " "
        + BigDecimal.valueOf(item.getLong("cents"), 2).toPlainString();
    String event = item.getString("event");
    LinearLayout box = card(amount, R.drawable.ic_hw_wallet);
    ui.detail(box, JobNotices.format(item.getLong("time")), R.drawable.ic_hw_clock, false);
    JSONArray matches = item.optJSONArray("items");
    // With no candidates, the row's state picks the message; an unknown or empty state gets the
    // no-match text.
    if (matches == null || matches.length() == 0) {
      String state = item.optString("state");
      text(box, "pending".equals(state)
          ? t("Wartet auf Abgleich bei Internetverbindung.", "Waiting for an online match.")
          : "conflict".equals(state)
          ? t("Die Referenz passt nicht. Bitte im Portal prüfen.",
              "Reference mismatch. Check in the portal.")
          : "many".equals(state)
          ? t("Zu viele mögliche Rechnungen. Bitte im Portal prüfen.",
              "Too many possible invoices. Check in the portal.")
          : t("Keine offene Rechnung mit passendem Betrag und passender Währung gefunden.",
              "No matching open invoice found."), 15, false);
    } else {
      if (matches.length() > 1) text(box, t(
          "Mehrere Treffer · Rechnung auswählen", "Multiple matches · select invoice"), 15, true);
      for (int index = 0; index < matches.length(); index++) {
        JSONObject match = matches.getJSONObject(index);
        // The customer name is appended only when the field is not JSON null.
        String label = match.getString("number")
            + (match.isNull("customer") ? "" : " · " + match.getString("customer"));
        ui.divider(box);
        text(box, label, 16, true);
        // Scores 4 to 1 name the field that matched; any other value, such as 0, warns that only
        // amount and currency match.
        int score = match.getInt("score");
        text(box, score == 4
            ? t("Rechnungsnummer und Betrag stimmen überein",
                "Invoice number and amount match")
            : score == 3
            ? t("Rechnungsreferenz stimmt überein", "Invoice reference matches")
            : score == 2
            ? t("Auftragsnummer stimmt überein", "Order number matches")
            : score == 1
            ? t("Kundenname stimmt überein", "Customer name matches")
            : t("Nur Betrag und Währung stimmen überein. Bitte Absender prüfen.",
                "Only the amount and currency match. Check the sender."), 14, false);
        if (!match.isNull("po") && !match.optString("po").isEmpty())
          text(box, t("Auftrag · ", "Order · ") + match.optString("po"), 14, false);
        // A sole candidate gets the highlighted button. Confirming starts AccountLogin for a
        // result with the event, invoice id and revision. label and match are captured per
        // iteration, so each button confirms its own invoice.
        actionIcon(button(
            box, t("Rechnung prüfen", "Review invoice"),
            matches.length() == 1 ? yellow : paper,
            () -> new AlertDialog.Builder(this)
                .setTitle(t("Als bezahlt markieren?", "Mark as paid?"))
                .setMessage(label + "\n" + amount + "\n\n" + t(
                    "Prüfe den Zahlungseingang in deiner Bank-App. Als Zahlungsdatum gilt der Tag der Bestätigung. Es wird kein Geld überwiesen.",
                    "Check the credit in your banking app. The payment date is the confirmation date. No money is transferred."))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(t("Als bezahlt markieren", "Mark as paid"), (dialog, which) ->
                    startActivityForResult(new Intent(this, AccountLogin.class)
                        .putExtra("credit", "confirm").putExtra("event", event)
                        .putExtra("invoice", match.optString("id"))
                        .putExtra("revision", match.optString("revision")), CONFIRM))
                .show()), R.drawable.ic_hw_report);
      }
    }
    // Dismissing marks the event as ignored and redraws; a failure shows the load error.
    button(box, t("Vorschlag verwerfen", "Dismiss suggestion"), paper, () -> {
      try {
        CreditStore.change(this, event, "ignore", null);
        draw();
      } catch (Exception error) {
        error();
      }
    });
  }
}
