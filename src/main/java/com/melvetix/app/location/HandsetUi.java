/*
 * Builds the screen's views in code. Helpers create styled cards, rows, text, icons and buttons,
 * add each one to the given parent, and return it when the caller still needs to fill or adjust
 * it. Every size passes through dp(), so the numbers in the code are density-independent pixels,
 * and colours come from the shared palette constants. card, heading, text and icon are the
 * building blocks that section, destination, timeEntry, detail and action combine, with the
 * Activity serving as the context for every view and resource.
 */
package com.melvetix.app.location;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvetix.app.R;

final class HandsetUi {
    /**
     * Palette as opaque ARGB ints. INK is used for bold text and icon tint, MUTED for secondary
     * text, and LINE for borders and dividers. MINT and WASH fill the icon squares behind section
     * and time rows.
     */
    static final int INK = 0xff193a40;
    static final int MUTED = 0xff506568;
    static final int LINE = 0xffdce3e1;
    static final int SUN = 0xffffefaa;
    static final int MINT = 0xffe7f2ed;
    static final int WASH = 0xfff6f8f7;

    private final Activity activity;

    HandsetUi(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel. For
     * example, dp(15) at density 2.75 is round(41.25) = 41.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    /**
     * Rounded rectangle filled with fill, with radius given in dp. A border of 0 means no stroke;
     * any other value draws a 1dp outline in that colour.
     */
    GradientDrawable background(int fill, int border, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (border != 0) drawable.setStroke(dp(1), border);
        return drawable;
    }

    /**
     * Touch feedback in translucent INK drawn over content. No mask layer is given, so the content
     * drawable bounds the ripple.
     */
    private RippleDrawable ripple(Drawable content) {
        return new RippleDrawable(ColorStateList.valueOf(0x24193a40), content, null);
    }

    /**
     * Adds a padded white card with a LINE border, the full parent width and a 10dp gap above,
     * then returns it for the caller to fill.
     */
    LinearLayout card(LinearLayout parent) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(15), dp(14), dp(15), dp(14));
        panel.setBackground(background(Color.WHITE, LINE, 14));
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.topMargin = dp(10);
        parent.addView(panel, layout);
        return panel;
    }

    /**
     * Full-width 1dp LINE rule with 9dp of space above and 7dp below.
     */
    void divider(LinearLayout parent) {
        View view = new View(activity); view.setBackgroundColor(LINE);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        layout.setMargins(0, dp(9), 0, dp(7));
        parent.addView(view, layout);
    }

    /**
     * Bold text is drawn in INK and plain text in MUTED; sp is the text size in scaled pixels. The
     * view is appended to parent and returned so callers can restyle it.
     */
    TextView text(LinearLayout parent, String value, int sp, boolean bold) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp);
        view.setTextColor(bold ? INK : MUTED);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(3)); parent.addView(view); return view;
    }

    /**
     * Tinted INK and skipped by accessibility services, since the neighbouring text carries the
     * meaning. sizeDp is the size of the square in dp, and a background of 0 leaves the image bare
     * and unpadded.
     */
    private ImageView icon(int drawable, int sizeDp, int background) {
        ImageView view = new ImageView(activity); view.setImageResource(drawable);
        view.setColorFilter(INK); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The padding uses integer division, so a 42dp square gets (42-22)/2 = 10dp per side and a
        // 32dp square gets 5dp.
        if (background != 0) {
            view.setBackground(background(background, 0, 9));
            // Centre a 22dp glyph inside the tinted square
            int padding = dp((sizeDp - 22) / 2); view.setPadding(padding, padding, padding, padding);
        }
        return view;
    }

    /**
     * Row of an icon plus a weighted label column that takes the remaining width. destination
     * selects the larger variant: a 42dp icon and an 18sp title instead of 32dp and 17sp, plus a
     * trailing 17dp icon.
     */
    private LinearLayout heading(LinearLayout parent, int drawable, int background, String title, String detail, boolean destination) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int size = destination ? 42 : 32; row.addView(icon(drawable, size, background), new LinearLayout.LayoutParams(dp(size), dp(size)));
        LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelLayout.setMarginStart(dp(11)); row.addView(labels, labelLayout);
        TextView titleView = text(labels, title, destination ? 18 : 17, true);
        // Only section titles are marked as accessibility headings. The call exists from API 28,
        // so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) titleView.setAccessibilityHeading(!destination);
        // An empty detail adds no second line.
        if (!detail.isEmpty()) text(labels, detail, 14, false);
        if (destination) {
            LinearLayout.LayoutParams arrowLayout = new LinearLayout.LayoutParams(dp(17), dp(17));
            arrowLayout.setMarginStart(dp(8)); row.addView(icon(R.drawable.ic_hw_external, 17, 0), arrowLayout);
        }
        return row;
    }

    /**
     * Section title with a MINT icon square and no detail line.
     */
    void section(LinearLayout parent, int drawable, String title) {
        heading(parent, drawable, MINT, title, "", false);
    }

    /**
     * Clickable card containing the heading. The card background is swapped for the same white
     * shape under a ripple, and a click runs the given Runnable.
     */
    void destination(LinearLayout parent, int drawable, int background, String title, String detail, Runnable click) {
        LinearLayout panel = card(parent); heading(panel, drawable, background, title, detail, true);
        panel.setBackground(ripple(background(Color.WHITE, LINE, 14))); panel.setFocusable(true);
        // Screen readers take title and detail from this description, because the children are
        // hidden below.
        panel.setContentDescription(title + ". " + detail); panel.setOnClickListener(view -> click.run());
        // The whole card is announced as one button
        for (int i = 0; i < panel.getChildCount(); i++) panel.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        panel.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                // Reporting the Button class makes the card announce itself as actionable.
                super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName());
            }
        });
    }

    /**
     * Compact row with a 32dp WASH icon square, a 15sp bold title and a 14sp detail. Unlike
     * heading, it adds the detail line even when it is empty.
     */
    void timeEntry(LinearLayout parent, int drawable, String title, String detail) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(3), 0, dp(3));
        parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.addView(icon(drawable, 32, WASH), new LinearLayout.LayoutParams(dp(32), dp(32)));
        LinearLayout labels = new LinearLayout(activity); labels.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        layout.setMarginStart(dp(10)); row.addView(labels, layout);
        text(labels, title, 15, true); text(labels, detail, 14, false);
    }

    void detail(LinearLayout parent, String value, int drawable, boolean warning) {
        // Empty values produce no view at all. Otherwise the line gets 14sp text and an 18dp
        // leading icon tinted to the text colour, and warning swaps MUTED for a green tone.
        if (value.isEmpty()) return;
        TextView view = text(parent, value, 14, false);
        view.setTextColor(warning ? 0xff17634d : MUTED);
        view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(0, dp(5), 0, dp(5));
        // mutate() gives this drawable its own state, so tinting it leaves other users of the same
        // resource unchanged. Bounds are set by hand because setCompoundDrawablesRelative uses
        // them as given.
        Drawable source = activity.getDrawable(drawable).mutate(); source.setBounds(0, 0, dp(18), dp(18)); source.setTint(view.getCurrentTextColor());
        view.setCompoundDrawablesRelative(source, null, null, null); view.setCompoundDrawablePadding(dp(9));
    }

    /**
     * Layout follows the parent's orientation. In a horizontal row, buttons split the width by
     * equal weight and fill its height; in a vertical column, each spans the full width.
     */
    Button action(LinearLayout parent, String label, boolean primary, int drawable, Runnable click) {
        boolean horizontal = parent.getOrientation() == LinearLayout.HORIZONTAL;
        Button button = new Button(activity); button.setAllCaps(false); button.setText(label);
        // A null state list animator removes the default press elevation, and the 48dp minimum
        // height keeps the touch target large.
        button.setTextSize(15); button.setMinHeight(dp(48)); button.setStateListAnimator(null);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); button.setTextColor(INK);
        int horizontalPadding = dp(horizontal ? 10 : 13); button.setPadding(horizontalPadding, dp(7), horizontalPadding, dp(7)); button.setLetterSpacing(0f);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Primary buttons get a yellow fill with a darker yellow border; all others are white with
        // a LINE border.
        button.setBackground(ripple(background(primary ? 0xffffd737 : Color.WHITE, primary ? 0xffe4bd20 : LINE, 9)));
        if (drawable != 0) { button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0); button.setCompoundDrawablePadding(dp(horizontal ? 8 : 10)); }
        LinearLayout.LayoutParams layout = horizontal
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The child count is read before this button is added, so only buttons after the first get
        // the 6dp start gap.
        if (horizontal && parent.getChildCount() > 0) layout.setMarginStart(dp(6));
        layout.topMargin = dp(6); parent.addView(button, layout); button.setOnClickListener(view -> click.run()); return button;
    }
}
