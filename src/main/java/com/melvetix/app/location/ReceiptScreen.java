/*
 * Base Activity for the receipt screens that builds its views in code rather than from layout
 * resources. page() must run first, because it creates the scroll view and the vertical body that
 * card(String), text and button append to in call order. t() chooses between German and English
 * labels. bg() and dp() give the cards and buttons rounded, bordered shapes at density-scaled
 * sizes. status() turns a stored receipt state into a label for display.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

/** Shared layout helpers for the receipt screens. */
abstract class ReceiptScreen extends Activity {
  final HandsetUi ui = new HandsetUi(this);
  final int ink = 0xFF19363B, muted = 0xFF51686A, line = 0xFFD3DEDB;
  final int paper = Color.WHITE, wash = 0xFFF5F7F5, yellow = 0xFFF2D23E, green = 0xFF276448;
  ScrollView scroll;
  LinearLayout body;

  /**
   * Returns the English text only when the default locale's language is exactly "en"; every other
   * language, French for example, gets the German text.
   */
  String t(String de, String en) { return Locale.getDefault().getLanguage().equals("en") ? en : de; }
  /**
   * Scales density-independent units to pixels and rounds to the nearest pixel, e.g. 18 at density
   * 2.75 gives 49.5, which rounds to 50.
   */
  int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

  GradientDrawable bg(int fill, int stroke, int radius) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(fill);
    // A transparent stroke colour (0) means no border; any other colour draws a 1dp outline.
    if (stroke != Color.TRANSPARENT) d.setStroke(dp(1), stroke);
    d.setCornerRadius(dp(radius));
    return d;
  }

  /**
   * Sets up scroll and body, so call this before any other builder here uses body; subtitle must
   * not be null, and an empty subtitle adds no line.
   */
  void page(String title, String subtitle) {
    getWindow().setStatusBarColor(wash);
    getWindow().setNavigationBarColor(wash);
    // The light status bar flag is always set; the light navigation bar flag only exists from API
    // 26, so older devices get 0 for it.
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
    scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(wash);
    body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dp(18), dp(17), dp(18), dp(28));
    scroll.addView(body);

    TextView back = text(body, t("‹  Zurück", "‹  Back"), 15, true);
    back.setMinHeight(dp(40));
    back.setGravity(Gravity.CENTER_VERTICAL);
    // Tapping the back row finishes this Activity; the 40dp minimum height keeps it large enough
    // to tap.
    back.setOnClickListener(v -> finish());
    back.setFocusable(true);
    text(body, title, 23, true);
    if (!subtitle.isEmpty()) text(body, subtitle, 15, false);
    // AccountLogin and BankDesk screens select the DEVICE tab and all other screens RECEIPTS.
    AppMenu.show(this, scroll, this instanceof AccountLogin || this instanceof BankDesk
        ? AppMenu.DEVICE : AppMenu.RECEIPTS);
  }

  LinearLayout card(String title) {
    LinearLayout c = new LinearLayout(this);
    c.setOrientation(LinearLayout.VERTICAL);
    c.setBackground(bg(Color.WHITE, line, 13));
    c.setPadding(dp(15), dp(11), dp(15), dp(14));
    // The card fills the width and grows with its content.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(12);
    body.addView(c, p);
    if (!title.isEmpty()) text(c, title, 18, true);
    return c;
  }

  LinearLayout card(String title, int accent) {
    LinearLayout card = ui.card(body);
    ui.section(card, accent, title);
    return card;
  }

  Button actionIcon(Button button, int icon) {
    button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
    // Tints the icon with the button's current text colour, so set the text colour before calling
    // this or the icon keeps the old colour.
    button.setCompoundDrawableTintList(ColorStateList.valueOf(button.getCurrentTextColor()));
    button.setCompoundDrawablePadding(dp(10));
    button.setPadding(dp(14), dp(8), dp(14), dp(8));
    button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    // Clearing the state list animator stops the default elevation change when the button is
    // pressed.
    button.setStateListAnimator(null);
    return button;
  }

  TextView text(LinearLayout parent, String value, int sp, boolean strong) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextColor(strong ? ink : muted);
    view.setTextSize(sp);
    if (strong) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    view.setPadding(0, dp(3), 0, dp(4));
    parent.addView(view);
    return view;
  }

  Button button(LinearLayout parent, String label, int color, Runnable action) {
    Button b = new Button(this);
    b.setAllCaps(false);
    b.setText(label);
    b.setTextSize(15);
    // Only green buttons get white text; every other fill colour uses ink.
    b.setTextColor(color == green ? Color.WHITE : ink);
    b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    b.setMinHeight(dp(46));
    // A white button gets a line-coloured border to stand out on white cards; any other colour
    // uses itself as the border, so no outline shows.
    b.setBackground(bg(color, color == Color.WHITE ? line : color, 8));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    p.topMargin = dp(7);
    parent.addView(b, p);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  void notice(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }

  /**
   * Any state other than the four listed, draft included, shows the draft label.
   */
  String status(String value) {
    switch (value) {
      case "queued": return t("Wartet auf Übertragung", "Waiting to sync");
      case "sent": return t("Im Finanzportal gespeichert", "Saved in finance");
      case "review": return t("Bitte prüfen", "Review required");
      case "unassigned": return t("Auf diesem Handy · Konto zuordnen", "On this phone · choose account");
      default: return t("Entwurf auf diesem Handy", "Draft on this phone");
    }
  }
}
