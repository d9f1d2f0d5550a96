/*
 * Shows a stored receipt page in a dialog where the user can crop it with two corner handles and
 * rotate it. The crop is kept as fractions of the image, so it does not depend on the view's size.
 * onDraw recomputes frame on every draw, and touches are turned into fractions through it. Apply
 * cuts the current bitmap in pixels, writes it over the same file with ReceiptImages.jpeg, and
 * then calls Saved.done.
 */
package com.melvetix.app.location;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;

final class ReceiptPageEditor extends View {
    interface Saved { void done(); }

    final ReceiptScreen screen;
    Bitmap image;
    /**
     * The on-screen rectangle of the image. It is set in onDraw and stays empty until the first
     * draw.
     */
    final RectF frame = new RectF();
    /**
     * Left, top, right and bottom as fractions from 0 to 1 of the image's width and height.
     */
    final RectF crop = new RectF(0f, 0f, 1f, 1f);
    final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Set on ACTION_DOWN. True means the top-left corner is dragged, false the bottom-right.
     */
    private boolean upper;

    ReceiptPageEditor(ReceiptScreen screen, Bitmap image) {
        super(screen);
        this.screen = screen;
        this.image = image;
        setContentDescription(screen.t("Seite mit zwei Zuschnittecken",
                "Page with two crop handles"));
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xff233638);
        // Leaves a 26 px margin on each side. Example: a 1000x800 view and a 2000x1000 image give
        // fit min(0.474, 0.748), so the image is drawn at 948x474, centered.
        float fit = Math.min((getWidth() - 52f) / image.getWidth(),
                (getHeight() - 52f) / image.getHeight());
        float width = image.getWidth() * fit;
        float height = image.getHeight() * fit;
        frame.set((getWidth() - width) / 2f, (getHeight() - height) / 2f,
                (getWidth() + width) / 2f, (getHeight() + height) / 2f);
        pen.setColor(Color.WHITE);
        pen.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(image, null, frame, pen);
        RectF selected = rect();
        pen.setColor(0xffedcc36);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(screen.dp(2));
        canvas.drawRect(selected, pen);
        pen.setStyle(Paint.Style.FILL);
        canvas.drawCircle(selected.left, selected.top, screen.dp(8), pen);
        canvas.drawCircle(selected.right, selected.bottom, screen.dp(8), pen);
    }

    private RectF rect() {
        return new RectF(frame.left + crop.left * frame.width(),
                frame.top + crop.top * frame.height(),
                frame.left + crop.right * frame.width(),
                frame.top + crop.bottom * frame.height());
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (frame.isEmpty()) return false;
        // The touch is clamped to 0..1, so a corner dragged past the image stays on its edge.
        float x = Math.max(0f, Math.min(1f, (event.getX() - frame.left) / frame.width()));
        float y = Math.max(0f, Math.min(1f, (event.getY() - frame.top) / frame.height()));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            RectF active = rect();
            // Drag the corner that is closer to the touch.
            upper = Math.hypot(event.getX() - active.left, event.getY() - active.top)
                    < Math.hypot(event.getX() - active.right, event.getY() - active.bottom);
            // Keeps a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (upper) {
                // The corners stay at least 0.08 apart. With right at 0.5, dragging left to 0.6
                // stops it at 0.42.
                crop.left = Math.min(x, crop.right - 0.08f);
                crop.top = Math.min(y, crop.bottom - 0.08f);
            } else {
                crop.right = Math.max(x, crop.left + 0.08f);
                crop.bottom = Math.max(y, crop.top + 0.08f);
            }
            invalidate();
        }
        return true;
    }

    /**
     * Turns the bitmap 90 degrees clockwise and frees the old one. Each point (x, y) of the crop
     * moves to (1-y, x), so (0.1, 0.2, 0.5, 0.6) becomes (0.4, 0.1, 0.8, 0.5).
     */
    void rotate() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotated = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(),
                matrix, true);
        image.recycle();
        image = rotated;
        RectF old = new RectF(crop);
        crop.set(1f - old.bottom, old.left, 1f - old.top, old.right);
        invalidate();
    }

    /**
     * Loads the page with its longer side capped at 2300 px. A failure to load or show the dialog
     * is reported through notice.
     */
    static void open(ReceiptScreen screen, File file, Saved saved) {
        try {
            ReceiptPageEditor editor = new ReceiptPageEditor(screen,
                    ReceiptImages.load(file, 2300));
            LinearLayout content = new LinearLayout(screen);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(screen.dp(16), screen.dp(8), screen.dp(16), 0);
            screen.text(content, screen.t("Ziehe die beiden Ecken bis an den Beleg.",
                    "Drag both corners to the receipt."), 14, false);
            // The editor's height is 410 dp or half the screen height, whichever is smaller.
            content.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.min(screen.dp(410), screen.getResources().getDisplayMetrics().heightPixels / 2)));
            screen.button(content, screen.t("Drehen", "Rotate"), screen.paper,
                    editor::rotate);
            AlertDialog dialog = new AlertDialog.Builder(screen)
                    .setTitle(screen.t("Belegseite bearbeiten", "Edit receipt page"))
                    .setView(content)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(screen.t("Übernehmen", "Apply"), (ignore, choice) -> {
                        try {
                            Bitmap source = editor.image;
                            // The fractions are turned into pixels, and each side is at least 1
                            // px. On a 1000 px wide image, a crop from 0.1 to 0.9 gives left 100
                            // and width 800.
                            int left = Math.round(source.getWidth() * editor.crop.left);
                            int top = Math.round(source.getHeight() * editor.crop.top);
                            Bitmap cropped = Bitmap.createBitmap(source, left, top,
                                    Math.max(1, Math.round(source.getWidth() * editor.crop.right) - left),
                                    Math.max(1, Math.round(source.getHeight() * editor.crop.bottom) - top));
                            try { ReceiptImages.jpeg(cropped, file); }
                            finally { if (cropped != source) cropped.recycle(); }
                            saved.done();
                        } catch (Exception failure) { screen.notice(failure.getMessage()); }
                    })
                    .create();
            // Runs on every dismissal, including after Apply's handler, so the editor's bitmap is
            // freed once the dialog closes.
            dialog.setOnDismissListener(ignore -> editor.image.recycle());
            dialog.show();
        } catch (Exception failure) { screen.notice(failure.getMessage()); }
    }
}
