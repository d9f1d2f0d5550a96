/*
 * Wraps a screen's content view with a five-tab bottom navigation bar and routes tab taps to
 * activities. show builds a vertical root that pads itself by the system window insets, then adds
 * the content, a divider and a bar with one button per tab. The button whose index equals selected
 * gets bold text, a different tint and a small indicator strip. Each button calls open with its
 * index, and open picks the destination activity and passes the index along. web opens a portal
 * path through the browser-helper launcher activity.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.androidbrowserhelper.trusted.LauncherActivity;
import com.melvetix.app.R;

import java.util.Locale;

final class AppMenu {
  /**
   * Intent extra key under which open passes the tab index to the destination activity.
   */
  static final String TAB = "melvetix.tab";
  /**
   * Tab indices. show uses them directly as indexes into ICONS and the label arrays, so all three
   * must keep the same order.
   */
  static final int SHIFTS = 0, TIMES = 1, RECEIPTS = 2, PORTAL = 3, DEVICE = 4;
  private static final int[] ICONS = {
      R.drawable.ic_hw_calendar, R.drawable.ic_hw_clock, R.drawable.ic_hw_receipt,
      R.drawable.ic_hw_portal, R.drawable.ic_hw_device};

  private AppMenu() {
  }

  /**
   * Converts dp to pixels with rounding, e.g. 22 dp at density 2.0 gives 44 px and at 1.5 gives 33
   * px.
   */
  private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  static void show(Activity activity, View content, int selected) {
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(HandsetUi.WASH);
    // Padding the root by the insets keeps both the content and the bar clear of the status and
    // navigation bars. The insets are returned unconsumed.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      return insets;
    });
    // Height 0 with weight 1 lets the content take all the height left after the divider and the
    // bar.
    root.addView(content,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    View divider = new View(activity);
    divider.setBackgroundColor(0xFFDCE4E2);
    root.addView(divider,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)));
    LinearLayout bar = new LinearLayout(activity);
    bar.setBackgroundColor(Color.WHITE);
    root.addView(bar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Only a default language of exactly "en" gets English labels; every other locale gets the
    // German set.
    String[] labels = Locale.getDefault().getLanguage().equals("en")
        ? new String[] {"Shifts", "Times", "Receipts", "Portal", "Device"}
        : new String[] {"Einsätze", "Zeiten", "Belege", "Portal", "Gerät"};
    // ICONS is indexed with the same i, so the label arrays and ICONS must both stay five long.
    for (int i = 0; i < labels.length; i++) {
      final int tab = i;
      // A selected value outside 0..4 leaves every tab drawn as inactive.
      boolean active = tab == selected;
      int color = active ? 0xFF183A40 : 0xFF516363;
      FrameLayout cell = new FrameLayout(activity);
      bar.addView(cell,
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
      Button button = new Button(activity);
      button.setAllCaps(false);
      button.setText(labels[i]);
      button.setContentDescription(labels[i]);
      button.setSelected(active);
      button.setTextSize(12);
      button.setTextColor(color);
      button.setLetterSpacing(0f);
      button.setIncludeFontPadding(false);
      button.setTypeface(Typeface.DEFAULT, active ? Typeface.BOLD : Typeface.NORMAL);
      button.setGravity(Gravity.CENTER);
      // Removing the state list animator drops the default button elevation change. The ripple
      // over a plain background replaces the themed button look.
      button.setStateListAnimator(null);
      button.setBackground(new RippleDrawable(
          ColorStateList.valueOf(0x24193A40), new ColorDrawable(Color.WHITE), null));
      // Both minimum widths are cleared so five buttons fit their equal weighted cells on narrow
      // screens.
      button.setMinWidth(0);
      button.setMinimumWidth(0);
      button.setMinHeight(dp(activity, 58));
      button.setMinimumHeight(dp(activity, 58));
      button.setPadding(dp(activity, 2), dp(activity, 8), dp(activity, 2), dp(activity, 5));
      // mutate gives this drawable its own state, so setTint does not recolour other uses of the
      // same icon resource.
      Drawable icon = activity.getDrawable(ICONS[i]).mutate();
      icon.setTint(color);
      // Explicit bounds are required because setCompoundDrawables, unlike the WithIntrinsicBounds
      // variant, draws using the bounds as set.
      icon.setBounds(0, 0, dp(activity, 22), dp(activity, 22));
      button.setCompoundDrawables(null, icon, null, null);
      button.setCompoundDrawablePadding(dp(activity, 3));
      cell.addView(button, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      button.setOnClickListener(v -> open(activity, tab));
      if (active) {
        GradientDrawable indicator = new GradientDrawable();
        indicator.setColor(0xFFE7BD20);
        indicator.setCornerRadius(dp(activity, 2));
        View line = new View(activity);
        line.setBackground(indicator);
        // The strip is decorative, so accessibility services skip it and read the button's
        // selected state instead.
        line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cell.addView(line, new FrameLayout.LayoutParams(dp(activity, 30), dp(activity, 3),
            Gravity.CENTER_HORIZONTAL | Gravity.TOP));
      }
    }
    // Replaces the activity's whole content view, so the caller must pass content that is not
    // already attached to another parent.
    activity.setContentView(root);
  }

  /**
   * RECEIPTS goes to ReceiptDesk and DEVICE goes to LocationSetup. Every other index, including
   * SHIFTS, TIMES, PORTAL and invalid values, goes to FieldHome, which can read TAB to tell them
   * apart. CLEAR_TOP with SINGLE_TOP reuses an existing instance on the back stack and finishes
   * the activities above it.
   */
  static void open(Activity activity, int tab) {
    Class<?> destination = tab == RECEIPTS ? ReceiptDesk.class
        : tab == DEVICE ? LocationSetup.class : FieldHome.class;
    activity.startActivity(new Intent(activity, destination).putExtra(TAB, tab)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
  }

  /**
   * path is appended directly after the host, so it needs a leading slash. The hwapp=android query
   * parameter is added to every link.
   */
  static void web(Activity activity, String path) {
    Uri uri = Uri.parse("https://fieldora.example" + path).buildUpon()
        .appendQueryParameter("hwapp", "android").build();
    activity.startActivity(new Intent(activity, LauncherActivity.class)
        .setAction(Intent.ACTION_VIEW).setData(uri));
  }
}
